/*
 * Downloads a logo image in two steps: fetchLogoDetails posts the session token and logo URI to
 * the logo-details endpoint, keeps the returned image type, encoding and download URL in fields,
 * then calls fetchImage, which opens that URL and writes the image into a logoDir folder under the
 * app's files directory, named by the logo URI. Base64 replies are read as text and decoded to a
 * bitmap saved as PNG; other replies are copied to the file byte for byte. Both network steps lock
 * on the class object, so calls from separate instances run one at a time. Each step returns false
 * early when the stored upgrade flag is set.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class LogoDetailsFetcher {
	/**
	 * Built once, when the class is loaded, from the server configuration's API base URL.
	 */
	private static final String logoDetailsUrl = ServerConfig.getInstance()
			.getApiUrl() + "/getlogodetails1";

	/**
	 * These three values are filled by fetchLogoDetails from the server reply and read by
	 * fetchImage, and they stay set across calls on the same instance.
	 */
	private String imageType = null;
	private String encoding = null;
	private String downloadUrl = null;
	private String cacheKey = null;
	/**
	 * The logo URI is sent to the server and is also used as the file name inside logoDir by both
	 * save methods.
	 */
	private String logoUri;

	private Context context;
	private SettingsStore prefs;

	public LogoDetailsFetcher(Context ctx) {
		this.context = ctx;
		prefs = SettingsStore.getInstance(ctx);
	}

	private boolean fetchImage() {
		if (imageType == null || downloadUrl == null) {
			Log.e("GetLogoDetails", "ImageType: " + imageType + " Encoding: "
					+ encoding + " URL: " + downloadUrl);
			return true;
		}

		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetLogoDetails", "App needs to be upgraded");
			return false;
		}

		// The lock is on the class, not the instance, so downloads from different fetchers never
		// overlap. fetchLogoDetails already holds this lock when it calls in, and Java monitors
		// are reentrant, so entering it again does not block.
		synchronized (LogoDetailsFetcher.class) {
			InputStream responseStream = null;
			try {
				JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);

				responseStream = jsonClient
						.openStream(this.downloadUrl);
				// Only the exact string "Base64" selects the text path. A null or any other
				// encoding falls through to the raw byte copy below.
				if (encoding != null && "Base64".equals(encoding)) {
					String line;
					StringBuilder total = new StringBuilder();
					// Wrap a BufferedReader around the InputStream
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(responseStream));

					// Read response until the end
					while ((line = rd.readLine()) != null) {
						// readLine strips line endings, so each line gets '\n' added back before
						// the whole text goes to the decoder.
						total.append(line).append('\n');
					}

					Bitmap b = AppUtils.decodeBitmap(total.toString());
					String imgPath = null;
					if (b != null) {
						imgPath = saveBitmap(b);
						if (imgPath != null) {
							return true;
						} else {
							Log.e("GetLogoDetails",
									"Unable to store bitmap to internal storage");
						}
					} else {
						Log.e("GetLogoDetails", "Created bitmap is null");
					}
					// A Base64 reply never reaches the raw copy. It returns here whenever decoding
					// or saving fails.
					return false;
				}

				String imgPath = null;
				// A null stream skips the copy, logs and ends with false.
				if (responseStream != null) {
					imgPath = saveStream(responseStream);
					if (imgPath != null) {
						return true;
					}
				}
				Log.e("GetLogoDetails", "encoded image came empty from server");
			} catch (Exception e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
				Log.d("GetLogoDetails",
						"fetchImage passed invalid URL: " + this.downloadUrl);
			} finally {
				try {
					if (null != responseStream)
						responseStream.close();
				} catch (Exception e) {
					if (AppUtils.DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Writes the bitmap as a PNG at quality 100 to logoDir/<logoUri>, creating the folder first if
	 * needed. Returns the absolute path, or null if opening or writing the file throws.
	 */
	private String saveBitmap(Bitmap bmp) {
		File logoDir = null;
		File imgPath = null;
		FileOutputStream fos = null;
		String imgFullPath = null;

		String logoDirPath = context.getFilesDir().getAbsoluteFile()
				+ File.separator + "logoDir";
		logoDir = new File(logoDirPath);
		if (!logoDir.exists()) {
			logoDir.mkdirs();
		}
		// FileOutputStream truncates by default, so an existing logo with the same name is
		// overwritten.
		imgPath = new File(logoDirPath, this.logoUri);
		try {
			fos = new FileOutputStream(imgPath);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			imgFullPath = imgPath.getAbsolutePath();
		} catch (Exception e) {
			if (AppUtils.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (null != fos)
					fos.close();
			} catch (Exception e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return imgFullPath;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks to the same logoDir/<logoUri> target that saveBitmap
	 * uses. Returns the absolute path, or null on any exception. The caller still owns the input
	 * stream and closes it.
	 */
	private String saveStream(InputStream responseStream) {
		File logoDir = null;
		File imgPath = null;
		FileOutputStream fos = null;
		String imgFullPath = null;

		String logoDirPath = context.getFilesDir().getAbsoluteFile()
				+ File.separator + "logoDir";
		logoDir = new File(logoDirPath);
		if (!logoDir.exists()) {
			logoDir.mkdirs();
		}
		imgPath = new File(logoDirPath, this.logoUri);
		try {
			fos = new FileOutputStream(imgPath);
        	byte b[] = new byte[1024];
        	int len = 0;
        	// read returns -1 at end of stream. Each write uses len, so a short last chunk of,
        	// say, 300 bytes writes only those 300.
        	while( (len=responseStream.read(b)) != -1) {
        		fos.write(b, 0, len);
        	}
			imgFullPath = imgPath.getAbsolutePath();
		} catch (Exception e) {
			if (AppUtils.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (null != fos)
					fos.close();
			} catch (Exception e) {
				if (AppUtils.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return imgFullPath;
	}

	/**
	 * Returns fetchImage's result when the server reports last_error 0. It returns false when the
	 * upgrade flag is set, the token is missing, the reply is null, the server reports an error,
	 * or the parse throws. Error 1001 also runs the app's auth failure handling.
	 */
	public boolean fetchLogoDetails(String logoUri, String cacheKey) {
		// These are stored before any check, so a later download through this instance saves under
		// this logo URI.
		this.logoUri = logoUri;
		this.cacheKey = cacheKey;
		String needsUpgrade = context.getString(R.string.p_app_needs_upgrade);
		if (prefs.getBoolean(needsUpgrade, false)) {
			Log.e("GetLogoDetails", "App needs to be upgraded");
			return false;
		}
		synchronized (LogoDetailsFetcher.class) {
			String token = AppUtils.getToken(context);
			if (token != null) {
				JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					params.put("logouri", logoUri);
					JSONArray jsonResponse = jsonClient.postForJson(
							LogoDetailsFetcher.logoDetailsUrl, params);
					if (jsonResponse != null) {
						boolean retVal = true;
						// The reply is an array. Its first element holds last_error, and on
						// success its second holds the details list, of which only the first entry
						// is read.
						int lastError = jsonResponse.getJSONObject(0).getInt(
								"last_error");
						if (lastError == 0) {
							JSONArray jsonArray = jsonResponse.getJSONObject(1)
									.getJSONArray("getlogodetails1");
							this.imageType = jsonArray.getJSONObject(0)
									.getString("imagetype");
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							// encoding may be JSON null. It is kept as Java null, so fetchImage
							// takes the raw byte path.
							encoding = jsonObject
									.isNull("encoding") ? null : jsonObject
									.getString("encoding");
							this.downloadUrl = jsonArray.getJSONObject(0)
									.getString("downloadurl");
							// The entry under cacheKey is removed before the download starts, so
							// it is gone even if fetchImage then fails.
							if (this.cacheKey != null) {
								EventRepository eventRepo = EventRepository
										.getInstance(context);
								eventRepo.remove(this.cacheKey);
							}
							retVal = fetchImage();
						} else {
							if (lastError == 1001) { // Authentication error
								Log.e("GetLogoDetails", "Authentication failure");
								AppUtils.handleAuthFailure(context);
								return false;
							} else {
								Log.e("GetLogoDetails", "Server error: "
										+ lastError);
								return false;
							}
						}
						return retVal;
					} else {
						Log.e("GetLogoDetails", "Null response from server");
					}
				} catch (Exception e) {
					if (AppUtils.DEBUG) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e("GetLogoDetails", "Invalid token");
			}
			// Reached after a null reply, a missing token or any caught exception, and each of
			// these yields false.
			return false;
		}
	}
}
