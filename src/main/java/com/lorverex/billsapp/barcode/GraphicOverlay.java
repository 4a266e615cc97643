package com.lorverex.billsapp.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer laid over the camera preview.
 */
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
