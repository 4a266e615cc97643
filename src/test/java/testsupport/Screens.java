package testsupport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the runs hand the app in place of Google's sign-in service, and what they read off a screen.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Robolectric creates none of the content providers the manifest names; the system creates
     * Facebook's and Firebase's at the app's start: they set the Facebook SDK (the login button needs
     * it) and Firebase (from the google-services values) up. Each test is a new app start.
     */
    public static void startProviders() {
        org.robolectric.Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.lorverex.billsapp.FacebookInitProvider");
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        org.robolectric.Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "com.lorverex.billsapp.firebaseinitprovider");
    }

    /** The result intent Google's sign-in screen returns for this account (an id token and e-mail). */
    public static Intent googleSignIn(String email) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-" + email, "id-token-" + email, email, email, null,
                null, (Uri) null, System.currentTimeMillis() / 1000 + 3600, "obfuscated-" + email, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** The texts the screen shows (text views and buttons that are shown), top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets background work finish and its results reach the main thread, until the condition holds (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
