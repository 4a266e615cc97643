/*
 * Uploads one locally stored bill to the server's updatebill4 endpoint and turns some rejections
 * into a saved, user-facing message with action choices. updateBill reads the bill from
 * BillDatabase and builds the request from its fields, plus SMS and email delivery flags from
 * DeliveryStatusStore. On success it marks those deliveries as sent. For errors 1012, 1013, 1014
 * and 1016 it saves a FailureRecord in SyncErrorStore and passes it to showErrorNotification. That
 * method reloads the bill, saves a CompanyMessage holding the text and a JSON list of labelled
 * actions, and shows a notification.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorverex.billsapp.R;
import app.invoice.Bill;
import app.invoice.FailureRecord;
import app.invoice.CompanyMessage;
import app.storage.BillDatabase;
import app.storage.CompanyMessageStore;
import app.storage.DeliveryStatusStore;
import app.storage.SettingsStore;
import app.storage.SyncErrorStore;
import app.util.AppUtils;
import app.util.NotificationBuilder;

public class BillUploader {

    /**
     * Joined with File.separator rather than a literal slash, so the path uses the platform
     * separator, which is "/" on Android.
     */
    private static final String updateBillPath = ServerConfig.getInstance().getApiUrl() + File.separator + "updatebill4";

    private Context context;
    private BillDatabase billStore;
    private SettingsStore settingsStore;

    public BillUploader(Context context) {
        this.context = context;
        billStore = BillDatabase.getInstance(context);
        settingsStore = SettingsStore.getInstance(this.context);
    }

    // Saves a message with the possible actions for the failed bill and shows a notification.
    private void showErrorNotification(FailureRecord failureRecord) {
        // The bill is looked up by the failure record's token. When no bill matches, nothing is
        // saved and no notification is shown.
        String billToken = failureRecord.getToken();
        Bill bill = billStore.findByToken(billToken, true);
        if (bill != null) {
            CompanyMessageStore warningStore = CompanyMessageStore.getInstance(context);
            CompanyMessage warning = warningStore.findMessage(billToken);
            // If a message already exists for this bill, its token becomes the title; otherwise
            // AppUtils.generateId supplies one. The same title is later shown as the
            // notification's text.
            String title = warning != null ? warning.getToken() : AppUtils.generateId();
            // The code is stored as a string in FailureRecord. A non-numeric value throws
            // NumberFormatException here, which reaches the catch block in updateBill, the only
            // caller.
            int errorCode = Integer.parseInt(failureRecord.getErrorCode());
            String invoiceNumber = context.getString(R.string.invoice_no, bill.getBillNumber());
            String message;
            // Each case fills this array with objects shaped {"LABEL": text, "ACTION": number}.
            // Every case lists View Invoice (0), Delete Invoice (1) and Retry (2) in that order.
            // Case 1012 adds Add Stock (3) and case 1014 adds Add Product (4).
            JSONArray alterationOptionsArray = new JSONArray();
            switch (errorCode) {
                case 1012:
                    message = context.getString(R.string.bill_number_mismatch_error);
                    JSONObject viewObject1 = new JSONObject();
                    JSONObject deleteObject1 = new JSONObject();
                    JSONObject uploadObject1 = new JSONObject();
                    JSONObject productObject = new JSONObject();
                    try {
                        viewObject1.put("LABEL", "View Invoice");
                        viewObject1.put("ACTION", 0);
                        deleteObject1.put("LABEL", "Delete Invoice");
                        deleteObject1.put("ACTION", 1);
                        uploadObject1.put("LABEL", "Retry");
                        uploadObject1.put("ACTION", 2);
                        productObject.put("LABEL", "Add Stock");
                        productObject.put("ACTION", 3);
                        alterationOptionsArray.put(viewObject1);
                        alterationOptionsArray.put(deleteObject1);
                        alterationOptionsArray.put(uploadObject1);
                        alterationOptionsArray.put(productObject);
                    } catch (JSONException ignore) {
                    }
                    break;
                case 1013:
                    message = context.getString(R.string.customer_conflict_error);
                    JSONObject viewObject2 = new JSONObject();
                    JSONObject deleteObject2 = new JSONObject();
                    JSONObject uploadObject2 = new JSONObject();
                    try {
                        viewObject2.put("LABEL", "View Invoice");
                        viewObject2.put("ACTION", 0);
                        deleteObject2.put("LABEL", "Delete Invoice");
                        deleteObject2.put("ACTION", 1);
                        uploadObject2.put("LABEL", "Retry");
                        uploadObject2.put("ACTION", 2);
                        alterationOptionsArray.put(viewObject2);
                        alterationOptionsArray.put(deleteObject2);
                        alterationOptionsArray.put(uploadObject2);
                    } catch (JSONException ignore) {
                    }
                    break;
                case 1014:
                    message = context.getString(R.string.missing_product_conflict_error);
                    JSONObject viewObject3 = new JSONObject();
                    JSONObject deleteObject3 = new JSONObject();
                    JSONObject uploadObject3 = new JSONObject();
                    JSONObject addProductObject = new JSONObject();
                    try {
                        viewObject3.put("LABEL", "View Invoice");
                        viewObject3.put("ACTION", 0);
                        deleteObject3.put("LABEL", "Delete Invoice");
                        deleteObject3.put("ACTION", 1);
                        uploadObject3.put("LABEL", "Retry");
                        uploadObject3.put("ACTION", 2);
                        addProductObject.put("LABEL", "Add Product");
                        addProductObject.put("ACTION", 4);
                        alterationOptionsArray.put(viewObject3);
                        alterationOptionsArray.put(deleteObject3);
                        alterationOptionsArray.put(uploadObject3);
                        alterationOptionsArray.put(addProductObject);
                    } catch (JSONException ignore) {

                    }
                    break;

                // The checks run in order, so the first oversized part picks the message. For
                // example, a 3000-character profile detail gives the profile size message even if
                // the format detail is also too long. When no part passes 2048, 2048 or 2499
                // characters respectively, the inventory message is used.
                case 1016:
                    // the message depends on which part of the bill exceeds its size limit
                    if (bill.getProfileDetail() != null && bill.getProfileDetail().length() > 2048)
                        message = context.getString(R.string.profile_size_error);
                    else if (bill.getFormatDetail() != null && bill.getFormatDetail().length() > 2048)
                        message = context.getString(R.string.format_size_error);
                    else if (bill.getPayments() != null && bill.getPayments().length() > 2499)
                        message = context.getString(R.string.payment_record_limit_error);
                    else
                        message = context.getString(R.string.inventory_limit_error);
                    JSONObject viewObject4 = new JSONObject();
                    JSONObject deleteObject4 = new JSONObject();
                    JSONObject uploadObject4 = new JSONObject();
                    try {
                        viewObject4.put("LABEL", "View Invoice");
                        viewObject4.put("ACTION", 0);
                        deleteObject4.put("LABEL", "Delete Invoice");
                        deleteObject4.put("ACTION", 1);
                        uploadObject4.put("LABEL", "Retry");
                        uploadObject4.put("ACTION", 2);
                        alterationOptionsArray.put(viewObject4);
                        alterationOptionsArray.put(deleteObject4);
                        alterationOptionsArray.put(uploadObject4);
                    } catch (JSONException ignore) {

                    }
                    break;

                // Codes without a case of their own get the generic sync error message and the
                // three shared actions.
                default:
                    message = context.getString(R.string.data_sync_error);
                    JSONObject viewObject5 = new JSONObject();
                    JSONObject deleteObject5 = new JSONObject();
                    JSONObject uploadObject5 = new JSONObject();
                    try {
                        viewObject5.put("LABEL", "View Invoice");
                        viewObject5.put("ACTION", 0);
                        deleteObject5.put("LABEL", "Delete Invoice");
                        deleteObject5.put("ACTION", 1);
                        uploadObject5.put("LABEL", "Retry");
                        uploadObject5.put("ACTION", 2);
                        alterationOptionsArray.put(viewObject5);
                        alterationOptionsArray.put(deleteObject5);
                        alterationOptionsArray.put(uploadObject5);
                    } catch (JSONException ignore) {

                    }
                    break;
            }
            // The chosen message is placed in the invoice_alteration_message template and then
            // stored as a one-element JSON array of the form {"text": content}.
            String content = context.getString(R.string.invoice_alteration_message, message);
            // The current time fills both time arguments of the message.
            String companyToken = AppUtils.getCurrentTimestamp();
            JSONArray messageArray = new JSONArray();
            try {
                JSONObject messageObject = new JSONObject();
                messageObject.put("text", content);
                messageArray.put(messageObject);
            } catch (JSONException ignore) {
            }
            String messageContent = messageArray.toString();
            String actionArgs = alterationOptionsArray.toString();
            String actionType = String.valueOf(2);
            String status = String.valueOf(2);
            String billRecord = bill.getId();
            // Arguments follow the CompanyMessage constructor order: title, invoice number,
            // message JSON, the two times, the action list, action type, status, bill token and
            // bill id.
            CompanyMessage newWarning = new CompanyMessage(title, invoiceNumber, messageContent, companyToken, companyToken, actionArgs, actionType, status, billToken, billRecord);
            warningStore.save(newWarning);
            NotificationBuilder builder = new NotificationBuilder(context);
            // The notification shows the app name as its title and the message title (an existing
            // token or a generated id) as its text, not the error message itself.
            builder.setTitle(context.getString(R.string.app_name)).setContentText(title).show();

        }
    }

    /**
     * Returns true only when the server answers last_error 0. A set upgrade flag, a null access
     * token, a missing bill, a null response, an unlisted code or any exception all return false.
     * Error 1001 also logs the user out.
     */
    public boolean updateBill(String billToken) {

        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("UpdateBill", "App needs to be upgraded");
            return false;
        }
        String lastToken = AppUtils.getToken(context);
        if (lastToken != null) {

            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {

                DeliveryStatusStore deliveryStatusStore = DeliveryStatusStore.getInstance(context);
                Map<String, String> parameters = new HashMap<>();
                // Passes false here, while showErrorNotification passes true. If no bill matches
                // the token, nothing is sent and the method returns false without a log entry.
                Bill bill = billStore.findByToken(billToken, false);
                if (bill != null) {
                    parameters.put("token", lastToken);
                    parameters.put("billtoken", bill.getBillToken());
                    parameters.put("billnumber", bill.getBillNumber());
                    // A null amount throws NullPointerException, which the catch below absorbs, so
                    // the method returns false.
                    parameters.put("amount", bill.getAmount().toString());
                    parameters.put("detail", bill.getDetail());
                    parameters.put("date", bill.getDate());
                    parameters.put("duedate", bill.getDueDate());
                    parameters.put("paiddate", bill.getPaidDate());
                    parameters.put("description", bill.getDescription());
                    // Profile detail, format detail and payments go into the request only when
                    // they are non-null; otherwise their keys are left out.
                    if (bill.getProfileDetail() != null)
                        parameters.put("profiledetail", bill.getProfileDetail());
                    if (bill.getFormatDetail() != null)
                        parameters.put("formatdetail", bill.getFormatDetail());
                    parameters.put("status", bill.getStatus());
                    if (bill.getPayments() != null)
                        parameters.put("payments", bill.getPayments());
                    String errorMessage;

                    // sendsms is "1" only when the plan code is 9002 and the store reports the SMS
                    // as sent. sendemail depends on the email flag alone.
                    boolean isSent = deliveryStatusStore.isSmsSent(bill.getRecordId(), 2);
                    if (AppUtils.getPlanCode(context) == 9002 && isSent) {
                        parameters.put("sendsms", "1");
                    } else
                        parameters.put("sendsms", "0");

                    boolean isEmailSent = deliveryStatusStore.isEmailSent(bill.getRecordId(), 2);
                    if (isEmailSent) {
                        parameters.put("sendemail", "1");
                    } else
                        parameters.put("sendemail", "0");

                    JSONArray jsonResponse = jsonClient.request(updateBillPath, parameters);
                    if (jsonResponse != null) {
                        int status = jsonResponse.getJSONObject(0).getInt("last_error");
                        SyncErrorStore errorStore = SyncErrorStore.getInstance(context);
                        if (status == 0) {
                            if (AppUtils.debug)
                                Log.i("UpdateBill", "Bill is updated on server database");
                            // After success, the flags read before the request are written back.
                            // isSent is used here without the plan check, so a sent SMS is marked
                            // even when sendsms was "0".
                            if (isSent)
                                deliveryStatusStore.markSmsSent(bill.getRecordId(), 2);
                            if (isEmailSent)
                                deliveryStatusStore.markEmailSent(bill.getRecordId(), 2);
                            return true;
                        } else if (status == 1001) {
                            Log.e("UpdateBill", "Authentication failure");
                            AppUtils.logout(context);
                            return false;
                        }

                        FailureRecord failureRecord;
                        // Codes 1012, 1013 and 1014 fall through to one shared branch. Code 1016
                        // saves a record without error details, and any other code only logs.
                        switch (status) {
                            case 1012:

                            case 1013:

                            case 1014:
                                JSONObject errorObject = new JSONObject();
                                // The first updatebill4 entry holds an errordetails array, and its
                                // first object is stored under "error". When the entry list is
                                // empty, only "args" is written.
                                JSONArray errorArray = jsonResponse.getJSONObject(1).getJSONArray("updatebill4");
                                if (errorArray.length() > 0) {
                                    errorObject.put("error", errorArray.getJSONObject(0).getJSONArray("errordetails").getJSONObject(0));
                                }
                                // HashMap.toString of every posted parameter, so the saved record
                                // shows exactly what was sent.
                                errorObject.put("args", parameters.toString());
                                String errorString = errorObject.toString();
                                String deviceId = AppUtils.getCurrentTimestamp();
                                // Arguments are the endpoint name, the error JSON, the bill's
                                // record id, the code as a string, and deviceId, which holds the
                                // current timestamp.
                                failureRecord = new FailureRecord("updatebill4", errorString, bill.getRecordId(), String.valueOf(status), deviceId);
                                errorStore.save(failureRecord);
                                showErrorNotification(failureRecord);
                                return false;
                            case 1016:

                                String deviceIdN = AppUtils.getCurrentTimestamp();
                                // For 1016 the record carries null instead of error JSON.
                                // showErrorNotification works out the message from the bill's
                                // field sizes instead.
                                failureRecord = new FailureRecord("updatebill4", null, bill.getRecordId(), String.valueOf(status), deviceIdN);
                                errorStore.save(failureRecord);
                                showErrorNotification(failureRecord);
                                return false;

                            default:
                                errorMessage = "Server error:" + status;
                        }
                    } else
                        errorMessage = "null response from server";
                    // Reached only for a null response or an unlisted code, because every listed
                    // code returns before this line.
                    Log.e("UpdateBill", errorMessage);
                }
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        } else
            Log.e("UpdateBill", "Invalid token");
        return false;
    }

}
