package com.lorverex.billsapp.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.billsapp.R;

/**
 * Told by the SMS manager whether a part of a text SendSMSService sent has left the phone; says so
 * to the user.
 */
public class SmsSentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean sent = getResultCode() == Activity.RESULT_OK;
        Log.i("SmsSentReceiver", "SMS sent: " + sent + " (result " + getResultCode() + ")");
        Toast.makeText(context, sent ? R.string.sms_sent : R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
    }
}
