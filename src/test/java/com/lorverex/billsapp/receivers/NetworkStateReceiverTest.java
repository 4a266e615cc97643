/*
 * Checks which jobs a connectivity broadcast queues. connectivityChanged sets the active network's
 * capabilities through the shadow manager, broadcasts CONNECTIVITY_ACTION with a matching
 * no-connectivity extra, and idles the main looper so the receiver has run before Jobs is read.
 */
package com.lorverex.billsapp.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class NetworkStateReceiverTest {
    private Context context;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drains any jobs queued during startup.
        Jobs.take();
    }

    private void connectivityChanged(boolean online) {
        // A new capabilities object has no transport; Wi-Fi is added only for the online case.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The extra is the inverse of online, so the broadcast agrees with the capabilities set
        // just above.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        // Broadcasts are delivered on the main looper, so it has to be idled before the queued
        // jobs are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkBackStartsThePendingUpload() {
        // first time: the daily full sync too
        connectivityChanged(true);
        // On the first change, the registration service is queued twice: once right after the full
        // sync and once after the upload.
        assertEquals(Arrays.asList("ALL", ".gcm.RegistrationIntentService", "UPLOADTASK", ".gcm.RegistrationIntentService"),
                Jobs.actions());
        connectivityChanged(true);
        // A second online change in the same run skips the full sync.
        assertEquals(Arrays.asList("UPLOADTASK", ".gcm.RegistrationIntentService"), Jobs.actions());
        connectivityChanged(false);
        // Going offline queues nothing.
        assertTrue(Jobs.actions().isEmpty());
    }
}
