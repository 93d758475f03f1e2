/*
 * Robolectric tests of the gallery screen. Each test creates work files under the app's
 * kidsstopmotion folder with work(), opens the activity with open(), which waits until the loading
 * spinner hides, and then reads or clicks grid cells through cell, icon and label. The tests cover
 * newest-first order by modification time, names read from the database, which viewer each file
 * type opens, renaming with a delayed save, deletion across several folders, and the empty-screen
 * buttons and first-visit guide. The list loads in the background, so checks made after a resume
 * first wait on that task through LooperWait.
 */
package obmevo.kidsstopmotion;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import obmevo.kidsstopmotion.sqliteUtil.DataBaseUtil;
import obmevo.kidsstopmotion.sqliteUtil.GalleryFileEntity;
import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.LooperWait.backgroundDone;
import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryModelActivityTest {
    /**
     * Base modification time in milliseconds; work() adds its age argument in seconds, so the
     * tests fix the exact order of files.
     */
    private static final long TIME = 1600000000000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test so external storage reports mounted while the gallery scans and
        // while the DCIM copy is created and checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void worksAreListedNewestFirstWithLabelsAndOpenByType() throws Exception {
        // Ages 1, 2 and 3 give modification times TIME+1 s, TIME+2 s and TIME+3 s, so newest first
        // is gif, jpg, mp4, which are positions 0, 1 and 2 below.
        File mp4 = work("video_works/" + TIME + ".mp4", 1);
        File jpg = work("photo_works/" + (TIME + 5000) + ".jpg", 2);
        File gif = work("video_works/anim.gif", 3);
        // Stores the show name "Cat" under the jpg's base name, so that cell shows it in place of
        // a default label.
        DataBaseUtil.updateGalleryFileDataByRealName(new GalleryFileEntity("" + (TIME + 5000), "Cat"), "" + (TIME + 5000));

        ActivityController<GalleryModelActivity> gallery = open();
        GalleryModelActivity activity = gallery.get();
        RecyclerView list = activity.findViewById(R.id.content_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // With no stored name, a cell shows the file's base name. The mp4's base name is a
        // millisecond timestamp, and its cell shows that time formatted as local date and time.
        assertEquals("anim", label(list, 0));
        assertEquals("Cat", label(list, 1));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(TIME)), label(list, 2));

        // a work made meanwhile shows after the next resume's scan, the grid's list unchanged until then
        work("photo_works/" + TIME + ".jpg", 0);
        // Pausing and resuming starts a new scan. backgroundDone waits for the task's background
        // half without idling the looper, so its result is not delivered yet and the count stays
        // 3.
        gallery.pause().resume();
        backgroundDone(activity, "searchVideoTask");
        assertEquals(3, list.getAdapter().getItemCount());
        // Idling delivers the scan result. The new jpg has age 0, so it sorts last and "Cat" stays
        // at position 1.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Cat", label(list, 1));

        // These arrays follow the newest-first cell order: gif to the GIF viewer, jpg to the JPEG
        // viewer, mp4 to the editor.
        Class<?>[] screens = {GalleryGifViewActivity.class, GalleryJpegViewActivity.class, GalleryEditActivity.class};
        File[] files = {gif, jpg, mp4};
        Intent next = null;
        for (int i = 0; i < 3; i++) {
            icon(list, i).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass reads the intent
            // its own click started. After the loop, next holds the editor's intent.
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(files[i].getAbsolutePath(), next.getStringExtra("filePath"));
        }
        // The editor also gets the file name without extension.
        assertEquals("" + TIME, next.getStringExtra("fileName"));
    }

    @Test
    public void typedLabelIsKeptAfterReopenAndDeleteRemovesWorkEverywhere() throws Exception {
        // The mp4, a file of the same name under DCIM, and an edit_audio_works folder named by the
        // same timestamp are expected to go together when the work is deleted.
        File mp4 = work("video_works/" + TIME + ".mp4", 1);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/" + TIME + ".mp4");
        dcim.getParentFile().mkdirs();
        assertTrue(dcim.createNewFile());
        File sounds = work("edit_audio_works/" + TIME + "/1.aac", 1).getParentFile();

        ActivityController<GalleryModelActivity> gallery = open();
        RecyclerView list = gallery.get().findViewById(R.id.content_list);
        // A long click puts the cell into edit mode: the label becomes typeable text and the
        // delete icon shows.
        assertTrue(icon(list, 0).performLongClick());
        EditText text = cell(list, 0).findViewById(R.id.app_text);
        assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType());
        assertEquals(View.VISIBLE, cell(list, 0).findViewById(R.id.icon_delete).getVisibility());

        // Saved 2 s after typing stops, not before (the app checks the wall clock too, hence the sleep).
        text.setText("My");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        text.append(" film");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Only 1.5 s of looper time has passed since the last edit, so nothing is stored under the
        // timestamp key yet.
        assertNull(DataBaseUtil.getAllGalleryFileMap().get("" + TIME));
        Thread.sleep(2000);
        // With the wall clock past the 2 s mark, a further 600 ms of looper time lets the pending
        // save run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("My film", DataBaseUtil.getAllGalleryFileMap().get("" + TIME).getShowName());
        // The activity is destroyed and a new one is opened, so the label below must come from the
        // database and not from the old adapter.
        gallery.pause().stop().destroy();

        GalleryModelActivity activity = open().get();
        list = activity.findViewById(R.id.content_list);
        assertEquals("My film", label(list, 0));

        // Tapping the selected work asks first, then deletes.
        icon(list, 0).performLongClick();
        icon(list, 0).performClick();
        // The click on a selected icon shows the delete confirmation instead of opening a viewer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_delete_layout).getVisibility());
        assertEquals("Delete this video?", ((TextView) activity.findViewById(R.id.gallery_delete_tips)).getText().toString());
        // Confirming must remove the mp4, its DCIM copy, the audio folder and the database row.
        // With no works left, the empty-state view shows.
        activity.findViewById(R.id.gallery_delete_button_ok).performClick();
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(mp4.exists());
        assertFalse(dcim.exists());
        assertFalse(sounds.exists());
        assertTrue(DataBaseUtil.getAllGalleryFileMap().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_record).getVisibility());
    }

    @Test
    public void emptyGalleryButtonsAndFirstVisitGuide() throws Exception {
        // Each test starts with no files and an empty database, so this is a first visit with
        // nothing to list.
        ActivityController<GalleryModelActivity> gallery = open();
        GalleryModelActivity activity = gallery.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_record).getVisibility());
        View guide = activity.findViewById(R.id.guide_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        activity.findViewById(R.id.go_system_folder).performClick();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        // The folder button asks the system picker to open at DCIM on the primary storage.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, folder.getAction());
        assertEquals("content://com.android.externalstorage.documents/document/primary:DCIM",
                folder.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        activity.findViewById(R.id.go_video_model).performClick();
        assertEquals(VideoModelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.go_photo_model).performClick();
        assertEquals(PhotoModelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.gallery_model_back).performClick();
        // The back button finishes the gallery rather than starting another screen.
        assertTrue(activity.isFinishing());
        gallery.pause().stop().destroy();

        // The guide shows on the first visit only.
        assertEquals(View.GONE, open().get().findViewById(R.id.guide_layout).getVisibility());
    }

    /**
     * Creates an empty file at kidsstopmotion/relative under the app's file path. Only .jpg names
     * get a real 8x8 JPEG, so they can be decoded. Age 2, for example, sets the modification time
     * to 1600000002000.
     */
    private File work(String relative, int age) throws Exception {
        File file = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/" + relative));
        // Parent folders such as video_works may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (relative.endsWith(".jpg")) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        file.setLastModified(TIME + age * 1000L);
        return file;
    }

    /**
     * setup() runs create, start and resume. The list then loads in the background while the
     * spinner shows, so this waits, up to a minute, until the spinner is GONE.
     */
    private ActivityController<GalleryModelActivity> open() throws Exception {
        ActivityController<GalleryModelActivity> controller = Robolectric.buildActivity(GalleryModelActivity.class).setup();
        View progress = controller.get().findViewById(R.id.progress_loading);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return controller;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so
     * callers only use positions that are laid out.
     */
    private static View cell(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View icon(RecyclerView list, int position) {
        return cell(list, position).findViewById(R.id.app_icon);
    }

    /**
     * Reads the EditText, which holds both default labels and stored names.
     */
    private static String label(RecyclerView list, int position) {
        return ((EditText) cell(list, position).findViewById(R.id.app_text)).getText().toString();
    }
}
