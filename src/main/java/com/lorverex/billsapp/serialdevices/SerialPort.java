/*
 * Opens a serial device through the native "serialport" library, which applies the baud rate,
 * parity, data bits and stop bits and returns a file descriptor. The input and output streams both
 * wrap that one descriptor. The static block loads the library when the class is first
 * initialized, so a missing library fails there, before any port is opened.
 */
package com.lorverex.billsapp.serialdevices;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static final String TAG = "SerialPort";

    public FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudRate, char parity, int dataBits, int stopBits) throws SecurityException, IOException {

        /* Open the serial port */
        mFd = open(device.getAbsolutePath(), baudRate, parity, dataBits, stopBits);
        // A null descriptor means the native open failed; the IOException carries no message.
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams share mFd; reads and writes go to the same device handle.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    // Getters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    // JNI
    native private static FileDescriptor open(String path, int baudRate, int parity, int dataBits, int stopBits);

    public native void close();

    static {
        Log.d(TAG, "本地库加载中");
        // Must run before any native method is called; the static initializer guarantees this.
        System.loadLibrary("serialport");
        Log.d(TAG, "本地库加载中2");
    }
}
