/*
 * Shows a customer's ledger as an HTML page in a WebView and lets the user print it or share it as
 * a PNG image. onCreate reads the customer token and date range from the launching intent, loads
 * the default seller profile and the current bill format from settings, wires up the buttons,
 * touch and scroll listeners, and then calls loadLedgerPage. That method loads the asset template
 * and, once the page has finished loading, passes three JSON strings (format, ledger, seller and
 * purchaser) to JavaScript functions in the page. The scroll listener sets scrolledToBottom, which
 * sharing the image requires when the content is taller than the view.
 */
package com.lorverex.billsapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import analytics.Analytics;
import app.invoice.Profile;
import app.invoice.CustomerInfo;
import app.invoice.CustomerChangeEvent;
import app.storage.CustomerRepository;
import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.storage.ProfileStore;
import app.storage.BillDatabase;
import app.util.AppUtils;
import com.lorverex.billsapp.util.LedgerJsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewLedgerActivity extends AppCompatActivity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private BillDatabase dataStore = null;
	private ProfileStore profileStore = null;
	/**
	 * Source of the bill format that onCreate looks up by the token stored in settings.
	 */
	private EventRepository formatStore = null;
	
	private FloatingActionButton fabMenu;
	private FloatingActionButton fabPrint;
	private FloatingActionButton fabShare;
	/**
	 * True while the action bar and floating buttons are shown. It starts true in onCreate and is
	 * flipped by every ACTION_DOWN on the WebView.
	 */
	private boolean menuExpanded;

	/**
	 * customerToken, fromDate and toDate come from the intent extras and stay null when absent.
	 * They feed LedgerJsonBuilder and the purchaser lookup.
	 */
	private String customerToken = null;
	private String fromDate = null;
	private String toDate = null;
	/**
	 * Latches to true once the scroll listener sees the bottom of the page, and is never reset.
	 */
	private boolean scrolledToBottom = false;
	
	public static String EXTRA_CUSTOMER_TOKEN = "customertoken";
	public static String EXTRA_FROM_DATE = "from_date";
	/**
	 * Key for the end date of the range, read into toDate.
	 */
	public static String EXTRA_FROM_TO = "from_to";

    private Profile sellerProfile = null;
	private CustomerChangeEvent billFormat = null;

	/**
	 * Doubles each backslash so the JSON text survives being placed inside a JavaScript string
	 * literal: the regex matches one backslash and the replacement writes two, so a\b becomes
	 * a\\b. Null input returns null.
	 */
	private String escapeBackslashes(String data) {
		return (data != null) ? data.replaceAll("\\\\", "\\\\\\\\") : null;
	}



	private void printWebView(WebView webView) {
		// Runs the page's updateLayoutForPrint function before the print adapter is created from
		// the same WebView.
		this.webView.loadUrl("javascript:updateLayoutForPrint()");

		PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
		String jobName = getString(R.string.app_name) + " Document";

		printManager.print(jobName, printAdapter,
				new android.print.PrintAttributes.Builder().setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4).build());
	}
	
	/**
	 * The action bar and menu button are hidden, but the print and share buttons are only made
	 * fully transparent, not removed from the layout.
	 */
	private void collapseFabMenu() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}
		
		fabMenu.setVisibility(View.GONE);

		fabPrint.setAlpha(0.0f);
		fabShare.setAlpha(0.0f);

		menuExpanded = false;
	}
	
	private void expandFabMenu() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
		}

		fabMenu.setVisibility(View.VISIBLE);

		fabPrint.setAlpha(1.0f);
		fabShare.setAlpha(1.0f);

		menuExpanded = true;
	}
	
	private  void toggleFabMenu() {
		if (menuExpanded) {
			collapseFabMenu();
		} else {
			expandFabMenu();
		}
	}
	
	/**
	 * The dialog stays up until the onPageFinished runnable dismisses it.
	 */
	private void loadLedgerPage() {
		progressDialog.show();

	    String pageData = readLedgerTemplate();
	    pageData = pageData.replaceAll("\n", "");
	    pageData = pageData.replaceAll("\r", "");

	    webView.loadDataWithBaseURL("file:///android_asset/", pageData, "text/html", "utf-8", null);

        // Each JSON text has its backslashes escaped first and its single quotes second, then is
        // wrapped in single quotes to form a JavaScript string literal, e.g. {"n":"O'Neil"}
        // becomes '{"n":"O\'Neil"}'. Reversing the two steps would double the backslash added
        // before each quote.
        String formatJsonStr = "'" + escapeBackslashes(buildBillFormatJson().toString()).replaceAll("'", "\\\\'") + "'";
        String ledgerJsonStr = "'" + escapeBackslashes(buildLedgerJson().toString()).replaceAll("'", "\\\\'") + "'";
        String sellerJsonStr = "'" + escapeBackslashes(buildSellerPurchaserJson().toString()).replaceAll("'", "\\\\'") + "'";

        final String formatJson = formatJsonStr;
        final String ledgerJson = ledgerJsonStr;
        final String sellerJson = sellerJsonStr;
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
                // The data is injected only after the page has finished loading, so the page
                // functions it calls exist by then.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // javascript: URLs are percent-decoded before they run, so each % is
                        // encoded as %25. Otherwise a value such as 10% or %20 in the data would
                        // be decoded or would break the script. The calls go in order: format,
                        // then ledger, then seller and purchaser.
                        String setBillFormatJs = "javascript:setBillFormat(" + formatJson.replace("%", "%25") + ")";
                        webView.loadUrl(setBillFormatJs);

                        String setLedgerDataJs = "javascript:setLedgerData(" + ledgerJson.replace("%", "%25") + ")";
                        webView.loadUrl(setLedgerDataJs);

                        String setSellerJs = "javascript:setSellerPurchaserDetail(" + sellerJson.replace("%", "%25") + ")";
                        webView.loadUrl(setSellerJs);

                        // Dismissing only while the activity is not finishing avoids touching a
                        // dialog whose window is being torn down.
                        if (!isFinishing() && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
            }
		});
	}

	// read ledger page template.
	private String readLedgerTemplate() {
		// Reads the asset named by R.string.ledger_path as UTF-8. readLine drops line terminators,
		// so lines are joined with no separator. On IOException it returns whatever was read so
		// far, possibly an empty string.
		StringBuilder templateBuf = new StringBuilder();
		try {
			InputStream templateIs = getAssets().open(getString(R.string.ledger_path));
			BufferedReader in = new BufferedReader(new InputStreamReader(templateIs, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				templateBuf.append(str);
			}

			in.close();
		} catch (IOException io) {
			if (AppUtils.DEBUG)
				io.printStackTrace();
		}

		return templateBuf.toString();
	}
	
	private void shareLedgerImage() {
		// Converts the content height to pixels as contentHeight times scale and compares it with
		// the view height plus one pixel. For example, 2000 × 1.5 = 3000 > 1201 for a 1200-pixel
		// view, so the page counts as taller.
		boolean viewSizeGtScriptSize = ((int) ((double) webView.getContentHeight() * webView.getScale())) > (webView.getHeight() + 1);

		// Pages that fit in the view are shared at once. Taller pages need a scroll to the bottom
		// first.
		if (viewSizeGtScriptSize && !scrolledToBottom) {
			Toast.makeText(this, "Please scroll to the bottom of the page be able to share the bill image", Toast.LENGTH_SHORT).show();
			return;
		}

		// The bitmap is as wide as the view and as tall as the full scaled content, and
		// webView.draw paints into it.
		Bitmap b = Bitmap.createBitmap(webView.getWidth(), (int) ((double) webView.getContentHeight() * webView.getScale()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		webView.draw(c);

		try {
			// The PNG is written to the cache directory and exposed through FileProvider. The
			// authority must match a provider the app declares, or getUriForFile throws. Any
			// failure here is rethrown as a RuntimeException.
			File f = File.createTempFile("bill_", ".png", getCacheDir());

			FileOutputStream fo = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.close();

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_SUBJECT, "ExampleApp: Ledger");
			Uri uri = FileProvider.getUriForFile(this, "com.lorverex.billsapp.fileprovider", f);

			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_share_text));
			
			startActivity(Intent.createChooser(share, "Share Ledger"));
			
			// The share event is logged after the chooser is launched, whether or not the user
			// completes the share.
			HashMap<String, String> pngShareEvent = new HashMap<>();
			pngShareEvent.put("activity_name", getClass().getSimpleName());
			Analytics.getInstance(this).logEvent("share_png", pngShareEvent);
		} catch (Exception e) {
			throw new RuntimeException("Error generating file", e);
		}
	}
	
	private JSONObject buildLedgerJson() {
		// The date bounds are passed through as given and may be null.
		LedgerJsonBuilder ledgerJsonBuilder = new LedgerJsonBuilder(this, customerToken);
		return ledgerJsonBuilder.build(fromDate, toDate);
	}

    /**
     * Returns an object with seller_data and purchaser_data, each an array holding one object.
     * Each key is left out when there is no seller profile or no customer token. Purchaser keys
     * differ from the seller's: pin instead of pincode, phone instead of phone2.
     */
    private JSONObject buildSellerPurchaserJson() {
        JSONObject returnJson = new JSONObject();

        JSONArray sellerDataArray = new JSONArray();
        JSONArray purchaserDataArray = new JSONArray();

        JSONObject sellerDetail = new JSONObject();
        JSONObject purchaserDetail = new JSONObject();

        // org.json's put with a null value removes the key, so profile fields that are null are
        // simply absent from the page data.
        if (sellerProfile != null) {
            try {
                sellerDetail.put("firmname", sellerProfile.getFirmName());
                sellerDetail.put("address1", sellerProfile.getAddress1());
                sellerDetail.put("address2", sellerProfile.getAddress2());
                sellerDetail.put("city", sellerProfile.getCity());
                sellerDetail.put("state", sellerProfile.getState());
                sellerDetail.put("pincode", sellerProfile.getPincode());
                sellerDetail.put("tin", sellerProfile.getTin());
                sellerDetail.put("state_code", sellerProfile.getStateCode());
                sellerDetail.put("email", sellerProfile.getEmail());
                sellerDetail.put("phone2", sellerProfile.getPhone2());
                sellerDetail.put("header", sellerProfile.getHeader());
                sellerDetail.put("footer", sellerProfile.getFooter());

                sellerDataArray.put(sellerDetail);

                returnJson.put("seller_data", sellerDataArray);
            } catch (JSONException je) {
                if (AppUtils.DEBUG)
                    je.printStackTrace();
            }
        }

        if (customerToken != null) {
            try {
                CustomerRepository customerStore = CustomerRepository.getInstance(this);
                CustomerInfo customer = customerStore.findByToken(customerToken);

                if (customer != null) {
                    String name = customer.getName();
                    String address1 = customer.getAddress1();
                    String address2 = customer.getAddress2();
                    String city = customer.getCity();
                    String state = customer.getState();
                    String pincode = customer.getPincode();
                    String email = customer.getEmail();
                    String tin = customer.getTin();
                    String stateCode = customer.getStateCode();
                    String phone = customer.getPhone();

                    purchaserDetail.put("name", name);
                    purchaserDetail.put("address1", address1);
                    purchaserDetail.put("address2", address2);
                    purchaserDetail.put("city", city);
                    purchaserDetail.put("state", state);
                    purchaserDetail.put("pin", pincode);
                    purchaserDetail.put("email", email);
                    purchaserDetail.put("tin", tin);
                    purchaserDetail.put("state_code", stateCode);
                    purchaserDetail.put("phone", phone);

                    purchaserDataArray.put(purchaserDetail);

                    returnJson.put("purchaser_data", purchaserDataArray);
                } else {
                    // hydrate partial details
                    String name = customerStore.getPartyName(customerToken);

                    purchaserDetail.put("name", name);

                    purchaserDataArray.put(purchaserDetail);

                    returnJson.put("purchaser_data", purchaserDataArray);
                }

            } catch (JSONException je) {
                if (AppUtils.DEBUG)
                    je.printStackTrace();
            }
        }

        return returnJson;
    }

	private JSONObject buildBillFormatJson() {
		JSONObject billFormatJson = new JSONObject();

		if (billFormat != null) {
            String logoFileName = billFormat.getLogoUri();

			try {
				billFormatJson.put("version", 1);
                if (logoFileName != null && !logoFileName.isEmpty())
                    billFormatJson.put("logouri", ("file://" + getFilesDir().getAbsoluteFile() + "/logoDir/" + logoFileName));

                billFormatJson.put("bgimage", billFormat.getBackgroundImage());
			} catch (Exception e) {
				if (AppUtils.DEBUG) {
					if (AppUtils.DEBUG)
						e.printStackTrace();
				}
			}
		}
			
		return billFormatJson;
	}

	@Override
	protected void onDestroy() {
		// Dismissing a showing dialog before destruction keeps its window from outliving the
		// activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_ledger);

		// Without extras, the token and both dates stay null.
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			customerToken = bundle.getString(EXTRA_CUSTOMER_TOKEN, null);
			fromDate = bundle.getString(ViewLedgerActivity.EXTRA_FROM_DATE, null);
			toDate = bundle.getString(ViewLedgerActivity.EXTRA_FROM_TO, null);
		}

		dataStore = BillDatabase.getInstance(this);
		profileStore = ProfileStore.getInstance(this);
		formatStore = EventRepository.getInstance(this);

		fabMenu = findViewById(R.id.fab_menu);
		fabPrint = findViewById(R.id.fab_print);
		fabShare = findViewById(R.id.fab_share);

        SettingsStore pref = SettingsStore.getInstance(this);
        // The seller profile stays null when no default profile path is saved.
        String defaultSellerPath = pref.getString(getString(R.string.prefs_default_profile), null);

        if (defaultSellerPath != null)
            sellerProfile = profileStore.getProfile(defaultSellerPath);

        String billFormatId = pref.getString(getString(R.string.pref_key_current_format_token), null);
		if (billFormatId != null)
			billFormat = formatStore.getEvent(billFormatId);
		
		// Starts expanded to match the action bar and buttons as first shown.
		menuExpanded = true;

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.txt_please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled; it closes only in the page-finished runnable or in
		// onDestroy.
		progressDialog.setCancelable(false);

		webView = findViewById(R.id.ledger_web_view);
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be enabled for the javascript: calls that inject data and prepare
		// printing.
		webSettings.setJavaScriptEnabled(true);
		if (AppUtils.DEBUG)
			WebView.setWebContentsDebuggingEnabled(true);

		webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Marks the bottom as reached when scrollY plus view height plus one covers the
				// scaled content. For example, 1800 + 1200 + 1 = 3001 ≥ 3000.
				if (((int) ((double) webView.getContentHeight() * webView.getScale())) <= (webView.getScrollY() + webView.getHeight() + 1))
					scrolledToBottom = true;
			}
		});
		
		// Tapping the menu button logs a print event and prints, the same as the print button.
		fabMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> printActivityEvent = new HashMap<>();
				printActivityEvent.put("activity_name", ViewLedgerActivity.this.getClass().getSimpleName());
				Analytics.getInstance(ViewLedgerActivity.this).logEvent("print", printActivityEvent);

				printWebView(webView);
			}
		});
		
		fabPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> printActivityEvent = new HashMap<>();
				printActivityEvent.put("activity_name", ViewLedgerActivity.this.getClass().getSimpleName());
				Analytics.getInstance(ViewLedgerActivity.this).logEvent("print", printActivityEvent);

				printWebView(webView);
			}
		});	
		
		fabShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareLedgerImage();
			}
		});

		// Only ACTION_DOWN toggles the menu. Returning false leaves every touch to the WebView, so
		// the page still scrolls.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleFabMenu();
				}

				return false;
			}
		});

		// Called last because it shows progressDialog and relies on the WebView settings made
		// above.
		loadLedgerPage();
	}
}
