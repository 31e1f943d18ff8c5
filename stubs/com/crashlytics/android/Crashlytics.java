// Stand-in for the Crashlytics crash reporter (not served): reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? TAG : tag, message);
    }

    public static void logException(Throwable throwable) {
        // Only writes to logcat here, whereas Crashlytics sends this as a non-fatal report.
        Log.e(TAG, "non-fatal", throwable);
    }
}
