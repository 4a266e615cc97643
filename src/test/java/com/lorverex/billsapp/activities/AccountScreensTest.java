/*
 * Drives the feedback and mobile verification screens against the test backend with a signed-in
 * company. These screens answer from worker threads, so every check after a click goes through
 * await, which keeps idling the main looper. Feedback is refused when empty and stored once when
 * sent. A wrong verification code is refused. The right one saves the number on the local admin
 * company and the backend user, and reports through a ResultReceiver.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorverex.billsapp.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.account.CompanyStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Context context;
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
    }

    /** Runs the main looper until the condition holds (the screens' tasks answer from worker threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, so at least five seconds; the final
        // assert fails the test instead of letting it hang.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void feedbackGoesToTheServerAndAnEmptyOneIsRefused() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(R.id.content);
        View send = activity.findViewById(R.id.action);

        // Sending with empty content sets the txt_feedback_words error on the field and leaves the
        // screen open.
        send.performClick();
        assertEquals(activity.getString(R.string.txt_feedback_words), String.valueOf(content.getError()));
        assertFalse(activity.isFinishing());

        content.setText("Bills are quick to make");
        send.performClick();
        await(activity::isFinishing);
        // Feedback rows are stored under the company token; the first row is the one just sent.
        JSONObject sent = Backend.server().data().rows(company.token, "feedback").get(0);
        assertEquals("Bills are quick to make", sent.getString("content"));
        // The type is Suggestion even though none was chosen on the screen.
        assertEquals("Suggestion", sent.getString("type"));
        assertEquals(activity.getString(R.string.txt_feedback_toast_1), ShadowToast.getTextOfLatestToast());
        // Exactly one row exists, so the text was sent only once.
        assertEquals(1, Backend.server().data().rows(company.token, "feedback").size());
    }

    @Test
    public void mobileNumberIsVerifiedByCodeAndAWrongCodeIsRefused() throws Exception {
        final Bundle told = new Bundle();
        // The receiver is passed under the activity's RECEIVER key; it copies the result code into
        // the bundle under code.
        Intent intent = new Intent(context, MobileVerificationActivity.class).putExtra(
                "com.lorverex.billsapp.activities.MobileVerificationActivity.RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        told.putInt("code", resultCode);
                    }
                });
        MobileVerificationActivity activity = Robolectric.buildActivity(MobileVerificationActivity.class, intent).setup().get();
        EditText mobile = activity.findViewById(R.id.mobile);
        EditText otp = activity.findViewById(R.id.otp);
        Button action = activity.findViewById(R.id.otp_action);

        mobile.setText("9876543210");
        // The action button is enabled once the ten-digit number is typed.
        assertTrue(action.isEnabled());
        action.performClick();
        String verifyLabel = activity.getString(R.string.txt_btn_verify_otp);
        // The label switching to the verify text marks that a code was requested and the OTP field
        // was shown.
        await(() -> verifyLabel.contentEquals(action.getText()));
        assertEquals(View.VISIBLE, otp.getVisibility());
        // The backend keys the code by the number prefixed with +91-; the test reads the code from
        // there.
        String code = Backend.server().data().get(company.token, "otp", "+91-9876543210").getString("otp");

        // Whichever of 111111 and 222222 differs from the real code is entered, so this code is
        // always wrong.
        otp.setText("111111".equals(code) ? "222222" : "111111");
        action.performClick();
        // A refused code clears the OTP field, which is what the wait looks for.
        await(() -> otp.getText().length() == 0);
        assertEquals(activity.getString(R.string.txt_otp_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(verifyLabel, action.getText().toString());
        // The failed attempt leaves the admin company's telephone unset.
        assertNull(CompanyStore.getInstance(context).getAdminCompany().getTelephone());

        otp.setText(code);
        action.performClick();
        await(activity::isFinishing);
        // A successful verification reports result code 3 to the receiver.
        assertEquals(3, told.getInt("code"));
        assertEquals("+91-9876543210", CompanyStore.getInstance(context).getAdminCompany().getTelephone());
        // The company returned at sign-in reflects the backend user's new telephone.
        assertEquals("+91-9876543210", company.user.telephone);

        // the next visit shows the verified number, locked, with the change button
        MobileVerificationActivity again = Robolectric.buildActivity(MobileVerificationActivity.class).setup().get();
        EditText shown = again.findViewById(R.id.mobile);
        // The number is shown without the +91- prefix it is stored with.
        assertEquals("9876543210", shown.getText().toString());
        assertFalse(shown.isEnabled());
        assertEquals(again.getString(R.string.txt_btn_mobile_update), ((Button) again.findViewById(R.id.otp_action)).getText().toString());
    }
}
