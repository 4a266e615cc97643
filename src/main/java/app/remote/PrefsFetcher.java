/*
 * Syncs app settings from the server. It posts the session token and the last prefs update time,
 * applies any returned settings object through SettingsStore, then saves the current time as the
 * new update time.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.SettingsStore;
import app.util.AppUtils;

public class PrefsFetcher {
	private static final String prefsUrl = ServerConfig.getInstance()
			.getApiUrl() + "/getprefsv2";

	private Context context;
	private SettingsStore prefs;

	public PrefsFetcher(Context ctx) {
		this.context = ctx;
		prefs = SettingsStore.getInstance(ctx);
	}

	public boolean fetchPrefs() {
		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetPrefs", "App needs to be upgraded");
			return false;
		}
		String token = AppUtils.getToken(context);
		if (token != null) {
			JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
			// This is 0 until the first successful sync and is stored in epoch seconds.
			long lastUpdateTime = prefs.getLong(
					context.getString(R.string.p_app_prefs_update_date), 0);
			// Taken before the request, and saved only once the server reports last_error 0.
			long currentUpdateTime = System.currentTimeMillis() / 1000;
			try {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("token", token);
				requestParams.put("updatedate", String.valueOf(lastUpdateTime));
				JSONArray jsonResponse = jsonClient.postForJson(PrefsFetcher.prefsUrl,
						requestParams);
				if (jsonResponse != null) {
					int lastError = jsonResponse.getJSONObject(0).getInt(
							"last_error");
					if (lastError == 0) {
						// A success reply with no data element still counts as a sync, so the
						// update time advances and true is returned.
						if (jsonResponse.length() > 1) {
							JSONObject jObj = jsonResponse.getJSONObject(1)
									.getJSONObject("getprefsv2");
							prefs.updateFromJson(jObj);
						}
						prefs.putLong(
								context.getString(R.string.p_app_prefs_update_date),
								currentUpdateTime);
						return true;
					} else {
						// Code 1001 also runs auth failure handling. Neither error branch moves
						// the saved update time.
						if (lastError == 1001) { // Authentication error
							Log.e("GetPrefs", "Authentication failure");
							AppUtils.handleAuthFailure(context);
						} else {
							Log.e("GetPrefs", "Server error:" + lastError);
						}
						return false;
					}
				} else {
					Log.e("GetPrefs", "null response from server");
					return false;
				}
			} catch (JSONException e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
			}
		} else {
			Log.e("GetPrefs", "Invalid token");
		}
		return false;
	}
}
