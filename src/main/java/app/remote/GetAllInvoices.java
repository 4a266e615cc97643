/*
 * Downloads bills from the getallinvoices endpoint and stores them in the local BillDatabase,
 * either as a paged incremental sync (fetchAllInvoices) or for one bill token (fetchBill). Both
 * methods return early when the upgrade flag is set, then lock on the class object, read the auth
 * token and post a form map. They expect a JSON array whose element 0 carries last_error and whose
 * element 1 carries the getallinvoices list. Each server entry is mapped to a Bill using the same
 * type, delivery and payment-status rules. Any logo token found in a bill's format detail is
 * queued in LogoCache, after which startPendingBillLogoSync asks SyncDataService to fetch pending
 * logos.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.Bill;
import app.invoice.BillJson;
import app.invoice.CustomerInfo;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.LogoCache;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllInvoices {
    /**
     * Built once at class load from ServerConfig; both fetch methods post to this same URL and
     * differ only in the form fields they send.
     */
    private static final String getAllInvoicesUrl = ServerConfig.getInstance().getApiUrl() + "/getallinvoices";
    /**
     * Number of bills requested per page; fetchAllInvoices treats a page whose length differs from
     * this as the last one.
     */
    private static final int pageSize = 150;
    private SettingsStore prefs;
    private Context context;
    /**
     * Starts SyncDataService with the pending-bill-logo action; called after bills are stored,
     * when a logo was newly queued or LogoCache still lists pending logos.
     */
    private void startPendingBillLogoSync() {
        Intent intent = new Intent(context, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.PENDING_BILL_LOGOS");
        SyncDataService.startSync(context, intent);
    }
    /**
     * Keeps the given context for string resources, preferences, the database and service starts;
     * SettingsStore is looked up once here.
     */
    public GetAllInvoices(Context context) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
    }
    /**
     * Reads the name of the first entry of the payerdetails array inside the bill's detail JSON.
     * Returns null when detail has no payerdetails, the array is empty, the first entry has no
     * name, or the text is not valid JSON; the JSONException is swallowed and only printed in
     * debug builds. For detail {"payerdetails":[{"name":"A"}]} the result is A.
     */
    private String extractPayerName(Bill bill) {
        String payerName = null;
        JSONObject jsonTemp;
        JSONArray jsonArray;
        try {
            jsonTemp = new JSONObject(bill.getDetail());
            if(!jsonTemp.isNull("payerdetails")) {
                jsonArray = jsonTemp.getJSONArray("payerdetails");
                if(jsonArray != null) {
                    if(jsonArray.length() > 0) {
                        jsonTemp = jsonArray.getJSONObject(0);
                        if(!jsonTemp.isNull("name")) {
                            payerName = jsonTemp.getString("name");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if(AppUtils.DEBUG)
                e.printStackTrace();
        }
        return payerName;
    }
    /**
     * Incremental sync that sends the last stored sync date and pages through the server's changed
     * bills, writing each page to the database as it arrives. Progress is kept in two preferences,
     * the start index and the last sync date, so an interrupted run resumes at the saved index
     * with the same sync date. Only a short final page advances the sync date and resets the index
     * to 0.
     */
    public void fetchAllInvoices() {
        // Checked before taking the lock, so a blocked app returns at once without waiting on
        // another running fetch.
        if(prefs.getBoolean(context.getString(R.string.pref_upgrade_app_code), false)) {
            Log.e("GetAllInvoices", "App needs to be upgraded");
            return;
        }

        // Locks on the class rather than the instance, so fetchAllInvoices and fetchBill from any
        // instance never run at once and never interleave writes to the start-index preference or
        // the bill table.
        synchronized (GetAllInvoices.class) {
            // With no auth token nothing is sent and only Invalid token is logged.
            String token = AppUtils.getAuthToken(context);
            JSONArray jsonArray;
            int startIndex;
            int page = pageSize;

            if(token != null) {
                JsonHttpClient jsonHttpClient = JsonHttpClient.getInstance(context);
                // Falls back to the default sync date resource when no sync has completed yet.
                String updatedate = prefs.getString(context.getString(R.string.pref_last_sync_date), context.getString(R.string.settings_default_last_sync_date));
                // Taken once before the first request and stamped on every stored bill of this
                // run; it becomes the next run's updatedate only after the last page is stored.
                final String maxUpdateDate = AppUtils.getCurrentTimestamp();
                try {
                    HashMap<String, String> postMap = new HashMap<>();
                    postMap.put("token", token);
                    postMap.put("updatedate", updatedate);
                    // Resumes from the index saved by an earlier run that stopped after a full
                    // page; 0 when that run finished or none ran.
                    startIndex = prefs.getInt(context.getString(R.string.pref_start_index), 0);
                    // Fetch page after page until the server returns a short page
                    do {
                        ArrayList<Bill> billList = new ArrayList<>();
                        // token and updatedate stay fixed across pages; only startindex changes
                        // from one request to the next.
                        postMap.put("startindex", String.valueOf(startIndex));
                        postMap.put("numbills", String.valueOf(page));

                        int last_error;

                        jsonArray = jsonHttpClient.post(getAllInvoicesUrl, postMap);
                        if (jsonArray != null) {
                            // Element 0 of the response carries the error code: 0 means element 1
                            // holds the bill list, 1001 is an authentication failure, and any
                            // other code ends the loop.
                            last_error = jsonArray.getJSONObject(0).getInt("last_error");
                            if (last_error == 0) {
                                // Set when any bill of this page newly queues a logo, so the logo
                                // sync is started at most once per page rather than once per bill.
                                boolean logoQueued = false;
                                jsonArray = jsonArray.getJSONObject(1).getJSONArray("getallinvoices");
                                String otherPartyToken;
                                String strTypePR;
                                boolean payerInvoice;
                                String billToken;
                                String description;
                                String dateStr;
                                String amountStr;
                                String dueDateStr;
                                String status;
                                String allowPR;
                                String allowUpdate;
                                String detailStr;
                                String paidDateStr;
                                String billNumStr;
                                String tagStr;
                                String paymentDetails;
                                String generatorId;
                                String strDelivery;
                                int delivery;
                                String payableReceivable;
                                String payment_status;
                                int len = jsonArray.length();
                                BillDatabase db = BillDatabase.getInstance(context);
                                for (int i = 0; i < len; i++) {
                                    // A bad entry is skipped, the rest of the page is still stored
                                    try {
                                        otherPartyToken = jsonArray.getJSONObject(i).getString("otherpartytoken");
                                        strTypePR = jsonArray.getJSONObject(i).getString("type");
                                        // Server type code to local type: P -> 1, E -> 2, anything else -> 0
                                        switch (strTypePR) {
                                            case "P":
                                                strTypePR = "1";
                                                break;
                                            case "E":
                                                strTypePR = "2";
                                                break;
                                            case "S":
                                            default:
                                                strTypePR = "0";
                                                break;
                                        }
                                        // isowned equal to 1 marks the bill as owned; together
                                        // with the local type and status it picks the payment
                                        // status below.
                                        payerInvoice = jsonArray.getJSONObject(i).getInt("isowned") == 1;
                                        billToken = jsonArray.getJSONObject(i).getString("billtoken");
                                        description = jsonArray.getJSONObject(i).getString("description");
                                        dateStr = jsonArray.getJSONObject(i).getString("date");
                                        amountStr = jsonArray.getJSONObject(i).getString("amount");
                                        dueDateStr = jsonArray.getJSONObject(i).getString("duedate");
                                        status = jsonArray.getJSONObject(i).getString("status");
                                        // profiledetail, formatdetail, payments and generatorid
                                        // may be JSON null and are then kept as null; every other
                                        // field is required, and a missing one throws and skips
                                        // just this entry.
                                        allowPR = jsonArray.getJSONObject(i).isNull("profiledetail") ? null : jsonArray.getJSONObject(i).getString("profiledetail");
                                        allowUpdate = jsonArray.getJSONObject(i).isNull("formatdetail") ? null : jsonArray.getJSONObject(i).getString("formatdetail");
                                        detailStr = jsonArray.getJSONObject(i).getString("detail");
                                        paidDateStr = jsonArray.getJSONObject(i).getString("paiddate");
                                        billNumStr = jsonArray.getJSONObject(i).getString("billnumber");
                                        tagStr = jsonArray.getJSONObject(i).getString("tags");
                                        paymentDetails = jsonArray.getJSONObject(i).isNull("payments") ? null : jsonArray.getJSONObject(i).getString("payments");
                                        generatorId = jsonArray.getJSONObject(i).isNull("generatorid") ? null : jsonArray.getJSONObject(i).getString("generatorid");
                                        strDelivery = jsonArray.getJSONObject(i).getString("delivery");
                                        // Delivery is shifted up by one for local storage: server
                                        // 0, 1 and 2 become 1, 2 and 3, and any other value
                                        // becomes an empty string. For example, delivery "2" gives
                                        // delivery 2 and then strDelivery "3".
                                        switch (strDelivery) {
                                            case "0":
                                                delivery = 0;
                                                break;
                                            case "1":
                                                delivery = 1;
                                                break;
                                            case "2":
                                                delivery = 2;
                                                break;
                                            default:
                                                delivery = -1;
                                                break;
                                        }
                                        switch (delivery) {
                                            case 0:
                                                strDelivery = "1";
                                                break;
                                            case 1:
                                                strDelivery = "2";
                                                break;
                                            case 2:
                                                strDelivery = "3";
                                                break;
                                            default:
                                                strDelivery = "";
                                                break;
                                        }
                                        // Payment status comes from ownership, local type and
                                        // status: an owned type 1 bill gets 6 when status is 301
                                        // and 3 otherwise, an owned type 2 bill always gets 4, and
                                        // every other bill gets 5 for status 301 and 0 otherwise.
                                        // For example, an owned bill of server type P with status
                                        // 301 ends as 6.
                                        if (payerInvoice) {
                                            if ("1".equals(strTypePR))
                                                payableReceivable = "301".equals(status) ? "6" : "3";
                                            else if ("2".equals(strTypePR))
                                                payableReceivable = "4";
                                            else
                                                payableReceivable = "301".equals(status) ? "5" : "0";
                                        } else {
                                            payableReceivable =  "301".equals(status) ? "5" : "0";
                                        }
                                        payment_status = payableReceivable;
                                        Bill billTemp = new Bill(billToken, description, dateStr, amountStr, dueDateStr, status, detailStr, paidDateStr, billNumStr, tagStr, strTypePR, strDelivery, "", "", payment_status, generatorId, maxUpdateDate, paymentDetails, payerInvoice, allowPR, allowUpdate, otherPartyToken);
                                        // Stored one bill at a time with the second argument
                                        // false, so a later bad entry leaves the earlier bills of
                                        // the page saved.
                                        db.addBill(billTemp, false);
                                        // The format detail, when present, is parsed as JSON to
                                        // find a logo token; a parse error here skips only the
                                        // logo step for this entry, since the bill is already
                                        // stored.
                                        String billJson = billTemp.getFormatDetail();
                                        if(billJson != null) {
                                            BillJson birthdayJson = new BillJson(new JSONObject(billJson));
                                            String logoToken = birthdayJson.getLogoToken();
                                            // A true result from queueLogo counts as a newly
                                            // queued logo; short-circuit evaluation means
                                            // queueLogo is not called when there is no logo token.
                                            if(logoToken != null && LogoCache.getInstance(context).queueLogo(logoToken)) {
                                                logoQueued = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        if(AppUtils.DEBUG)
                                            e.printStackTrace();
                                    }
                                }
                                // One refresh event per page after all its bills are written, so
                                // views update as pages arrive rather than per bill.
                                db.sendEvent("refresh_view", null);
                                // Also starts the sync when older logos are still pending, even if
                                // this page queued none.
                                if(logoQueued || LogoCache.getInstance(context).getPendingLogos().size() > 0) {
                                    startPendingBillLogoSync();
                                }
                                // Advances by the requested page size and saves the index before
                                // deciding whether to stop, so a failure on the next request
                                // resumes there. For example, pages of 150, 150 and 40 bills move
                                // the index 0, 150, 300, 450; the short page then stores the sync
                                // date and resets the index to 0.
                                startIndex += page;
                                prefs.putInt(context.getString(R.string.pref_start_index), startIndex);
                                // Compared with pageSize rather than zero, so an empty page also
                                // ends the run and commits the sync date.
                                if(len != pageSize) {
                                    prefs.putString(context.getString(R.string.pref_last_sync_date), maxUpdateDate);
                                    prefs.putInt(context.getString(R.string.pref_start_index), 0);
                                    break;
                                }
                            } else if (last_error == 1001) {
                                Log.e("GetAllInvoices", "Authentication failure");
                                AppUtils.handleAuthFailure(this.context);
                                break;
                            } else {
                                Log.e("GetAllInvoices", "Server error: " + last_error);
                                break;
                            }
                        } else {
                            // A null response also ends the loop without touching the saved
                            // progress.
                            Log.e("GetAllInvoices", "Null response from server");
                            break;
                        }
                    } while (true);
                } catch (Exception e) {
                    if(AppUtils.DEBUG)
                        e.printStackTrace();
                }
            } else {
                Log.e("GetAllInvoices", "Invalid token");
            }
        }
    }

    /**
     * Fetches the bill with the given token through the same endpoint and saves the first bill
     * returned. Afterwards the other party is added as a customer when the repository does not
     * know it yet, named after the payer found in the first bill's detail. Logo tokens of every
     * parsed bill are queued.
     */
    public void fetchBill(String billToken) {
        if(prefs.getBoolean(context.getString(R.string.pref_upgrade_app_code), false)) {
            Log.e("GetAllInvoices", "App needs to be upgraded");
            return;
        }

        synchronized (GetAllInvoices.class) {
            String token = AppUtils.getAuthToken(context);
            String otherPartyToken = null;
            if(token != null) {
                JsonHttpClient jsonHttpClient = JsonHttpClient.getInstance(context);
                CustomerRepository customerRepository = CustomerRepository.getInstance(this.context);
                try {
                    HashMap<String, String> postMap = new HashMap<>();
                    postMap.put("token", token);
                    postMap.put("billtoken", billToken);
                    JSONArray jsonArray = jsonHttpClient.post(getAllInvoicesUrl, postMap);
                    int last_error;

                    if(jsonArray != null) {
                        last_error = jsonArray.getJSONObject(0).getInt("last_error");
                        if(last_error == 0) {
                            ArrayList<Bill> billList = new ArrayList<>();
                            jsonArray = jsonArray.getJSONObject(1).getJSONArray("getallinvoices");
                            String strTypePR;
                            boolean payerInvoice;
                            String billToken1;
                            String description;
                            String dateStr;
                            String amountStr;
                            String dueDateStr;
                            String status;
                            String allowPR;
                            String allowUpdate;
                            String detailStr;
                            String paidDateStr;
                            String billNumStr;
                            String tagStr;
                            String paymentDetails;
                            String generatorId;
                            String strDelivery;
                            int delivery;
                            String payableReceivable;
                            String payment_status;
                            // This loop has no per-entry try block, unlike the paged sync, so one
                            // bad entry aborts the whole call through the outer catch and nothing
                            // is saved.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Overwritten on each pass, so after the loop it holds the other
                                // party token of the last entry, which is the one looked up and
                                // added below.
                                otherPartyToken = jsonArray.getJSONObject(i).getString("otherpartytoken");
                                strTypePR = jsonArray.getJSONObject(i).getString("type");
                                // Server type code to local type: P -> 1, E -> 2, anything else -> 0
                                switch (strTypePR) {
                                    case "P":
                                        strTypePR = "1";
                                        break;
                                    case "E":
                                        strTypePR = "2";
                                        break;
                                    case "S":
                                    default:
                                        strTypePR = "0";
                                        break;
                                }
                                payerInvoice = jsonArray.getJSONObject(i).getInt("isowned") == 1;
                                billToken1 = jsonArray.getJSONObject(i).getString("billtoken");
                                description = jsonArray.getJSONObject(i).getString("description");
                                dateStr = jsonArray.getJSONObject(i).getString("date");
                                amountStr = jsonArray.getJSONObject(i).getString("amount");
                                dueDateStr = jsonArray.getJSONObject(i).getString("duedate");
                                status = jsonArray.getJSONObject(i).getString("status");
                                allowPR = jsonArray.getJSONObject(i).isNull("profiledetail") ? null : jsonArray.getJSONObject(i).getString("profiledetail");
                                allowUpdate = jsonArray.getJSONObject(i).isNull("formatdetail") ? null : jsonArray.getJSONObject(i).getString("formatdetail");
                                detailStr = jsonArray.getJSONObject(i).getString("detail");
                                paidDateStr = jsonArray.getJSONObject(i).getString("paiddate");
                                billNumStr = jsonArray.getJSONObject(i).getString("billnumber");
                                tagStr = jsonArray.getJSONObject(i).getString("tags");
                                paymentDetails = jsonArray.getJSONObject(i).isNull("payments") ? null : jsonArray.getJSONObject(i).getString("payments");
                                generatorId = jsonArray.getJSONObject(i).isNull("generatorid") ? null : jsonArray.getJSONObject(i).getString("generatorid");
                                strDelivery = jsonArray.getJSONObject(i).getString("delivery");
                                switch (strDelivery) {
                                    case "0":
                                        delivery = 0;
                                        break;
                                    case "1":
                                        delivery = 1;
                                        break;
                                    case "2":
                                        delivery = 2;
                                        break;
                                    default:
                                        delivery = -1;
                                        break;
                                }
                                switch (delivery) {
                                    case 0:
                                        strDelivery = "1";
                                        break;
                                    case 1:
                                        strDelivery = "2";
                                        break;
                                    case 2:
                                        strDelivery = "3";
                                        break;
                                    default:
                                        strDelivery = "";
                                        break;
                                }
                                if (payerInvoice) {
                                    if ("1".equals(strTypePR))
                                        payableReceivable = "301".equals(status) ? "6" : "3";
                                    else if ("2".equals(strTypePR))
                                        payableReceivable = "4";
                                    else
                                        payableReceivable = "301".equals(status) ? "5" : "0";
                                } else {
                                    payableReceivable =  "301".equals(status) ? "5" : "0";
                                }
                                payment_status = payableReceivable;
                                // Each bill is stamped with the current time at parse rather than
                                // with a timestamp shared by the run.
                                billList.add(new Bill(billToken1, description, dateStr, amountStr, dueDateStr, status, detailStr, paidDateStr, billNumStr, tagStr, strTypePR, strDelivery, "", "", payment_status, generatorId, AppUtils.getCurrentTimestamp(), paymentDetails, payerInvoice, allowPR, allowUpdate, otherPartyToken));
                            }
                            BillDatabase db = BillDatabase.getInstance(context);
                            boolean logoQueued = false;
                            // Only the first parsed bill is saved; with an empty list get(0)
                            // throws and the outer catch ends the call without saving or adding a
                            // customer.
                            db.saveBill(billList.get(0));
                            // A new customer gets the payer name from the first bill, or null when
                            // its detail carries none.
                            if (customerRepository.findByToken(otherPartyToken) == null) {
                                String payerName = extractPayerName(billList.get(0));
                                customerRepository.addCustomer(new CustomerInfo(otherPartyToken, null, payerName, null, 1));
                            }
                            // Logos are queued for every parsed bill, including any after the
                            // first that were not saved.
                            for(Bill senderBill : billList) {
                                String billJson = senderBill.getFormatDetail();
                                if(billJson != null) {
                                    BillJson birthdayJson = new BillJson(new JSONObject(billJson));
                                    String logoToken = birthdayJson.getLogoToken();
                                    if(logoToken != null && LogoCache.getInstance(context).queueLogo(logoToken)) {
                                        logoQueued = true;
                                    }
                                }
                            }
                            if(logoQueued || LogoCache.getInstance(context).getPendingLogos().size() > 0) {
                                startPendingBillLogoSync();
                            }
                        } else if(last_error == 1001) {
                            Log.e("GetAllInvoices", "Authentication failure");
                            AppUtils.handleAuthFailure(context);
                        } else {
                            Log.e("GetAllInvoices", "Server error: " + last_error);
                        }
                    } else {
                        Log.e("GetAllInvoices", "Null response from server");
                    }
                } catch (Exception e) {
                    if(AppUtils.DEBUG)
                        e.printStackTrace();
                }
            } else {
                Log.e("GetAllInvoices", "Invalid token");
            }
        }
    }
}
