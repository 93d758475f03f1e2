// Stand-in for OpenCV's Android camera view base (org.opencv.android.CameraBridgeViewBase): hands
// each camera frame to the listener and draws the Mat it returns on the view's surface.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    protected int mCameraIndex = CAMERA_ID_BACK;
    protected CvCameraViewListener2 mListener;
    private Bitmap mCacheBitmap;

    /**
     * In this stub the attrs only reach the view; OpenCV's constructor also reads camera_id and
     * show_fps from them.
     */
    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public abstract void enableView();

    public abstract void disableView();

    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener.onCameraFrame(frame);
        SurfaceHolder holder = getHolder();
        Surface surface = holder.getSurface();
        // Drawn only when the view has a surface (a holder may have none).
        if (surface == null || !surface.isValid()) {
            return;
        }
        if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols()
                || mCacheBitmap.getHeight() != modified.rows()) {
            mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, mCacheBitmap);
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            // Drawn unscaled at the corner in this stub, unlike OpenCV, which centres or scales it
            // on the canvas.
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }
}
