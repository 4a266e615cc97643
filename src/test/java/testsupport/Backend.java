package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;

import app.account.CompanyStore;
import app.invoice.Company;
import stubs.backend.BackendServer;
import stubs.backend.Store;

/**
 * The backend stand-in for the tests: started once, on the port of the "billsapp.server.url" the
 * build sets (or on a free port, then set there), so the app's remote classes, which build their
 * URLs once when they load, reach it.
 */
public final class Backend {
    private static BackendServer server;
    private static int users;

    private Backend() {
    }

    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            String url = System.getProperty("billsapp.server.url");
            try {
                server = BackendServer.start(url != null ? URI.create(url).getPort() : 0);
            } catch (java.net.BindException e) {
                // the port is held by the stand-in of another Robolectric sandbox (test classes of
                // another configuration): this one gets its own until release()
                sharedUrl = url;
                server = BackendServer.start(0);
            }
            System.setProperty("billsapp.server.url", server.baseUrl());
        }
        return server;
    }

    private static String sharedUrl;

    /**
     * For a test class of its own Robolectric configuration (@AfterClass): stops the stand-in it got
     * in place of the shared one and points the setting back at the shared one.
     */
    public static synchronized void release() {
        if (sharedUrl != null) {
            server.stop();
            server = null;
            System.setProperty("billsapp.server.url", sharedUrl);
            sharedUrl = null;
        }
    }

    /** Signs a new user in on the stand-in and makes its admin company the app's selected company. */
    public static Store.Company signIn(Context context) throws IOException {
        String email = "user" + (++users) + "@example.com";
        Store.Company company = server().data().signIn(email, "gmail", null, email).adminCompany;
        CompanyStore companies = CompanyStore.getInstance(context);
        companies.saveCompany(new Company(company.name, company.pubtoken, company.token, 1, null, email, null,
                "gmail", company.enckey, null, 1, company.pubtoken, company.countrycode, company.uniquecode));
        companies.selectCompany(company.pubtoken);
        return company;
    }

    /** Runs work while the stand-in is down (calls get no answer), then starts a new one on the same port. */
    public static synchronized void offline(Runnable work) throws IOException {
        int port = server().getPort();
        server.stop();
        try {
            work.run();
        } finally {
            server = BackendServer.start(port);
        }
    }

    /** Waits for the task's background work, then runs its result on the main looper. */
    public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
