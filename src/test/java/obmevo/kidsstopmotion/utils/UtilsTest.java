/*
 * Tests the helpers in utils: the crash handler, the cached device id, the video thumbnail loader,
 * file paths with recursive delete, and turning file and content URIs into paths. Robolectric's
 * shadows supply the secure settings, media metadata and media store they read.
 */
package obmevo.kidsstopmotion.utils;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionIsWrittenToCrashFileAndHandedOn() throws Exception {
        // The application installed the handler.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Throwable[] handedOn = new Throwable[1];
        // A recorder replaces the default handler, then init() installs CrashHandler again, which
        // must hand the exception on to the handler it replaced, here the recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(app);

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join waits until the thread has died, so its uncaught exception has been handled.
        thread.join();

        assertEquals("boom", handedOn[0].getMessage());
        File[] logs = new File(GlobalUtil.getFilePath(app, "kidsstopmotion/crash/")).listFiles();
        // Exactly one crash file, holding the message and a stack line from this test class.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("at obmevo.kidsstopmotion.utils.UtilsTest"));
    }

    @Test
    public void deviceIdIsBuiltByDeviceUtilsOnceAndKept() {
        // The id ends with android_id lower-cased and without spaces: 'First Id' gives '-firstid'.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "First Id");
        String id = GlobalUtil.getDeviceDRMId(app);
        assertEquals(DeviceUtils.getDeviceDRMId(app), id);
        assertTrue(id, id.endsWith("-firstid"));
        Settings.Secure.putString(app.getContentResolver(), "android_id", "Second Id");
        // A changed android_id leaves the id as it was, so the first result is stored and reused.
        assertEquals(id, GlobalUtil.getDeviceDRMId(app));
    }

    @Test
    public void videoThumbIsSetOnlyWhileTheViewIsTaggedWithItsPath() throws Exception {
        String path = new File(app.getFilesDir(), "1.mp4").getPath();
        // Keys 18, 19 and 9 are MediaMetadataRetriever's video width, video height and duration: a
        // 64x48 video of 1000 ms, with one frame at 500000 µs.
        ShadowMediaMetadataRetriever.addMetadata(path, 18, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, 19, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, 9, "1000");
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        VideoThumbLoader loader = new VideoThumbLoader();
        ImageView recycled = new ImageView(app);
        ImageView shown = new ImageView(app);
        recycled.setTag(path);
        shown.setTag(path);
        loader.showThumbByAsyncTask(path, recycled);
        // Both views ask for the same path; only a view still tagged with that path when the
        // thumbnail arrives may receive it.
        loader.showThumbByAsyncTask(path, shown);
        // The cell shows another work before the thumbnail is ready.
        recycled.setTag("2.mp4");

        waitFor(() -> shown.getDrawable() != null);
        assertEquals(64, shown.getDrawable().getIntrinsicWidth());
        // recycled was retagged first, so its drawable stays null.
        assertNull(recycled.getDrawable());
    }

    @Test
    public void filePathFoldersAndDeleteAll() throws Exception {
        String path = GlobalUtil.getFilePath(app, "kidsstopmotion/a/b/");
        // The result is the app's external files folder plus the given relative path, with the
        // trailing slash kept.
        assertEquals(app.getExternalFilesDir(null).getPath() + "/kidsstopmotion/a/b/", path);
        File folder = new File(path);
        // Callers only mkdir() the result.
        assertTrue(folder.mkdir());
        assertTrue(new File(folder, "c").mkdir());
        assertTrue(new File(folder, "c/d.jpg").createNewFile());

        // deleteAll removes the folder together with its subfolder and file.
        GlobalUtil.deleteAll(folder);
        assertFalse(folder.exists());
        // mkdir succeeds again, so the parent folders survived the delete.
        assertTrue(folder.mkdir());
    }

    @Test
    public void getPathReadsFileAndContentUris() {
        // A file URI gives its path unchanged.
        assertEquals("/sdcard/Music/a.mp3", GlobalUtil.getPath(app, Uri.parse("file:///sdcard/Music/a.mp3")));

        // A sound picked from the media store (Robolectric's stand-in provider).
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "b.mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        Uri picked = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        String path = GlobalUtil.getPath(app, picked);
        String music = new File(Environment.getExternalStorageDirectory(), "Music/b").getPath();
        // The inserted entry's path is a file under Music whose name starts with b and ends in
        // .mp3.
        assertTrue(path, path.startsWith(music) && path.endsWith(".mp3"));
        // An id with no row gives null.
        assertNull(GlobalUtil.getPath(app, Uri.parse("content://media/external/audio/media/99")));
    }
}
