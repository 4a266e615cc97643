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
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.LineItem;
import app.invoice.Message2;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.FacebookGraph;
import testsupport.Screens;
import testsupport.Singletons;

/** The sign-in screen: Facebook sign-in, the sample invoice, a later start, the upgrade steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookGraph.class, instrumentedPackages = "com.facebook")
public class LoginActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String started(LoginActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void facebookSignInGoesToVerifyfbAndOpensHome() throws Exception {
        PreferenceStore.getInstance(ctx).putString(ctx.getString(R.string.pref_country_code), "IN");
        LoginActivity activity = start();
        FacebookGraph.me = new JSONObject().put("id", "10001").put("name", "Asha").put("email", "asha@shop.example");
        AccessToken token = new AccessToken("fb-token-asha", ctx.getString(R.string.facebook_app_id), "10001",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("email", "public_profile")), DefaultAudience.FRIENDS, "rerequest",
                ctx.getString(R.string.facebook_app_id), "auth-1");
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY,
                LoginClient.Result.Companion.createTokenResult(request, token));

        // Facebook's login screen answers request 64206, which the screen hands to Facebook's callback
        activity.onActivityResult(64206, Activity.RESULT_OK, result);
        Screens.waitFor(activity::isFinishing);

        Store.User user = Backend.server().data().user("fb-token-asha");
        assertNotNull(user);
        assertEquals("facebook", user.logintype);
        assertEquals(user.adminCompany.token, CompanyStore.getInstance(ctx).getSelectedCompany().getToken());
        assertEquals(HomeActivity.class.getName(), started(activity));
    }

    @Test
    public void theSampleInvoiceTileOpensTheSampleInvoice() {
        LoginActivity activity = start();
        activity.findViewById(R.id.sample_invoice_tile).performClick();
        assertEquals(SampleInvoiceViewer.class.getName(), started(activity));
    }

    @Test
    public void aLaterStartWithAStoredSessionGoesStraightToHome() throws Exception {
        Backend.signIn(ctx);
        LoginActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), started(activity));
    }

    @Test
    public void theStoredCountryIsShownAgainAndKept() {
        PreferenceStore.getInstance(ctx).putString(ctx.getString(R.string.pref_country_code), "IN");
        LoginActivity activity = start();
        assertEquals("India", ((Spinner) activity.findViewById(R.id.country)).getSelectedItem());
        assertEquals("IN", PreferenceStore.getInstance(ctx).getString(ctx.getString(R.string.pref_country_code), null));
    }

    @Test
    public void theUpgradeStepsRunOncePerVersion() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(ctx);
        settings.putInt(ctx.getString(R.string.pref_version_code), 10404);
        LineItem product = new LineItem(new JSONObject().put("itemtoken", "p-1").put("name", "Tea")
                .put("item_desc", "undefined"));
        ProductRepository.getInstance(ctx).saveProducts(new ArrayList<>(Collections.singletonList(product)));

        start();
        Screens.waitFor(() -> ProductRepository.getInstance(ctx).getItem("p-1").getDescription() == null);
        assertNull(ProductRepository.getInstance(ctx).getItem("p-1").getDescription());
        assertEquals(10405, settings.getInt(ctx.getString(R.string.pref_version_code), 0));
        ArrayList<Message2> messages = app.storage.CompanyStore.getInstance(ctx).getMessages();
        assertEquals(1, messages.size());
        assertEquals(ctx.getString(R.string.versions_history, "0.233.0"), messages.get(0).getTitle());

        // the next start of the same version runs none of them again
        start();
        assertEquals(1, app.storage.CompanyStore.getInstance(ctx).getMessages().size());
    }
}
