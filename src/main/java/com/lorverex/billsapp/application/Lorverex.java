package com.lorverex.billsapp.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.lorverex.billsapp.receivers.NetworkStateReceiver;

/**
 * The app's Application class.
 */
public class Lorverex extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // connectivity changes reach only receivers registered while the app runs (API 24 and later)
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(new NetworkStateReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new NetworkStateReceiver(), filter);
        }
    }

    /** Reads the customers' names again after customers were added or changed in bulk. */
    public void refreshCustomers() {
        app.storage.CustomerRepository.getInstance(this).sync(this);
    }
}
