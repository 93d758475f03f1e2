/*
 * Declares native OpenCV routines that take Mat native addresses; the private local-photo routine
 * is reached through OpencvProcess.
 */
package com.melritia.mediahandlecore.libnative;

public class OpencvNative {
    //通过jni，调取底层C++
    private static native int ProcessLocalPhotoMat();

    public static native int ProcessCameraPreviewMat(long matInputRGBAaddr, long matBGSrcaddr, long matResultRGBAaddr, int color, int isLandscape);

    public static native void ConvertRGBtoGray(long matInputRGBAaddr, long matResultRGBAaddr);

    public static int OpencvProcess() {
        return ProcessLocalPhotoMat();
    }
}
