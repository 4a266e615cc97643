/*
 * Opens a preview of a bill format in a single fragment, taking the "format" and "data" strings
 * from the launching intent; either is null when absent, and the home button closes the screen.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.lorverex.billsapp.R;

import app.dialogs.FormatPreviewFragment;

public class BillFormatReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_format_review);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        String format = null, data = null;
        if(b != null){
            format = b.getString("format", null);
            data = b.getString("data", null);
        }

        // The preview is added to R.id.container under the tag "format_preview", once: after a
        // rotation the fragment manager restores the one already there.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Both strings go to the preview along with 1 and true, and null values are passed on
            // as they are.
            ft.add(R.id.container, FormatPreviewFragment.newInstance(
                    1, format, data, true), "format_preview");
            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
