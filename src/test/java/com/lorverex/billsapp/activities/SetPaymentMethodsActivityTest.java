/*
 * Drives the UPI payment screen under Robolectric against a backend signed in afresh for each
 * test. Each test opens the screen, waits for its fetch to answer on the main looper, fills fields
 * and clicks save. A save is checked in two places: the default VPA preference in SettingsStore
 * and the "paymentmethods"/"methods" record kept for the company token. Reopening the screen must
 * fill the form back from that record. Tests that recreate the activity check that a fetch, save
 * or retry still lands on the rebuilt instance.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

/** The UPI payment method is saved on the stand-in and shown again from it. */
@RunWith(RobolectricTestRunner.class)
public class SetPaymentMethodsActivityTest {
    private Context context;
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        // company.token keys the backend records that the tests read and seed.
        company = Backend.signIn(context);
    }

    /** Runs the main looper until the condition holds (the screen's tasks answer on it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each pass so posted callbacks run. The final assert turns a timeout into a failure
        // instead of a silent pass.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null expectedToast means the form must fill from saved data (VPA or account non-empty);
     * otherwise the wait is for that exact toast. Resetting toasts first stops an earlier toast
     * from satisfying the wait.
     */
    private SetPaymentMethodsActivity open(String expectedToast) throws InterruptedException {
        ShadowToast.reset();
        SetPaymentMethodsActivity activity = Robolectric.buildActivity(SetPaymentMethodsActivity.class).setup().get();
        // opening fetches what is saved: the form fills, or the toast says there is nothing
        waitFor(() -> expectedToast == null
                ? field(activity, R.id.upi_vpa).length() + field(activity, R.id.upi_account).length() > 0
                : expectedToast.equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    private static String field(SetPaymentMethodsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(SetPaymentMethodsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String defaultVpa() {
        return SettingsStore.getInstance(context).getString(context.getString(R.string.pref_default_vpa), null);
    }

    @Test
    public void theUpiMethodIsSavedAndShownAgain() throws Exception {
        SetPaymentMethodsActivity activity = open("No payment method was found");
        type(activity, R.id.upi_vpa, "asha@okbank");
        type(activity, R.id.upi_name, "Asha Stores");
        activity.findViewById(R.id.SAVE_BTN).performClick();
        // The screen finishes only on a successful save, so this waits for the save's answer.
        waitFor(activity::isFinishing);
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("asha@okbank", defaultVpa());
        // The record's "paymentmethods" field holds a JSON string, so it is parsed a second time
        // to reach "upi"; the name key is stored as "Name" with a capital N.
        JSONObject saved = new JSONObject(Backend.server().data().get(company.token, "paymentmethods", "methods")
                .getString("paymentmethods")).getJSONObject("upi");
        assertEquals("asha@okbank", saved.getString("vpa"));
        assertEquals("Asha Stores", saved.getString("Name"));

        // Passing null waits for the form to fill, which shows the saved record was fetched back.
        SetPaymentMethodsActivity again = open(null);
        assertEquals("asha@okbank", field(again, R.id.upi_vpa));
        assertEquals("Asha Stores", field(again, R.id.upi_name));
    }

    @Test
    public void aBankAccountIsKeptAsItsUpiAddress() throws Exception {
        SetPaymentMethodsActivity activity = open("No payment method was found");
        type(activity, R.id.upi_account, "1234567890");
        type(activity, R.id.upi_ifsc, "SBIN0001234");
        type(activity, R.id.upi_name, "Asha");
        activity.findViewById(R.id.SAVE_BTN).performClick();
        waitFor(activity::isFinishing);
        assertEquals("1234567890@SBIN0001234.ifsc.npci", defaultVpa());

        SetPaymentMethodsActivity again = open(null);
        assertEquals("", field(again, R.id.upi_vpa));
        assertEquals("1234567890", field(again, R.id.upi_account));
        assertEquals("SBIN0001234", field(again, R.id.upi_ifsc));
        assertEquals("Asha", field(again, R.id.upi_name));
    }

    @Test
    public void afterARotationTheTypedMethodIsSaved() throws Exception {
        // recreate() rebuilds the activity before the first fetch is waited on; the fetch's toast
        // still shows, and a save from the new instance still reaches the preference.
        SetPaymentMethodsActivity rotated = Robolectric.buildActivity(SetPaymentMethodsActivity.class).setup()
                .recreate().get();
        waitFor(() -> "No payment method was found".equals(ShadowToast.getTextOfLatestToast()));
        type(rotated, R.id.upi_vpa, "asha@okbank");
        type(rotated, R.id.upi_name, "Asha Stores");
        rotated.findViewById(R.id.SAVE_BTN).performClick();
        waitFor(rotated::isFinishing);
        assertEquals("asha@okbank", defaultVpa());
    }

    @Test
    public void anInvalidAddressIsRefusedAndTheScreenStays() throws Exception {
        SetPaymentMethodsActivity activity = open("No payment method was found");
        type(activity, R.id.upi_vpa, "not an address");
        activity.findViewById(R.id.SAVE_BTN).performClick();
        // A malformed address gives the failure toast, leaves the screen open and stores nothing,
        // neither in the preference nor on the backend.
        waitFor(() -> "Failed to save payment method".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(defaultVpa());
        assertNull(Backend.server().data().get(company.token, "paymentmethods", "methods"));
    }

    @Test
    public void retryFetchesAgainAfterTheScreenIsMadeAgain() throws Exception {
        ShadowToast.reset();
        ActivityController<SetPaymentMethodsActivity> controller =
                Robolectric.buildActivity(SetPaymentMethodsActivity.class).setup();
        waitFor(() -> "No payment method was found".equals(ShadowToast.getTextOfLatestToast()));
        controller.recreate();
        // The rebuilt screen fetches again, so a second "nothing found" toast brings the count
        // since the reset to two. The record is then written straight into backend data, and the
        // retry button must fetch and show it.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        Backend.server().data().put(company.token, "paymentmethods", "methods", new JSONObject().put("paymentmethods",
                new JSONObject().put("upi", new JSONObject().put("vpa", "ravi@okbank").put("Name", "Ravi")).toString()));

        controller.get().findViewById(R.id.upi_retry).performClick();
        waitFor(() -> "ravi@okbank".equals(field(controller.get(), R.id.upi_vpa)));
    }
}
