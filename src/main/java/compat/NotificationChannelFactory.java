package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;

/**
 * Makes the notification channels of the sync progress notifications (API 26 and later).
 */
@TargetApi(26)
public class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    /** A channel without badge, vibration or light: progress notifications come and go. */
    public static NotificationChannel create(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.enableLights(false);
        return channel;
    }
}
