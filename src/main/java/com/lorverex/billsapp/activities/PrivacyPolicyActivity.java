/*
 * Shows a web page: the activity inflates a layout holding a WebView and loads the address kept in
 * the privacy_url string resource, with an Up arrow that acts as back.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;

public class PrivacyPolicyActivity extends BaseActivity {

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up returns to the previous screen instead of a declared parent.
        onBackPressed();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_privacy_policy);
        setupActionBar();
        WebView privacyWebView = findViewById(R.id.privacyWebView);
        privacyWebView.loadUrl(getString(R.string.privacy_url));
    }

}
