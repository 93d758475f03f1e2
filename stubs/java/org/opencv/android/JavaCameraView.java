// Stand-in for OpenCV's Android camera preview (org.opencv.android.JavaCameraView), in the app's
// variant with getCamera(): frames of the host's android.hardware.Camera become RGBA Mats.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private static final String TAG = "JavaCameraView";

    private Camera mCamera;
    private int mFrameWidth;
    private int mFrameHeight;
    private Mat mYuv;
    private Mat mRgba;
    private final CvCameraViewFrame mFrame = new CvCameraViewFrame() {
        @Override
        public Mat rgba() {
            return mRgba;
        }
    };

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public synchronized void enableView() {
        if (mCamera != null) {
            return;
        }
        int cameraId = findCameraId();
        Log.d(TAG, "Opening camera " + cameraId);
        mCamera = Camera.open(cameraId);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        // Mats are made only here: OpenCV's native library is loaded by now.
        mYuv = new Mat(mFrameHeight * 3 / 2, mFrameWidth, CvType.CV_8UC1);
        mRgba = new Mat();
        mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public synchronized void disableView() {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
        mListener.onCameraViewStopped();
        mYuv.release();
        mRgba.release();
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera == null) {
            return;
        }
        // NV21: the Y plane followed by interleaved V/U at half resolution
        mYuv.put(0, 0, data);
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21);
        deliverAndDrawFrame(mFrame);
    }

    // The first camera facing the way the index asks for, else camera 0.
    private int findCameraId() {
        int facing = mCameraIndex == CAMERA_ID_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }
}
