package remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.NotificationManagerService;

import java.util.HashMap;

import org.json.JSONArray;

import app.storage.SettingsStore;

/**
 * Asks the server whether this version of the app must be upgraded (checkversion) and keeps the
 * answer in the "app needs upgrade" setting that every server call checks.
 */
public class VersionChecker {
    private final Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    public boolean checkVersion() {
        long versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // an unknown package counts as version 0
        }
        HashMap<String, String> fields = new HashMap<>();
        fields.put("versioncode", String.valueOf(versionCode));
        JSONArray rows = ServerCall.post(context, "checkversion", fields, false);
        if (rows == null || rows.optJSONObject(0) == null) {
            return false;
        }
        boolean upgrade = rows.optJSONObject(0).optBoolean("upgrade");
        SettingsStore.getInstance(context).putBoolean(context.getString(R.string.notify_force_update), upgrade);
        if (upgrade) {
            // NotificationManagerService tells the user to upgrade (the "must upgrade" setting is this one)
            context.startService(new Intent(context, NotificationManagerService.class)
                    .putExtra("type", context.getString(R.string.version_expiry)));
        }
        return true;
    }
}
