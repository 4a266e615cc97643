/*
 * Tests the company picker against the test backend. setUp resets singletons, starts providers
 * through Screens and signs in an admin company. open builds the screen and waits for the list to
 * reach the expected count; click presses a dialog button and idles the main looper so its
 * listener runs. The tests cover switching to a second company, where the stored selection
 * changes, an alarm targets LoginActivity and a fresh LoginActivity goes on to HomeActivity. They
 * also cover the subscribe prompt and add-company gate of an unpaid account, and renaming by long
 * press.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.account.CompanyStore;
import app.remote.SubscriptionSyncTask;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.NoExit;
import testsupport.Screens;
import testsupport.Singletons;

/** Companies: the list from the stand-in, switching, adding (licence-gated) and renaming. */
@RunWith(RobolectricTestRunner.class)
public class SelectCompanyActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private Store.Company admin;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.startProviders();
        // admin is the signed-in company; its user is checked for children, and its name is
        // checked after renaming.
        admin = Backend.signIn(ctx);
    }

    /** The screen once the stand-in's list of companies is in. */
    private SelectCompanyActivity open(int companies) throws Exception {
        SelectCompanyActivity activity = Robolectric.buildActivity(SelectCompanyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.company_list);
        // The assert after the wait makes a wait that ends at another count fail here, showing
        // both counts.
        Screens.waitFor(() -> list.getCount() == companies);
        assertEquals(companies, list.getCount());
        return activity;
    }

    private static AlertDialog latest() {
        // Each new dialog becomes the latest, so callers read it right after the step that opens
        // it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A dialog's button: its listener runs from the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // The listener is posted rather than run by performClick, so the looper is idled before
        // anything is checked.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCompanyOfTheListIsSwitchedToAndTheAppStartsAgainIntoHome() throws Exception {
        // a subscribed account (only a test makes it so): the screen does not ask to subscribe
        SettingsStore.getInstance(ctx).putBoolean(ctx.getString(R.string.pref_key_subscribed), true);
        // createChild adds a second company under the admin's user, so the list holds two rows
        // with it at position 1.
        Store.Company second = Backend.server().data().createChild(admin.user, "Second shop");
        SelectCompanyActivity activity = open(2);
        ListView list = activity.findViewById(R.id.company_list);
        assertEquals("Second shop", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        // The dialog from the item click is confirmed; the restart dialog appears later, so its
        // title is waited for.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        String restartTitle = ctx.getString(R.string.company_restart_title);
        Screens.waitFor(() -> restartTitle.equals(shadowOf(latest()).getTitle().toString()));
        AlertDialog restart = latest();
        // The restart button is pressed inside NoExit.exits, which the test expects to return
        // true.
        assertTrue(NoExit.exits(() -> click(restart, DialogInterface.BUTTON_POSITIVE)));

        // Both the public token and the token of the selected company must now be the second
        // company's.
        assertEquals(second.pubtoken, CompanyStore.getInstance(ctx).getSelectedCompany().getPubtoken());
        assertEquals(second.token, CompanyStore.getInstance(ctx).getSelectedCompany().getToken());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm's PendingIntent must target LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // the new process starts at the launcher, which goes on into Home with the other company
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling for 1500 ms lets LoginActivity's delayed steps run before its next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidTheScreenAsksToSubscribeAndAddingACompanyShowsTheGate() throws Exception {
        // A subscription sync with the subscribed flag never set must return true and leave the
        // screen asking to subscribe.
        assertTrue(new SubscriptionSyncTask(ctx).sync(false));
        SelectCompanyActivity activity = open(1);
        AlertDialog nag = latest();
        assertEquals(ctx.getString(R.string.sub_no_history), shadowOf(nag).getMessage().toString());
        // The negative button on the subscribe prompt closes the screen.
        click(nag, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Reopened, the prompt shows again; it is dismissed so the add button can be pressed.
        activity = open(1);
        latest().dismiss();
        activity.findViewById(R.id.fabadd).performClick();
        AlertDialog gate = latest();
        assertEquals(ctx.getString(R.string.sub_err_body_multistore), shadowOf(gate).getMessage().toString());
        // The gate's positive button must open the subscription list, and the admin's user must
        // still have no child company.
        click(gate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ViewSubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, admin.user.children.size());
    }

    @Test
    public void aLongPressRenamesTheCompanyOnTheServer() throws Exception {
        SettingsStore.getInstance(ctx).putBoolean(ctx.getString(R.string.pref_key_subscribed), true);
        SelectCompanyActivity activity = open(1);
        ListView list = activity.findViewById(R.id.company_list);
        View row = list.getAdapter().getView(0, null, list);
        // The long-click listener is called directly, with a row view built by the adapter for
        // position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.action_rename_company).performClick();
        AlertDialog rename = latest();
        ((EditText) rename.findViewById(R.id.name)).setText("Corner Store");
        // Clicking the rename action in the context dialog makes the rename dialog the latest one.
        click(rename, DialogInterface.BUTTON_POSITIVE);

        CompanyStore companies = CompanyStore.getInstance(ctx);
        // The new name must reach the stored selected company, the server record (admin.name) and
        // the list's first row; each async step is waited for.
        Screens.waitFor(() -> "Corner Store".equals(companies.getSelectedCompany().getCompanyName()));
        assertEquals("Corner Store", admin.name);
        assertEquals("Corner Store", CompanyStore.getInstance(ctx).getSelectedCompany().getCompanyName());
        Screens.waitFor(() -> "Corner Store".equals(list.getItemAtPosition(0)));
        assertEquals("Corner Store", list.getItemAtPosition(0));
    }
}
