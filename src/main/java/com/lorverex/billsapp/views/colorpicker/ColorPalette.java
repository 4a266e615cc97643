package com.lorverex.billsapp.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour swatches in rows of a given number of columns. The selected colour is ringed; a tap on a
 * swatch reports its colour. Each swatch carries its colour as its tag.
 */
public class ColorPalette extends LinearLayout {
    private static final int SWATCH_DP = 40;

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPalette(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Lays out the swatches; spacing is the gap around each swatch in dp. */
    public void drawPalette(int[] colors, int selectedColor, int columns, int spacing,
                            final ColorSelectedListener listener) {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row);
            }
            final int color = colors[i];
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            shape.setStroke(dp(color == selectedColor ? 4 : 1), color == selectedColor ? Color.BLACK : Color.LTGRAY);
            View swatch = new View(getContext());
            swatch.setBackground(shape);
            swatch.setTag(color);
            swatch.setSelected(color == selectedColor);
            LayoutParams params = new LayoutParams(dp(SWATCH_DP), dp(SWATCH_DP));
            params.setMargins(dp(spacing), dp(spacing), dp(spacing), dp(spacing));
            row.addView(swatch, params);
            swatch.setOnClickListener(v -> {
                if (listener != null) listener.onColorSelected(color);
            });
        }
    }
}
