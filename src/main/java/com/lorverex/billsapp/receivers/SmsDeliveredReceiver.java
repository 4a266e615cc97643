package com.lorverex.billsapp.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.billsapp.R;

/**
 * Told by the SMS manager whether a part of a text SendSMSService sent reached the customer; says
 * so to the user.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean delivered = getResultCode() == Activity.RESULT_OK;
        Log.i("SmsDeliveredReceiver", "SMS delivered: " + delivered + " (result " + getResultCode() + ")");
        Toast.makeText(context, delivered ? R.string.sms_delivered : R.string.sms_not_delivered,
                Toast.LENGTH_SHORT).show();
    }
}
