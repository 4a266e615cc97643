/*
 * Loads the account's payment methods off the main thread and passes them to an optional listener.
 * The background step posts the session token, then reads the paymentmethods field of the first
 * returned entry, which is itself JSON text. It parses that text and wraps it in a
 * JsonArrayWrapper, and the main-thread step reports the outcome.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.JsonArrayWrapper;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class PaymentMethodsTask extends
		AsyncTask<Void, Void, Boolean> {
	private static final String paymentMethodsUrl = ServerConfig
			.getInstance().getApiUrl()
			+ "/getpaymentmethods";

	/**
	 * Here errorCode is a success flag, not the server error: it is 1 with the loaded methods and
	 * 0 with null.
	 */
	public interface PaymentMethodsListener {
		public void onPaymentMethodsLoaded(int errorCode,
				JsonArrayWrapper paymentMethods);
	}

	private Context context;
	private SettingsStore prefs;
	private PaymentMethodsListener listener;
	/**
	 * Set only on success, and read on the main thread after the background step has finished.
	 */
	private JsonArrayWrapper paymentMethods = null;

	public PaymentMethodsTask(Context c, PaymentMethodsListener l) {
		this.context = c;
		this.prefs = SettingsStore.getInstance(c);
		this.listener = l;
	}

	protected Boolean fetchPaymentMethods(Void... params) {
		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetPaymentMethods", "App needs to be upgraded");
			return Boolean.FALSE;
		}
		String token = AppUtils.getToken(context);
		if (token != null) {
			JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
			try {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("token", token);
				JSONArray jsonResponse = jsonClient.postForJson(
						PaymentMethodsTask.paymentMethodsUrl, requestParams);

				if (jsonResponse != null) {
					int lastError = jsonResponse.getJSONObject(0).getInt(
							"last_error");
					if (lastError == 0) {
						JSONArray jsonArray = jsonResponse.getJSONObject(1)
								.getJSONArray("getpaymentmethods");
						// An empty list is treated as incomplete data and yields FALSE.
						if (jsonArray.length() > 0) {
							JSONObject paymentMethodsJObj = jsonArray
									.getJSONObject(0);
							// The field holds a JSON string, so it is parsed a second time into an
							// object before wrapping. A parse failure lands in the catch and
							// yields FALSE.
							String paymentMethodsStr = paymentMethodsJObj
									.getString("paymentmethods");
							JSONObject orderLinesOrg = new JSONObject(
									paymentMethodsStr);
							paymentMethods = new JsonArrayWrapper(
									orderLinesOrg);
							return Boolean.TRUE;
						}
						else {
							Log.e("GetPaymentMethods",
									"Incomplete data received from server");
						}
					} else {
						// Code 1001 runs the app's auth failure handling. Every error path here
						// ends in FALSE.
						if (lastError == 1001) { // Authentication error
							Log.e("GetPaymentMethods", "Authentication failure");
							AppUtils.handleAuthFailure(context);
						} else {
							Log.e("GetPaymentMethods", "Server error: "
									+ lastError);
						}
					}
				} else {
					Log.e("GetPaymentMethods", "Null response from server");
				}
			} catch (Exception e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
			}

		} else
			Log.e("GetPaymentMethods", "Invalid token");
		return Boolean.FALSE;
	}

	protected void deliverResult(Boolean result) {
		super.onPostExecute(result);
		// Success and failure notify the same listener, and nothing happens when none is set.
		if (result) {
			if(listener == null)
				return;
			this.listener.onPaymentMethodsLoaded(1, paymentMethods);
		} else {
			if (listener == null)
				return;
			listener.onPaymentMethodsLoaded(0, null);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return fetchPaymentMethods(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
}
