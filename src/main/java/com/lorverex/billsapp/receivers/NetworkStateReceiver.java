/*
 * Reacts to connectivity broadcasts that carry extras. When a usable network is up, it starts a
 * full data sync at most once every 24 hours, measured from a saved last-sync time, and starts an
 * upload sync on every such broadcast. Each sync start also enqueues the token registration job
 * unless the app_mode resource is "cloud". Without a network it only logs.
 */
package com.lorverex.billsapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.gcm.RegistrationIntentService;
import com.lorverex.billsapp.services.SyncDataService;

import app.storage.SettingsStore;

import java.util.Date;

import app.util.AppUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * On API 23 and above, a network counts as available when the active network has Wi-Fi,
     * cellular, Ethernet or Bluetooth transport; whether it actually reaches the internet is not
     * checked. Older releases fall back to NetworkInfo.isConnected.
     */
    private Boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null) return false;

            NetworkCapabilities actNw =
                    connectivityManager.getNetworkCapabilities(nw);
            return actNw != null && (
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnected();
        }

    }

    private void startFullSync(Context ctx) {
        Intent intent = new Intent(ctx, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.ALL");
        SyncDataService.startSync(ctx, intent);

        // Both sync starters enqueue the registration job, so a broadcast that triggers a full
        // sync enqueues it twice.
        if (!"cloud".equals(ctx.getString(R.string.app_mode))) {
            RegistrationIntentService.enqueue(ctx, new Intent(ctx, RegistrationIntentService.class));
        }
    }

    private void startUploadSync(Context ctx) {
        Intent intent = new Intent(ctx, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.startSync(ctx, intent);

        if (!"cloud".equals(ctx.getString(R.string.app_mode))) {
            RegistrationIntentService.enqueue(ctx, new Intent(ctx, RegistrationIntentService.class));
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SettingsStore settings = SettingsStore.getInstance(context);

        if (AppUtils.DEBUG)
            Log.d("NetworkStateReceiver", "Network connectivity change");
        // Broadcasts without extras are ignored entirely, including the upload sync.
        if (intent.getExtras() != null) {
            if (isNetworkAvailable(context)) {
                Log.i("NetworkStateReceiver", "Network is connected");
                String lastSyncTime;

                // Perform full sync once in 24 hours saved Bills and Services data.
                // instead of frequently syncing every network state change.
                lastSyncTime = settings.getString(context.getString(R.string.last_sync_time),
                        context.getString(R.string.DEFAULT_SYNC_TIME_MILLS));

                // If either time fails to parse, the full-sync check is skipped, but the upload
                // sync below still runs.
                Date lastSyncDate = AppUtils.parseDate(lastSyncTime);
                Date currentTime = AppUtils.parseDate(AppUtils.now());
                if (lastSyncDate != null && currentTime != null) {
                    // Full sync runs when more than 86,400,000 ms (24 h) have passed, or when the
                    // stored value still equals the default, meaning it has never synced. For
                    // example, a last sync at 09:00 yesterday and now 09:01 gives 86,460,000 ms,
                    // so it syncs; at 08:59 it is skipped. If the clock reads earlier than the
                    // saved time, no full sync happens.
                    if ((currentTime.after(lastSyncDate) && (
                            (currentTime.getTime() - lastSyncDate.getTime() > 86400000L)))
                            || lastSyncTime.equals(context.getString(R.string.DEFAULT_SYNC_TIME_MILLS))) {
                        if (AppUtils.DEBUG)
                            Log.d("NetworkStateReceiver", "syncing...: last sync at: " + lastSyncTime
                                    + " current time: " + AppUtils.now());
                        // The time is saved before the sync starts, so the 24-hour window counts
                        // from the attempt even if the sync fails.
                        settings.putString(context.getString(R.string.last_sync_time), AppUtils.now());
                        startFullSync(context);
                    } else if (AppUtils.DEBUG)
                        Log.d("NetworkStateReceiver", "Ignore sync: last sync at: " + lastSyncTime
                                + " current time: " + AppUtils.now());
                }

                // The upload task is performed every time when the network state changes to sync
                // the unsynced changes to the server.
                startUploadSync(context);
            } else {
                // Both branches only log; the no-connectivity extra just picks the message.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    if (AppUtils.DEBUG)
                        Log.d("NetworkStateReceiver", "There's no network connectivity");
                } else {
                    if (AppUtils.DEBUG)
                        Log.d("NetworkStateReceiver", "No network connectivity available");
                }
            }
        }
    }
}
