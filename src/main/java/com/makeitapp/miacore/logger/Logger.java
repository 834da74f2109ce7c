package com.makeitapp.miacore.logger;

import android.util.Log;

/**
 * Writes the app's trace lines to the Android log.
 */
public class Logger {

    private static final String TAG = "MIA";

    public static void onChannel(Channel channel, String message) {
        Log.d(TAG, "[" + channel + "] " + message);
    }
}
