/*
 * Lists orders with seven status tabs that carry counts, plus cards that prompt the user to add a
 * product, publish the catalogue or share its link. loadOrders queries on a worker thread and
 * sends a message to RefreshHandler, which fills the adapter and calls updateViews. It then posts
 * the tab counts through runOnUiThread. Pull to refresh starts SyncDataService when online, and
 * the ResultReceiver only stops the spinner; single-order changes arrive through onEvent. The
 * store listeners are added with the handler in onCreate and removed in onDestroy. The cached
 * published flag and shortUrl decide which catalogue card shows.
 */
package app.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.OrderAdapter;
import analytics.Analytics;
import app.invoice.Order;
import app.storage.OrderStore;
import app.storage.ProductRepository;
import app.storage.SettingsStore;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddProductActivity;
import com.lorverex.billsapp.activities.ProductCatalogueActivity;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class OrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderStore.NotificationListener, SettingsStore.PreferenceChangeListener {
    private RecyclerView recyclerView;
    /**
     * Adapter behind the list. Tab clicks replace its items, onEvent adds, updates or removes
     * single orders, and setFilter filters it.
     */
    private OrderAdapter orderFilter = new OrderAdapter();
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyView;
    private CardView addProductCard, shareCard, catalogueCard;
    private TextView allTab, openTab, acceptedTab, rejectedTab, deliveredTab, shippedTab, preparedTab;
    private HorizontalScrollView scrollView;
    private OrderStore orderRepository;
    private ProductRepository productRepository;
    /**
     * Written by the loader thread and read by RefreshHandler when the result message arrives.
     */
    private ArrayList orders = new ArrayList();
    private SettingsStore preferenceStore = null;
    /**
     * Created in onCreate and handed to both stores' addListener calls. loadOrders sends it the
     * result message.
     */
    private OrdersFragment.RefreshHandler handler;
    /**
     * Created in onCreateView and passed to the sync service in the intent.
     */
    private ResultReceiver resultReceiver;
    /**
     * This flag and shortUrl are cached from SettingsStore. The share card shows only when the
     * flag is true and shortUrl is non-null.
     */
    private boolean published = false;
    private String shortUrl = null;

    /**
     * Clears the tint on each tab's top drawable (index 1 of left, top, right, bottom). The text
     * colour matches selectTab, so only the icon tint marks the selected tab.
     */
    private void deselectTabs(TextView... tabs) {
        for (TextView tab : tabs) {
            Drawable t = tab.getCompoundDrawables()[1];
            if (t != null) {
                t.clearColorFilter();
            }
            tab.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }
    }

    /**
     * Tints each tab's top icon green with SRC_IN, keeping the icon's shape but replacing its
     * colours.
     */
    private void selectTab(TextView... tabs){
        for (TextView tab: tabs) {
            Drawable t = tab.getCompoundDrawables()[1];
            if (t != null) {
                t.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(tab.getContext(),R.color.color_orders_green), PorterDuff.Mode.SRC_IN));
            }
            tab.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static OrdersFragment newInstance() {
        Bundle args = new Bundle();
        OrdersFragment fragment = new OrdersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run on the main thread, since it starts the spinner and reads settings before the
     * worker starts.
     */
    private void loadOrders() {
        swipeRefresh.setRefreshing(true);
        published = preferenceStore.getBoolean(getString(R.string.is_public_key), false);
        shortUrl = preferenceStore.getString(getString(R.string.catalogue_short_url), null);
        new Thread() {
            @Override
            public void run() {
                super.run();
                orders = orderRepository.getOrders("%");
                // The message is sent only while the fragment is added. RefreshHandler then sets
                // the list and calls updateViews, which stops the spinner.
                if (isAdded()) {
                    Message message=new Message();
                    Bundle data=new Bundle();
                    data.putInt("result", 1);
                    message.setData(data);
                    handler.sendMessage(message);
                }
                // Each count is the size of its own query, run after the list message is sent, so
                // the list can appear before the counts. "%" is the argument the All tab also
                // uses.
                final int allCount = orderRepository.getOrders("%").size();
                final int openCount = orderRepository.getOrders("OPEN").size();
                final int acceptedCount = orderRepository.getOrders("ACCEPTED").size();
                final int preparedCount = orderRepository.getOrders("PREPARED").size();
                final int shippedCount = orderRepository.getOrders("SHIPPED").size();
                final int deliveredCount = orderRepository.getOrders("DELIVERED").size();
                final int rejectedCount = orderRepository.getOrders("REJECTED").size();
                // Once the fragment is detached there is no activity, and the counts are dropped.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the fragment can detach while
                        // the Runnable waits.
                        if (!isAdded()) {
                            return;
                        }
                        // Each tab keeps its label and appends the count: a count of 3 adds "(3)".
                        allTab.setText(getString(R.string.order_all).concat("(" + allCount + ")"));
                        openTab.setText(getString(R.string.order_open).concat("(" + openCount + ")"));
                        acceptedTab.setText(getString(R.string.order_accepted).concat("(" + acceptedCount + ")"));
                        rejectedTab.setText(getString(R.string.order_rejected).concat("(" + rejectedCount + ")"));
                        preparedTab.setText(getString(R.string.order_prepared).concat("(" + preparedCount + ")"));
                        shippedTab.setText(getString(R.string.order_shipped).concat("(" + shippedCount + ")"));
                        deliveredTab.setText(getString(R.string.order_delivered).concat("(" + deliveredCount + ")"));
                    }
                });
            }
        }.start();
    }

    /**
     * Passes the ResultReceiver so the service's reply can stop the refresh spinner. The action
     * string selects the order fetch.
     */
    private void startSync() {
        Intent intent = new Intent(context, SyncDataService.class);
        intent.putExtra("Receiver", resultReceiver);
        intent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
        SyncDataService.startSync(context, intent);
    }

    /**
     * Returns early when detached, because it is reached from the handler, the preference listener
     * and setUserVisibleHint.
     */
    private void updateViews() {
        if (!isAdded())
            return;
        swipeRefresh.setRefreshing(false);
        if (!orders.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // The add-product card shows only while the product repository is empty.
        if (productRepository.getAll().size() > 0) {
            addProductCard.setVisibility(View.GONE);
        } else {
            addProductCard.setVisibility(View.VISIBLE);
        }
        // The share card needs both the published flag and a stored URL. When published is true
        // but the URL is null, the catalogue card shows instead.
        if (!published || shortUrl == null) {
            shareCard.setVisibility(View.GONE);
            catalogueCard.setVisibility(View.VISIBLE);
        } else {
            shareCard.setVisibility(View.VISIBLE);
            catalogueCard.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes visibilities each time the page becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateViews();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The handler must exist before the two addListener calls, which take it. Both listeners
        // are removed in onDestroy.
        handler = new OrdersFragment.RefreshHandler(this);
        preferenceStore = SettingsStore.getInstance(context);
        preferenceStore.addListener(this, getString(R.string.is_public_key), handler);
        orderRepository = OrderStore.getInstance(context);
        orderRepository.addListener(this, handler);
        productRepository = ProductRepository.getInstance(context);
    }

    /**
     * Online, this starts a sync. Offline, it only shows a toast, if the fragment is still added.
     */
    @Override
    public void onRefresh() {
        if (isOnline()) {
            startSync();
        } else {
            if (isAdded()) {
                Toast.makeText(getContext(), getString(R.string.connection_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes the query straight to the adapter's own filter.
     */
    public void setFilter(String q) {
        orderFilter.filter(q);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        emptyView = view.findViewById(R.id.emptyViewLayout);
        recyclerView = view.findViewById(R.id.orders_list_rv);
        addProductCard = view.findViewById(R.id.addProductCard);
        shareCard = view.findViewById(R.id.shareCatalogueCard);
        catalogueCard = view.findViewById(R.id.catalogueCard);
        swipeRefresh = view.findViewById(R.id.pull_to_refresh);
        swipeRefresh.setOnRefreshListener(this);
        allTab = view.findViewById(R.id.tabAll);
        openTab = view.findViewById(R.id.tabOpen);
        acceptedTab = view.findViewById(R.id.tabAccepted);
        rejectedTab = view.findViewById(R.id.tabRejected);
        preparedTab = view.findViewById(R.id.tabPrepared);
        shippedTab = view.findViewById(R.id.tabShipped);
        deliveredTab = view.findViewById(R.id.tabDelivered);
        scrollView = view.findViewById(R.id.tabsContainer);
        if (recyclerView != null) {
            Context context = view.getContext();
            NPALinearLayoutManager linearLayoutManager = new NPALinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(orderFilter);
        }
        addProductCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AddProductActivity.class);
                // REORDER_TO_FRONT brings a running instance of the screen forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        catalogueCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the URL here instead of using the cache. If a URL is already stored,
                // the catalogue is marked published in both the field and settings. Otherwise the
                // catalogue screen opens.
                shortUrl = preferenceStore.getString(getString(R.string.catalogue_short_url), null);
                if (shortUrl != null) {
                    published = true;
                    preferenceStore.putBoolean(getString(R.string.is_public_key), true);
                    updateViews();
                } else {
                    Intent intent = new Intent(context, ProductCatalogueActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        });
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When published is true but there is no URL, nothing happens.
                if (published) {
                    if (shortUrl != null) {
                        // The same text, the share message plus the URL, is copied to the
                        // clipboard and then offered through the share chooser.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("shorturl", getString(R.string.share_text) + "\n" + shortUrl);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share product catalogue");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + "\n" + shortUrl);
                        startActivity(Intent.createChooser(sendIntent, "Share product catalogue"));
                        Analytics.getInstance(context).logEvent("get_share_link", null);
                    }
                } else {
                    Toast.makeText(context, "Please publish your product first", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The Handler is built on the main thread, so onReceiveResult runs there. It ignores the
        // code and data and only stops the spinner.
        resultReceiver = new android.os.ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        };
        // All shows every order, each other tab the orders in its state. Each tab fills the list
        // first, then highlights itself and clears the other six.
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("%"));
                selectTab(allTab);
                deselectTabs(openTab, acceptedTab, rejectedTab, deliveredTab, shippedTab, preparedTab);
            }
        });
        openTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("OPEN"));
                selectTab(openTab);
                deselectTabs(allTab, acceptedTab, rejectedTab, deliveredTab, shippedTab, preparedTab);
            }
        });
        acceptedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("ACCEPTED"));
                selectTab(acceptedTab);
                deselectTabs(allTab, openTab, rejectedTab, deliveredTab, shippedTab, preparedTab);
            }
        });
        rejectedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("REJECTED"));
                selectTab(rejectedTab);
                deselectTabs(allTab, openTab, acceptedTab, deliveredTab, shippedTab, preparedTab);
            }
        });
        deliveredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("DELIVERED"));
                selectTab(deliveredTab);
                deselectTabs(allTab, openTab, acceptedTab, rejectedTab, shippedTab, preparedTab);
            }
        });
        shippedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("SHIPPED"));
                selectTab(shippedTab);
                deselectTabs(allTab, openTab, acceptedTab, rejectedTab, deliveredTab, preparedTab);
            }
        });
        preparedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderFilter.setItems(orderRepository.getOrders("PREPARED"));
                selectTab(preparedTab);
                deselectTabs(allTab, openTab, acceptedTab, rejectedTab, deliveredTab, shippedTab);
            }
        });
        // The initial state selects All, matching the "%" list that loadOrders loads.
        selectTab(allTab);
        deselectTabs(openTab,acceptedTab,rejectedTab,deliveredTab,shippedTab,preparedTab);

        // Called last, because it uses swipeRefresh and the tab views found above.
        loadOrders();
        return view;
    }

    /**
     * Removing both listeners stops the stores from calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orderRepository.removeListener(this);
        preferenceStore.removeListener(this);
    }

    @Override
    public void onEvent(int type, HashMap data) {
        String token;
        // event codes sent by OrderStore
        switch (type) {
            // Code 1 adds the order stored under the token. Codes 2 and 6 replace it in the
            // adapter. Code 3 removes it by token. Code 5 resets to All and reloads everything.
            // Other codes are ignored, and lookups that return null are skipped.
            case 1:
                token = (String) data.get("token");
                Order order = orderRepository.getOrder(token);
                if (order != null)
                    orderFilter.add(order);
                break;
            case 2:
            case 6:
                token = (String) data.get("token");
                order = orderRepository.getOrder(token);
                if (order != null)
                    orderFilter.update(order);
                break;
            case 3:
                token = (String) data.get("token");
                orderFilter.remove(token);
                break;
            case 5:
                selectTab(allTab);
                deselectTabs(openTab, acceptedTab, rejectedTab, deliveredTab, shippedTab, preparedTab);
                loadOrders();
                break;
        }
    }

    /**
     * Only the publish key is handled. Both cached values are re-read, since the card choice
     * depends on both.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null && key.equals(getString(R.string.is_public_key))) {
            published = preferenceStore.getBoolean(getString(R.string.is_public_key), false);
            shortUrl = preferenceStore.getString(getString(R.string.catalogue_short_url), null);
            updateViews();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
     */
    public static class RefreshHandler extends Handler {
        private final WeakReference<OrdersFragment> fragment;

        RefreshHandler(OrdersFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OrdersFragment frag = this.fragment.get();
            // Only data with result 1 is acted on; a message without it reads -1 and is ignored.
            if (msg.getData().getInt("result", -1) == 1) {
                frag.orderFilter.setItems(frag.orders);
                frag.updateViews();
            }
        }

    }
}
