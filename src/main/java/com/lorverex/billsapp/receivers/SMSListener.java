/*
 * Joins the parts of each received SMS into one body and, if AppUtils.isSmsEnabled allows it,
 * passes that body to ParseSMSService as its SMS extra; other broadcast actions are ignored.
 */
package com.lorverex.billsapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lorverex.billsapp.services.ParseSMSService;

import app.util.AppUtils;

/**
 * Receives SMS broadcasts.
 */
public class SMSListener extends BroadcastReceiver {

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
			if (AppUtils.isSmsEnabled(this.context)) {
				StringBuilder sms = new StringBuilder();
				// A long SMS arrives as several parts, so their bodies are appended in order to
				// give the pattern matcher the whole text.
				for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					sms.append(part.getMessageBody());
				}
				context.startService(new Intent(context, ParseSMSService.class)
						.putExtra("com.lorverex.billsapp.services.extra.SMS", sms.toString()));
			}
		}
	}
}
