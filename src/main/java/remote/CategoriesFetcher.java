/*
 * Posts getcategories with no fields and adds the name from each returned row to the category
 * store. Rows that are not objects, or whose name is empty or missing, are passed over. The result
 * is false only when the call itself gives null.
 */
package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;

import app.storage.CategoryRepository;

/**
 * Brings the catalogue's product categories from the server (getcategories).
 */
public class CategoriesFetcher {
    private final Context context;

    public CategoriesFetcher(Context context) {
        this.context = context;
    }

    public boolean fetchCategories() {
        JSONArray rows = ServerCall.post(context, "getcategories", new HashMap<>());
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.length(); i++) {
            String name = rows.optJSONObject(i) != null ? rows.optJSONObject(i).optString("name") : "";
            if (!name.isEmpty()) {
                CategoryRepository.getInstance(context).addCategory(name);
            }
        }
        return true;
    }
}
