package com.lorverex.billsapp.application;

import android.app.Application;

/**
 * The app's Application class.
 */
public class Lorverex extends Application {
}
