package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.CustomerChangeEvent;
import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The bill formats: one row per bundled template (templates_settings.json), the one in use
 * checked. A tap opens the template in CustomItemsActivity with the company's saved settings for
 * it; what that screen saves becomes the company's format of that template and the format in use.
 * A long press deletes the company's format of that template. Both go to the server through
 * SyncDataService (SYNC_FORMAT).
 */
public class ViewFormatActivity extends BaseActivity {
    private static final int EDIT_FORMAT = 1;
    private final ArrayList<String> templates = new ArrayList<>();
    private ListView formatList;
    private EventRepository formats;
    private SettingsStore prefs;
    private String editedTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        formats = EventRepository.getInstance(this);
        prefs = SettingsStore.getInstance(this);
        try (InputStream in = getAssets().open("templates_settings.json")) {
            JSONArray array = new org.json.JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("templates");
            for (int i = 0; i < array.length(); i++) {
                templates.add(array.getJSONObject(i).getString("name"));
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        formatList = new ListView(this);
        formatList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        formatList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, templates));
        formatList.setOnItemClickListener((parent, view, position, id) -> edit(templates.get(position)));
        formatList.setOnItemLongClickListener((parent, view, position, id) -> delete(templates.get(position)));
        setContentView(formatList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCurrent();
    }

    /** Checks the row of the format in use; none when no format is in use. */
    private void showCurrent() {
        CustomerChangeEvent current = formats.getEvent(prefs.getString(getString(R.string.pref_key_current_format_token), ""));
        int row = current != null && current.getSyncStatus() != 2 ? templates.indexOf(current.getFormatType()) : -1;
        formatList.clearChoices();
        if (row >= 0) {
            formatList.setItemChecked(row, true);
        }
    }

    /** The company's format of this template, or null; formats waiting to be deleted don't count. */
    private CustomerChangeEvent findFormat(String template) {
        for (CustomerChangeEvent format : formats.getAll()) {
            if (format.getSyncStatus() != 2 && template.equals(format.getFormatType())) {
                return format;
            }
        }
        return null;
    }

    private void edit(String template) {
        editedTemplate = template;
        Intent intent = new Intent(this, CustomItemsActivity.class);
        intent.putExtra("format", template);
        CustomerChangeEvent format = findFormat(template);
        if (format != null && format.getCustomItems() != null) {
            intent.putExtra("data", format.getCustomItems().toString());
        }
        startActivityForResult(intent, EDIT_FORMAT);
    }

    private boolean delete(String template) {
        CustomerChangeEvent format = findFormat(template);
        if (format != null) {
            formats.updateSyncStatus(format.getFormatToken(), 2);
            sync();
            showCurrent();
            Toast.makeText(this, R.string.format_deleted, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EDIT_FORMAT || resultCode != RESULT_OK || data == null || editedTemplate == null) {
            return;
        }
        JSONArray items;
        try {
            items = new JSONArray(data.getStringExtra("data"));
        } catch (JSONException e) {
            return;
        }
        CustomerChangeEvent format = findFormat(editedTemplate);
        String token = format != null ? format.getFormatToken() : AppUtils.generateId();
        formats.save(new CustomerChangeEvent(token, editedTemplate, format != null ? format.getLogoUri() : null,
                format != null ? format.getBackgroundImage() : null, items, 0));
        prefs.putString(getString(R.string.pref_key_current_format_token), token);
        sync();
        showCurrent();
    }

    private void sync() {
        Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.SYNC_FORMAT");
        SyncDataService.startSync(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
