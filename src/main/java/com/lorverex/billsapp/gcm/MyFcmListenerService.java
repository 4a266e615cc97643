/*
 * Receives Firebase Cloud Messaging data messages and token refreshes, and turns each message into
 * local work. onMessageReceived reads an action string from the data map and drops messages
 * addressed to a company other than the current one, with two exceptions. It then dispatches on
 * the action. Most branches start SyncDataService with a specific intent action and an optional
 * token, some change the database, preferences or cached image files directly, and some show a
 * notification through NotificationBuilder. On the first message that passes the company filter in
 * a process, the service registers itself with BillDatabase, CompanyStore and OrderStore, whose
 * callbacks show a notification for the token each store reports. onNewToken stores the refreshed
 * registration token and may queue RegistrationIntentService.
 */
package com.lorverex.billsapp.gcm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorverex.billsapp.services.SyncDataService;

import app.storage.BillDatabase;
import app.account.CompanyStore;
import app.storage.OrderStore;
import app.storage.ProductImageStore;
import app.storage.SyncTracker;

import app.account.PreferenceStore;

import app.util.AppUtils;
import app.util.NotificationBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the messaging service and as a listener for three stores; the listener callbacks
 * only fire once onMessageReceived has registered an instance.
 */
public class MyFcmListenerService extends FirebaseMessagingService implements OrderStore.NotificationListener, CompanyStore.Listener,
        BillDatabase.InvoiceListener{
    /**
     * Static, so registration happens once per process rather than once per service instance;
     * nothing sets it back to false, so later instances in the same process are never registered
     * themselves.
     */
    private static boolean initialized = false;

    // A "*" in a version part matches the installed version from that part on.
    private boolean matchesAppVersion(String imajor, String iminor, String ipoint) {
        // Stays null if the package lookup fails, and a null version makes the method return false
        // without comparing anything.
        String appVersion = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only printed in debug builds; otherwise it passes silently
            // into the false result.
            if(AppUtils.debug) {
                e.printStackTrace();
            }
        }

        if(appVersion!= null) {
            // Needs at least two dot-separated parts. Example: "3.2" gives major "3", minor "2"
            // and the default point "0", while "3.2.7" sets point to "7".
            String[] varr = appVersion.split("\\.");
            String major = varr[0];
            String minor = varr[1];
            String point = "0";
            if(varr.length > 2) {
                point = varr[2];
            }


            // Parts are checked from major down, and the first "*" ends the check with true, so a
            // "*" major ignores minor and point entirely. Comparison is by string, so "03" does
            // not match "3". A null requested part never equals a version part and gives false.
            if("*".equals(imajor)) {
                return true;
            }
            else if(!major.equals(imajor)) {
                return false;
            }

            if("*".equals(iminor)) {
                return true;
            }
            else if(!minor.equals(iminor)) {
                return false;
            }

            // Worked example with installed "3.2": (3,2,*) is true, (3,2,0) is true, (3,2,1) is
            // false, and (3,1,*) fails at the minor check.
            if("*".equals(ipoint)) {
                return true;
            }

            return point.equals(ipoint);
        }
        else {
            return false;
        }
    }

    @Override
    public void onBillEvent(String eventName, HashMap keyValues) {
        // Runs only after this service has registered with BillDatabase. Each of the three
        // recognised event names takes the same steps: read "row_id", look up that row's company
        // token, and show a notification for it. Any other event name does nothing.
        BillDatabase db = BillDatabase.getInstance(this);
        String companyToken = null;
        String rowId = null;
        if("new_bill".equals(eventName)) {
            // An empty map skips the event. A row_id that is missing or empty, or that has no
            // stored token, ends the call silently without a notification.
            if(keyValues.size() > 0) {
                rowId = (String) keyValues.get("row_id");
                if (rowId == null || rowId.isEmpty()) {
                    return;
                }
                // The row's company token is the only thing passed to the builder; no type is set
                // here, unlike the builders in onMessageReceived.
                companyToken = db.findToken(rowId);
                if (companyToken == null || companyToken.isEmpty()) {
                    return;
                }

                new NotificationBuilder(this)
                        .setToken(companyToken)
                        .show();
            }
        }
        else if("update_bill".equals(eventName)) {
            // Handled exactly like new_bill.
            if(keyValues.size() > 0) {
                rowId = (String) keyValues.get("row_id");
                if (rowId == null || rowId.isEmpty()) {
                    return;
                }
                companyToken = db.findToken(rowId);
                if (companyToken == null || companyToken.isEmpty()) {
                    return;
                }

                new NotificationBuilder(this)
                        .setToken(companyToken)
                        .show();
            }
        }
        else if("update_status".equals(eventName)) {
            // Handled exactly like new_bill as well.
            if(keyValues.size() > 0) {
                rowId = (String) keyValues.get("row_id");
                if (rowId == null || rowId.isEmpty()) {
                    return;
                }
                companyToken = db.findToken(rowId);
                if (companyToken == null || companyToken.isEmpty()) {
                    return;
                }

                new NotificationBuilder(this)
                        .setToken(companyToken)
                        .show();
            }
        }
    }

    @Override
    public void onEvent(int eventName, HashMap keyValues) {
        // Only event code 1 is handled, and any other code is ignored. Because token starts as "",
        // an empty map falls through to the emptiness check and returns without a notification.
        String token = "";
        if(eventName == 1) {

            if (keyValues.size() > 0) {
                // The cast assumes the value is a String; a missing key yields null, which the
                // next check also rejects.
                token = (String) keyValues.get("token");
            }
            if (token == null || token.isEmpty()) {
                return;
            }

            new NotificationBuilder(this)
                    .setToken(token)
                    .show();
        }
    }

    @Override
    public void onCompaniesChanged(int status, HashMap keyValues) {

        // Only status 1 shows a notification. Unlike onEvent, there is no size check, so an empty
        // map simply yields a null token and no notification.
        if(status == 1) {
            String token = null;
            String keyName = "token";

            // An empty string token is not filtered here, unlike onEvent; only null stops the
            // notification.
            token = (String)keyValues.get(keyName);
            if (token != null) {
                new NotificationBuilder(this)
                        .setToken(token)
                        .show();
            }


        }
    }

    @Override
    public void onNewToken(String token) {
        // Keeps the base class behaviour before the token is stored locally.
        super.onNewToken(token);

        // The token itself is not logged, only the fact that it changed.
        Log.d("MyFcmListenerService", "Refreshed token");

        PreferenceStore prefStore = PreferenceStore.getInstance(this);
        // Saves the token under a preference key read from a string resource. It then sets a
        // second boolean preference, also keyed by a resource string, to false.
        prefStore.putString(getString(2131820965), token);
        prefStore.putBoolean(getString(2131820971), false);

        // The registration service is queued only when the compared string resource is not
        // "cloud"; otherwise only the two preferences change.
        if(!"cloud".equals(getString(2131820679))) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            RegistrationIntentService.enqueue(this, intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These singletons are fetched up front because they are also the targets of the one-time
        // listener registration below.
        CompanyStore companyStore = CompanyStore.getInstance(this);
        BillDatabase db = BillDatabase.getInstance(this);
        OrderStore store = OrderStore.getInstance(this);


        // Values are cast to String throughout. Keys come from string resources, except the
        // literal "parameters" key read by several branches.
        Map gcmData = remoteMessage.getData();
        Set<String> gcmKeys = null;

        // In debug builds every key and value is logged before any filtering happens.
        if (AppUtils.debug) {
            gcmKeys = gcmData.keySet();
            for (String key : gcmKeys) {
                String value = (String) gcmData.get(key);
                Log.d("MyFcmListenerService", key+"->"+value);
            }
        }

        // Selects the branch below. A missing action skips all dispatch, but the listener
        // registration still runs first.
        String action = (String)gcmData.get(getString(2131820833));

        String c_token = (String)gcmData.get(getString(2131820798));
        String l_c_token = AppUtils.getCurrentCompanyToken(this);

        // Drops a message whose company token differs from the current one, unless its action is
        // one of the two compared here, which are the company-rename branch and a
        // subscription-status fetch below. If any of the three values is null, the message is
        // processed. Example: current "A" and message "B" with an invoice action returns here, but
        // the same pair with the rename action is processed.
        if(l_c_token != null && c_token != null && action != null && !l_c_token.equals(c_token) &&
                !action.equals(getString(2131820820)) && !action.equals(getString(2131820799))) {
            if(AppUtils.debug) {
                Log.d("MyFcmListenerService", "Ignoring gcm for the other company(" + c_token +")");
            }
            return;
        }
        // Also reached when the message has no company token, in which case the log shows "null".
        if(AppUtils.debug) {
            Log.d("MyFcmListenerService", "Processing gcm for the current company(" + c_token +")");
        }
        SyncTracker syncTracker = SyncTracker.getInstance(this);
        // Registration comes after the company filter, so a process whose early messages all
        // belong to other companies stays unregistered until one passes.
        if(!initialized) {
            db.addListener(this, null);
            companyStore.addListener(this, null);
            store.addListener(this, null);
            initialized = true;
        }

        // The whole dispatch sits inside one catch-all, so an exception in any branch, such as a
        // bad cast or a version name with no dot, is swallowed and printed only in debug builds.
        // JSON errors are caught earlier, inside their own branches.
        if (action != null) {
            Intent intent;
            try {
                NotificationBuilder nb;
                // The action is compared against each resource string in order, and only the first
                // match runs. Branches that carry a token record the action and token with
                // SyncTracker before issuing the sync request.
                if(action.equals(getString(2131820790))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    // The token may be null if the key is absent; it is recorded and passed on as
                    // the "token" extra all the same.
                    syncTracker.record(action, token);


                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    intent.putExtra("token", token);
                    SyncDataService.startSync(this, intent);

                }else if(action.equals(getString(2131820827))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    syncTracker.record(action, token);

                    // If the invoice is already stored locally, a notification of this action type
                    // is shown for it at once. Otherwise all invoices for the token are fetched,
                    // and this branch shows no notification.
                    if(db.getInvoice(token, false) != null) {
                        new NotificationBuilder(this)
                                .setType(action)
                                .setToken(token)
                                .show();
                    }
                    else {
                        intent = new Intent(this, SyncDataService.class);
                        intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                        intent.putExtra("token", token);
                        SyncDataService.startSync(this, intent);
                    }
                }
                else if(action.equals(getString(2131820834))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    syncTracker.record(action, token);

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    intent.putExtra("token", token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820779))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    // Sets the stored invoice status to the literal "2" with no sync or
                    // notification; the next branch does the same with "3".
                    db.setStatus(token, "2");
                }
                else if(action.equals(getString(2131820780))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    db.setStatus(token, "3");
                }
                else if(action.equals(getString(2131820793))) {
                    // Unlike the invoice branches, the token comes from a different data key, and
                    // the request uses the GET_AD intent action.
                    String token = (String)gcmData.get(getString(2131820797));
                    syncTracker.record(action, token);

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_AD");
                    intent.putExtra("token", token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820835))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    syncTracker.record(action, token);

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    intent.putExtra("token", token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820830))) {
                    // Reads the notification fields. The company token and name become its title
                    // and message, three version parts decide whether it is shown, and an optional
                    // JSON string describes its quick actions.
                    String company_token = (String)gcmData.get(getString(2131820789));
                    String company_name = (String)gcmData.get(getString(2131820788));
                    String imajorStr = (String)gcmData.get(getString(2131820785));
                    String iminorStr = (String)gcmData.get(getString(2131820787));
                    String ipointStr = (String)gcmData.get(getString(2131820786));

                    String quick_actions_str = null;
                    if(gcmData.containsKey(getString(2131820778))) {
                        quick_actions_str = (String)gcmData.get(getString(2131820778));
                    }

                    JSONArray actions = new JSONArray();
                    if(quick_actions_str != null) {
                        try {
                            // Each quick-action object needs a "name". A missing name or malformed
                            // JSON throws, ends the loop, and keeps only the entries built before
                            // the failure.
                            JSONArray qactions = new JSONArray(quick_actions_str);
                            for(int i = 0; i< qactions.length(); i++) {
                                JSONObject action1 = qactions.getJSONObject(i);

                                String label = action1.getString("name");
                                String activityName = null;

                                if(!action1.isNull("activity_name")) {
                                    activityName = action1.getString("activity_name");
                                }
                                String text = null;
                                if(!action1.isNull("share_text")) {
                                    text = action1.getString("share_text");

                                }
                                String textWa = null;
                                if(!action1.isNull("share_text_wa")) {
                                    textWa = action1.getString("share_text_wa");
                                }

                                JSONObject entry = new JSONObject();

                                entry.put("LABEL", label);
                                // The action code follows a precedence: activity_name gives 5,
                                // else share_text gives 6, else share_text_wa gives 7. With none
                                // present, the entry has only LABEL. Example:
                                // {"name":"Open","activity_name":"Main"} becomes
                                // {"LABEL":"Open","ACTION":5,"ACTIVITY_NAME":"Main"}.
                                if (activityName != null) {
                                    entry.put("ACTION", 5);
                                    entry.put("ACTIVITY_NAME", activityName);

                                } else {
                                    if (text != null) {
                                        entry.put("ACTION", 6);
                                        entry.put("TEXT", text);
                                    } else if (textWa != null) {
                                        entry.put("ACTION", 7);
                                        entry.put("TEXT", textWa);
                                    }

                                }
                                actions.put(entry);
                            }
                        } catch (JSONException e) {
                            if(AppUtils.debug) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // An empty list becomes null, so the builder receives no actions instead of
                    // the string "[]".
                    if(actions != null && actions.length() == 0) {
                        actions = null;
                    }
                    // Only the notification depends on the version match; the order fetch below
                    // runs in every case. Example: parts ("3","*",anything) show it on any 3.x
                    // install.
                    if(matchesAppVersion(imajorStr, iminorStr, ipointStr)) {
                        new NotificationBuilder(this)
                                .setType(action)
                                .setTitle(company_token)
                                .setMessage(company_name)
                                .setActions(actions!=null?actions.toString():null)
                                .show();
                    }

                    // Starts without a token extra, unlike the order branches further down.
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
                    SyncDataService.startSync(this, intent);


                }
                else if(action.equals(getString(2131820781))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    syncTracker.record(action, token);

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    intent.putExtra("token", token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820796))) {
                    String token = (String)gcmData.get(getString(2131820782));
                    // Reads the same data key that the next branch parses as JSON, but passes it
                    // to the builder as a raw string.
                    String extras = (String)gcmData.get(getString(2131820795));
                    syncTracker.record(action, token);

                    new NotificationBuilder(this)
                            .setType(action)
                            .setToken(token)
                            .setExtra(extras)
                            .show();
                }
                else if(action.equals(getString(2131820828))) {
                    // A missing payload ends handling. A payload that fails to parse still shows a
                    // notification with whichever of title and message were read before the error,
                    // and null for the rest.
                    String payload = (String)gcmData.get(getString(2131820795));
                    if(payload == null){
                        return;
                    }
                    String title = null;
                    String message = null;
                    try {
                        JSONObject obj = new JSONObject(payload);

                        title = obj.getString(getString(2131820832));
                        message = obj.getString(getString(2131820831));



                    } catch (JSONException e) {
                        if(AppUtils.debug) {
                            e.printStackTrace();
                        }
                    }
                    nb = new NotificationBuilder(this)
                            .setType(action)
                            .setTitle(title)
                            .setMessage(message);
                    nb.show();

                }
                else if(action.equals(getString(2131820814))) {
                    // Many of the branches below start the same full invoice fetch or
                    // deleted-token sync without a token, so they differ only in which action
                    // triggered them.
                    intent = new Intent(this, SyncDataService.class);

                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820808))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820819))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820823))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820805))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820804))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820825))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_SELF_PROFILES");
                    SyncDataService.startSync(this, intent);
                }

                else if(action.equals(getString(2131820807))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820813))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820822))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_SELF_FORMATS");

                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820806))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.SYNC_FORMAT");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820784))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820802))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_PRODUCTS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820811))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820801))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_CUSTOMERS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820810))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820824))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_PREFERENCES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820803))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_SUBSCRIPTION_STATUS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820799))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_SUBSCRIPTION_STATUS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820800))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_INVENTORY");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820817))) {
                    // The order token may be null if the key is absent; the fetch is still started
                    // with that extra.
                    String order_token = (String)gcmData.get(getString(2131820794));

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
                    intent.putExtra("token", order_token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820815))) {
                    // Only cancels the notification shown for this order token; no sync is
                    // started.
                    store.cancelNotification((String)gcmData.get(getString(2131820794)));
                }
                else if(action.equals(getString(2131820816))) {
                    // Same order fetch as the branch above, for a different action.
                    String order_token = (String)gcmData.get(getString(2131820794));

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
                    intent.putExtra("token", order_token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820792))) {
                    // Unlike the two order branches above, this one also records the action with
                    // SyncTracker before fetching.
                    String order_token = (String)gcmData.get(getString(2131820794));
                    syncTracker.record(action, order_token);

                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
                    intent.putExtra("token", order_token);
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820818))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_PRODUCTS");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820826))) {

                    intent = new Intent(this, SyncDataService.class);
                    // Carries no extra, so the sync service receives only the intent action.
                    intent.setAction("com.lorverex.billsapp.services.action.ACTION_GET_PROD_IMG_INDICES");
                    SyncDataService.startSync(this, intent);
                }
                else if(action.equals(getString(2131820812))) {
                    // The JSON must contain producttoken, imageindex and updatedate as strings, or
                    // the branch stops in the catch below with nothing removed.
                    String payload = (String)gcmData.get("parameters");
                    if(payload == null) {
                        return;
                    }
                    try {
                        JSONObject jobj = new JSONObject(payload);
                        String productToken = jobj.getString("producttoken");
                        String imageId = jobj.getString("imageindex");
                        String updateDate = jobj.getString("updatedate");
                        ProductImageStore store1 = ProductImageStore.getInstance(this);
                        // Only a stale image is dropped: its record is removed and its file
                        // deleted. Example: product "p1" and index "2" name the file "p1_2" inside
                        // a directory under the app's files dir, whose name comes from a string
                        // resource.
                        if(store1.isStale(productToken, imageId, updateDate)) {
                            store1.remove(productToken, imageId);
                            String image_key = productToken + "_" + imageId;
                            File dir = new File(getFilesDir().getAbsoluteFile()+ File.separator + getString(2131821061));
                            File file = new File(dir, image_key);
                            if(file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    catch (JSONException e) {
                        if(AppUtils.debug) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(action.equals(getString(2131820809))) {
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.DELETED_TOKENS");

                    SyncDataService.startSync(this, intent);

                }
                else if(action.equals(getString(2131820820))) {
                    // Unlike the other "parameters" branches, a missing payload does not return
                    // here, and the company list fetch below still runs.
                    String payload = (String)gcmData.get("parameters");

                    String name = null;
                    if(payload != null) {

                        try {
                            JSONObject jobj = new JSONObject(payload);

                            if(!jobj.isNull("name")) {
                                name = jobj.getString("name");
                            }
                            // The update targets the company from
                            // AppUtils.getSelectedCompanyToken, not the company token in the
                            // message. An absent or null "name" passes null to the update.
                            String token_ = AppUtils.getSelectedCompanyToken(this);

                            CompanyStore cstore = CompanyStore.getInstance(this);
                            cstore.updateCompanyNameByToken(token_, name);
                        }
                        catch (JSONException e) {
                            if(AppUtils.debug) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Runs whether or not the rename succeeded, including after a JSON error.
                    intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.GET_COMPANY_LIST");
                    SyncDataService.startSync(this, intent);


                }
                else if(action.equals(getString(2131820821))) {
                    String payload = (String)gcmData.get("parameters");
                    if(payload == null) {
                        return;
                    }
                    try {
                        JSONObject jobj = new JSONObject(payload);
                        String value = null;
                        if(!jobj.isNull("countrycode")) {
                            value = jobj.getString("countrycode");
                        }
                        // A missing or null "countrycode" is passed on as null together with the
                        // true flag.
                        AppUtils.applyCountryCode(this, value, true);

                    }
                    catch (JSONException e) {
                        if(AppUtils.debug) {
                            e.printStackTrace();
                        }
                    }

                }
                else if(action.equals(getString(2131820791))) {
                    String payload = (String)gcmData.get("parameters");
                    if(payload == null) {
                        return;
                    }
                    // "isupdate" is required: without it getBoolean throws and no notification is
                    // shown. The other three fields are optional and default to null.
                    try {
                        JSONObject jobj = new JSONObject(payload);
                        String reviewString = null;
                        if(!jobj.isNull("review")) {
                            reviewString = jobj.getString("review");
                        }
                        String name = null;
                        if(!jobj.isNull("name")) {
                            name = jobj.getString("name");
                        }
                        String rating = null;
                        if(!jobj.isNull("rating")) {
                            rating = jobj.getString("rating");
                        }
                        boolean isUpdate = jobj.getBoolean("isupdate");

                        // The title comes from one of two format string resources, filled with
                        // name and rating, either of which may be null.
                        String title = isUpdate?getString(2131822341, name, rating):getString(2131821785, name, rating);

                        nb = new NotificationBuilder(this)
                                .setType(action)
                                .setTitle(title)
                                .setMessage(reviewString);
                        nb.show();
                    }
                    catch (JSONException e) {
                        if(AppUtils.debug) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Errors that escape any branch end here, so a failing message is never retried by
                // this method and is only logged in debug builds.
                if(AppUtils.debug) {
                    e.printStackTrace();
                }

            }
        }


    }

}
