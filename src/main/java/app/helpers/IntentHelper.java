package app.helpers;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.R;

/**
 * Intents the home screen starts.
 */
public class IntentHelper {
    private IntentHelper() {
    }

    /** A chooser for sharing the app with someone (the invite text). */
    public static Intent buildShareIntent(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharing_body));
        return Intent.createChooser(share, context.getString(R.string.share_via));
    }
}
