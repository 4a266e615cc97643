package app.invoice;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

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

    /** The format's logo as the sync saved it (files/logoDir, PNG), as a data URL; null when there is none. */
    public String getLogo(Context context) {
        if (logoUri == null || logoUri.isEmpty()) {
            return null;
        }
        File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir", logoUri);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /** A custom item of the format kept as {"name": name, "value": value}; null when absent. */
    private String getCustomValue(String name) {
        for (int i = 0; customItems != null && i < customItems.length(); i++) {
            org.json.JSONObject item = customItems.optJSONObject(i);
            if (item != null && name.equals(item.optString("name")) && !item.isNull("value")) {
                return item.optString("value");
            }
        }
        return null;
    }

    /** The bill title the format gives (its custom item "title"). */
    public String getTitle() {
        return getCustomValue("title");
    }

    public String getNotes() {
        return getCustomValue("notes");
    }

    public String getTerms() {
        return getCustomValue("terms");
    }
}
