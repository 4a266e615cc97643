/*
 * A single shared client runs every server call: post joins the non-null fields into a url-encoded
 * UTF-8 body, sends it through a connection from open, and reads the whole answer as one JSON
 * array, while openStream hands back a GET body. open sets the timeouts and, for HTTPS when
 * ServerConfig names a certificate, installs the pinned socket factory, which is built once and
 * then kept on the instance. Every failure is logged and answered as null instead of being thrown.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

import app.util.AppUtils;

/**
 * Talks to the app's server: form fields POSTed url-encoded, a JSON array answered. HTTPS calls
 * trust only the certificate asset that ServerConfig names, when it names one.
 */
public class JsonHttpClient {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static JsonHttpClient instance;
    private final Context context;
    /**
     * Built on the first HTTPS call that finds the certificate asset; while the asset is missing
     * it stays null, so later calls try the asset again.
     */
    private SSLSocketFactory pinnedSocketFactory;

    private JsonHttpClient(Context context) {
        this.context = context;
    }

    public static synchronized JsonHttpClient getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, whichever context the first caller passes.
            instance = new JsonHttpClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * POSTs the fields (null values are left out) and answers the parsed JSON array, or null when
     * the call or the parsing fails.
     */
    public JSONArray post(String url, Map<String, String> fields) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Fields with null values are skipped, so {a=1, b=null} posts just "a=1".
                if (field.getValue() == null) {
                    continue;
                }
                // '&' goes only between pairs; an empty map posts an empty body of length 0.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Needs the byte length of the UTF-8 body, which can differ from its character count.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // Any code other than 200 counts as a failure, even another 2xx.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("JsonHttpClient", "HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read answers -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The answer must be a JSON array at the top level; anything else throws here and is
            // answered as null by the catch.
            return new JSONArray(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("JsonHttpClient", "Request to " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on the success path and on every failure path after the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public JSONArray request(String url, Map<String, String> fields) {
        return post(url, fields);
    }

    public JSONArray postForJson(String url, Map<String, String> fields) {
        return post(url, fields);
    }

    /** GETs the URL and answers its body, or null when it cannot be fetched. */
    public InputStream openStream(String url) {
        try {
            HttpURLConnection connection = open(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The caller owns this stream and must close it; the connection is not disconnected on
            // this path.
            return connection.getInputStream();
        } catch (Exception e) {
            Log.e("JsonHttpClient", "Download of " + url + " failed: " + e);
            return null;
        }
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 30 seconds for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        ServerConfig config = ServerConfig.getInstance();
        if (connection instanceof HttpsURLConnection && config.hasCertificate()) {
            SSLSocketFactory factory = pinnedSocketFactory(config.getCertificate());
            // Null means the asset is absent, and then the platform's default trust applies.
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
        }
        return connection;
    }

    /** A socket factory trusting only the certificate in the named asset; null when the asset is absent. */
    private synchronized SSLSocketFactory pinnedSocketFactory(String certificateAsset) throws Exception {
        // The method is synchronized, so callers that arrive together on first use build only one
        // factory.
        if (pinnedSocketFactory == null) {
            InputStream in;
            try {
                in = context.getAssets().open(certificateAsset);
            } catch (java.io.IOException e) {
                if (AppUtils.DEBUG) Log.d("JsonHttpClient", "No certificate asset " + certificateAsset);
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls makes an empty keystore, so the asset's certificate is the only
            // trusted entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server",
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
            in.close();
            TrustManagerFactory trust =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            pinnedSocketFactory = ssl.getSocketFactory();
        }
        return pinnedSocketFactory;
    }
}
