// Stand-in for the Baidu statistics service (com.baidu.mobstat.StatService): it logs each call
// and sends nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void setDebugOn(boolean debugOn) {
        Log.d(TAG, "setDebugOn " + debugOn);
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean autoTrack) {
        Log.d(TAG, "autoTrace " + autoTrace + " " + autoTrack);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "onEvent " + eventId + " " + label);
    }
}
