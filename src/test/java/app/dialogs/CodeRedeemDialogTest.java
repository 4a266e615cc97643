/*
 * Checks the settings phone dialog from typing to storage. With country "IN", a typed number is
 * shown and sent in full international form, stored on the signed-in company and locally, and used
 * to pre-fill the next dialog. Cancelling while the request is in flight must not crash any
 * thread. Empty or too-short input is refused with a toast and nothing is sent. Every test starts
 * from reset singletons and a fresh sign-in, so no number carries over between tests.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

/** The phone dialog of the settings screen registers the account's number on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CodeRedeemDialogTest {
    private Context context;
    private Store.Company company;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        // Clears shared singleton state so each test starts with no stored telephone; the null
        // checks in the last test depend on this.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        // Country "IN" is what turns "98765 43210" into "+919876543210": the +91 prefix is added
        // and the space is dropped.
        AppUtils.setCountryCode(context, "IN", true);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Draining the main looper lets the fragment transaction commit, so getView is no longer null
     * when it is returned.
     */
    private View show(CodeRedeemDialog dialog) {
        dialog.show(host.getSupportFragmentManager(), "update_telephone");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    @Test
    public void aTypedNumberIsRegisteredInItsFullForm() throws Exception {
        CodeRedeemDialog dialog = new CodeRedeemDialog();
        final Boolean[] result = {null};
        dialog.setResultListener(success -> result[0] = success);
        View view = show(dialog);
        ((EditText) view.findViewById(R.id.dialog_codefield)).setText("98765 43210");
        // The result line already shows the full form after typing alone, before any button is
        // pressed.
        assertEquals(context.getString(R.string.resultsFormat, "+919876543210"),
                ((TextView) view.findViewById(R.id.dialog_resultview)).getText().toString());

        view.findViewById(R.id.dialog_matchbutton).performClick();
        // The answer arrives off the main thread. The loop polls up to 500 times at 10 ms (about 5
        // s) and drains the looper each round so the listener callback can run; result[0] stays
        // null until then.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(result[0]);
        assertEquals("+919876543210", company.user.telephone);
        assertEquals("+919876543210", AppUtils.getUserTelephone(context));
        assertEquals(context.getString(R.string.setSuccess), ShadowToast.getTextOfLatestToast());
        // A successful registration dismisses the dialog by itself.
        assertFalse(dialog.isAdded());

        // next time the dialog starts from the stored number
        View again = show(new CodeRedeemDialog());
        // A brand-new dialog reads the number stored by AppUtils, not anything left in the first
        // dialog.
        assertEquals("+919876543210", ((EditText) again.findViewById(R.id.dialog_codefield)).getText().toString());
    }

    @Test
    public void aDialogCancelledBeforeTheAnswerLeavesTheAppRunning() throws Exception {
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records any uncaught exception from any thread, because a late callback that reaches a
        // dismissed dialog would fail off the test thread. The previous handler is put back in the
        // finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            View view = show(new CodeRedeemDialog());
            ((EditText) view.findViewById(R.id.dialog_codefield)).setText("9876543210");
            view.findViewById(R.id.dialog_matchbutton).performClick();
            // Cancel comes straight after the send, so the answer lands after the dialog has gone.
            view.findViewById(R.id.dialog_cancelbutton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits on the company record rather than the looper. The extra 200 ms and the looper
            // drain then let the late callback run before the test checks that nothing crashed.
            for (int i = 0; i < 500 && company.user.telephone == null; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("+919876543210", company.user.telephone);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anEmptyOrMalformedNumberIsNotSent() throws Exception {
        CodeRedeemDialog dialog = new CodeRedeemDialog();
        View view = show(dialog);
        view.findViewById(R.id.dialog_matchbutton).performClick();
        // An empty field gives the missing-number toast.
        assertEquals(context.getString(R.string.missingCodeMessage), ShadowToast.getTextOfLatestToast());

        ((EditText) view.findViewById(R.id.dialog_codefield)).setText("12345");
        view.findViewById(R.id.dialog_matchbutton).performClick();
        // Five digits are too short and give the invalid-number toast.
        assertEquals(context.getString(R.string.codeInvalidMessage), ShadowToast.getTextOfLatestToast());
        // The pause and drain give any request that had started time to land, so the null checks
        // below show that none was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAdded());
        assertNull(company.user.telephone);
        assertNull(AppUtils.getUserTelephone(context));
    }
}
