package app.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lorverex.billsapp.R;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;

    /** Large and extra-large screens (tablets) get the wider dialogs. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether this build offers taxes on bills (a build resource, R.bool.tax_enabled). */
    public static boolean isTaxEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.tax_enabled);
    }
}
