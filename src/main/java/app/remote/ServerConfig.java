/*
 * Holds the server base URLs and certificate file names, keyed by index, and serverIndex picks one
 * pair of them. When the system property is set, it replaces the base URL and also makes
 * hasCertificate return false. Callers that build endpoint strings in static fields read getApiUrl
 * only once, when their class loads.
 */
package app.remote;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    private static final Map<Integer, String> certificates;
    private static final Map<Integer, String> serverUrls;
    private static ServerConfig instance = null;

    static {
        certificates = new HashMap<>();
        certificates.put(0, "dev_virtualbox_apache.crt");
        certificates.put(1, "certificate_ssl.crt");
        certificates.put(2, "apache_in.crt");
        certificates.put(3, "apache_test.crt");

        serverUrls = new HashMap<>();
        serverUrls.put(0, "https://192.168.1.6/");
        serverUrls.put(1, "https://192.168.1.6/");
        serverUrls.put(2, "https://in.invoicing.example/");
        serverUrls.put(3, "https://203.0.113.24/");
        serverUrls.put(4, "https://www.invoicing.example/");
    }

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    // index of the active server url and its certificate
    private int serverIndex = 2;

    // system property pointing the app at a server on this machine (e.g. "http://127.0.0.1:8080/")
    private static final String SERVER_URL_PROPERTY = "billsapp.server.url";

    public String getApiUrl() {
        String localUrl = System.getProperty(SERVER_URL_PROPERTY);
        // The base is expected to end in a slash, because v2/index.php is appended directly: base
        // A/ gives A/v2/index.php.
        return (localUrl != null ? localUrl : serverUrls.get(serverIndex)) + "v2/index.php";
    }

    String getCertificate() {
        return certificates.get(serverIndex);
    }

    boolean hasCertificate() {
        // Also false for index 4, which has a URL but no certificate entry.
        return System.getProperty(SERVER_URL_PROPERTY) == null && (certificates.get(serverIndex) != null);
    }
}
