/*
 * Lists the stored profiles and routes the user to creating or editing one. On creation it checks
 * the store: with exactly one profile it closes itself and opens CreateProfileActivity carrying
 * that profile's token, and with none it also finishes. Each resume, and each change reported by
 * the adapter, reloads the profiles on a background thread into the shared profiles list, then
 * posts a message to ProfileHandler. ProfileHandler, running on the main thread, sets a fresh
 * ProfileAdapter over that list, and both sides lock on the list while doing so.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import app.adapters.ProfileAdapter;

import analytics.Analytics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import app.invoice.Profile;

import app.storage.ProfileStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewProfileActivity extends BaseActivity implements ProfileAdapter.ProfileSelectionListener {

    /**
     * Shared by the loader thread, the handler and the adapter, so writes and the adapter hand-off
     * both synchronize on this object.
     */
    private final ArrayList profiles = new ArrayList<Profile>();
    private RecyclerView profileList;
    private ProfileStore profileStore;
    /**
     * Created in onCreate before the first onResume, since every loader thread sends its result
     * through it.
     */
    private ProfileHandler profileHandler;

    // Loads the profiles off the main thread and notifies the handler.
    private void loadProfiles() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (profiles) {
                    profiles.clear();
                    // The list is cleared and refilled on each load, so repeated resumes do not
                    // duplicate entries.
                    profiles.addAll(profileStore.getProfiles());
                    // A message is sent even with no profiles, so an emptied store clears the list.
                    Message message = new Message();
                    Bundle data = new Bundle();
                    // handleMessage acts only on a "result" of 1; a message without this key reads
                    // as -1 and is ignored.
                    data.putInt("result", 1);
                    message.setData(data);
                    profileHandler.sendMessage(message);
                }
            }
        }.start();
    }

    @Override
    public void onProfileChanged() {
        // Called back by ProfileAdapter, and reloads from the store so the list reflects the
        // change.
        loadProfiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileStore = ProfileStore.getInstance(this);

        // The count is read once, only to choose among the zero, one and many-profile routes.
        int count = profileStore.getProfiles().size();

        if (count == 0) {
            finish();
        } else if (count == 1) {
            finish();
            // The token is passed as the "profile_token" extra so CreateProfileActivity can open
            // this single profile.
            String token = ((Profile) profileStore.getProfiles().get(0)).getToken();
            Intent intent = new Intent(ViewProfileActivity.this, CreateProfileActivity.class);
            intent.putExtra("profile_token", token);
            startActivity(intent);
        }
        setContentView(R.layout.activity_view_profile);
        HashMap<String, String> eventValue = new HashMap<String, String>();
        eventValue.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", eventValue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Built here on the main thread, so its messages are handled on the main thread too.
        profileHandler = new ProfileHandler(this);

        profileList = findViewById(R.id.view_list);

        FloatingActionButton fabCreate = findViewById(R.id.profile_create);
        if (profileList != null) {
            profileList.setLayoutManager(new NPALinearLayoutManager(this));
        }

        fabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewProfileActivity.this, CreateProfileActivity.class);
                // REORDER_TO_FRONT brings an existing CreateProfileActivity in this task forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ViewProfileActivity.this.startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileList.removeAllViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> eventValue = new HashMap<String, String>();
        eventValue.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", eventValue);
        // Reloading on every resume means profiles added in CreateProfileActivity appear when the
        // user returns.
        loadProfiles();
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * activity in memory.
     */
    public static class ProfileHandler extends Handler {

        private final WeakReference activityRef;

        ProfileHandler(ViewProfileActivity activity) {
            super();
            activityRef = new WeakReference(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            ViewProfileActivity activity = (ViewProfileActivity) activityRef.get();
            // If the activity has been collected, the message is dropped and no adapter is set.
            if (activity != null && data.getInt("result", -1) == 1) {
                synchronized (activity.profiles) {
                    // A new adapter is built for each message, wrapping the same shared list
                    // rather than a copy of it.
                    activity.profileList.setAdapter(new ProfileAdapter(activity.profiles, activity));
                }
            }
        }
    }
}
