/*
 * Lets the user tick or untick the published flag on every stored product, filtered by a search
 * box, and then sends only the changed flags to the server in batches. The adapter shows
 * visibleProducts, a filtered view holding the same LineItem objects as allProducts, so a change
 * made through a checkbox or the menu lands in allProducts. originalProducts is a second read from
 * the store and serves as the baseline that Done compares against. Done builds every batch up
 * front, sends the first, and onPublishResult sends each next one after a success, writing the
 * confirmed flags to the store as it goes.
 */
package app.dialogs;

import com.lorverex.billsapp.R;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.invoice.LineItem;
import app.remote.PublishProductsTask;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkUnpublishFragment extends DialogFragment implements PublishProductsTask.PublishProductsListener {
    /**
     * Filtered list behind the RecyclerView; filter() clears and refills it from allProducts, so
     * it never owns items of its own.
     */
    private ArrayList visibleProducts = new ArrayList();
    /**
     * Baseline flags as loaded, matched against allProducts by equals() when Done is pressed.
     */
    private ArrayList originalProducts = new ArrayList();
    /**
     * Batches built by Done and still unsent; the head is always the one in flight.
     */
    private ArrayList pendingRequests = new ArrayList();
    private Toolbar toolbar;
    /**
     * Most products that may be published at once, read from settings in onCreate with a default
     * of 50.
     */
    private int limit;
    private ProgressDialog progressDialog;
    private ProductRepository store;
    /**
     * Number of batches built by the last Done press, kept as the denominator for the progress
     * percentage.
     */
    private int batchCount = 0;
    private ArrayList allProducts;
    private ProductAdapter adapter = new ProductAdapter();
    private String currencySymbol = "";
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private int selectedCount = 0;

    /**
     * Runs once the view is built: if the store holds more products than the limit, every shown
     * product is unpublished in memory. For example, with limit 50 and 60 stored products all 60
     * flags start cleared; with 40 products the flags stay as loaded and are only counted.
     */
    private void checkLimit() {
        boolean canPublish = store.getProductCount() > limit;

        if(!canPublish){
            updateSelectedCount();
        }
        else{
            // At this point no search has run, so visibleProducts still holds every product.
            setAllPublished(false);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static BulkUnpublishFragment newInstance() {
        Bundle arguments = new Bundle();
        BulkUnpublishFragment fragment = new BulkUnpublishFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Acts only on the products the search currently shows; hidden products keep their flags.
     */
    private void setAllPublished(boolean state) {
        for (int i = 0; i < visibleProducts.size(); i++) {
            ((LineItem)visibleProducts.get(i)).setPublished(state);
        }
        adapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * Counts published products across allProducts, not just the filtered ones, on a new thread
     * each call, then posts the total to the toolbar subtitle on the UI thread.
     */
    private void updateSelectedCount() {
        Thread thread = new Thread(){
            @Override
            public void run() {
                int count = 0;
                for (LineItem item : (ArrayList<LineItem>) allProducts){
                    if(item.isPublished()){
                        count++;
                    }
                }
                final int result = count;


                final FragmentActivity activity = getActivity();
                // The fragment may already be detached when the count finishes; then there is
                // nowhere to post the result.
                if(activity == null){
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the fragment can be removed
                        // between posting and running.
                        if(!isAdded()){
                            return;
                        }
                        selectedCount = result;
                        toolbar.setSubtitle(getString(R.string.selectedCount, result));
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Full screen width with height sized to content, set in onStart so it applies
                // after the dialog window exists.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        store = ProductRepository.getInstance(getContext());
        // The stored integer has the key held in the maxCount string resource.
        limit = SettingsStore.getInstance(getContext()).getInt(getString(R.string.maxCount), 50);
        visibleProducts = store.getAll();
        // A new list holding the same item objects, so edits through visibleProducts show up here
        // while filter() can clear visibleProducts freely.
        allProducts = new ArrayList(visibleProducts);
        originalProducts = store.getAll();

        // Modal spinner that cannot be cancelled, shown while batches upload and dismissed in
        // onPublishResult or onDestroy.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.publishing));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        currencySymbol = AppUtils.getCurrencySymbol(getContext());
        // Prices always show two decimals, rounded half up, for example 3.005 becomes 3.01 before
        // the currency symbol is prefixed.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public void onDestroy() {
        // A ProgressDialog still showing when the fragment dies would outlive its window, so it is
        // closed here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bulk_unpublish, container, false);

        toolbar = view.findViewById(R.id.dialog_toolbar);
        toolbar.inflateMenu(R.menu.bulk_menu);

        // Must run before the dialog gets its content, which is why it sits in onCreateView rather
        // than later.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RecyclerView recyclerView = view.findViewById(R.id.bulk_list);
        recyclerView.setAdapter(adapter);

        final EditText searchField = view.findViewById(R.id.bulk_searchfield);
        Button done = view.findViewById(R.id.bulk_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject requestData = new JSONObject();
                JSONArray productsList = new JSONArray();

                pendingRequests.clear();

                // Largest number of product changes in one request.
                int maxUpload = 500;
                int uploadCounter = 0;

                int selectCounter = 0;

                // Every product is compared and counted, also those the search hides. A product is
                // sent only when its published flag differs from the baseline.
                for (int i = 0; i < originalProducts.size(); i++) {
                    LineItem originalProduct = (LineItem) originalProducts.get(i);
                    int index = allProducts.indexOf(originalProduct);
                    LineItem visibleProduct = null;

                    if (index >= 0) {
                        visibleProduct = (LineItem) allProducts.get(index);
                    }

                    if (visibleProduct != null) {
                        if (originalProduct.isPublished() != visibleProduct.isPublished()) {
                            JSONObject requestItem = new JSONObject();
                            try {
                                requestItem.put("producttoken", visibleProduct.getItemToken());
                                // The server field says whether to unpublish, so it is the inverse
                                // of the flag: "0" for a now-published product, "1" for an
                                // unpublished one.
                                requestItem.put("unpublish", visibleProduct.isPublished() ? "0" : "1");
                            } catch (JSONException e) {
                                if (AppUtils.debug) {
                                    e.printStackTrace();
                                }
                            }

                            productsList.put(requestItem);
                            // Wraps to 0 on every 500th change, which closes the current batch.
                            // For example 1203 changes give batches of 500, 500 and 203, the last
                            // one added after the loop.
                            uploadCounter = (uploadCounter + 1) % maxUpload;

                            if (uploadCounter == 0) {
                                try {
                                    requestData.put("products", productsList);
                                    pendingRequests.add(requestData);
                                    productsList = new JSONArray();
                                    requestData = new JSONObject();
                                } catch (JSONException e) {
                                    if (AppUtils.debug) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                        if(visibleProduct.isPublished()){
                            // Counts all products that end up published, changed or not, for the
                            // limit check below.
                            selectCounter++;
                        }
                    }
                }

                // Flushes the partial batch left after the last full one; skipped when the change
                // count is an exact multiple of 500 or zero.
                if (productsList.length() > 0) {
                    try {
                        requestData.put("products", productsList);
                        pendingRequests.add(requestData);
                    } catch (JSONException e) {
                        if (AppUtils.debug) {
                            e.printStackTrace();
                        }
                    }
                }

                // Over the limit nothing is sent and the dialog stays open so the user can untick
                // items.
                if(selectCounter <= limit) {
                    batchCount = pendingRequests.size();
                    if (isNetworkAvailable()) {
                        if (batchCount > 0) {
                            progressDialog.show();
                            // Only the first batch starts here; onPublishResult chains the rest
                            // one at a time.
                            PublishProductsTask task = new PublishProductsTask(getContext(), BulkUnpublishFragment.this, (JSONObject) pendingRequests.get(0));
                            task.execute();
                        } else {
                            // Nothing changed, so there is nothing to send and the dialog just
                            // closes.
                            dismiss();
                        }
                    } else {
                        // No batch is sent and the dialog stays open so Done can be pressed again
                        // later.
                        Toast.makeText(getContext(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.limitExceeded, limit), Toast.LENGTH_LONG).show();
                }

            }
        });

        Button cancel = view.findViewById(R.id.bulk_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.clear_icon, 0);
                } else {
                    searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_icon, 0);
                }

                // Each keystroke refilters from allProducts, so clearing the text restores the
                // full list.
                adapter.filter(s.toString());
            }
        });

        searchField.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the trailing drawable clears the search text
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchField.getCompoundDrawables()[2] != null) {
                        // Hits when the raw x position is at or past the field's right edge minus
                        // the width of its end drawable; clearing the text runs the watcher, which
                        // swaps back to the search icon and shows all products.
                        if (event.getRawX() >= (searchField.getRight() - searchField.getCompoundDrawables()[2].getBounds().width())) {
                            searchField.setText("");
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                switch (itemId) {
                    // Both menu actions work on the filtered list only, so they can be combined
                    // with a search to change a subset.
                    case R.id.publish_all: {
                        setAllPublished(true);
                        break;
                    }

                    case R.id.unpublish_all: {
                        setAllPublished(false);
                        break;
                    }
                }

                return true;
            }
        });

        checkLimit();

        return view;
    }


    @Override
    public void onPublishResult(boolean success, JSONObject res) {
        boolean more = false;

        if (success) {
            try {
                JSONArray responseArray = res.getJSONArray("products");

                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject parsedRequest = responseArray.getJSONObject(i);
                    String itemToken = parsedRequest.getString("producttoken");
                    String unpublishString = parsedRequest.getString("unpublish");

                    // Any value other than "1" counts as published, matching the "0"/"1" encoding
                    // used when the request was built.
                    boolean state = !unpublishString.equals("1");
                    store.setPublished(itemToken, state);
                }
            } catch (JSONException e) {
                if (AppUtils.debug) {
                    e.printStackTrace();
                }
            }

            // The next batch is read from index 0, so this removal is what advances the chain.
            pendingRequests.remove(res);
            int pending = pendingRequests.size();
            int done = batchCount - pending;
            // batchCount is at least 1 here, since a task only starts when batches exist. For
            // example with 3 batches, after the first reply pending is 2, done is 1 and the
            // message reads 33.
            int percentage = (100 * done) / batchCount;
            progressDialog.setMessage(getString(R.string.percentageDone, String.valueOf(percentage)));

            if (pending > 0) {
                PublishProductsTask task = new PublishProductsTask(getContext(), this, (JSONObject) pendingRequests.get(0));
                task.execute();
                more = true;
            }
        }

        if (!more) {
            // The progress dialog is only touched while the fragment is still attached.
            if ((isAdded())) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            int resId = success ? R.string.productsUploaded : R.string.uploadError;
            Toast.makeText(getContext(), getString(resId), Toast.LENGTH_LONG).show();

            dismiss();
        }
    }

    private class ProductAdapter extends RecyclerView.Adapter {
        /**
         * Matches case-insensitively on name or item code as substrings, or on the barcode only
         * when the text equals it exactly; null or empty text shows everything.
         */
        public void filter(String text) {
            visibleProducts.clear();

            if (text != null && !text.isEmpty()) {
                String lowerText = text.toLowerCase();

                for (LineItem item : (ArrayList<LineItem>) allProducts) {
                    if (item.getName().toLowerCase().contains(lowerText) || item.getItemCode().toLowerCase().contains(lowerText)) {
                        visibleProducts.add(item);
                    } else if(text.equals(item.getBarcode())){
                        visibleProducts.add(item);
                    }
                }
            } else {
                visibleProducts.addAll(allProducts);
            }

            notifyDataSetChanged();
        }

        private class ProductViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView priceView;
            private final CheckBox checkBox;

            ProductViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.item_title);
                priceView = itemView.findViewById(R.id.item_price);
                checkBox = itemView.findViewById(R.id.item_check);
            }
        }

        /**
         * Positions past the end of the list are left unbound.
         */
        public void bindItem(ProductViewHolder holder, int position) {
            if (position < visibleProducts.size()) {
                final LineItem item = (LineItem) visibleProducts.get(position);
                String itemName = item.getName();
                double itemPrice = item.getRateTaxTotal();
                boolean itemState = item.isPublished();

                holder.titleView.setText(itemName);
                holder.priceView.setText(currencySymbol.concat(numberFormat.format(itemPrice)));

                // The checked state is set before the new listener is attached, while the recycled
                // holder may still carry a listener for a different item.
                holder.checkBox.setChecked(itemState);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only real touches change the item; programmatic setChecked calls while
                        // rebinding report isPressed false and so cannot flip the flag of the item
                        // the holder showed before.
                        if (buttonView.isPressed()) {
                            item.setPublished(isChecked);
                            updateSelectedCount();
                        }
                    }
                });
            }
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulk_item, parent, false);
            return new ProductViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return visibleProducts.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ProductViewHolder) holder, position);
        }
    }
}
