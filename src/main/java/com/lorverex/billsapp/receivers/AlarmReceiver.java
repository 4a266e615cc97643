package com.lorverex.billsapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.R;

import app.util.NotificationBuilder;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_DUE_REMINDER = "com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER";

    private void showDueReminder(Context context) {
        NotificationBuilder mBuilder = new NotificationBuilder(context);
        mBuilder.setContentText(context.getString(R.string.due_amount_reminder)).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored and shows nothing.
        if(intent != null && ACTION_DUE_REMINDER.equals(intent.getAction())) {
            showDueReminder(context);
        }
    }
}
