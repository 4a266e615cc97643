package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

import app.invoice.CompanyMessage;
import app.storage.CompanyMessageStore;
import base.BaseActivity;

/**
 * The alerts inbox: the company messages (what's new, ads, sync warnings about bills), newest
 * first; opening it counts them as seen, which clears the home screen's badge.
 */
public class AlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        ListView list = findViewById(R.id.alerts_list);
        list.setEmptyView(findViewById(R.id.alerts_empty));
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (CompanyMessage message : CompanyMessageStore.getInstance(this).getMessages()) {
            HashMap<String, String> row = new HashMap<>();
            row.put("title", message.getTitle());
            row.put("text", text(message.getContent()));
            rows.add(row);
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        CompanyMessageStore.getInstance(this).markMessagesSeen();
    }

    /** The texts of a message's content ([{"text": ...}]), one per line; other content shows as it is. */
    private static String text(String content) {
        if (content == null) {
            return null;
        }
        try {
            JSONArray parts = new JSONArray(content);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                text.append(i > 0 ? "\n" : "").append(parts.getJSONObject(i).optString("text"));
            }
            return text.toString();
        } catch (JSONException e) {
            return content;
        }
    }
}
