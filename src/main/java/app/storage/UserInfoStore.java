package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Read-only lookups in user_info, where the username is matched against the _id column.
 */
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
	 * Returns the stored mail for this username, or null if there is no such row.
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
	 * Returns the stored name for this username, or null if there is no such row.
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
}
