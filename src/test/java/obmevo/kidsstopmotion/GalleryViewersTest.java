/*
 * Tests the full-screen GIF and JPEG viewers and the photo picker. assertShownAndBackLeaves starts
 * a viewer with a filePath extra, waits until its ImageView holds a decoded image instead of a
 * plain colour, checks the 1:2 aspect and presses back. jpeg() writes 20x40 JPEGs with chosen
 * modification times. The picker test checks that only .jpg files are listed, newest first, that a
 * resume rescans without duplicates, and that a pick returns the path.
 */
package obmevo.kidsstopmotion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.LooperWait.backgroundDone;
import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewersShowTheFileFromFilePathAndBackLeaves() throws Exception {
        File dir = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/video_works/"));
        dir.mkdir();
        File gif = new File(dir, "1.gif");
        // A 20x40 GIF, made by the host's ffmpeg.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "color=c=red:s=20x40:d=0.4", "-r", "5", gif.getPath()).inheritIO().start();
        // ffmpeg must exist at /usr/bin. A non-zero exit fails the test before either viewer is
        // checked.
        assertEquals(0, ffmpeg.waitFor());
        assertShownAndBackLeaves(GalleryGifViewActivity.class, gif, R.id.show_gif);
        assertShownAndBackLeaves(GalleryJpegViewActivity.class, jpeg(dir, "2.jpg", 0), R.id.show_jpeg);
    }

    private void assertShownAndBackLeaves(Class<? extends Activity> viewer, File file, int imageId) throws Exception {
        // Viewers read the path from "filePath", the same key the gallery passes.
        Intent intent = new Intent(app, viewer).putExtra("filePath", file.getPath());
        Activity activity = Robolectric.buildActivity(viewer, intent).setup().get();
        ImageView image = activity.findViewById(imageId);
        // Placeholder and error are plain colours; the file's image keeps its 1:2 shape.
        waitFor(() -> image.getDrawable() != null && !(image.getDrawable() instanceof ColorDrawable));
        Drawable shown = image.getDrawable();
        // The image is 40 high and 20 wide, so 40/20 = 2.0. The 0.05 tolerance allows for rounding
        // in scaling.
        assertEquals(2.0, shown.getIntrinsicHeight() / (double) shown.getIntrinsicWidth(), 0.05);
        // The back button shares its id with the gallery screen.
        activity.findViewById(R.id.gallery_model_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoPickerListsJpgWorksNewestFirstAndReturnsTheChosenPath() throws Exception {
        File dir = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/photo_works/"));
        dir.mkdir();
        // Ages 1, 2 and 3 make new.jpg the newest listed file. The .png is newer but excluded, and
        // so is folder.jpg, a directory with the current time. The expected count is 2.
        jpeg(dir, "old.jpg", 1);
        File newest = jpeg(dir, "new.jpg", 2);
        jpeg(dir, "other.png", 3);
        new File(dir, "folder.jpg").mkdir();

        ActivityController<AddPhotoFromGalleryActivity> controller = Robolectric.buildActivity(AddPhotoFromGalleryActivity.class).setup();
        AddPhotoFromGalleryActivity picker = controller.get();
        RecyclerView list = picker.findViewById(R.id.green_photo_recycler_view);
        // The adapter is set late by background work, so this waits for both the adapter and a
        // bound first cell.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // Coming back to the picker scans again and lists each work once, a new one too; the
        // grid's list stays until the scan is done.
        jpeg(dir, "older.jpg", 0);
        // backgroundDone waits for the rescan without idling the looper, so the old list of 2 is
        // still shown.
        controller.pause().resume();
        backgroundDone(picker, "searchGreenBgTask");
        assertEquals(2, list.getAdapter().getItemCount());
        // With a 1.5 s limit, waitFor returns false only if the count is 3 when it stops. That
        // means older.jpg was added once and no work was listed twice.
        assertFalse(waitFor(() -> list.getAdapter().getItemCount() != 3, 1500));
        // older.jpg has age 0 and sorts last, so position 0 is still new.jpg.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app_icon).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(newest.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("photoUrl"));
        assertTrue(picker.isFinishing());

        // A fresh picker left with back reports RESULT_CANCELED and finishes.
        picker = Robolectric.buildActivity(AddPhotoFromGalleryActivity.class).setup().get();
        picker.findViewById(R.id.gallery_model_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    // A 20x40 JPEG, modified at second "age".
    private static File jpeg(File dir, String name, int age) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Uses the same base time as the gallery test; age 2 gives 1600000002000.
        file.setLastModified(1600000000000L + age * 1000L);
        return file;
    }
}
