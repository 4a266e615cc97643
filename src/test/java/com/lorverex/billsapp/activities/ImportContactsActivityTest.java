/*
 * Drives the contact import screen under Robolectric. One test writes the template through the
 * create-file button, appends rows to it, imports them and answers each name conflict, then checks
 * the saved customers. The other checks the subscription prompt shown to an unpaid account.
 * pickFile clicks a button and hands the chosen Uri back as the picker's result. await pumps the
 * main looper and polls a condition. conflict picks out the showing conflict dialog, and answer
 * waits for it and clicks one of its buttons.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.invoice.CustomerInfo;
import app.remote.SubscriptionSyncTask;
import app.storage.CustomerRepository;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

/**
 * The Jobs shadow is installed so the first test can read Jobs.actions() after the import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class ImportContactsActivityTest {
    private Context context;
    /**
     * The same cache file is written by the template button, extended by the test and read back by
     * the import.
     */
    private File file;
    private Uri uri;

    @Before
    public void setUp() {
        // Runs before anything in the test fetches an instance such as CustomerRepository.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        file = new File(context.getCacheDir(), "customers.csv");
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // declared and covers the cache directory.
        uri = FileProvider.getUriForFile(context, "com.lorverex.billsapp.fileprovider", file);
    }

    /** Runs the main looper until the condition holds (the import works on a background thread). */
    private static <T> T await(Callable<T> condition) throws Exception {
        // 500 rounds with a 10 ms sleep give about five seconds before the AssertionError fails
        // the test.
        for (int i = 0; i < 500; i++) {
            // Idling runs work posted to the main thread, including results posted back from the
            // import's background thread.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE ends the wait. A Callable<Boolean> that
            // returns false keeps polling, and a found dialog is returned to the caller.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The file picked for the button's request, as the document picker hands it back. */
    private static void pickFile(ImportContactsActivity activity, int button, Uri file) {
        activity.findViewById(button).performClick();
        // Taking the recorded request lets receiveResult deliver the result under that request's
        // code, with the picked Uri as the intent's data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    private static AlertDialog conflict() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The conflict dialog is told apart from other dialogs by its skip button. Anything else
        // gives null, so await keeps polling.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.conflict_skip_button) != null
                ? (AlertDialog) dialog : null;
    }

    /** Answers the import's conflict question once it is asked. */
    private static void answer(int button) throws Exception {
        AlertDialog dialog = await(ImportContactsActivityTest::conflict);
        Thread.sleep(100); // the import thread waits for the answer
        // Each call answers one conflict. The test calls it once for each conflicting row, in file
        // order.
        dialog.findViewById(button).performClick();
    }

    @Test
    public void writesTheTemplateThenImportsItsRowsWithTheConflictChoices() throws Exception {
        // Two stored customers, with ids asha and ravi, give the imported Asha and Ravi rows a
        // name to conflict with.
        CustomerRepository customers = CustomerRepository.getInstance(context);
        customers.save(new CustomerInfo(null, "asha", "Asha Stores", null, null, null, "+919800000001", null, null, null,
                null, null, 0));
        customers.save(new CustomerInfo(null, "ravi", "Ravi Traders", null, null, null, null, null, null, null, null,
                null, 0));
        // setup() runs the whole launch. The controller is kept so it can later apply the
        // configuration change.
        ActivityController<ImportContactsActivity> screen = Robolectric.buildActivity(ImportContactsActivity.class).setup();
        ImportContactsActivity activity = screen.get();

        pickFile(activity, R.id.create_file_button, uri);
        // Waits for the first posted notification, whose text names the saved file.
        Notification created = await(() -> {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
        });
        assertEquals("customers.csv was saved", created.extras.getString(Notification.EXTRA_TEXT));
        String template = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // split drops trailing empty strings, so a header ending in a newline still counts as one
        // line: the template holds only its header.
        assertEquals(1, template.split("\n").length);

        // Row order sets the answers: Asha's conflict is asked first and gets overwrite, then
        // Ravi's gets rename. The Broken row has fewer fields than the rest.
        Files.write(file.toPath(), (template
                + "Asha Stores,asha,29AAACA1234A1Z5,,,+919811111111,,,asha@example.com,1 New Road,Bengaluru\n"
                + "Ravi Traders,,,,,+919822222222,,,,,\n"
                + "Meena,,,,,+919833333333,,,,,\n"
                + "Broken,row\n").getBytes(StandardCharsets.UTF_8));
        pickFile(activity, R.id.import_button, uri);
        // turned while the import waits on its question, the screen holding the question stays
        await(ImportContactsActivityTest::conflict);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // assertSame passes only if the controller kept the same instance instead of recreating
        // it.
        assertSame(activity, screen.get());
        answer(R.id.conflict_overwrite_button);
        answer(R.id.conflict_rename_button);
        // The result is the latest showing dialog that is not the conflict dialog and has a
        // message view.
        AlertDialog result = await(() -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && conflict() == null
                    && dialog.findViewById(android.R.id.message) != null ? dialog : null;
        });
        // Meena plus the renamed Ravi copy make 2 added, the overwritten Asha makes 1 updated, and
        // the short Broken row makes 1 error.
        assertEquals("Added: 2\nUpdated: 1\nErrors: 1",
                ((TextView) result.findViewById(android.R.id.message)).getText().toString());

        assertEquals("+919811111111", customers.findById("asha").getPhone());
        assertEquals("1 New Road", customers.findById("asha").getAddressLine1());
        assertNotNull(customers.findByName("Ravi Traders(Copy)"));
        assertNotNull(customers.findByName("Meena"));
        assertEquals(null, customers.findByName("Broken"));
        assertTrue(Jobs.actions().contains("SYNC_CUSTOMERS"));
    }

    @Test
    public void unpaidAccountIsAskedToSubscribe() throws Exception {
        Backend.signIn(context);
        // Signing in and syncing the subscription first means the screen opens for an account
        // without a subscription.
        new SubscriptionSyncTask(context).sync(false);
        ImportContactsActivity activity = Robolectric.buildActivity(ImportContactsActivity.class).setup().get();
        // The prompt is shown during setup, so it is the latest dialog straight after it.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.customer_import_not_subscribed_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a screen whose class name contains ViewSubscriptions and
        // leaves the import screen open.
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().contains("ViewSubscriptions"));
        assertFalse(activity.isFinishing());

        // A second instance shows its own prompt, and its negative button finishes that screen.
        ImportContactsActivity again = Robolectric.buildActivity(ImportContactsActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
