// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads the OpenCV
// native library the app ships (opencv_java).
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Cannot load opencv_java", e);
            return false;
        }
    }
}
