/*
 * Keeps the editable list of line items for one bill, shows it with a running total, and collects
 * new items from several sources. Items come from the suggestion box, a typed code looked up after
 * a pause, camera barcode reads, AddItemActivity results, or the pick-list dialog. Each source
 * either goes through the OrderManager or refills orderItems in place, then calls refreshItems to
 * redraw, re-total and scroll. onCreate reads the arguments, onCreateView builds the views and
 * stores, and onResume reloads decimal settings before redrawing. Camera scanning follows the
 * switch, whose state is saved in settings.
 */
package com.lorverex.billsapp.fragments;

import app.adapters.ProductSuggestionAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddItemActivity;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.barcode.CameraSource;
import com.lorverex.billsapp.barcode.BarcodeProcessor;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;

import app.invoice.ItemRecord;
import app.invoice.BillLineItem;
import invoice.ReportDialogFactory;
import app.invoice.LineItem;
import app.invoice.CustomerChangeEvent;
import app.invoice.ReceiptSettings;

import com.lorverex.billsapp.barcode.BarcodeResult;

import app.storage.SettingsStore;
import app.storage.BillDatabase;
import app.storage.ProductRepository;
import app.storage.EventRepository;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.AppUtils;
import util.OrderManager;

import org.json.JSONArray;

/**
 * Serves as the pick-list dialog's target for onItemsChanged and receives camera permission
 * results.
 */
public class BillItemsFragment
    extends Fragment
    implements ActivityCompat.OnRequestPermissionsResultCallback, DiscountDialogFragment.OnItemsChangedListener {

  private static final String TAG = "BillItemsFragment";
  /**
   * One list shared by reference with the OrderManager and the items adapter, so it is only
   * cleared and refilled, never reassigned. Entries are BillLineItem objects held in a raw list.
   */
  private ArrayList orderItems = new ArrayList();
  /**
   * Filled off the main thread by loadSuggestions and shown by the ProductSuggestionAdapter.
   */
  private ArrayList suggestions = new ArrayList();
  /**
   * Shared formatter whose resting state is two fraction digits. Callers switch it to
   * quantityDecimals or priceDecimals and set it back to 2 afterwards.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
  /**
   * Holds the initial bill's total until the first updateTotal, then the sum of the current lines.
   */
  private Double totalAmount = 0d;
  private TextView totalView;
  private ScrollView scrollView;
  private ReportDialogFactory initialBill = null;
  private OrderItemsAdapter itemsAdapter;
  private ProductSuggestionAdapter searchAdapter;
  /**
   * Types 1 and 2 give OrderManager transaction type 0 and any other type gives 1. Type 3 sends
   * "type" 1 to AddItemActivity, and every other type sends 0.
   */
  private int billType = 1;
  private OrderManager orderManager;
  private String rowId = null;
  private boolean inventoryEnabled = false;
  private BillDatabase billStore;
  private ProductRepository productStore;
  private SettingsStore settingsStore;
  /**
   * Fraction digits for quantities and for prices or totals, read from receipt settings in
   * loadSettings. Both stay at 2 when no settings are stored.
   */
  private int quantityDecimals = 2;
  private int priceDecimals = 2;
  private CameraSourcePreview cameraPreview;
  private GraphicOverlay graphicOverlay;
  private CameraSource barcodeScanner = null;
  /**
   * The only model name for which startBarcodeScanning installs a processor.
   */
  private String barcodeModel = "Barcode Detection";
  private Switch barcodeSwitch;
  private AutoCompleteTextView itemSearchView;
  /**
   * Replaced on every text change, because a cancelled Timer cannot schedule again.
   */
  private Timer searchTimer = new Timer();

  /**
   * With Locale.US grouping and HALF_UP, 1234.5 formats as "1,234.50" and 3.125 formats as "3.13".
   */
  public BillItemsFragment() {
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setMinimumFractionDigits(2);
    numberFormat.setRoundingMode(RoundingMode.HALF_UP);
  }

  /**
   * The search adapter does not exist until onCreateView, so a background load that finishes
   * earlier skips the notify.
   */
  private void notifyAdapter() {
    if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
  }

  /**
   * Runs on the executor thread and turns every stored product into an ItemRecord appended to
   * suggestions. It appends without clearing, so the caller clears first. The adapter notify is
   * posted to the main looper because adapters must be notified on the UI thread.
   */
  private void loadSuggestions(Handler mainLoop) {
    List<LineItem> fetchedItems = productStore.getAll();
    for (LineItem item : fetchedItems) {
      ItemRecord record = item.toEntity(getContext());
      suggestions.add(record);
    }
    mainLoop.post(
        () -> {
          notifyAdapter();
        });
  }

  /**
   * A fresh single-thread executor per call. Calling shutdown right after submitting still lets
   * the queued load finish, and then the thread ends.
   */
  private void loadSuggestionsAsync() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler mainLoop = new Handler(Looper.getMainLooper());
    executor.execute(() -> loadSuggestions(mainLoop));
    executor.shutdown();
  }

  /**
   * The bundle keys must match those read back in onCreate.
   */
  public static BillItemsFragment newInstance(
      int billType, ReportDialogFactory bill, String rowId, boolean inventoryEnabled) {
    Bundle args = new Bundle();
    BillItemsFragment fragment = new BillItemsFragment();
    args.putInt("type", billType);
    args.putSerializable("item_content", bill);
    args.putString("row_id", rowId);
    args.putBoolean("inventory_enabled", inventoryEnabled);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Order matters: redraw rows, then recompute the total and write it to totalView, then scroll to
   * the newest line. Needs the views from onCreateView.
   */
  private void refreshItems() {
    itemsAdapter.notifyDataSetChanged();
    updateTotal();
    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
  }

  /**
   * A null product, such as a code with no match, is ignored. The change listener is set again
   * before each add, so the manager's change on the shared list triggers a redraw and re-total.
   */
  private void addProduct(LineItem product) {
    if (product != null) {
      int transactionType = (billType == 1 || billType == 2) ? 0 : 1;
      orderManager.setChangeListener(
          new OrderManager.ChangeListener() {

            @Override
            public void onOrderChanged(ArrayList<BillLineItem> billItems) {
              refreshItems();
            }
          });
      orderManager.addItem(product, transactionType, getParentFragmentManager());
    }
  }

  /**
   * Follows the chain settings id, stored event, custom JSON array, ReceiptSettings. A null at any
   * step keeps the current decimals. Integer.parseInt throws NumberFormatException if either
   * stored value is not an integer.
   */
  private void loadSettings() {
    String settingsId =
        SettingsStore.getInstance(getContext()).getString(getString(R.string.settings), null);
    if (settingsId != null) {
      CustomerChangeEvent settingsEntity = EventRepository.getInstance(getContext()).getEvent(settingsId);
      if (settingsEntity != null) {
        JSONArray jsonArray = settingsEntity.getCustomItems();
        if (jsonArray != null) {
          ReceiptSettings settings = new ReceiptSettings(jsonArray);
          quantityDecimals = Integer.parseInt(settings.getFraction());
          priceDecimals = Integer.parseInt(settings.getDecimals());
        }
      }
    }
  }

  /**
   * Wraps the same list object as orderItems, so changes made through the manager or
   * onActivityResult show up after a notify.
   */
  public class OrderItemsAdapter extends RecyclerView.Adapter {
    private ArrayList items;

    OrderItemsAdapter(ArrayList items) {
      this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent,
        int viewType) {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.billing_list_item_layout, parent, false);
      return new ItemViewHolder(view);
    }

    /**
     * Caches the six views of one billing_list_item_layout row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
      final TextView indexView;
      final TextView nameView;
      final TextView priceView;
      final TextView quantityView;
      final TextView lineTotalView;
      final ImageButton deleteButton;

      public ItemViewHolder(View itemView) {
        super(itemView);
        indexView = itemView.findViewById(R.id.item_index);
        nameView = itemView.findViewById(R.id.item_name);
        priceView = itemView.findViewById(R.id.item_price);
        quantityView = itemView.findViewById(R.id.item_quantity);
        lineTotalView = itemView.findViewById(R.id.item_total);
        deleteButton = itemView.findViewById(R.id.delete_item);
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      ItemViewHolder itemHolder = (ItemViewHolder) holder;
      bindItem(itemHolder, position);
    }

    /**
     * The row number is 1-based. The line total is rate times quantity rounded to 2 places, while
     * the price column shows getPrice. For example, rate 12.5 and quantity 3 give 37.5, shown as
     * "37.50" when priceDecimals is 2.
     */
    public void bindItem(ItemViewHolder holder, int position) {
      double price = ((BillLineItem) items.get(position)).getPrice();
      double lineTotal =
          AppUtils.round(
              ((BillLineItem) items.get(position)).getRate()
                  * ((BillLineItem) items.get(position)).getQuantity(),
              2);
      String itemName = ((BillLineItem) items.get(position)).getName();
      double quantity = ((BillLineItem) items.get(position)).getQuantity();
      holder.indexView.setText(String.valueOf(position + 1));
      holder.nameView.setText(itemName);
      // With quantityDecimals 3, quantity 1.5 shows as "1.500". The formatter is reset to 2 at the
      // end so updateTotal and later rows start from its resting state.
      numberFormat.setMaximumFractionDigits(quantityDecimals);
      numberFormat.setMinimumFractionDigits(quantityDecimals);
      holder.quantityView.setText(numberFormat.format(quantity));
      numberFormat.setMaximumFractionDigits(priceDecimals);
      numberFormat.setMinimumFractionDigits(priceDecimals);
      holder.priceView.setText(numberFormat.format(price));
      holder.lineTotalView.setText(numberFormat.format(lineTotal));
      numberFormat.setMaximumFractionDigits(2);
      numberFormat.setMinimumFractionDigits(2);
      // Opens AddItemActivity with the whole list and this row's index for editing. The edited
      // list returns through onActivityResult with request code 1001.
      holder.itemView.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent intent = new Intent(getContext(), AddItemActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              intent.putExtra("orderItems", items);
              intent.putExtra("index", position);
              intent.putExtra("type", billType == 3 ? 1 : 0);
              intent.putExtra("generatetype", billType);
              intent.putExtra("inventory_enabled", inventoryEnabled);
              // For a stored bill, sends the token found for rowId, or rowId itself when no token
              // is found.
              if (rowId != null) {
                String billId = billStore.findToken(rowId);
                intent.putExtra("bill_token", billId != null ? billId : rowId);
              }
              startActivityForResult(intent, 1001);
            }
          });
      // Removes the entry at the bound position from the shared list, then redraws and re-totals.
      holder.deleteButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              items.remove(position);
              refreshItems();
            }
          });
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }

  /**
   * On RESULT_OK for request 1001, replaces the list contents in place with the returned list,
   * keeping the shared reference intact. Any other result leaves the items unchanged.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {
        ArrayList temp = data.getParcelableArrayListExtra("orderItems");
        orderItems.clear();
        orderItems.addAll(temp);
        refreshItems();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      initialBill = (ReportDialogFactory) bundle.getSerializable("item_content");
      billType = bundle.getInt("type", 1);
      rowId = bundle.getString("row_id", null);
      inventoryEnabled = bundle.getBoolean("inventory_enabled", false);
    }
    // Built after the arguments are read so it gets the inventory flag and bill type. It is handed
    // orderItems itself, so its edits are what the adapter shows.
    orderManager = new OrderManager(getContext(), inventoryEnabled, orderItems, billType);
  }

  /**
   * Ignores the passed list and only redraws and re-totals from orderItems.
   */
  @Override
  public void onItemsChanged(ArrayList<BillLineItem> items) {
    refreshItems();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bill_items, container, false);
    setHasOptionsMenu(true);
    Button addItemButton = view.findViewById(R.id.fragment_additembutton);
    Button pickListButton = view.findViewById(R.id.fragment_picklistbutton);
    RecyclerView itemListView = view.findViewById(R.id.order_items);
    itemsAdapter = new OrderItemsAdapter(orderItems);
    totalView = view.findViewById(R.id.agg_total_price);
    cameraPreview = view.findViewById(R.id.fragment_cameraPreview);
    graphicOverlay = view.findViewById(R.id.fragment_cameraPreview_overlay);
    barcodeSwitch = view.findViewById(R.id.fragment_barcodeswitch);
    scrollView = view.findViewById(R.id.fragment_scrollview);
    itemSearchView = view.findViewById(R.id.fragment_BillingItemSearchView);
    searchAdapter =
        new ProductSuggestionAdapter(
            getContext(), R.layout.product_suggestions_layout, suggestions);
    itemSearchView.setAdapter(searchAdapter);
    // Suggestions start after the first typed character.
    itemSearchView.setThreshold(1);
    billStore = BillDatabase.getInstance(getContext());
    productStore = ProductRepository.getInstance(getContext());
    settingsStore = SettingsStore.getInstance(getContext());
    if (itemListView != null) {
      Context context = view.getContext();
      itemListView.setLayoutManager(new NPALinearLayoutManager(context));
      itemListView.setAdapter(itemsAdapter);
    }
    // Seeds the list from a bill being edited. totalAmount is recomputed at the next refreshItems.
    if (initialBill != null) {
      orderItems.clear();
      orderItems.addAll(initialBill.getItems());
      totalAmount = initialBill.getTotalAmount();
    }
    // Cleared before each reload so recreating the view does not duplicate suggestions.
    suggestions.clear();
    loadSuggestionsAsync();
    addItemButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(getContext(), AddItemActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("type", billType == 3 ? 1 : 0);
            intent.putExtra("generatetype", billType);
            intent.putExtra("orderItems", orderItems);
            intent.putExtra("inventory_enabled", inventoryEnabled);
            if (rowId != null) {
              String billId = billStore.findToken(rowId);
              intent.putExtra("bill_token", billId != null ? billId : rowId);
            }
            startActivityForResult(intent, 1001);
          }
        });
    pickListButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FragmentManager fragmentManager = getParentFragmentManager();
            if (fragmentManager != null) {
              // setTarget routes the dialog's change callback to onItemsChanged in this fragment.
              DiscountDialogFragment selectItemsDialog = DiscountDialogFragment.newInstance(inventoryEnabled, orderItems, billType);
              selectItemsDialog.setTarget(BillItemsFragment.this);
              selectItemsDialog.show(fragmentManager, "item_picker");
            }
          }
        });
    barcodeSwitch.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved so the switch is restored when the view is next created.
            settingsStore.putBoolean(getString(R.string.enable_camera), isChecked);
            if (isChecked) {
              startCamera();
            } else {
              stopBarcodeScanning();
            }
          }
        });
    itemSearchView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Clearing the box also fires afterTextChanged, which schedules a SearchTask with an
            // empty query that does nothing.
            itemSearchView.setText("");
            ItemRecord item = searchAdapter.getItem(position);
            if (item != null) {
              LineItem product = item.toLineItem();
              addProduct(product);
              itemSearchView.requestFocus();
            }
          }
        });
    itemSearchView.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // Debounce: look the code up only after typing pauses for 500 ms
            searchTimer.cancel();
            searchTimer = new Timer();
            searchTimer.schedule(new SearchTask(s.toString()), 500);
          }
        });
    // Enter is consumed and does nothing; typed codes are looked up only by the debounce timer.
    itemSearchView.setOnKeyListener(
        new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
              return true;
            }
            return false;
          }
        });
    // The listener is registered first, so restoring a stored true here runs it and starts the
    // camera.
    barcodeSwitch.setChecked(settingsStore.getBoolean(getString(R.string.enable_camera), false));
    return view;
  }

  /**
   * Runs on the Timer thread and hops to the UI thread, because it touches views and the
   * OrderManager. If the fragment is detached, the task does nothing.
   */
  private class SearchTask extends TimerTask {
    String query;

    SearchTask(String query) {
      this.query = query;
    }

    @Override
    public void run() {
      Activity activity = getActivity();
      if (activity == null) return;
      activity
          .runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  // Looks up the exact typed code. A miss leaves the text in place. A hit clears
                  // the box, beeps and hides the keyboard, and the clearing schedules one more
                  // empty-query task.
                  if (!query.isEmpty()) {
                    LineItem item = productStore.findByCode(query);
                    addProduct(item);
                    if (item != null) {
                      itemSearchView.setText("");
                      itemSearchView.requestFocus();
                      try {
                        // The generator is released after 150 ms, matching the tone length.
                        // Failures only print a stack trace in debug builds.
                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        toneGen.startTone(27, 150);
                        new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 150);
                      } catch (Exception e) {
                        if (AppUtils.DEBUG) e.printStackTrace();
                      }
                      hideKeyboard(itemSearchView);
                    }
                  }
                }
              });
    }
  }

  /**
   * Requires an attached context.
   */
  private void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager inputMethodManager =
          (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Cancels any pending lookup and releases the scanner with the fragment.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    searchTimer.cancel();
    if (barcodeScanner != null) {
      barcodeScanner.release();
      barcodeScanner = null;
    }
  }

  /**
   * Updates a bill being edited in place, or else creates one from the current list. The total is
   * the one from the last updateTotal.
   */
  public ReportDialogFactory getBill() {
    if (initialBill != null) {
      initialBill.update(orderItems, totalAmount);
    } else {
      initialBill = new ReportDialogFactory(orderItems, totalAmount);
    }
    return initialBill;
  }

  public double getTotal() {
    return totalAmount;
  }

  private void updateTotal() {
    Double total = 0d;
    for (BillLineItem item : (ArrayList<BillLineItem>) orderItems) {
      total = total + AppUtils.round((item.getRate() * item.getQuantity()), 2);
    }
    totalAmount = total;
    numberFormat.setMaximumFractionDigits(priceDecimals);
    numberFormat.setMinimumFractionDigits(priceDecimals);
    totalView.setText(getString(R.string.rupee_symbol, numberFormat.format(total)));
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setMinimumFractionDigits(2);
  }

  /**
   * Creates the CameraSource on first use and reuses it until it is released. Any model other than
   * "Barcode Detection" is logged and no processor is set.
   */
  private void startBarcodeScanning(String model) {
    if (barcodeScanner == null) {
      barcodeScanner = new CameraSource(getActivity(), graphicOverlay);
    }
    if ("Barcode Detection".equals(model)) {
      barcodeScanner.setProcessor(
          new BarcodeProcessor(
              new BarcodeProcessor.ResultListener() {
                // Ignores further scans for 1.5 s after a code was read
                boolean ready = true;

                @Override
                public void onResult(BarcodeResult result) {
                  // The lock is taken for every non-null code, including codes with no product, so
                  // repeat reads of the same label in the next 1.5 s are dropped. The transaction
                  // type follows the same rule as addProduct.
                  if (ready == false) return;
                  String code = result.getRawValue();
                  if (code != null) {
                    ready = false;
                    LineItem item = productStore.findByCode(code);
                    if (item != null) {
                      boolean updateStock = (billType != 1 && billType != 2);
                      orderManager.setChangeListener(
                          new OrderManager.ChangeListener() {
                            @Override
                            public void onOrderChanged(ArrayList<BillLineItem> billItems) {
                              refreshItems();
                            }
                          });
                      orderManager.addItem(item, updateStock ? 1 : 0, getParentFragmentManager());
                      try {
                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        toneGen.startTone(27, 150);
                        new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 150);
                      } catch (Exception e) {
                        if (AppUtils.DEBUG) e.printStackTrace();
                      }
                    }
                    // Reopens the scanner for reads after 1500 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            ready = true;
                          }
                        },
                        1500);
                  }
                }
              }));
    } else {
      Log.e(TAG, "Unknown model: " + model);
    }
  }

  /**
   * Slides the preview up by its own height over 500 ms and hides it at the end. The camera is
   * stopped and the scanner released right away, without waiting for the animation.
   */
  private void stopBarcodeScanning() {
    cameraPreview
        .animate()
        .translationY(-cameraPreview.getHeight())
        .setDuration(500)
        .setListener(
            new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                cameraPreview.setVisibility(View.GONE);
              }
            });
    cameraPreview.stop();
    if (barcodeScanner != null) {
      barcodeScanner.release();
      barcodeScanner = null;
    }
  }

  /**
   * Asks only for permissions still missing, with request code 1. The answer arrives in
   * onRequestPermissionsResult.
   */
  private void requestCameraPermission() {
    final String[] permissions = requiredPermissions();
    final List<String> permissionsToRequest = new ArrayList<>();
    for (String permission : permissions) {
      if (isPermissionMissing(getContext(), permission)) {
        permissionsToRequest.add(permission);
      }
    }
    if (!permissionsToRequest.isEmpty()) {
      requestPermissions(permissionsToRequest.toArray(new String[0]), 1);
    }
  }

  private String[] requiredPermissions() {
    return new String[] {"android.permission.CAMERA"};
  }

  /**
   * Slides the preview back into place. With permission it installs the processor and starts the
   * preview; otherwise it asks for permission.
   */
  private void startCamera() {
    cameraPreview.setVisibility(View.VISIBLE);
    cameraPreview.animate().translationY(0).setDuration(500).setListener(null);
    if (hasCameraPermission()) {
      startBarcodeScanning(barcodeModel);
      resumeCameraSource();
    } else {
      requestCameraPermission();
    }
  }

  /**
   * True only when every permission from requiredPermissions is granted.
   */
  private boolean hasCameraPermission() {
    final String[] permissions = requiredPermissions();
    for (String permission : permissions) {
      if (isPermissionMissing(getContext(), permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing without a scanner, so onResume restarts the camera only when scanning was already
   * set up. On IOException the scanner is released and nulled, so the next start builds a new one.
   */
  private void resumeCameraSource() {
    if (barcodeScanner != null) {
      try {
        if (cameraPreview == null) {
          Log.d(TAG, "resume: Preview is null");
        }
        if (graphicOverlay == null) {
          Log.d(TAG, "resume: graphOverlay is null");
        }
        cameraPreview.start(barcodeScanner, graphicOverlay);
      } catch (IOException e) {
        Log.e(TAG, "Unable to start camera source.", e);
        barcodeScanner.release();
        barcodeScanner = null;
      }
    }
  }

  /**
   * Settings load before refreshItems so rows and the total use the current decimal counts.
   */
  @Override
  public void onResume() {
    super.onResume();
    resumeCameraSource();
    loadSettings();
    refreshItems();
  }

  public void refreshSearch() {
    searchAdapter.refresh();
  }

  /**
   * Stops only the preview and keeps the scanner, so onResume can restart it.
   */
  @Override
  public void onPause() {
    super.onPause();
    cameraPreview.stop();
  }

  /**
   * The request code is not checked. Denial unchecks the switch, which runs its listener, stores
   * false and calls stopBarcodeScanning.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (hasCameraPermission()) {
      startBarcodeScanning(barcodeModel);
    } else {
      barcodeSwitch.setChecked(false);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Logs the outcome for each check and returns true when the permission is not granted.
   */
  private static boolean isPermissionMissing(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return false;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return true;
  }
}
