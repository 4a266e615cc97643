package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, in the default SharedPreferences that the preference screens also write.
 */
public class SettingsStore {
    private static SettingsStore instance;
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Stores each setting of the object (key: value) under its own type; a whole number the app keeps as a long stays one. */
    public void updateFromJson(JSONObject settings) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> kept = prefs.getAll();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer && !(kept.get(key) instanceof Long)) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Integer || value instanceof Long) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else if (value == JSONObject.NULL) {
                editor.remove(key);
            } else {
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
    }

    /** The setting holding each setting's value as the server last took it (a JSON object). */
    private static final String SYNCED_KEY = "settings_synced_values";

    /** The settings changed since the server last took them (name: value). */
    public JSONObject getPendingSettings() {
        JSONObject pending = new JSONObject();
        JSONObject synced = syncedValues();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // the dates kept as longs are this device's own sync dates (settings, deletions), not settings
            if (SYNCED_KEY.equals(entry.getKey()) || value instanceof Set || value instanceof Long
                    || String.valueOf(value).equals(synced.optString(entry.getKey(), null))) {
                continue;
            }
            try {
                pending.put(entry.getKey(), value);
            } catch (JSONException e) {
                // a value JSON can't hold (NaN) is not sent
            }
        }
        return pending;
    }

    /** Status 1: the server has taken these settings as they are; any other status makes them pending again. */
    public void updateSettingsStatus(JSONObject settings, int status) {
        JSONObject synced = syncedValues();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                synced.put(key, status == 1 ? String.valueOf(settings.get(key)) : null);
            } catch (JSONException e) {
                synced.remove(key);
            }
        }
        prefs.edit().putString(SYNCED_KEY, synced.toString()).apply();
    }

    /** A full sync is running (1) or not (0). */
    public void setSyncInProgress(String key, int state) {
        putInt(key, state);
    }

    private JSONObject syncedValues() {
        try {
            return new JSONObject(prefs.getString(SYNCED_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Hears of a setting it was added for being changed. */
    public interface PreferenceChangeListener {
        void onPreferenceChanged(String key);
    }

    /** listener, key, handler for each listener added. */
    private final java.util.ArrayList<Object[]> listeners = new java.util.ArrayList<>();
    /** Kept here: SharedPreferences holds its change listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeDispatcher = (preferences, key) -> {
        synchronized (listeners) {
            for (final Object[] entry : listeners) {
                if (entry[1].equals(key)) {
                    PreferenceChangeListener listener = (PreferenceChangeListener) entry[0];
                    ((android.os.Handler) entry[2]).post(() -> listener.onPreferenceChanged(key));
                }
            }
        }
    };

    /** Calls the listener on the handler's thread whenever the setting under key changes. */
    public void addListener(PreferenceChangeListener listener, String key, android.os.Handler handler) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                prefs.registerOnSharedPreferenceChangeListener(changeDispatcher);
            }
            listeners.add(new Object[]{listener, key, handler});
        }
    }

    public void removeListener(PreferenceChangeListener listener) {
        synchronized (listeners) {
            for (java.util.Iterator<Object[]> it = listeners.iterator(); it.hasNext(); ) {
                if (it.next()[0] == listener) {
                    it.remove();
                }
            }
        }
    }
}
