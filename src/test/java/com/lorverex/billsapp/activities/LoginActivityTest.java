/*
 * Exercises the sign-in screen against the test backend. Each test resets singletons, starts
 * providers and brings up the server, and the class releases the server once all tests have run.
 * start() builds the activity and moves the main looper past the splash, and started() reads the
 * class of the next screen launched. The tests cover Facebook sign-in, with its token result built
 * by reflection, and a Google sign-in followed through Home, Settings, the company list, the
 * profile editor and the poster page. They also cover the sample invoice tile, a stored session, a
 * stored country and the once-per-version upgrade steps.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.preference.PreferenceFragmentCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.LineItem;
import app.invoice.CompanyMessage;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.FacebookGraph;
import testsupport.Jobs;
import testsupport.Orders;
import testsupport.Pages;
import testsupport.Screens;
import testsupport.Singletons;

/** The sign-in screen: Facebook and Google sign-in, the sample invoice, a later start, the upgrade steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FacebookGraph.class, Jobs.class, Pages.class}, instrumentedPackages = "com.facebook")
public class LoginActivityTest {
    // The stores below are all fetched from this one application context.
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before providers start, so the providers and the server see fresh
        // state.
        Singletons.reset();
        Screens.startProviders();
        Backend.server();
    }

    /** Its own Robolectric configuration, so its own sandbox and stand-in. */
    @AfterClass
    public static void release() {
        Backend.release();
    }

    /** The screen after its splash. */
    private LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // idleFor moves Robolectric's paused clock on by 1.5 s and runs every task posted to be
        // due by then. A longer delay would stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones, and throws NoSuchFieldException otherwise.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String started(LoginActivity activity) {
        // getNextStartedActivity takes the recorded intent off the queue, so each call reads a
        // different launch.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void facebookSignInGoesToVerifyfbAndOpensHome() throws Exception {
        // Storing the country code before start means the screen opens with it already chosen.
        PreferenceStore.getInstance(ctx).putString(ctx.getString(R.string.pref_country_code), "IN");
        LoginActivity activity = start();
        // This is the profile the FacebookGraph shadow answers with. Its id matches the user id
        // 10001 given to the token below.
        FacebookGraph.me = new JSONObject().put("id", "10001").put("name", "Asha").put("email", "asha@shop.example");
        // the real Facebook button starts Facebook's login screen for request 64206
        activity.findViewById(R.id.facebook_login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(64206, login.requestCode);

        // which answers the request it was started with by a token
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-asha", ctx.getString(R.string.facebook_app_id), "10001",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        // getDeclaredMethod with setAccessible lets the test call this factory whatever its
        // access. invoke is passed null because it is called as a static method.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        Screens.waitFor(activity::isFinishing);

        // The server's user is looked up by the token string the screen sent.
        Store.User user = Backend.server().data().user("fb-token-asha");
        assertNotNull(user);
        assertEquals("facebook", user.logintype);
        // The selected company must be the one the server made as this user's admin company.
        assertEquals(user.adminCompany.token, CompanyStore.getInstance(ctx).getSelectedCompany().getToken());
        assertEquals("Facebook n-asha", CompanyStore.getInstance(ctx).getSelectedCompany().getCompanyName());
        assertEquals(HomeActivity.class.getName(), started(activity));
    }

    /** From the launcher: India chosen, a new Google account signed in, Home's first sync. */
    @Test
    public void aNewGoogleAccountWithIndiaGetsItsCountryItsNameAndItsFirstProfile() throws Exception {
        LoginActivity login = start();
        Spinner country = login.findViewById(R.id.country);
        // Every item is checked and India is selected where it matches. idle then lets the
        // selection listener run.
        for (int i = 0; i < country.getCount(); i++) {
            if ("India".equals(country.getItemAtPosition(i))) {
                country.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                Screens.googleSignIn("meera@shop.example"));
        Screens.waitFor(login::isFinishing);
        // Home is built from the intent the finished sign-in screen launched, so it gets the same
        // extras.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        // The assert requires the queued jobs run for ALL to report true.
        assertTrue(Orders.runQueued("ALL"));

        // the country chosen: Settings offers UPI and card login, the plans entry opens Razorpay's screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Settings hub is the preference fragment placed in android.R.id.content.
        PreferenceFragmentCompat hub = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertNotNull(hub.findPreference("upi"));
        assertNotNull(hub.findPreference("mswipe_login"));
        hub.findPreference("subscriptions").performClick();
        assertEquals(ViewSubscriptionsRazorPayActivity.class.getName(), shadowOf(settings).getNextStartedActivity()
                .getComponent().getClassName());

        // the account's name: Home's subtitle opens the company list, which names the company
        home.findViewById(R.id.toolbar).performClick();
        SelectCompanyActivity companies = Robolectric.buildActivity(SelectCompanyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = companies.findViewById(R.id.company_list);
        Screens.waitFor(() -> list.getCount() == 1);
        // The expected company name is the part of the signed-in email before the at sign.
        assertEquals("meera", list.getItemAtPosition(0));

        // the first profile, current: the profiles entry opens its editor, the poster names the firm
        hub.findPreference("profiles").performClick();
        ViewProfileActivity profiles = Robolectric.buildActivity(ViewProfileActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        CreateProfileActivity editor = Robolectric.buildActivity(CreateProfileActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup().get();
        assertEquals("meera", ((EditText) editor.findViewById(R.id.profile_edit_business_name)).getText().toString());
        // The editor opens on the profile stored as current.
        assertEquals(editor.getIntent().getStringExtra("profile_token"),
                SettingsStore.getInstance(ctx).getString(ctx.getString(R.string.current_profile), null));
        CataloguePromoteActivity poster = Robolectric.buildActivity(CataloguePromoteActivity.class).setup().get();
        WebView page = poster.findViewById(R.id.wvStaticCatalogue);
        // The shadow WebView loads nothing, so onPageFinished is called by hand with the last URL,
        // then the looper is idled.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // The page's setContent call carries JSON whose firmname is the account name.
        assertEquals("meera", new JSONObject(Pages.lastCall("setContent")).getString("firmname"));
    }

    @Test
    public void theSampleInvoiceTileOpensTheSampleInvoice() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sample_invoice_tile).performClick();
        assertEquals(SampleInvoiceViewer.class.getName(), started(activity));
    }

    @Test
    public void aLaterStartWithAStoredSessionGoesStraightToHome() throws Exception {
        // A stored session skips sign-in: the screen finishes at once and starts Home.
        Backend.signIn(ctx);
        LoginActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), started(activity));
        // each start is counted for Home's review prompt
        start();
        // Two starts in this test give a launch count of 2.
        assertEquals(2, SettingsStore.getInstance(ctx).getInt(ctx.getString(R.string.key_app_launch_count), 0));
    }

    @Test
    public void theStoredCountryIsShownAgainAndKept() {
        PreferenceStore.getInstance(ctx).putString(ctx.getString(R.string.pref_country_code), "IN");
        LoginActivity activity = start();
        // The spinner shows the stored country's name, and the stored code is left unchanged.
        assertEquals("India", ((Spinner) activity.findViewById(R.id.country)).getSelectedItem());
        assertEquals("IN", PreferenceStore.getInstance(ctx).getString(ctx.getString(R.string.pref_country_code), null));
    }

    @Test
    public void theUpgradeStepsRunOncePerVersion() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(ctx);
        // A stored version code of 10404 makes this start run the upgrade steps.
        settings.putInt(ctx.getString(R.string.pref_version_code), 10404);
        // The literal text undefined as the description is what the upgrade clears to null.
        LineItem product = new LineItem(new JSONObject().put("itemtoken", "p-1").put("name", "Tea")
                .put("item_desc", "undefined"));
        ProductRepository.getInstance(ctx).saveProducts(new ArrayList<>(Collections.singletonList(product)));

        start();
        // The clearing happens off the main thread, so the test waits for it.
        Screens.waitFor(() -> ProductRepository.getInstance(ctx).getItem("p-1").getDescription() == null);
        assertNull(ProductRepository.getInstance(ctx).getItem("p-1").getDescription());
        // After the upgrade the stored version is 10405.
        assertEquals(10405, settings.getInt(ctx.getString(R.string.pref_version_code), 0));
        ArrayList<CompanyMessage> messages = app.storage.CompanyMessageStore.getInstance(ctx).getMessages();
        assertEquals(1, messages.size());
        // A single company message is added, titled with the version history string for 0.233.0.
        assertEquals(ctx.getString(R.string.versions_history, "0.233.0"), messages.get(0).getTitle());

        // the next start of the same version runs none of them again
        start();
        // Starting again at the same version leaves exactly one message.
        assertEquals(1, app.storage.CompanyMessageStore.getInstance(ctx).getMessages().size());
    }
}
