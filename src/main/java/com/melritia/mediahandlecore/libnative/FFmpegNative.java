/*
 * Java entry point that hands an FFmpeg argument array to native code.
 */
package com.melritia.mediahandlecore.libnative;

public class FFmpegNative {
    //通过jni执行FFmpeg命令
    private static native int mediahandle(String[] argv);

    public static int FFmpegCmd(String params[]) {
        return mediahandle(params);
    }
}
