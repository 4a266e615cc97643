/*
 * Drives the app's first start under Robolectric with native graphics. The test finds the launcher
 * activity through the package manager and loads it by name. It moves the main looper forward to
 * get from the splash to sign-in, then clicks through the sign-in. A Google sign-in result is fed
 * back into the activity. It then checks that the backend created the user, that the admin company
 * is selected locally, and that Home is started. show prints each screen's texts and saves a
 * screenshot.
 */
package com.lorverex.billsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lorverex.billsapp.activities.HomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.account.CompanyStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Screens;
import testsupport.Singletons;

/**
 * Starts the app as its launcher would, under Robolectric, with the backend stand-in: the splash,
 * the sign-in screen (a sign-in without a country is refused), then a first Google sign-in, whose
 * result is handed in as Google's sign-in screen would, goes to the stand-in and opens Home. Each
 * screen's texts are printed and a screenshot of it is saved under target/ (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The Robolectric application, used for the package name, the package manager and the company
     * store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.startProviders();
        // Backend.server() is called only for its effect here, before any screen is built; its
        // result is not used.
        Backend.server();
    }

    /** Its own Robolectric configuration, so its own sandbox and stand-in. */
    @AfterClass
    public static void release() {
        Backend.release();
    }

    /**
     * Prints a header naming the screen and its activity class, then each visible text, then saves
     * a PNG; for example, the name 1-splash gives target/app-start-1-splash.png.
     */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") ==");
        for (String text : Screens.texts(activity)) {
            System.out.println("  " + text);
        }
        File file = new File("target", "app-start-" + name + ".png");
        Screens.screenshot(activity, file);
        System.out.println("  screenshot: " + file);
    }

    @Test
    public void firstStartSignsInWithGoogleAndOpensHome() throws Exception {
        System.out.println("Backend stand-in: " + Backend.server().baseUrl());
        // The intent is limited to the app's own package, so resolveActivity finds the app's
        // launcher activity. Its name is then set on the intent and loaded by reflection, so the
        // test holds no compile-time reference to that class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        // The cast is unchecked because Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity login = Robolectric.buildActivity(screen, launch).setup().get();
        show(login, "1-splash");

        // Advancing the main looper's clock by 1.5 seconds takes the same activity from the splash
        // to the sign-in screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        show(login, "2-sign-in");
        // The sign_in_button id is a ViewGroup; its first child is the view that gets clicked.
        View signInButton = ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0);
        signInButton.performClick();
        // The first click, made before a country is chosen, is refused with the choose_country
        // toast.
        assertEquals(login.getString(R.string.choose_country), ShadowToast.getTextOfLatestToast());

        Spinner country = login.findViewById(R.id.country);
        // Every spinner item is compared with India, and each match is selected.
        for (int i = 0; i < country.getCount(); i++) {
            if ("India".equals(country.getItemAtPosition(i))) {
                country.setSelection(i);
            }
        }
        // Idling runs the selection's posted work before the second click.
        shadowOf(Looper.getMainLooper()).idle();
        signInButton.performClick();
        // The sign-in click starts an activity for result. That same intent is passed back with
        // RESULT_OK and the Google sign-in data built by Screens for the given email.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Screens.googleSignIn("owner@shop.example"));
        // Waits until the sign-in screen finishes, after the backend call has completed.
        Screens.waitFor(login::isFinishing);

        Store.User user = Backend.server().data().user("owner@shop.example");
        assertNotNull(user);
        assertTrue(CompanyStore.getInstance(app).hasSelectedCompany());
        // The locally selected company is the admin company the backend created for the new user.
        assertEquals(user.adminCompany.token, CompanyStore.getInstance(app).getSelectedCompany().getToken());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is built from the intent the sign-in screen started, then shown and saved as the
        // third screenshot.
        show(Robolectric.buildActivity(HomeActivity.class, home).setup().get(), "3-home");
    }
}
