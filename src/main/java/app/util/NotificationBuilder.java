package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorverex.billsapp.R;

import com.lorverex.billsapp.activities.OrderDetailActivity;
import com.lorverex.billsapp.activities.ViewBillActivity;
import com.lorverex.billsapp.data.PendingNotificationDao;
import com.lorverex.billsapp.services.NotificationManagerService;

import app.invoice.Bill;
import app.invoice.Order;
import app.storage.BillDatabase;
import app.storage.OrderStore;

/**
 * Builds and posts the app's plain notifications on the "messages" channel; a payment received for a
 * bill goes to NotificationManagerService, which shows it with its Mark paid action.
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "messages";
    private final Context context;
    private String title;
    private String text;

    public NotificationBuilder(Context context) {
        this.context = context;
        this.title = context.getString(R.string.app_name);
    }

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setContentText(String text) {
        this.text = text;
        return this;
    }

    public void show() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Bill bill = token != null ? BillDatabase.getInstance(context).findByToken(token, true) : null;
        if (bill != null && isPayment()) {
            // a payment received for the bill: its notification, with Mark paid, comes from NotificationManagerService
            PendingNotificationDao.getInstance(context).add(token, context.getString(R.string.gcm_payment_success));
            context.startService(new Intent(context, NotificationManagerService.class)
                    .putExtra("token", token).putExtra("params", extra));
            return;
        }
        Order order = token != null && bill == null ? OrderStore.getInstance(context).getOrder(token) : null;
        Intent opens = bill != null ? new Intent(context, ViewBillActivity.class).putExtra("_id", bill.getId())
                : order != null ? new Intent(context, OrderDetailActivity.class).putExtra("order_token", token) : null;
        if (text == null && bill != null) {
            text = context.getString(R.string.invoice_no, bill.getBillNumber());
        } else if (text == null && order != null) {
            title = context.getString(R.string.txt_new_order_title, order.getCustomerName());
            text = context.getString(R.string.txt_new_order_total,
                    order.getCurrency() != null ? order.getCurrency() : "", order.getTotal());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        Bundle extras = new Bundle();
        extras.putString("token", token);
        extras.putString("type", type);
        extras.putString("actions", actions);
        extras.putString("extra", extra);
        builder.addExtras(extras);
        if (opens != null) {
            // opens the bill or the order, as its row in the lists does
            builder.setContentIntent(android.app.PendingIntent.getActivity(context, token.hashCode(), opens,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (fileUri != null) {
            android.app.PendingIntent open = android.app.PendingIntent.getActivity(context, 0,
                    new android.content.Intent(android.content.Intent.ACTION_VIEW, fileUri)
                            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    android.app.PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(open).addAction(0, actionLabel, open);
        }
        // one notification per token (bill, order or message); the others share one
        NotificationManagerCompat.from(context).notify(token, 0, builder.build());
    }

    /** The extra of a bill's push holding a payment's amount (and method). */
    private boolean isPayment() {
        try {
            return extra != null && new org.json.JSONObject(extra).has("amount");
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    private String token;
    private String type;
    private String actions;
    private String extra;

    /** The bill, order or message the notification is about; without a text, a bill's number or an order's shopper and total is shown. */
    public NotificationBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public NotificationBuilder setMessageToken(String token) {
        return setToken(token);
    }

    public NotificationBuilder setMessage(String text) {
        return setContentText(text);
    }

    /** The push action the notification answers. */
    public NotificationBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /** The quick actions offered ([{"LABEL", "ACTION", ...}] as text). */
    public NotificationBuilder setActions(String actions) {
        this.actions = actions;
        return this;
    }

    public NotificationBuilder setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    private android.net.Uri fileUri;
    private String actionLabel;

    /** The file the notification opens, on a tap and through its action. */
    public NotificationBuilder setFileUri(android.net.Uri fileUri) {
        this.fileUri = fileUri;
        return this;
    }

    public NotificationBuilder setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
        return this;
    }

    /** Posts the notification, as show() does. */
    public void build() {
        show();
    }
}
