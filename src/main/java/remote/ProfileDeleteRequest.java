/*
 * Deletes a profile on the server first and removes it from ProfileStore only after a success
 * reply, so a failed call leaves the device copy in place.
 */
package remote;

import android.content.Context;

import java.util.HashMap;

import app.storage.ProfileStore;

/**
 * Deletes a business profile on the server (deleteprofile), then on the device.
 */
public class ProfileDeleteRequest {
    private final Context context;

    public ProfileDeleteRequest(Context context) {
        this.context = context;
    }

    public boolean deleteProfile(String profileToken) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("profiletoken", profileToken);
        if (ServerCall.post(context, "deleteprofile", fields) == null) {
            return false;
        }
        ProfileStore.getInstance(context).deleteProfile(profileToken);
        return true;
    }
}
