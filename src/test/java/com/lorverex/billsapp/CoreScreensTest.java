/*
 * Opens four screens that need no sign-in and checks what each loads. They are the help text, the
 * privacy policy URL in a WebView, a terms URL taken from an intent extra, and the sample invoice
 * pager. setUp only resets singletons; no backend is started.
 */
package com.lorverex.billsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.activities.HelpActivity;
import com.lorverex.billsapp.activities.PrivacyPolicyActivity;
import com.lorverex.billsapp.activities.SampleInvoiceViewer;
import com.lorverex.billsapp.activities.TermsAndConditionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    /**
     * The application context serves both to read string resources and to build intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() {
        testsupport.Singletons.reset();
    }

    @Test
    public void helpScreenShowsTheHelpPage() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView content = activity.findViewById(R.id.ref_content);
        // Only the opening words of the help text are checked.
        assertTrue(content.getText().toString().startsWith("Managing products"));
    }

    @Test
    public void privacyScreenLoadsThePolicyPage() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.privacyWebView);
        // The WebView shadow records the last URL loaded, which must be the privacy_url resource.
        assertEquals(context.getString(R.string.privacy_url), shadowOf(webView).getLastLoadedUrl());
        // Navigating up returns true and finishes the screen.
        assertTrue(activity.onSupportNavigateUp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsScreenLoadsTheUrlExtraAndClosesWithoutOne() {
        Intent intent = new Intent(context, TermsAndConditionsActivity.class).putExtra("url", "https://www.invoicing.example/terms.html");
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://www.invoicing.example/terms.html", shadowOf(webView).getLastLoadedUrl());

        // Opened without a url extra, the terms screen finishes during setup.
        TermsAndConditionsActivity empty = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void sampleInvoiceViewerPagesThroughTheSampleImages() {
        SampleInvoiceViewer activity = Robolectric.buildActivity(SampleInvoiceViewer.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.invoice_viewpager);
        // The adapter has two pages; moving to index 1 shows the second and last one.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }
}
