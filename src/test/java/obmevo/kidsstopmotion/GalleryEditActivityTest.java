/*
 * Drives GalleryEditActivity end to end under Robolectric with the host's ffmpeg. Each test builds
 * a test-pattern video, opens the editor on it, and checks the frame files under photo_comm/ and
 * the sound files under edit_audio_works/<name>/ as drags, swipes, imports and saves run.
 * Background work is awaited with waitFor, which idles the main looper in real time until a
 * condition holds. Gestures reach the list's ItemTouchHelper as synthetic MotionEvents, and saved
 * media is checked with ffprobe through run.
 */
package obmevo.kidsstopmotion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.LooperWait.backgroundDone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor, with its drag and swipe, driven through GalleryEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder where the editor keeps the split frames as img1.jpg, img2.jpg and so on, numbered
     * from 1.
     */
    private final String frames = root("photo_comm/");

    @Test
    public void splitsVideoDragsSwipesAddsFramesAndSaves720() throws Exception {
        // 3 s of a 10 fps test pattern at 160x120.
        String video = makeVideo("clip", 3);
        GalleryEditActivity a = open(video);
        // 3 s at the default 3 fps: 9 frames img1..img9 plus the add cell
        assertEquals(10, count(a));
        // Positions 0..8 hold the frames; position 9 is the add cell.
        assertEquals(View.VISIBLE, cell(a, R.id.content_list, 9).findViewById(R.id.add_photo).getVisibility());
        // Captured before any edit. Frames 1 and 2 differ because the test pattern changes over
        // time.
        byte[] f1 = read(frame(1)), f2 = read(frame(2)), f9 = read(frame(9));
        assertFalse(Arrays.equals(f1, f2));

        gesture(a, 0, false); // drag frame 1 onto frame 2: the files swap
        // The swap happens off the main thread, so the test polls instead of checking at once.
        waitFor(() -> Arrays.equals(read(frame(1)), f2));
        assertArrayEquals(f1, read(frame(2)));
        gesture(a, 1, true); // swipe frame 2 away: img3..img9 become img2..img8
        // Removing one of nine frames leaves img1..img8, so img9 disappears. The count of 9 is 8
        // frames plus the add cell.
        waitFor(() -> !new File(frame(9)).exists());
        assertEquals(9, count(a));
        assertArrayEquals(f9, read(frame(8)));

        // a frame from the photo works
        String photo = root("photo_works/p.jpg");
        // A single blue 160x120 image.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=160x120", "-frames:v", "1", photo);
        // With 8 frames, position 8 is the add cell.
        cell(a, R.id.content_list, 8).findViewById(R.id.add_photo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_add_photo_layout).getVisibility());
        ShadowActivity.IntentForResult pick = click(a, R.id.gallery_add_photo_from_file_button);
        assertEquals(AddPhotoFromGalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Delivers the result a picker would send, with the path in the photoUrl extra.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photoUrl", photo));
        backgroundDone(a, "convertVideoToPhotoTask");
        assertEquals(9, count(a)); // the lists shown change once the reload is done
        waitFor(() -> count(a) == 10);
        // The photo is stored byte for byte as the ninth frame.
        assertArrayEquals(read(photo), read(frame(9)));

        // a frame from the camera: video mode continues the numbering, its RESULT_OK reloads
        cell(a, R.id.content_list, 9).findViewById(R.id.add_photo).performClick();
        ShadowActivity.IntentForResult cam = click(a, R.id.gallery_add_photo_new_videoing_button);
        assertEquals(VideoModelActivity.class.getName(), cam.intent.getComponent().getClassName());
        // 9 is the current frame count, so the next shot becomes img10.
        assertEquals(9, cam.intent.getIntExtra("photo_index", 0));
        Files.copy(new File(photo).toPath(), new File(frame(10)).toPath()); // the shot video mode saves
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        // 10 frames plus the add cell.
        waitFor(() -> count(a) == 11);

        // Saving to external storage needs the storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save(a, R.id.gallery_resolution_720);
        waitFor(a::isFinishing);
        assertEquals(app.getString(R.string.photo_convert_ffmpeg_ok), ShadowToast.getTextOfLatestToast());
        String probe = probe(video);
        // 10 frames at 3 fps last 10 / 3 ≈ 3.33 s, and the 720 choice gives 1280x720.
        assertTrue(probe, probe.contains("video,1280,720") && probe.contains("3.33"));
        // The result replaces the source file and is also copied, under the same name, to DCIM.
        assertArrayEquals(read(video), read(Environment.getExternalStorageDirectory() + "/DCIM/clip.mp4"));
    }

    @Test
    public void soundsRecordPlayFollowDragsImportDeleteAndSave480() throws Exception {
        String video = makeVideo("snd", 3);
        String sounds = root("edit_audio_works/snd/");
        // The folder must exist before CopyAssets writes into it.
        new File(root("default_back_audio/")).mkdir(); // the first start copies the silent track
        GlobalUtil.CopyAssets(app, "default_audio", root("default_back_audio/"));
        GalleryEditActivity a = open(video);

        // record onto the selected frame 0; the microphone writes the file
        cell(a, R.id.audio_list, 0).performClick();
        // Tapping an audio cell with no sound opens the add-sound panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_add_audio_layout).getVisibility());
        click(a, R.id.gallery_edit_add_new_recording_button);
        click(a, R.id.record_button);
        // Sounds are named by 0-based frame position, so frame 0's recording is 0.mp3.
        ffmpeg("-f", "lavfi", "-i", "sine=d=0.3", "-f", "mp3", sounds + "0.mp3");
        click(a, R.id.record_button);
        // The second tap ends the recording and hides the recorder.
        assertEquals(View.GONE, a.findViewById(R.id.gallery_add_audio_record).getVisibility());

        // tapping the selected cell with a sound plays it
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registers a 300 ms duration for the file so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds + "0.mp3"), new ShadowMediaPlayer.MediaInfo(300, 0));
        cell(a, R.id.audio_list, 0).performClick();
        assertTrue(players.get(0).isPlaying());

        // the sound follows its frame onto frames without sound, keeping its extension, in a drag
        // over two frames
        byte[] f1 = read(frame(1));
        // Dragging position 0 over two cells lands it at position 2. Its image becomes img3 and
        // its sound 2.mp3, since frame files count from 1 and sound files from 0.
        gesture(a, 0, false, 2);
        waitFor(() -> new File(sounds + "2.mp3").exists());
        // The sound is moved, not copied: only 2.mp3 remains.
        assertEquals("[2.mp3]", Arrays.toString(new File(sounds).list()));
        assertArrayEquals(f1, read(frame(3)));

        // import onto frame 3: a text file is refused; an m4a picked in the system picker (a
        // document Uri on shared storage) is copied
        String txt = root("t.txt");
        File m4a = new File(Environment.getExternalStorageDirectory(), "Music/s.m4a");
        m4a.getParentFile().mkdirs();
        Files.write(new File(txt).toPath(), "x".getBytes());
        ffmpeg("-f", "lavfi", "-i", "sine=d=0.3", m4a.getPath());
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "com.android.externalstorage.documents";
        // Registers the external-storage documents provider so the content Uri below is treated as
        // a document Uri.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        // Encodes primary:Music/s.m4a, the file written above.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fs.m4a");
        // Selects frame 3 first; the taps inside the loop then open the add panel on it.
        cell(a, R.id.audio_list, 3).performClick();
        for (Uri uri : new Uri[]{Uri.fromFile(new File(txt)), document}) {
            cell(a, R.id.audio_list, 3).performClick();
            ShadowActivity.IntentForResult get = click(a, R.id.gallery_edit_add_from_file_button);
            assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
            shadowOf(a).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(uri));
            // Only the text file triggers the refusal toast.
            if (uri != document) {
                assertEquals(app.getString(R.string.choose_right_audio), ShadowToast.getTextOfLatestToast());
            }
        }
        // The copy keeps the picked file's extension: frame 3's sound is 3.m4a.
        assertArrayEquals(read(m4a.getPath()), read(sounds + "3.m4a"));
        // 2.mp3 and 3.m4a.
        assertEquals(2, new File(sounds).list().length);

        // swiping frame 0 away moves each later sound one frame down with its frame, also after
        // a reload (the camera's return)
        gesture(a, 0, true);
        waitFor(() -> !new File(frame(9)).exists());
        String[] names = new File(sounds).list();
        // File.list returns names in no set order, so they are sorted before comparing.
        Arrays.sort(names);
        assertEquals("[1.mp3, 2.m4a]", Arrays.toString(names));
        // Eight frames remain, so position 8 is the add cell.
        cell(a, R.id.content_list, 8).findViewById(R.id.add_photo).performClick();
        ShadowActivity.IntentForResult cam = click(a, R.id.gallery_add_photo_new_videoing_button);
        // Puts img9 in place before the camera result arrives.
        Files.copy(new File(frame(1)).toPath(), new File(frame(9)).toPath());
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        // Nine frames plus the add cell after the reload. The sounds still sit at 1 and 2, as the
        // deletions below show.
        waitFor(() -> count(a) == 10);

        // long-press deletes a sound after asking; "No" keeps the sound and the editor
        cell(a, R.id.audio_list, 1).performLongClick();
        assertEquals(app.getString(R.string.confirm_delete_audio), text(a, R.id.gallery_save_tips));
        click(a, R.id.gallery_save_button_ok);
        assertFalse(new File(sounds + "1.mp3").exists());
        cell(a, R.id.audio_list, 2).performLongClick();
        click(a, R.id.gallery_save_button_cancel);
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.gallery_save_layout).getVisibility());
        assertTrue(new File(sounds + "2.m4a").exists());

        save(a, R.id.gallery_resolution_480);
        waitFor(a::isFinishing);
        String probe = probe(video);
        // The 480 choice gives 720x480 and keeps an audio track.
        assertTrue(probe, probe.contains("video,720,480") && probe.contains("audio"));
    }

    @Test
    public void settingsPreviewGifTwiceAndBackOffersSave() throws Exception {
        String video = makeVideo("gif", 3);
        GalleryEditActivity a = open(video);
        click(a, R.id.gallery_edit_fps);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_setting_layout).getVisibility());
        click(a, R.id.setting_fullscreen_play_button);
        SeekBar speed = a.findViewById(R.id.setting_fps_speed_progress);
        // Lets the layout pass give the seek bar its width before the touch position is computed.
        idle(100);
        // Touch point at 4/12 of the track between the paddings, which the test expects to select
        // 4.
        float x = speed.getPaddingLeft() + (speed.getWidth() - speed.getPaddingLeft() - speed.getPaddingRight()) * 4 / 12f;
        // A down and an up at the same point act as a tap on the track.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, speed.getHeight() / 2f, 0));
        }
        assertEquals("4", text(a, R.id.setting_fps_speed));
        click(a, R.id.gallery_setting_cover);

        // preview: the 9 frames become a 2.25 s video at 4 fps, played full screen and looped;
        // the video stays as it was
        click(a, R.id.gallery_edit_play);
        waitFor(() -> a.findViewById(R.id.video_view_bg).getVisibility() == View.VISIBLE);
        VideoView view = a.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(view);
        // The preview is written next to the video, with .mp4 appended to its path.
        assertEquals(video + ".mp4", player.getVideoPath());
        // 9 frames at 4 fps last 9 / 4 = 2.25 s, while the source stays 3.0 s.
        assertTrue(probe(video + ".mp4").contains("2.25"));
        assertTrue(probe(video).contains("3.0"));
        // The full-screen setting stretches the player to the display width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, view.getLayoutParams().width);
        // Simulates the end of playback; with looping on, playback restarts.
        player.getOnCompletionListener().onCompletion(null);
        idle(400);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        a.onBackPressed(); // closes the player only
        assertEquals(View.INVISIBLE, a.findViewById(R.id.video_view_bg).getVisibility());
        // Closing the player deletes the preview file.
        assertFalse(new File(video + ".mp4").exists());
        // Turns looping off, so the next completion no longer restarts playback.
        click(a, R.id.setting_loop_play_button);
        player.getOnCompletionListener().onCompletion(null);
        idle(400);
        assertNotEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // a second GIF overwrites the first
        String gif = video + ".gif";
        // The toast is cleared before each save so the previous save's toast cannot end the wait
        // early.
        for (int id : new int[]{R.id.gallery_resolution_540_gif, R.id.gallery_resolution_480_gif}) {
            ShadowToast.reset();
            save(a, id);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.video_convert_gif_ok), ShadowToast.getTextOfLatestToast());
        }
        // The 480 GIF was written last, at 720x480, over the 540 one.
        assertTrue(probe(gif).contains("video,720,480"));
        // GIF saves leave no preview video behind.
        assertFalse(new File(video + ".mp4").exists());

        // back after an edit offers to save; cancel leaves
        gesture(a, 0, true);
        // Eight frames plus the add cell.
        waitFor(() -> count(a) == 9);
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_save_layout).getVisibility());
        assertEquals(app.getString(R.string.confirm_save_current_edit), text(a, R.id.gallery_save_tips));
        click(a, R.id.gallery_save_button_cancel);
        // Cancel leaves without saving, so the video is still the original 3 s clip.
        assertTrue(a.isFinishing());

        // the next visit splits the unsaved 3 s video at the saved 4 fps and keeps full screen
        GalleryEditActivity b = open(video);
        // 3 s at the saved 4 fps makes 12 frames, plus the add cell gives 13.
        assertEquals(13, count(b));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, b.findViewById(R.id.video_view).getLayoutParams().width);
    }

    @Test
    public void guideTooFewFramesAndBadVideo() throws Exception {
        // 1 s at the default 3 fps makes 3 frames, plus the add cell gives 4.
        GalleryEditActivity a = open(makeVideo("short", 1));
        assertEquals(4, count(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.guide_layout).getVisibility());
        // Two taps get past the guide.
        click(a, R.id.guide_btn);
        click(a, R.id.guide_btn);
        assertEquals(View.GONE, a.findViewById(R.id.guide_layout).getVisibility());

        click(a, R.id.gallery_edit_save); // fewer than 6 frames
        assertEquals(app.getString(R.string.photo_to_litter), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.gallery_save_layout).getVisibility());
        gesture(a, 0, true);
        waitFor(() -> count(a) == 3);
        a.onBackPressed(); // edited, but too few frames to save: leaves without asking
        assertTrue(a.isFinishing());

        String bad = root("video_works/bad.mp4");
        // Text bytes under an .mp4 name, which cannot be split into frames.
        Files.write(new File(bad).toPath(), "not a video".getBytes());
        GalleryEditActivity b = open(bad);
        // A file that cannot be split ends the editor at once, with a failure toast.
        assertTrue(b.isFinishing());
        assertEquals(app.getString(R.string.video_convert_photo_audio_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, b.findViewById(R.id.guide_layout).getVisibility()); // guide seen once
    }

    private String root(String relative) {
        // Every path the tests use sits under kidsstopmotion/ in the app's storage, as resolved by
        // GlobalUtil.
        return GlobalUtil.getFilePath(app, "kidsstopmotion/" + relative);
    }

    private String frame(int k) {
        return frames + "img" + k + ".jpg";
    }

    private String makeVideo(String name, int seconds) throws Exception {
        String path = root("video_works/" + name + ".mp4");
        // testsrc at 10 fps for the given seconds, encoded as mpeg4.
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120:r=10:d=" + seconds, "-c:v", "mpeg4", path);
        return path;
    }

    private GalleryEditActivity open(String video) {
        Intent intent = new Intent(app, GalleryEditActivity.class).putExtra("filePath", video);
        // setup() runs create, start and resume before the wait.
        GalleryEditActivity a = Robolectric.buildActivity(GalleryEditActivity.class, intent).setup().get();
        // Returns on a finish, as with a bad video, or once the loading spinner is gone.
        waitFor(() -> a.isFinishing() || a.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        return a;
    }

    private static int count(Activity a) {
        // The count includes the trailing add cell.
        return ((RecyclerView) a.findViewById(R.id.content_list)).getAdapter().getItemCount();
    }

    /** The item's app_icon (or add cell) of a list at an adapter position, laid out. */
    private static View cell(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls there and idles first.
        rv.scrollToPosition(pos);
        idle(100);
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        // The audio tests click the inner app_icon view, not the whole item.
        return list == R.id.audio_list ? item.findViewById(R.id.app_icon) : item;
    }

    private static void gesture(Activity a, int pos, boolean swipe) {
        gesture(a, pos, swipe, 1);
    }

    /** A long-press drag over cells to the right, a cell a move, or a swipe up, through the list's ItemTouchHelper. */
    private static void gesture(Activity a, int pos, boolean swipe, int cells) {
        RecyclerView rv = a.findViewById(R.id.content_list);
        View item = cell(a, R.id.content_list, pos);
        // attachToRecyclerView adds the helper as an item decoration; it is taken to be the only
        // one, at index 0.
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(item);
        // y is half the item height, measured from the list's top edge.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getHeight() / 2f, toX = x;
        // A swipe moves up by the list's full height, far enough to dismiss the item.
        float toY = swipe ? y - rv.getHeight() : y;
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN first, so the helper has a pointer to follow once the drag or swipe starts.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (swipe) {
            helper.startSwipe(holder);
        } else {
            helper.startDrag(holder);
        }
        for (int k = 1; k <= cells; k++) {
            // Step k goes past the middle of the k-th next cell: with 100 px cells, step 1 ends
            // 150 px to the right.
            toX = swipe ? x : x + item.getWidth() * (k + 0.5f);
            for (int i = 0; i < 2; i++) {
                // Each event is 20 ms later than the last. Two moves per step let the helper see
                // real motion.
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
            }
            idle(20); // the list lays out the move before the next
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_UP, toX, toY, 0));
        // Gives animations and the resulting file tasks a second to finish.
        idle(1000);
    }

    private static ShadowActivity.IntentForResult click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(10);
        // Returns the next activity started for a result, or null if none was started.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Save, confirm, then the chosen size. */
    private static void save(Activity a, int sizeButton) {
        click(a, R.id.gallery_edit_save);
        click(a, R.id.gallery_save_button_ok);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_resolution_layout).getVisibility());
        click(a, sizeButton);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            // A missing file reads as empty, so waitFor conditions can be checked before the file
            // exists.
            return new byte[0];
        }
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while background work (FFmpeg, file tasks) runs; settles 5 rounds after. */
    private static void waitFor(BooleanSupplier done) {
        // Real-time limit of 60 s.
        long end = System.currentTimeMillis() + 60000;
        // settled counts the rounds in which the condition held and is never reset. It ends after
        // five such rounds in total, not five in a row.
        for (int settled = 0; settled < 5; settled += done.getAsBoolean() ? 1 : 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                // Real sleep gives background threads time to run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void ffmpeg(String... args) throws Exception {
        // -y overwrites existing outputs; -v error keeps the log to errors only.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        run(cmd.toArray(new String[0]));
    }

    /** Streams (type,width,height) and duration of a media file. */
    private static String probe(String path) throws Exception {
        return run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration",
                "-of", "csv=p=0", path);
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A non-zero exit fails the test, with the full command line as the message.
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
        return out;
    }
}
