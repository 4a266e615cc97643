/*
 * Reads user details through the shared DatabaseHelper: mail and name come from the user_info row
 * whose _id equals the username, and a mobile number is resolved from a session token by joining
 * the master table with itself.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorverex.billsapp.models.UserInfo;

public class UserInfoStore {

	private DatabaseHelper dbHelper;

	private static UserInfoStore instance;

	private UserInfoStore(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	public static synchronized UserInfoStore getInstance(Context appContext) {
		if (instance == null) {
			instance = new UserInfoStore(appContext.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the mail column of the matching row, or null when no row has this _id.
	 */
	public String getMail(String username) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String selection = "_id = ?";
		String cols[] = { "mail" };
		Cursor cursor = db.query("user_info", cols, selection, new String[] { username }, null, null, null);

		String email = null;
		if (cursor.moveToNext()) {
			int mailColumnIndex = cursor.getColumnIndex("mail");
			email = cursor.getString(mailColumnIndex);
		}

		cursor.close();
		return email;
	}

	/**
	 * Same lookup as getMail but reading the name column; null when absent.
	 */
	public String getName(String username) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String selection = "_id = ?";
		String cols[] = { "name" };
		Cursor cursor = db.query("user_info", cols, selection, new String[] { username }, null, null, null);

		String name = null;
		if (cursor.moveToNext()) {
			int nameColumnIndex = cursor.getColumnIndex("name");
			name = cursor.getString(nameColumnIndex);
		}

		cursor.close();
		return name;
	}

	/**
	 * The user of a session token: its verified mobile, kept in master as the telephone of the
	 * account's admin company (CompanyStore.updateUserTelephone). An unknown token gives a user
	 * without a mobile.
	 */
	public UserInfo getUser(String token) {
		// The row holding this token plays the company, and the row whose pubtoken equals its
		// parent_pubtoken plays the admin; String.valueOf binds a null token as the text "null".
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT admin.telephone FROM master company"
				+ " JOIN master admin ON admin.pubtoken = company.parent_pubtoken WHERE company.token = ?",
				new String[] { String.valueOf(token) });
		String mobile = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		return new UserInfo(mobile);
	}
}
