/*
 * Shows a help string resource rendered as HTML and logs create and resume analytics events tagged
 * with the activity's class name.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.HashMap;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ref);

        HashMap<String, String> contentData = new HashMap<>();
        contentData.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", contentData);

        TextView textView = findViewById(R.id.ref_content);
        // A layout without ref_content still opens, just without the help text.
        if(textView != null) {
            textView.setText(Html.fromHtml(getString(R.string.manage_product_help)));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also fires right after onCreate, so first display logs both events.
        HashMap<String, String> contentData = new HashMap<>();
        contentData.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", contentData);
    }
}
