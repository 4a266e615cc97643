/*
 * A dialog fragment that shows a ColorPalette and passes the tapped colour to a listener before
 * closing. newInstance puts the title, colours, selected colour, column count and swatch spacing
 * in the arguments. onCreateDialog reads them back and draws the palette. The listener is not part
 * of the arguments and must be set with setOnColorSelectedListener.
 */
package com.lorverex.billsapp.views.colorpicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog showing a ColorPalette; picking a swatch reports its colour and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {
    private static final String ARG_TITLE = "title_id";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED = "selected_color";
    private static final String ARG_COLUMNS = "columns";
    private static final String ARG_SIZE = "size";

    /**
     * May be null; a tap then only closes the dialog.
     */
    private ColorPalette.ColorSelectedListener listener;

    /** size is the spacing around each swatch, in dp. */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putIntArray(ARG_COLORS, colors);
        args.putInt(ARG_SELECTED, selectedColor);
        args.putInt(ARG_COLUMNS, columns);
        args.putInt(ARG_SIZE, size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPalette.ColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ColorPalette palette = new ColorPalette(requireContext());
        // The colors array must not be null, and columns must be above zero, because drawPalette
        // starts a new row at each i % columns == 0.
        palette.drawPalette(args.getIntArray(ARG_COLORS), args.getInt(ARG_SELECTED),
                args.getInt(ARG_COLUMNS), args.getInt(ARG_SIZE), color -> {
                    if (listener != null) listener.onColorSelected(color);
                    // The listener is called before dismiss, so it gets the colour while the
                    // dialog is still shown.
                    dismiss();
                });
        // The dialog has no buttons, so a swatch tap is the only way to report a colour.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE))
                .setView(palette)
                .create();
    }
}
