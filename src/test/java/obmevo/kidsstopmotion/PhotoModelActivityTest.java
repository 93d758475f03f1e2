/*
 * Tests photo mode using helpers shared with VideoModelActivityTest: addCameras registers test
 * cameras before the activity is built, shoot presses the shutter, and pixel with assertColor
 * reads the saved JPEG. The tests check that green mode without a background refuses the shutter,
 * that the confirmation overlay shows, that a confirmed shot is saved to photo_works and to DCIM,
 * that zoom works only when the camera reports support for it, and that tapping beside the overlay
 * cancels.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.VideoModelActivityTest.W;
import static obmevo.kidsstopmotion.VideoModelActivityTest.assertColor;
import static obmevo.kidsstopmotion.VideoModelActivityTest.click;
import static obmevo.kidsstopmotion.VideoModelActivityTest.pixel;
import static obmevo.kidsstopmotion.VideoModelActivityTest.shoot;
import static obmevo.kidsstopmotion.VideoModelActivityTest.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo mode: shutter, confirmation, the JPEG in photo_works/ and DCIM. */
@RunWith(RobolectricTestRunner.class)
public class PhotoModelActivityTest {
    private PhotoModelActivity activity;
    private File works;

    @Before
    public void setUp() {
        // The cameras must be registered before setup() builds the activity, which then opens a
        // camera.
        VideoModelActivityTest.addCameras();
        activity = Robolectric.buildActivity(PhotoModelActivity.class).setup().get();
        works = new File(GlobalUtil.getFilePath(RuntimeEnvironment.getApplication(), "kidsstopmotion/photo_works/"));
    }

    private int confirmShown() {
        return activity.findViewById(R.id.show_photo_confirm).getVisibility();
    }

    @Test
    public void confirmedShotIsSavedToWorksAndDcim() throws Exception {
        // Green mode without a background: the shutter is refused.
        click(activity, R.id.setting_open_green_button);
        shoot(activity);
        assertEquals("Choose a background picture first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, confirmShown());
        // A second click turns green mode off again so the following shot is accepted.
        click(activity, R.id.setting_open_green_button);

        shoot(activity);
        assertEquals(View.VISIBLE, confirmShown());
        assertNotNull(((ImageView) activity.findViewById(R.id.photo_preview_temp)).getDrawable());
        // Nothing is written until the shot is confirmed.
        assertEquals(0, works.listFiles().length);
        click(activity, R.id.photo_confirm_button_ok);
        // Saving runs after the confirm click, so this waits until that work has settled before
        // the files are checked.
        waitIdle(activity);
        assertEquals(View.GONE, confirmShown());

        File[] photos = works.listFiles();
        assertEquals(1, photos.length);
        // Samples the saved photo at x = W/4 and x = 3W/4, expecting green on the left and grey on
        // the right.
        assertColor(0, 255, 0, pixel(photos[0], W / 4));
        assertColor(130, 130, 130, pixel(photos[0], W * 3 / 4));
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/" + photos[0].getName());
        // The DCIM copy has the same name and the same length as the work.
        assertEquals(photos[0].length(), dcim.length());

        click(activity, R.id.video_camera_save);
        assertTrue(activity.isFinishing());
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryModelActivity.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void zoomOnlyWhereTheCameraSupportsIt() {
        Camera camera = VideoModelActivityTest.camera(activity);
        Camera.Parameters params = camera.getParameters();
        // Only max-zoom is set, without zoom-supported, so the zoom button refuses and the zoom
        // stays 0.
        params.set("max-zoom", 12);
        camera.setParameters(params);
        click(activity, R.id.video_camera_enlarge);
        assertEquals("This camera cannot zoom.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, camera.getParameters().getZoom());

        params.set("zoom-supported", "true");
        params.set("smooth-zoom-supported", "true");
        camera.setParameters(params);
        click(activity, R.id.video_camera_enlarge);
        // With zoom-supported and smooth-zoom-supported set, one press moves the zoom from 0 to 5.
        assertEquals(5, camera.getParameters().getZoom());
    }

    @Test
    public void tappingBesideConfirmationClosesItAndRearmsShutter() {
        shoot(activity);
        assertEquals(View.VISIBLE, confirmShown());
        // The cover around the confirmation acts as cancel: both hide and nothing is saved.
        click(activity, R.id.photo_confirm_cover);
        assertEquals(View.GONE, confirmShown());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_confirm_cover).getVisibility());
        assertEquals(0, works.listFiles().length);

        // The shutter works again after the cancel.
        shoot(activity);
        assertEquals(View.VISIBLE, confirmShown());
    }
}
