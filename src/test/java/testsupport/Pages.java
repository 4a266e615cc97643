package testsupport;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView keeps only the last URL loaded, has no page and takes no frame (WebView
 * leaves it to the browser engine); this one keeps every URL (the pages' JavaScript calls), takes
 * the frame it is laid out in and has a page height the test sets (tests: @Config(shadows = Pages.class)).
 */
@Implements(WebView.class)
public class Pages extends ShadowWebView {
    private static final List<String> URLS = new ArrayList<>();
    private static int contentHeight;

    @RealObject
    private WebView page;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = page.getLeft() != left || page.getTop() != top || page.getRight() != right
                || page.getBottom() != bottom;
        ReflectionHelpers.setField(page, "mLeft", left);
        ReflectionHelpers.setField(page, "mTop", top);
        ReflectionHelpers.setField(page, "mRight", right);
        ReflectionHelpers.setField(page, "mBottom", bottom);
        return changed;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        synchronized (URLS) {
            URLS.add(url);
        }
    }

    @Implementation
    protected int getContentHeight() {
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        return 1;
    }

    /** The height of the page shown, in pixels. */
    public static void setContentHeight(int height) {
        contentHeight = height;
    }

    /** The argument of the last call of the page's JavaScript function, as the app passed it (a JSON text). */
    public static String lastCall(String function) {
        String prefix = "javascript:" + function + "('";
        synchronized (URLS) {
            for (int i = URLS.size() - 1; i >= 0; i--) {
                String url = URLS.get(i);
                if (url.startsWith(prefix)) {
                    return url.substring(prefix.length(), url.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
                }
            }
        }
        return null;
    }

    public static List<String> urls() {
        synchronized (URLS) {
            return new ArrayList<>(URLS);
        }
    }

    public static void clear() {
        synchronized (URLS) {
            URLS.clear();
        }
        contentHeight = 0;
    }

    /** A blank picture of the page, as a device's WebView captures after loading. */
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(360, Math.max(contentHeight, 640));
        canvas.drawColor(Color.WHITE);
        picture.endRecording();
        return picture;
    }
}
