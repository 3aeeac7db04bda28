/*
 * Writes the app's debug and error messages to android.util.Log under the given tag.
 */
package com.lorsalin.rummy;

import android.util.Log;

public abstract class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
