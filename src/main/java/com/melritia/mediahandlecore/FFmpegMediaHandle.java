/*
 * Runs an FFmpeg argument array through native code on a new background thread, reporting the
 * start and the native integer result to an optional listener. The static block loads both native
 * libraries when the class is first initialised, before any execute call.
 */
package com.melritia.mediahandlecore;

import com.melritia.mediahandlecore.libnative.FFmpegNative;

/**
 * 音视频处理库FFmpeg的相关操作
 */
public class FFmpegMediaHandle {
    public static void execute(final String params[], final OnHandleListener onHandleListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (onHandleListener != null) {
                    onHandleListener.onBegin();
                }
                // This blocks only the worker thread, so onBegin and onEnd are both called on that
                // thread, not on the caller's.
                int handleResult = FFmpegNative.FFmpegCmd(params);
                if (onHandleListener != null) {
                    onHandleListener.onEnd(handleResult);
                }
            }
        }).start();
    }

    static {
        System.loadLibrary("XBFXFfmpeg");
        System.loadLibrary("ffmpeg_jni");
    }

    public interface OnHandleListener {
        /**
         * 开始处理
         */
        void onBegin();

        /**
         * 结束处理
         *
         * @param result 处理结果
         */
        void onEnd(int result);
    }
}
