/*
 * Turns the due-reminder alarm broadcast into a start of NotificationManagerService with the
 * due-bill alarm type as the "type" extra.
 */
package com.lorverex.billsapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.NotificationManagerService;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The alarm's intent must carry exactly this action, otherwise onReceive drops it.
     */
    public static final String ACTION_DUE_REMINDER = "com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER";

    private void showDueReminder(Context context) {
        // NotificationManagerService counts the due and overdue bills into the reminder's notifications
        context.startService(new Intent(context, NotificationManagerService.class)
                .putExtra("type", context.getString(R.string.ext_due_bill_alarms)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if(intent != null && ACTION_DUE_REMINDER.equals(intent.getAction())) {
            showDueReminder(context);
        }
    }
}
