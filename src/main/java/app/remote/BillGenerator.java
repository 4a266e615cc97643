/*
 * Uploads one locally created bill to the server and records the outcome. generateBill loads the
 * bill and builds its view link, then asks ShortUrlGenerator for a short link. It blocks until the
 * callback answers or the timeout passes, writes the short link into the bill detail, and calls
 * sendBill. sendBill posts the bill fields; on success it swaps the local bill token for the
 * server's token in the bill, inventory and order stores, then starts an order sync. Some server
 * error codes are saved as FailureRecords and surfaced through showRetryNotification as a company
 * message with action buttons.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import app.invoice.Bill;
import app.invoice.BillContent;
import app.invoice.FailureRecord;
import app.invoice.CompanyMessage;
import app.links.ShortUrlGenerator;
import app.storage.BillDatabase;
import app.storage.CompanyMessageStore;
import app.storage.InventoryStore;
import app.storage.DeliveryStatusStore;
import app.storage.OrderStore;
import app.storage.SettingsStore;
import app.storage.SyncErrorStore;
import app.util.AppUtils;
import app.util.NotificationBuilder;

public class BillGenerator {

    private BillDatabase billStore;
    private InventoryStore inventoryStore;
    private SettingsStore settings;
    private Context context;

    /**
     * Fixed when the class loads; File.separator is "/" on Android, so this ends in
     * v2/index.php/generatebill6.
     */
    private static final String billUrl = ServerConfig.getInstance().getApiUrl() + File.separator + "generatebill6";

    /**
     * Written by the short-url callback and read by generateBill after its wait, all under this
     * instance's monitor; null means no link was delivered in the current round.
     */
    private Uri shortUrl = null;
    /** Set with shortUrl, so the wait ends whether the callback comes before or after it starts. */
    private boolean urlReady = false;
    /** Counts short-url requests, so only the callback of the latest request is taken. */
    private int urlRequest = 0;
    /** How long generateBill waits for the short url before it gives up on this bill for now. */
    private static final long URL_TIMEOUT_MILLIS = 30000;

    public BillGenerator(Context ctx) {
        context = ctx;
        billStore = BillDatabase.getInstance(context);
        inventoryStore = InventoryStore.getInstance(context);
        settings = SettingsStore.getInstance(context);
    }

    /**
     * Turns a saved FailureRecord into a company message with action buttons and posts a
     * notification that points at it, doing nothing when the bill is no longer in the store. The
     * error code picks both the text and the buttons. Every case offers View, Delete and Retry as
     * actions 0, 1 and 2. Code 1012 adds Add Stock as action 3, and code 1014 adds Add Product as
     * action 4.
     */
    private void showRetryNotification(FailureRecord record) {
        String viewToken = record.getBillToken();
        Bill bill = billStore.getBill(viewToken,true);
        if(bill!=null) {
            CompanyMessageStore companyStore = CompanyMessageStore.getInstance(context);
            CompanyMessage msg = companyStore.getMessageForBill(viewToken);
            String title;
            // When a message is already linked to this bill, its token is reused, so the new
            // message and the notification carry that same token; a bill with no linked message
            // gets a fresh id.
            if(msg!=null) {
                title = msg.getToken();
            }
            else
            {
                title = AppUtils.generateId();
            }
            // The record keeps its code as a string; a non-numeric value throws here, which
            // sendBill's catch turns into a false result.
            int errCode = Integer.parseInt(record.getErrorCode());
            String summary=context.getString(R.string.generate_bill_failed,bill.getBillNumber());
            String content;

            JSONArray actions = new JSONArray();

            switch (errCode) {
                case 1012:
                    content=context.getString(R.string.generate_bill_failed_invalid_product);
                    try {
                        JSONObject action1 = new JSONObject();
                        action1.put("LABEL", "View Invoice");
                        action1.put("ACTION", 0);
                        JSONObject action2 = new JSONObject();
                        action2.put("LABEL", "Delete Invoice");
                        action2.put("ACTION", 1);
                        JSONObject action3 = new JSONObject();
                        action3.put("LABEL", "Retry");
                        action3.put("ACTION", 2);
                        JSONObject action4 = new JSONObject();
                        action4.put("LABEL", "Add Stock");
                        action4.put("ACTION", 3);

                        actions.put(action1);
                        actions.put(action2);
                        actions.put(action3);
                        actions.put(action4);
                    } catch (JSONException e) {
                    }
                    break;
                case 1013:
                    content=context.getString(R.string.generate_bill_failed_exceed_stock);
                    try {
                        JSONObject action1 = new JSONObject();
                        action1.put("LABEL", "View Invoice");
                        action1.put("ACTION", 0);
                        JSONObject action2 = new JSONObject();
                        action2.put("LABEL", "Delete Invoice");
                        action2.put("ACTION", 1);
                        JSONObject action3 = new JSONObject();
                        action3.put("LABEL", "Retry");
                        action3.put("ACTION", 2);

                        actions.put(action1);
                        actions.put(action2);
                        actions.put(action3);
                    } catch (JSONException e) {
                    }
                    break;
                case 1014:
                    content=context.getString(R.string.generate_bill_failed_invalid_tax);
                    try {
                        JSONObject action1 = new JSONObject();
                        action1.put("LABEL", "View Invoice");
                        action1.put("ACTION", 0);
                        JSONObject action2 = new JSONObject();
                        action2.put("LABEL", "Delete Invoice");
                        action2.put("ACTION", 1);
                        JSONObject action3 = new JSONObject();
                        action3.put("LABEL", "Retry");
                        action3.put("ACTION", 2);
                        JSONObject action4 = new JSONObject();
                        action4.put("LABEL", "Add Product");
                        action4.put("ACTION", 4);

                        actions.put(action1);
                        actions.put(action2);
                        actions.put(action3);
                        actions.put(action4);
                    } catch (JSONException e) {
                    }
                    break;
                case 1016:
                    // The checks run in a fixed order and the first oversized field wins. For
                    // example, a 1500-character profile detail with a 3000-character format detail
                    // selects the second message. Payments are checked only when present, and
                    // against 2499 rather than 2048.
                    if (bill.getProfileDetail().length() > 2048) {
                        content=context.getString(R.string.generate_bill_failed_extra_detail);
                    } else if (bill.getFormatDetail().length() > 2048) {
                        content=context.getString(R.string.generate_bill_failed_extra_detail1);
                    } else if (bill.getPayments() != null && bill.getPayments().length() > 2499) {
                        content=context.getString(R.string.generate_bill_failed_payments);
                    } else {
                        content=context.getString(R.string.generate_bill_failed_data_limit);
                    }
                    try {
                        JSONObject action1 = new JSONObject();
                        action1.put("LABEL", "View Invoice");
                        action1.put("ACTION", 0);
                        JSONObject action2 = new JSONObject();
                        action2.put("LABEL", "Delete Invoice");
                        action2.put("ACTION", 1);
                        JSONObject action3 = new JSONObject();
                        action3.put("LABEL", "Retry");
                        action3.put("ACTION", 2);

                        actions.put(action1);
                        actions.put(action2);
                        actions.put(action3);
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    content=context.getString(R.string.generate_bill_failed_unknownerror);
                    try {
                        JSONObject action1 = new JSONObject();
                        action1.put("LABEL", "View Invoice");
                        action1.put("ACTION", 0);
                        JSONObject action2 = new JSONObject();
                        action2.put("LABEL", "Delete Invoice");
                        action2.put("ACTION", 1);
                        JSONObject action3 = new JSONObject();
                        action3.put("LABEL", "Retry");
                        action3.put("ACTION", 2);

                        actions.put(action1);
                        actions.put(action2);
                        actions.put(action3);
                    } catch (JSONException e) {
                    }
                    break;
            }
            // The chosen reason is wrapped in a general template, then stored as a one-element
            // JSON array holding a single text object.
            String contentText = context.getString(R.string.generate_bill_failed_content, content);
            String senderToken = AppUtils.getCurrentTimestamp();
            JSONArray data = new JSONArray();
            try {
                JSONObject text = new JSONObject();
                text.put("text", contentText);
                data.put(text);
            } catch (JSONException e) {
            }
            String actionData = actions.toString();
            String version = String.valueOf(2);
            String messageType = String.valueOf(2);
            // The bill token becomes the message's view token, which is the key getMessageForBill
            // uses above; the customer token is passed along as well.
            String computationToken=bill.getCustomerToken();

            companyStore.addMessage(new CompanyMessage(title, summary, data.toString(), senderToken, senderToken,
                    actionData, version, messageType, viewToken, computationToken));

            // The notification carries the message token, not the bill token, so it leads to this
            // company message.
            new NotificationBuilder(context)
                    .setTitle(context.getString(R.string.action_company_messages))
                    .setMessageToken(title).show();
        }
    }

    /**
     * Joins the view base URL and the generator id with a dot: base B and id g7 give B.g7. It
     * returns null when either part is missing, which makes generateBill stop.
     */
    private String composeViewToken(String generatorId) {
        String baseUrl = AppUtils.getViewBaseUrl(context);

        if (generatorId == null || baseUrl == null) {
            return null;
        }

        return baseUrl + "." + generatorId;
    }

    /**
     * Requests an order sync through SyncDataService; sendBill calls it only after the order store
     * has received the server token.
     */
    private void startOrderSync() {
        Intent serviceIntent = new Intent(context, SyncDataService.class);
        serviceIntent.setAction("com.lorverex.billsapp.services.action.SYNC_ORDERS");
        SyncDataService.startSync(context, serviceIntent);
    }

    /**
     * Posts the bill and returns true only when the reply holds a bill record. A null reply, every
     * error branch and any exception return false. With no auth token, nothing is sent.
     */
    private boolean sendBill(Bill bill) {
        String phone = AppUtils.getAuthToken(context);
        JsonHttpClient httpClient = JsonHttpClient.getInstance(context);

        if (phone != null) {

            try {
                DeliveryStatusStore deliveryStatusStore = DeliveryStatusStore.getInstance(context);
                HashMap<String, String> args = new HashMap<>();
                args.put("token", phone);
                String customerToken = bill.getCustomerToken();
                // A bill without a customer token is sent with a default value taken from
                // resources.
                args.put("customertoken", ((customerToken == null) ?
                        context.getString(R.string.default_customertoken) : customerToken));
                // receivertel is added only when the bill detail names a payer phone.
                String payerPhone = getPayerPhone(bill);
                if (payerPhone != null) {
                    args.put("receivertel", payerPhone);
                }
                args.put("description", bill.getDescription());
                args.put("date", bill.getDate());
                args.put("amount", bill.getAmount().toString());
                args.put("duedate", bill.getDueDate());
                args.put("status", bill.getStatus());
                args.put("profiledetail", bill.getProfileDetail());
                args.put("formatdetail", bill.getFormatDetail());
                args.put("detail", bill.getDetail());
                args.put("paiddate", bill.getPaidDate());
                args.put("billnumber", bill.getBillNumber());
                args.put("tags", bill.getTags());
                args.put("generatorid", bill.getGeneratorId());
                args.put("updateinventory", bill.isUpdateInventory() ? "1" : "0");
                if (bill.getPayments() != null) {
                    args.put("payments", bill.getPayments());
                }
                // Bill types "3" and "6" are flagged payable; other types omit the key.
                if ("3".equals(bill.getBillType())
                        || "6".equals(bill.getBillType())) {
                    args.put("payable", "1");
                }
                // Both pending flags are read once, before posting, and kept in locals, so the
                // clears after success act only on flags that were pending at send time. sendsms
                // is "1" only for app type 9002 with an SMS pending.
                boolean sendTextMessage = deliveryStatusStore.isSmsPending(bill.getBillToken(), 1);
                args.put("sendsms", ((AppUtils.getAppType(context) == 9002) && sendTextMessage) ? "1" : "0");
                boolean sendEmail = deliveryStatusStore.isEmailPending(bill.getBillToken(), 1);
                args.put("sendemail", (sendEmail ? "1" : "0"));

                // perform generate bill
                JSONArray responseArray = httpClient.post(billUrl, args);
                if (responseArray != null) {
                    JSONObject metaInfo = responseArray.getJSONObject(0);
                    int lastError = metaInfo.getInt("last_error");

                    SyncErrorStore failureRecordStore = SyncErrorStore.getInstance(context);
                    if (lastError == 0) {
                        // On success the second element holds the returned bill under its result
                        // key; a null first entry is logged and ends with false.
                        JSONObject billJson = responseArray.getJSONObject(1);
                        JSONArray billArray = billJson.getJSONArray("generatebill5");
                        if (!billArray.isNull(0)) {
                            JSONObject responseBill = billArray.getJSONObject(0);
                            // update local bill store
                            billStore.updateBillToken(bill.getBillToken(), responseBill.getString("billtoken"));
                            // update token in invoice store
                            inventoryStore.updateBillToken(bill.getBillToken(), responseBill.getString("billtoken"));
                            // update token in order store
                            OrderStore.getInstance(context).updateBillToken(bill.getBillToken(), responseBill.getString("billtoken"));
                            // By this point the bill, inventory and order stores all carry the
                            // server token, so the sync starts against the new key.
                            startOrderSync();

                            // The sync flag is set under the server token because updateBillToken
                            // has just replaced the local one; a false result is only logged, and
                            // the method still returns true.
                            if (billStore.updateSyncStatus(responseBill.getString("billtoken"), "1")) {
                                if (AppUtils.DEBUG) {
                                    Log.d("GenerateBill", "Bill " + responseBill.getString("billtoken") + " is marked as synced in local db.");
                                }
                            } else {
                                if (AppUtils.DEBUG) {
                                    Log.d("GenerateBill", "Bill " + responseBill.getString("billtoken") + "is failed to get updated; this may cause into" +
                                            "stale entries");
                                }
                            }
                            // clear the pending delivery flags
                            if (sendTextMessage) {
                                // Cleared under the original local token still held in the bill
                                // object.
                                deliveryStatusStore.clearSmsPending(bill.getBillToken(), 1);
                            }
                            if (sendEmail) {
                                deliveryStatusStore.clearEmailPending(bill.getBillToken(), 1);
                            }
                            // track generate bill
                            Analytics.getInstance(context).logEvent("generate_bill", null);
                            return true;
                        } else {
                            Log.e("GenerateBill", "Null data in generatebill");
                        }
                    } else if (lastError == 1001) {
                        Log.e("GenerateBill", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else if (lastError == 1016) {
                        // Code 1016 carries no error detail, so the record's detail is null and
                        // showRetryNotification picks its text from the bill's field lengths
                        // instead.
                        FailureRecord failureRecord = new FailureRecord("generatebill6", null, bill.getBillToken(), String.valueOf(lastError), AppUtils.getCurrentTimestamp());
                        failureRecordStore.save(failureRecord);
                        showRetryNotification(failureRecord);
                    } else if (lastError == 2003 || lastError == 2005 || lastError == 2007 || lastError == 2009) {
                        // These codes are stored in settings under the service failure key. No
                        // record is saved and no notification is shown.
                        settings.putInt(context.getString(R.string.service_last_failure), lastError);
                    } else {
                        JSONObject errors;
                        JSONArray errDetails;
                        switch (lastError) {
                            case 1012:
                            case 1013:
                            case 1014:
                                JSONObject errorObj = new JSONObject();
                                // For 1012 to 1014, the second element lists error details. The
                                // first detail of the first entry is kept in the record's JSON,
                                // along with all sent args; an empty list leaves only the args.
                                errors = responseArray.getJSONObject(1);
                                errDetails = errors.getJSONArray("generatebill6");
                                if (errDetails.length() > 0) {
                                    errorObj.put("error", errDetails.getJSONObject(0).getJSONArray("errordetails").getJSONObject(0));
                                }
                                errorObj.put("args", args.toString());
                                FailureRecord failureRecord = new FailureRecord("generatebill6", errorObj.toString(), bill.getBillToken(),
                                        String.valueOf(lastError), AppUtils.getCurrentTimestamp());
                                failureRecordStore.save(failureRecord);
                                showRetryNotification(failureRecord);
                                break;
                            default:
                                // Any other code is only logged; no record is kept, so nothing
                                // offers a retry.
                                Log.e("GenerateBill", "Server error:" + lastError);
                        }
                    }

                } else {
                    Log.e("GenerateBill", "null response from server");
                }

            } catch (Exception e) {
                if (AppUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        return false;

    }

    /**
     * Reads payerdetails[0].phone from the bill detail JSON. Returns null when the key, the first
     * entry or the phone is absent or null, or when the detail does not parse.
     */
    private String getPayerPhone(Bill bill) {
        String payerPhone = null;
        String billDetail = bill.getDetail();

        try {
            JSONObject billJson = new JSONObject(billDetail);

            if (!billJson.isNull("payerdetails")) {
                JSONArray arr = billJson.getJSONArray("payerdetails");
                if (arr != null && arr.length() > 0) {
                    JSONObject payerObj = arr.getJSONObject(0);
                    if (!payerObj.isNull("phone")) {
                        payerPhone = payerObj.getString("phone");
                    }
                }
            }
        } catch (JSONException e) {
            if (AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }
        return payerPhone;
    }

    /**
     * Entry point for syncing one bill. It blocks the calling thread while the short URL is
     * generated, at most URL_TIMEOUT_MILLIS. Returns false when a forced upgrade is pending, before any network work.
     */
    public boolean generateBill(String billToken) {
        boolean isForceUpdate = settings.getBoolean(context.getString(R.string.notify_force_update), false);
        if (isForceUpdate) {
            Log.e("GenerateBill", "App needs to be upgraded");
            return false;
        }

        Bill bill = billStore.getBill(billToken, true);
        if (bill != null) {
            // This local billUrl holds the view link from composeViewToken and hides the static
            // endpoint of the same name inside this method; sendBill still posts to the static
            // one.
            String billUrl = composeViewToken(bill.getGeneratorId());
            if (billUrl != null) {

                String content = context.getString(R.string.invoice_share_message,
                        billUrl);
                // generate short url
                final int request;
                synchronized (BillGenerator.this) {
                    // Bumping the counter and clearing the result under the lock starts a new
                    // round. A callback left over from an earlier timed-out call still holds its
                    // old number, for example 1 against the current 2, and is dropped.
                    request = ++urlRequest;
                    shortUrl = null;
                    urlReady = false;
                }
                // The callback may run on another thread, or even before generate returns. Either
                // way it takes the same monitor, and urlReady lets the wait below be skipped when
                // the answer has already come.
                new ShortUrlGenerator(context).generate(content,new ShortUrlGenerator.UrlCallback() {
                    @Override
                    public void onUrlReady(boolean success, Uri url) {
                        synchronized (BillGenerator.this) {
                            if (request != urlRequest) {
                                return;
                            }
                            shortUrl = url;
                            urlReady = true;
                            BillGenerator.this.notify();
                        }
                    }
                });
                // wait for the callback to deliver the short url
                synchronized (BillGenerator.this) {
                    try {
                        // The calling thread blocks here until onUrlReady has answered, at most
                        // URL_TIMEOUT_MILLIS. An interrupt also ends the wait and falls through to
                        // the check below.
                        long end = System.currentTimeMillis() + URL_TIMEOUT_MILLIS;
                        // Recomputing left after each wake means an early or spurious wakeup waits
                        // only for the time remaining: woken after 12 s with no answer, the next
                        // wait is about 18 s.
                        for (long left = URL_TIMEOUT_MILLIS; !urlReady && left > 0; left = end - System.currentTimeMillis()) {
                            BillGenerator.this.wait(left);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // When the wait ends with no link delivered, shortUrl still holds the null set at
                // the start of the round. In that case the bill stays unsynced and false is
                // returned.
                if (shortUrl != null) {
                    String detail = bill.getDetail();
                    // set url in bill detail
                    if (detail != null) {
                        BillContent content1 = new BillContent(detail);
                        // setShortUrl reports whether the link could be placed in the detail; on
                        // false, nothing is written or sent.
                        if (content1.setShortUrl(shortUrl.toString())) {
                            // update new bill detail in bill object
                            String result = content1.toJson();
                            bill.setDetail(result);
                            // update bill content in local database
                            billStore.updateDetail(result, bill.getBillToken());
                            // perform actual work of server based bill generation
                            return sendBill(bill);
                        } else {
                            Log.e("GenerateBill", "Unable to set short url to bill content");
                        }

                    } else {
                        Log.e("GenerateBill", "Bill detail is null");
                    }
                } else {
                    Log.e("GenerateBill", "Unable to generate short url");
                }
            } else {
                Log.e("GenerateBill", "Unable to compose viewtoken");
            }
        } else {
            Log.e("GenerateBill", "Bill content is passed as null");
        }
        return false;
    }
}
