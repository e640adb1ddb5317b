/*
 * Forwards debug and error messages, tag included, straight to android.util.Log.
 */
package com.calvaza.location.epathmap.utils;

import android.util.Log;

/**
 * Logging shorthand over android.util.Log.
 */
public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
