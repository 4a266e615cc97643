package app.invoice;

import org.json.JSONArray;

/**
 * A bill format: its token, type, logo, background image, custom items and sync status (0 not yet on
 * the server, 1 synced).
 */
public class CustomerChangeEvent {
    private String formatToken;
    private final String formatType;
    private final String logoUri;
    private final String backgroundImage;
    private final JSONArray customItems;
    private int syncStatus;

    public CustomerChangeEvent(String formatToken, String formatType, String logoUri,
                               String backgroundImage, JSONArray customItems, int syncStatus) {
        this.formatToken = formatToken;
        this.formatType = formatType;
        this.logoUri = logoUri;
        this.backgroundImage = backgroundImage;
        this.customItems = customItems;
        this.syncStatus = syncStatus;
    }

    public String getFormatToken() {
        return formatToken;
    }

    public String getFormatType() {
        return formatType;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public JSONArray getCustomItems() {
        return customItems;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setFormatToken(String formatToken) {
        this.formatToken = formatToken;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getToken() {
        return formatToken;
    }

    public String getLogoUrl() {
        return logoUri;
    }

    /** The logo as a data URL a page can show; null when the format has none or it can't be read. */
    public Object getLogoData(android.content.Context context) {
        if (logoUri == null) {
            return null;
        }
        try (java.io.InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(logoUri))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return "data:image/png;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }
}
