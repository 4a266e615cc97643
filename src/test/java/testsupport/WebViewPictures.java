package testsupport;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView draws nothing and captures no picture; this one hands out a blank page-sized
 * picture, as a device's WebView would after loading (tests: @Config(shadows = WebViewPictures.class)).
 */
@Implements(WebView.class)
public class WebViewPictures extends ShadowWebView {
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(360, 640);
        canvas.drawColor(Color.WHITE);
        picture.endRecording();
        return picture;
    }
}
