package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.invoice.Category;

/**
 * The product categories of the catalogue, by name, in the "category_info" table.
 */
public class CategoryRepository {
    private static CategoryRepository instance;
    private final DatabaseHelper database;

    private CategoryRepository(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized CategoryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the category unless it is there already. */
    public void addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.getWritableDatabase().insertWithOnConflict("category_info", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The categories, by name. */
    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().query("category_info", new String[]{"name"}, null, null,
                null, null, "name");
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor.getString(0)));
        }
        cursor.close();
        return categories;
    }
}
