package com.melritia.mediahandlecore.util;

import android.util.Log;

/**
 * The media library's log.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
