package subscription;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's page on Google Play: in the Play Store app, or on the web.
 */
public class RateAppHelper {
    private final Activity activity;

    public RateAppHelper(Activity activity) {
        this.activity = activity;
    }

    public Intent getMarketIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    }

    public Intent getWebIntent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }
}
