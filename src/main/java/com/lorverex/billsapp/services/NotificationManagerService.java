/*
 * Turns incoming intents into system notifications, looking up stored bills, pending-notification
 * rows and saved company messages to build each text. With a non-empty "token" extra, every
 * pending row stored for that token is handled by its type. A row's notification is built from the
 * matching bill, shown, and the row is then deleted; several kinds also save a CompanyMessage
 * record. Without a token, the "type" extra picks one of several standalone notifications: due and
 * overdue summaries, upgrade or clock prompts, SMS-parsed bills, server messages and UPI payments.
 * Both showNotification overloads read the vibrate, ringtone and master-switch preferences and
 * post on channel "ch1".
 */
package com.lorverex.billsapp.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.HomeActivity;
import com.lorverex.billsapp.activities.LoginActivity;
import com.lorverex.billsapp.activities.ViewBillActivity;
import app.invoice.Bill;
import app.invoice.Payment;
import com.lorverex.billsapp.model.PendingNotification;
import app.invoice.CompanyMessage;
import app.storage.BillDatabase;
import com.lorverex.billsapp.data.PendingNotificationDao;
import app.storage.CompanyMessageStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onCreate before any onHandleIntent call and delivers queued intents one at a
 * time on a single worker thread. The fields below are therefore set before dispatch, and only one
 * thread touches the shared formatter at a time.
 */
public class NotificationManagerService extends IntentService {

    /**
     * Used as the worker thread name passed to super and as the log tag.
     */
    private static String TAG = "NotificationManager";
    /**
     * These three stores are null until onCreate fills them from their getInstance singletons, so
     * no helper that reads them may run before onCreate.
     */
    private PendingNotificationDao pendingDao;
    private BillDatabase billRepository;
    private SettingsStore preferences;

    /**
     * Amount formatter shared by every branch. The constructor pins it to exactly two decimals
     * with HALF_UP rounding under US grouping, so 1234.5 prints as "1,234.50" and 7 prints as
     * "7.00".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Setting minimum and maximum fraction digits to the same value forces a fixed two-decimal
     * output, whatever the amount's scale.
     */
    public NotificationManagerService() {
        super(TAG);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Starts from the title picked in settings: the preference is an index into
     * R.array.arr_estimate_title, default 0, lowercased and then capitalized. A bill can override
     * it through the first element of "layoutdata" in its detail JSON. Callers lowercase and
     * capitalize the result again, so an override is normalised the same way as the default.
     */
    private String getEstimateTitle(Bill bill) {
        int index = preferences.getInt(getString(R.string.pref_estimate_title), 0);
        String defaultTitle = AppUtils.capitalize(getResources().getStringArray(R.array.arr_estimate_title)[index].toLowerCase());

        // A null bill skips the JSON lookup and returns the settings-based title unchanged.
        if (bill != null) {
            String layoutData = bill.getDetail();
            try {
                JSONObject layoutJson = new JSONObject(layoutData);
                // A missing or JSON-null "layoutdata" key leaves the array null, so the default
                // title is kept without raising an exception.
                JSONArray layoutDataArray = ((layoutJson.isNull("layoutdata")) ? null : layoutJson.getJSONArray("layoutdata"));
                // Only index 0 is read. An empty array makes getJSONObject(0) throw JSONException,
                // which the catch below absorbs, so the default title survives malformed or empty
                // layout data.
                if (layoutDataArray != null && !layoutDataArray.getJSONObject(0).isNull("bill_title")) {
                    defaultTitle = layoutDataArray.getJSONObject(0).getString("bill_title");
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        return defaultTitle;
    }

    /**
     * Replaces each matched tag pair with its inner text. For example, "<b>Sale</b> now" becomes
     * "Sale now". The closing part of the pattern is "</" followed by exactly one character and
     * ">", so only pairs closed that way, such as </b> or </i>, are collapsed.
     */
    private String stripTags(String content) {
        // The pattern has two groups: group 1 is the opening tag's name and attributes, group 2
        // the lazily matched inner text.
        String regex = "<([A-Za-z][A-Za-z0-9 =\':/.]*)>(.*?)</.>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        // The matcher keeps scanning the original string, while the replacements are applied to
        // the content copy. String.replace swaps every occurrence of the matched text, so repeated
        // identical pairs are all handled on the first hit.
        while (matcher.find()) {
            // groupCount() is 2 for this pattern, so this always takes the inner-text group.
            String stringToReplace = matcher.group(matcher.groupCount());
            content = content.replace(matcher.group(0), stringToReplace);
        }
        return content;
    }

    /**
     * Posts one notification that opens the given intent when tapped. The notificationId doubles
     * as the PendingIntent request code. Posting again with an id that is still showing replaces
     * that notification, which is why callers pass either a pending row id or a fixed small
     * constant per kind.
     */
    private void showNotification(String title, String subtitle, int notificationId, Intent intent) {
        // Vibration and the main notification switch default to on when the preference is unset.
        // The ringtone falls back to the default_notification_ringtone resource string.
        boolean notifyVibrate = preferences.getBoolean(getString(R.string.pref_notifications_vibrate), true);
        String ringtoneUri = preferences.getString(getString(R.string.pref_notifications_ringtone), getString(R.string.default_notification_ringtone));

        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new copy. The caller's intent object is modified in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_ONE_SHOT lets the tap fire only once, and FLAG_IMMUTABLE stops the receiver from
        // altering the wrapped intent. Extras are not part of PendingIntent identity, so distinct
        // request codes are what keep two live notifications pointing at different bills.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Uri ringtoneSound = Uri.parse(ringtoneUri);

        // The channel id passed here must match the channel created below. Sound and vibration set
        // on the builder apply to devices below Android O; from O on, the channel's settings
        // govern.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ch1")
                .setSmallIcon(R.mipmap.ic_receipt)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                .setAutoCancel(true)
                .setSound(ringtoneSound)
                .setContentIntent(contentIntent);

        // Five 200 ms entries alternate delay and vibration, starting with a delay, giving two
        // buzzes.
        if (notifyVibrate) {
            long[] pattern = {200, 200, 200, 200, 200};
            mBuilder.setVibrate(pattern);
        }

        // getSystemService can return null, hence the null checks before creating the channel and
        // before posting.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Re-creating a channel with an existing id is allowed on
        // Android, but it does not change that channel's sound once created, so a later ringtone
        // preference change leaves an existing "ch1" channel's sound as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("ch1", "Lorverex", NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(ringtoneSound, audioAttributes);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // The master switch is checked only after all setup, so with notifications disabled
        // nothing is posted but the channel is still registered.
        boolean showNotification = preferences.getBoolean(getString(R.string.pref_notifications), true);
        if (mBuilder != null && showNotification) {
            if (mNotificationManager != null) {
                if (AppUtils.DEBUG) {
                    Log.i(TAG, "Sending notification: " + title);
                }
                // Posting can throw SecurityException, for example when the app lacks a permission
                // the system requires. It is swallowed so one failed post does not abort the
                // caller's loop over pending rows.
                try {
                    mNotificationManager.notify(notificationId, mBuilder.build());
                } catch (SecurityException exp) {
                    if (AppUtils.DEBUG) {
                        exp.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same flow as the four-argument overload, but the builder also gets one action button. The
     * payment-success and UPI branches use it for a "mark as paid" broadcast.
     */
    private void showNotification(String title, String subtitle, int notificationId, Intent intent, NotificationCompat.Action action) {
        boolean notifyVibrate = preferences.getBoolean(getString(R.string.pref_notifications_vibrate), true);
        String ringtoneUri = preferences.getString(getString(R.string.pref_notifications_ringtone), getString(R.string.default_notification_ringtone));

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Uri ringtoneSound = Uri.parse(ringtoneUri);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ch1")
                .setSmallIcon(R.mipmap.ic_receipt)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                .setAutoCancel(true)
                .setSound(ringtoneSound)
                .addAction(action)
                .setContentIntent(contentIntent);

        if (notifyVibrate) {
            long[] pattern = {200, 200, 200, 200, 200};
            mBuilder.setVibrate(pattern);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("ch1", "Lorverex", NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(ringtoneSound, audioAttributes);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        boolean showNotification = preferences.getBoolean(getString(R.string.pref_notifications), true);
        if (mBuilder != null && showNotification) {
            if (mNotificationManager != null) {
                if (AppUtils.DEBUG) {
                    Log.i(TAG, "Sending notification: " + title);
                }
                try {
                    mNotificationManager.notify(notificationId, mBuilder.build());
                } catch (SecurityException exp) {
                    if (AppUtils.DEBUG) {
                        exp.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Statuses "101", "102" and "103" switch the bill-based branches to their estimate wording.
     * Any other status, including null, keeps the bill wording.
     */
    private boolean isEstimateType(String type) {
        return "101".equals(type) || "102".equals(type) || "103".equals(type);
    }

    /**
     * Runs before any queued intent is handled, so the stores fetched here are ready for
     * onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pendingDao = PendingNotificationDao.getInstance(this);
        billRepository = BillDatabase.getInstance(this);
        preferences = SettingsStore.getInstance(this);
    }

    /**
     * Dispatches each intent. A non-empty "token" extra walks the pending rows for that bill
     * token. Otherwise the "type" extra is compared against resource strings to choose one
     * standalone notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents are ignored; IntentService can deliver null when the service is restarted.
        if (intent == null) {
            return;
        }

        Log.d(TAG, "Intent:" + intent);

        // pendingIntents starts as the intent's "type" extra and is overwritten with each pending
        // row's type inside the loop. currency starts as the app-wide symbol and can be replaced
        // by a bill's own currency.
        String  billToken = intent.getStringExtra("token"),
                pendingIntents = intent.getStringExtra("type"),
                currency = AppUtils.getCurrencySymbol(this);

        // retrieve bill token from request
        if (billToken != null && !billToken.isEmpty()) {

            // Search for pending notifications in database for this bill token. If found, proceed.
            List<PendingNotification> pendingList = pendingDao.findByToken(billToken);
            // Captures the original request before the loop. The payment-success branch reassigns
            // intent to the view-bill intent, so later rows must read "params" from this saved
            // copy.
            final Intent requestIntent = intent;
            // Rows are handled in list order, and each row is deleted only after its notification
            // is posted. A row whose bill or promotion is not found stays stored for a later
            // attempt.
            for (PendingNotification pending: pendingList) {
                // After the loop this holds the last row's type. If the token has no rows it still
                // holds the intent's "type" extra, and the server-error check after the loop
                // compares against that value.
                pendingIntents = pending.getType();
                if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_new_bill))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);
                    // For the new-bill kind the number shown in the text comes from
                    // getDescription, not getBillNumber. The amount is formatted to two decimals
                    // by numberFormat.
                    if (bill != null) {
                        // Create notification with the bill params
                        String  receiverName = AppUtils.getContactName(this, bill.getSenderNumber()),
                                billNumber = bill.getDescription(),
                                dueDate = bill.getDueDate(),
                                status = bill.getStatus();
                        Double billAmount = bill.getAmount();

                        // The bill's own currency replaces the running one for this and later notifications
                        currency = bill.getCurrency(currency);
                        // These are the bill wording defaults. The estimate check below replaces
                        // both title and message when the status is an estimate status.
                        String  title = getString(R.string.txt_title_new_bill, receiverName),
                                message = getString(R.string.txt_msg_new_bill,
                                        receiverName, billNumber, currency, numberFormat.format(billAmount)),
                                ntfMessage = "";

                        // Estimate notifications use the message as is, without a due-date or paid
                        // suffix.
                        if (isEstimateType(status)) {
                            String estimateTilte = AppUtils.capitalize(getEstimateTitle(bill).toLowerCase());
                            title = getString(R.string.txt_title_new_estimate, estimateTilte, receiverName);
                            message = getString(R.string.txt_msg_new_estimate,
                                    receiverName, estimateTilte, billNumber, currency, numberFormat.format(billAmount));
                            ntfMessage = message;
                        } else {
                            // A space is appended before any status suffix. Status "1" or "2" adds
                            // the unpaid text with the formatted due date, "3" adds the paid text,
                            // and any other status, or null, leaves just the trailing space.
                            ntfMessage = message.concat(" ");
                            if (status != null) {
                                switch (status) {
                                    case "1":
                                    case "2":
                                        ntfMessage = ntfMessage.concat(
                                                getString(R.string.txt_sub_new_bill_unpaid, AppUtils.formatDate(dueDate)));
                                        break;
                                    case "3":
                                        ntfMessage = ntfMessage.concat(getString(R.string.txt_sub_new_bill_paid));
                                        break;
                                }
                            }
                        }

                        // Create the pending intent to be triggered when notification is clicked
                        Intent ViewBillIntent = new Intent(this, ViewBillActivity.class);
                        // ViewBillActivity receives the bill's row id under "_id" to pick which
                        // bill to open.
                        ViewBillIntent.putExtra("_id", bill.getId());

                        String id = pending.getId();
                        // The pending row id must parse as a decimal int. It becomes both the
                        // notification id and the tap request code, so each pending row gets its
                        // own notification and tap target.
                        showNotification(title, ntfMessage, Integer.parseInt(id), ViewBillIntent);
                        // Deleting only after posting means a row is removed once its notification
                        // has been handed to the system, or dropped by the switch or a
                        // SecurityException.
                        pendingDao.deleteById(id);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_update_bill))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);
                    // For the update kind, billNumber comes from getBillNumber and billObject from
                    // getDescription; both appear in the bill-wording message.
                    if (bill != null) {
                        // Create notification with the bill params
                        String  receiverName = AppUtils.getContactName(this, bill.getSenderNumber()),
                                billNumber = bill.getBillNumber(),
                                billObject = bill.getDescription(),
                                status = bill.getStatus();
                        Double billAmount = bill.getAmount();

                        currency = bill.getCurrency(currency);
                        String  title = getString(R.string.txt_title_update_bill, receiverName),
                                message = getString(R.string.txt_msg_update_bill,
                                        receiverName, billNumber, billObject, currency, numberFormat.format(billAmount));

                        // The estimate update message uses only the estimate title and bill
                        // number. It drops the amount and currency used in the bill wording.
                        if (isEstimateType(status)) {
                            String estimateTilte = AppUtils.capitalize(getEstimateTitle(bill).toLowerCase());
                            title = getString(R.string.txt_title_update_estimate, receiverName, estimateTilte);
                            message = getString(R.string.txt_msg_update_estimate, estimateTilte, billNumber);
                        }

                        // Create the pending intent to be triggered when notification is clicked
                        Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                        // The record below is saved before the notification is shown. A
                        // JSONException only skips the save, and the notification is still shown
                        // and the row deleted.
                        viewBillIntent.putExtra("_id", bill.getId());

                        // Insert into server notifications
                        String recipientId = AppUtils.generateId(),
                                messageTitle = getString(R.string.txt_message_title_update),
                                senderId = AppUtils.getCurrentTimestamp();
                        // The stored content is a one-element JSON array of the form [{"text":
                        // message}]. The promotion branch reads the "text" key back through
                        // jsonToMap.
                        JSONArray contentArray = new JSONArray();
                        try {
                            contentArray.put(new JSONObject().put("text", message));
                            String  contentStr = contentArray.toString(),
                                    type = String.valueOf(0),
                                    status1 = String.valueOf(2),
                                    billType = bill.getBillType(),
                                    senderNum = bill.getSenderNumber();

                            CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                            // Arguments are positional: generated id, title resource text, JSON
                            // content, the current timestamp passed twice, an empty string, type
                            // "0", status "2", the bill's type and the bill's sender number.
                            CompanyMessage notification = new CompanyMessage(
                                    recipientId, messageTitle, contentStr,
                                    senderId, senderId, "", type,
                                    status1, billType, senderNum
                            );
                            serverNotificaionDao.save(notification);
                        } catch (JSONException e) {
                            if (AppUtils.DEBUG) e.printStackTrace();
                        }

                        String id = pending.getId();
                        showNotification(title, message, Integer.parseInt(id), viewBillIntent);
                        pendingDao.deleteById(id);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_send_reminder))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);

                    // Check if the bill exists
                    if (bill != null) {
                        // In the reminder branch the bill number serves as billObject in both
                        // title and message. The amount is formatted the same way as in the other
                        // branches.
                        String status = bill.getStatus();
                        String  senderNo = bill.getSenderNumber(),
                                senderName = AppUtils.getContactName(this, senderNo);
                        bill.getDescription();
                        Double billAmount = bill.getAmount();
                        String billObject = bill.getBillNumber();

                        // Create notification with the bill params
                        String title = getString(R.string.txt_title_bill_reminder, billObject);
                        currency = bill.getCurrency(currency);
                        String message = getString(R.string.txt_msg_receiver_reminder,
                                senderName, currency, numberFormat.format(billAmount), billObject);
                        // Estimate reminders swap in estimate-specific title and message
                        // resources, adding the estimate title before the bill number.
                        if (isEstimateType(status)) {
                            String estimateTilte = AppUtils.capitalize(getEstimateTitle(bill).toLowerCase());
                            title = getString(R.string.txt_title_estimate_reminder, estimateTilte, billObject);
                            message = getString(R.string.txt_est_receiver_reminder,
                                    senderName, estimateTilte, billObject, currency, numberFormat.format(billAmount));
                        }

                        // Insert into server notifications
                        String recipientId = AppUtils.generateId(),
                                messageTitle = getString(R.string.txt_message_title_reminder),
                                senderId = AppUtils.getCurrentTimestamp();
                        // Unlike the other branches, posting and deleting the row happen inside
                        // this try. Any exception here, not just JSONException, skips both, and
                        // the pending row is kept.
                        JSONArray contentArray = new JSONArray();
                        try {
                            contentArray.put(new JSONObject().put("text", message));
                            String  contentStr = contentArray.toString(),
                                    type = String.valueOf(0),
                                    status1 = String.valueOf(2),
                                    billType = bill.getBillType(),
                                    senderNum = bill.getSenderNumber();

                            CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                            CompanyMessage notification = new CompanyMessage(
                                    recipientId, messageTitle, contentStr,
                                    senderId, senderId, "", type,
                                    status1, billType, senderNum
                            );
                            serverNotificaionDao.save(notification);

                            // Create the pending intent to be triggered when notification is clicked
                            Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                            viewBillIntent.putExtra("_id", bill.getId());

                            String id = pending.getId();
                            showNotification(title, message, Integer.parseInt(id), viewBillIntent);
                            pendingDao.deleteById(id);
                        } catch (Exception exp) {
                            if (AppUtils.DEBUG) {
                                exp.printStackTrace();
                            }
                        }
                    } else {
                        // Only this branch logs when the bill for a reminder is not found. The row
                        // is still kept, as it is in the other branches.
                        Log.e(TAG, "Missed notification for billtoken: " + billToken);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_new_promotion))) {
                    // Find the corresponding promotion in database
                    CompanyMessageStore promoDao = CompanyMessageStore.getInstance(this);
                    // The token is looked up as a CompanyMessage token here, not a bill token. The
                    // promotion text is the "text" entry of its stored JSON content.
                    CompanyMessage notificationObj = promoDao.findByToken(billToken);
                    HashMap<String, String> adDetails = AppUtils.jsonToMap(notificationObj.getContent());
                    // An empty map means no usable content. The row is then kept and nothing is
                    // shown.
                    if (adDetails.size() > 0) {
                        String text = adDetails.get("text");
                        // Create notification with the promotion text
                        String title = getString(R.string.txt_title_promotion);
                        String message = getString(R.string.txt_msg_ad_text, text);

                        // A promotion tap opens LoginActivity rather than a bill screen.
                        Intent intent1 = new Intent(this, LoginActivity.class);

                        String id = pending.getId();
                        showNotification(title, message, Integer.parseInt(id), intent1);
                        pendingDao.deleteById(id);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_updatepayment))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);
                    if (bill != null) {
                        // Create notification with the bill params
                        String  receiverName = AppUtils.getContactName(this, bill.getSenderNumber());
                        bill.getDescription();
                        bill.getAmount();
                        String billObject = bill.getBillNumber();

                        // The currency is updated even though this branch's message takes only the
                        // payer name and bill number. Later rows for the same token therefore see
                        // the bill's currency.
                        currency = bill.getCurrency(currency);
                        // Title and message use the bill number and the sender's contact name; the
                        // amount is not part of this text.
                        String  title = getString(R.string.txt_title_bill_payment, billObject),
                                message = getString(R.string.txt_msg_bill_paid_sender2,
                                receiverName, billObject);

                        // Create the pending intent to be triggered when notification is clicked
                        Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                        viewBillIntent.putExtra("_id", bill.getId());

                        // Insert into server notifications
                        String recipientId = AppUtils.generateId(),
                                messageTitle = getString(R.string.txt_message_title_payment_updates),
                                senderId = AppUtils.getCurrentTimestamp();
                        JSONArray contentArray = new JSONArray();
                        try {
                            contentArray.put(new JSONObject().put("text", message));
                            String  contentStr = contentArray.toString(),
                                    type = String.valueOf(0),
                                    status1 = String.valueOf(2),
                                    billType = bill.getBillType(),
                                    senderNum = bill.getSenderNumber();

                            CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                            CompanyMessage notification = new CompanyMessage(
                                    recipientId, messageTitle, contentStr,
                                    senderId, senderId, "", type,
                                    status1, billType, senderNum
                            );
                            serverNotificaionDao.save(notification);
                        } catch (JSONException e) {
                            if (AppUtils.DEBUG) e.printStackTrace();
                        }

                        // Show the notification and delete the pending entry
                        String id = pending.getId();
                        showNotification(title, message, Integer.parseInt(id), viewBillIntent);
                        pendingDao.deleteById(id);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_billstatusupdated))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);
                    if (bill != null) {
                        // Create notification with the bill params
                        String estimateTilte = AppUtils.capitalize(getEstimateTitle(bill).toLowerCase());
                        String receiverName = AppUtils.getContactName(this, bill.getSenderNumber()),
                                billNumber = bill.getBillNumber();
                        // The message starts empty and is filled only for status "102" or "103".
                        // Any other status posts the title with an empty body and stores an empty
                        // "text" in the saved record.
                        String title = getString(R.string.txt_estimate_statusupdate_title, estimateTilte, billNumber),
                                message = "";

                        if ("102".equals(bill.getStatus())) {
                            message = getString(R.string.txt_estimate_statusupdate_subtitle1, receiverName, estimateTilte, billNumber);
                        } else if ("103".equals(bill.getStatus())) {
                            message = getString(R.string.txt_estimate_statusupdate_subtitle2, receiverName, estimateTilte, billNumber);
                        }

                        // Create the pending intent to be triggered when notification is clicked
                        Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                        viewBillIntent.putExtra("_id", bill.getId());

                        // Insert into server notifications
                        String recipientId = AppUtils.generateId(),
                                messageTitle = getString(R.string.txt_message_title_estimate_status),
                                senderId = AppUtils.getCurrentTimestamp();
                        JSONArray contentArray = new JSONArray();
                        try {
                            contentArray.put(new JSONObject().put("text", message));
                            String  contentStr = contentArray.toString(),
                                    type = String.valueOf(0),
                                    status1 = String.valueOf(2),
                                    billType = bill.getBillType(),
                                    senderNum = bill.getSenderNumber();

                            CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                            CompanyMessage notification = new CompanyMessage(
                                    recipientId, messageTitle, contentStr,
                                    senderId, senderId, "", type,
                                    status1, billType, senderNum
                            );
                            serverNotificaionDao.save(notification);
                        } catch (JSONException e) {
                            if (AppUtils.DEBUG) e.printStackTrace();
                        }

                        String id = pending.getId();
                        showNotification(title, message, Integer.parseInt(id), viewBillIntent);
                        pendingDao.deleteById(id);
                    }
                } else if (!pendingIntents.isEmpty()
                        && pendingIntents.equals(getString(R.string.gcm_payment_success))) {
                    // Find the corresponding bill in database
                    Bill bill = billRepository.findByToken(billToken, false);
                    if (bill != null) {
                        // Get transaction details
                        String  params = requestIntent.getStringExtra("params"),
                                amount = null,
                                method = null;
                        // The transaction details come from the original request's "params" extra
                        // as JSON with "amount" and "method" strings. A missing key or bad JSON
                        // leaves both null through the catch.
                        if (params != null) {
                            try {
                                // getString throws when a key is absent. If "amount" is present
                                // but "method" is missing, amount stays set while method stays
                                // null.
                                JSONObject paramObj = new JSONObject(params);
                                amount = paramObj.getString("amount");
                                method = paramObj.getString("method");
                            } catch (JSONException exp) {
                                if (AppUtils.DEBUG) {
                                    exp.printStackTrace();
                                }
                            }
                        }
                        // Create the notification title and message
                        String  title = getString(R.string.txt_payment_success_notification),
                                message = "",
                                payer = AppUtils.getContactName(this, bill.getSenderNumber());

                        // The subtitle is built only when both values are present; otherwise the
                        // notification shows the title with an empty body.
                        if (amount != null && method != null) {
                            // A known method key is replaced by its display value from
                            // Payment.methods; an unknown key is shown as received.
                            if (Payment.methods.containsKey(method)) {
                                method = Payment.methods.get(method);
                            }
                            message = getString(R.string.txt_payment_success_notification_subtitle,
                                    amount, payer, method, bill.getBillNumber());
                        }

                        // The broadcast carries action code 1, the bill row id, the amount and
                        // method strings (either may be null), and the pending row id. The relay
                        // receiver acts on these after the row itself has been deleted below.
                        Intent MarkAsPaidIntent = new Intent(this, NotificationActionService.Relay.class);
                        String id = pending.getId();
                        MarkAsPaidIntent.putExtra("action", 1);
                        MarkAsPaidIntent.putExtra("row_id", bill.getId());
                        MarkAsPaidIntent.putExtra("amount", amount);
                        MarkAsPaidIntent.putExtra("type", method);
                        MarkAsPaidIntent.putExtra("id", id);

                        // Without FLAG_UPDATE_CURRENT any live PendingIntent with the same request
                        // code and target comes back unchanged, old extras included. The pending row id as request
                        // code keeps each row's amount and method separate.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                this, Integer.parseInt(id), MarkAsPaidIntent, PendingIntent.FLAG_IMMUTABLE);
                        // The action button reuses the receivable icon and the "mark as paid"
                        // label and fires the broadcast above.
                        NotificationCompat.Action action = new NotificationCompat.Action(
                                R.drawable.ic_receivable_18dp,
                                getString(R.string.txt_mark_as_paid), pendingIntent
                        );

                        // Create the pending intent to be triggered when notification is clicked
                        Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                        viewBillIntent.putExtra("_id", bill.getId());

                        // The same pending row id serves as notification id, tap request code and
                        // broadcast request code. The broadcast and activity PendingIntents differ
                        // in kind, so they do not collide.
                        showNotification(title, message, Integer.parseInt(id), viewBillIntent, action);
                        pendingDao.deleteById(id);
                        // Reassigns the local parameter. The saved requestIntent keeps later
                        // iterations reading the original "params".
                        intent = viewBillIntent;
                    }
                }
            }

            // Check the type and display the corresponding notification
            if (pendingIntents != null && !pendingIntents.isEmpty()
                    && pendingIntents.equals(getString(R.string.gcm_server_error_message))) {
                // This check sits outside the loop and depends on the last value of
                // pendingIntents. The message is looked up by the same token in the CompanyMessage
                // store, and its title and message are shown as stored.
                CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                CompanyMessage notification = serverNotificaionDao.findByToken(billToken);
                if (notification != null) {
                    final String title = notification.getTitle(),
                            message = notification.getMessage();
                    // Fixed id 0 is shared with the due-bills, server-message, direct-message and
                    // UPI notifications, so a newer one of these replaces an older one still on
                    // screen.
                    final int requestCode = 0;

                    // "page_request" 3 tells HomeActivity which page to open. NEW_TASK and
                    // CLEAR_TASK start a fresh task, and showNotification adds REORDER_TO_FRONT on
                    // top.
                    Intent actionIntent = new Intent(this, HomeActivity.class);
                    actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    actionIntent.putExtra("page_request", 3);
                    showNotification(title, message, requestCode, actionIntent);
                }
            }
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.ext_due_bill_alarms))) {

            // Each count call takes a first argument "1" or "0", which feeds the payables or the
            // receivables variable. The second argument is the status "1", and in the next block
            // the estimate status "101".
            int payablesDue = billRepository.countBills("1", "1"),
                receivablesDue = billRepository.countBills("0", "1"),
                payablesOverdue = billRepository.countOverdueBills("1", "1"),
                receivablesOverdue = billRepository.countOverdueBills("0", "1");

            // The estimate counts use status "101" only, so estimates in "102" or "103" are not
            // included.
            int estpayablesDue = billRepository.countBills("1", "101"),
                estreceivablesDue = billRepository.countBills("0", "101"),
                estpayablesOverdue = billRepository.countOverdueBills("1", "101"),
                estreceivablesOverdue = billRepository.countOverdueBills("0", "101");

            // Create a due bills notification
            if (payablesDue + receivablesDue > 0 || estpayablesDue + estreceivablesDue > 0) {
                // Lines are joined with "\n", and a newline is added only when text already
                // exists. With payablesDue 2, receivablesDue 0 and estreceivablesDue 1, the
                // message is the payables line, a newline, then the estimate-receivable line.
                StringBuilder builder = new StringBuilder();
                if (payablesDue > 0) {
                    String payablesDueStr = getString(R.string.txt_notification_payables, payablesDue);
                    builder.append(payablesDueStr);
                }
                if (receivablesDue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String receivablesDueStr = getString(R.string.txt_notification_receivable, receivablesDue);
                    builder.append(receivablesDueStr);
                }
                // In the due summary, estimate receivables come before estimate payables. The
                // overdue summary below lists them the other way round.
                if (estreceivablesDue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String estreceivablesDueStr = getString(R.string.txt_notification_est_receivable, estreceivablesDue);
                    builder.append(estreceivablesDueStr);
                }
                if (estpayablesDue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String estpayablesDueStr = getString(R.string.txt_notification_est_payables, estpayablesDue);
                    builder.append(estpayablesDueStr);
                }
                // The due summary uses fixed id 0 and the overdue summary fixed id 1. Each alarm
                // run therefore replaces the previous run's summaries instead of adding new ones.
                String title = getString(R.string.txt_notification_due_title);
                String message = builder.toString();

                // Create the pending intent to be triggered when notification is clicked
                Intent openHomeIntent = new Intent(this, HomeActivity.class);
                openHomeIntent.putExtra("page_request", 1);

                // "page_request" 1 asks HomeActivity for the page used by both the due and overdue
                // summaries.
                showNotification(
                        title, message, 0,
                        openHomeIntent
                );
            }

            // Create an overdue payments notification
            if (payablesOverdue + receivablesOverdue > 0 || estpayablesOverdue + estreceivablesOverdue > 0) {
                // The overdue summary reuses the same per-line resources as the due summary; only
                // the title differs.
                StringBuilder builder = new StringBuilder();
                if (payablesOverdue > 0) {
                    String payablesOverdueStr = getString(R.string.txt_notification_payables, payablesOverdue);
                    builder.append(payablesOverdueStr);
                }
                if (receivablesOverdue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String receivablesOverdueStr = getString(R.string.txt_notification_receivable, receivablesOverdue);
                    builder.append(receivablesOverdueStr);
                }
                // Estimate payables are appended before estimate receivables here, the reverse of
                // the due summary.
                if (estpayablesOverdue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String estpayablesOverdueStr = getString(R.string.txt_notification_est_payables, estpayablesOverdue);
                    builder.append(estpayablesOverdueStr);
                }
                if (estreceivablesOverdue > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String estreceivablesOverdueStr = getString(R.string.txt_notification_est_receivable, estreceivablesOverdue);
                    builder.append(estreceivablesOverdueStr);
                }
                String title = getString(R.string.txt_notification_overdue_title);
                String message = builder.toString();

                // Create the pending intent to be triggered when notification is clicked
                Intent openHomeIntent = new Intent(this, HomeActivity.class);
                openHomeIntent.putExtra("page_request", 1);

                // Id 1 is also used by the must-upgrade prompt, so either one replaces the other
                // when both are shown.
                showNotification(
                        title, message, 1,
                        openHomeIntent
                );
            }
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.version_expiry))) {
            // Check for application expiry. Show message and redirect to playstore on click
            boolean mustUpgrade = preferences.getBoolean(getString(R.string.pref_must_upgrade), false),
                    setTime = preferences.getBoolean(getString(R.string.pref_set_time), false);

            // mustUpgrade takes priority: the clock-settings prompt is shown only when no upgrade
            // is required and the set-time flag is on. With both flags off, nothing is posted.
            if (mustUpgrade) {

                final String    title = getString(R.string.txt_version_expiry),
                        message = getString(R.string.txt_open_play_store),
                        packageName = getPackageName();
                // Each standalone kind below uses its own fixed id: 1 for must-upgrade, 2 for the
                // clock prompt, 3 for a new version and 4 for SMS bills.
                final int requestCode = 1;
                Intent gotoPlayStore;
                // The market scheme link is tried first. Building an Intent does not start an
                // activity, so the web-link branch in the catch is not reached from this
                // constructor.
                try {
                    gotoPlayStore = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                } catch (ActivityNotFoundException anfe) {
                    gotoPlayStore = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                }
                showNotification(title, message, requestCode, gotoPlayStore);
            } else if (setTime) {
                final String title = getString(R.string.txt_set_time),
                        message = getString(R.string.txt_go_to_settings);
                final int requestCode = 2;
                // Tapping opens the system date and time settings screen.
                Intent showDateSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
                showNotification(title, message, requestCode, showDateSettings);
            }
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.version_availability))) {
            final String    title = getString(R.string.txt_version_availability),
                    message = getString(R.string.txt_open_play_store),
                    packageName = getPackageName();
            // Same link construction as the must-upgrade prompt, but with id 3 and the
            // availability title, so this prompt does not replace the upgrade prompt.
            final int requestCode = 3;
            Intent gotoPlayStore;
            try {
                gotoPlayStore = new Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            } catch (ActivityNotFoundException anfe) {
                gotoPlayStore = new Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
            showNotification(title, message, requestCode, gotoPlayStore);
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.txt_sms_bill_notification))) {

            // The "rowid" extra is a bill row id, not a token. A null or empty value posts
            // nothing.
            String bill_id = intent.getStringExtra("rowid");
            if (bill_id != null && !bill_id.isEmpty()) {
                // Find the corresponding bill in database
                Bill bill = billRepository.findBill(bill_id, false);
                // findBill looks the bill up by row id. Only an existing bill produces a
                // notification.
                if (bill != null) {
                    // The amount here is Double.toString, not numberFormat, so 1500 appears as
                    // "1500.0" rather than "1,500.00". The due date goes through
                    // AppUtils.formatDate.
                    String  receiverName = AppUtils.getContactName(this, bill.getSenderNumber()),
                            amountTxt = bill.getAmount().toString(),
                            duedate = AppUtils.formatDate(bill.getDueDate());

                    String  title = getString(R.string.txt_sms_bill_title, receiverName, amountTxt),
                            message = getString(R.string.txt_sms_bill_subtitle, duedate);

                    // Create the pending intent to be triggered when notification is clicked
                    Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                    viewBillIntent.putExtra("_id", bill_id);

                    // Fixed id 4 means a newer SMS-bill notification replaces an older one still
                    // shown.
                    int requestCode = 4;
                    showNotification(title, message, requestCode, viewBillIntent);
                }
            }
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.gcm_servernotifv1))) {

            // Title and message come straight from the intent's "title" and "subtitle" extras.
            String  messageTitle = intent.getStringExtra("title"),
                    message = intent.getStringExtra("subtitle");

            String recipientId = AppUtils.generateId(),
                    senderId = AppUtils.getCurrentTimestamp();
            // The raw message, tags included, is stored in the same one-element JSON array form.
            // Type is "1" here, against "0" for the bill-derived records, with status "2". Bill
            // type and sender number are null.
            JSONArray contentArray = new JSONArray();
            try {
                contentArray.put(new JSONObject().put("text", message));
                String  contentStr = contentArray.toString(),
                        type = String.valueOf(1),
                        status = String.valueOf(2);

                CompanyMessageStore serverNotificaionDao = CompanyMessageStore.getInstance(this);
                CompanyMessage notification = new CompanyMessage(
                        recipientId, messageTitle, contentStr,
                        senderId, senderId, "", type,
                        status, null, null
                );
                serverNotificaionDao.save(notification);
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }

            // Tags are stripped only for the notification text; the stored record keeps the
            // original markup.
            message = stripTags(message);

            // "page_request" 2 asks HomeActivity for the page used for these messages.
            Intent showMessage = new Intent(this, HomeActivity.class);
            showMessage.putExtra("page_request", 2);
            final int requestCode = 0;
            showNotification(messageTitle, message, requestCode, showMessage);
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.upi_message))) {

            // The bill row id comes from "rowid"; the amount and texts are read from the stored
            // bill.
            String billId = intent.getStringExtra("rowid");
            Bill bill = billRepository.findBill(billId, false);
            // A missing bill or id posts nothing.
            if (bill != null && billId != null) {
                String  title = getString(R.string.txt_upi_notification_title, numberFormat.format(bill.getAmount())),
                        message = getString(R.string.txt_upi_notification_subtitle, bill.getDescription(), bill.getBillNumber());

                // Same relay broadcast as the payment-success action, but the method is the fixed
                // "UPI_SMS", the amount is the bill's formatted amount, and the id is "0" since no
                // pending row is involved.
                Intent MarkAsPaidIntent = new Intent(this, NotificationActionService.Relay.class);
                MarkAsPaidIntent.putExtra("action", 1);
                MarkAsPaidIntent.putExtra("row_id", billId);
                MarkAsPaidIntent.putExtra("amount", numberFormat.format(bill.getAmount()));
                MarkAsPaidIntent.putExtra("type", "UPI_SMS");
                MarkAsPaidIntent.putExtra("id", "0");

                // The bill row id, parsed as an int, is the request code. This keeps each bill's
                // broadcast extras separate, while the notification itself uses id 0.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this, Integer.parseInt(billId), MarkAsPaidIntent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action action = new NotificationCompat.Action(
                        R.drawable.ic_receivable_18dp,
                        getString(R.string.txt_mark_as_paid), pendingIntent
                );

                // Create the pending intent to be triggered when notification is clicked
                Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                viewBillIntent.putExtra("_id", billId);

                // Notification id 0 is shared with other fixed-id kinds, so only the latest of
                // them stays visible.
                showNotification(title, message, 0, viewBillIntent, action);
            }
        } else if (!pendingIntents.isEmpty()
                && pendingIntents.equals(getString(R.string.gcm_server_direct_message))) {

            // Unlike the servernotifv1 kind, this message is neither saved to the CompanyMessage
            // store nor stripped of tags.
            String  messageTitle = intent.getStringExtra("title"),
                    message = intent.getStringExtra("subtitle");
            Intent showMessage = new Intent(this, HomeActivity.class);
            int requestCode = 0;
            // HomeActivity is opened without a "page_request" extra, leaving the page choice to
            // that activity.
            showNotification(messageTitle, message, requestCode, showMessage);
        }
    }
}
