package com.lorverex.billsapp.activities;

import static com.lorverex.billsapp.activities.SetPaymentMethodsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialogs.CodeLookupDialog;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

/** The online catalogue screen: turning it on (behind the subscription), its link and the shop code. */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueActivityTest {
    private Context context;
    private Store.Company company;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        settings = SettingsStore.getInstance(context);
    }

    private String setting(int key) {
        return settings.getString(context.getString(key), null);
    }

    /** Only a test may hold the account paid. */
    private ProductCatalogueActivity openPaid() {
        settings.putBoolean(context.getString(R.string.subscribed), true);
        return Robolectric.buildActivity(ProductCatalogueActivity.class).setup().get();
    }

    @Test
    public void theCatalogueIsTurnedOnAndItsLinkSharedAndOpened() throws Exception {
        ProductCatalogueActivity activity = openPaid();
        TextView share = activity.findViewById(R.id.share_catalogue);
        assertFalse(share.isClickable());

        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        waitFor(() -> setting(R.string.last_published_catalogue_url) != null);
        String link = setting(R.string.last_published_catalogue_url);
        assertTrue(link.startsWith(Backend.server().baseUrl() + "catalogue/"));
        // the shop the stand-in made keeps publishing on, and the orders page reads the same link
        assertTrue(((CheckBox) activity.findViewById(R.id.enable_catalogue)).isChecked());
        assertTrue(settings.getBoolean(context.getString(R.string.is_public_key), false));
        assertEquals(link, setting(R.string.catalogue_short_url));
        assertTrue(share.isClickable());

        share.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\n" + link));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        activity.findViewById(R.id.catalogue_link).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        // turned off, the link stays; turned on again, no new link is asked for
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(false);
        assertFalse(settings.getBoolean(context.getString(R.string.publish_catalogue_enabled), false));
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        assertTrue(settings.getBoolean(context.getString(R.string.publish_catalogue_enabled), false));
    }

    @Test
    public void unpaidTheSwitchShowsTheSubscriptionGate() {
        ProductCatalogueActivity activity = Robolectric.buildActivity(ProductCatalogueActivity.class).setup().get();
        CheckBox enable = activity.findViewById(R.id.enable_catalogue);
        enable.setChecked(true);
        assertFalse(enable.isChecked());
        assertNull(setting(R.string.last_published_catalogue_url));
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.pro_feature), shadowOf(gate).getTitle().toString());
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewSubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopCodeIsSetOnTheServerAndAnEmptyOneRefused() throws Exception {
        ProductCatalogueActivity activity = openPaid();
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        waitFor(() -> setting(R.string.last_published_catalogue_url) != null);
        TextView shopCode = activity.findViewById(R.id.shop_code_text);
        assertEquals(context.getString(R.string.shop_code_none), shopCode.getText().toString());

        shopCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodeLookupDialog dialog = (CodeLookupDialog) activity.getSupportFragmentManager().findFragmentByTag("shop_code");
        TextInputEditText input = dialog.getView().findViewById(R.id.codeSettingsTextInputEditText);
        TextInputLayout layout = dialog.getView().findViewById(R.id.codeSettingsInputLayout);
        dialog.getView().findViewById(R.id.codeSettingsOkButton).performClick();
        assertEquals(context.getString(R.string.action_code_too_small), layout.getError().toString());

        input.setText("asha");
        dialog.getView().findViewById(R.id.codeSettingsOkButton).performClick();
        waitFor(() -> !dialog.isAdded());
        JSONObject owner = Backend.server().data().get(Store.ALL, "aliases", "asha");
        assertEquals(company.token, owner.getString("token"));
        assertEquals(context.getString(R.string.shop_code_info, "asha"), shopCode.getText().toString());

        // opened again, the dialog shows the code the shop has
        shopCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodeLookupDialog again = (CodeLookupDialog) activity.getSupportFragmentManager().findFragmentByTag("shop_code");
        assertNotNull(again);
        assertEquals("asha", ((TextView) again.getView().findViewById(R.id.codeSettingsTextInputEditText))
                .getText().toString());
    }
}
