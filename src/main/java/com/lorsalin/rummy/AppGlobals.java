/*
 * Holds the state shared across the app: the running activity, set by AppActivity.onCreate and
 * used by LocationUtil, and the install referrer that ReferrerHelper stores.
 */
package com.lorsalin.rummy;

import android.app.Activity;

public abstract class AppGlobals {
    public static Activity activity;
    public static String installReferrer;
}
