// Stand-in for the link-shortening service the app used for its share links (it can't be had):
// the link handed back is the long one the text holds, delivered on a worker thread as the
// service's answer would be.
package app.links;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Makes the share link of a text (e.g. "View your invoice at https://...").
 */
public class ShortUrlGenerator {

    public interface UrlCallback {
        void onUrlReady(boolean success, Uri url);
    }

    public ShortUrlGenerator(Context context) {
    }

    /** Calls back once, from another thread: success and the link, or false and null when the text holds no link. */
    public void generate(final String text, final UrlCallback callback) {
        new Thread(() -> {
            Matcher matcher = Patterns.WEB_URL.matcher(text != null ? text : "");
            if (matcher.find()) {
                callback.onUrlReady(true, Uri.parse(matcher.group()));
            } else {
                callback.onUrlReady(false, null);
            }
        }, "ShortUrlGenerator").start();
    }
}
