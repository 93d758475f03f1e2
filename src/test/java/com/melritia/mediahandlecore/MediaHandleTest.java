/*
 * Runs the media library's FFmpeg command builders and OpenCV colour keying under Robolectric and
 * checks the real outputs. Each FFmpeg command goes through execute, which blocks on a latch until
 * FFmpegMediaHandle reports its result code. Video and audio outputs are inspected with the host's
 * ffprobe through probe, and pixel values are read with pixels. setUp resets OpencvGSHandle before
 * each test, so a background cached by one test is never seen by the next.
 */
package com.melritia.mediahandlecore;

import com.melritia.mediahandlecore.info.MergeAudInfo;
import com.melritia.mediahandlecore.info.MergePicInfo;
import com.melritia.mediahandlecore.info.MixAudioInfo;
import com.melritia.mediahandlecore.util.FFmpegUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The media library's FFmpeg commands and OpenCV keying through the native code. */
@RunWith(RobolectricTestRunner.class)
public class MediaHandleTest {
    private String dir;

    @Before
    public void setUp() {
        OpencvGSHandle.release(); // loads the OpenCV libraries and clears the cached background
        // Ends in a slash so file names can be appended by plain concatenation.
        dir = RuntimeEnvironment.getApplication().getCacheDir() + "/";
    }

    @Test
    public void ffmpegUtilCommandsRunThroughExecute() throws Exception {
        // Writes img1..img6 for the img#d.jpg pattern below; each has a different first channel,
        // 40*i (40 up to 240).
        for (int i = 1; i <= 6; i++) {
            // imwrite takes BGR order, so each frame has red 200, green 0 and blue 40*i.
            Imgcodecs.imwrite(dir + "img" + i + ".jpg", new Mat(240, 320, CvType.CV_8UC3, new Scalar(40 * i, 0, 200)));
        }
        // All channels are 255: a white 40x30 mark.
        Imgcodecs.imwrite(dir + "wm.png", new Mat(30, 40, CvType.CV_8UC3, new Scalar(255, 255, 255)));
        String aac = dir + "mute.aac";
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("default_audio/muteAudio.aac")) {
            Files.copy(in, new File(aac).toPath());
        }

        // 6 frames at 5 fps with a sound mixed in at 200 ms and a watermark top right, on a
        // device whose locale writes decimals with a comma
        String mp4 = dir + "v.mp4";
        MergeAudInfo sound = new MergeAudInfo(false, aac, Collections.singletonList(new MixAudioInfo(1, 200, aac)), 2);
        Locale locale = Locale.getDefault();
        // A German default locale formats decimals with a comma. The command must still run under
        // it, and finally restores the old locale so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(0, execute(FFmpegUtil.muxerVideo(new MergePicInfo(5, 6, dir + "img#d.jpg"), sound, dir + "wm.png", "320x240", mp4)));
        } finally {
            Locale.setDefault(locale);
        }
        String probe = probe(mp4);
        // Six frames at 5 fps give 6 / 5 = 1.2 s. The probe text is the failure message.
        assertTrue(probe, probe.contains("video,320,240") && probe.contains("audio") && probe.contains("1.2"));
        // without audio info: the frames alone
        assertEquals(0, execute(FFmpegUtil.muxerVideo(new MergePicInfo(5, 6, dir + "img#d.jpg"), null, null, null, dir + "n.mp4")));
        probe = probe(dir + "n.mp4");
        // The same 1.2 s of frames, with no audio stream.
        assertTrue(probe, probe.contains("video,320,240") && !probe.contains("audio") && probe.contains("1.2"));

        assertEquals(0, execute(FFmpegUtil.videoScreenShot(mp4, dir + "shot.jpg")));
        Mat shot = Imgcodecs.imread(dir + "shot.jpg");
        assertEquals(320, shot.cols());
        // get returns BGR, so index 1 is green: 255 in the white mark near the top-right corner,
        // and 0 in the frame body checked on the next line.
        assertTrue(shot.get(5, 310)[1] > 200); // the white watermark
        assertTrue(shot.get(120, 100)[1] < 60);

        assertEquals(0, execute(FFmpegUtil.extractAudio(mp4, dir + "a.aac")));
        assertTrue(probe(dir + "a.aac").startsWith("audio"));
        assertEquals(0, execute(FFmpegUtil.thumbFromVideo(mp4, dir + "t#d.jpg", "5")));
        // t6 existing and t7 missing means one image for each of the 1.2 s × 5 = 6 frames.
        assertTrue(new File(dir + "t6.jpg").exists() && !new File(dir + "t7.jpg").exists());
        assertEquals(0, execute(FFmpegUtil.videoGenerateGif(mp4, "160x120", dir + "v.gif")));
        assertTrue(probe(dir + "v.gif").contains("video,160,120"));
        assertEquals(0, execute(FFmpegUtil.picGenerateGif(dir + "img#d.jpg", "p", dir + "p.gif", 5)));
        assertTrue(probe(dir + "p.gif").contains("video,320,240"));

        // A missing input gives a non-zero code and writes no output file.
        assertNotEquals(0, execute(FFmpegUtil.videoScreenShot(dir + "missing.mp4", dir + "x.jpg")));
        assertFalse(new File(dir + "x.jpg").exists());
    }

    @Test
    public void greenScreenKeyingGrayReleaseAndExecute() throws Exception {
        // pixels: green, blue, gray (RGBA); the background is red, larger than the frame
        Mat in = new Mat(1, 3, CvType.CV_8UC4);
        // RGBA bytes for three pixels: green (0,255,0,255), blue (0,0,255,255) and gray
        // (100,100,100,255).
        in.put(0, 0, new byte[]{0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, 100, 100, 100, (byte) 255});
        String bg = dir + "bg.png";
        // BGR (0,0,255) is red; the 4x6 background is larger than the 1x3 frame.
        Imgcodecs.imwrite(bg, new Mat(4, 6, CvType.CV_8UC3, new Scalar(0, 0, 255)));
        Mat out = new Mat();

        assertEquals(0, OpencvGSHandle.CheckGSConvertBG(in, out, bg, OpencvGSHandle.COLOR_GREEN));
        // Green keying replaces only the green pixel, which becomes RGBA red (255,0,0,255).
        assertArrayEquals(new int[]{255, 0, 0, 255, 0, 0, 255, 255, 100, 100, 100, 255}, pixels(out));
        assertEquals(0, OpencvGSHandle.CheckGSConvertBG(in, out, bg, OpencvGSHandle.COLOR_BLUE));
        // Blue keying replaces only the blue pixel.
        assertArrayEquals(new int[]{0, 255, 0, 255, 255, 0, 0, 255, 100, 100, 100, 255}, pixels(out));

        // the background is read once per path; release() makes the next call read it again
        Imgcodecs.imwrite(bg, new Mat(4, 6, CvType.CV_8UC3, new Scalar(255, 0, 0)));
        OpencvGSHandle.CheckGSConvertBG(in, out, bg, OpencvGSHandle.COLOR_GREEN);
        // Still red: the cached image is used, not the new blue file.
        assertEquals(255, pixels(out)[0]);
        OpencvGSHandle.release();
        OpencvGSHandle.CheckGSConvertBG(in, out, bg, OpencvGSHandle.COLOR_GREEN);
        // After release the first pixel takes the new blue background, RGBA (0,0,255,255).
        assertArrayEquals(new int[]{0, 0, 255, 255}, java.util.Arrays.copyOf(pixels(out), 4));

        // a background not there yet is read once it is
        String later = dir + "later.png";
        // -3 for a missing file, and that failure is not cached, since the next call after the
        // write returns 0.
        assertEquals(-3, OpencvGSHandle.CheckGSConvertBG(in, out, later, OpencvGSHandle.COLOR_GREEN));
        Imgcodecs.imwrite(later, new Mat(4, 6, CvType.CV_8UC3, new Scalar(0, 0, 255)));
        assertEquals(0, OpencvGSHandle.CheckGSConvertBG(in, out, later, OpencvGSHandle.COLOR_GREEN));
        // A null input frame gives -1.
        assertEquals(-1, OpencvGSHandle.CheckGSConvertBG(null, out, bg, OpencvGSHandle.COLOR_GREEN));

        Mat gray = new Mat();
        OpencvGSHandle.ConvertRGBtoGray(in, gray);
        // These match the standard luma weights: green 0.587 × 255 ≈ 150, blue 0.114 × 255 ≈ 29,
        // and gray stays 100.
        assertArrayEquals(new int[]{150, 29, 100}, pixels(gray));

        AtomicInteger result = new AtomicInteger(-99);
        CountDownLatch done = new CountDownLatch(1);
        // Runs with no command; the listener must still report 0 within ten seconds.
        OpencvGSHandle.execute(new OpencvGSHandle.OnHandleListener() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onEnd(int r) {
                result.set(r);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, result.get());
    }

    private static int[] pixels(Mat m) {
        // One byte per channel per element. get(0, 0, b) fills the array in row-major order from
        // the first element.
        byte[] b = new byte[(int) m.total() * m.channels()];
        m.get(0, 0, b);
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            // Masks the signed byte, so (byte) 255, which is -1, becomes 255.
            v[i] = b[i] & 0xff;
        }
        return v;
    }

    /** Runs a command line through FFmpegMediaHandle and waits for its result. */
    private static int execute(String[] cmd) throws InterruptedException {
        // -99 would mark that onEnd never ran, but the await assertion below fails first in that
        // case.
        AtomicInteger result = new AtomicInteger(-99);
        CountDownLatch done = new CountDownLatch(1);
        FFmpegMediaHandle.execute(cmd, new FFmpegMediaHandle.OnHandleListener() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onEnd(int r) {
                result.set(r);
                done.countDown();
            }
        });
        // Waits at most 60 s; a command that never ends fails here instead of hanging the test.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return result.get();
    }

    /** Streams (type,width,height) and duration, read by the host's ffprobe. */
    private static String probe(String path) throws Exception {
        // csv=p=0 gives one plain line per entry, such as "video,320,240", plus the duration.
        // Stdin comes from /dev/null so the process never reads the test's input.
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration", "-of", "csv=p=0", path)
                .redirectInput(new File("/dev/null")).start();
        // Reading the output before waitFor keeps a full pipe from stalling the process. The exit
        // code is not checked here.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
