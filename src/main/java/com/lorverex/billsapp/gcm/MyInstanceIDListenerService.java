/*
 * Handles a refreshed Firebase instance ID token: stores it in preferences, marks it as not yet
 * sent, and queues RegistrationIntentService with an intent to handle it.
 */
package com.lorverex.billsapp.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorverex.billsapp.R;

import app.account.PreferenceStore;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {			// Fetch updated Instance ID token.
		String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyInstanceIDLS", "Refreshed token: " + token);

        PreferenceStore pref = PreferenceStore.getInstance(this);
        pref.putString(getString(R.string.pref_gcm_token), token);
        // Resetting the flag marks the newly stored token as unsent.
        pref.putBoolean(getString(R.string.pref_is_gcm_sent), false);

		Intent intent = new Intent(this, RegistrationIntentService.class);
		RegistrationIntentService.enqueue(this, intent);
	}
}
