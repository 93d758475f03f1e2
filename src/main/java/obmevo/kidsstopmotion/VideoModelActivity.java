/*
 * Runs a camera screen that captures preview frames one at a time into numbered JPEGs, with
 * optional green or blue screen keying against a chosen background picture, and joins the frames
 * into an MP4 through FFmpeg. Pressing the shutter only clears photoFinishFlag. The next
 * onCameraFrame call, on the camera thread, copies the shown frame into the shared bitmap and
 * posts MSG_SHUT_PHOTO. The handler then rotates the frame if needed on the main thread and starts
 * savePhoto, which writes img<photoIndex>.jpg and advances the counter. Setting toggles follow one
 * pattern: turnX(0) paints the button from the current flag at startup, and turnX(1) flips the
 * flag before onClick stores it in shared preferences. Video export builds a command in muxerVideo
 * and runs it in executeFFmpegCmd, and the same handler shows progress and then renames the file,
 * copies it to DCIM and opens the gallery.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melritia.mediahandlecore.FFmpegMediaHandle;
import com.melritia.mediahandlecore.OpencvGSHandle;
import com.melritia.mediahandlecore.info.MergeAudInfo;
import com.melritia.mediahandlecore.info.MergePicInfo;
import com.melritia.mediahandlecore.info.MixAudioInfo;
import com.melritia.mediahandlecore.util.FFmpegUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.utils.ImageUtil;
import obmevo.kidsstopmotion.views.CameraGridView;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * 拍摄-视频模式的活动类
 *
 */
public class VideoModelActivity extends AppCompatActivity implements View.OnClickListener,
        CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * Message ids for CameraPhotoHandler: a captured frame is ready to save, FFmpeg has started,
     * and FFmpeg has ended (arg1 carries its result code).
     */
    private static final int MSG_SHUT_PHOTO = 100;
    private static final int MSG_BEGIN = 101;
    private static final int MSG_FINISH = 102;

    private TextView photo_confirm_button_ok;
    private TextView photo_confirm_button_cancel;

    private TextView setting_auto_balance_button;
    private TextView setting_auto_focus_button;
    private TextView setting_shut_sound_button;
    private TextView setting_grid_button;

    private TextView video_back;
    private TextView video_camera_front;
    private TextView video_camera_green;
    private TextView video_camera_setting;
    private TextView video_camera_shut;
    private TextView video_camera_save;
    private TextView video_camera_enlarge;
    private TextView video_camera_narrow;

    private TextView setting_open_green_button;
    private TextView setting_green_choose_btn;
    private TextView setting_green_check_btn;

    private ProgressBar progress_loading;
    private RelativeLayout camera_settings_cover;
    private RelativeLayout camera_settings;
    private RelativeLayout camera_green_cover;
    private RelativeLayout green_settings;
    private RelativeLayout show_photo_confirm;
    private RelativeLayout photo_confirm_cover;


    private CameraGridView camera_grid_view;

    private ImageView photo_preview;

    /**
     * OpenCV preview view: each frame reaches onCameraFrame, and the Mat returned from there is
     * what the view draws.
     */
    private JavaCameraView surfaceSv;

    /**
     * mRgba holds the current camera frame, mFlipRgba its horizontally mirrored copy for the front
     * camera, and matResult the keyed output; all three are written on the camera frame thread.
     */
    private Mat mRgba;
    private Mat mFlipRgba;
    private Mat matResult;

    private TextView photo_count;

    private ImageView photo_preview_temp;

    /**
     * Taken from the preview view each time it starts, so zoom changes apply to the camera
     * currently open; it stays null until the first onCameraViewStarted.
     */
    private Camera mCamera;

    /**
     * Created on the main thread in onCreate, so its messages are handled there even when they are
     * posted from the camera thread or from FFmpeg callbacks.
     */
    private CameraPhotoHandler mHandler;


    /**
     * 摄像头ID。0为后置摄像头；1为前置摄像头
     */
    private int cameraPosition = 0;

    /**
     * 是否打开绿背景
     */
    private boolean openGreenFlag = false;

    /**
     * 绿背景的颜色标识
     * 0-绿色；1-蓝色
     */
    private int greenCheckColorFlag = 0;

    /**
     * 是否自动对焦
     */
    private boolean autoFocusFlag = true;

    /**
     * 是否有快门音效
     */
    private boolean shutSoundFlag = false;

    /**
     * 是否打开摄影网格标识
     */
    private boolean showGrid = false;


    /**
     * 是否拍摄完成标识
     */
    private boolean photoFinishFlag = true;

    /**
     * 是否需要转换绿背景图片的尺寸
     */
    private boolean isNeedConvertBg = false;

    /**
     * 拍摄图片的索引
     */
    private int photoIndex = 1;

    /**
     * 上一个活动传递进来的参数
     */
    private int intentParamIndex = 0;

    /**
     * 包含有程序公用照片文件夹的完整路径
     */
    private String commPhotoPath = "";

    /**
     * 目标输出文件名
     */
    private String targetFilePath = null;

    /**
     * 绿背景选定的照片文件（完整路径）
     */
    private String greenSelectPhotoFileUrl = "";

    /**
     * 是否反向横向的标识
     */
    private boolean isLandRotate = false;

    /**
     * Enabled in onResume and disabled in onPause; it only updates isLandRotate, which decides
     * whether a captured frame is turned 180 degrees before saving.
     */
    private OrientationEventListener mScreenOrientationEventListener;

    /**
     * Finds the views, registers click listeners, restores the stored settings and paints them,
     * then prepares the shared photo folder. The folder is wiped only on a fresh start
     * (photo_index extra of 0). When an index comes in, earlier photos are kept, the counter
     * resumes from it and the save-to-video button is hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //打开点亮屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_model);

        mHandler = new CameraPhotoHandler(this);

        //把上一页传递进来的拍摄索引设置到全局
        Intent mIntent = getIntent();
        // A missing extra yields 0, which the rest of the class treats as a fresh session.
        intentParamIndex = mIntent.getIntExtra("photo_index", 0);

        //实例化对象
        video_back = (TextView) findViewById(R.id.video_back);
        video_camera_front = (TextView) findViewById(R.id.video_camera_front);
        video_camera_green = (TextView) findViewById(R.id.video_camera_green);
        video_camera_setting = (TextView) findViewById(R.id.video_camera_setting);
        video_camera_shut = (TextView) findViewById(R.id.video_camera_shut);
        video_camera_save = (TextView) findViewById(R.id.video_camera_save);
        video_camera_enlarge = (TextView) findViewById(R.id.video_camera_enlarge);
        video_camera_narrow = (TextView) findViewById(R.id.video_camera_narrow);

        photo_confirm_button_ok = (TextView) findViewById(R.id.photo_confirm_button_ok);
        photo_confirm_button_cancel = (TextView) findViewById(R.id.photo_confirm_button_cancel);

        setting_auto_balance_button = (TextView) findViewById(R.id.setting_auto_balance_button);
        setting_auto_focus_button = (TextView) findViewById(R.id.setting_auto_focus_button);
        setting_shut_sound_button = (TextView) findViewById(R.id.setting_shut_sound_button);
        setting_grid_button = (TextView) findViewById(R.id.setting_grid_button);

        setting_open_green_button = (TextView) findViewById(R.id.setting_open_green_button);
        setting_green_choose_btn = (TextView) findViewById(R.id.setting_green_choose_btn);
        setting_green_check_btn = (TextView) findViewById(R.id.setting_green_check_btn);

        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
        camera_settings_cover = (RelativeLayout) findViewById(R.id.camera_settings_cover);
        camera_settings = (RelativeLayout) findViewById(R.id.camera_settings);
        camera_green_cover = (RelativeLayout) findViewById(R.id.camera_green_cover);
        green_settings = (RelativeLayout) findViewById(R.id.green_settings);
        show_photo_confirm = (RelativeLayout) findViewById(R.id.show_photo_confirm);
        photo_confirm_cover = (RelativeLayout) findViewById(R.id.photo_confirm_cover);

        camera_grid_view = (CameraGridView) findViewById(R.id.camera_grid_view);

        surfaceSv = (JavaCameraView) findViewById(R.id.camera_preview);
        // This view delivers its frames and start and stop events to onCameraViewStarted,
        // onCameraFrame and onCameraViewStopped below.
        surfaceSv.setCvCameraViewListener(this);

        //先设置为后置摄像头
        surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);

        photo_preview = (ImageView) findViewById(R.id.photo_preview);

        photo_preview_temp = (ImageView) findViewById(R.id.photo_preview_temp);

        photo_count = (TextView) findViewById(R.id.photo_count);

        //设置事件
        photo_confirm_button_ok.setOnClickListener(this);
        photo_confirm_button_cancel.setOnClickListener(this);

        setting_auto_balance_button.setOnClickListener(this);
        setting_auto_focus_button.setOnClickListener(this);
        setting_shut_sound_button.setOnClickListener(this);
        setting_grid_button.setOnClickListener(this);

        setting_open_green_button.setOnClickListener(this);
        setting_green_choose_btn.setOnClickListener(this);
        setting_green_check_btn.setOnClickListener(this);

        video_back.setOnClickListener(this);
        video_camera_front.setOnClickListener(this);
        video_camera_green.setOnClickListener(this);
        video_camera_setting.setOnClickListener(this);
        video_camera_shut.setOnClickListener(this);
        video_camera_save.setOnClickListener(this);
        video_camera_enlarge.setOnClickListener(this);
        video_camera_narrow.setOnClickListener(this);

        camera_settings_cover.setOnClickListener(this);
        green_settings.setOnClickListener(this);

        camera_green_cover.setOnClickListener(this);

        //显示新手指引
        final RelativeLayout guide_layout = (RelativeLayout) findViewById(R.id.guide_layout);
        // The guide overlay stays visible until it is tapped once; the tap stores the flag, so
        // later launches skip the guide.
        boolean preView = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "video_model_preview", false);
        if (!preView) {
            guide_layout.setVisibility(View.VISIBLE);
            guide_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this, "video_model_preview", true);
                    guide_layout.setVisibility(View.GONE);
                }
            });
        }

        //处理设置的显示
        autoWhiteBalanceFlag = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "gallery_setting_auto_white_balance", true);
        // When nothing has been stored yet, white balance, shutter sound and autofocus default to
        // on and the grid defaults to off.
        showGrid = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "gallery_setting_show_grid", false);
        shutSoundFlag = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "gallery_setting_shut_sound", true);
        autoFocusFlag = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "gallery_setting_auto_focus", true);

        //是否打开绿背景、绿色 / 蓝色
        openGreenFlag = GlobalUtil.getBooleanSharedPreferences(VideoModelActivity.this, "gallery_setting_open_green", false);
        // Stored colour flag: 0 means green and 1 means blue; green is used when nothing is
        // stored.
        greenCheckColorFlag = GlobalUtil.getIntSharedPreferences(VideoModelActivity.this, "gallery_setting_green_color_flag", 0);

        //显示背景图片的文件名
        String selectPhotoUrl = GlobalUtil.getStringSharedPreferences(
                VideoModelActivity.this, "gallery_setting_green_back_url", null);
        // The button shows only the file name without folder or extension: for example,
        // /x/bg/sky.png shows as sky. With no stored path, the button shows the default prompt
        // text.
        if (!GlobalUtil.isEmpty(selectPhotoUrl)) {
            greenSelectPhotoFileUrl = selectPhotoUrl;

            int dotIndex = greenSelectPhotoFileUrl.lastIndexOf(".");
            String photoFileUrlTitle = greenSelectPhotoFileUrl.substring(
                    greenSelectPhotoFileUrl.lastIndexOf("/") + 1, dotIndex);

            setting_green_choose_btn.setText(photoFileUrlTitle);
        } else {
            setting_green_choose_btn.setText(getResources().getString(R.string.choose_green_text));
        }

        //初始化默认设置的处理
        turnAutoBalance(0);
        // Mode 0 only paints the buttons, the grid visibility and the shutter sound from the flags
        // just read; nothing is toggled or saved here. The two green calls also set the toolbar
        // icon through setGreenMenuShow.
        turnShowGrid(0);
        turnShutSound(0);
        turnAutoFocus(0);
        turnGreenOpen(0);
        turnGreenColorSet(0);

        //获取公用存放拍摄照片的文件夹，并清除其中原有的图片文件
        try {
            // Any failure while resolving or preparing the folder is caught and printed; if
            // getFilePath itself throws, commPhotoPath stays empty.
            commPhotoPath = GlobalUtil.getFilePath(VideoModelActivity.this, "kidsstopmotion/photo_comm/");

            //删除原有的图片
            File file = new File(commPhotoPath);
            // A nonzero index means the caller resumes a session whose photos are already in the
            // folder, so nothing is deleted.
            if (intentParamIndex != 0) {
                //隐藏保存拍摄到相册按钮

                video_camera_save.setVisibility(View.GONE);

                //本次为从别的页面返回而来，获取该页面传来的值，做索引显示
                photoIndex = intentParamIndex;

                //设置计数
                String last = photoIndex % 60 + "";
                if (last.length() == 1) {
                    last = "0" + last;
                }
                // The counter shows photoIndex in an m:ss style with one added to the minutes. For
                // example, index 65 gives 65%60=5, padded to 05, and 65/60+1=2, so the text is
                // 2:05.
                photo_count.setText(photoIndex / 60 + 1 + ":" + last);

                // From here on, photoIndex names the next file to write, so resuming from index 12
                // saves the next frame as img13.jpg.
                photoIndex++;
            } else {
                //清理原有的图片
                if (file.isDirectory() && file.listFiles().length > 0) {
                    // On a fresh session, older photos are removed so that the folder holds only
                    // this run's frames.
                    GlobalUtil.deleteAll(file);
                }
            }
            // Makes sure the folder exists after the cleanup; mkdir creates only the last path
            // level and does nothing if the folder already exists.
            file.mkdir();


        } catch (Exception e) {
            e.printStackTrace();
        }

        //监听屏幕的旋转
        mScreenOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Device orientation is given in degrees. Values from 45 up to 134 (for example,
                // 90) set isLandRotate. Any other value, including the unknown value -1, clears
                // it.
                if (45 <= orientation && orientation < 135) {
                    //横向 - 右屏
                    isLandRotate = true;
                }
                else if (135 <= orientation && orientation < 225) {
                    //反向
                    isLandRotate = false;
                }
                else if (225 <= orientation && orientation < 315) {
                    //横向 - 左屏
                    isLandRotate = false;
                }
                else {
                    //竖向屏
                    isLandRotate = false;
                }
            }
        };
    }

    /**
     * Stops the preview, and with it the camera, while the screen is paused, and stops orientation
     * updates; onResume restarts both.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("liqy", "onPause");
        if (surfaceSv != null) {
            surfaceSv.disableView();
        }

        mScreenOrientationEventListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("liqy", "onResume");
        // initDebug loads the OpenCV library packaged with the app. The loader callback is invoked
        // directly, enabling the preview, only when this load succeeds; on failure the preview
        // stays off.
        if (!OpenCVLoader.initDebug()) {
            Log.d("liqy", "OpenCV library not found!");
		} else {
        	Log.d("liqy", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        mScreenOrientationEventListener.enable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("liqy", "onDestroy");
        if (surfaceSv != null) {
            surfaceSv.disableView();
        }
    }

    /**
     * Called with SUCCESS from onResume and turnCamera to start or restart the preview; any other
     * status goes to the base class handling.
     */
    BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(VideoModelActivity.this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i("liqy", "OpenCV loaded successfully");
                    surfaceSv.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    /**
     * Runs whenever the preview starts, including after a camera switch. It allocates the frame
     * buffers, grabs the camera for zoom, records the frame size globally and sizes the capture
     * bitmap to match.
     */
    public void onCameraViewStarted(int width, int height) {
        Log.i("liqy", "onCameraViewStarted, width=" + width + ", height=" + height);
        mRgba = new Mat();
        mFlipRgba = new Mat();

        mCamera = surfaceSv.getCamera();

        // Non-positive sizes keep the previous global size. That size is later used for the
        // capture bitmap and as the video scale string, for example 1280x720.
        if (width > 0 && height > 0) {
            GlobalUtil.FRAME_WIDTH = width;
            GlobalUtil.FRAME_HEIGHT = height;
        }

        // Allocated again on each start, so its size matches the frames that matToBitmap copies
        // into it.
        bitmap = Bitmap.createBitmap(GlobalUtil.FRAME_WIDTH, GlobalUtil.FRAME_HEIGHT, Bitmap.Config.ARGB_8888);

        // The background is marked for conversion when the preview size differs from the expected
        // one for the API level: 1280x720 from API 23 on, and 720x480 before that. For example, a
        // 1920x1080 preview on API 26 sets the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (width != 1280 || height != 720) {
                isNeedConvertBg = true;
            }
        }
        else {
            if (width != 720 || height != 480) {
                isNeedConvertBg = true;
            }
        }
    }

    /**
     * Releases the frame buffer and the keying library's state when the preview stops.
     */
    public void onCameraViewStopped() {
        Log.i("liqy", "onCameraViewStopped");
        mRgba.release();
        OpencvGSHandle.release();
    }

    /**
     * Written on the camera thread in onCameraFrame and read on the main thread by the handler and
     * savePhoto. Shutter presses are ignored while savePhoto shows the progress bar, because
     * onClick returns early then.
     */
    private Bitmap  bitmap;
    /**
     * Called for each preview frame on the camera thread. It returns the Mat to display and, when
     * a capture is pending, copies that same displayed image into bitmap.
     */
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        mRgba = inputFrame.rgba();
        // Front camera frames are mirrored around the vertical axis (flip code 1), so the preview
        // and the captured photo appear as in a mirror.
        if (cameraPosition == 1) {
            Core.flip(mRgba, mFlipRgba, 1);
        }

        // Keying runs only when it is switched on and the chosen background path names an existing
        // file; otherwise the plain, possibly mirrored, frame is shown and captured.
        File file = new File(greenSelectPhotoFileUrl);
        if (openGreenFlag && file.exists() && file.isFile()) {
            //当开启绿背景并且选完了背景图
            if (matResult != null) {
                // The previous frame's result is released before a new one is allocated, so only
                // one keyed Mat is held at a time.
                matResult.release();
            }

            // The colour flag is remapped for the call: greenCheckColorFlag 0 (green) is passed as
            // COLOR_GREEN, and 1 (blue) as COLOR_BLUE. The front camera branch keys the mirrored
            // frame so the result matches the preview.
            if (cameraPosition == 1) {

                // The output buffer matches the input frame's size and type.
                matResult = new Mat(mFlipRgba.rows(), mFlipRgba.cols(), mFlipRgba.type());

                //取得绿背景处理的处理临时缓冲区
                OpencvGSHandle.CheckGSConvertBG(
                        mFlipRgba, matResult, greenSelectPhotoFileUrl,
                        greenCheckColorFlag == 1 ? OpencvGSHandle.COLOR_BLUE : OpencvGSHandle.COLOR_GREEN, isNeedConvertBg, isLandRotate
                );
            } else {
                matResult = new Mat(mRgba.rows(), mRgba.cols(), mRgba.type());

                //取得绿背景处理的处理临时缓冲区
                OpencvGSHandle.CheckGSConvertBG(
                        mRgba, matResult, greenSelectPhotoFileUrl,
                        greenCheckColorFlag == 1 ? OpencvGSHandle.COLOR_BLUE : OpencvGSHandle.COLOR_GREEN, isNeedConvertBg, isLandRotate
                );
            }

            // A capture was requested. The flag is reset first so that only this one frame is
            // taken, and the keyed image is copied into bitmap. Any queued save message is then
            // replaced by a single new MSG_SHUT_PHOTO.
            if (!photoFinishFlag) {
                //点击拍摄按钮
                photoFinishFlag = true;

                Utils.matToBitmap(matResult, bitmap);

                mHandler.removeMessages(MSG_SHUT_PHOTO);
                mHandler.sendEmptyMessage(MSG_SHUT_PHOTO);
            }

            // The keyed image is what the preview shows, so the saved photo matches the screen.
            return matResult;
        } else {

            // The same capture step without keying; for the front camera it copies the mirrored
            // frame, so the saved photo matches the preview.
            if (!photoFinishFlag) {
                //点击拍摄按钮
                photoFinishFlag = true;

                if (cameraPosition == 1) {
                    Utils.matToBitmap(mFlipRgba, bitmap);
                } else {
                    Utils.matToBitmap(mRgba, bitmap);
                }

                mHandler.removeMessages(MSG_SHUT_PHOTO);
                mHandler.sendEmptyMessage(MSG_SHUT_PHOTO);
            }

            if (cameraPosition == 1) {
                return mFlipRgba;
            }
            else {
                return mRgba;
            }
        }
    }

    /**
     * 切换摄像头
     *
     * @param position 摄像头ID。0 - 后置摄像头；1 - 前置摄像头
     */
    private void turnCamera(final int position) {
        // cameraPosition changes at once. On a pool thread, the view is then stopped, pointed at
        // the chosen camera and restarted, which keeps this work off the main thread.
        cameraPosition = position;
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                surfaceSv.disableView();
                if (cameraPosition == 1) {
                    surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
                }
                else {
                    surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
                }

                //重新初始化
                mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * When the screen was opened with a photo index, it reports RESULT_OK with an empty intent
     * before leaving; otherwise no result is set.
     */
    @Override
    public void onBackPressed() {
        if (intentParamIndex != 0) {
            setResult(RESULT_OK, new Intent());
        }

        super.onBackPressed();

        finish();
    }

    /**
     * 设置绿背景按钮的状态
     */
    private void setGreenMenuShow() {
        // The toolbar icon reflects three states: keying off, keying on with green, and keying on
        // with blue.
        if (!openGreenFlag) {
            //未打开绿背景 - 不显示绿背景相关按钮
            video_camera_green.setBackgroundResource(R.drawable.button_camera_setting_green_icon_selector);
        } else {
            if (greenCheckColorFlag == 0) {
                //打开绿背景 - 绿色
                video_camera_green.setBackgroundResource(R.drawable.button_camera_green_set_icon_selector);
            } else {
                //打开绿背景 - 蓝色
                video_camera_green.setBackgroundResource(R.drawable.button_camera_blue_set_icon_selector);
            }
        }
    }

    /**
     * 设置绿背景蓝色 / 绿色
     * @param flag 是否要切换颜色。0-设置为默认颜色；1-切换颜色
     */
    private void turnGreenColorSet(int flag) {
        // Mode 1 flips the flag between 0 and 1 and updates the button; any other mode only paints
        // the stored colour.
        if (flag == 1) {
            if (greenCheckColorFlag == 1) {
                greenCheckColorFlag = 0;
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_green_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_green);
            } else {
                greenCheckColorFlag = 1;
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_blue_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_blue);
            }
        } else {
            if (greenCheckColorFlag == 1) {
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_blue_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_blue);
            } else {
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_green_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_green);
            }
        }

        setGreenMenuShow();
    }

    /**
     * 设置打开绿背景
     * @param flag 是否要切换显示。0-设置为默认；1-切换显示
     */
    private void turnGreenOpen(int flag) {
        //是否打开绿背景
        if (flag == 1) {
            // Mode 1 flips keying on or off; any other mode only paints the current state. Either
            // way, the toolbar icon is refreshed afterwards.
            if (openGreenFlag) {
                openGreenFlag = false;
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            } else {
                openGreenFlag = true;
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        } else {
            if (openGreenFlag) {
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            } else {
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }

        setGreenMenuShow();
    }

    /**
     * 是否激活自动白平衡标识
     */
    private boolean autoWhiteBalanceFlag = true;

    /**
     * 自动白平衡的两种设置信息的切换
     *
     * @param turnModel 选择模式 - 其中 1 为切换，0为切回之前的设置
     */
    private void turnAutoBalance(int turnModel) {
        // Only the flag and the button background change here; onClick stores the new value
        // afterwards.
        if (turnModel == 1) {
            if (autoWhiteBalanceFlag) {
                //已经激活白平衡 - 转为默认模式
                autoWhiteBalanceFlag = false;
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            } else {
                //已经激活默认模式 - 转为白平衡
                autoWhiteBalanceFlag = true;
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        } else {
            if (autoWhiteBalanceFlag) {
                //已经激活白平衡 - 显示白平衡
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            } else {
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }
    }

    /**
     * 是否显示九宫格线
     *
     * @param turnModel 选择模式 - 其中 1 为切换，0为切回之前的设置
     */
    private void turnShowGrid(int turnModel) {
        // Besides the button, this shows or hides the grid overlay on top of the preview.
        if (turnModel == 1) {
            if (showGrid) {
                showGrid = false;
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                camera_grid_view.setVisibility(View.GONE);

            } else {
                showGrid = true;
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                camera_grid_view.setVisibility(View.VISIBLE);
            }
        } else {
            if (showGrid) {
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                camera_grid_view.setVisibility(View.VISIBLE);
            } else {
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                camera_grid_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 是否有快门声音
     *
     * @param turnModel 选择模式 - 其中 1 为切换，0为切回之前的设置
     */
    private void turnShutSound(int turnModel) {
        // The shutter sound is the shutter view's click sound effect, which is switched on or off
        // together with the flag.
        if (turnModel == 1) {
            if (shutSoundFlag) {
                shutSoundFlag = false;
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                video_camera_shut.setSoundEffectsEnabled(false);

            } else {
                shutSoundFlag = true;
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                video_camera_shut.setSoundEffectsEnabled(true);
            }
        } else {
            if (shutSoundFlag) {
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                video_camera_shut.setSoundEffectsEnabled(true);
            } else {
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                video_camera_shut.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * 是否使用自动聚焦
     *
     * @param turnModel 选择模式 - 其中 1 为切换，0为切回之前的设置
     */
    private void turnAutoFocus(int turnModel) {
        // Only the flag and the button background change here; onClick stores the new value
        // afterwards.
        if (turnModel == 1) {
            if (autoFocusFlag) {
                autoFocusFlag = false;
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            } else {
                autoFocusFlag = true;
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        } else {
            if (autoFocusFlag) {
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            } else {
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 210 is the request code onClick uses to open GreenConvertPhotoSelectActivity. A
        // cancelled pick or an empty path leaves the current background unchanged.
        if (requestCode == 210 && resultCode == RESULT_OK) {
            String selectPhotoUrl = data.getStringExtra("greenFileUrl");
            if (!GlobalUtil.isEmpty(selectPhotoUrl)) {
                greenSelectPhotoFileUrl = selectPhotoUrl;

                int dotIndex = greenSelectPhotoFileUrl.lastIndexOf(".");
                String photoFileUrlTitle = greenSelectPhotoFileUrl.substring(
                        greenSelectPhotoFileUrl.lastIndexOf("/") + 1, dotIndex);

                setting_green_choose_btn.setText(photoFileUrlTitle);

                // Stored so that onCreate restores the same background on the next launch.
                GlobalUtil.setStringSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_green_back_url", greenSelectPhotoFileUrl);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // All clicks are ignored while the progress bar is visible, that is, during a photo save
        // or a video export, so neither can be started twice.
        if (progress_loading.getVisibility() == View.VISIBLE) {
            return;
        }

        switch (view.getId()) {
            case R.id.camera_settings_cover:
                camera_settings_cover.setVisibility(View.GONE);
                camera_settings.setVisibility(View.GONE);
                break;
            case R.id.camera_green_cover:
                camera_green_cover.setVisibility(View.GONE);
                green_settings.setVisibility(View.GONE);
                break;
            case R.id.setting_green_choose_btn:
                // Choosing a background and switching its colour work only while keying is on.
                if (!openGreenFlag) {
                    return;
                }

                Intent intent = new Intent(VideoModelActivity.this, GreenConvertPhotoSelectActivity.class);
                startActivityForResult(intent, 210);
                break;
            case R.id.setting_green_check_btn:
                if (!openGreenFlag) {
                    return;
                }
                
                turnGreenColorSet(1);

                // Saved after the toggle, so the stored value matches the new colour; the
                // StatService call records which colour was picked.
                GlobalUtil.setIntSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_green_color_flag", greenCheckColorFlag);

                if (greenCheckColorFlag == 0) {
                    StatService.onEvent(
                            VideoModelActivity.this,
                            "video_green_check_green",
                            getString(R.string.video_green_check_green));
                } else {
                    StatService.onEvent(
                            VideoModelActivity.this,
                            "video_green_check_blue",
                            getString(R.string.video_green_check_blue));
                }

                break;
            case R.id.setting_open_green_button:
                turnGreenOpen(1);

                GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_open_green", openGreenFlag);

                if (openGreenFlag) {
                    StatService.onEvent(VideoModelActivity.this,
                            "video_green_open",
                            getString(R.string.video_green_open));
                } else {
                    StatService.onEvent(VideoModelActivity.this,
                            "video_green_close",
                            getString(R.string.video_green_close));
                }
                break;
            case R.id.video_camera_setting:
                camera_settings_cover.setVisibility(View.VISIBLE);
                camera_settings.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_auto_balance_button:
                turnAutoBalance(1);
                GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_auto_white_balance", autoWhiteBalanceFlag);
                break;
            case R.id.setting_auto_focus_button:
                turnAutoFocus(1);
                GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_auto_focus", autoFocusFlag);
                break;
            case R.id.setting_shut_sound_button:
                turnShutSound(1);
                GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_shut_sound", shutSoundFlag);
                break;
            case R.id.setting_grid_button:
                turnShowGrid(1);
                GlobalUtil.setBooleanSharedPreferences(VideoModelActivity.this,
                        "gallery_setting_show_grid", showGrid);
                if (showGrid) {
                    StatService.onEvent(VideoModelActivity.this,
                            "video_open_nine_grid",
                            getString(R.string.video_open_nine_grid));
                } else {
                    StatService.onEvent(VideoModelActivity.this,
                            "video_close_nine_grid",
                            getString(R.string.video_close_nine_grid));
                }
                break;
            case R.id.video_camera_front:
                //前后摄像头的切换

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // Looks for a camera facing the other way; the first match triggers the switch and
                // ends the loop. If there is none, as on a device with a single camera, nothing
                // changes.
                int cameraCount = Camera.getNumberOfCameras();

                for (int i = 0; i < cameraCount; i++ ) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraPosition == 0) {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            turnCamera(1);
                            break;
                        }
                    } else {
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            turnCamera(0);
                            break;
                        }
                    }
                }
                break;
            case R.id.video_camera_green:
                camera_green_cover.setVisibility(View.VISIBLE);
                green_settings.setVisibility(View.VISIBLE);

                StatService.onEvent(VideoModelActivity.this,
                        "video_green_menu_open",
                        getString(R.string.video_green_menu_open));
                break;
            case R.id.video_camera_save:
                // photoIndex is one past the last saved photo, so an index below 7, meaning fewer
                // than 6 photos, refuses the export.
                if (photoIndex < 7) {
                    Toast.makeText(VideoModelActivity.this, R.string.photo_to_litter,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                StatService.onEvent(VideoModelActivity.this, "video_generate_anim",
                        getString(R.string.video_generate_anim));

                //格式为 kidsstopmotion/video_works/<当前毫秒时间戳>.mp4
                targetFilePath = GlobalUtil.getFilePath(VideoModelActivity.this, "kidsstopmotion/video_works/" +
                    System.currentTimeMillis() + ".mp4");

                // FFmpeg writes to targetFilePath with a second .mp4 added, such as 123.mp4.mp4.
                // MSG_FINISH renames that file to targetFilePath on success and deletes it on
                // failure. No mixing, background audio or watermark is requested, and the frame
                // size sets the output scale.
                String[] cmdArr = muxerVideo(false,false, false, GlobalUtil.FRAME_WIDTH + "x" + GlobalUtil.FRAME_HEIGHT,
                        targetFilePath + ".mp4", null, null);

                Log.i("liqy", "executeFFmpegCmd using " + GlobalUtil.FRAME_WIDTH + "x" + GlobalUtil.FRAME_HEIGHT);

                executeFFmpegCmd(cmdArr);

                break;
            case R.id.video_camera_narrow:
                // 0 zooms out and 1 zooms in, each by five zoom steps.
                setZoom(0);
                break;
            case R.id.video_camera_enlarge:
                setZoom(1);
                break;
            case R.id.photo_confirm_cover:
                photo_confirm_cover.setVisibility(View.GONE);
                show_photo_confirm.setVisibility(View.GONE);
                photoFinishFlag = true;
                break;
            case R.id.photo_confirm_button_cancel:
                photo_confirm_cover.setVisibility(View.GONE);
                show_photo_confirm.setVisibility(View.GONE);
                photoFinishFlag = true;
                break;
            case R.id.photo_confirm_button_ok:
                savePhoto();
                StatService.onEvent(VideoModelActivity.this,
                        "video_save_single_photo",
                        getString(R.string.video_save_single_photo));
                break;
            case R.id.video_back:
                if (intentParamIndex != 0) {
                    //表明本次是从其他页面来
                    setResult(RESULT_OK, new Intent());
                }
                finish();
                break;
            case R.id.video_camera_shut:
                // After 200 saved photos, photoIndex is 201 and further captures are refused.
                if (photoIndex > 200) {
                    Toast.makeText(VideoModelActivity.this, R.string.photo_to_much,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // With keying on, a background must be chosen first. If the chosen file no longer
                // exists, onCameraFrame falls back to the plain frame.
                if (openGreenFlag) {
                    if (GlobalUtil.isEmpty(greenSelectPhotoFileUrl)) {
                        Toast.makeText(VideoModelActivity.this, R.string.no_green_back_file,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                // A capture that is already pending in onCameraFrame is not requested a second
                // time.
                if (!photoFinishFlag) {
                    break;
                }

                StatService.onEvent(VideoModelActivity.this, "video_shut_single_photo",
                        getString(R.string.video_shut_single_photo));

                // Arms a capture: the next onCameraFrame call takes its frame and posts
                // MSG_SHUT_PHOTO.
                photoFinishFlag = false;

                break;
        }

    }

    /**
     * 使用ffmpeg合成视频
     *
     * @param useMixAudio   使用分段音效混音,true-是，false-否
     * @param useBgAudio    使用背景音频,true-是，false-否
     * @param useWatermark  使用水印,true-是，false-否
     * @param customScale   生成视频的尺寸，如1280*720
     * @param targetVideo   目标视频路径
     * @param bgAudioPath   背景音频的全路径
     * @param waterMaskPath 水印图片的全路径
     * @return cmdArray     ffmpeg命令语句数组，用于提供execffmpeg进行执行
     */
    private String[] muxerVideo(boolean useMixAudio, boolean useBgAudio, boolean useWatermark,
                             String customScale, //"1920x1080"
                             String targetVideo,
                             String bgAudioPath,
                             String waterMaskPath) {

        // Default audio track, used unless useBgAudio supplies bgAudioPath. Next, photoIndex - 1
        // is the number of the last saved photo (for example, 12 after img1.jpg to img12.jpg), and
        // it is passed with the folder's file name pattern.
        String backAudio = GlobalUtil.getFilePath(VideoModelActivity.this,
                "kidsstopmotion/default_back_audio/muteAudio.aac");

        //源图片视频信息
        MergePicInfo mergePicInfo = new MergePicInfo(
                3, photoIndex - 1, commPhotoPath + "img#d.jpg");

        // 相关分段的音频信息
        List<MixAudioInfo> mixAudioList = new ArrayList<MixAudioInfo>();
        // Mix entries are added only on request; otherwise the list stays empty.
        if (useMixAudio) {
            mixAudioList.add(new MixAudioInfo(1, 3000, "audio1File"));
            mixAudioList.add(new MixAudioInfo(2, 6000, "audio2File"));
            mixAudioList.add(new MixAudioInfo(3, 9000, "audio3File"));
        }

        backAudio = useBgAudio ? bgAudioPath : backAudio;

        // With the export's arguments, this describes the default track, the background flag off
        // and an empty mix list.
        MergeAudInfo mergeAudInfo = new MergeAudInfo(useBgAudio, backAudio, mixAudioList, 2.0f);

        //水印处理
        String waterMask = useWatermark ? waterMaskPath : null;

        // The command is only built here; executeFFmpegCmd runs it.
        return FFmpegUtil.muxerVideo(mergePicInfo, mergeAudInfo, waterMask, customScale, targetVideo);
    }

    /**
     * 进行ffmpeg视频合成的执行操作
     * @param cmdArr 合成所需要的ffmpeg命令行串
     */
    private void executeFFmpegCmd(String[] cmdArr) {
        // A null command is skipped without showing progress or posting any message.
        if (cmdArr == null) {
            return;
        }

        // Begin and end are forwarded as handler messages, so the progress bar, the file moves and
        // the navigation are all handled on the main thread; the end result travels in arg1.
        FFmpegMediaHandle.execute(cmdArr, new FFmpegMediaHandle.OnHandleListener() {
            @Override
            public void onBegin() {
                mHandler.obtainMessage(MSG_BEGIN).sendToTarget();
            }

            @Override
            public void onEnd(int result) {
                Message message = mHandler.obtainMessage(MSG_FINISH, result, 0);
                message.sendToTarget();
            }

        });
    }

    //设置镜头是否放大
    private void setZoom(int type){
        //判断当前系统是否支持Zoom
        if(!isSupportZoom()){
            Toast.makeText(VideoModelActivity.this, R.string.camera_zoom_unsupported, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Uses the camera grabbed in onCameraViewStarted; any exception from reading or
            // setting the parameters is caught and printed.
            Camera.Parameters params= mCamera.getParameters();
            int maxZoom = params.getMaxZoom();
            if (maxZoom == 0) {
                return;
            }
            int zoomValue = params.getZoom();//当前缩放值

            Log.i("liqy", "maxZoom=" + maxZoom + ", zoomValue=" + zoomValue);

            // A step of 5 that would leave the range 0 to maxZoom is dropped, not clamped: at zoom
            // 28 with a maximum of 30, zooming in does nothing.
            if(type == 1){
                //放大
                if (zoomValue + 5 > maxZoom){
                    return;
                }

                zoomValue = zoomValue + 5;
            }else{
                //缩小
                if (zoomValue - 5 < 0){
                    return;
                }
                zoomValue = zoomValue - 5;
            }

            // 设置当前的缩放值
            params.setZoom(zoomValue);
            mCamera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 是否支持镜头放大
     * @return 支持缩放时为true
     */
    private boolean isSupportZoom(){
        // Reads its parameters from mCamera, so the preview must have started before this is
        // called.
        return mCamera.getParameters().isZoomSupported();
    }

    /**
     * 保存拍摄好的照片
     */
    private void savePhoto() {

        // The progress bar is shown first, so onClick ignores taps, including the shutter, until
        // onPostExecute hides it.
        progress_loading.setVisibility(View.VISIBLE);
        new AsyncTask<Object, Object, File>() {
            @Override
            protected File doInBackground(Object... params) {
                try {
                    // The file name uses the current photoIndex. The index advances only after a
                    // successful write, so a failed save is retried under the same name.
                    File photoFile = new File(commPhotoPath + "img" + photoIndex + ".jpg");
                    photoFile.createNewFile();

                    //获取文件的输出流对象
                    FileOutputStream outStream = new FileOutputStream(photoFile);

                    //通过压缩来从BitMap对象中获取图片 并生成到指定文件输出流对象上
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.close();

                    return photoFile;

                } catch (Exception e) {
                    // Any error yields null, which onPostExecute turns into a failure toast.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File photoFile) {

                // On success, the counter updates the same way as in onCreate (for example, index
                // 75 shows 2:15), photoIndex advances and the new photo appears in the preview
                // thumbnail.
                if (photoFile != null) {
                    String last = photoIndex % 60 + "";
                    if (last.length() == 1) {
                        last = "0" + last;
                    }
                    photo_count.setText(photoIndex / 60 + 1 + ":" + last);
                    photoIndex++;

                    photo_preview.setAlpha(100);
                    photo_preview.setVisibility(View.VISIBLE);
                    photo_preview.setImageURI(Uri.fromFile(photoFile));
                } else {
                    Toast.makeText(VideoModelActivity.this, R.string.photo_save_fail, Toast.LENGTH_LONG).show();
                }

                // Whatever the outcome, the capture flag and the overlays are reset and the
                // progress bar is hidden, which lets clicks through again.
                photoFinishFlag = true;

                photo_confirm_cover.setVisibility(View.GONE);
                show_photo_confirm.setVisibility(View.GONE);

                progress_loading.setVisibility(View.GONE);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a finished activity alive; a
     * message is dropped if the activity is already gone.
     */
    static class CameraPhotoHandler extends Handler {
        private WeakReference<VideoModelActivity> mActivity;

        public CameraPhotoHandler(VideoModelActivity activity) {
            this.mActivity = new WeakReference<VideoModelActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_SHUT_PHOTO:
                    // In the reversed landscape position, the frame is turned 180 degrees before
                    // saving, and the result replaces the shared bitmap.
                    if (mActivity.get().isLandRotate) {
                        mActivity.get().bitmap = ImageUtil.rotateBitmap(mActivity.get().bitmap, 180);
                    }
                    mActivity.get().savePhoto();
                    break;
                case MSG_BEGIN:
                    //开始进度条显示
                    mActivity.get().progress_loading.setVisibility(View.VISIBLE);
                    break;
                case MSG_FINISH:
                    // The temporary output named by the export step: targetFilePath with .mp4
                    // appended.
                    File tempFile = new File(mActivity.get().targetFilePath + ".mp4");
                    // A result of 0 counts as success; any other value removes the partial file
                    // and shows the failure toast.
                    if (msg.arg1 == 0) {

                       try {

                            // The temporary file is renamed to its final .mp4 name and, when
                            // external storage is mounted, copied into the public DCIM folder
                            // under the same name.
                            File targetFile = new File(mActivity.get().targetFilePath);

                            //文件重命名
                            tempFile.renameTo(targetFile);

                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                               //存储拷贝到系统相册目录
                               File saveFile = null;

                               String pathName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";

                               File parentFile = new File(pathName);
                               if (!parentFile.exists()) {
                                   parentFile.mkdirs();
                               }

                               saveFile = new File(pathName + targetFile.getName());
                               //判断文件是否已存在，不存在则创建
                               if (!saveFile.exists()) {
                                   saveFile.createNewFile();
                               }

                               GlobalUtil.copyFileUsingFileChannels(targetFile, saveFile);

                               // 最后通知图库更新
                               Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                               // The media scan broadcast lets the system gallery index the copied
                               // video.
                               Uri uri = Uri.fromFile(saveFile);
                               intent.setData(uri);
                               mActivity.get().sendBroadcast(intent);
                            }

                            Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_ok,
                                    Toast.LENGTH_LONG).show();
                       } catch (IOException e) {
                           e.printStackTrace();
                           Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_fail,
                                   Toast.LENGTH_LONG).show();
                       } finally {
                            // Runs whether or not the copy threw, so the progress bar is always
                            // hidden.
                            mActivity.get().progress_loading.setVisibility(View.GONE);
                       }

                        // The gallery opens and this activity finishes even after an IOException,
                        // because these lines follow the try block.
                        Intent intent = new Intent(mActivity.get(), GalleryModelActivity.class);
                        mActivity.get().startActivity(intent);
                        mActivity.get().finish();
                    } else {

                        // Removes any partial output, so a failed export leaves no broken file
                        // behind.
                        if (tempFile.exists() && tempFile.isFile()) {
                            tempFile.delete();
                        }

                        mActivity.get().progress_loading.setVisibility(View.GONE);
                        Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_fail,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
