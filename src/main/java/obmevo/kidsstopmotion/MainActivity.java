/*
 * Serves as the home screen. It first gates the app on a stored user-agreement flag, then asks for
 * storage, camera and microphone permissions. Only once those pass does it start an upgrade check
 * and a background copy of bundled audio and background images into app storage. onCreate shows
 * the agreement dialog while the flag is 0; accepting stores 1 and leads to requestPermissions,
 * and declining closes the activity. Permission outcomes return through onRequestPermissionsResult
 * to PermissionsUtils, which calls permissionsResult, so writeDefaultFileTask runs only after a
 * grant or directly below Android M. The six buttons share one onClick that opens the matching
 * screen, logging an analytics event for the four feature bars.
 */
package obmevo.kidsstopmotion;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.concurrent.Executors;

import obmevo.kidsstopmotion.upgrade.UpgradeUtil;
import obmevo.kidsstopmotion.upgrade.UserAgreementDialog;
import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.utils.PermissionsUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Callback handed to PermissionsUtils.chekPermissions: a grant continues to the default-file
     * setup, and a refusal closes the home screen with nothing set up.
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            writeDefaultFileTask();
        }

        @Override
        public void forbitPermissons() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.video_bar).setOnClickListener(this);
        findViewById(R.id.photo_bar).setOnClickListener(this);
        findViewById(R.id.gallery_bar).setOnClickListener(this);
        findViewById(R.id.bbs_bar).setOnClickListener(this);
        findViewById(R.id.user_agreement_btn).setOnClickListener(this);
        findViewById(R.id.privacy_policy_btn).setOnClickListener(this);

        Log.i("devlog", "shortDpi=" + GlobalUtil.getShortDpi(KidsStopMotionApplication.getContext()));

        // A stored 0, which is also the default when the key was never written, means the
        // agreement is not yet accepted; any other value skips the dialog. Example: the first
        // launch reads 0 and shows the dialog, and after okClick writes 1, later launches go
        // straight to requestPermissions.
        String key = "robot_user_agreement";
        int result = GlobalUtil.getIntSharedPreferences(this.getApplication(), key, 0);
        if (result == 0){
            final UserAgreementDialog dialog = new UserAgreementDialog(this, R.style.FullDialogTheme);
            dialog.show();
            // Both buttons dismiss the dialog, but only okClick persists acceptance, so after a
            // cancel the dialog appears again on the next launch.
            dialog.setBtnListener(new UserAgreementDialog.BtnListener() {
                @Override
                public void okClick() {
                    dialog.dismiss();
                    GlobalUtil.setIntSharedPreferences(getApplication(), "robot_user_agreement", 1);
                    requestPermissions();
                }

                @Override
                public void cancelClick() {
                    dialog.dismiss();
                    finish();
                }
            });
        }else{
            requestPermissions();
        }

    }

    /**
     * Runtime permission requests exist only from Android M (API 23); below that, permissions are
     * granted at install time, so setup starts at once.
     */
    private void requestPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            PermissionsUtils.getInstance().chekPermissions(this, mPermissionList, permissionsResult);
        } else {
            writeDefaultFileTask();
        }

    }

    /**
     * Forwarding to PermissionsUtils is what eventually invokes permissionsResult; without it the
     * default-file setup would never start on Android M and later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //接收权限结果
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Starts the upgrade check on the calling thread, then copies assets off the main thread. The
     * task returns 1 when the image files were copied, 0 when the image marker already existed and
     * -1 on any exception; the result is only logged.
     */
    private void writeDefaultFileTask(){
        UpgradeUtil upgradeUtil = new UpgradeUtil(this, false);
        upgradeUtil.checkUpgrade();

        // Runs on a newly created cached thread pool rather than AsyncTask's default executor.
        new AsyncTask<Object, Object, Integer>() {
            protected Integer doInBackground(Object... params) {
                String path = GlobalUtil.getFilePath(MainActivity.this, "kidsstopmotion/default_back_audio/");
                String imagePath = "";
                // The image set depends on the API level: M and later use green_store and older
                // devices use green_store480, each with its own destination folder and the
                // matching asset folder below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imagePath = GlobalUtil.getFilePath(MainActivity.this, "kidsstopmotion/green_store/");
                } else {
                    imagePath = GlobalUtil.getFilePath(MainActivity.this, "kidsstopmotion/green_store480/");
                }

                try {
                    File desFile = new File(path);
                    desFile.mkdir();
                    // muteAudio.aac acts as the marker for the audio folder. Only when it is
                    // absent is it created empty and the whole default_audio asset folder copied
                    // into path, so later runs skip the copy.
                    desFile = new File(path+"muteAudio.aac");
                    if (!desFile.exists()){
                        desFile.createNewFile();
                        GlobalUtil.CopyAssets(MainActivity.this, "default_audio", path);
                    }

                    desFile = new File(imagePath);
                    desFile.mkdir();
                    // Same marker pattern with green10.jpg. If it already exists the task returns
                    // 0, even when the audio step above has just copied files.
                    desFile = new File(imagePath+"green10.jpg");
                    if (!desFile.exists()){
                        desFile.createNewFile();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            GlobalUtil.CopyAssets(MainActivity.this, "green_store", imagePath);
                        } else {
                            GlobalUtil.CopyAssets(MainActivity.this, "green_store480", imagePath);
                        }
                    } else {
                        return 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }

                return 1;
            }

            protected void onPostExecute(Integer result) {
                Log.i("devlog", "writeDefaultFileTask result=" + result);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Dispatches on the view id. The four feature bars record an analytics event with a fixed id
     * and a localized label before starting their activity. The agreement and privacy buttons open
     * the same landscape web screen, passing a bundled asset page as the loadUrl extra.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bbs_bar) {
            StatService.onEvent(MainActivity.this, "main_start_bbs", getString(R.string.main_start_bbs));
            Intent intent = new Intent(MainActivity.this, WebViewBbsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.video_bar) {
            StatService.onEvent(MainActivity.this, "main_start_video", getString(R.string.main_start_video));
            Intent intent = new Intent(MainActivity.this, VideoModelActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.photo_bar) {
            StatService.onEvent(MainActivity.this, "main_start_photo", getString(R.string.main_start_photo));
            Intent intent = new Intent(MainActivity.this, PhotoModelActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.gallery_bar) {

            StatService.onEvent(MainActivity.this, "main_start_manage", getString(R.string.main_start_manage));
            Intent intent = new Intent(MainActivity.this, GalleryModelActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.user_agreement_btn) {

            Intent intent = new Intent(MainActivity.this, WebViewComLandActivity.class);
            intent.putExtra("loadUrl", "file:///android_asset/user_agreement.htm");
            startActivity(intent);
        }else if(v.getId() == R.id.privacy_policy_btn){
            Intent intent = new Intent(MainActivity.this, WebViewComLandActivity.class);
            intent.putExtra("loadUrl", "file:///android_asset/privacy_policy.htm");
            startActivity(intent);
        }
    }


}
