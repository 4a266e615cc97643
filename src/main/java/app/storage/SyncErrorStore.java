/*
 * Records failed server calls in the syncerror_info table so they can be looked up, counted and
 * cleared later. A record is identified by its api plus token pair: save updates the row with that
 * pair or inserts one, find and delete2 address the same pair, and countByApi counts across all
 * tokens for one api. All access goes through the shared DatabaseHelper, and the single instance
 * comes from a synchronized getInstance.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.invoice.FailureRecord;

import app.util.AppUtils;

public class SyncErrorStore {

	private DatabaseHelper dbHelper;

	private static SyncErrorStore instance;

	private SyncErrorStore(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Synchronized so two threads on first use cannot build two instances; the context from the
	 * first call is the one kept.
	 */
	public static synchronized SyncErrorStore getInstance(Context appContext) {
		if (instance == null) {
			instance = new SyncErrorStore(appContext);
		}
		return instance;
	}

	/**
	 * Writes all five fields; for an existing api and token pair every column, date included, is
	 * overwritten with the new values.
	 */
	public boolean save(FailureRecord failureRecord) {
		boolean success = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("api", failureRecord.getApi());
		values.put("args", failureRecord.getArgs());
		values.put("token", failureRecord.getToken());
		values.put("error_code", failureRecord.getErrorCode());
		values.put("date", failureRecord.getDate());

		// see if it is an existing info
		Cursor cursor = db.query("syncerror_info", null, "api = ? AND token = ?", new String[] { failureRecord.getApi(),
				failureRecord.getToken() }, null, null, null);
		if (cursor.moveToNext()) {
			if (AppUtils.DEBUG) {
				Log.d("SyncErrorInfo", "sync error is already exist, updating it");
			}
			int affectedRows = db.update("syncerror_info", values, "api = ? AND token = ?", new String[] {
					failureRecord.getApi(), failureRecord.getToken() });
			if (affectedRows <= 0) {
				Log.e("SyncErrorInfo", "Unable to update sync error");
			}
			else {
				if (AppUtils.DEBUG) {
					Log.d("SyncErrorInfo", "sync error is updated");
				}
				success = true;
			}
		}
		else {
			long rowID = db.insert("syncerror_info", "null", values);
			if (rowID > 0) {
				if (AppUtils.DEBUG) {
					Log.d("SyncErrorInfo", "sync error is inserted to the table");
				}
			}
			else {
				Log.e("SyncErrorInfo", "Error in inserting sync error");
				success = false;
			}
		}

		cursor.close();

		return success;
	}

	/**
	 * Removes every row with this api and token pair; true when at least one row went, false and
	 * an error log when none matched.
	 */
	public boolean delete2(String api, String token) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int affectedRows = db.delete("syncerror_info", "api = ? AND token = ?", new String[] { api, token });
		if (affectedRows > 0) {
			if (AppUtils.DEBUG) {
				Log.d("SyncErrorInfo", "sync error deleted successfully");
			}
			return true;
		}
		else {
			Log.e("SyncErrorInfo", "Error to delete sync error");
			return false;
		}
	}

	/**
	 * Returns the first row for the pair with every column read as text, or null when the pair is
	 * unknown.
	 */
	public FailureRecord find(String api, String token) {
		FailureRecord errInfo = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("syncerror_info", null, "api = ? AND token = ?", new String[] { api, token }, null,
				null, null);

		if (cursor.moveToNext()) {
			int apiColumnIndex = cursor.getColumnIndex("api");
			String apiStr = cursor.getString(apiColumnIndex);
			int argsColumnIndex = cursor.getColumnIndex("args");
			String argsStr = cursor.getString(argsColumnIndex);
			int tokenColumnIndex = cursor.getColumnIndex("token");
			String tokenStr = cursor.getString(tokenColumnIndex);
			int errorCodeColumnIndex = cursor.getColumnIndex("error_code");
			String errorCodeStr = cursor.getString(errorCodeColumnIndex);
			int dateColumnIndex = cursor.getColumnIndex("date");
			String dateStr = cursor.getString(dateColumnIndex);
			errInfo = new FailureRecord(apiStr, argsStr, tokenStr, errorCodeStr, dateStr);
		}

		cursor.close();
		return errInfo;
	}

	/**
	 * Counts rows for one api across all tokens using the cursor's row count; 0 when none match.
	 */
	public int countByApi(String api) {
		int errCount = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("syncerror_info", null, "api = ?", new String[] { api }, null, null, null);
		errCount = cursor.getCount();
		cursor.close();

		return errCount;
	}
}
