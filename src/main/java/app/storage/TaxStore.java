/*
 * Keeps the tax list in the tax_info table and mirrors it as a JSON array into a settings entry
 * whose key comes from a string resource. Writes go to the table first; after save with updateSP,
 * removeById and setSelected succeed, toJsonArray rereads the whole table through getAll and the
 * text is stored in SettingsStore only when it is under 2048 UTF-8 bytes. importFromJson rebuilds
 * the table from such an array without touching the settings entry.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.invoice.Tax;

import app.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxStore {

	private DatabaseHelper dbHelper;
	private SettingsStore prefsStore;
	/**
	 * Settings key for the JSON mirror, resolved once from resources at construction.
	 */
	private String taxKey;

	private static TaxStore instance;

	public TaxStore(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		prefsStore = SettingsStore.getInstance(context);
		taxKey = context.getString(R.string.pref_useTaxInfo);
	}

	public static synchronized TaxStore getInstance(Context appContext) {
		if (instance == null)
			instance = new TaxStore(appContext.getApplicationContext());
		return instance;
	}

	/**
	 * Serializes the current table rows rather than any caller's list, so the mirror matches the
	 * database at the moment of the call.
	 */
	private JSONArray toJsonArray() {
		ArrayList taxes = getAll();

		JSONArray jsonArray = new JSONArray();

		for (Tax tax : (ArrayList<Tax>) taxes) {
			jsonArray.put(tax.toJson());
		}

		return jsonArray;
	}

	public void add(Tax tax) {
		save(tax, true);
	}

	/**
	 * With an id, a row of the same name is rewritten, and its tax_id becomes the given id because
	 * tax_id is in values. With no id, or no row of that name, a new row is inserted, so repeated
	 * id-less saves add rows that removeDuplicates can later fold.
	 */
	public void save(Tax tax, boolean updateSP) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("tax_name", tax.getName());
		values.put("tax_percentage", tax.getPercentage());
		values.put("tax_type", tax.getType());
		// The boolean is stored as 1 or 0, matching the "1" that getAll tests for.
		values.put("is_selected", tax.isSelected());

		if (tax.getId() != null) {// tax id is given
			values.put("tax_id", tax.getId());

			// see if it is an existing item
			Cursor cursor = db.query("tax_info", null, "tax_name = ?", new String[] { tax.getName() }, null, null, null);
			if (cursor.moveToNext()) {// exist entry for this tax name
				int taxIdColumnIndex = cursor.getColumnIndex("tax_id");
				String taxIdStr = cursor.getString(taxIdColumnIndex);

				// The update targets the stored id found by name, not the given id.
				int affectedRows = db.update("tax_info", values, "tax_id = ?", new String[] { taxIdStr });
				if (affectedRows > 0) {
					cursor.close();
					if (updateSP) {
						String strJsonArray = toJsonArray().toString();
						// A list of 2,100 bytes, for example, is not written, and the previous
						// settings value stays as it was.
						if (strJsonArray.getBytes(StandardCharsets.UTF_8).length < 2048)
							prefsStore.putString(taxKey, strJsonArray);
					}
					return;
				}
				else {
					Log.e("TaxInfo", "Unable to update the tax entry");
					cursor.close();
					return;
				}
			}
			else {// No entry for this tax name
				cursor.close();
				if (AppUtils.DEBUG)
					Log.d("TaxInfo", "Unable to find the tax entry, adding new");
			}
		}

		long rowID = db.insert("tax_info", "null", values);
		if (rowID > 0) {
			if (AppUtils.DEBUG) {
				Log.d("TaxInfo", "Tax entry is inserted successfully");
			}
			if (updateSP) {
				String strJsonArray = toJsonArray().toString();
				if (strJsonArray.getBytes(StandardCharsets.UTF_8).length < 2048)
					prefsStore.putString(taxKey, strJsonArray);
			}
		}
		else {
			Log.e("TaxInfo", "Failed to insert tax entry");
		}
	}

	/**
	 * Keeps, for each group with equal name, percentage and type, only the row with the smallest
	 * tax_id: ids 3 and 7 holding the same three values leave row 3 alone. The settings mirror is
	 * not refreshed here.
	 */
	public void removeDuplicates() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM tax_info WHERE tax_id NOT IN (SELECT  min(tax_id) FROM tax_info GROUP BY tax_name,tax_percentage,tax_type)";
		db.execSQL(sql);
	}

	public ArrayList getAll() {
		ArrayList items = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("tax_info", null, null, null, null, null, // no group by clause
				null);

		while (cursor.moveToNext()) {

			int taxIdColumnIndex = cursor.getColumnIndex("tax_id");
			String taxIdStr = cursor.getString(taxIdColumnIndex);

			int taxNameColumnIndex = cursor.getColumnIndex("tax_name");
			String taxNameStr = cursor.getString(taxNameColumnIndex);

			int taxPercentageColumnIndex = cursor.getColumnIndex("tax_percentage");
			String taxPercentageStr = cursor.getString(taxPercentageColumnIndex);

			int isSelectedColumnIndex = cursor.getColumnIndex("is_selected");
			String isSelectedStr = cursor.getString(isSelectedColumnIndex);
			// Any stored value other than "1" reads as not selected.
			boolean isSelected = isSelectedStr.equals("1");

			int taxTypeColumnIndex = cursor.getColumnIndex("tax_type");
			int taxType = cursor.getInt(taxTypeColumnIndex);

			Tax tax = new Tax(taxIdStr, taxNameStr, taxPercentageStr, isSelected, taxType, null);
			items.add(tax);

			if (cursor.isLast())
				break;
		}

		cursor.close();

		return items;
	}

	public void clearAll() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete("tax_info", null, null);
	}

	/**
	 * After a row is deleted the mirror is refreshed without any updateSP flag, unlike save.
	 */
	public boolean removeById(String taxId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// delete the entry
		int affectedRows = db.delete("tax_info", "tax_id = ?", new String[] { taxId });
		if (affectedRows > 0) {
			if (AppUtils.DEBUG)
				Log.d("TaxInfo", "Removed tax entry from local database");

			String strJsonArray = toJsonArray().toString();
			if (strJsonArray.getBytes(StandardCharsets.UTF_8).length < 2048)
				prefsStore.putString(taxKey, strJsonArray);

			return true;
		}
		else {
			Log.d("TaxInfo", "Failed to remove tax entry from local database");
			return false;
		}
	}

	/**
	 * A null argument changes nothing. Otherwise the table is cleared before parsing, so a
	 * JSONException ends the import with only the rows saved so far.
	 */
	public void importFromJson(String taxTable) {

		if (taxTable != null) {
			clearAll();
			try {
				JSONArray jsonArray = new JSONArray(taxTable);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jobj = jsonArray.getJSONObject(i);
					// The name falls back to real_name when name is absent or JSON null, since
					// isNull is true for both; a null id makes save insert each entry.
					Tax tax = new Tax(null, jobj.isNull("name") ? jobj.getString("real_name") : jobj.getString("name"),
							jobj.getString("percent"), jobj.getBoolean("is_selected"), jobj.getInt("type"),
							null);
					// updateSP is false, so the settings mirror is not rewritten during import.
					save(tax, false);
				}
			} catch (JSONException e1) {
				if (AppUtils.DEBUG)
					e1.printStackTrace();
			}
		}
	}

	/**
	 * Stores the flag as the text "1" or "0" and refreshes the mirror only if a row with this id
	 * changed.
	 */
	public void setSelected(String id, boolean selected) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selected_str = selected ? "1" : "0";
		ContentValues values = new ContentValues();
		values.put("is_selected", selected_str);

		int affectedRows = db.update("tax_info", values, "tax_id = ?", new String[] { id });
		if (affectedRows > 0) {
			if (AppUtils.DEBUG)
				Log.d("TaxInfo", "Tax " + id + " is updated");
			String strJsonArray = toJsonArray().toString();
			if (strJsonArray.getBytes(StandardCharsets.UTF_8).length < 2048)
				prefsStore.putString(taxKey, strJsonArray);
		}
	}
}
