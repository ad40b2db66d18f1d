/*
 * Routes the module's log lines: i writes to the Android log under a fixed tag only when
 * HhkHooks.DEBUG is set, while x and e always go to the Xposed framework log with the same tag as
 * prefix.
 */
package io.github.renrilio.watchhelper;

import android.util.Log;

import de.robv.android.xposed.XposedBridge;

/**
 * i: Android log, only while HhkHooks.DEBUG; x and e: the framework log.
 */
final class Logx {
    private static final String TAG = "WatchHelper";

    private Logx() {}

    static void i(String msg) {
        if (HhkHooks.DEBUG) Log.i(TAG, msg);
    }

    static void x(String msg) {
        XposedBridge.log(TAG + ": " + msg);
    }

    static void e(String msg, Throwable t) {
        XposedBridge.log(TAG + ": " + msg);
        // The stack trace goes in as a separate log entry after the message.
        XposedBridge.log(t);
    }
}
