package com.melritia.mediahandlecore;

import android.util.Log;

import com.melritia.mediahandlecore.libnative.OpencvNative;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

/**
 * 视频绿幕技术，并且实现背景切换
 */
public class OpencvGSHandle {
    /**
     * These are static caches shared by every caller. The path decides when they are reloaded, and
     * release() clears all three.
     */
    private static String matBGPath;
    private static Mat matSrcBG;
    private static Mat matFlipBG;

    /**
     * Each call starts its own thread. The listener, if given, gets the native result code in
     * onEnd.
     */
    public static void execute(final OnHandleListener onHandleListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (onHandleListener != null) {
                    onHandleListener.onBegin();
                }
                int handleResult = OpencvNative.OpencvProcess();
                if (onHandleListener != null) {
                    onHandleListener.onEnd(handleResult);
                }
            }
        }).start();
    }

    static {
        System.loadLibrary("opencv_java");
        System.loadLibrary("opencv_jni");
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

    /**
     * 获取版本号
     *
     * @return 当前版本号
     */
    public static String version() {
        return "2.1";
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Frees the native memory of both background Mats and clears the path, so the next
        // CheckGSConvertBG reads the image again.
        if (matSrcBG != null) {
            matSrcBG.release();
            matSrcBG = null;
        }
        if (matFlipBG != null) {
            matFlipBG.release();
            matFlipBG = null;
        }
        matBGPath = null;
    }


    /**
     * Opencv获取rgb图片所对应的灰度图
     *
     * @param matInputRGBA 输入
     * @param matResult    输出
     */
    public static void ConvertRGBtoGray(Mat matInputRGBA, Mat matResult) {
        // Only the native addresses are passed, and neither argument is null-checked here.
        OpencvNative.ConvertRGBtoGray(matInputRGBA.getNativeObjAddr(), matResult.getNativeObjAddr());
    }


    /**
     * 进行绿幕抠图处理，然后再和本地的背景图片进行替换
     *
     * @param matInputRGBA 输入，RGBA格式
     * @param matResult    输出，RGBA格式
     * @param bgPath       本地背景图片路径
     * @param color        绿幕对应颜色，默认是绿色，使用OpencvGSHandle中的三个常量
     * @return -1-输入数据有为null，-2-背景数据有误，-3-背景图片读取错误，其他为底层处理结果
     */
    public static int CheckGSConvertBG(Mat matInputRGBA, Mat matResult, String bgPath, int color) {
        // Same as the full form with isLandscape and isFlip both false.
        return CheckGSConvertBG(matInputRGBA, matResult, bgPath, color, false);
    }

    /**
     * 进行绿幕抠图处理，然后再和本地的背景图片进行替换
     *
     * @param matInputRGBA 输入，RGBA格式
     * @param matResult    输出，RGBA格式
     * @param bgPath       本地背景图片路径
     * @param color        绿幕对应颜色，默认是绿色，使用OpencvGSHandle中的三个常量
     * @param isLandscape  是否为横屏
     * @return -1-输入数据有为null，-2-背景数据有误，-3-背景图片读取错误，其他为底层处理结果
     */
    public static int CheckGSConvertBG(Mat matInputRGBA, Mat matResult, String bgPath, int color, boolean isLandscape) {
        // Same as the full form with isFlip false.
        return CheckGSConvertBG(matInputRGBA, matResult, bgPath, color, isLandscape, false);
    }

    /**
     * 进行绿幕抠图处理，然后再和本地的背景图片进行替换
     *
     * @param matInputRGBA    输入，RGBA格式
     * @param matResult       输出，RGBA格式
     * @param bgPath          本地背景图片路径
     * @param color           绿幕对应颜色，默认是绿色，使用OpencvGSHandle中的三个常量
     * @param isLandscape     是否为横屏
     * @param isFlip          是否使用翻转(旋转180度)后的背景图
     * @return -1-输入数据有为null，-2-背景数据有误，-3-背景图片读取错误，其他为底层处理结果
     */
    public static int CheckGSConvertBG(Mat matInputRGBA, Mat matResult, String bgPath, int color, boolean isLandscape, boolean isFlip) {
        // Values outside COLOR_RED..COLOR_BLUE (0..2) fall back to green instead of failing.
        if (color<COLOR_RED||color>COLOR_BLUE){
            // 避免传参异常，默认设置绿幕
            color = COLOR_GREEN;
        }
        if (matInputRGBA == null || matResult == null) {
            Log.e("OpencvGSHandle", "matInputRGBA or matResultRGBA is null");
            return -1;
        }

        if (bgPath == null || bgPath.length() <= 0) {
            Log.e("OpencvGSHandle", "bgPath is null or bgPath length is 0");
            return -2;
        }

        // The same path reuses the cached Mats across frames. A different path releases both Mats,
        // so the block below reloads them from the new file.
        if (matBGPath == null) {
            Log.e("OpencvGSHandle", "matBGPath is null,will setting matBGPath");
            matBGPath = bgPath;
        } else if (!matBGPath.equals(bgPath)) {
            matBGPath = bgPath;
            if (matSrcBG != null) {
                matSrcBG.release();
                matSrcBG = null;
            }
            if (matFlipBG != null) {
                matFlipBG.release();
                matFlipBG = null;
            }
        }

        // The image is read once per path, and again while it could not be read (imread gives an
        // empty Mat then). Flipping around axis 0 and then axis 1 rotates the copy by 180 degrees.
        if (matSrcBG == null || matSrcBG.empty()) {
            matSrcBG = Highgui.imread(matBGPath);//得到OpenCV的Mat数据，以BGR格式
            matFlipBG = new Mat();
            matSrcBG.copyTo(matFlipBG);
            Core.flip(matFlipBG, matFlipBG, 0);
            Core.flip(matFlipBG, matFlipBG, 1);
        }

        if (matSrcBG == null || matFlipBG == null || matSrcBG.empty()) {
            Log.e("OpencvGSHandle", "read matBG is null,please check matBGPath");
            return -3;
        }

        // The background stays in the BGR order imread gives, while input and result are RGBA.
        // isLandscape reaches the native side as 1 or 0.
        if (isFlip) {
            return OpencvNative.ProcessCameraPreviewMat(matInputRGBA.getNativeObjAddr(), matFlipBG.getNativeObjAddr(), matResult.getNativeObjAddr(), color, isLandscape ? 1 : 0);
        } else {
            return OpencvNative.ProcessCameraPreviewMat(matInputRGBA.getNativeObjAddr(), matSrcBG.getNativeObjAddr(), matResult.getNativeObjAddr(), color, isLandscape ? 1 : 0);
        }
    }

    /**===================绿幕颜色设置===================
     */
    public static final int COLOR_RED = 0;
    /**
     * The range check in CheckGSConvertBG relies on RED being the lowest value and BLUE the
     * highest.
     */
    public static final int COLOR_GREEN = 1;
    public static final int COLOR_BLUE = 2;
}
