/*
 * Pulls orders from the orders endpoint and stores them through OrderStore. fetchOrders pages
 * through orders changed since the stored last-update date, asking for 150 at a time from a stored
 * start index until a page comes back short. It then records the time the sync began and resets
 * the start index to 0. fetchOrder asks the same endpoint for a single order by its token and
 * stores whatever comes back. Both stop early when the upgrade flag is set or there is no session
 * token.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.Order;
import app.storage.OrderStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class OrdersFetcher {

	private static final String ordersUrl = ServerConfig.getInstance()
			.getApiUrl() + "/getorders";
	/**
	 * This is the page size, and a page shorter than it ends the loop. If the last page holds
	 * exactly 150 orders, one more request is made and returns 0, which then stops the loop.
	 */
	private static final int NUM_ITEMS = 150;

	private Context context;
	private SettingsStore prefs;

	public OrdersFetcher(Context ctx) {
		this.context = ctx;
		prefs = SettingsStore.getInstance(ctx);
	}

	public boolean fetchOrders() {
		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetOrders", "App needs to be upgraded");
			return false;
		}
		String token = AppUtils.getToken(context);
		// The start index is read from settings and defaults to 0. This method only writes it
		// back, as 0, after a complete sync.
		int startIndex = this.prefs.getInt(
				context.getString(R.string.p_orders_start_index), 0);
		if (token != null) {
			JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
			Map<String, String> params = new HashMap<String, String>();
			try {
				// When no date has been saved, the date_july_31 string resource is sent instead.
				String lastUpdateDate = this.prefs.getString(
						context.getString(R.string.p_orders_last_update_date),
						context.getString(R.string.date_july_31));
				// Captured in epoch seconds before any request and saved only after the loop
				// completes, so a failed run keeps the previous date.
				long currentUpdateTime = System.currentTimeMillis() / 1000;
				params.put("token", token);
				params.put("updatedate", lastUpdateDate);
				boolean retVal = true;
				// The same params map is reused, and only startindex changes between pages. For
				// example, starting at 0 it requests 0, 150 and 300, and if the third page returns
				// 40 orders the loop stops.
				while (true) {
					params.put("startindex", String.valueOf(startIndex));
					params.put("numorders", String.valueOf(NUM_ITEMS));
					JSONArray jsonResponse = jsonClient.postForJson(
							OrdersFetcher.ordersUrl, params);
					if (jsonResponse != null) {
						int lastError = jsonResponse.getJSONObject(0).getInt(
								"last_error");
						if (lastError == 0) {
							JSONArray jsonArray = jsonResponse.getJSONObject(1)
									.getJSONArray("getorders");
							int size = jsonArray.length();
							ArrayList<Order> orders = new ArrayList<Order>();
							for (int i = 0; i < size; i++) {
								// A malformed order is skipped here, so the rest of the page is
								// still stored.
								try {
									JSONObject orderJObj = jsonArray
											.getJSONObject(i);
									String orderToken = orderJObj
											.getString("ordertoken");
									String orderNumber = orderJObj
											.getString("ordernumber");
									JSONObject customerDetail = orderJObj
											.getJSONObject("customerdetails");
									JSONObject orderDetail = orderJObj
											.getJSONObject("orderdetail");
									String orderState = orderJObj
											.getString("orderstate");
									long orderPlacedDate = orderJObj
											.getLong("orderplaceddate");
									long orderAcceptedDate = orderJObj
											.getLong("orderaccepteddate");
									long orderRejectedDate = orderJObj
											.getLong("orderrejecteddate");
									long orderReadyDate = orderJObj
											.getLong("orderreadydate");
									long orderShippedDate = orderJObj
											.getLong("ordershippeddate");
									long orderCompletedDate = orderJObj
											.getLong("ordercompleteddate");
									long orderCancelledDate = orderJObj
											.getLong("ordercancelleddate");
									long orderUpdateDate = orderJObj
											.getLong("orderupdatedate");
									// billtoken may be JSON null and is then passed as null.
									String executionUrl = orderJObj
											.isNull("billtoken") ? null : orderJObj
											.getString("billtoken");
									Order order = new Order(orderToken,
											orderNumber, customerDetail,
											orderDetail, orderState,
											orderPlacedDate, orderAcceptedDate,
											orderRejectedDate, orderReadyDate,
											orderShippedDate,
											orderCompletedDate,
											orderCancelledDate, orderUpdateDate,
											executionUrl, 1);
									orders.add(order);
								} catch (JSONException e) {
									if (AppUtils.DEBUG) {
										e.printStackTrace();
									}
								}
							}
							OrderStore orderStore = OrderStore
									.getInstance(context);
							orderStore.addOrders(orders);
							// The index advances by the page size, not by the number of orders
							// received.
							startIndex += NUM_ITEMS;
							if(size != NUM_ITEMS)
								break;
						} else {
							if (lastError == 1001) { // Authentication error
								Log.e("GetOrders", "Authentication failure");
								AppUtils.handleAuthFailure(context);
								// An error return leaves the saved date and start index unchanged,
								// so pages already stored are requested again on the next call.
								return false;
							} else {
								Log.e("GetOrders", "Server error:" + lastError);
								return false;
							}
						}
					} else {
						Log.e("GetOrders", "null response from server");
						return false;
					}
				}
				// Reached only after the last page. It saves the captured sync time as a string of
				// seconds and resets paging.
				this.prefs.putString(
						context.getString(R.string.p_orders_last_update_date),
						String.valueOf(currentUpdateTime));
				this.prefs.putInt(
						context.getString(R.string.p_orders_start_index), 0);
				return retVal;
			} catch (JSONException e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
			}
		} else {
			Log.e("GetOrders", "Invalid token");
		}
		return false;
	}

	/**
	 * Sends ordertoken in place of the paging fields and stores every order in the reply. Unlike
	 * fetchOrders, one malformed order aborts the whole call with false, and nothing from this
	 * reply is stored.
	 */
	public boolean fetchOrder(String orderToken) {
		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetOrders", "App needs to be upgraded");
			return false;
		}
		boolean retVal = true;
		String token = AppUtils.getToken(context);
		if (token != null) {
			JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
			Map<String, String> params = new HashMap<String, String>();
			try {
				params.put("token", token);
				params.put("ordertoken", orderToken);
				JSONArray jsonResponse = jsonClient.postForJson(ordersUrl, params);
				if (jsonResponse != null) {
					int lastError = jsonResponse.getJSONObject(0).getInt(
							"last_error");
					if (lastError == 0) {
						JSONArray jsonArray = jsonResponse.getJSONObject(1)
								.getJSONArray("getorders");
						int size = jsonArray.length();
						ArrayList<Order> orders = new ArrayList<Order>();
						for (int i = 0; i < size; i++) {
							JSONObject orderJObj = jsonArray.getJSONObject(i);
							String jsonOrderToken = orderJObj
									.getString("ordertoken");
							String orderNumber = orderJObj
									.getString("ordernumber");
							JSONObject customerDetail = orderJObj
									.getJSONObject("customerdetails");
							JSONObject orderDetail = orderJObj
									.getJSONObject("orderdetail");
							String orderState = orderJObj
									.getString("orderstate");
							long orderPlacedDate = orderJObj
									.getLong("orderplaceddate");
							long orderAcceptedDate = orderJObj
									.getLong("orderaccepteddate");
							long orderRejectedDate = orderJObj
									.getLong("orderrejecteddate");
							long orderReadyDate = orderJObj
									.getLong("orderreadydate");
							long orderShippedDate = orderJObj
									.getLong("ordershippeddate");
							long orderCompletedDate = orderJObj
									.getLong("ordercompleteddate");
							long orderCancelledDate = orderJObj
									.getLong("ordercancelleddate");
							long orderUpdateDate = orderJObj
									.getLong("orderupdatedate");
							String executionUrl = orderJObj
									.isNull("billtoken") ? null : orderJObj
									.getString("billtoken");
							Order order = new Order(jsonOrderToken,
									orderNumber, customerDetail, orderDetail,
									orderState, orderPlacedDate,
									orderAcceptedDate, orderRejectedDate,
									orderReadyDate, orderShippedDate,
									orderCompletedDate, orderCancelledDate,
									orderUpdateDate, executionUrl, 1);
							orders.add(order);
						}
						OrderStore orderStore = OrderStore
								.getInstance(context);
						orderStore.addOrders(orders);
					} else {
						// Code 1001 runs auth failure handling and returns at once. Other server
						// errors reach the final return with retVal set to false.
						if (lastError == 1001) { // Authentication error
							Log.e("GetOrders", "Authentication failure");
							AppUtils.handleAuthFailure(context);
							return false;
						} else {
							Log.e("GetOrders", "Server error:" + lastError);
							retVal = false;
						}
					}
				} else {
					Log.e("GetOrders", "null response from server");
					return false;
				}
			} catch (JSONException e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
				return false;
			}
		} else {
			Log.e("GetOrders", "Invalid token");
			return false;
		}
		return retVal;
	}
}
