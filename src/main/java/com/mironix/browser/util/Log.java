/*
 * Sends debug lines to the Android log under one fixed tag.
 */
package com.mironix.browser.util;

public class Log {

    private static final String TAG = "browser";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
