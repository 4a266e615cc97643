package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorverex.billsapp.R;

import app.invoice.Bill;
import app.storage.BillDatabase;

/**
 * Builds and posts the app's plain notifications on the "messages" channel.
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
        if (text == null && token != null) {
            Bill bill = BillDatabase.getInstance(context).findByToken(token, true);
            text = bill != null ? context.getString(R.string.invoice_no, bill.getBillNumber()) : null;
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

    private String token;
    private String type;
    private String actions;
    private String extra;

    /** The bill, order or message the notification is about; without a text, a bill's number is shown. */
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
