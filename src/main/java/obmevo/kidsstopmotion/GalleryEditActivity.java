/*
 * Loads a saved video, splits it with FFmpeg into numbered JPEG frames in a shared photo folder,
 * and shows them in a horizontal list next to a parallel list of per-frame audio clips, which are
 * files named by frame index in a per-video folder. Drag-reorder, swipe-delete, adding photos, and
 * recording or importing audio all change the lists and rename files on disk so that file numbers
 * keep matching list positions; the disk work runs in serial background tasks. Preview and save
 * both rebuild "<videoPath>.mp4" from the frame files and clips. The handler then plays that file,
 * renames it over the original and copies it to DCIM, or turns it into a GIF and deletes it.
 * FFmpeg callbacks reach the UI only as messages to a Handler that holds the activity weakly. Once
 * loaded, both lists end with an empty placeholder entry that is drawn as the "add" cell.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.melritia.mediahandlecore.FFmpegMediaHandle;
import com.melritia.mediahandlecore.info.MergeAudInfo;
import com.melritia.mediahandlecore.info.MergePicInfo;
import com.melritia.mediahandlecore.info.MixAudioInfo;
import com.melritia.mediahandlecore.util.FFmpegUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.views.CustomVideoView;
import obmevo.kidsstopmotion.views.OnMoveAndSwipedListener;
import obmevo.kidsstopmotion.views.SimpleItemTouchHelperCallback;

/**
 * Edits the frames and the per-frame audio of a saved video
 */
public class GalleryEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes posted from FFmpeg callbacks to GalleryEditHandler. Each job posts a BEGIN and
     * then a FINISH whose arg1 carries the FFmpeg result code; the handler treats 0 as success.
     */
    private static final int MSG_VIDEO_CONVERT_TO_PHOTO_BEGIN = 101;
    private static final int MSG_VIDEO_CONVERT_TO_PHOTO_FINISH = 102;
    private static final int MSG_PHOTO_CONVERT_TO_VIDEO_BEGIN = 103;
    private static final int MSG_PHOTO_CONVERT_TO_VIDEO_FINISH = 104;
    private static final int MSG_VIDEO_CONVERT_TO_GIF_BEGIN = 105;
    private static final int MSG_VIDEO_CONVERT_TO_GIF_FINISH = 106;
    /**
     * Request code for the system content picker opened to import an audio clip; photo picking and
     * camera capture use the literal request codes 199 and 200 instead.
     */
    private static final int SELECTED_AUDIO_FROM_FILE_REQUEST_CODE = 100;

    /**
     * Created in onCreate before the first FFmpeg job starts, so every listener callback finds it
     * set.
     */
    private GalleryEditHandler mHandler;
    /**
     * Frame list. After a load its last entry is always an empty placeholder shown as the
     * add-photo cell, so the number of real frames is size() - 1.
     */
    private List<VideoInfo> pVideoList = null;
    /**
     * Kept index-aligned with pVideoList: entry i is frame i's clip, with an empty path meaning no
     * audio, and the last entry is a placeholder too.
     */
    private List<AudioInfo> pAudioList = null;
    private ProgressBar progress_loading;
    private VideoGridViewAdapter mAdapter;
    private AudioGridViewAdapter mAudioAdapter;
    private RecyclerView mContentList;
    private RecyclerView mAudioList;
    /**
     * Path of the video being edited, taken from the "filePath" extra; the rebuilt output is
     * always "<videoPath>.mp4" and a GIF export is "<videoPath>.gif".
     */
    private String videoPath = "";
    /**
     * Folder holding the extracted frames as img<number>.<ext>; requestPhotoAndAudioInfo empties
     * and recreates it on every load.
     */
    private String commPhotoPath = "";

    /**
     * An AsyncTask can run only once, so onActivityResult creates a new instance before each
     * reload; the instance made in onCreate is the one the handler runs after the first frame
     * extraction.
     */
    private ConvertVideoToPhotoTask convertVideoToPhotoTask;

    private int recyclerViewSelectIndex = 0; // Select position, video and audio list are the same
    private int longClickItemIndex = 0; // The item to long-click on audio list

    private String selectResolutionValue = null; // e.g. 1280x720

    /**
     * Set in onCreate to a per-video folder under edit_audio_works named after videoFileName;
     * clips inside are named "<frameIndex><ext>", e.g. "4.mp3", and the loader reads the index
     * back from the name.
     */
    private String editAudioPath = null; // Audio file path after audio import

    private boolean isAudioLayoutPullUp = false; // Whether the audio layout is pulled up
    private boolean isRecordStart = false; // Whether to start recording

    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Set by the play button; when the rebuilt MP4 is ready the handler plays it instead of
     * replacing the original, and onBackPressed clears it.
     */
    private boolean isOnPlayModel = false; // Whether it is in preview playback mode
    private boolean guideTipsNext = false; // Whether the guide prompt has been shown
    /**
     * Set by the two GIF resolution options and read by the handler once the MP4 is built; it is
     * reset only when the GIF job finishes.
     */
    private boolean isConvertToGif = false; // Whether to convert video to GIF
    private boolean isFullscreenPlay = false; // Full-screen playback
    private boolean isLoopPlay = false; // Loop playback
    /**
     * Set by every edit and cleared after a successful save or when the save dialog is dismissed;
     * onBackPressed and the save-cancel button use it to decide whether to prompt or leave.
     */
    private boolean isHaveModify = false; // Whether to modify

    /**
     * Used for frame extraction, for rebuilding, for the per-clip audio offsets and for the loop
     * delay. onCreate overwrites this initial value with the saved per-video value, whose default
     * is 3.
     */
    private int currentVideoFps = 2; // FPS

    /**
     * After a reorder the same file paths hold different pictures, so the counter is bumped and
     * passed to Glide as a signature to force new loads.
     */
    private int glideImageSign = 0; // Glide signature, changed to avoid showing stale cached images

    /**
     * Video file name without folder or extension, e.g. "/a/b/clip.mp4" gives "clip"; it keys the
     * per-video preferences and names the audio folder.
     */
    private String videoFileName = null;

    private GalleryViewHolder selectedPhotoHolder = null; // The current selected thumbnail
    private GalleryAudioViewHolder selectedAudioHolder = null; // The currently selected audio thumbnail

    /**
     * Extensions accepted on audio import, compared with the lowercased text after the last dot of
     * the picked file.
     */
    private final List<String> audioExtArr = new ArrayList<String>() {{
        add("m4a");
        add("ac3");
        add("amr");
        add("ape");
        add("flac");
        add("mid");
        add("mp3");
        add("ogg");
        add("ra");
        add("wma");
        add("aac");
        add("aac+");
        add("3gp");
    }};

    /**
     * Each "cover" is a full-screen layer shown together with its dialog layout; onClick hides
     * both when the cover itself is tapped.
     */
    private RelativeLayout gallery_setting_cover;
    private RelativeLayout gallery_setting_layout;

    private RelativeLayout gallery_photo_add_cover;
    private RelativeLayout gallery_add_photo_layout;

    private ImageView photo_current_show;
    private TextView gallery_save_tips;

    private TextView setting_fps_speed;
    private SeekBar setting_fps_speed_progress;
    private TextView setting_fullscreen_play_button;
    private TextView setting_loop_play_button;

    private RelativeLayout guide_layout;
    private TextView guide_btn;

    private ScrollView gallery_resolution_layout;
    private RelativeLayout gallery_save_cover;
    private RelativeLayout gallery_save_layout;

    private TextView audio_pull_button;
    private TextView gallery_model_back;

    private TextView gallery_edit_fps;
    private TextView gallery_edit_play;
    private TextView gallery_edit_save;

    private RelativeLayout gallery_audio_add_cover;
    private RelativeLayout gallery_add_audio_layout;
    private RelativeLayout gallery_add_audio_record;
    private RelativeLayout audio_layout;

    private TextView gallery_save_button_cancel;
    private TextView gallery_save_button_ok;

    /**
     * Its visibility is how onBackPressed tells that a preview is showing.
     */
    private RelativeLayout video_view_bg;
    private CustomVideoView video_view;

    private ImageButton record_button;
    /**
     * Shows a frame animation while recording; startAnimaton and stopAnimaton swap its background.
     */
    private ImageButton record_anim;

    private TextView gallery_edit_add_new_recording_button;
    private TextView gallery_edit_add_from_file_button;

    private TextView gallery_add_photo_new_videoing_button;
    private TextView gallery_add_photo_from_file_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        Log.i("kidslog", "onCreate");
        // The layout must be inflated before initBasicUI looks up views.
        setContentView(R.layout.activity_gallery_edit);
        // Gets the data to pass
        mHandler = new GalleryEditHandler(this);
        // The caller must pass a "filePath" extra that contains a dot and a slash; the extension
        // and folder are cut off by index just below.
        videoPath = getIntent().getStringExtra("filePath");
        int index_last = videoPath.lastIndexOf(".");
        // Takes the text between the last slash and the last dot, e.g. "/x/clip.mp4" yields
        // "clip".
        videoFileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, index_last);
        // Root directory for audio
        editAudioPath = GlobalUtil.getFilePath(GalleryEditActivity.this, "kidsstopmotion/" + "edit_audio_works/" + videoFileName + "/");
        try {
            // Make a new folder
            new File(editAudioPath).mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys are suffixed with videoFileName so each video keeps its own settings; the defaults
        // are windowed playback, loop on and 3 fps.
        isFullscreenPlay = GlobalUtil.getBooleanSharedPreferences(GalleryEditActivity.this, "gallery_fullscreen_all" + videoFileName, false);
        isLoopPlay = GlobalUtil.getBooleanSharedPreferences(GalleryEditActivity.this, "gallery_loop_all" + videoFileName, true);
        currentVideoFps = GlobalUtil.getIntSharedPreferences(GalleryEditActivity.this, "gallery_fps_all" + videoFileName, 3);
        // initBasicUI reads isFullscreenPlay, isLoopPlay and currentVideoFps to set up the
        // settings views, so it must run after they are loaded.
        initBasicUI();
        pVideoList = new ArrayList<VideoInfo>();
        pAudioList = new ArrayList<AudioInfo>();
        mAudioList = (RecyclerView) findViewById(R.id.audio_list);
        mContentList = (RecyclerView) findViewById(R.id.content_list);
        // Two managers are needed because a LayoutManager can be attached to only one
        // RecyclerView.
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mContentList.setLayoutManager(layoutManager1);
        mAudioList.setLayoutManager(layoutManager2);
        // GalleryEditHandler runs this instance once the first frame extraction succeeds.
        convertVideoToPhotoTask = new ConvertVideoToPhotoTask();
        // Gets and converts the thumbnail
        requestPhotoAndAudioInfo();
    }

    /**
     * Gets and converts the thumbnail
     */
    private void requestPhotoAndAudioInfo() {
        try {
            // Frames from an earlier session are removed first so the folder ends up holding only
            // this video's frames; the directory is then recreated empty.
            commPhotoPath = GlobalUtil.getFilePath(GalleryEditActivity.this, "kidsstopmotion/" + "photo_comm/");
            File commPhotoFile = new File(commPhotoPath);
            if (commPhotoFile.isDirectory()) {
                if (commPhotoFile.listFiles().length > 0) {
                    GlobalUtil.deleteAll(commPhotoFile);
                }
            }
            // Make a new folder
            commPhotoFile.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (GlobalUtil.isEmpty(videoPath)) {
            progress_loading.setVisibility(View.GONE);
            Toast.makeText(GalleryEditActivity.this, R.string.video_convert_photo_audio_fail, Toast.LENGTH_LONG).show();
            finish();
        }

        // Asks FFmpegUtil for the arguments that extract frames at currentVideoFps into
        // commPhotoPath using the "img#d.jpg" pattern. The loader later parses the digits after
        // "img", so the output names must have that form.
        String[] commands = FFmpegUtil.thumbFromVideo(videoPath, commPhotoPath + "img#d.jpg", currentVideoFps + "");
        executeFFmpegConvertToPhotoCmd(commands);
    }

    /**
     * Converts the video to a thumbnail
     * @param cmd The thumbnail command
     */
    private void executeFFmpegConvertToPhotoCmd(String[] cmd) {
        // A null command means no job and no message, so the loading spinner set by initBasicUI
        // stays visible.
        if (cmd == null) {
            return;
        }

        // The listener does no UI work itself; it only posts messages, and GalleryEditHandler,
        // created on the main thread, reacts to them.
        FFmpegMediaHandle.execute(cmd, new FFmpegMediaHandle.OnHandleListener() {
            @Override
            public void onBegin() {
                mHandler.obtainMessage(MSG_VIDEO_CONVERT_TO_PHOTO_BEGIN).sendToTarget();
            }

            @Override
            public void onEnd(int resultCode) {
                // arg1 carries the result code; 0 makes the handler start loading the frame and
                // audio lists.
                mHandler.obtainMessage(MSG_VIDEO_CONVERT_TO_PHOTO_FINISH, resultCode, 0).sendToTarget();
            }
        });
    }

    /**
     * Do the thumbnail to MP4 request
     */
    private void doPhotoConvertVideoRequest() {
        // Closes the save dialogs and shows the spinner. onClick ignores all clicks while the
        // spinner is visible, so no second job starts until the handler hides it.
        gallery_save_cover.setVisibility(View.GONE);
        gallery_resolution_layout.setVisibility(View.GONE);
        progress_loading.setVisibility(View.VISIBLE);
        // Audio mixing is requested only if at least one entry has a non-empty path; with no clips
        // muxerVideo gets an empty mix list and only the silent base track.
        boolean isAudioPathExist = false;
        for (int i = 0; i < pAudioList.size(); i++) {
            if (pAudioList.get(i) != null && !GlobalUtil.isEmpty(pAudioList.get(i).getPath())) {
                isAudioPathExist = true;
                break;
            }
        }

        // The result is always written next to the source as "<videoPath>.mp4" first. On success
        // the handler plays it as the preview, renames it over the original, or turns it into a
        // GIF and deletes it.
        String[] commands = this.muxerVideo(isAudioPathExist, false, false, selectResolutionValue, videoPath + ".mp4", null, null);
        executePhotoConvertToFFmpegCmd(commands);
    }

    /**
     * Do the video to GIF request
     */
    private void doVideoConvertToGifRequest() {
        // Reads the MP4 that doPhotoConvertVideoRequest just built and writes "<videoPath>.gif" at
        // the chosen size. The handler calls this only after that MP4 succeeded and isConvertToGif
        // is set.
        String[] commands = FFmpegUtil.videoGenerateGif(videoPath + ".mp4", selectResolutionValue, videoPath + ".gif");
        if (commands == null) {
            return;
        }
        FFmpegMediaHandle.execute(commands, new FFmpegMediaHandle.OnHandleListener() {
            @Override
            public void onBegin() {
                // No action is taken on BEGIN; the spinner shown before the MP4 job stays up until
                // the GIF FINISH message.
                mHandler.obtainMessage(MSG_VIDEO_CONVERT_TO_GIF_BEGIN).sendToTarget();
            }

            @Override
            public void onEnd(int resultCode) {
                mHandler.obtainMessage(MSG_VIDEO_CONVERT_TO_GIF_FINISH, resultCode, 0).sendToTarget();
            }
        });
    }

    /**
     * Converts thumbnails to MP4 videos
     * @param cmd The command of the thumbnail
     */
    private void executePhotoConvertToFFmpegCmd(String[] cmd) {
        // As with frame extraction, a null command posts no message.
        if (cmd == null) {
            return;
        }

        FFmpegMediaHandle.execute(cmd, new FFmpegMediaHandle.OnHandleListener() {
            @Override
            public void onBegin() {
                mHandler.obtainMessage(MSG_PHOTO_CONVERT_TO_VIDEO_BEGIN).sendToTarget();
            }

            @Override
            public void onEnd(int resultCode) {
                // The handler uses arg1 and the isOnPlayModel and isConvertToGif flags to choose
                // between preview, save and GIF export.
                mHandler.obtainMessage(MSG_PHOTO_CONVERT_TO_VIDEO_FINISH, resultCode, 0).sendToTarget();
            }
        });
    }

    /**
     * Make the command for the thumbnail
     * @param isAudioPathExist   Whether the audio path exists
     * @param isUseCuntomAuidio  Whether custom audio is used
     * @param useWatermark  Whether to add the watermark
     * @param resolution  resolution
     * @param outputFilePath  Output path
     * @param cuntomAuidioPath   Custom audio path
     * @param watermarkPath   Watermark image path
     * @return  Returns the converted video command
     */
    private String[] muxerVideo(boolean isAudioPathExist, boolean isUseCuntomAuidio, boolean useWatermark, String resolution, String outputFilePath, String cuntomAuidioPath, String watermarkPath) {
        // A silent track is used as the base audio when no custom audio is passed; per-frame clips
        // are mixed over it.
        String path = GlobalUtil.getFilePath(GalleryEditActivity.this, "kidsstopmotion/" + "default_back_audio/muteAudio.aac");

        // The frame count passed is the number of real frames, without the trailing placeholder:
        // ten frames give a list of eleven, so 10 is passed. The pattern matches the extraction
        // output names.
        MergePicInfo mergePicInfo = new MergePicInfo(currentVideoFps, pVideoList.size() - 1, commPhotoPath + "img#d.jpg");
        List<MixAudioInfo> mixAudioList = new ArrayList<MixAudioInfo>();
        if (isAudioPathExist) {
            for (int i = 0; i < pAudioList.size(); i++) {
                if (pAudioList.get(i) != null && !GlobalUtil.isEmpty(pAudioList.get(i).getPath())) {
                    // Frame 0's clip gets a start value of 1 instead of 0; every other frame's
                    // clip starts at that frame's time.
                    if (i == 0) {
                        mixAudioList.add(new MixAudioInfo(i, 1, pAudioList.get(i).getPath()));
                    } else {
                        // Start time in milliseconds, based on FPS
                        mixAudioList.add(new MixAudioInfo(i, 1000 / currentVideoFps * i, pAudioList.get(i).getPath()));
                    }
                }
            }
        }
        // The only caller passes false for custom audio and for the watermark, so the silent path
        // is used as the base and no watermark is added; the trailing 2 is passed through as is.
        MergeAudInfo mergeAudInfo = new MergeAudInfo(isUseCuntomAuidio, isUseCuntomAuidio ? cuntomAuidioPath : path, mixAudioList, 2);
        String watermark = useWatermark ? watermarkPath : null;
        // Returns FFmpegUtil's argument array; both execute helpers return early on null.
        return FFmpegUtil.muxerVideo(mergePicInfo, mergeAudInfo, watermark, resolution, outputFilePath);
    }

    /**
     * Start playing MP4
     */
    private void startPlay() {
        // Called by the handler once the preview MP4 exists; it shows the player above the editor
        // and hides the spinner.
        progress_loading.setVisibility(View.GONE);
        video_view_bg.setVisibility(View.VISIBLE);
        video_view.setVisibility(View.VISIBLE);
        video_view.setFullScreen(isFullscreenPlay);
        video_view.setMediaController(new MediaController(this));
        video_view.setVideoPath(videoPath + ".mp4");
        // Playback starts only after the file is prepared, since start before preparation would
        // have nothing to play.
        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                video_view.start();
            }
        });
        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With loop on, the player waits one frame's duration before rewinding, e.g. 333
                // ms at 3 fps, so the last frame is not cut short.
                if (isLoopPlay) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (video_view != null) {
                                video_view.seekTo(0);
                                video_view.start();
                            }
                        }
                    }, 1000 / currentVideoFps);
                }
            }
        });
    }

    /**
     * The details page to return to the previous level is also prompted to save
     */
    @Override
    public void onBackPressed() {
        // A visible player background means a preview is showing, so back closes the preview
        // instead of leaving the screen.
        if (video_view_bg.getVisibility() == View.VISIBLE) {
            video_view.stopPlayback();
            video_view.suspend();
            video_view_bg.setVisibility(View.INVISIBLE);
            video_view.setVisibility(View.INVISIBLE);
            // Cleared so that the play button can build a new preview.
            isOnPlayModel = false;
            // The preview's MP4 goes; the video stays as it was until a save.
            new File(videoPath + ".mp4").delete();
        } else {
            // With unsaved edits and at least 7 entries (six frames plus the placeholder), back
            // fires the save button's click, which opens the save prompt. With fewer entries the
            // screen just closes, because the save button would refuse anyway.
            if (isHaveModify) {
                if (pVideoList.size() < 7) {
                    finish();
                } else {
                    gallery_edit_save.callOnClick();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Copy file method use FileChannels
     * @param source  The source path of the copied file
     * @param dest  Copy of the target path of the file
     * @throws IOException  Exception thrown
     */
    private void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        // Copies the whole file with one transferFrom call, starting at position 0 and covering
        // the source's size; FileOutputStream creates dest or truncates it first.
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            inputChannel.close();
            outputChannel.close();
        }
    }

    /**
     * Receive processing of returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The three request codes are handled separately: 199 is a gallery photo, 200 a camera
        // capture, and SELECTED_AUDIO_FROM_FILE_REQUEST_CODE an imported audio clip.
        super.onActivityResult(requestCode, resultCode, intent);
        // Select the image from the gallery to start
        if (requestCode == 199 && resultCode == RESULT_OK) {
            // AddPhotoFromGalleryActivity returns the chosen file's path in the "photoUrl" extra
            // rather than as a URI.
            String path = intent.getStringExtra("photoUrl");
            // The screen counts as modified even if the returned path is empty.
            isHaveModify = true;
            if (!GlobalUtil.isEmpty(path)) {
                Log.i("kidslog", "selected add photo file=" + path);
                try {
                    // The new frame is numbered by the current list size, which includes the
                    // placeholder. With ten frames the list has eleven entries, so the copy
                    // becomes img11 with the picked file's extension and the numeric sort places
                    // it last.
                    int photoNumber = pVideoList.size();
                    // The extension keeps its dot, e.g. ".png", and is appended as is.
                    String type = path.substring(path.lastIndexOf("."), path.length());
                    String videoFilePath = commPhotoPath + "img" + photoNumber + type;
                    copyFileUsingFileChannels(new File(path), new File(videoFilePath));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reload runs in finally, so the lists are rebuilt from the folder even if
                    // the copy failed; a fresh task is needed because each AsyncTask can execute
                    // only once.
                    convertVideoToPhotoTask = new ConvertVideoToPhotoTask();
                    convertVideoToPhotoTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
                }
            }
            // Start the camera to take photos
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            isHaveModify = true;
            // The capture screen received the placeholder's index as "photo_index". Here the lists
            // are simply rebuilt from whatever the frame folder now holds.
            convertVideoToPhotoTask = new ConvertVideoToPhotoTask();
            convertVideoToPhotoTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
            // Select audio files from the local computer to start
        } else if (requestCode == SELECTED_AUDIO_FROM_FILE_REQUEST_CODE) {
            // Runs for every result code from the audio picker, so the dialog closes and landscape
            // is restored even when the pick was cancelled.
            gallery_audio_add_cover.setVisibility(View.GONE);
            gallery_add_audio_layout.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (resultCode == RESULT_OK) {
                isHaveModify = true;
                Uri uri = intent.getData();
                // GlobalUtil converts the content URI the picker returned into a file path.
                String path = GlobalUtil.getPath(GalleryEditActivity.this, uri);
                Log.i("kidslog", "selected audio from file=" + path);
                int index_last = path.lastIndexOf(".");
                // The extension is taken without its dot, e.g. "Song.MP3" gives "MP3", which is
                // matched lowercased against audioExtArr.
                String type = path.substring(index_last + 1, path.length());
                // Determine whether it is a correct audio type
                if (!audioExtArr.contains(type.toLowerCase())) {
                    Toast.makeText(GalleryEditActivity.this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
                    return;
                }
                // Guards against a selection index that is past the end of the audio list.
                if (recyclerViewSelectIndex >= pAudioList.size()) {
                    return;
                }
                // The copy is named by frame index plus extension, e.g. frame 4 with "mp3" gives
                // "4.mp3", the form the loader and the rename tasks expect.
                String editAudioFilePath = editAudioPath + recyclerViewSelectIndex + "." + type;
                try {
                    GlobalUtil.copyFiles(new File(path), new File(editAudioFilePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(GalleryEditActivity.this, R.string.choose_audio_fail, Toast.LENGTH_LONG).show();
                    return;
                }
                // The list entry is updated only after a successful copy; mineType keeps the
                // leading dot, the form the swap and delete tasks append to names.
                pAudioList.get(recyclerViewSelectIndex).setFileName(recyclerViewSelectIndex + "." + type);
                pAudioList.get(recyclerViewSelectIndex).setPath(editAudioFilePath);
                pAudioList.get(recyclerViewSelectIndex).setMineType("." + type);
                // Rebinding redraws the selected cell with the "audio exists" icon.
                mAudioList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // While the spinner is visible every click routed here is ignored, dialogs and settings
        // included, so a running FFmpeg job or load cannot be overlapped.
        if(progress_loading.getVisibility() == View.VISIBLE){
            return;
        }
        switch (view.getId()) {
            // Show the audio list or hide it
            case R.id.audio_pull_button:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_open_audio_list", getString(R.string.video_edit_open_audio_list));
                TranslateAnimation pullAnim = null;
                // The layout slides by the photo-list height: down when it is up, up when it is
                // down.
                if (isAudioLayoutPullUp) {
                    pullAnim = new TranslateAnimation(0, 0, 0, 1.0f * getResources().getDimensionPixelOffset(R.dimen.gallery_edit_photo_list_height));
                } else {
                    pullAnim = new TranslateAnimation(0, 0, 0, -1.0f * getResources().getDimensionPixelOffset(R.dimen.gallery_edit_photo_list_height));
                }
                pullAnim.setDuration(300);
                // Fill-after holds the end position until onAnimationEnd moves the layout for real
                // with a margin, because a view animation alone leaves the view's touch area where
                // it was.
                pullAnim.setFillEnabled(true);
                pullAnim.setFillAfter(true);
                pullAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        Log.i("kidslog", "onAnimationStart");
                        // The state flips at the start, and the button stays disabled for the 300
                        // ms run, so a second tap cannot start a reverse slide halfway through.
                        isAudioLayoutPullUp = !isAudioLayoutPullUp;
                        audio_pull_button.setClickable(false);
                        audio_pull_button.setFocusable(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Log.i("kidslog", "onAnimationEnd");
                        if (isAudioLayoutPullUp) {
                            audio_pull_button.setBackgroundResource(R.drawable.gallery_edit_pull_down_selector);
                        } else {
                            audio_pull_button.setBackgroundResource(R.drawable.gallery_edit_pull_up_selector);
                        }
                        // The held translation is cleared before the margin is set; otherwise the
                        // offset would be counted twice.
                        audio_layout.clearAnimation();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audio_layout.getLayoutParams();
                        // When pulled up, the bottom margin equals the photo-list height, which is
                        // the same distance the animation moved.
                        layoutParams.bottomMargin = isAudioLayoutPullUp ? getResources().getDimensionPixelOffset(R.dimen.gallery_edit_photo_list_height) : 0;
                        audio_layout.setLayoutParams(layoutParams);
                        audio_pull_button.setClickable(true);
                        audio_pull_button.setFocusable(true);
                    }
                });
                audio_layout.startAnimation(pullAnim);
                break;

            case R.id.gallery_resolution_720:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_save_720", getString(R.string.video_edit_save_720));
                // The resolution is passed to FFmpegUtil as "WIDTHxHEIGHT".
                selectResolutionValue = "1280x720";
                doPhotoConvertVideoRequest();
                break;

            case R.id.gallery_resolution_540:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_save_540", getString(R.string.video_edit_save_540));
                selectResolutionValue = "960x540";
                doPhotoConvertVideoRequest();
                break;

            case R.id.gallery_resolution_480:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_save_480", getString(R.string.video_edit_save_480));
                selectResolutionValue = "720x480";
                doPhotoConvertVideoRequest();
                break;

            case R.id.gallery_resolution_540_gif:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_save_gif540", getString(R.string.video_edit_save_gif540));
                // A GIF export first builds the MP4 like a normal save; the handler sees this flag
                // and starts the GIF job instead of replacing the original.
                isConvertToGif = true;
                selectResolutionValue = "960x540";
                doPhotoConvertVideoRequest();
                break;

            case R.id.gallery_resolution_480_gif:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_save_gif480", getString(R.string.video_edit_save_gif480));
                isConvertToGif = true;
                selectResolutionValue = "720x480";
                doPhotoConvertVideoRequest();
                break;

            // Edit help
            case R.id.guide_btn:
                // The first tap switches to the second guide page. The second tap hides the guide
                // and stores "gallery_edit_tips", so initBasicUI does not show it again.
                if (!guideTipsNext) {
                    guideTipsNext = true;
                    guide_layout.setBackgroundResource(R.drawable.gallery_edit_tips1);
                    guide_btn.setBackgroundResource(R.drawable.gallery_edit_tips_btn1);
                } else {
                    GlobalUtil.setBooleanSharedPreferences(GalleryEditActivity.this, "gallery_edit_tips", true);
                    guide_layout.setVisibility(View.GONE);
                }
                break;

            // Set the layout
            case R.id.gallery_setting_cover:
                gallery_setting_cover.setVisibility(View.GONE);
                gallery_setting_layout.setVisibility(View.GONE);
                break;

            // Add photos to cancel the layout
            case R.id.gallery_photo_add_cover:
                gallery_photo_add_cover.setVisibility(View.GONE);
                gallery_add_photo_layout.setVisibility(View.GONE);
                break;

            // Add audio to cancel layout
            case R.id.gallery_audio_add_cover:
                gallery_audio_add_cover.setVisibility(View.GONE);
                gallery_add_audio_layout.setVisibility(View.GONE);
                gallery_add_audio_record.setVisibility(View.GONE);
                // Closing the dialog mid-recording stops the recorder, but the audio list entry is
                // not updated here.
                if (isRecordStart) {
                    endVoiceRecord(false);
                }
                break;

            // Play speed
            case R.id.gallery_edit_fps:
                gallery_setting_cover.setVisibility(View.VISIBLE);
                gallery_setting_layout.setVisibility(View.VISIBLE);
                break;

            // The preview
            case R.id.gallery_edit_play:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_preview_play", getString(R.string.video_edit_preview_play));
                // Prevents rebuilding while a preview is already shown; onBackPressed clears the
                // flag when the preview closes.
                if (!isOnPlayModel) {
                    isOnPlayModel = true;
                    doPhotoConvertVideoRequest();
                }
                break;

            // Save the edit
            case R.id.gallery_edit_save:
                // At least 7 entries are required, meaning six real frames plus the placeholder.
                if (pVideoList.size() < 7) {
                    Toast.makeText(GalleryEditActivity.this, R.string.photo_to_litter, Toast.LENGTH_LONG).show();
                    return;
                }
                gallery_save_cover.setVisibility(View.VISIBLE);
                gallery_save_layout.setVisibility(View.VISIBLE);
                gallery_save_tips.setText(this.getResources().getString(R.string.confirm_save_current_edit));
                // Tag 1 marks the dialog as the save prompt and tag 0 as the delete-audio prompt;
                // the ok and cancel buttons read the tag to decide what to do.
                gallery_save_tips.setTag(R.id.tag_gallery_delete_or_save, 1);
                break;

            // Go back from the model
            case R.id.gallery_model_back:
                onBackPressed();
                break;

            // Add audio from the new recording
            case R.id.gallery_edit_add_new_recording_button:
                gallery_add_audio_layout.setVisibility(View.GONE);
                gallery_add_audio_record.setVisibility(View.VISIBLE);
                break;

            // Add audio from the file
            case R.id.gallery_edit_add_from_file_button:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_add_audio_from_file", getString(R.string.video_edit_add_audio_from_file));
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any file type can be picked here; the extension check in onActivityResult
                // rejects non-audio files.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SELECTED_AUDIO_FROM_FILE_REQUEST_CODE);
                break;

            // Add audio to start recording
            case R.id.record_button:
                // A second tap stops recording and stores the file in the list under
                // "<index>.mp3", the same name openVoiceRecord gave the recorder.
                if (isRecordStart) {
                    endVoiceRecord(false);
                    gallery_audio_add_cover.setVisibility(View.GONE);
                    gallery_add_audio_layout.setVisibility(View.GONE);
                    gallery_add_audio_record.setVisibility(View.GONE);
                    pAudioList.get(recyclerViewSelectIndex).setFileName(recyclerViewSelectIndex + ".mp3");
                    pAudioList.get(recyclerViewSelectIndex).setPath(editAudioPath + recyclerViewSelectIndex + ".mp3");
                    pAudioList.get(recyclerViewSelectIndex).setMineType(".mp3");
                    mAudioList.getAdapter().notifyDataSetChanged();
                    isHaveModify = true;
                } else {
                    StatService.onEvent(GalleryEditActivity.this, "video_edit_add_audio_from_recording", getString(R.string.video_edit_add_audio_from_rec));
                    openVoiceRecord();
                }
                break;

            // The save option box cancels and returns to the previous layout
            case R.id.gallery_save_button_cancel:
                gallery_save_cover.setVisibility(View.GONE);
                gallery_save_layout.setVisibility(View.GONE);
                gallery_resolution_layout.setVisibility(View.GONE);
                // Cancelling the save prompt (tag 1) after edits leaves the screen without saving;
                // cancelling the delete-audio prompt (tag 0) only closes the dialog.
                if (isHaveModify && Integer.valueOf(gallery_save_tips.getTag(R.id.tag_gallery_delete_or_save).toString()) == 1) {
                    isHaveModify = false;
                    finish();
                }
                break;

            // The save option box is confirmed according to the type
            case R.id.gallery_save_button_ok:
                // The tag was set when the dialog opened: 1 by the save button, 0 by a long press
                // on an audio cell.
                int dialogType = Integer.valueOf(gallery_save_tips.getTag(R.id.tag_gallery_delete_or_save).toString());
                gallery_save_layout.setVisibility(View.GONE);
                if (dialogType == 1) {
                    // For a save, the resolution choices come next; picking one calls
                    // doPhotoConvertVideoRequest.
                    gallery_resolution_layout.setVisibility(View.VISIBLE);
                } else {
                    gallery_save_cover.setVisibility(View.GONE);
                    // Delete audio
                    try {
                        // longClickItemIndex was set by the long press that opened this dialog,
                        // and that handler only opens it for a cell whose clip path is non-empty.
                        File delFile = new File(pAudioList.get(longClickItemIndex).getPath());
                        if (delFile.exists() && delFile.isFile()) {
                            delFile.delete();
                        }
                        // An empty path is how the rest of the code marks "no audio"; mineType is
                        // left as it was.
                        pAudioList.get(longClickItemIndex).setFileName("");
                        pAudioList.get(longClickItemIndex).setPath("");
                        mAudioList.getAdapter().notifyDataSetChanged();
                        isHaveModify = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(GalleryEditActivity.this, R.string.delete_fail, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Gallery - Add photos from the gallery
            case R.id.gallery_add_photo_from_file_button:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_add_photo_from_file", getString(R.string.video_edit_add_photo_from_file));
                gallery_photo_add_cover.setVisibility(View.GONE);
                gallery_add_photo_layout.setVisibility(View.GONE);
                Intent addPhotoIntent = new Intent(GalleryEditActivity.this, AddPhotoFromGalleryActivity.class);
                // The result comes back to onActivityResult with request code 199.
                startActivityForResult(addPhotoIntent, 199);
                break;

            // Gallery - Take photos
            case R.id.gallery_add_photo_new_videoing_button:
                StatService.onEvent(GalleryEditActivity.this, "video_edit_add_photo_from_camera", getString(R.string.video_edit_add_photo_from_cam));
                gallery_photo_add_cover.setVisibility(View.GONE);
                gallery_add_photo_layout.setVisibility(View.GONE);
                Intent addPhotoIntent2 = new Intent(GalleryEditActivity.this, VideoModelActivity.class);
                // Passes the placeholder's index, which equals the number of real frames.
                addPhotoIntent2.putExtra("photo_index", pVideoList.size() - 1);
                startActivityForResult(addPhotoIntent2, 200);
                break;

            // Close the save dialog
            case R.id.gallery_save_cover:
                gallery_save_cover.setVisibility(View.GONE);
                gallery_save_layout.setVisibility(View.GONE);
                gallery_resolution_layout.setVisibility(View.GONE);
                // Tapping outside the save dialog drops the modified flag, so a later back press
                // leaves without prompting.
                isHaveModify = false;
                break;
            case R.id.setting_fullscreen_play_button:
                isFullscreenPlay = !isFullscreenPlay;
                // Fullscreen changes the player's layout at once; startPlay also passes the flag
                // to the video view.
                setFullscreenOrNo();
                GlobalUtil.setBooleanSharedPreferences(GalleryEditActivity.this, "gallery_fullscreen_all" + videoFileName, isFullscreenPlay);
                break;
            case R.id.setting_loop_play_button:
                isLoopPlay = !isLoopPlay;
                if (isLoopPlay) {
                    StatService.onEvent(GalleryEditActivity.this, "video_edit_open_loop_play", getString(R.string.video_edit_open_loop_play));
                    setting_loop_play_button.setBackgroundResource(R.drawable.camera_settings_item_select);
                } else {
                    StatService.onEvent(GalleryEditActivity.this, "video_edit_close_loop_play", getString(R.string.video_edit_close_loop_play));
                    setting_loop_play_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
                }
                // Stored per video, under the same key onCreate reads.
                GlobalUtil.setBooleanSharedPreferences(GalleryEditActivity.this, "gallery_loop_all" + videoFileName, isLoopPlay);
                break;
        }
    }

    private void openVoiceRecord() {
        // The flag is set before prepare so that, if recording fails, endVoiceRecord stops the
        // animation that was just started.
        isRecordStart = true;
        startAnimaton(record_anim);
        record_button.setBackgroundResource(R.drawable.gallery_edit_add_audio_record_stop_selector);

        // The recorder is reused across recordings. endVoiceRecord(false) resets it to its initial
        // state so these setters can be called again, while onStop releases it and clears the
        // field.
        if (null == mediaRecorder) {
            mediaRecorder = new MediaRecorder();
        }
        // The output is named after the selected frame's index, the same name the record_button
        // branch later stores in the list.
        String editAudioFilePath = editAudioPath + recyclerViewSelectIndex + ".mp3";
        // MediaRecorder requires this order before prepare: source, then output format, then
        // encoder, then output file.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(editAudioFilePath);
        try {
            File file = new File(editAudioFilePath);
            // Any earlier clip with this name is deleted before a new one is written.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(GalleryEditActivity.this, R.string.record_fail, Toast.LENGTH_LONG).show();
            endVoiceRecord(false);
        }
    }

    /**
     * isRealease true, from onStop, releases the recorder and drops it. false stops and resets it
     * for reuse. stop throws if no recording is running, and that exception is caught below.
     */
    private void endVoiceRecord(boolean isRealease) {
        // The animation is stopped only while recording is flagged, because stopAnimaton casts the
        // background that startAnimaton set.
        if (isRecordStart) {
            isRecordStart = false;
            stopAnimaton(record_anim);
        }
        record_button.setBackgroundResource(R.drawable.gallery_edit_add_audio_record_start_selector);
        try {
            if (mediaRecorder != null) {
                if (isRealease) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                } else {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSelectAudio() {
        // One player is reused; endMediaPlayer(false) stops any playing clip and resets the player
        // so setDataSource can be called again.
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
        }
        endMediaPlayer(false);
        try {
            // Plays the clip of the selected frame. prepare is synchronous, so a long file blocks
            // the UI until it is ready.
            mediaPlayer.setDataSource(pAudioList.get(recyclerViewSelectIndex).getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            endMediaPlayer(false);
        }
    }

    /**
     * isRealease true releases the player and clears the field; false only stops and resets it,
     * keeping the same object.
     */
    private void endMediaPlayer(boolean isRealease) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                if (isRealease) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                } else {
                    mediaPlayer.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("kidslog", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("kidslog", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("kidslog", "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("kidslog", "onStop");
        // Frees the recorder and the player whenever the screen stops being visible; both are
        // created again on next use because the fields were cleared.
        endVoiceRecord(true);
        endMediaPlayer(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("kidslog", "onDestroy");
    }

    // Monitor the screen rotation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("kidslog", "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("kidslog", "onConfigurationChanged landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("kidslog", "onConfigurationChanged portrait");
        }
    }

    /**
     * add_photo is shown only in the placeholder cell, while icon and label are shown in real
     * frame cells.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout add_photo;
        public RelativeLayout icon_layout;
        public ImageView app_icon;
        public TextView app_text;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            icon_layout = (RelativeLayout) itemView.findViewById(R.id.icon_layout);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            add_photo = (RelativeLayout) itemView.findViewById(R.id.add_photo);
            app_text = (TextView) itemView.findViewById(R.id.app_text);
        }
    }

    /**
     * icon_layout2 is the placeholder's look at the end of the list; icon_layout carries the
     * selection highlight and the clip icon.
     */
    class GalleryAudioViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout icon_layout;
        public ImageView app_icon;
        public RelativeLayout icon_layout2;
        public TextView app_text;

        public GalleryAudioViewHolder(View itemView) {
            super(itemView);
            icon_layout = (RelativeLayout) itemView.findViewById(R.id.icon_layout);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            icon_layout2 = (RelativeLayout) itemView.findViewById(R.id.icon_layout2);
            app_text = (TextView) itemView.findViewById(R.id.app_text);
        }
    }

    /**
     * Static with a weak reference, so a pending FFmpeg message does not keep a finished activity
     * alive; messages that arrive after the activity is collected are dropped.
     */
    static class GalleryEditHandler extends Handler {
        private WeakReference<GalleryEditActivity> mActivity;

        public GalleryEditHandler(GalleryEditActivity activity) {
            mActivity = new WeakReference<GalleryEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                switch (msg.what) {
                    // Video to thumbnails conversion started
                    case MSG_VIDEO_CONVERT_TO_PHOTO_BEGIN:
                        break;
                    // Video to thumbnails conversion finished
                    case MSG_VIDEO_CONVERT_TO_PHOTO_FINISH:
                        // On success, the load task created in onCreate reads the new frames; on
                        // failure the screen closes with an error.
                        if (msg.arg1 == 0) {
                            mActivity.get().convertVideoToPhotoTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
                        } else {
                            mActivity.get().progress_loading.setVisibility(View.GONE);
                            Toast.makeText(mActivity.get(), R.string.video_convert_photo_audio_fail, Toast.LENGTH_LONG).show();
                            mActivity.get().finish();
                        }
                        break;

                    case MSG_VIDEO_CONVERT_TO_GIF_BEGIN:
                        break;
                    case MSG_VIDEO_CONVERT_TO_GIF_FINISH:
                        // The intermediate MP4 is deleted whether or not the GIF succeeded, and
                        // the original video is never touched on this path.
                        File createMp4File = new File(mActivity.get().videoPath + ".mp4");
                        if (msg.arg1 == 0) {
                            Toast.makeText(mActivity.get(), R.string.video_convert_gif_ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity.get(), R.string.video_convert_gif_fail, Toast.LENGTH_LONG).show();
                        }
                        mActivity.get().progress_loading.setVisibility(View.GONE);
                        // Delete the intermediate MP4 file
                        if (createMp4File.exists() && createMp4File.isFile()) {
                            createMp4File.delete();
                        }
                        // Resume status
                        mActivity.get().isConvertToGif = false;
                        break;
                    // Thumbnails to video conversion started
                    case MSG_PHOTO_CONVERT_TO_VIDEO_BEGIN:
                        break;
                    // Thumbnails to video conversion finished
                    case MSG_PHOTO_CONVERT_TO_VIDEO_FINISH:
                        File createMp4File2 = new File(mActivity.get().videoPath + ".mp4");
                        if (msg.arg1 == 0) {
                            // Whether to convert MP4 to GIF
                            if (mActivity.get().isConvertToGif) {
                                mActivity.get().doVideoConvertToGifRequest();
                            } else {
                                File originalVideoFile = new File(mActivity.get().videoPath);
                                // A preview plays the new MP4 and leaves the original video
                                // untouched; onBackPressed deletes the MP4 later.
                                if (mActivity.get().isOnPlayModel) { // Playback preview of the new MP4
                                    mActivity.get().startPlay();
                                } else {
                                    // Saving replaces the original video file with the rebuilt MP4
                                    // by renaming it.
                                    createMp4File2.renameTo(originalVideoFile);
                                    // Copy the video to DCIM and let the media scanner pick it up
                                    try {
                                        // The DCIM copy is made only when external storage is
                                        // mounted; the success toast still appears when it is not.
                                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                            // With SD card
                                            String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
                                            File dcimDir = new File(path);
                                            if (!dcimDir.exists())
                                                dcimDir.mkdirs();
                                            // The copy uses the original's file name, so a later
                                            // save overwrites the earlier copy in DCIM.
                                            File dcimFile = new File(path + originalVideoFile.getName());
                                            if (!dcimFile.exists())
                                                dcimFile.createNewFile();
                                            GlobalUtil.copyFileUsingFileChannels(originalVideoFile, dcimFile);
                                            // Tells the media scanner to index the copy so gallery
                                            // apps list it.
                                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                            Uri uri = Uri.fromFile(dcimFile);
                                            scanIntent.setData(uri);
                                            mActivity.get().sendBroadcast(scanIntent);
                                        }
                                        Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_ok, Toast.LENGTH_LONG).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_fail, Toast.LENGTH_LONG).show();
                                    } finally {
                                        mActivity.get().progress_loading.setVisibility(View.GONE);
                                    }
                                    // After a successful save of edits the screen closes; a save
                                    // without edits leaves it open.
                                    if (mActivity.get().isHaveModify) {
                                        mActivity.get().isHaveModify = false;
                                        mActivity.get().finish();
                                    }
                                }
                            }
                        } else {
                            // On failure the partial MP4 is removed and the original file stays as
                            // it was.
                            mActivity.get().progress_loading.setVisibility(View.GONE);
                            Toast.makeText(mActivity.get(), R.string.photo_convert_ffmpeg_fail, Toast.LENGTH_LONG).show();
                            // Delete the intermediate MP4 file
                            if (createMp4File2.exists() && createMp4File2.isFile()) {
                                createMp4File2.delete();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Convert thumbnails asynchronously
     *
     */
    private class ConvertVideoToPhotoTask extends AsyncTask<String, Void, String> {
        // Filled off the main thread and shown in onPostExecute, so the lists the adapters read
        // change on the main thread only.
        private final List<VideoInfo> videoList = new ArrayList<VideoInfo>();
        /**
         * Same alignment rule as pAudioList: entry i holds frame i's clip, and the last entry is a
         * placeholder.
         */
        private final List<AudioInfo> audioList = new ArrayList<AudioInfo>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Frame files reuse the same names with new content, so Glide's disk cache is cleared
            // here; Glide requires that call to run off the main thread, which doInBackground
            // provides.
            Glide.get(GalleryEditActivity.this).clearDiskCache();
            // Keyed by frame number. A key is used for every frame, so audioList can later be
            // filled by reading keys 0, 1, 2, ... in order.
            Map<Integer, AudioInfo> audioTempMap = new LinkedHashMap<Integer, AudioInfo>();
            try {
                File localPhotoFile = new File(commPhotoPath);
                if (localPhotoFile.isDirectory()) {
                    // If the frame folder is missing or empty, nothing is built and both lists
                    // stay empty, with no placeholder.
                    if (localPhotoFile.listFiles().length > 0) {
                        File[] file = localPhotoFile.listFiles();
                        // Sort the photo files
                        Arrays.sort(file, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                // If it's a folder, put it in front
                                if (f1.isDirectory() && f2.isFile())
                                    return -1;
                                // Files go after folders
                                if (f1.isFile() && f2.isDirectory())
                                    return 1;
                                // The number is read from the fourth character up to the first
                                // dot, e.g. "img12.jpg" gives 12, so img2 sorts before img12
                                // instead of following text order.
                                String name1 = f1.getName();
                                int number1 = Integer.valueOf(name1.substring(3, name1.indexOf(".")));
                                String name2 = f2.getName();
                                int number2 = Integer.valueOf(name2.substring(3, name2.indexOf(".")));
                                if (number1 > number2) {
                                    return 1;
                                }
                                return -1;
                            }
                        });

                        // Only files whose name before the dot is a whole number, e.g. "5.mp3",
                        // are kept, and each is keyed by that number.
                        File localPhotoAudioFile = new File(editAudioPath);

                        if (localPhotoAudioFile.isDirectory()) {
                            if (localPhotoAudioFile.listFiles().length > 0) {
                                File[] file2 = localPhotoAudioFile.listFiles();
                                for (int i = 0, il = file2.length; i < il; i++) {
                                    if (file2[i].isDirectory()) {
                                        continue;
                                    }
                                    String audioFilePath = file2[i].getAbsolutePath();
                                    int index_last2 = audioFilePath.lastIndexOf(".");
                                    String audioFileName = audioFilePath.substring(audioFilePath.lastIndexOf("/") + 1, index_last2);
                                    // The type keeps its dot, e.g. ".mp3", matching the mineType
                                    // form used elsewhere.
                                    String audioFileType = audioFilePath.substring(index_last2, audioFilePath.length());
                                    if (GlobalUtil.isInteger(audioFileName)) {
                                        AudioInfo audioInfo = new AudioInfo(audioFilePath, audioFileName, audioFileType);
                                        audioTempMap.put(Integer.valueOf(audioFileName), audioInfo);
                                        Log.i("kidslog", audioInfo.toString());
                                    }
                                }
                            }
                        }

                        // Build the photo list in ascending order
                        for (int j = 0, jl = file.length; j < jl; j++) {
                            if(file[j].isDirectory()){
                                continue;
                            }
                            String videoFilePath = file[j].getAbsolutePath();
                            int index_last = videoFilePath.lastIndexOf(".");
                            String videoFileName = videoFilePath.substring(videoFilePath.lastIndexOf("/") + 1, index_last);
                            VideoInfo videoInfo = new VideoInfo(videoFilePath, videoFileName);
                            videoList.add(videoInfo);
                            // Each frame index without a clip gets an empty entry. With three
                            // frames and only "1.mp3", keys 0 and 2 are filled empty and key 1
                            // keeps the clip.
                            if (audioTempMap.size() == 0 || null == audioTempMap.get(j)) {
                                audioTempMap.put(j, new AudioInfo("", "", ""));
                            }
                            Log.i("kidslog", videoInfo.toString());

                        }
                        // Placeholder that the photo adapter draws as the add cell.
                        videoList.add(new VideoInfo("", ""));
                        // The audio placeholder goes at the index after the last frame, keeping
                        // both lists the same length.
                        audioTempMap.put(file.length, new AudioInfo("", "", ""));
                        // Keys are read by number from 0 upward, so the insertion order of the map
                        // does not affect the result.
                        for (int i = 0, il = audioTempMap.size(); i < il; i++) {
                            audioList.add(audioTempMap.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The lists are swapped on the main thread, which is where the adapters read them.
            pVideoList = videoList;
            pAudioList = audioList;
            Glide.get(GalleryEditActivity.this).clearMemory();
            // The first load creates both adapters and attaches drag and swipe to the photo list.
            // Later reloads notify the photo adapter and set the audio adapter again so every
            // audio cell is rebound.
            if (mAdapter == null) {
                mAdapter = new VideoGridViewAdapter();
                mContentList.setAdapter(mAdapter);
                // The callback is given the adapter, which implements OnMoveAndSwipedListener and
                // receives the move, dismiss and clearView events below.
                ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
                ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(mContentList);
                mAudioAdapter = new AudioGridViewAdapter();
                mAudioList.setAdapter(mAudioAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
                mAudioList.setAdapter(mAudioAdapter);
            }
            progress_loading.setVisibility(View.GONE);
        }
    }

    private void startAnimaton(View view) {
        // Sets the record_on frame animation as record_anim's background, then starts it through
        // the view passed in; every caller passes record_anim.
        record_anim.setBackgroundResource(R.anim.record_on);
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getBackground();
        animationDrawable.start();
    }

    private void stopAnimaton(View view) {
        // The cast holds only while the record_on animation is the background, which is why
        // endVoiceRecord calls this only while recording is flagged.
        AnimationDrawable animationDrawable = (AnimationDrawable) view.getBackground();
        animationDrawable.stop();
        record_anim.setBackgroundResource(R.drawable.gallery_edit_audio_new_recording2);
    }

    /**
     * VideoGridViewAdapter The RecyclerView provides adapters and monitors and cards
     */
    class VideoGridViewAdapter extends RecyclerView.Adapter<GalleryViewHolder> implements OnMoveAndSwipedListener {

        public VideoGridViewAdapter() {
        }

        @Override
        public int getItemCount() {
            // Counts the placeholder too, so a loaded list of ten frames shows eleven cells.
            if (pVideoList != null && pVideoList.size() > 0) {
                return pVideoList.size();
            }
            return 0;
        }

        // Used for dynamic sequencing
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Add a picture is not in the swap scope
            if (fromPosition == pVideoList.size() - 1 || toPosition == pVideoList.size() - 1) {
                return true;
            }
            // pVideoList itself is not reordered: entries keep their paths, and SwapFileTask swaps
            // the files' contents on disk. Position i therefore still points to the same path,
            // which now holds the other frame.
            String fromVideoPath = pVideoList.get(fromPosition).getPath();
            String toVideoPath = pVideoList.get(toPosition).getPath();
            notifyItemMoved(fromPosition, toPosition);
            // The audio adapter moves its view the same way and queues the disk swap of both
            // frames and clips.
            mAudioAdapter.onItemMove(fromPosition, toPosition, fromVideoPath, toVideoPath);
            // The selection follows the dragged frame to its new position.
            recyclerViewSelectIndex = toPosition;
            isHaveModify = true;
            StatService.onEvent(GalleryEditActivity.this, "video_eidt_swap_frame", getString(R.string.video_eidt_swap_frame));
            return true;
        }

        // Dynamic sorting is complete
        @Override
        public void clearView() {
            // Bumping the signature makes Glide reload every thumbnail, because the swapped files
            // kept their paths but changed content.
            glideImageSign++;
            // A full rebind during a layout pass is not allowed by RecyclerView, so it is posted
            // to run after the pass.
            if (mContentList.isComputingLayout()) {
                mContentList.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            } else {
                this.notifyDataSetChanged();
            }
            mAudioAdapter.notifyDataSetChanged();
        }

        // Swipe delete
        @Override
        public void onItemDismiss(int position) {
            // The placeholder cell cannot be swiped away.
            if (position == pVideoList.size() - 1) {
                return;
            }
            // The entry leaves the list at once, while DeleteFileTask later deletes the file and
            // renumbers the frames after it.
            String videoPath = pVideoList.get(position).getPath();
            pVideoList.remove(position);
            notifyItemRemoved(position);
            mAudioAdapter.onItemDismiss(position, videoPath);
            isHaveModify = true;
            StatService.onEvent(GalleryEditActivity.this, "video_eidt_delete_frame", getString(R.string.video_eidt_delete_frame));
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item's own layout parameters decide its size.
            View view = LayoutInflater.from(GalleryEditActivity.this).inflate(R.layout.edit_gallery_list_item, null);
            return new GalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GalleryViewHolder holder, final int position) {
            // The selected cell also loads its frame into the large preview and becomes
            // selectedPhotoHolder, which the click handler un-highlights later.
            if (position == recyclerViewSelectIndex) {
                Glide.with(GalleryEditActivity.this)
                        .load(pVideoList.get(position).getPath())
                        .signature(new StringSignature("" + glideImageSign))
                        .placeholder(R.color.transparent)
                        .error(R.color.white)
                        .into(photo_current_show);
                holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_focus_bg_selector);
                selectedPhotoHolder = holder;
            } else {
                holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_bg_selector);
            }

            if (position == pVideoList.size() - 1) {
                holder.add_photo.setVisibility(View.VISIBLE);
                holder.app_icon.setVisibility(View.GONE);
                holder.app_text.setVisibility(View.GONE);
                holder.add_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int photoCount = pVideoList.size() - 1;
                        // New photos are refused once 200 real frames exist.
                        if (photoCount >= 200) {
                            Toast.makeText(GalleryEditActivity.this, R.string.photo_to_much, Toast.LENGTH_LONG).show();
                            return;
                        }
                        gallery_photo_add_cover.setVisibility(View.VISIBLE);
                        gallery_add_photo_layout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                holder.add_photo.setVisibility(View.GONE);
                holder.app_icon.setVisibility(View.VISIBLE);
                holder.app_text.setVisibility(View.VISIBLE);
                Glide.with(GalleryEditActivity.this)
                        .load(pVideoList.get(position).getPath())
                        .signature(new StringSignature("" + glideImageSign))
                        .placeholder(R.color.transparent)
                        .error(R.color.white)
                        .into(holder.app_icon);
                // Builds the label from position + 1: position 0 shows "1:01", and position 59
                // gives seconds 0 and minutes 1, so it shows "2:00".
                int seconds = (position + 1) % 60;
                String secondsText = "" + seconds;
                if (secondsText.length() == 1) {
                    secondsText = "0" + secondsText;
                }
                int minutes = (position + 1) / 60;
                holder.app_text.setText("" + (minutes + 1) + ":" + secondsText);
            }

            holder.app_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener compares the position captured at bind time with
                    // recyclerViewSelectIndex; tapping the selected cell does nothing.
                    if (recyclerViewSelectIndex == position) {
                        return;
                    }
                    if (selectedPhotoHolder.icon_layout != null) {
                        selectedPhotoHolder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_bg_selector);
                        selectedPhotoHolder = holder;
                        holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_focus_bg_selector);
                        recyclerViewSelectIndex = position;

                        mAudioList.scrollToPosition(recyclerViewSelectIndex);
                        // The audio list is rebound so its highlight moves to the same index.
                        mAudioList.getAdapter().notifyDataSetChanged();
                        Glide.with(GalleryEditActivity.this)
                                .load(pVideoList.get(position).getPath())
                                .signature(new StringSignature("" + glideImageSign))
                                .placeholder(R.color.transparent)
                                .error(R.color.white)
                                .into(photo_current_show);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * AudioGridViewAdapter The RecyclerView provides adapters and monitors and cards
     */
    class AudioGridViewAdapter extends RecyclerView.Adapter<GalleryAudioViewHolder> {

        public AudioGridViewAdapter() {
        }

        @Override
        public int getItemCount() {
            // Counts the audio placeholder, keeping this count equal to the photo list's count.
            if (pAudioList != null && pAudioList.size() > 0) {
                return pAudioList.size();
            }
            return 0;
        }

        // Used for dynamic sequencing
        public boolean onItemMove(int fromPosition, int toPosition, String fromVideoPath, String toVideoPath) {
            // The placeholder takes no part in a swap, as in the photo adapter.
            if (fromPosition == pAudioList.size() - 1 || toPosition == pAudioList.size() - 1) {
                return true;
            }
            // The audio list is not reordered here either; SwapFileTask renames the clip files and
            // rewrites the two entries.
            notifyItemMoved(fromPosition, toPosition);
            isHaveModify = true;
            // Swap the files in the background, one task after the other: a drag across several
            // frames makes several swaps, each starting from what the one before left.
            new SwapFileTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fromVideoPath, toVideoPath, fromPosition + "", toPosition + "");
            return true;
        }

        // Removes the audio of a deleted frame and renumbers the remaining files
        public void onItemDismiss(int position, String videoPath) {
            if (position == pAudioList.size() - 1) {
                return;
            }
            String audioFilePath = pAudioList.get(position).getPath();
            // The entry is removed at once, keeping the list aligned with pVideoList, which was
            // just shortened by the same index.
            pAudioList.remove(position);
            notifyItemRemoved(position);
            isHaveModify = true;
            // After the swaps queued before it, as it renames the same files.
            new DeleteFileTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, videoPath, audioFilePath, position + "");
        }

        @Override
        public GalleryAudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(GalleryEditActivity.this).inflate(R.layout.edit_audio_list_item, null);
            return new GalleryAudioViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GalleryAudioViewHolder holder, final int position) {
            // The selected cell becomes selectedAudioHolder so a later tap on another cell can
            // clear its highlight.
            if (position == recyclerViewSelectIndex) {
                holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_focus_bg_selector);
                selectedAudioHolder = holder;
            } else {
                holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_bg_selector);
            }
            // The last cell is the placeholder: its alternate look is shown and its label and icon
            // are hidden.
            if (position == pAudioList.size() - 1) {
                holder.icon_layout2.setVisibility(View.VISIBLE);
                holder.icon_layout.setVisibility(View.GONE);
            } else {
                holder.icon_layout2.setVisibility(View.GONE);
                holder.icon_layout.setVisibility(View.VISIBLE);
                // Same time label as the photo list, so the two rows line up by frame.
                int seconds = (position + 1) % 60;
                String secondsText = "" + seconds;
                if (secondsText.length() == 1) {
                    secondsText = "0" + secondsText;
                }
                int minutes = (position + 1) / 60;
                holder.app_text.setText("" + (minutes + 1) + ":" + secondsText);
                // Frames without a clip show the "add" icon, and frames with a clip show the
                // "exists" icon.
                if (GlobalUtil.isEmpty(pAudioList.get(position).getPath())) {
                    holder.app_icon.setBackgroundResource(R.drawable.gallery_edit_audio_add);
                } else {
                    holder.app_icon.setBackgroundResource(R.drawable.gallery_edit_audio_exist);
                }
            }
            holder.app_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("kidslog", "setOnClickListener position=" + position);
                    if (position >= pAudioList.size()) {
                        return;
                    }
                    // Tapping the selected cell opens the add-audio dialog if it has no clip, or
                    // plays its clip. Tapping another cell selects it and brings the photo list
                    // and large preview in step.
                    if (recyclerViewSelectIndex == position) {
                        if (GlobalUtil.isEmpty(pAudioList.get(position).getPath())) {
                            gallery_audio_add_cover.setVisibility(View.VISIBLE);
                            gallery_add_audio_layout.setVisibility(View.VISIBLE);
                        } else {
                            playSelectAudio();
                        }
                    } else {
                        selectedAudioHolder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_bg_selector);
                        selectedAudioHolder = holder;
                        holder.icon_layout.setBackgroundResource(R.drawable.edit_gallery_grid_item_focus_bg_selector);
                        recyclerViewSelectIndex = position;
                        // Keep the photo list in step with the selection
                        mContentList.scrollToPosition(recyclerViewSelectIndex);
                        mContentList.getAdapter().notifyDataSetChanged();
                        Glide.with(GalleryEditActivity.this)
                                .load(pVideoList.get(position).getPath())
                                .signature(new StringSignature("" + glideImageSign))
                                .placeholder(R.color.transparent)
                                .error(R.color.white)
                                .into(photo_current_show);
                    }
                }
            });
            // A long press on a cell with a clip opens the shared dialog in delete mode (tag 0)
            // and remembers the index for the ok button; empty cells ignore long presses.
            holder.app_icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (position >= pAudioList.size()) {
                        return true;
                    }
                    if (GlobalUtil.isEmpty(pAudioList.get(position).getPath())) {
                        return true;
                    }
                    gallery_save_cover.setVisibility(View.VISIBLE);
                    gallery_save_layout.setVisibility(View.VISIBLE);
                    gallery_save_tips.setText(GalleryEditActivity.this.getResources().getString(R.string.confirm_delete_audio));
                    gallery_save_tips.setTag(R.id.tag_gallery_delete_or_save, 0);
                    longClickItemIndex = position;
                    return true;
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * path is the frame file, and fileName is its name without folder or extension, e.g. "img3".
     */
    class VideoInfo {

        private String path;
        private String fileName;

        public VideoInfo(String path, String fileName) {
            this.path = path;
            this.fileName = fileName;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public String toString() {
            return "video, path=" + path + ", fileName=" + fileName;
        }

    }

    /**
     * An empty path means the frame has no clip; mineType is the file extension with its leading
     * dot.
     */
    class AudioInfo {

        private String path;
        private String fileName;
        private String mineType;

        public AudioInfo() {

        }

        public AudioInfo(String path, String fileName, String mineType) {
            this.path = path;
            this.fileName = fileName;
            this.mineType = mineType;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getMineType() {
            return mineType;
        }

        public void setMineType(String mineType) {
            this.mineType = mineType;
        }

        @Override
        public String toString() {
            return "audio, path=" + path + ", fileName=" + fileName;
        }
    }

    /**
     * SwapFileTask Swap audio and thumbnails
     *
     */
    class SwapFileTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                File videoFile1 = new File(params[0]);
                File videoFile2 = new File(params[1]);
                // Three renames swap the two frame files through a temporary name: img3.jpg
                // becomes img3.jpg.jpg, img5.jpg becomes img3.jpg, and the temporary file becomes
                // img5.jpg.
                File tempVideoFile = new File(params[0] + ".jpg");
                videoFile1.renameTo(tempVideoFile);
                videoFile2.renameTo(videoFile1);
                tempVideoFile.renameTo(videoFile2);
                int fromPosition = Integer.valueOf(params[2]);
                int toPosition = Integer.valueOf(params[3]);
                // The audio entries are read now, after the swaps queued before this one.
                String fromAudioPath = pAudioList.get(fromPosition).getPath();
                String toAudioPath = pAudioList.get(toPosition).getPath();
                File audioFile1 = new File(fromAudioPath);
                File audioFile2 = new File(toAudioPath);
                String fromAudioType = pAudioList.get(fromPosition).getMineType();
                String toAudioType = pAudioList.get(toPosition).getMineType();
                // Four cases depend on which of the two clips exist on disk; when neither exists,
                // nothing changes.
                if (audioFile1.exists() && audioFile1.isFile() && audioFile2.exists() && audioFile2.isFile()) {
                    int index_last1 = fromAudioPath.lastIndexOf(".");
                    String audioFileName1 = fromAudioPath.substring(fromAudioPath.lastIndexOf("/") + 1, index_last1);

                    int index_last2 = toAudioPath.lastIndexOf(".");
                    String audioFileName2 = toAudioPath.substring(toAudioPath.lastIndexOf("/") + 1, index_last2);

                    // When both clips exist, they are swapped through a temporary name. For 3.m4a
                    // and 5.mp3: 5.mp3 becomes 3.mp3.mp3, 3.m4a becomes 5.m4a, and the temporary
                    // file becomes 3.mp3, so each number keeps its position while extensions
                    // travel with their clips.
                    File audioFile3 = new File(editAudioPath + audioFileName1 + toAudioType + toAudioType);
                    audioFile2.renameTo(audioFile3);
                    audioFile1.renameTo(new File(editAudioPath + audioFileName2 + fromAudioType));
                    audioFile3.renameTo(new File(editAudioPath + audioFileName1 + toAudioType));
                    // Move the from audio to the to position
                    AudioInfo toAudioInfo = pAudioList.get(toPosition);
                    // The entries are rewritten to match the renamed files; the numbers taken from
                    // the old names equal the positions as long as names follow positions.
                    toAudioInfo.setFileName(toPosition + fromAudioType);
                    toAudioInfo.setPath(editAudioPath + audioFileName2 + fromAudioType);
                    toAudioInfo.setMineType(fromAudioType);
                    pAudioList.set(toPosition, toAudioInfo);
                    // Move the to audio to the from position
                    AudioInfo fromAudioInfo = pAudioList.get(fromPosition);
                    fromAudioInfo.setFileName(fromPosition + toAudioType);
                    fromAudioInfo.setPath(editAudioPath + audioFileName1 + toAudioType);
                    fromAudioInfo.setMineType(toAudioType);
                    pAudioList.set(fromPosition, fromAudioInfo);
                } else if (audioFile2.exists() && audioFile2.isFile() && !(audioFile1.exists() && audioFile1.isFile())) {
                    // Assign the path data to the from position
                    audioFile2.renameTo(new File(editAudioPath + fromPosition + toAudioType));
                    // Update the from files in the storage set
                    AudioInfo fromAudioInfo = pAudioList.get(fromPosition);
                    fromAudioInfo.setFileName(fromPosition + toAudioType);
                    fromAudioInfo.setPath(editAudioPath + fromPosition + toAudioType);
                    fromAudioInfo.setMineType(toAudioType);
                    pAudioList.set(fromPosition, fromAudioInfo);
                    // The to position has no audio file now, so its entry is emptied
                    pAudioList.set(toPosition, new AudioInfo("", "", ""));
                } else if (audioFile1.exists() && audioFile1.isFile() && !(audioFile2.exists() && audioFile2.isFile())) {
                    // Assign the path data to the to position
                    audioFile1.renameTo(new File(editAudioPath + toPosition + fromAudioType));
                    // Update the to files in the storage set
                    AudioInfo toAudioInfo = pAudioList.get(toPosition);
                    toAudioInfo.setFileName(toPosition + fromAudioType);
                    toAudioInfo.setPath(editAudioPath + toPosition + fromAudioType);
                    toAudioInfo.setMineType(fromAudioType);
                    pAudioList.set(toPosition, toAudioInfo);
                    // The from position has no audio file now, so its entry is emptied
                    pAudioList.set(fromPosition, new AudioInfo("", "", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            if (!value) {
                // Only a thrown exception reports failure; a rename that returns false goes
                // unnoticed here.
                Toast.makeText(GalleryEditActivity.this, R.string.swap_fail, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * DeleteFileTask The file names are rearranged when the photo and audio are deleted
     *
     */
    class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                File videoFile = new File(params[0]);
                if (videoFile.exists() && videoFile.isFile()) {
                    videoFile.delete();
                }
                File audioFile = new File(params[1]);
                if (audioFile.exists() && audioFile.isFile()) {
                    audioFile.delete();
                }
                int index = Integer.valueOf(params[2]);
                // The list is already shortened, so index i now holds the frame that came after
                // the removed one; the loop stops before the placeholder and lowers each later
                // file's number by one.
                for (int i = index, il = pVideoList.size() - 1; i < il; i++) {
                    VideoInfo videoInfo = pVideoList.get(i);
                    String path = videoInfo.getPath();
                    int index_last2 = path.lastIndexOf(".");
                    String fileName = path.substring(path.lastIndexOf("/") + 1, index_last2);
                    // The number is read after "img", e.g. "img4" gives 4. With frames img0..img5
                    // and img3 removed, img4 becomes img3 and img5 becomes img4.
                    int photoNumber = Integer.valueOf(fileName.substring(3, fileName.length()));
                    photoNumber--;
                    String type = path.substring(index_last2, path.length());
                    videoInfo.setFileName("img" + photoNumber + type);
                    videoInfo.setPath(commPhotoPath + "img" + photoNumber + type);
                    File oldFile = new File(path);
                    oldFile.renameTo(new File(videoInfo.getPath())); // file rename
                    // The frame's audio, named by its old number, e.g. 5.mp3, follows as 4.mp3.
                    AudioInfo audioInfo = pAudioList.get(i);
                    if (!GlobalUtil.isEmpty(audioInfo.getPath())) {
                        // The clip is renamed to its new index plus its stored extension, so it
                        // keeps matching its frame.
                        String audioPath = editAudioPath + i + audioInfo.getMineType();
                        new File(audioInfo.getPath()).renameTo(new File(audioPath));
                        audioInfo.setFileName(i + audioInfo.getMineType());
                        audioInfo.setPath(audioPath);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            if (!value) {
                // As in SwapFileTask, only an exception reports failure.
                Toast.makeText(GalleryEditActivity.this, R.string.delete_fail, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Initialize the UI control
     *
     */
    private void initBasicUI() {
        setting_fps_speed_progress = (SeekBar) findViewById(R.id.setting_fps_speed_progress);
        guide_layout = (RelativeLayout) findViewById(R.id.guide_layout);
        gallery_setting_cover = (RelativeLayout) findViewById(R.id.gallery_setting_cover);
        gallery_setting_layout = (RelativeLayout) findViewById(R.id.gallery_setting_layout);
        gallery_photo_add_cover = (RelativeLayout) findViewById(R.id.gallery_photo_add_cover);
        gallery_add_photo_layout = (RelativeLayout) findViewById(R.id.gallery_add_photo_layout);
        video_view_bg = (RelativeLayout) findViewById(R.id.video_view_bg);
        video_view = (CustomVideoView) findViewById(R.id.video_view);
        guide_btn = (TextView) findViewById(R.id.guide_btn);
        setting_fps_speed = (TextView) findViewById(R.id.setting_fps_speed);
        setting_fullscreen_play_button = (TextView) findViewById(R.id.setting_fullscreen_play_button);
        setting_loop_play_button = (TextView) findViewById(R.id.setting_loop_play_button);
        gallery_add_audio_record = (RelativeLayout) findViewById(R.id.gallery_add_audio_record);
        audio_layout = (RelativeLayout) findViewById(R.id.audio_layout);
        gallery_resolution_layout = (ScrollView) findViewById(R.id.gallery_resolution_layout);
        gallery_save_cover = (RelativeLayout) findViewById(R.id.gallery_save_cover);
        gallery_save_layout = (RelativeLayout) findViewById(R.id.gallery_save_layout);
        gallery_audio_add_cover = (RelativeLayout) findViewById(R.id.gallery_audio_add_cover);
        gallery_add_audio_layout = (RelativeLayout) findViewById(R.id.gallery_add_audio_layout);
        photo_current_show = (ImageView) findViewById(R.id.photo_current_show);
        gallery_save_tips = (TextView) findViewById(R.id.gallery_save_tips);
        audio_pull_button = (TextView) findViewById(R.id.audio_pull_button);
        gallery_model_back = (TextView) findViewById(R.id.gallery_model_back);
        gallery_save_button_cancel = (TextView) findViewById(R.id.gallery_save_button_cancel);
        gallery_save_button_ok = (TextView) findViewById(R.id.gallery_save_button_ok);
        gallery_edit_fps = (TextView) findViewById(R.id.gallery_edit_fps);
        gallery_edit_play = (TextView) findViewById(R.id.gallery_edit_play);
        gallery_edit_save = (TextView) findViewById(R.id.gallery_edit_save);
        gallery_edit_add_new_recording_button = (TextView) findViewById(R.id.gallery_edit_add_new_recording_button);
        gallery_edit_add_from_file_button = (TextView) findViewById(R.id.gallery_edit_add_from_file_button);
        gallery_add_photo_new_videoing_button = (TextView) findViewById(R.id.gallery_add_photo_new_videoing_button);
        gallery_add_photo_from_file_button = (TextView) findViewById(R.id.gallery_add_photo_from_file_button);
        record_anim = (ImageButton) findViewById(R.id.record_anim);
        record_button = (ImageButton) findViewById(R.id.record_button);
        findViewById(R.id.main_root).setOnClickListener(this);
        gallery_setting_cover.setOnClickListener(this);
        setting_fullscreen_play_button.setOnClickListener(this);
        setting_loop_play_button.setOnClickListener(this);
        // Applies the saved fullscreen choice to the player's layout and to the button's look.
        setFullscreenOrNo();
        // Only the unselected look is set here; a selected loop button keeps the look from the
        // layout.
        if (!isLoopPlay) {
            setting_loop_play_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
        }
        setting_fps_speed.setText("" + currentVideoFps);
        // The seek bar position is the fps value itself.
        setting_fps_speed_progress.setProgress(currentVideoFps);
        setting_fps_speed_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Log.i("kidslog", "onProgressChanged progress=" + progress);
                // 0 is mapped to 1, so the divisions by currentVideoFps in muxerVideo and
                // startPlay never divide by zero.
                currentVideoFps = progress == 0 ? 1 : progress;
                setting_fps_speed.setText("" + currentVideoFps);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The fps is saved only when the drag ends, not on every step; it applies to the
                // next rebuild, while the extracted frames keep the rate they were made with.
                GlobalUtil.setIntSharedPreferences(GalleryEditActivity.this, "gallery_fps_all" + videoFileName, currentVideoFps);
            }
        });

        guide_btn.setOnClickListener(this);

        gallery_photo_add_cover.setOnClickListener(this);
        gallery_audio_add_cover.setOnClickListener(this);
        gallery_save_cover.setOnClickListener(this);

        gallery_model_back.setOnClickListener(this);
        gallery_save_button_cancel.setOnClickListener(this);
        gallery_save_button_ok.setOnClickListener(this);
        gallery_edit_fps.setOnClickListener(this);
        gallery_edit_play.setOnClickListener(this);
        gallery_edit_save.setOnClickListener(this);
        audio_pull_button.setOnClickListener(this);
        findViewById(R.id.gallery_resolution_720).setOnClickListener(this);
        findViewById(R.id.gallery_resolution_540).setOnClickListener(this);
        findViewById(R.id.gallery_resolution_480).setOnClickListener(this);
        findViewById(R.id.gallery_resolution_540_gif).setOnClickListener(this);
        findViewById(R.id.gallery_resolution_480_gif).setOnClickListener(this);

        gallery_edit_add_new_recording_button.setOnClickListener(this);
        gallery_edit_add_from_file_button.setOnClickListener(this);
        gallery_add_photo_new_videoing_button.setOnClickListener(this);
        gallery_add_photo_from_file_button.setOnClickListener(this);
        record_button.setOnClickListener(this);
        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
        // The spinner stays up until the load task or a failure path hides it; onClick ignores
        // clicks meanwhile.
        progress_loading.setVisibility(View.VISIBLE);

        // The guide is shown on every visit until it has been dismissed with its second tap.
        boolean tipsSeen = GlobalUtil.getBooleanSharedPreferences(GalleryEditActivity.this, "gallery_edit_tips", false);
        if (!tipsSeen) {
            guide_layout.setVisibility(View.VISIBLE);
        }
    }

    private void setFullscreenOrNo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) video_view.getLayoutParams();
        // Fullscreen sets the player to the display's exact pixel size; otherwise its width wraps
        // the video and its height fills the parent.
        if (isFullscreenPlay) {
            setting_fullscreen_play_button.setBackgroundResource(R.drawable.camera_settings_item_select);
            // Make the video view fill the screen
            layoutParams1.width = dm.widthPixels;
            layoutParams1.height = dm.heightPixels;
        } else {
            setting_fullscreen_play_button.setBackgroundResource(R.drawable.camera_settings_item_unselect);
            layoutParams1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        video_view.setLayoutParams(layoutParams1);
    }
}
