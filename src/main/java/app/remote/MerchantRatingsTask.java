/*
 * Loads a merchant's catalogue ratings off the main thread. doInBackground posts the session token
 * and the stored profile token, then fills the review list, rating count and average from the
 * reply. onPostExecute hands those fields to the listener, together with the server's last_error
 * and the success flag. The fields are written in the background and read only after it finishes,
 * an order that AsyncTask guarantees.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.Review;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class MerchantRatingsTask extends
		AsyncTask<Void, Void, Boolean> {
	private static final String ratingsUrl = ServerConfig.getInstance()
			.getApiUrl()
			+ File.separator + "getmerchantcatalogueratings";

	/**
	 * errorCode is the server's last_error. It stays 0 when no reply was parsed.
	 */
	public interface RatingsListener {
		public void onRatingsLoaded(int errorCode, boolean status,
				ArrayList<Review> reviews, int count, double average);
	}
	private RatingsListener listener;
	private Context context;
	private ArrayList<Review> reviews = new ArrayList<Review>();
	private int lastError;
	/**
	 * The count and average keep 0 and 0.0 when the reply has no ratings object.
	 */
	private int ratingCount = 0;
	private double averageRating = 0.0;
	private SettingsStore prefs;

	public MerchantRatingsTask(Context c, RatingsListener l) {
		this.context = c;
		this.prefs = SettingsStore.getInstance(c);
		listener = l;
	}

	/**
	 * Returns TRUE whenever last_error is 0, even if the reply lacks its data element or its
	 * reviews and ratings are null. In that case the listener gets an empty list and zero totals.
	 */
	protected Boolean fetchRatings(Void... params) {

		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetMerchantRatings", "App needs to be upgraded");
			return Boolean.FALSE;
		}
		String token = AppUtils.getToken(context);
		String profileToken = this.prefs.getString(
				context.getString(R.string.p_profile_token), null);
		// Both tokens are required, and if either is missing the user is logged as not logged in.
		if (token != null && profileToken != null) {
			JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
			try {
				Map<String, String> requestParams = new HashMap<String, String>(); 
				requestParams.put("token", token);
				requestParams.put("profiletoken", profileToken);
				JSONArray jsonResponse = jsonClient.postForJson(ratingsUrl,
						requestParams);
				if (jsonResponse != null) {
					lastError = jsonResponse.getJSONObject(0).getInt(
							"last_error");
					if (lastError == 0) {
						if (jsonResponse.length() > 1) {
							JSONObject jObj = jsonResponse.getJSONObject(1)
									.getJSONObject("getmerchantcatalogueratings");
							JSONArray reviewsJsonArray = jObj.isNull("reviews") ? null : jObj.getJSONArray("reviews");
							JSONObject ratingsJObj = jObj.isNull("ratings") ? null : jObj.getJSONObject("ratings");
							if(ratingsJObj != null) {
								this.ratingCount = ratingsJObj.getInt("count");
								this.averageRating = ratingsJObj.getDouble("average");
							}
							if(reviewsJsonArray != null) {
								for(int i = 0 ; i < reviewsJsonArray.length(); i++) {
									JSONObject reviewJObj = reviewsJsonArray.getJSONObject(i);
									String name = reviewJObj.getString("name");
									int rating = reviewJObj.getInt("rating");
									// The review text may be JSON null and is kept as null. name,
									// rating and updatedate are required, and a missing one
									// throws, which ends the parse with FALSE while the reviews
									// already added stay in the list.
									String review = reviewJObj.isNull("review") ? null : reviewJObj.getString("review");
									long updateDate = reviewJObj.getLong("updatedate");
									Review reviewObj = new Review(name,rating,review,updateDate);
									reviews.add(reviewObj);
								}
							}
						}
					} else {
						// Code 1001 also runs the app's auth failure handling, and every nonzero
						// code returns FALSE.
						if (lastError == 1001) {
							Log.e("GetMerchantRatings", "Authentication failure");
							AppUtils.handleAuthFailure(context);
						} else
							Log.e("GetMerchantRatings", "Error from server: " + lastError);
						return Boolean.FALSE;
					}
				} else {
					Log.e("GetMerchantRatings", "Null response from server");
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			} catch (Exception e) {
				if(AppUtils.DEBUG)
				e.printStackTrace();
			}
		} else
			Log.e("GetMerchantRatings", "User is not logged in");
		return Boolean.FALSE;
	}

	/**
	 * The listener is optional, and with none set the result is dropped.
	 */
	protected void deliverResult(Boolean result) {
		super.onPostExecute(result);
		if(listener != null) {
			listener.onRatingsLoaded(lastError, result,reviews,this.ratingCount,this.averageRating);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return fetchRatings(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

}
