package subscription;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.activities.ViewSubscriptionsActivity;
import com.lorverex.billsapp.activities.ViewSubscriptionsRazorPayActivity;

import app.util.AppUtils;

/**
 * Opens the plans screen: in India plans are paid through Razorpay, elsewhere through Google Play.
 */
public class SubscriptionLauncher {
    private final Context context;

    public SubscriptionLauncher(Context context) {
        this.context = context;
    }

    public void launch() {
        boolean india = "IN".equalsIgnoreCase(AppUtils.getCountryCode(context, null));
        context.startActivity(new Intent(context,
                india ? ViewSubscriptionsRazorPayActivity.class : ViewSubscriptionsActivity.class));
    }
}
