/*
 * Static logging to logcat under the Nortetec tag, with an optional broadcast of debug text.
 */
package com.nortetec.mm.android.library.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nortetec.mm.android.library.receivers.impl.LogMessageReceiver;

public class Logger {
    private static final String TAG = "Nortetec";

    public static void Debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Also hands the message to LogMessageReceiver, which buffers the device logs for upload.
     */
    public static void Debug(String message, Context context) {
        Debug(message);
        // Explicit intent, so only LogMessageReceiver receives it; the text travels in the Message
        // extra.
        context.sendBroadcast(new Intent(context, LogMessageReceiver.class).putExtra("Message", message));
    }

    public static void Error(String message, Exception error) {
        // Passes the exception so the log line carries its stack trace.
        Log.e(TAG, message, error);
    }
}
