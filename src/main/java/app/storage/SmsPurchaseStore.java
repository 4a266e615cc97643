/*
 * Keeps records of bought SMS bundles in the sms_purchase_info table, reached through the shared
 * DatabaseHelper, and turns rows back into BillItem objects. save writes one record keyed by
 * order_id, updating the row with that id or inserting a new one. The three readers map rows to
 * BillItem the same way and differ only in filter and order. getInstance hands out one instance
 * built from the application context. Write failures are only logged, never returned or thrown, so
 * callers cannot tell whether a save took effect.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.invoice.BillItem;

import app.util.AppUtils;

import java.util.ArrayList;

public class SmsPurchaseStore {
	private ArrayList purchases;
	private DatabaseHelper dbHelper;

	private static SmsPurchaseStore instance;

	private SmsPurchaseStore(Context context) {
		purchases = new ArrayList();
		dbHelper = DatabaseHelper.getInstance(context);
	}
	/**
	 * Creates the single instance on the first call; later calls return it and ignore their
	 * argument.
	 */
	public static SmsPurchaseStore getInstance(Context appContext) {
		if (instance == null)
			instance = new SmsPurchaseStore(appContext.getApplicationContext());
		return instance;
	}
	/**
	 * Upsert keyed on order_id: a lookup chooses between update and insert, so two saves with the
	 * same order id leave one row holding the latest values. multiplier is never put into values,
	 * so an update keeps the row's stored multiplier.
	 */
	public void save(BillItem smsSettings) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		String orderId = smsSettings.getOrderId();
		values.put("order_id", orderId);
		values.put("gateway", smsSettings.getGateway());
		values.put("product_id", smsSettings.getProductId());
		values.put("purchase_date", smsSettings.getPurchaseDate());
		values.put("sms_count", smsSettings.getSmsCount());
		values.put("used_count", smsSettings.getUsedCount());
		values.put("expiry_date", smsSettings.getExpiryDate());// seconds epoch
		values.put("details", smsSettings.getDetails());

		// Only order_id is fetched, since the query just tests whether a row exists.
		String[] columns = new String[] { "order_id" };

		// see if it is an existing entry
		Cursor cursor = db.query("sms_purchase_info", columns, "order_id = ?", new String[] { smsSettings.getOrderId() }, null,
				null, null);
		if (cursor.moveToNext()) {// exist entry, update it
			if (AppUtils.DEBUG)
				Log.d("SMSPurchaseInfo", "SMS purchase entry is exist; updating");
			int affectedRows = db.update("sms_purchase_info", values, "order_id = ?",
					new String[] { smsSettings.getOrderId() });
			// An update touching no rows is only logged; the caller gets no signal.
			if (affectedRows <= 0)
				Log.e("SMSPurchaseInfo", "Unable to update SMS purchase entry");
			else {
				if (AppUtils.DEBUG)
					Log.d("SMSPurchaseInfo", "SMS purchase entry is updated");
			}
		}
		else {
			long rowID = db.insert("sms_purchase_info", "null", values);
			// insert returns -1 when it fails, which this check sends to the error log.
			if (rowID < 0)
				Log.e("SMSPurchaseInfo", "Unable to update SMS purchase entry");
			else {
				if (AppUtils.DEBUG)
					Log.d("SMSPurchaseInfo", "SMS purchase entry is added");
			}
		}

		cursor.close();
	}

	/**
	 * Returns purchases that still have unused messages and are not yet expired, in table order.
	 * Both tests are strict: sms_count 100 with used_count 99 and expiry_date one second after now
	 * is kept, while used_count 100, or expiry_date equal to now, is dropped.
	 */
	public ArrayList getActivePurchases() {
		ArrayList items = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// expiry_date holds epoch seconds, so milliseconds are divided down with integer division,
		// e.g. 5,999 ms becomes 5 s.
		long time = System.currentTimeMillis() / 1000;// seconds
		String selection = "(sms_count > used_count) AND (expiry_date > " + time + ")";
		Cursor cursor = db.query("sms_purchase_info", null, selection, null, null, null, null);

		while (cursor.moveToNext()) {
			String order_id = cursor.getString(cursor.getColumnIndex("order_id"));
			String gateway = cursor.getString(cursor.getColumnIndex("gateway"));
			String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
			long purchase_date = cursor.getLong(cursor.getColumnIndex("purchase_date"));
			int sms_count = cursor.getInt(cursor.getColumnIndex("sms_count"));
			int used_count = cursor.getInt(cursor.getColumnIndex("used_count"));
			long expiry_date = cursor.getLong(cursor.getColumnIndex("expiry_date"));
			String details = cursor.getString(cursor.getColumnIndex("details"));
			int multiplier = cursor.getInt(cursor.getColumnIndex("multiplier"));
			BillItem smsSettings = new BillItem(order_id, gateway, product_id, purchase_date, sms_count, used_count,
					expiry_date, details, multiplier);
			items.add(smsSettings);
		}

		cursor.close();
		return items;
	}

	/**
	 * Returns every purchase, expired and used-up ones included, sorted by purchase_date
	 * ascending, the SQL default for ORDER BY.
	 */
	public ArrayList getAllPurchases() {
		ArrayList items = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("sms_purchase_info", null, null, null, null, null, // no
																					// group
																					// by
																					// clause
				"purchase_date");

		while (cursor.moveToNext()) {
			String order_id = cursor.getString(cursor.getColumnIndex("order_id"));
			String gateway = cursor.getString(cursor.getColumnIndex("gateway"));
			String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
			long purchase_date = cursor.getLong(cursor.getColumnIndex("purchase_date"));
			int sms_count = cursor.getInt(cursor.getColumnIndex("sms_count"));
			int used_count = cursor.getInt(cursor.getColumnIndex("used_count"));
			long expiry_date = cursor.getLong(cursor.getColumnIndex("expiry_date"));
			String details = cursor.getString(cursor.getColumnIndex("details"));
			int multiplier = cursor.getInt(cursor.getColumnIndex("multiplier"));
			BillItem smsSettings = new BillItem(order_id, gateway, product_id, purchase_date, sms_count, used_count,
					expiry_date, details, multiplier);
			items.add(smsSettings);
		}

		cursor.close();
		return items;
	}
	/**
	 * Rows are ordered by purchase_date and only the first is read, so the earliest purchase of
	 * the product is returned; null when no row matches.
	 */
	public BillItem findByProductId(String id) {
		BillItem smsSettings = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String selection = "product_id = ?";
		Cursor cursor = db.query("sms_purchase_info", null, selection, new String[] { id }, null, null,
				"purchase_date");

		if (cursor.moveToNext()) {
			String order_id = cursor.getString(cursor.getColumnIndex("order_id"));
			String gateway = cursor.getString(cursor.getColumnIndex("gateway"));
			String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
			long purchase_date = cursor.getLong(cursor.getColumnIndex("purchase_date"));
			int sms_count = cursor.getInt(cursor.getColumnIndex("sms_count"));
			int used_count = cursor.getInt(cursor.getColumnIndex("used_count"));
			long expiry_date = cursor.getLong(cursor.getColumnIndex("expiry_date"));
			String details = cursor.getString(cursor.getColumnIndex("details"));
			int multiplier = cursor.getInt(cursor.getColumnIndex("multiplier"));
			smsSettings = new BillItem(order_id, gateway, product_id, purchase_date, sms_count, used_count, expiry_date,
					details, multiplier);
		}

		cursor.close();
		return smsSettings;
	}
	/**
	 * Deletes every purchase row, with no filter.
	 */
	public void clearAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete("sms_purchase_info", null, null);
	}
}
