/*
 * Runs the account and session tasks against the fake backend from testsupport and checks what
 * each one leaves on the server and on the device. setUp clears the singletons and gets the server
 * before any test starts, so no state carries over between tests. Most tests sign in through
 * Backend.signIn and start tasks that Backend.finish completes before the assertions run. The
 * tests cover Google and Facebook sign-in, child companies, when a failed call keeps or drops the
 * session, telephone and country-code registration, desktop login codes, feedback and ad messages.
 * LoginScreen stands in for the screen that receives the sign-in and logout results.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Looper;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.CategoryRequest;
import app.invoice.Company;
import app.storage.DatabaseHelper;
import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {
    private Context context;

    /** The screen that starts the sign-in and logout tasks; it hears their results. */
    static class LoginScreen extends ContextWrapper implements GmailRegisterTask.GmailRegisterCallback,
            FacebookRegisterTask.FacebookRegisterCallback, LogoutTask.LogoutListener {
        /**
         * Stays null until a callback runs; all three callbacks write here, so a test reads the
         * code of whichever task it started.
         */
        Integer result;

        LoginScreen(Context base) {
            super(base);
        }

        @Override
        public void onGmailRegisterResult(int resultCode) {
            result = resultCode;
        }

        @Override
        public void onFacebookRegisterResult(int resultCode) {
            result = resultCode;
        }

        @Override
        public void onLogoutResult(int resultCode) {
            result = resultCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting the shared stores first keeps one test's company, token or preferences from
        // leaking into the next.
        Singletons.reset();
        Backend.server();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void googleSignInSavesAndSelectsTheAccountsCompany() throws Exception {
        LoginScreen screen = new LoginScreen(context);
        GmailRegisterTask task = new GmailRegisterTask(screen);
        task.execute("shop@example.com", "google-id-token");
        Backend.finish(task);

        // 0 is the result code these tests expect for a successful sign-in.
        assertEquals(Integer.valueOf(0), screen.result);
        Company selected = CompanyStore.getInstance(context).getSelectedCompany();
        // The fake server keys the user by the e-mail passed to the task, and the selected company
        // must carry that user's admin company token.
        assertEquals(Backend.server().data().user("shop@example.com").adminCompany.token, selected.getToken());
        // The stored session token is the selected company's token.
        assertEquals(selected.getToken(), AppUtils.getToken(context));
    }

    @Test
    public void facebookSignInSavesAndSelectsTheAccountsCompany() throws Exception {
        LoginScreen screen = new LoginScreen(context);
        FacebookRegisterTask task = new FacebookRegisterTask(screen);
        task.execute("facebook-access-token");
        Backend.finish(task);

        assertEquals(Integer.valueOf(0), screen.result);
        // For Facebook the fake server keys the user by the access token itself.
        assertEquals(Backend.server().data().user("facebook-access-token").adminCompany.token,
                AppUtils.getToken(context));
    }

    @Test
    public void childCompanyIsCreatedListedGivenItsTokenAndRenamed() throws Exception {
        Store.Company admin = Backend.signIn(context);
        final String[] created = new String[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompanyCreateTask create = new CompanyCreateTask(activity,
                (status, name, pubtoken, errorCode) -> created[0] = status ? pubtoken : null);
        create.execute("Branch");
        Backend.finish(create);
        // The new branch is the admin user's first child on the server.
        Store.Company child = admin.user.children.get(0);
        assertEquals(child.pubtoken, created[0]);

        Backend.finish(new GetCompanyListTask(context, null).execute());
        // Index 1 of the local child list holds the new branch, which is checked for the server's
        // pubtoken and type 2.
        Company listed = CompanyStore.getInstance(context).getChildCompanies().get(1);
        assertEquals(child.pubtoken, listed.getPubtoken());
        assertEquals(2, listed.getType());
        // The list carries no company token; that comes from the next task, which fetches it by
        // pubtoken.
        assertNull(listed.getToken());

        Backend.finish(new GetCompanyTokenTask(context, null).execute(child.pubtoken));
        assertTrue(CompanyStore.getInstance(context).hasCompany(child.pubtoken));

        // The rename is sent with the child's private token, and the server copy shows the new
        // name.
        Backend.finish(new CompanyUpdater(context, null).execute("Branch Two", child.token));
        assertEquals("Branch Two", child.name);
    }

    @Test
    public void missingAnswerKeepsTheSession() throws Exception {
        Store.Company company = Backend.signIn(context);
        // With the server not answering, fetchPrefs fails but the sign-in token is kept, unlike
        // the refusal case below.
        Backend.offline(() -> assertFalse(new PrefsFetcher(context).fetchPrefs()));
        assertEquals(company.token, AppUtils.getToken(context));
    }

    @Test
    public void sessionRefusedAfterLogoutIsCleared() throws Exception {
        Store.Company company = Backend.signIn(context);
        LoginScreen screen = new LoginScreen(context);
        Backend.finish(new LogoutTask(screen).execute());
        // 1 is the code the logout task reports here.
        assertEquals(Integer.valueOf(1), screen.result);
        // the server closed the session: the next call is refused with 1001
        assertFalse(new PrefsFetcher(context).fetchPrefs());
        // A refused session clears the token and drops the company from the local store.
        assertNull(AppUtils.getToken(context));
        assertFalse(CompanyStore.getInstance(context).hasCompany(company.pubtoken));
    }

    @Test
    public void telephoneAndCountryCodeAreRegistered() throws Exception {
        Store.Company company = Backend.signIn(context);
        // "null" means the registrar reported no message, since String.valueOf turns a null text
        // into that string.
        assertEquals("null", registerTelephone("+91 98450 12345"));
        assertEquals("+91 98450 12345", company.user.telephone);
        assertEquals("+91 98450 12345", CompanyStore.getInstance(context).getAdminCompany().getTelephone());
        // A too-short number is turned down with the app's invalid-telephone message.
        assertEquals(context.getString(R.string.invalid_telephone_number), registerTelephone("12"));

        // The country code is first set on the local company; the request then sends it, and on
        // success it sets the registered flag in preferences.
        CompanyStore.getInstance(context).updateCountryCode(company.pubtoken, "IN");
        assertTrue(new RegisterCountryCodeRequest(context).registerCountryCode());
        assertEquals("IN", company.countrycode);
        assertTrue(PreferenceStore.getInstance(context).getBoolean(
                context.getString(R.string.key_country_code_registered), false));
    }

    /** Answers the message the registrar reports ("null" for none), after it reported. */
    private String registerTelephone(String telephone) throws InterruptedException {
        final String[] message = new String[1];
        // The latch lets the test wait for the registrar's callback; if none arrives within 10
        // seconds, assertTrue fails the test.
        final CountDownLatch done = new CountDownLatch(1);
        new TelephoneRegistrar(context).setTelephone(telephone, (status, text) -> {
            message[0] = String.valueOf(text);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return message[0];
    }

    @Test
    public void desktopLoginCodeIsApproved() throws Exception {
        Store.Company company = Backend.signIn(context);
        final Boolean[] result = new Boolean[1];
        new LoginWithCodeRequest(context, success -> result[0] = success).loginWithCode("fcm-token", 482913);
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, and idles the main looper
        // each round so callbacks posted to it can run; the loop stops as soon as a result is set.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, result[0]);
        // The approved code is recorded on the server under the company's logins.
        assertNotNull(Backend.server().data().get(company.token, "logins", "482913"));
    }

    @Test
    public void feedbackIsSentAndAnAdIsKeptAsACompanyMessage() throws Exception {
        Store.Company company = Backend.signIn(context);
        final Boolean[] sent = new Boolean[1];
        FeedbackSender feedback = new FeedbackSender(context, status -> sent[0] = status);
        // The first argument of the request becomes the feedback's content on the server.
        feedback.execute(new CategoryRequest("Quick billing", "5", "app"));
        Backend.finish(feedback);
        assertEquals(Boolean.TRUE, sent[0]);
        assertEquals("Quick billing", Backend.server().data().rows(company.token, "feedback").get(0).getString("content"));

        // Store.ALL puts the ad where every company can read it, keyed by its token "ad-7".
        Backend.server().data().put(Store.ALL, "admessages", "ad-7", new JSONObject().put("title", "Festive offer")
                .put("content", "Two months free").put("expiry", "2030-01-01 00:00:00"));
        new AdMessageFetcher(context).fetchAdMessage("ad-7");
        // The fetched ad is stored locally as a company message row whose token is the ad's token.
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("company_message",
                new String[]{"title", "expiry"}, "token = ?", new String[]{"ad-7"}, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals("Festive offer", cursor.getString(0));
        assertEquals("2030-01-01 00:00:00", cursor.getString(1));
        cursor.close();
    }
}
