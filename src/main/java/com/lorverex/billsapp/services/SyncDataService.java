/*
 * Runs the app's background sync work as a JobIntentService: each queued Intent carries an action
 * string that onHandleWork matches to one upload, download or delete routine. When that routine
 * returns normally, the optional ResultReceiver in the intent is sent code 0. Upload routines read
 * local records by sync status from singleton stores and send them through request objects. Each
 * record moves to a new status only when its request returns true, so failed items stay queued for
 * the next run. uploadTasks sets the shared uploadAllowed flag from the version code, runs
 * syncEverything, and then replays per-bill task tags. onCreate must build the notification
 * builders and store fields that the handlers use.
 */
package com.lorverex.billsapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.lorverex.billsapp.R;

import app.remote.AddCustomersRequest;
import app.remote.AddInventoryRequest;
import app.remote.AddProductsRequest;
import app.remote.AddPurchaseRequest;
import app.remote.AdMessageFetcher;
import app.remote.BillFormatCreator;
import remote.BillFormatUpdater;
import app.remote.BillGenerator;
import app.remote.BillUploader;
import remote.CategoriesFetcher;
import remote.CompanySyncTask;
import app.remote.CreateProfileRequest;
import remote.CustomersFetcher;
import remote.CustomerTokensSync;
import app.remote.DeleteBillFormatRequest;
import app.remote.DeleteBillRequest;
import app.remote.DeleteCustomersRequest;
import remote.DeletedTokensSync;
import app.remote.GetAllInvoices;
import app.remote.GetCompanyListTask;
import app.remote.InventoryDeleter;
import remote.InventoryFetcher;
import app.remote.LinkToInvoiceRequest;
import app.remote.LogoDetailsFetcher;
import app.remote.OrdersFetcher;
import app.remote.PaymentUpdater;
import remote.PendingInvoicesSync;
import app.remote.PrefsFetcher;
import app.remote.ProductDeleter;
import app.remote.ProductImageDeleter;
import remote.ProductImageDownloader;
import remote.ProductImageIndicesFetcher;
import remote.ProductImageUploader;
import remote.ProductUpdateRequest;
import remote.ProductsFetcher;
import remote.ProfileDeleteRequest;
import app.remote.PurchaseSyncer;
import app.remote.RegisterCountryCodeRequest;
import remote.SelfFormatsFetcher;
import remote.SelfProfilesFetcher;
import app.remote.SetPrefsRequest;
import remote.SmsSubscriptionFetcher;
import app.remote.SubscriptionSyncTask;
import remote.VersionChecker;

import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import invoice.CustomerPayloadBuilder;
import app.invoice.Bill;
import app.invoice.Company;
import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.invoice.Order;
import app.invoice.ProductImage;
import invoice.ProductPayloadBuilder;
import app.invoice.Profile;
import app.invoice.PurchaseInfo;

import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.InventoryStore;
import app.storage.EventRepository;
import app.storage.LogoCache;
import app.storage.OrderStore;
import app.storage.ProductImageStore;
import app.storage.ProductRepository;
import app.storage.ProfileStore;
import app.storage.PurchaseDatabase;
import app.storage.SettingsStore;
import app.storage.SyncErrorStore;

import app.account.CompanyStore;
import app.account.PreferenceStore;

import compat.NotificationChannelFactory;

import notifications.ChannelSetup;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * JobIntentService hands queued intents to onHandleWork one at a time on a background thread. The
 * fields below are therefore shared by every routine that runs in this instance, across successive
 * intents.
 */
public class SyncDataService extends JobIntentService {
    /**
     * Set in onCreate. On API 26 and up it creates channels; it also posts and cancels
     * notification ids 101 to 104.
     */
    NotificationManager notificationManager;
    /**
     * One builder per long-running action, each bound to its own channel id: 101 is posted with
     * the sync builder, 102 with logos, 103 with bill logos and 104 with product images.
     */
    NotificationCompat.Builder syncNotificationBuilder;
    NotificationCompat.Builder logosNotificationBuilder;
    NotificationCompat.Builder billLogosNotificationBuilder;
    NotificationCompat.Builder productImagesNotificationBuilder;
    /**
     * Settings singleton. Here it only raises and clears the sync-in-progress mark during the ALL
     * action; setPreferences fetches its own instance.
     */
    SettingsStore preferenceStore;
    /**
     * Bill store that uploadTasks reads for unpublished bills, server tokens and the refreshed
     * token after a create.
     */
    BillDatabase billStore;
    ProfileStore profileStore;
    /**
     * Event store whose records syncFormats sends as bill formats: status 0 records are created on
     * the server and status 2 records are deleted.
     */
    EventRepository formatStore;
    /**
     * Starts true and is reassigned only in uploadTasks. Actions that call the upload routines
     * directly, such as SYNC_PRODUCTS, use whatever value the last uploadTasks run in this
     * instance left, or true if none ran. It gates adds, creates and updates; the delete passes
     * ignore it.
     */
    boolean uploadAllowed = true;
    /**
     * Each id is given both to a builder in onCreate and to NotificationChannelFactory, so every
     * notification posts to the channel created for it.
     */
    private final String syncChannelId = "ch2";
    private final String logosChannelId = "ch3";
    private final String billLogosChannelId = "ch4";
    private final String productImagesChannelId = "ch5";

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate instead.
     */
    public SyncDataService() {
    }

    /**
     * Queues the intent under job id 1. JobIntentService expects one id for all work of a class,
     * and that holds because every static entry point here passes through this method.
     */
    public static void startSync(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, SyncDataService.class, 1, intent);
    }

    /**
     * Delegates to startSync, so it uses the same job id.
     */
    public static void enqueue(Context context, Intent intent) {
        startSync(context, intent);
    }

    /**
     * Overloads, rather than overrides, the four-argument static enqueueWork inherited from
     * JobIntentService; it only forwards to startSync.
     */
    public static void enqueueWork(Context context, Intent intent) {
        startSync(context, intent);
    }

    private void getCustomers() {
        new CustomersFetcher(this).fetchCustomers();
    }

    private void getInventory() {
        new InventoryFetcher(this).fetchInventory();
    }

    /**
     * A non-null token fetches just that one order; null fetches all orders. ALL and GET_ORDERS
     * both pass the intent's token extra, so a token sent with ALL narrows this step.
     */
    private void getOrders(String str) {
        if (str != null) {
            new OrdersFetcher(this).fetchOrder(str);
        } else {
            new OrdersFetcher(this).fetchOrders();
        }
    }

    private void getPreferences() {
        new PrefsFetcher(this).fetchPrefs();
    }

    private void getProducts() {
        new ProductsFetcher(this).fetchProducts();
    }

    /**
     * Links each status-0 order to its bill on the server. An order moves to status 1 only when
     * the link call returns true; failed orders keep status 0 and are tried again on the next
     * call.
     */
    private void syncOrders() {
        OrderStore instance = OrderStore.getInstance(this);
        ArrayList<Order> orders = instance.getOrders(0);
        LinkToInvoiceRequest linkToInvoiceRequest = new LinkToInvoiceRequest(this);
        Iterator it = orders.iterator();
        while (it.hasNext()) {
            Order order = (Order) it.next();
            if (!linkToInvoiceRequest.linkToInvoice(order.getToken(), order.getBillToken())) {
                continue;
            } else {
                instance.updateStatus(order.getToken(), 1);
            }
        }
    }

    private void syncPendingInvoices() {
        new PendingInvoicesSync(this, null).sync();
    }

    /**
     * Visits each child company from CompanyStore and runs a CompanySyncTask for it.
     * GET_COUNTRY_CODE sets z from the force_refresh extra, while ALL passes false.
     */
    private void syncCountryCodes(boolean z) {
        CompanyStore instance = CompanyStore.getInstance(this);
        Iterator it = instance.getChildCompanies().iterator();
        while (it.hasNext()) {
            Company company = (Company) it.next();
            String token = company.getToken();
            long uniqueCode = company.getUniqueCode();
            // companies that already have a code are only refreshed when forced
            if (token != null && uniqueCode >= 0 && !z) {
                continue;
            }
            new CompanySyncTask(this, company).sync();
        }
    }

    /**
     * Pushes products in four passes, each over items of one sync status. Status 3 and 0 items are
     * sent as adds, 4 as updates and 2 as deletes. Added status 3 items are set to 2, the same
     * status the last pass queries for deletes; added status 0 items and updated status 4 items
     * are set to 1. Each pass splits its list into slices of at most 32 and marks only a slice the
     * server accepted.
     */
    private void syncProducts() {
        ProductRepository productRepository = ProductRepository.getInstance(this);

        // products are sent to the server in batches of 32
        ArrayList<LineItem> itemsByStatus = productRepository.getItemsByStatus(3);
        if (itemsByStatus.size() > 0 && uploadAllowed) {
            // end is the exclusive bound of the first slice, and size is the slice count, n
            // divided by 32 rounded up. For 70 items, size is 3 and the slices are 0 to 32, 32 to
            // 64 and 64 to 70.
            int end = Math.min(itemsByStatus.size(), 32);
            int size = itemsByStatus.size() / 32 + (itemsByStatus.size() % 32 == 0 ? 0 : 1);
            AddProductsRequest addProducts = new AddProductsRequest(this);
            int batch = 0;
            int start = 0;
            while (batch < size) {
                // ArrayList.subList returns a view over the backing list, not a copy, so the slice
                // must not be structurally changed while it is in use.
                List<LineItem> subList = itemsByStatus.subList(start, end);
                if (subList.size() > 0) {
                    JSONObject productsJSON = new ProductPayloadBuilder(subList).buildAddPayload();
                    // A null payload or a false response leaves the slice's statuses untouched,
                    // and the loop still moves on to the next slice.
                    if (productsJSON != null && addProducts.addProducts(productsJSON)) {
                        Iterator<LineItem> it = subList.iterator();
                        while (it.hasNext()) {
                            productRepository.updateSyncStatus(it.next().getItemToken(), 2);
                        }
                    }
                }
                // Once fewer than 32 items remain beyond end, the next end clamps to the list
                // size; otherwise it steps by 32. With 70 items, end goes 32, 64, 70, then stays
                // 70 after the final slice, which is never used because batch has reached size.
                int nextEnd = itemsByStatus.size() - end < 32 ? itemsByStatus.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }

        // Status 0 items use the same add payload and request as status 3, but end at status 1
        // instead of 2.
        ArrayList<LineItem> itemsByStatus2 = productRepository.getItemsByStatus(0);
        if (itemsByStatus2.size() > 0 && uploadAllowed) {
            int end = Math.min(itemsByStatus2.size(), 32);
            int size2 = itemsByStatus2.size() / 32 + (itemsByStatus2.size() % 32 == 0 ? 0 : 1);
            AddProductsRequest addProducts2 = new AddProductsRequest(this);
            int batch = 0;
            int start = 0;
            while (batch < size2) {
                List<LineItem> subList2 = itemsByStatus2.subList(start, end);
                if (subList2.size() > 0) {
                    JSONObject productsJSON = new ProductPayloadBuilder(subList2).buildAddPayload();
                    if (productsJSON != null && addProducts2.addProducts(productsJSON)) {
                        Iterator<LineItem> it2 = subList2.iterator();
                        while (it2.hasNext()) {
                            productRepository.updateSyncStatus(it2.next().getItemToken(), 1);
                        }
                    }
                }
                int nextEnd = itemsByStatus2.size() - end < 32 ? itemsByStatus2.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }

        // Status 4 items go through the update payload and ProductUpdateRequest, and end at status
        // 1.
        ArrayList<LineItem> itemsByStatus3 = productRepository.getItemsByStatus(4);
        if (itemsByStatus3.size() > 0 && uploadAllowed) {
            int end = Math.min(itemsByStatus3.size(), 32);
            int size3 = itemsByStatus3.size() / 32 + (itemsByStatus3.size() % 32 == 0 ? 0 : 1);
            ProductUpdateRequest productUpdateRequest = new ProductUpdateRequest(this);
            int batch = 0;
            int start = 0;
            while (batch < size3) {
                List<LineItem> subList3 = itemsByStatus3.subList(start, end);
                if (subList3.size() > 0) {
                    JSONObject productsJSON = new ProductPayloadBuilder(subList3).buildUpdatePayload();
                    if (productsJSON != null && productUpdateRequest.updateProducts(productsJSON)) {
                        Iterator<LineItem> it3 = subList3.iterator();
                        while (it3.hasNext()) {
                            productRepository.updateSyncStatus(it3.next().getItemToken(), 1);
                        }
                    }
                }
                int nextEnd = itemsByStatus3.size() - end < 32 ? itemsByStatus3.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }

        // This pass runs even when uploadAllowed is false and has no empty-slice check. Instead of
        // a new sync status, each item in an accepted slice gets setPublished(false).
        ArrayList<LineItem> itemsByStatus4 = productRepository.getItemsByStatus(2);
        if (itemsByStatus4.size() > 0) {
            int end = Math.min(itemsByStatus4.size(), 32);
            int size4 = itemsByStatus4.size() / 32 + (itemsByStatus4.size() % 32 == 0 ? 0 : 1);
            ProductDeleter productDeleter = new ProductDeleter(this);
            int batch = 0;
            int start = 0;
            while (batch < size4) {
                List<LineItem> subList4 = itemsByStatus4.subList(start, end);
                JSONObject productsJSON = new ProductPayloadBuilder(subList4).buildDeletePayload();
                if (productsJSON != null && productDeleter.deleteProducts(productsJSON)) {
                    Iterator<LineItem> it4 = subList4.iterator();
                    while (it4.hasNext()) {
                        productRepository.setPublished(it4.next().getItemToken(), false);
                    }
                }
                int nextEnd = itemsByStatus4.size() - end < 32 ? itemsByStatus4.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }

    }

    /**
     * When uploads are allowed, creates each status-0 profile and ignores the result. It then
     * requests deletion of each status-2 profile by its token. This method records no status
     * change itself for either list.
     */
    private void syncProfile() {
        if (uploadAllowed) {
            ArrayList<Profile> profiles = profileStore.getProfiles(0);
            CreateProfileRequest createProfileRequest = new CreateProfileRequest(this);
            Iterator<Profile> it = profiles.iterator();
            while (it.hasNext()) {
                createProfileRequest.createProfile(it.next());
            }
        }
        ArrayList<Profile> profiles2 = profileStore.getProfiles(2);
        ProfileDeleteRequest profileDeleteRequest = new ProfileDeleteRequest(this);
        Iterator<Profile> it2 = profiles2.iterator();
        while (it2.hasNext()) {
            profileDeleteRequest.deleteProfile(it2.next().getProfileToken());
        }
    }

    /**
     * Sends each status-1 purchase and sets it to status 2 only on a true result.
     */
    private void syncPurchases() {
        PurchaseDatabase purchaseDatabase = PurchaseDatabase.getInstance(this);
        ArrayList<PurchaseInfo> purchases = purchaseDatabase.getPurchases(1);
        AddPurchaseRequest addPurchaseRequest = new AddPurchaseRequest(this);
        Iterator<PurchaseInfo> it = purchases.iterator();
        while (it.hasNext()) {
            PurchaseInfo next = it.next();
            if (addPurchaseRequest.addPurchase(next)) {
                purchaseDatabase.updatePurchaseStatus(next.getPurchaseToken(), 2);
            }
        }
    }

    /**
     * Follows the same pattern as syncPurchases, but for status-3 purchases and through
     * PurchaseSyncer; both end at status 2.
     */
    private void syncSmsPurchases() {
        PurchaseDatabase purchaseDatabase = PurchaseDatabase.getInstance(this);
        Iterator<PurchaseInfo> it = purchaseDatabase.getPurchases(3).iterator();
        PurchaseSyncer purchaseSyncer = new PurchaseSyncer(this);
        while (it.hasNext()) {
            PurchaseInfo next = it.next();
            if (purchaseSyncer.syncPurchase(next)) {
                purchaseDatabase.updatePurchaseStatus(next.getPurchaseToken(), 2);
            }
        }
    }

    /**
     * Adds each status-0 inventory item. On success it sets status 1 both on the object in hand
     * and in the store.
     */
    private void syncInventory() {
        InventoryStore inventoryStore = InventoryStore.getInstance(this);
        Iterator<InventoryItem> it = inventoryStore.getItems(0).iterator();
        AddInventoryRequest addInventoryRequest = new AddInventoryRequest(this);
        while (it.hasNext()) {
            InventoryItem next = it.next();
            if (addInventoryRequest.addInventory(next)) {
                next.setSyncStatus(1);
                inventoryStore.updateSyncStatus(next.getToken(), 1);
            }
        }
    }

    /**
     * Decides uploadAllowed from the version code, runs syncEverything with that value, then
     * replays the task tags of each unpublished bill. A bill's tags field is a comma-separated
     * list. A tag is removed from the bill only after its server call succeeds, so failed or
     * unknown tags stay for the next run.
     */
    private void uploadTasks() {
        Log.i("SyncDataService", "Start uploading actions...");
        // some version codes are not allowed to upload new data
        switch (AppUtils.getVersionCode(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2011:
                uploadAllowed = false;
                break;
            default:
                uploadAllowed = true;
                break;
        }
        // syncEverything reads uploadAllowed, so the switch above must run first.
        syncEverything();
        // billStore was fetched in onCreate; this one instance serves every bill lookup and token
        // refresh below.
        BillDatabase billDatabase = billStore;
        ArrayList<Bill> unpublishedBills = billDatabase.getUnpublishedBills(true);
        SyncErrorStore syncErrorStore = SyncErrorStore.getInstance(this);
        Iterator<Bill> it = unpublishedBills.iterator();
        while (it.hasNext()) {
            Bill next = it.next();
            String token = next.getToken();
            String tags = next.getTags();
            // Bills with a null or empty tags string have nothing to replay.
            if (tags != null && !tags.isEmpty()) {
                String[] tagList;
                // Both branches give the tags in stored order. split drops trailing empty entries
                // but keeps leading ones, so ",a," yields an empty tag and a; the empty tag
                // matches no resource and falls to the final else.
                if (tags.contains(",")) {
                    tagList = tags.split(",");
                } else {
                    tagList = new String[]{tags};
                }
                int length = tagList.length;
                for (int i = 0; i < length; i++) {
                    // Tags are compared to string resources with exact equals, so a tag with
                    // spaces around it matches nothing and is left on the bill.
                    String tag = tagList[i];
                    if (AppUtils.debug) {
                        Log.i("SyncDataService", "next tag: " + tag);
                    }
                    if (tag.equals(getString(R.string.task_bill_create))) {
                        // Creation is the only tag skipped when uploads are disallowed; edit,
                        // delete and payment tags still run.
                        if (!uploadAllowed) {
                            continue;
                        }
                        if (AppUtils.debug) {
                            Log.i("SyncDataService", "publishing: " + tag);
                        }
                        BillGenerator billGenerator = new BillGenerator(this);
                        // A stored sync error under the key generatebill6 for this token blocks
                        // creation while that record exists, as does a false return; either way
                        // the tag stays. After a success, the refreshed token is what removeTask
                        // and any later tags of this bill in the same loop use.
                        if (syncErrorStore.find("generatebill6", token) != null || !billGenerator.generateBill(token)) {
                            continue;
                        }
                        // the bill now goes by the token the server gave it
                        token = billDatabase.findToken(next.getId());
                    } else if (tag.equals(getString(R.string.task_bill_edit))) {
                        if (AppUtils.debug) {
                            Log.i("SyncDataService", "publishing: " + tag);
                        }
                        // Edit needs a non-empty server token, which a bill has once it was
                        // created on the server; otherwise it logs and leaves the tag. If a create
                        // tag earlier in the same string succeeded, the lookup here uses the
                        // refreshed token.
                        String serverToken = billDatabase.getServerToken(token);
                        if (serverToken == null || serverToken.isEmpty()) {
                            Log.e("SyncDataService", "UB: Bill is not yet generated on server");
                            continue;
                        }
                        if (!new BillUploader(this).updateBill(token)) {
                            continue;
                        }
                    } else if (tag.equals(getString(R.string.task_bill_delete))) {
                        if (AppUtils.debug) {
                            Log.i("SyncDataService", "publishing: " + tag);
                        }
                        // Delete also needs a server token and sends it with the local bill id, so
                        // a bill whose create never succeeded keeps its delete tag.
                        String serverToken2 = billDatabase.getServerToken(token);
                        if (serverToken2 == null || serverToken2.isEmpty()) {
                            Log.e("SyncDataService", "DB: Bill is not yet generated on server");
                            continue;
                        } else if (!new DeleteBillRequest(this).deleteBill(serverToken2, next.getId())) {
                            continue;
                        }
                    } else if (tag.equals(getString(R.string.task_bill_payment))) {
                        if (AppUtils.debug) {
                            Log.i("SyncDataService", "publishing: " + tag);
                        }
                        // Reloads the bill by token to get its current payment fields and server
                        // token; a null result skips the tag.
                        Bill bill = billDatabase.getBill(token, true);
                        if (bill == null) {
                            continue;
                        }
                        String serverToken3 = bill.getServerToken();
                        String paymentType = bill.getPaymentType();
                        String paymentAccount = bill.getPaymentAccount();
                        String paymentNote = bill.getPaymentNote();
                        String paymentDate = bill.getPaymentDate();
                        if (serverToken3 == null || serverToken3.isEmpty()) {
                            Log.e("SyncDataService", "BPS: Bill is not yet generated on server");
                            continue;
                        }
                        // The server token and the four payment fields go out in one call, in the
                        // order date, account, type, note.
                        if (!new PaymentUpdater(this).updatePayment(serverToken3, paymentDate, paymentAccount, paymentType, paymentNote)) {
                            continue;
                        }
                    } else {
                        // Unrecognised tags are skipped and never removed.
                        continue;
                    }
                    // Reached only when the matched branch's server call returned true; after a
                    // create, token holds the refreshed value.
                    removeTask(tag, token);
                }
            }
        }

    }

    /**
     * Uploads status-1 images whose product is found and whose ordinal is neither 0 nor 3, then
     * sets that token and version to status 0. Images with a missing product or an excluded
     * ordinal keep status 1 and are checked again on every call.
     */
    private void uploadProductImages() {
        ProductImageStore instance = ProductImageStore.getInstance(this);
        ProductRepository productRepository = ProductRepository.getInstance(this);
        ArrayList<ProductImage> imagesByStatus = instance.getImagesByStatus(1);
        ProductImageUploader productImageUploader = new ProductImageUploader(this);
        Iterator<ProductImage> it = imagesByStatus.iterator();
        while (it.hasNext()) {
            ProductImage next = it.next();
            LineItem item = productRepository.getItem(next.getToken());
            if (item != null && item.getOrdinal() != 0 && item.getOrdinal() != 3) {
                boolean uploadProductImage = productImageUploader.uploadProductImage(next);
                if (uploadProductImage) {
                    instance.updateStatus(next.getToken(), next.getVersion(), 0);
                }
            }
        }
    }

    /**
     * Deletes status-2 inventory items on the server by their inventory token and drops the local
     * record only after success. Items with a null inventory token are never sent and stay in the
     * store.
     */
    private void deleteInventory() {
        InventoryStore instance = InventoryStore.getInstance(this);
        ArrayList<InventoryItem> items = instance.getItems(2);
        InventoryDeleter inventoryDeleter = new InventoryDeleter(this);
        Iterator<InventoryItem> it = items.iterator();
        while (it.hasNext()) {
            InventoryItem next = it.next();
            String inventoryToken = next.getInventoryToken();
            if (inventoryToken != null && inventoryDeleter.deleteInventory(inventoryToken)) {
                instance.deleteItem(inventoryToken);
            }
        }
    }

    /**
     * For each status-3 image, a successful server delete removes the record for that token and
     * version, then the local file in the product image directory under the app's files dir. A
     * failed delete keeps both the record and the file. The return value of File.delete is
     * ignored.
     */
    private void deleteProductImages() {
        ProductImageStore instance = ProductImageStore.getInstance(this);
        ArrayList<ProductImage> imagesByStatus = instance.getImagesByStatus(3);
        ProductImageDeleter productImageDeleter = new ProductImageDeleter(this);
        Iterator<ProductImage> it = imagesByStatus.iterator();
        while (it.hasNext()) {
            ProductImage next = it.next();
            boolean deleteProductImage = productImageDeleter.deleteProductImage(next);
            if (deleteProductImage) {
                instance.removeImage(next.getToken(), next.getVersion());
                String fileName = next.getFileName();
                File file = new File(getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.product_image_directory), fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Downloads each status-2 image and sets it to status 0 only on success. It is called only
     * from DOWNLOAD_PROD_IMAGES, which shows a notification around it.
     */
    private void downloadProductImages() {
        ProductImageStore instance = ProductImageStore.getInstance(this);
        ArrayList<ProductImage> imagesByStatus = instance.getImagesByStatus(2);
        ProductImageDownloader productImageDownloader = new ProductImageDownloader(this);
        Iterator<ProductImage> it = imagesByStatus.iterator();
        while (it.hasNext()) {
            ProductImage next = it.next();
            boolean productImage = productImageDownloader.downloadProductImage(next);
            if (productImage) {
                instance.updateStatus(next.getToken(), next.getVersion(), 0);
            }
        }
    }

    /**
     * Registers the country code only while the account_country_set preference is false or absent;
     * this method does not set the flag itself.
     */
    private void syncCountryCode() {
        if (!PreferenceStore.getInstance(this).getBoolean(getString(R.string.account_country_set), false)) {
            new RegisterCountryCodeRequest(this).registerCountryCode();
        }
    }

    /**
     * Uses the same slicing as syncProducts. Pending adds go in slices of 32 only when uploads are
     * allowed and are set to status 1 on success. Pending deletes always run, and customers in an
     * accepted slice are deleted locally.
     */
    private void syncCustomers() {
        CustomerRepository customerRepository = CustomerRepository.getInstance(this);
        // customers are sent to the server in batches of 32
        ArrayList<CustomerInfo> pendingAdds = customerRepository.getPendingAdds();
        if (pendingAdds.size() > 0 && uploadAllowed) {
            int end = Math.min(pendingAdds.size(), 32);
            int size = pendingAdds.size() / 32 + (pendingAdds.size() % 32 == 0 ? 0 : 1);
            AddCustomersRequest addCustomersRequest = new AddCustomersRequest(this);
            int batch = 0;
            int start = 0;
            while (batch < size) {
                List<CustomerInfo> subList = pendingAdds.subList(start, end);
                if (subList.size() > 0) {
                    JSONObject customersJSON = new CustomerPayloadBuilder(subList).buildAddPayload();
                    if (customersJSON != null && addCustomersRequest.addCustomers(customersJSON)) {
                        Iterator<CustomerInfo> it = subList.iterator();
                        while (it.hasNext()) {
                            customerRepository.updateSyncStatus(it.next().getCustomerToken(), 1);
                        }
                    }
                }
                // With exactly 32 items, size is 1 and a single slice 0 to 32 is sent; nextEnd
                // becomes 32 and is never used.
                int nextEnd = pendingAdds.size() - end < 32 ? pendingAdds.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }
        ArrayList<CustomerInfo> pendingDeletes = customerRepository.getPendingDeletes();
        if (pendingDeletes.size() > 0) {
            int end = Math.min(pendingDeletes.size(), 32);
            int size2 = pendingDeletes.size() / 32 + (pendingDeletes.size() % 32 == 0 ? 0 : 1);
            DeleteCustomersRequest deleteCustomersRequest = new DeleteCustomersRequest(this);
            int batch = 0;
            int start = 0;
            while (batch < size2) {
                List<CustomerInfo> subList2 = pendingDeletes.subList(start, end);
                JSONObject customersJSON = new CustomerPayloadBuilder(subList2).buildDeletePayload();
                if (customersJSON != null && deleteCustomersRequest.deleteCustomers(customersJSON)) {
                    for (CustomerInfo customerInfo : subList2) {
                        customerRepository.deleteCustomer(customerInfo.getCustomerToken());
                    }
                }
                int nextEnd = pendingDeletes.size() - end < 32 ? pendingDeletes.size() : end + 32;
                batch++;
                start = end;
                end = nextEnd;
            }
        }
    }

    /**
     * Runs every upload routine once in this fixed order. None of them returns a value, so a
     * failing step does not stop later steps unless it throws.
     */
    private void syncEverything() {
        syncCountryCode();
        syncFormats();
        syncProfile();
        syncProducts();
        syncCustomers();
        setPreferences();
        syncPurchases();
        syncSmsPurchases();
        syncPendingInvoices();
        syncInventory();
        syncOrders();
        uploadProductImages();
        deleteProductImages();
        deleteInventory();
    }

    /**
     * Makes three passes over events. It creates status-0 events when uploads are allowed and
     * deletes status-2 events by token. It then queries status 0 again and sets each event that
     * updateBillFormat accepts to status 1; this third pass runs whatever uploadAllowed is.
     */
    private void syncFormats() {
        if (uploadAllowed) {
            ArrayList<CustomerChangeEvent> events = formatStore.getEvents(0);
            BillFormatCreator billFormatCreator = new BillFormatCreator(this);
            Iterator<CustomerChangeEvent> it = events.iterator();
            while (it.hasNext()) {
                billFormatCreator.createBillFormat(it.next());
            }
        }
        ArrayList<CustomerChangeEvent> events2 = formatStore.getEvents(2);
        DeleteBillFormatRequest deleteBillFormatRequest = new DeleteBillFormatRequest(this);
        Iterator<CustomerChangeEvent> it2 = events2.iterator();
        while (it2.hasNext()) {
            deleteBillFormatRequest.deleteBillFormat(it2.next().getToken());
        }
        EventRepository instance = EventRepository.getInstance(this);
        BillFormatUpdater billFormatUpdater = new BillFormatUpdater(this);
        Iterator<CustomerChangeEvent> it3 = instance.getEvents(0).iterator();
        while (it3.hasNext()) {
            CustomerChangeEvent next = it3.next();
            if (billFormatUpdater.updateBillFormat(next)) {
                instance.updateSyncStatus(next.getToken(), 1);
            }
        }
    }

    /**
     * Dispatches on the intent action through two independent if-chains; every action string is
     * different, so at most one branch across both runs. After the chosen work, or for an unknown
     * or null action, the receiver from the Receiver extra gets code 0 with a null bundle.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // When the app_flavor resource is cloud, the method returns here before the extras are
        // read, so no receiver is notified.
        if ("cloud".equals(getString(R.string.app_flavor))) {
            if (AppUtils.debug) {
                Log.d("SyncDataService", "Sync is not supported in offline version");
            }
            return;
        }

        String action = intent.getAction();
        // The token extra is read once and used by GETALLINVOICES, GET_AD, GET_ORDERS and ALL.
        ResultReceiver resultReceiver = intent.getParcelableExtra("Receiver");
        String tokenExtra = intent.getStringExtra("token");
        if (AppUtils.debug) {
            Log.i("SyncDataService", "Token: " + tokenExtra + " Intent:" + intent);
        }
        if ("com.lorverex.billsapp.services.action.UPLOADTASK".equals(action)) {
            uploadTasks();
        } else if ("com.lorverex.billsapp.services.action.GETALLINVOICES".equals(action)) {
            GetAllInvoices getAllInvoices = new GetAllInvoices(this);
            // A token fetches one bill; without one, every invoice is fetched.
            if (tokenExtra != null) {
                getAllInvoices.fetchBill(tokenExtra);
            } else {
                getAllInvoices.fetchAllInvoices();
            }
        } else if ("com.lorverex.billsapp.services.action.PENDING_LOGOS".equals(action)) {
            EventRepository eventRepo = EventRepository.getInstance(this);
            ArrayList<CustomerChangeEvent> pendingLogos = eventRepo.getPendingLogos();
            // Notification channels exist only on API 26 and up. Below that, NotificationCompat
            // ignores the builder's channel id and the notification still posts.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel notificationChannel = NotificationChannelFactory.create(logosChannelId, "Lorverex", 4);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // An ongoing, indeterminate progress notification stays up while logos download and is
            // cancelled after the loop.
            logosNotificationBuilder.setContentTitle("Lorverex").setContentText("Downloading format images").setSmallIcon(android.R.drawable.ic_popup_sync).setWhen(System.currentTimeMillis()).setOngoing(true);
            logosNotificationBuilder.setProgress(0, 0, true);
            notificationManager.notify(102, logosNotificationBuilder.build());
            LogoDetailsFetcher logoDetailsFetcher = new LogoDetailsFetcher(this);
            for (CustomerChangeEvent event : pendingLogos) {
                String token = event.getToken();
                String logoUrl = event.getLogoUrl();
                // Events with a token and a non-empty logo URL are fetched, and the fetch result
                // is not checked. The rest are removed from pending logos, so they are not tried
                // again.
                if (token != null && logoUrl != null && !logoUrl.isEmpty()) {
                    logoDetailsFetcher.fetchLogoDetails(logoUrl, token);
                } else {
                    eventRepo.removeLogo(event.getToken());
                }
            }
            notificationManager.cancel(102);
        } else if ("com.lorverex.billsapp.services.action.PENDING_BILL_LOGOS".equals(action)) {
            LogoCache logoCache = LogoCache.getInstance(this);
            ArrayList<String> pendingLogos2 = logoCache.getPendingBillLogos();
            ArrayList<String> arrayList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(NotificationChannelFactory.create(billLogosChannelId, "Lorverex", 4));
            }
            billLogosNotificationBuilder.setContentTitle("Lorverex").setContentText("Downloading invoice images").setSmallIcon(android.R.drawable.ic_popup_sync).setWhen(System.currentTimeMillis()).setOngoing(true);
            billLogosNotificationBuilder.setProgress(0, 0, true);
            notificationManager.notify(103, billLogosNotificationBuilder.build());
            LogoDetailsFetcher logoDetailsFetcher2 = new LogoDetailsFetcher(this);
            // Only logos whose fetch returned true are collected. removeLogos runs once after the
            // loop, so failed logos stay pending for the next run.
            for (String logo : pendingLogos2) {
                if (logoDetailsFetcher2.fetchLogoDetails(logo, null)) {
                    arrayList.add(logo);
                }
            }
            notificationManager.cancel(103);
            logoCache.removeLogos(arrayList);
        } else if ("com.lorverex.billsapp.services.action.GET_AD".equals(action)) {
            new AdMessageFetcher(this).fetchAdMessage(tokenExtra);
        } else if ("com.lorverex.billsapp.services.action.CHECK_VERSION".equals(action)) {
            new VersionChecker(this).checkVersion();
        } else if ("com.lorverex.billsapp.services.action.ALL".equals(action)) {
            // The mark is raised before any work and cleared on both the normal and the exception
            // path. The catch rethrows, so a failure skips the receiver call at the end.
            preferenceStore.setSyncInProgress(getString(R.string.account_image_synced), 1);
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    ChannelSetup.prepare();
                    notificationManager.createNotificationChannel(NotificationChannelFactory.create(syncChannelId, "Lorverex", 2));
                }
                syncNotificationBuilder.setContentTitle("Lorverex").setContentText("Sync in progress").setSmallIcon(android.R.drawable.ic_popup_sync).setWhen(System.currentTimeMillis()).setOngoing(true);
                // The bar has a maximum of 160 and advances by 10 after each of the 16 steps, so
                // it reaches 160 exactly at the last one. Adding a step means raising the maximum
                // or changing the increments.
                syncNotificationBuilder.setProgress(160, 0, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new VersionChecker(this).checkVersion();
                syncNotificationBuilder.setProgress(160, 10, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new SubscriptionSyncTask(this).sync(false);
                syncNotificationBuilder.setProgress(160, 20, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new SmsSubscriptionFetcher(this).fetchSmsSubscription();
                syncNotificationBuilder.setProgress(160, 30, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new SelfFormatsFetcher(this).fetchSelfFormats();
                syncNotificationBuilder.setProgress(160, 40, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new SelfProfilesFetcher(this).fetchSelfProfiles();
                syncNotificationBuilder.setProgress(160, 50, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                // During a full sync, only companies without a token or with a negative unique
                // code are synced.
                syncCountryCodes(false);
                syncNotificationBuilder.setProgress(160, 60, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                // Local changes are uploaded before the server data below is fetched.
                uploadTasks();
                syncNotificationBuilder.setProgress(160, 70, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new PrefsFetcher(this).fetchPrefs();
                syncNotificationBuilder.setProgress(160, 80, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                getProducts();
                syncNotificationBuilder.setProgress(160, 90, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new GetAllInvoices(this).fetchAllInvoices();
                syncNotificationBuilder.setProgress(160, 100, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                getInventory();
                syncNotificationBuilder.setProgress(160, 110, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                getCustomers();
                syncNotificationBuilder.setProgress(160, 120, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                // A token extra on an ALL intent limits this step to one order.
                getOrders(tokenExtra);
                syncNotificationBuilder.setProgress(160, 130, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new DeletedTokensSync(this).sync();
                syncNotificationBuilder.setProgress(160, 140, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new CategoriesFetcher(this).fetchCategories();
                syncNotificationBuilder.setProgress(160, 150, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                new ProductImageIndicesFetcher(this).fetchIndices();
                syncNotificationBuilder.setProgress(160, 160, false);
                notificationManager.notify(101, syncNotificationBuilder.build());
                notificationManager.cancel(101);
                preferenceStore.setSyncInProgress(getString(R.string.account_image_synced), 0);
            } catch (Throwable th) {
                preferenceStore.setSyncInProgress(getString(R.string.account_image_synced), 0);
                throw th;
            }
        } else if ("com.lorverex.billsapp.services.action.SYNC_PROFILE".equals(action)) {
            syncProfile();
        } else if ("com.lorverex.billsapp.services.action.SYNC_FORMAT".equals(action)) {
            syncFormats();
        } else if ("com.lorverex.billsapp.services.action.SYNC_CUSTOMER_TOKENS".equals(action)) {
            new CustomerTokensSync(this).sync();
        } else if ("com.lorverex.billsapp.services.action.SYNC_PRODUCTS".equals(action)) {
            syncProducts();
        } else if ("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS".equals(action)) {
            syncCustomers();
        } else if ("com.lorverex.billsapp.services.action.GET_PRODUCTS".equals(action)) {
            getProducts();
        } else if ("com.lorverex.billsapp.services.action.GET_CUSTOMERS".equals(action)) {
            getCustomers();
        } else if ("com.lorverex.billsapp.services.action.SET_PREFERENCES".equals(action)) {
            setPreferences();
        } else if ("com.lorverex.billsapp.services.action.GET_PREFERENCES".equals(action)) {
            getPreferences();
        } else if ("com.lorverex.billsapp.services.action.SYNC_PURCHASES".equals(action)) {
            syncPurchases();
        } else if ("com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES".equals(action)) {
            syncSmsPurchases();
        } else if ("com.lorverex.billsapp.services.action.SYNC_INVENTORY".equals(action)) {
            syncInventory();
        } else if ("com.lorverex.billsapp.services.action.GET_INVENTORY".equals(action)) {
            getInventory();
        } else if ("com.lorverex.billsapp.services.action.GET_SUBSCRIPTION_STATUS".equals(action)) {
            new SubscriptionSyncTask(this).sync(false);
        }
        // A second, independent chain for the actions the first chain does not handle.
        if ("com.lorverex.billsapp.services.action.DELETED_TOKENS".equals(action)) {
            new DeletedTokensSync(this).sync();
        } else if ("com.lorverex.billsapp.services.action.GET_SELF_PROFILES".equals(action)) {
            new SelfProfilesFetcher(this).fetchSelfProfiles();
        } else if ("com.lorverex.billsapp.services.action.GET_SELF_FORMATS".equals(action)) {
            new SelfFormatsFetcher(this).fetchSelfFormats();
        } else if ("com.lorverex.billsapp.services.action.GET_ORDERS".equals(action)) {
            getOrders(tokenExtra);
        } else if ("com.lorverex.billsapp.services.action.SYNC_ORDERS".equals(action)) {
            syncOrders();
        } else if ("com.lorverex.billsapp.services.action.SYNC_CATEGORIES".equals(action)) {
            new CategoriesFetcher(this).fetchCategories();
        } else if ("com.lorverex.billsapp.services.action.ACTION_GET_PROD_IMG_INDICES".equals(action)) {
            new ProductImageIndicesFetcher(this).fetchIndices();
        } else if ("com.lorverex.billsapp.services.action.DOWNLOAD_PROD_IMAGES".equals(action)) {
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(NotificationChannelFactory.create(productImagesChannelId, "Lorverex", 4));
            }
            // Same indeterminate, ongoing pattern as the logo downloads, under notification id
            // 104.
            productImagesNotificationBuilder.setContentTitle("Lorverex").setContentText("Downloading product images").setSmallIcon(android.R.drawable.ic_popup_sync).setWhen(System.currentTimeMillis()).setOngoing(true);
            productImagesNotificationBuilder.setProgress(0, 0, true);
            notificationManager.notify(104, productImagesNotificationBuilder.build());
            downloadProductImages();
            notificationManager.cancel(104);
        } else if ("com.lorverex.billsapp.services.action.DELETE_PROD_IMAGES".equals(action)) {
            deleteProductImages();
        } else if ("com.lorverex.billsapp.services.action.UPLOAD_PROD_IMAGES".equals(action)) {
            uploadProductImages();
        } else if ("com.lorverex.billsapp.services.action.DELETE_INVENTORY".equals(action)) {
            deleteInventory();
        } else if ("com.lorverex.billsapp.services.action.GET_COMPANY_LIST".equals(action)) {
            new GetCompanyListTask(this, null).execute(new Void[0]);
        } else if ("com.lorverex.billsapp.services.action.GET_SMS_SUBSCRIPTION_STATUS".equals(action)) {
            new SmsSubscriptionFetcher(this).fetchSmsSubscription();
        } else if ("com.lorverex.billsapp.services.action.GET_COUNTRY_CODE".equals(action)) {
            // force_refresh defaults to false, so unless the caller sets it, only companies
            // missing a token or code are synced.
            syncCountryCodes(intent.getBooleanExtra("force_refresh", false));
        } else if ("com.lorverex.billsapp.services.action.SYNC_COUNTRY_CODE".equals(action)) {
            syncCountryCode();
        }
        // Code 0 is sent with no bundle after any action that returns normally. Callers learn only
        // that the work ended, not whether the server calls succeeded.
        if (resultReceiver != null) {
            resultReceiver.send(0, null);
        }

    }

    /**
     * str is the tag and str2 the bill token. Removal is attempted only when both are non-null,
     * and the success line is logged only when AppUtils.debug is set.
     */
    private void removeTask(String str, String str2) {
        BillDatabase billDatabase = BillDatabase.getInstance(this);
        if (AppUtils.debug) {
            Log.d("SyncDataService", "Task removal request: " + str + "," + str2);
        }
        if (str != null && str2 != null && billDatabase.removeTag(str2, str) && AppUtils.debug) {
            Log.i("SyncDataService", str + " is removed from " + str2);
        }
    }

    /**
     * Sends the pending settings JSON only when it has at least one key. After a true result it
     * marks those same settings status 1; a failed request leaves them pending.
     */
    private void setPreferences() {
        SettingsStore instance = SettingsStore.getInstance(this);
        JSONObject pendingSettings2 = instance.getPendingSettings();
        if (pendingSettings2.length() > 0 && new SetPrefsRequest(this).setPrefs(pendingSettings2)) {
            instance.updateSettingsStatus(pendingSettings2, 1);
        }
    }

    /**
     * Everything onHandleWork uses is created here, before any work is delivered to this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The literal notification is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager) getSystemService("notification");
        syncNotificationBuilder = new NotificationCompat.Builder(this, syncChannelId);
        logosNotificationBuilder = new NotificationCompat.Builder(this, logosChannelId);
        billLogosNotificationBuilder = new NotificationCompat.Builder(this, billLogosChannelId);
        productImagesNotificationBuilder = new NotificationCompat.Builder(this, productImagesChannelId);
        preferenceStore = SettingsStore.getInstance(this);
        billStore = BillDatabase.getInstance(this);
        profileStore = ProfileStore.getInstance(this);
        formatStore = EventRepository.getInstance(this);
    }

    /**
     * Cancels all four ids so that an ongoing notification from interrupted work does not stay on
     * screen after the service stops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager.cancel(101);
        notificationManager.cancel(102);
        notificationManager.cancel(103);
        notificationManager.cancel(104);
    }
}
