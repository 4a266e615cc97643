package analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Event log of the app's screens. No analytics service is reached: events go to the system log.
 */
public class Analytics {
    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String name, HashMap<String, String> data) {
        Log.i("Analytics", name + " " + data);
    }
}
