/*
 * Shows a shop catalogue page in a WebView and lets the user share it as a PNG or print it.
 * loadCatalogue loads the page from a string resource. Once the page finishes, it builds a JSON
 * object of firm name, logo, QR image and shop code and hands it to the page's setContent
 * function. Building that JSON also fills qrContent and firmName, which sharing puts into the
 * message, so both stay null until the page has loaded. A progress dialog covers the time from
 * starting the load to the injection.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import app.invoice.Profile;
import app.invoice.CustomerChangeEvent;

import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.storage.ProfileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class CataloguePromoteActivity extends BaseActivity {

    private WebView webView;
    private ProgressDialog progressDialog;

    /**
     * Both are set as a side effect of buildCatalogueJson and read by shareAsImage for the share
     * text and subject.
     */
    private String qrContent = null;
    private String firmName = null;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any WebView is created, hence before setContentView; it lets
        // capturePicture and printing draw the whole page rather than only the visible part.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_catalogue_promote);
        setupActionBar();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        webView = findViewById(R.id.wvStaticCatalogue);

        if(AppUtils.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript has to be on because the catalogue is filled by calling setContent inside the
        // page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);

        FloatingActionButton shareCat = findViewById(R.id.shareCatalogue);
        FloatingActionButton printCat = findViewById(R.id.printCatalogue);

        shareCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAsImage();
            }
        });

        printCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printCatalogue();
            }
        });

        loadCatalogue();
    }

    private void shareAsImage() {
        Picture picture = webView.capturePicture();
        // The bitmap is made at the captured picture's full size, so the whole page is drawn one
        // to one.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                Bitmap.Config.ARGB_8888);

        String err = "Unable to generate catalogue";

        if(bitmap != null){

            Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);

            // err changes once drawing is done, so the toast shows whether creating or sharing the
            // image failed.
            err = "Unable to share this catalogue";
            try {
                // A new temp file goes into the cache directory on each share, and the
                // FileProvider authority below turns it into a content URI the receiving app can
                // read.
                File tmpFile = File.createTempFile("catalogue_", ".png", getCacheDir());
                try (FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
                    bitmap.compress( Bitmap.CompressFormat.PNG, 100, fileOutputStream );
                }

                Intent share = new Intent( Intent.ACTION_SEND);
                share.setType( "image/png" );
                share.putExtra(Intent.EXTRA_SUBJECT, "Product Catalogue: " + firmName);
                share.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile( this, "com.lorverex.billsapp.fileprovider", tmpFile ) );
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) + "\n" + qrContent);
                startActivity( Intent.createChooser(share, "Share Catalogue"));

                HashMap<String, String> eventData = new HashMap<String, String>();
                eventData.put("activity_name", getClass().getSimpleName());
                Analytics.getInstance(this).logEvent("share_png", eventData);

                // Success returns here; any exception while writing or sharing falls through to
                // the toast.
                return;
            } catch( Exception e ) {
                if(AppUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
    }

    private void printCatalogue() {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " Document";

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Print jobs are sent with A4 media size.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);

        printManager.print(jobName, printAdapter,
                builder.build());
    }

    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private String escapeBackslashes(String input){
        String out = input;
        if(out != null){
            // Doubles every backslash; in the Java source each escaped pair stands for one
            // backslash, so the text a\"b becomes a\\"b. Null passes through unchanged.
            out = out.replaceAll("\\\\", "\\\\\\\\");
        }
        return out;
    }

    private void loadCatalogue() {
        showProgress();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                // Posted to the view's message queue, so the injection runs after this callback
                // has returned.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String catalogueStr = buildCatalogueJson();
                        catalogueStr = escapeBackslashes(catalogueStr);
                        // Doubling backslashes and escaping single quotes lets the JSON survive
                        // inside a JavaScript single-quoted literal. For example {"n":"O'Neil"}
                        // becomes '{"n":"O\'Neil"}', which the page reads back as the original
                        // text.
                        catalogueStr = "'" + catalogueStr.replaceAll("'", "\\\\'") + "'";
                        // Calls setContent on the loaded page, with the JSON as a single string
                        // argument. The URL is percent-decoded before it runs, so % goes as %25.
                        String catalogueJsStr = "javascript:setContent(" + catalogueStr.replace("%", "%25") + ")";
                        webView.loadUrl(catalogueJsStr);
                        // The dialog is hidden as soon as the script URL is loaded, not when
                        // setContent finishes.
                        hideProgress();
                    }
                });
            }
        });
        webView.loadUrl(getString(R.string.app_catalogue_url));
    }

    private Bitmap generateQrCode(String content){
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Bitmap bmp = null;

        try {
            // Asks ZXing for a 512 by 512 matrix; the bitmap below takes its size from the matrix
            // actually returned.
            BitMatrix bitMatrix = qrCodeWriter
                    .encode(content, BarcodeFormat.QR_CODE,
                    512, 512);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set modules become black and the rest white.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            if(AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }

        // Returns null when encoding fails; the caller then leaves the QR image out.
        return bmp;
    }

    private String buildCatalogueJson(){
        SettingsStore store = SettingsStore.getInstance(this);
        ProfileStore profilestore = ProfileStore.getInstance(this);
        EventRepository eventstore = EventRepository.getInstance(this);

        // Any of these settings may be absent; a missing one only drops its key from the JSON.
        String profileToken = store.getString(getString(R.string.bills_pref_profile), null);
        String regId = store.getString(getString(R.string.bills_pref_reg_id), null);
        qrContent = store.getString(getString(R.string.bills_pref_qrcontent), null);
        String shopCode = store.getString(getString(R.string.bills_pref_short_code), null);
        String catalogueUrl = null;
        String qrImgStr = null;

        if(profileToken != null){
            Profile profile = profilestore.getProfile(profileToken);
            if(profile != null){
                firmName = profile.getFirmName();
            }
        }

        if(regId != null){
            CustomerChangeEvent e = eventstore.getEvent(regId);
            if(e != null){
                // The logo URL comes from the event stored under the registration id, not from the
                // profile.
                catalogueUrl = e.getLogo(this);
            }
        }

        if(qrContent != null){
            Bitmap qrImg = generateQrCode(qrContent);
            if(qrImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                qrImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // Base64 of the PNG, prefixed below to form a data URI that the page can use as an
                // image source.
                qrImgStr = escapeBackslashes(Base64
                        .encodeToString(stream.toByteArray(), 0));
                qrImgStr = "data:image/png;base64," + qrImgStr;
            }
        }

        JSONObject catalogue = new JSONObject();

        try {

            // Only non-null values are added, so the page receives some subset of firmname,
            // firmlogo, qrimage and shopcode; with none set it gets {}.
            if(firmName != null) {
                catalogue.put("firmname", firmName);
            }

            if(catalogueUrl != null){
                catalogue.put("firmlogo", catalogueUrl);
            }

            if(qrImgStr != null){
                catalogue.put("qrimage", qrImgStr);
            }

            if(shopCode != null){
                catalogue.put("shopcode", shopCode);
            }

        } catch (JSONException e) {
            // On a JSONException the keys already added are kept and the object is still returned.
            if(AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }

        return catalogue.toString();

    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

}
