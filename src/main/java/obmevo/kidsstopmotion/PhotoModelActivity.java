/*
 * Runs a single-photo camera screen on an OpenCV camera view. Each preview frame arrives in
 * onCameraFrame and is mirrored for the front camera. When background mode is on and the chosen
 * background file exists, the frame is also passed to OpencvGSHandle.CheckGSConvertBG before being
 * returned for display. A shutter tap only clears photoFinishFlag; the next frame copies itself
 * into the shared bitmap on the camera thread and posts message 1 to PhotoShutHandler, which shows
 * that bitmap in a confirm overlay on the main thread. Confirming runs savePhoto, which writes the
 * JPEG in the background, copies it into DCIM, then re-arms the shutter and hides the overlay.
 * Settings follow one pattern: a turn method either flips a flag and restyles its button (option
 * 1) or only restyles from the current flag (option 0), and onClick saves the new value to the
 * shared preferences that onCreate reads back.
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
import com.melritia.mediahandlecore.OpencvGSHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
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

public class PhotoModelActivity extends AppCompatActivity implements View.OnClickListener, CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * 0 means the back camera and 1 the front; onCameraFrame mirrors frames and works on mFlipRgba
     * whenever it is 1.
     */
    private int cameraPosition =0;
    private boolean openGreenFlag =false;
    /**
     * 0 selects green and 1 blue as the key colour; it is persisted as an int and can only be
     * toggled while background mode is on.
     */
    private int greenCheckColorFlag =0;
    private boolean autoFocusFlag =true;
    private boolean shutSoundFlag =false;
    private boolean autoWhiteBalanceFlag =true;
    private boolean showGrid =false;
    /**
     * True when no capture is pending. The shutter sets it false, and the next camera frame sets
     * it true again as it copies itself into bitmap, so each tap takes one frame.
     */
    private boolean photoFinishFlag =true;
    /**
     * Set in onCameraViewStarted when the preview size differs from the expected size for the
     * Android version, and handed to the background conversion; once true it stays true for this
     * activity instance.
     */
    private boolean isNeedConvertBg =false;
    /**
     * Folder for saved JPEGs, filled in onCreate; savePhoto appends the file name straight onto it
     * with no separator.
     */
    private String commPhotoPath ="";
    /**
     * Absolute path of the background image, restored from preferences or set by the picker; empty
     * means none chosen.
     */
    private String greenSelectPhotoFileUrl ="";
    /**
     * Frame buffers: mRgba holds the latest camera frame, mFlipRgba its mirrored copy for the
     * front camera, and matResult the converted frame, released and reallocated on each converted
     * frame.
     */
    private Mat matResult;
    private Mat mRgba;
    private Mat mFlipRgba;
    /**
     * Shared across threads: onCameraFrame fills it on the camera thread, the handler may replace
     * it with a rotated copy and shows it, and savePhoto compresses it in the background. It is
     * recreated at the frame size each time the preview starts.
     */
    private Bitmap bitmap;
    /**
     * Taken from the camera view when the preview starts; read by setZoom and isSupportZoom.
     */
    private Camera mCamera;
    private PhotoShutHandler mHandler;
    private boolean isLandRotate =false;//是否是横屏旋转了，false:竖屏，true：横屏旋转了
    /**
     * Keeps isLandRotate current as the device turns; enabled in onResume and disabled in onPause.
     */
    private OrientationEventListener mScreenOrientationEventListener;

    /**
     * Each menu or dialog is a pair: a full-screen cover that closes it when tapped, and the panel
     * itself; onClick shows and hides both together.
     */
    private RelativeLayout camera_green_cover;

    private RelativeLayout camera_settings_cover;
    private RelativeLayout camera_settings;
    private RelativeLayout green_settings;

    private TextView setting_auto_balance_button;
    private TextView setting_auto_focus_button;
    private TextView setting_shut_sound_button;
    private TextView setting_grid_button;


    private TextView setting_open_green_button;
    private TextView setting_green_choose_btn;
    private TextView setting_green_check_btn;

    private RelativeLayout photo_confirm_cover;
    private RelativeLayout show_photo_confirm;
    private TextView photo_confirm_button_ok;
    private TextView photo_confirm_button_cancel;


    private TextView video_back;
    private TextView video_camera_front;
    private TextView video_camera_setting;
    private TextView video_camera_shut;
    private TextView video_camera_save;


    private TextView video_camera_enlarge;//放大
    private TextView video_camera_narrow;//缩小

    private TextView video_camera_green;//设置绿幕

    private CameraGridView camera_grid_view;
    
    private ProgressBar progress_loading;
    private ImageView photo_preview_temp;
    private JavaCameraView surfaceSv;


    /**
     * Enables the camera view once OpenCV is ready. onResume and turnCamera also call it directly
     * with SUCCESS, so this enableView is the one place in this class that starts the preview.
     */
    BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {

        @Override

        public void onManagerConnected(int status) {

            switch (status) {

                case LoaderCallbackInterface.SUCCESS: {

                    Log.i("kmdev", "OpenCV loaded successfully");

                    surfaceSv.enableView();

                }

                break;

                default: {

                    // Any other status goes to the base callback's default handling.
                    super.onManagerConnected(status);

                }

                break;

            }

        }

    };

   

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // Keeps the display awake while this window is shown, so the screen does not dim between
        // shots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_model);

        

        // Created on the main thread, so messages posted from the camera thread are handled on the
        // main thread, where views may be changed.
        mHandler = new PhotoShutHandler(this);


        camera_grid_view = (CameraGridView) findViewById(R.id.camera_grid_view);

        surfaceSv = (JavaCameraView) findViewById(R.id.camera_preview);
        // Frames and start/stop events are delivered to onCameraViewStarted, onCameraFrame and
        // onCameraViewStopped of this activity.
        surfaceSv.setCvCameraViewListener(this);

        // The screen always opens on the back camera, matching cameraPosition 0. turnCamera uses
        // the front camera for position 1.
        surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);

        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);

        photo_preview_temp = (ImageView) findViewById(R.id.photo_preview_temp);

        

        show_photo_confirm = (RelativeLayout) findViewById(R.id.show_photo_confirm);

        photo_confirm_cover = (RelativeLayout) findViewById(R.id.photo_confirm_cover);

        camera_settings_cover = (RelativeLayout) findViewById(R.id.camera_settings_cover);

        camera_settings = (RelativeLayout) findViewById(R.id.camera_settings);

        camera_green_cover = (RelativeLayout) findViewById(R.id.camera_green_cover);
        green_settings = (RelativeLayout) findViewById(R.id.green_settings);

        setting_auto_balance_button = (TextView) findViewById(R.id.setting_auto_balance_button);

        setting_auto_focus_button = (TextView) findViewById(R.id.setting_auto_focus_button);

        setting_shut_sound_button = (TextView) findViewById(R.id.setting_shut_sound_button);

        setting_grid_button = (TextView) findViewById(R.id.setting_grid_button);


        photo_confirm_button_ok = (TextView) findViewById(R.id.photo_confirm_button_ok);

        photo_confirm_button_cancel = (TextView) findViewById(R.id.photo_confirm_button_cancel);

        

        video_back = (TextView) findViewById(R.id.video_back);

        video_camera_front = (TextView) findViewById(R.id.video_camera_front);

        video_camera_setting = (TextView) findViewById(R.id.video_camera_setting);

        video_camera_shut = (TextView) findViewById(R.id.video_camera_shut);
        video_camera_save = (TextView) findViewById(R.id.video_camera_save);

        video_camera_enlarge = (TextView) findViewById(R.id.video_camera_enlarge);

        video_camera_narrow = (TextView) findViewById(R.id.video_camera_narrow);



        setting_open_green_button =  (TextView) findViewById(R.id.setting_open_green_button);
        setting_green_choose_btn =  (TextView) findViewById(R.id.setting_green_choose_btn);
        setting_green_check_btn = (TextView) findViewById(R.id.setting_green_check_btn);
        video_camera_green = (TextView) findViewById(R.id.video_camera_green);



        // All buttons and covers share onClick, which dispatches on the view id.
        video_camera_green.setOnClickListener(this);
        setting_auto_balance_button.setOnClickListener(this);

        setting_auto_focus_button.setOnClickListener(this);

        setting_shut_sound_button.setOnClickListener(this);
        setting_grid_button.setOnClickListener(this);
        photo_confirm_button_ok.setOnClickListener(this);
        photo_confirm_button_cancel.setOnClickListener(this);


        setting_open_green_button.setOnClickListener(this);
        setting_green_choose_btn.setOnClickListener(this);
        setting_green_check_btn.setOnClickListener(this);


        video_back.setOnClickListener(this);
        video_camera_front.setOnClickListener(this);
        video_camera_setting.setOnClickListener(this);
        video_camera_shut.setOnClickListener(this);
        video_camera_save.setOnClickListener(this);
        video_camera_enlarge.setOnClickListener(this);
        video_camera_narrow.setOnClickListener(this);

        camera_settings_cover.setOnClickListener(this);
        camera_green_cover.setOnClickListener(this);
        photo_confirm_cover.setOnClickListener(this);
        

        // The guide overlay shows until it is tapped once; that tap stores photo_model_preview as
        // true, so it stays hidden on later launches.
        final RelativeLayout guide_layout = (RelativeLayout) findViewById(R.id.guide_layout);

        if(!GlobalUtil.getBooleanSharedPreferences(this,"photo_model_preview",false)) {

            guide_layout.setVisibility(View.VISIBLE);

            guide_layout.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View v) {

                    GlobalUtil.setBooleanSharedPreferences(PhotoModelActivity.this,"photo_model_preview",true);

                    guide_layout.setVisibility(View.GONE);

                }

            });

        }


        //初始化设置变量
        autoWhiteBalanceFlag = GlobalUtil.getBooleanSharedPreferences(this, "gallery_setting_auto_white_balance", true);
        // First-run defaults are white balance on, grid off, shutter sound on, focus on,
        // background mode off and green key colour. These reads replace the field initialisers, so
        // shutSoundFlag starts true despite its declared false.
        showGrid = GlobalUtil.getBooleanSharedPreferences(this, "gallery_setting_show_grid", false);
        shutSoundFlag = GlobalUtil.getBooleanSharedPreferences(this, "gallery_setting_shut_sound", true);
        autoFocusFlag = GlobalUtil.getBooleanSharedPreferences(this, "gallery_setting_auto_focus", true);

        openGreenFlag = GlobalUtil.getBooleanSharedPreferences(this, "gallery_setting_open_green", false);
        greenCheckColorFlag = GlobalUtil.getIntSharedPreferences(this, "gallery_setting_green_color_flag", 0);
        String greenUrlPath = GlobalUtil.getStringSharedPreferences(this, "gallery_setting_green_back_url",null);
        // The button label is the file name without folder or extension, taken between the last
        // '/' and the last '.', e.g. /sdcard/bg/beach.png gives beach.
        if(!GlobalUtil.isEmpty(greenUrlPath)){
            this.greenSelectPhotoFileUrl = greenUrlPath;
            int pos = greenSelectPhotoFileUrl.lastIndexOf(".");
            String fileName = greenSelectPhotoFileUrl.substring(greenSelectPhotoFileUrl.lastIndexOf("/")+1, pos);
            setting_green_choose_btn.setText(fileName);
        }else{
            setting_green_choose_btn.setText(getResources().getString(R.string.choose_green_text));
        }


        // Option 0 only restyles each control from the value just loaded, without toggling or
        // saving it.
        turnAutoBalance(0);//自动白平衡
        turnShowGrid(0);//网格
        turnShutSound(0);//快门声音
        turnAutoFocus(0);//自动感光

        // Both background-mode calls also refresh the toolbar icon through setGreenMenuShow.
        turnGreenOpen(0);
        turnGreenColorSet(0);




        // Failures here are printed and skipped, so the screen still opens; mkdir creates only the
        // last folder level.
        try {
            commPhotoPath = GlobalUtil.getFilePath(this, "kidsstopmotion/photo_works/");
            new File(commPhotoPath).mkdir();
        }catch (Exception e){
            e.printStackTrace();
        }

        

        // Only readings from 45 up to but not including 135 degrees count as rotated. For example,
        // 90 sets isLandRotate true, 180 or 270 set it false, and the unknown reading of -1
        // (device lying flat) falls to the last branch and also sets false.
        mScreenOrientationEventListener = new OrientationEventListener(PhotoModelActivity.this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (45 <=orientation && orientation<135){
                    isLandRotate = true;
                    Log.d("kmdev", "onOrientationChanged 180");
                }else if (135 <= orientation && orientation < 225){
                    isLandRotate = false;
                    Log.d("kmdev", "onOrientationChanged 270");
                }else if (225<=orientation && orientation<315){
                    isLandRotate = false;
                    Log.d("kmdev", "onOrientationChanged 0");
                }else{
                    isLandRotate = false;
                    Log.d("kmdev", "onOrientationChanged 90");
                }

            }
        };

    }



    /**
     * Stopping the view disconnects the camera, which in turn calls onCameraViewStopped;
     * orientation updates also stop while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("kmdev", "onPause");
        if (surfaceSv != null)
            surfaceSv.disableView();


        mScreenOrientationEventListener.disable();
    }

    /**
     * Loads the OpenCV native code packaged with the app. On success the loader callback is called
     * directly to start the preview; on failure the preview is never enabled.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("kmdev", "onResume");
        if (!OpenCVLoader.initDebug()) {

            Log.d("kmdev", "OpenCV library not found!");

       }else {

            Log.d("kmdev", "OpenCV library found inside package. Using it!");

            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);

        }

        mScreenOrientationEventListener.enable();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.i("kmdev", "onDestroy");
        if (surfaceSv != null)
            surfaceSv.disableView();

    }


    /**
     * Called each time the preview starts, including after every camera switch, so the Mats and
     * bitmap are recreated for the current size.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.i("kmdev", "onCameraViewStarted");
        mRgba = new Mat();
        mFlipRgba = new Mat();

        mCamera = surfaceSv.getCamera();
        
        // Non-positive sizes keep the previous GlobalUtil frame size, and the bitmap is then
        // created from those values.
        if(width > 0 && height > 0){
            GlobalUtil.FRAME_WIDTH = width;
            GlobalUtil.FRAME_HEIGHT = height;
        }


        bitmap = Bitmap.createBitmap(GlobalUtil.FRAME_WIDTH, GlobalUtil.FRAME_HEIGHT, Bitmap.Config.ARGB_8888);


        // A size other than 1280x720 on Android 6.0 and later, or other than 720x480 before it,
        // marks frames for conversion; e.g. a 1920x1080 preview on Android 7 sets the flag.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //6.0
            if(width != 1280 || height != 720){
                isNeedConvertBg = true;
            }
        }else{
            if(width != 720 || height != 480){
                isNeedConvertBg = true;
            }
        }
    }

    

    @Override
    public void onCameraViewStopped() {
        Log.i("kmdev", "onCameraViewStopped");
        // The conversion helper is released along with the frame buffer each time the preview
        // stops.
        mRgba.release();

        OpencvGSHandle.release();//释放

    }


    /**
     * Runs on the camera thread for each frame and returns the Mat to draw. That Mat is the
     * converted frame when background mode is on and the file exists. Otherwise it is the mirrored
     * frame for the front camera or the raw frame for the back one. A pending capture copies
     * whichever of these is displayed.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        Log.i("kmdev", "onCameraFrame");

        mRgba = inputFrame.rgba();
        // Flip code 1 mirrors around the vertical axis, so the front preview behaves like a
        // mirror.
        if(cameraPosition == 1) {
            Core.flip(mRgba, mFlipRgba, 1);
        }


        // Checked on every frame, so a missing or deleted background file falls back to the plain
        // preview instead of failing.
        File greenImg = new File(greenSelectPhotoFileUrl);
        if(openGreenFlag && greenImg.exists() && greenImg.isFile()) {

            // The previous frame's native buffer is freed before a new one is allocated, so
            // buffers do not pile up frame after frame.
            if(matResult != null) {
                matResult.release();
            }


            //前置
            if(cameraPosition == 1) {
                matResult = new Mat(mFlipRgba.rows(), mFlipRgba.cols(), mFlipRgba.type());
                // greenCheckColorFlag 1 (blue) is passed as COLOR_BLUE, and 0 (green) as COLOR_GREEN.
                OpencvGSHandle.CheckGSConvertBG(mFlipRgba, matResult, greenSelectPhotoFileUrl,greenCheckColorFlag==1?OpencvGSHandle.COLOR_BLUE:OpencvGSHandle.COLOR_GREEN, isNeedConvertBg, isLandRotate);
            }else {//后置
                matResult = new Mat(mRgba.rows(), mRgba.cols(), mRgba.type());

                OpencvGSHandle.CheckGSConvertBG(mRgba, matResult, greenSelectPhotoFileUrl, greenCheckColorFlag == 1 ? OpencvGSHandle.COLOR_BLUE : OpencvGSHandle.COLOR_GREEN, isNeedConvertBg, isLandRotate);
            }

            // The flag is set true before the copy and post, so later frames skip capture until
            // the shutter clears it again; removeMessages keeps at most one pending show message.
            if( !photoFinishFlag) {
                photoFinishFlag = true;

                Utils.matToBitmap(matResult, bitmap);
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            }


            // The converted frame is both what is shown and, when capturing, the source of the
            // photo.
            return matResult;
        }else{
            if( !photoFinishFlag) {
                photoFinishFlag = true;
                if(cameraPosition == 1){
                    Utils.matToBitmap(mFlipRgba, bitmap);
                }else{
                    Utils.matToBitmap(mRgba, bitmap);
                }

                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            }
        }

        

        // Without conversion, the returned Mat matches the one copied for capture, so a
        // front-camera photo is mirrored just like its preview.
        if(cameraPosition == 1){
            return mFlipRgba;
        }else{
            return mRgba;
        }
    }



    /**
     * Stores the new position first, then restarts the view on a worker thread: disable, pick the
     * front or back index, and enable through the loader callback. Restarting runs
     * onCameraViewStopped and onCameraViewStarted again, which refreshes mCamera and the buffers.
     */
    private void turnCamera(int cameraPosition){
        this.cameraPosition = cameraPosition;

       
        new AsyncTask<Object, Object, Boolean>() {

            @Override

            protected Boolean doInBackground(Object... params) {// 可变长的输入参数，与AsyncTask.exucute()
                                                                // 对应

                surfaceSv.disableView();

                // Reads the field set at the top of turnCamera, since the task has no access to
                // the parameter.
                if(PhotoModelActivity.this.cameraPosition == 1){
                    surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
                }else{
                    surfaceSv.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
                }
                mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);

                return true;

            }

            @Override
            protected void onPostExecute(Boolean result) {

            }

        }.executeOnExecutor(Executors.newCachedThreadPool());

        

    }

    /**
     * Toolbar icon: the plain setting icon while background mode is off; otherwise a green or blue
     * icon following greenCheckColorFlag.
     */
    private void setGreenMenuShow(){
        if(!openGreenFlag){
            video_camera_green.setBackgroundResource(R.drawable.button_camera_setting_green_icon_selector);
        }else{
            if(greenCheckColorFlag == 0){
                video_camera_green.setBackgroundResource(R.drawable.button_camera_green_set_icon_selector);
            }else{
                video_camera_green.setBackgroundResource(R.drawable.button_camera_blue_set_icon_selector);
            }
        }
    }

    /**
     * Option 1 flips between green (0) and blue (1) and restyles the button; any other value only
     * restyles it from the current flag.
     */
    private void turnGreenColorSet(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(greenCheckColorFlag == 1){
                greenCheckColorFlag = 0;
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_green_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_green);
            }else{
                greenCheckColorFlag = 1;
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_blue_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_blue);
            }
        }else{
            if(greenCheckColorFlag == 1){
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_blue_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_blue);
            }else{
                setting_green_check_btn.setBackgroundResource(R.drawable.button_camera_setting_green_bg_selector);
                setting_green_check_btn.setText(R.string.check_green_text_green);
            }
        }



        setGreenMenuShow();
    }
        
    /**
     * Same toggle pattern as the other settings, then refreshes the toolbar icon because its look
     * depends on this flag.
     */
    private void turnGreenOpen(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(openGreenFlag){
                openGreenFlag = false;
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }else{
                openGreenFlag = true;
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        }else{
            if(openGreenFlag){
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }else{
                setting_open_green_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }

        

        setGreenMenuShow();
        
    }




    
    private void turnAutoBalance(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(autoWhiteBalanceFlag){
                autoWhiteBalanceFlag = false;
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }else{
                autoWhiteBalanceFlag = true;
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        }else{
            if(autoWhiteBalanceFlag){
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }else{
                setting_auto_balance_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }

    }

    /**
     * Besides restyling the button, this setting shows or hides the grid overlay on the preview.
     */
    private void turnShowGrid(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(showGrid){
                showGrid = false;
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                camera_grid_view.setVisibility(View.GONE);
            }else{
                showGrid = true;
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                camera_grid_view.setVisibility(View.VISIBLE);
            }
        }else{
            if(showGrid){
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                camera_grid_view.setVisibility(View.VISIBLE);
            }else{
                setting_grid_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                camera_grid_view.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The setting takes effect through the shutter button's click sound effect, so the sound comes
     * from the view system when the button is tapped.
     */
    private void turnShutSound(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(shutSoundFlag){
                shutSoundFlag = false;
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                video_camera_shut.setSoundEffectsEnabled(false);
            }else{
                shutSoundFlag = true;
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                video_camera_shut.setSoundEffectsEnabled(true);
            }
        }else{
            if(shutSoundFlag){
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                video_camera_shut.setSoundEffectsEnabled(true);
            }else{
                setting_shut_sound_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                video_camera_shut.setSoundEffectsEnabled(false);
            }
        }
    }

    private void turnAutoFocus(int optionFlag){
        if(optionFlag == 1){//点击开关
            if(autoFocusFlag){
                autoFocusFlag = false;
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }else{
                autoFocusFlag = true;
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }
        }else{
            if(autoFocusFlag){
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            }else{
                setting_auto_focus_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            }
        }
    }

    /**
     * Handles the reply from the background picker started with request code 210. An empty path
     * keeps the previous choice; otherwise the label and the stored preference are updated, using
     * the same name parsing as onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 210 && resultCode ==RESULT_OK) {
            String greenUrlPath = data.getStringExtra("greenFileUrl");
            if(!GlobalUtil.isEmpty(greenUrlPath)){
                this.greenSelectPhotoFileUrl = greenUrlPath;
                int pos = greenSelectPhotoFileUrl.lastIndexOf(".");
                String fileName = greenSelectPhotoFileUrl.substring(greenSelectPhotoFileUrl.lastIndexOf("/")+1, pos);
                setting_green_choose_btn.setText(fileName);

                GlobalUtil.setStringSharedPreferences(PhotoModelActivity.this,"gallery_setting_green_back_url",greenSelectPhotoFileUrl);
            }
        }
    }

    /**
     * Each settings toggle flips its flag through the matching turn method and then saves it; some
     * also log a StatService event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.video_camera_enlarge:{//放大
                setZoom(1);
                break;
            }

            case R.id.video_camera_narrow:{//缩小
                setZoom(0);
                break;
            }

            case R.id.setting_auto_balance_button:{//自动色平衡
                turnAutoBalance(1);
                GlobalUtil.setBooleanSharedPreferences(this, "gallery_setting_auto_white_balance", autoWhiteBalanceFlag);
                break;
            }

            case R.id.setting_auto_focus_button:{//自动对焦
                turnAutoFocus(1);
                GlobalUtil.setBooleanSharedPreferences(this, "gallery_setting_auto_focus", autoFocusFlag);
                break;
            }

            case R.id.setting_shut_sound_button:{//快门款音
                turnShutSound(1);
                GlobalUtil.setBooleanSharedPreferences(this, "gallery_setting_shut_sound", shutSoundFlag);
                break;
            }

            case R.id.setting_grid_button:{//网格线
                turnShowGrid(1);
                GlobalUtil.setBooleanSharedPreferences(this, "gallery_setting_show_grid", showGrid);
                if(showGrid){
                    StatService.onEvent(this, "video_open_nine_grid", getString(R.string.video_open_nine_grid));
                }else{
                    StatService.onEvent(this, "video_close_nine_grid", getString(R.string.video_close_nine_grid));
                }
                break;
            }

            case R.id.video_camera_green:{//绿幕
                camera_green_cover.setVisibility(View.VISIBLE);
                green_settings.setVisibility(View.VISIBLE);
                StatService.onEvent(this, "video_green_menu_open", getString(R.string.video_green_menu_open));
                break;
            }

            case R.id.setting_open_green_button:{//绿色背景
                turnGreenOpen(1);
                GlobalUtil.setBooleanSharedPreferences(this, "gallery_setting_open_green", openGreenFlag);
                if(openGreenFlag){
                    StatService.onEvent(PhotoModelActivity.this, "video_green_open", getString(R.string.video_green_open));
                }else{
                    StatService.onEvent(PhotoModelActivity.this, "video_green_close", getString(R.string.video_green_close));
                }
                break;
            }

            // The background picker and the colour switch do nothing while background mode is off.
            case R.id.setting_green_choose_btn:{//选择绿色背景
                if(!openGreenFlag){
                    break;
                }
                Intent intent = new Intent(PhotoModelActivity.this, GreenConvertPhotoSelectActivity.class);
                startActivityForResult(intent, 210);
                break;
            }

            case R.id.setting_green_check_btn:{//设置绿色和蓝色
                if(!openGreenFlag){
                    break;
                }
                turnGreenColorSet(1);
                GlobalUtil.setIntSharedPreferences(this, "gallery_setting_green_color_flag", greenCheckColorFlag);

                if(greenCheckColorFlag == 0){
                    StatService.onEvent(PhotoModelActivity.this, "video_green_check_green", getString(R.string.video_green_check_green));
                }else{
                    StatService.onEvent(PhotoModelActivity.this, "video_green_check_blue", getString(R.string.video_green_check_blue));
                }
                break;
            }


            case R.id.camera_green_cover:{//绿幕菜单

                camera_green_cover.setVisibility(View.GONE);
                green_settings.setVisibility(View.GONE);
                break;
            }

            case R.id.camera_settings_cover:{//设置

                camera_settings_cover.setVisibility(View.GONE);
                camera_settings.setVisibility(View.GONE);

                break;
            }
         

            case R.id.video_back:{//返回到首页

                finish();
                break;
            }

            // Switches only when a camera facing the other way exists: from back (0) it looks for
            // a front camera, from front (1) for a back one. On a device with only a back camera
            // the loop ends without calling turnCamera.
            case R.id.video_camera_front:{//前后摄像头切换

                Camera.CameraInfo info = new Camera.CameraInfo();
                // 现在是后置， 变更为前置

                int numberOfCameras = Camera.getNumberOfCameras();

                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (cameraPosition == 0) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            turnCamera(1);

                            break;
                        }
                    } else {
                        // 现在是前置， 变更为后置

                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {// 代表摄像头的方位，目前有定义值两个分别为CAMERA_FACING_FRONT前置和CAMERA_FACING_BACK后置

                            turnCamera(0);

                            break;
                        }
                    }
                }

                break;

            }

            // Opens the gallery screen and finishes this one, so going back from the gallery does
            // not return here.
            case R.id.video_camera_save:{

                startActivity(new Intent(PhotoModelActivity.this,GalleryModelActivity.class));

                finish();

                break;

            }

            case R.id.video_camera_setting: {//设置

                camera_settings_cover.setVisibility(View.VISIBLE);

                camera_settings.setVisibility(View.VISIBLE);

                break;

            }

            // The confirm overlay stays up while saving; savePhoto hides it when done.
            case R.id.photo_confirm_button_ok: {//确认拍照

                savePhoto();

                StatService.onEvent(PhotoModelActivity.this, "video_save_single_photo", getString(R.string.video_save_single_photo));

                break;

            }

            // Discarding only hides the overlay and re-arms the shutter; the copied bitmap stays
            // until the next capture overwrites it.
            case R.id.photo_confirm_button_cancel: {//取消拍照

                photo_confirm_cover.setVisibility(View.GONE);

                show_photo_confirm.setVisibility(View.GONE);

                photoFinishFlag = true;

                break;

            }

            case R.id.photo_confirm_cover:{

                photo_confirm_cover.setVisibility(View.GONE);

                show_photo_confirm.setVisibility(View.GONE);

                photoFinishFlag = true;
                break;

            }

            // With background mode on but no background chosen, the tap is refused with a toast.
            // Otherwise a pending capture makes the tap do nothing, and a free shutter clears
            // photoFinishFlag so the next frame is taken.
            case R.id.video_camera_shut:{//快门

                if(openGreenFlag && GlobalUtil.isEmpty(greenSelectPhotoFileUrl)){
                    Toast.makeText(PhotoModelActivity.this, R.string.no_green_back_file, Toast.LENGTH_LONG).show();
                    return;
                }

                if(!photoFinishFlag){
                    break;
                }

                StatService.onEvent(PhotoModelActivity.this, "video_shut_single_photo", getString(R.string.video_shut_single_photo));

                photoFinishFlag = false;
                break;

            }


        }

    }



    /** 设置调整焦距 */

    private void setZoom(int type){

        // Zoom moves in steps of 5 and is never clamped. With maxZoom 30, a zoom-in at 28 would
        // reach 33, so it is dropped and zoom stays at 28. A zoom-out at 3 would reach -2 and is
        // also dropped. A maximum of 0 means there are no zoom levels.
        if(isSupportZoom()){

            try {

                Camera.Parameters parameters = mCamera.getParameters();

                int maxZoom = parameters.getMaxZoom();

                if (maxZoom == 0) {

                    return;

                }
                
                int zoomValue = parameters.getZoom();
                Log.i("kmdev", "maxZoom=" + maxZoom + ", zoomValue=" + zoomValue);
                if (type == 1) {

                    zoomValue += 5;

                    if (zoomValue > maxZoom) {

                        return;

                    }

                } else {

                    zoomValue -= 5;

                    if (zoomValue < 0) {

                        return;

                    }

                }

                // Errors raised by the camera while reading or applying parameters are caught
                // below and only printed.
                parameters.setZoom(zoomValue);
                mCamera.setParameters(parameters);

            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }else{

            Toast.makeText(PhotoModelActivity.this, R.string.camera_zoom_unsupported, Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Reads the parameters of the camera taken in onCameraViewStarted.
     */
    private boolean isSupportZoom(){
        return mCamera.getParameters().isZoomSupported();
    }
    
    

    /**
     * Shows the spinner, then on a worker thread writes bitmap as a JPEG at quality 100, named by
     * the current time in milliseconds.
     */
    private void savePhoto(){

        progress_loading.setVisibility(View.VISIBLE);

        new AsyncTask<Object,Object,Boolean>(){

            @Override
            protected Boolean doInBackground(Object... params) {
                try{

                    File photoFile = new File(commPhotoPath + System.currentTimeMillis() + ".jpg");
                    photoFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    // When external storage is mounted, the file is copied under the same name
                    // into DCIM and a media-scan broadcast is sent so gallery apps list it. If
                    // storage is not mounted, the save still counts as successful.
                    if ("mounted".equals(Environment.getExternalStorageState())) {
                        String sdpath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
                        File f = new File(sdpath);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        File desFile = new File(sdpath+photoFile.getName());
                        if (!desFile.exists()) {
                            desFile.createNewFile();
                        }

                        GlobalUtil.copyFileUsingFileChannels(photoFile, desFile);

                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(desFile);
                        intent.setData(uri);
                        PhotoModelActivity.this.sendBroadcast(intent);
                    }

                }catch (Exception ez){
                    // Any failure, including one after the app's own copy was written, reports
                    // false and leads to the failure toast.
                    ez.printStackTrace();
                    return false;
                }

                return true;
            }

            // Runs on the main thread whether or not saving worked: re-arms the shutter, hides the
            // overlay and hides the spinner.
            @Override
            protected void onPostExecute(Boolean result) {

                if(!result){
                    Toast.makeText(PhotoModelActivity.this,R.string.photo_save_fail,Toast.LENGTH_LONG).show();
                }

                photoFinishFlag = true;

                photo_confirm_cover.setVisibility(View.GONE);
                show_photo_confirm.setVisibility(View.GONE);

                progress_loading.setVisibility(View.GONE);

            }

        }.executeOnExecutor(Executors.newCachedThreadPool());

    }



    /**
     * Holds the activity weakly so a queued message does not keep a closed activity alive;
     * messages that arrive after it is gone are dropped.
     */
    static class PhotoShutHandler extends Handler {
        private WeakReference<PhotoModelActivity> mActivity;

        public PhotoShutHandler(PhotoModelActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                if (msg.what == 1) {
                    // A capture taken while rotated is turned 180 degrees before preview. The
                    // rotated bitmap replaces the field, so savePhoto stores the rotated picture.
                    if(mActivity.get().isLandRotate){
                        mActivity.get().bitmap = ImageUtil.rotateBitmap(mActivity.get().bitmap,180);
                    }


                    mActivity.get().photo_preview_temp.setImageBitmap(mActivity.get().bitmap);

                    mActivity.get().photo_confirm_cover.setVisibility(View.VISIBLE);

                    mActivity.get().show_photo_confirm.setVisibility(View.VISIBLE);


                }
            }
        }
    }



}
