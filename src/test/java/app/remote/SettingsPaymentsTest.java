/*
 * Round-trips the account settings and the payment methods through the remote requests for a
 * signed-in session. Settings sent with SetPrefsRequest come back through PrefsFetcher into
 * SettingsStore. Boolean, int and string values each keep their type, and a positive update time
 * is recorded. Payment methods are saved and read by tasks whose callbacks fill single-element
 * arrays. An invalid VPA is refused with a toast.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.invoice.JsonArrayWrapper;
import app.storage.SettingsStore;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class SettingsPaymentsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        Backend.signIn(context);
    }

    @Test
    public void settingsSentAreFetchedBackIntoTheSettings() throws Exception {
        JSONObject prefs = new JSONObject().put("sett_print_logo", true).put("sett_copies", 2).put("sett_footer", "Thanks");
        assertTrue(new SetPrefsRequest(context).setPrefs(prefs));

        // The store instance is taken before the fetch, and the fetched values are read through
        // this same instance.
        SettingsStore settings = SettingsStore.getInstance(context);
        assertTrue(new PrefsFetcher(context).fetchPrefs());
        assertTrue(settings.getBoolean("sett_print_logo", false));
        assertEquals(2, settings.getInt("sett_copies", 0));
        assertEquals("Thanks", settings.getString("sett_footer", null));
        // The update-time key is a string resource; any value above zero passes.
        assertTrue(settings.getLong(context.getString(R.string.p_app_prefs_update_date), 0) > 0);
    }

    @Test
    public void paymentMethodsSetAreReadBackAndAnInvalidVpaIsRefused() throws Exception {
        // Methods are sent as one JSON object keyed by method type, here a single upi entry
        // holding the vpa.
        String methods = new JSONObject().put("upi", new JSONObject().put("vpa", "asha@okbank").put("Name", "Asha"))
                .toString();
        final int[] saved = new int[1];
        Backend.finish(new SetPaymentMethodsTask(context, result -> saved[0] = result).execute(methods));
        // The save callback reports 1 on success; the refused save later reports 0.
        assertEquals(1, saved[0]);

        final JsonArrayWrapper[] read = new JsonArrayWrapper[1];
        Backend.finish(new PaymentMethodsTask(context, (code, paymentMethods) -> read[0] = paymentMethods).execute());
        // The first entry read back has type upi and carries the same vpa that was sent.
        assertEquals("upi", read[0].getType(0));
        assertEquals("asha@okbank", read[0].getObject(0).getString("vpa"));

        String invalid = new JSONObject().put("upi", new JSONObject().put("vpa", "not a vpa")).toString();
        Backend.finish(new SetPaymentMethodsTask(context, result -> saved[0] = result).execute(invalid));
        assertEquals(0, saved[0]);
        // The refusal is shown to the user as the err_invalid_vpa toast text.
        assertEquals(context.getString(R.string.err_invalid_vpa), ShadowToast.getTextOfLatestToast());
    }
}
