/*
 * Drives the video capture screen under Robolectric with two host cameras and synthetic NV21
 * preview frames, then checks the saved JPEGs, counters, toasts, preferences and started
 * activities. Each test opens the screen through start(). Each shot is a shutter click, then one
 * frame into the camera's preview callback, then waitIdle until the loading view is gone, so the
 * photo file exists before it is read. Saved photos sit in photo_comm as img1.jpg upward, and
 * pixel() with assertColor() samples them at a quarter and three quarters of the width, one point
 * in each half of the frame. setUp mounts external storage, registers the cameras and copies the
 * default green_store and default_audio assets before any activity starts.
 */
package obmevo.kidsstopmotion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.LooperWait.backgroundDone;
import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video mode and its background picker, fed with frames of the host camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoModelActivityTest {
    /**
     * Preview size the frames are built for: frame() fills exactly W*H*3/2 bytes and pixel()
     * requires the saved photo to be W wide, so both assume the camera reports this size.
     */
    static final int W = 640;
    static final int H = 480;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cameras are registered before any activity can open one.
        addCameras();
        // The default files MainActivity copies from the assets on first start.
        copyAssets(app, "green_store");
        copyAssets(app, "default_audio");
    }

    static void addCameras() {
        // External storage is marked mounted; the save test later reads a copy under its DCIM
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces back and id 1 faces front, which is why the front-camera test expects
            // camera 1 to be the last one opened.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static void copyAssets(Application app, String name) throws Exception {
        String dir = GlobalUtil.getFilePath(app, "kidsstopmotion/" + name + "/");
        // mkdirs creates the asset's folder with any missing parents before the assets are copied
        // into it.
        new File(dir).mkdirs();
        GlobalUtil.CopyAssets(app, name, dir);
    }

    /** An NV21 preview frame: the left half pure green, the right half grey. */
    static byte[] frame() {
        // NV21 holds a full-size Y plane, then one V/U pair per 2x2 block: 640*480 + 640*480/2 =
        // 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean green = x < W / 2;
                nv21[y * W + x] = (byte) (green ? 150 : 128);
                // Offset of the V/U pair shared by a 2x2 block; for x 3, y 5 it is 307200 + 2*640
                // + 1*2 = 308482, and all four pixels of a block write the same pair.
                int vu = W * H + (y / 2) * W + (x / 2) * 2;
                // V comes first in NV21. Through OpenCV's BT.601 video-range conversion, Y 150
                // with V 21 and U 44 drives red and blue below 0 and green above 255, so the left
                // half clips to 0,255,0. Y 128 with neutral chroma gives 1.164*(128-16), about
                // 130, the grey checked in the tests.
                nv21[vu] = (byte) (green ? 21 : 128);
                nv21[vu + 1] = (byte) (green ? 44 : 128);
            }
        }
        return nv21;
    }

    static Camera camera(Activity activity) {
        // The camera JavaCameraView currently holds; it changes when the screen switches camera
        // and can be null between close and reopen.
        return ((JavaCameraView) activity.findViewById(R.id.camera_preview)).getCamera();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so callers see its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the shutter and feeds one frame; the frame's file is saved in the background. */
    static void shoot(Activity activity) {
        click(activity, R.id.video_camera_shut);
        // The frame is fed after the click, so it is the frame that follows the press.
        shadowOf(camera(activity)).invokePreviewCallback(frame());
        // Runs what the frame posted to the main thread; the file itself is written in the
        // background, which waitIdle waits for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitIdle(Activity activity) throws Exception {
        final View loading = activity.findViewById(R.id.progress_loading);
        // The loading view turning GONE marks the end of the background save; reading a photo
        // before that could find it missing.
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    /** The colour of the saved photo at x in its middle row. */
    static int pixel(File jpg, int x) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(W, bitmap.getWidth());
        // Row H/2 = 240 is the middle row; x = W/4 = 160 lies in the left half and 3*W/4 = 480 in
        // the right.
        return bitmap.getPixel(x, H / 2);
    }

    static void assertColor(int r, int g, int b, int pixel) {
        String msg = Integer.toHexString(pixel);
        // Each channel may differ by up to 24 from the expected value, room for JPEG compression
        // and colour conversion; the hex pixel is the failure message. For 0xff00ff00, red is 0,
        // green 255, blue 0.
        assertEquals(msg, r, (pixel >> 16) & 0xff, 24);
        assertEquals(msg, g, (pixel >> 8) & 0xff, 24);
        assertEquals(msg, b, pixel & 0xff, 24);
    }

    private VideoModelActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible; idling afterwards lets the
        // work they posted finish.
        VideoModelActivity activity = Robolectric.buildActivity(VideoModelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private File comm(String name) {
        return new File(GlobalUtil.getFilePath(app, "kidsstopmotion/photo_comm/" + name));
    }

    @Test
    public void shutterSavesFramesAndSaveMakesVideo() throws Exception {
        File stale = comm("img9.jpg");
        // An empty leftover img9.jpg is planted before start. Without a photo_index extra the
        // screen clears photo_comm, unlike the editor case, where img1.jpg is kept.
        stale.createNewFile();
        VideoModelActivity activity = start(new Intent(app, VideoModelActivity.class));
        assertFalse("a fresh start clears old photos", stale.exists());

        for (int i = 1; i <= 5; i++) {
            shoot(activity);
            waitIdle(activity);
        }
        click(activity, R.id.video_camera_save);
        // Five photos are one short of the minimum, so save shows a toast and starts nothing.
        assertEquals("Take at least 6 photos first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shoot(activity);
        waitIdle(activity);
        assertEquals("1:06", ((TextView) activity.findViewById(R.id.photo_count)).getText().toString());
        File img1 = comm("img1.jpg");
        assertColor(0, 255, 0, pixel(img1, W / 4));
        assertColor(130, 130, 130, pixel(img1, W * 3 / 4));
        // The sixth shot is img6.jpg, so shots are numbered from 1 with no gaps.
        assertTrue(comm("img6.jpg").exists());

        // FFmpeg builds the video, then the gallery opens.
        click(activity, R.id.video_camera_save);
        // The video is built off the main thread; the screen finishing marks that it is done and
        // the gallery was started.
        waitFor(() -> activity.isFinishing());
        assertEquals(GalleryModelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("The video is saved.", ShadowToast.getTextOfLatestToast());
        File[] videos = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/video_works/")).listFiles();
        // Exactly one video in video_works, with a name of digits only.
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("\\d+\\.mp4"));
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/" + videos[0].getName());
        // More than 1000 bytes shows frames were encoded, and the DCIM copy must have the same
        // length.
        assertTrue(videos[0].length() > 1000);
        assertEquals(videos[0].length(), dcim.length());
    }

    @Test
    public void greenScreenShowsBackgroundChosenInPicker() throws Exception {
        // A non-JPEG file in the background folder must not be among the 3 entries the picker
        // lists below.
        File notJpeg = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/green_store/notes.png"));
        notJpeg.createNewFile();
        VideoModelActivity activity = start(new Intent(app, VideoModelActivity.class));
        click(activity, R.id.video_camera_green);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.green_settings).getVisibility());
        click(activity, R.id.setting_green_choose_btn);
        assertNull("the picker waits for green mode", shadowOf(activity).getNextStartedActivity());

        // Green mode without a background: the shutter is refused.
        click(activity, R.id.setting_open_green_button);
        // The read defaults to false, so true proves the key was written.
        assertTrue(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_open_green", false));
        shoot(activity);
        assertEquals("Choose a background picture first.", ShadowToast.getTextOfLatestToast());
        // The shot is refused before any background work: the loading view never shows and
        // img1.jpg is not written.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertFalse(comm("img1.jpg").exists());

        // The picker lists the background JPEGs and hands back the one tapped.
        click(activity, R.id.setting_green_choose_btn);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with request code 210; the same intent is handed to
        // receiveResult below, so the codes match.
        assertEquals(210, pick.requestCode);
        ActivityController<GreenConvertPhotoSelectActivity> pickerController = Robolectric.buildActivity(
                GreenConvertPhotoSelectActivity.class, pick.intent).setup();
        GreenConvertPhotoSelectActivity picker = pickerController.get();
        final RecyclerView list = picker.findViewById(R.id.green_photo_recycler_view);
        // The adapter is set only after the first scan, which runs off the main thread.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        // A resume scans again and lists each background once, a new one too; the grid's list
        // stays until the scan is done.
        new File(GlobalUtil.getFilePath(app, "kidsstopmotion/green_store/zoo.jpg")).createNewFile();
        pickerController.pause().resume();
        backgroundDone(picker, "searchGreenBgTask");
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(waitFor(() -> list.getAdapter().getItemCount() != 4, 1500));
        // The icon of the second cell is tapped; the returned path shows that cell holds
        // green11.jpg, so the test depends on the order the picker lists files in.
        list.getChildAt(1).findViewById(R.id.app_icon).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String background = result.getStringExtra("greenFileUrl");
        assertEquals(GlobalUtil.getFilePath(app, "kidsstopmotion/green_store/green11.jpg"), background);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // The choose button shows the file name without its folder or .jpg.
        assertEquals("green11", ((TextView) activity.findViewById(R.id.setting_green_choose_btn)).getText());

        // The green half shows the (orange) background, the grey half stays.
        shoot(activity);
        waitIdle(activity);
        File img1 = comm("img1.jpg");
        // The left quarter now takes green11.jpg's colour at that point, within assertColor's
        // tolerance.
        assertColor(253, 165, 0, pixel(img1, W / 4));
        assertColor(130, 130, 130, pixel(img1, W * 3 / 4));

        // Keyed on blue, the green half stays green.
        click(activity, R.id.setting_green_check_btn);
        // The check button stores flag 1; keyed on blue, the pure-green half no longer matches the
        // key colour.
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app, "gallery_setting_green_color_flag", 0));
        shoot(activity);
        waitIdle(activity);
        // The second shot in this test is img2.jpg.
        assertColor(0, 255, 0, pixel(comm("img2.jpg"), W / 4));
    }

    @Test
    public void settingsAreKeptInPreferences() throws Exception {
        VideoModelActivity activity = start(new Intent(app, VideoModelActivity.class));
        View grid = activity.findViewById(R.id.camera_grid_view);
        View shutter = activity.findViewById(R.id.video_camera_shut);
        // Defaults: grid hidden, shutter click sound on.
        assertEquals(View.GONE, grid.getVisibility());
        assertTrue(shutter.isSoundEffectsEnabled());

        click(activity, R.id.video_camera_setting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_settings).getVisibility());
        click(activity, R.id.setting_grid_button);
        click(activity, R.id.setting_shut_sound_button);
        click(activity, R.id.setting_auto_balance_button);
        click(activity, R.id.setting_auto_focus_button);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Each read passes the opposite of the expected value as its default, so the assert passes
        // only if the key was written: here default true, expected false.
        assertFalse(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_shut_sound", true));
        assertFalse(shutter.isSoundEffectsEnabled());
        assertTrue(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_show_grid", false));
        assertFalse(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_auto_white_balance", true));
        assertFalse(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_auto_focus", true));
        // Tapping the cover behind the panel closes it.
        click(activity, R.id.camera_settings_cover);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_settings).getVisibility());

        // A new visit starts with the kept settings.
        activity.finish();
        activity = start(new Intent(app, VideoModelActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_grid_view).getVisibility());
        shutter = activity.findViewById(R.id.video_camera_shut);
        assertFalse(shutter.isSoundEffectsEnabled());
        // Toggling sound again turns it back on, both in the view and in preferences.
        click(activity, R.id.setting_shut_sound_button);
        assertTrue(GlobalUtil.getBooleanSharedPreferences(app, "gallery_setting_shut_sound", false));
        assertTrue(shutter.isSoundEffectsEnabled());
    }

    @Test
    public void zoomStepsAndFrontCameraMirrors() throws Exception {
        VideoModelActivity activity = start(new Intent(app, VideoModelActivity.class));
        Camera back = camera(activity);
        Camera.Parameters params = back.getParameters();
        // Zoom is enabled through raw parameter keys, with max-zoom 7 as the limit each step is
        // checked against.
        params.set("max-zoom", 7);
        params.set("zoom-supported", "true");
        params.set("smooth-zoom-supported", "true");
        back.setParameters(params);
        // One enlarge step moves zoom from 0 to 5.
        click(activity, R.id.video_camera_enlarge);
        assertEquals(5, back.getParameters().getZoom());
        click(activity, R.id.video_camera_enlarge);
        // A second step would reach 10, above max-zoom 7, so zoom stays 5.
        assertEquals("a step past the maximum is refused", 5, back.getParameters().getZoom());
        // Narrow takes the same step of 5, back to 0.
        click(activity, R.id.video_camera_narrow);
        assertEquals(0, back.getParameters().getZoom());

        click(activity, R.id.video_camera_front);
        // The back camera is released and the front one opened later, so the test waits for a
        // camera that is new and not null.
        waitFor(() -> camera(activity) != null && camera(activity) != back);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shoot(activity);
        waitIdle(activity);
        File img1 = comm("img1.jpg");
        // The front camera's photo is mirrored: grey appears on the left and green on the right.
        assertColor(130, 130, 130, pixel(img1, W / 4));
        assertColor(0, 255, 0, pixel(img1, W * 3 / 4));
    }

    @Test
    public void openedFromEditorAddsFramesUpTo200() throws Exception {
        // Opened with photo_index, the screen keeps existing photos instead of clearing them.
        File kept = comm("img1.jpg");
        kept.createNewFile();
        // With photo_index 199 the next shot is saved as img200.jpg.
        Intent intent = new Intent(app, VideoModelActivity.class).putExtra("photo_index", 199);
        VideoModelActivity activity = start(intent);
        assertTrue(kept.exists());
        // In this mode the save button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.video_camera_save).getVisibility());
        TextView count = activity.findViewById(R.id.photo_count);
        assertEquals("4:19", count.getText().toString());

        shoot(activity);
        waitIdle(activity);
        assertEquals("4:20", count.getText().toString());
        assertColor(0, 255, 0, pixel(comm("img200.jpg"), W / 4));

        shoot(activity);
        // At 200 photos the next shot is refused at once with a toast, so there is no waitIdle: no
        // loading view and no img201.jpg.
        assertEquals("You can take at most 200 photos.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertFalse(comm("img201.jpg").exists());

        // The back button finishes with RESULT_OK for the caller.
        click(activity, R.id.video_back);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backKeyFromEditorReturnsOk() {
        Intent intent = new Intent(app, VideoModelActivity.class).putExtra("photo_index", 3);
        VideoModelActivity activity = start(intent);
        // The system back key acts like the back button here: finish with RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
