package com.lorverex.billsapp.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field holding a comma-separated list (addresses, postal codes), each entry ended by a
 * comma.
 */
public class EditTextChips extends AppCompatEditText {
    public EditTextChips(Context context) {
        super(context);
    }

    public EditTextChips(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextChips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
