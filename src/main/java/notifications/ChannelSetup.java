package notifications;

import android.os.Build;

/**
 * Checks, before channels are made, that the platform has notification channels.
 */
public class ChannelSetup {
    private ChannelSetup() {
    }

    /** True from API 26, where notifications need a channel. */
    public static boolean prepare() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
