/*
 * Tests the online catalogue features: publishing the catalogue, which needs a paid account,
 * sharing and opening its link, and setting a shop code on the backend. It also covers choosing
 * products to publish within a maximum count, the promotional poster and the merchant reviews
 * list. Each test resets singletons, signs a company in on the test backend and calls Pages.clear
 * and Prints.take, so records from earlier tests do not reach the poster test's checks. Paid
 * access comes only through openPaid, which sets the subscribed flag before the activity is built,
 * and openProducts builds on it by publishing and opening the product picker. Asynchronous steps
 * are awaited with the waitFor imported from SetPaymentMethodsActivityTest, and lists are laid out
 * at a fixed size so their row holders exist.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.print.PrintAttributes;
import android.util.Base64;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialogs.BulkUnpublishFragment;
import app.dialogs.CodeLookupDialog;
import app.invoice.LineItem;
import app.invoice.Profile;
import app.storage.ProductRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Pages;
import testsupport.Prints;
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
        // The company is kept because per-company backend data is keyed by its token.
        company = Backend.signIn(context);
        settings = SettingsStore.getInstance(context);
        Pages.clear();
        Prints.take();
    }

    private String setting(int key) {
        // The null default lets tests wait for a link to appear with a != null check.
        return settings.getString(context.getString(key), null);
    }

    /** Only a test may hold the account paid. */
    private ProductCatalogueActivity openPaid() {
        // The flag is written before the activity is built; built without it, the screen shows the
        // subscription gate instead.
        settings.putBoolean(context.getString(R.string.subscribed), true);
        return Robolectric.buildActivity(ProductCatalogueActivity.class).setup().get();
    }

    @Test
    public void theCatalogueIsTurnedOnAndItsLinkSharedAndOpened() throws Exception {
        ProductCatalogueActivity activity = openPaid();
        TextView share = activity.findViewById(R.id.share_catalogue);
        // No link has been published yet, so the share text is not clickable.
        assertFalse(share.isClickable());

        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        // The link arrives asynchronously, so the test waits for the stored URL instead of reading
        // it at once.
        waitFor(() -> setting(R.string.last_published_catalogue_url) != null);
        String link = setting(R.string.last_published_catalogue_url);
        assertTrue(link.startsWith(Backend.server().baseUrl() + "catalogue/"));
        // the shop the stand-in made keeps publishing on, and the orders page reads the same link
        assertTrue(((CheckBox) activity.findViewById(R.id.enable_catalogue)).isChecked());
        assertTrue(settings.getBoolean(context.getString(R.string.is_public_key), false));
        // Publishing also sets is_public_key and stores the same link under catalogue_short_url.
        assertEquals(link, setting(R.string.catalogue_short_url));
        assertTrue(share.isClickable());

        share.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sharing puts text ending in a newline and the link on the clipboard, and starts a
        // chooser that wraps an ACTION_SEND in EXTRA_INTENT.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\n" + link));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // The link view opens the link itself with ACTION_VIEW.
        activity.findViewById(R.id.catalogue_link).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        // turned off, the link stays; turned on again, no new link is asked for
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(false);
        // Only publish_catalogue_enabled follows the box; the earlier link stays stored.
        assertFalse(settings.getBoolean(context.getString(R.string.publish_catalogue_enabled), false));
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        assertTrue(settings.getBoolean(context.getString(R.string.publish_catalogue_enabled), false));
    }

    @Test
    public void unpaidTheSwitchShowsTheSubscriptionGate() {
        ProductCatalogueActivity activity = Robolectric.buildActivity(ProductCatalogueActivity.class).setup().get();
        CheckBox enable = activity.findViewById(R.id.enable_catalogue);
        // Without the subscribed flag the tick is undone at once and no link is stored.
        enable.setChecked(true);
        assertFalse(enable.isChecked());
        assertNull(setting(R.string.last_published_catalogue_url));
        // The gate is a platform AlertDialog, found through ShadowAlertDialog; its positive button
        // leads to the Play plans screen.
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
        // No shop code exists yet, so the placeholder text shows.
        assertEquals(context.getString(R.string.shop_code_none), shopCode.getText().toString());

        shopCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodeLookupDialog dialog = (CodeLookupDialog) activity.getSupportFragmentManager().findFragmentByTag("shop_code");
        TextInputEditText input = dialog.getView().findViewById(R.id.codeSettingsTextInputEditText);
        TextInputLayout layout = dialog.getView().findViewById(R.id.codeSettingsInputLayout);
        // OK on an empty field is refused with the too-small error, and the dialog stays open.
        dialog.getView().findViewById(R.id.codeSettingsOkButton).performClick();
        assertEquals(context.getString(R.string.action_code_too_small), layout.getError().toString());

        input.setText("asha");
        dialog.getView().findViewById(R.id.codeSettingsOkButton).performClick();
        // The dialog removes itself once the code is saved, so isAdded turning false marks that
        // the backend call finished.
        waitFor(() -> !dialog.isAdded());
        // The backend keeps aliases for all companies, mapping the code "asha" to this company's
        // token.
        JSONObject owner = Backend.server().data().get(Store.ALL, "aliases", "asha");
        assertEquals(company.token, owner.getString("token"));
        assertEquals(context.getString(R.string.shop_code_info, "asha"), shopCode.getText().toString());

        // opened again, the dialog shows the code the shop has
        shopCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodeLookupDialog again = (CodeLookupDialog) activity.getSupportFragmentManager().findFragmentByTag("shop_code");
        assertNotNull(again);
        // Opened again, the dialog comes up with the current code filled in.
        assertEquals("asha", ((TextView) again.getView().findViewById(R.id.codeSettingsTextInputEditText))
                .getText().toString());
    }

    /** Products the device and the stand-in both hold, none published. */
    private void products(String... names) throws Exception {
        // Item i gets code "P"+i, price 10 times (i+1) and token "prod-"+i, so Rice, Dal and Salt
        // become P0 at 10, P1 at 20 and P2 at 30 with tokens prod-0 to prod-2; each is mirrored on
        // the backend with publish false.
        List<LineItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            items.add(new LineItem("P" + i, names[i], 10.0 * (i + 1), "pcs", null, null, "prod-" + i, null, null,
                    false, 0, null, null, false, null, i, 1, 0));
            Backend.server().data().put(company.token, "products", "prod-" + i,
                    new JSONObject().put("itemtoken", "prod-" + i).put("name", names[i]).put("publish", false));
        }
        ProductRepository.getInstance(context).saveProducts(items);
    }

    private boolean publishedOnServer(String token) throws Exception {
        // Reads the backend copy, so the check sees what the picker sent and not only the local
        // state.
        return Backend.server().data().get(company.token, "products", token).getBoolean("publish");
    }

    private BulkUnpublishFragment openProducts() throws Exception {
        ProductCatalogueActivity activity = openPaid();
        ((CheckBox) activity.findViewById(R.id.enable_catalogue)).setChecked(true);
        waitFor(() -> setting(R.string.last_published_catalogue_url) != null);
        // The picker opens only after publishing; the idle lets its dialog fragment show under its
        // tag.
        activity.findViewById(R.id.publish_products).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (BulkUnpublishFragment) activity.getSupportFragmentManager().findFragmentByTag("product_for_catalogue");
    }

    /** Ticks the product at this place in the list as the dialog shows it now. */
    private static void tick(View dialog, int position) {
        // Laid out at 1080 by 1920 so the holders exist; positions follow the current search
        // filter, so the same position can name a different product after a search.
        RecyclerView list = dialog.findViewById(R.id.bulk_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        CheckBox tick = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_check);
        // The box is pressed during the click, as under a finger.
        tick.setPressed(true);
        tick.performClick();
        tick.setPressed(false);
    }

    @Test
    public void productsChosenForTheCatalogueArePublishedUpToItsMaximum() throws Exception {
        products("Rice", "Dal", "Salt");
        // A maximum of 2 against three products: selecting all of them goes over it.
        settings.putInt(context.getString(R.string.maxCount), 2);
        BulkUnpublishFragment dialog = openProducts();
        View view = dialog.getView();
        Toolbar toolbar = view.findViewById(R.id.dialog_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.publish_all, 0);
        view.findViewById(R.id.bulk_done).performClick();
        // Over the limit nothing is sent: the toast names the maximum 2 and prod-0 stays
        // unpublished.
        assertEquals(context.getString(R.string.limitExceeded, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(publishedOnServer("prod-0"));

        toolbar.getMenu().performIdentifierAction(R.id.unpublish_all, 0);
        // Ticking positions 0 and 2 picks Rice and Salt, two products, which the limit allows; the
        // dialog closes once the backend update is done.
        tick(view, 0);
        tick(view, 2);
        view.findViewById(R.id.bulk_done).performClick();
        waitFor(() -> !dialog.isAdded());
        assertEquals(context.getString(R.string.productsUploaded), ShadowToast.getTextOfLatestToast());
        assertTrue(publishedOnServer("prod-0"));
        assertFalse(publishedOnServer("prod-1"));
        assertTrue(publishedOnServer("prod-2"));
        ProductRepository repository = ProductRepository.getInstance(context);
        // The local repository holds the same publish state as the backend.
        assertTrue(repository.getItem("prod-2").isPublished());
        assertFalse(repository.getItem("prod-1").isPublished());
    }

    @Test
    public void productsTickedUnderDifferentSearchesAreAllPublishedAndCounted() throws Exception {
        products("Rice", "Dal", "Salt");
        settings.putInt(context.getString(R.string.maxCount), 1);
        BulkUnpublishFragment dialog = openProducts();
        View view = dialog.getView();
        EditText search = view.findViewById(R.id.bulk_searchfield);
        // "ric" leaves only Rice at position 0, and "P2" leaves only Salt, matched by its code.
        search.setText("ric");
        tick(view, 0);
        search.setText("P2");
        tick(view, 0);
        view.findViewById(R.id.bulk_done).performClick();
        // Two ticks against a maximum of 1 give the limit toast, so the tick made under the first
        // search still counted under the second.
        assertEquals(context.getString(R.string.limitExceeded, 1), ShadowToast.getTextOfLatestToast());

        settings.putInt(context.getString(R.string.maxCount), 2);
        // With the maximum raised to 2 and the picker opened again, the same two picks go through.
        BulkUnpublishFragment again = openProducts();
        View next = again.getView();
        ((EditText) next.findViewById(R.id.bulk_searchfield)).setText("ric");
        tick(next, 0);
        ((EditText) next.findViewById(R.id.bulk_searchfield)).setText("P2");
        tick(next, 0);
        next.findViewById(R.id.bulk_done).performClick();
        waitFor(() -> !again.isAdded());
        assertTrue(publishedOnServer("prod-0"));
        assertFalse(publishedOnServer("prod-1"));
        assertTrue(publishedOnServer("prod-2"));
    }

    @Test
    public void productsSavedWithoutACodeGetTheNextOnesAndTheSearchFindsThem() throws Exception {
        for (String name : new String[]{"Rice", "Dal"}) {
            // Each product is saved from the add screen with only a name, so the app assigns its
            // code.
            AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
            ((EditText) add.findViewById(R.id.product_name)).setText(name);
            add.findViewById(R.id.product_save).performClick();
        }
        View view = openProducts().getView();
        EditText search = view.findViewById(R.id.bulk_searchfield);
        RecyclerView list = view.findViewById(R.id.bulk_list);
        search.setText("da");
        // "da" matches only Dal by name, and "002" matches only the second saved product by its
        // assigned code.
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("002");
        assertEquals(1, list.getAdapter().getItemCount());
        // Dal, saved second, sits at index 1 with code "002".
        assertEquals("002", ProductRepository.getInstance(context).getAll().get(1).getItemCode());
    }

    @Test
    @Config(shadows = {Pages.class, Prints.class})
    public void thePosterCarriesAQrCodeOfTheLinkAndIsSharedAndPrinted() throws Exception {
        // With the Pages and Prints shadows active, the content handed to the page and the print
        // jobs are read back from them.
        String link = "http://shop.example/catalogue/asha";
        settings.putString(context.getString(R.string.last_published_catalogue_url), link);
        settings.putString(context.getString(R.string.shop_code), "asha");
        // Profile prof-1 supplies the firm name "Asha Stores" once it is made the current profile.
        ProfileStore.getInstance(context).saveProfile(new Profile("prof-1", 0, "Asha", "Asha Stores", null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, 1));
        settings.putString(context.getString(R.string.current_profile), "prof-1");
        CataloguePromoteActivity activity = Robolectric.buildActivity(CataloguePromoteActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.wvStaticCatalogue);
        // The poster page is loaded from app_catalogue_url; its content is set only after the page
        // reports it finished loading.
        assertEquals(context.getString(R.string.app_catalogue_url), shadowOf(web).getLastLoadedUrl());

        // the loaded page gets its content: firm, shop code and the QR code of the link
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // setContent receives a JSON string with the firm name, shop code and QR image.
        JSONObject content = new JSONObject(Pages.lastCall("setContent"));
        assertEquals("Asha Stores", content.getString("firmname"));
        assertEquals("asha", content.getString("shopcode"));
        String image = content.getString("qrimage");
        assertTrue(image.startsWith("data:image/png;base64,"));
        // 22 is the length of "data:image/png;base64,": 5 for "data:", 9 for "image/png" and 8 for
        // ";base64,".
        byte[] png = Base64.decode(image.substring(22), Base64.DEFAULT);
        Bitmap qr = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The bitmap's ARGB pixels feed ZXing's QR reader, which must read back exactly the link.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        activity.findViewById(R.id.shareCatalogue).performClick();
        // The share carries a PNG and text ending in a newline and the link; the stream is a
        // content URI under the app's fileprovider authority.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorverex.billsapp.fileprovider", stream.getAuthority());
        // The shared file is looked up in the cache directory by the URI's last path segment.
        File shared = new File(context.getCacheDir(), stream.getLastPathSegment());
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(shared)) {
            assertEquals(4, in.read(head));
        }
        // A PNG file begins with the byte 0x89 followed by "PNG", so bytes 1 to 3 are checked.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));

        activity.findViewById(R.id.printCatalogue).performClick();
        // Printing records one job named from the app name, " Document on " and the ISO A4 media
        // size id.
        assertEquals(Collections.singletonList(context.getString(R.string.app_name) + " Document on "
                + PrintAttributes.MediaSize.ISO_A4.getId()), Prints.take());
    }

    @Test
    public void theMerchantRatingsAreListedFromTheServer() throws Exception {
        settings.putString(context.getString(R.string.current_profile), "prof-1");
        Store data = Backend.server().data();
        // r-1 and r-2 belong to prof-1 and r-3 to prof-2, so only the first two are shown.
        data.put(company.token, "reviews", "r-1", new JSONObject().put("profiletoken", "prof-1").put("name", "Ravi")
                .put("rating", 4).put("review", "Fresh stock").put("updatedate", 1714550000L));
        data.put(company.token, "reviews", "r-2", new JSONObject().put("profiletoken", "prof-1").put("name", "Meena")
                .put("rating", 5).put("review", "Quick delivery").put("updatedate", 1714560000L));
        data.put(company.token, "reviews", "r-3", new JSONObject().put("profiletoken", "prof-2").put("name", "Other")
                .put("rating", 1).put("review", "Another shop").put("updatedate", 1714560000L));
        ViewReviewsActivity activity = Robolectric.buildActivity(ViewReviewsActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.rating_summary);
        waitFor(() -> summary.length() > 0);
        // Ratings 4 and 5 average 4.5 over 2 reviews.
        assertEquals(context.getString(R.string.text_rating_summary, "4.5", "2"), summary.getText().toString());
        RecyclerView list = activity.findViewById(R.id.view_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // Ravi's review, rated 4, is the first row.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ravi", ((TextView) first.findViewById(R.id.review_name)).getText().toString());
        assertEquals("Fresh stock", ((TextView) first.findViewById(R.id.review_comment)).getText().toString());
        assertEquals(4f, ((android.widget.RatingBar) first.findViewById(R.id.review_rating)).getRating(), 0);
        // updatedate is in seconds, so the expected date uses 1714550000 times 1000 ms, formatted
        // as dd-MMM-yyyy in the US locale.
        assertEquals(new java.text.SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.US)
                        .format(new java.util.Date(1714550000000L)),
                ((TextView) first.findViewById(R.id.review_date)).getText().toString());
        // With reviews present, the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
