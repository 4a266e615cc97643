/*
 * Shows the page whose address arrives in the url extra inside a WebView. The activity finishes at
 * once when no url was passed.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorverex.billsapp.R;

public class TermsAndConditionsActivity extends BaseActivity {
    private String url = null;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url", null);
        }

        webView = findViewById(R.id.webView);

        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }
}
