/*
 * Builds its screen in code: a SignatureView filling the space above a clear button and a save
 * button. Save draws the view's current content into a bitmap and writes it as PNG over any
 * earlier file. It closes only when the write succeeds; on an I/O error the message shows in a
 * toast and the screen stays open. All strokes collect in one Path, so the image is the white
 * background plus every stroke since the last clear.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorverex.billsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature for the bills: drawn with a finger, saved as signature.png in the app's files.
 */
public class FingerPaintActivity extends BaseActivity {
    /**
     * File name under getFilesDir() that save writes.
     */
    public static final String SIGNATURE_FILE = "signature.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SignatureView signature = new SignatureView(this);
        Button clear = new Button(this);
        clear.setText(R.string.signature_clear);
        clear.setOnClickListener(v -> signature.clear());
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> {
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SIGNATURE_FILE))) {
                // PNG is lossless, so the quality value 100 has no effect.
                signature.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                Toast.makeText(this, R.string.signature_saved, Toast.LENGTH_SHORT).show();
                finish();
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the signature all the height the two buttons leave.
        layout.addView(signature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(clear);
        layout.addView(save);
        setContentView(layout);
    }

    /** Black strokes on white, one path per touch. */
    static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath so separate strokes are not joined; every other
            // action, including ACTION_UP and ACTION_CANCEL, extends the line to the event's
            // point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            // invalidate() asks for onDraw; returning true keeps the rest of the gesture coming to
            // this view.
            invalidate();
            return true;
        }

        void clear() {
            // Empties the path; the white background stays.
            path.reset();
            invalidate();
        }

        Bitmap toBitmap() {
            // At least 1 by 1, because createBitmap rejects a zero width or height, which a view
            // that is not laid out yet has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() paints the background and then onDraw's path into the bitmap.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
