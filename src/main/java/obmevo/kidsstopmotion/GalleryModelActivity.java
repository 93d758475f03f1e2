/*
 * Shows a three-column grid of the app's saved videos, photos and GIFs, newest first. It also lets
 * the user open, rename or delete each one. Each time the activity resumes, a background task
 * scans the video and photo work folders and attaches display names from the database. It then
 * hands the list to the grid adapter on the main thread. A long press on a tile makes it the
 * single selected tile held in longChooseViewHolder. Its name becomes editable and is saved after
 * two seconds without typing, and pressing its icon again opens the delete dialog. Any other click
 * or touch clears the selection first.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import obmevo.kidsstopmotion.sqliteUtil.DataBaseUtil;
import obmevo.kidsstopmotion.sqliteUtil.GalleryFileEntity;
import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.utils.VideoThumbLoader;
import obmevo.kidsstopmotion.views.refresh.RefreshRecyclerView;

public class GalleryModelActivity extends AppCompatActivity implements View.OnClickListener{
    private RelativeLayout gallery_delete_cover;
    private RelativeLayout gallery_delete_layout;
    private TextView no_record;
    private SearchVideoTask searchVideoTask;
    private ProgressBar progress_loading;
    private VideoThumbLoader mVideoThumbLoader;
    private List<VideoInfo> pVideoList = null;
    private VideoGridViewAdapter mAdapter;
    private RefreshRecyclerView mContentList;
    private TextView gallery_delete_button_cancel, gallery_delete_button_ok, gallery_delete_tips;
    /**
     * Column count for the grid layout; PaddingItemDecoration also uses it to tell which tiles sit
     * in the first row.
     */
    private final int itemInRow = 3;

    //长按当前所选item
    private GalleryViewHolder longChooseViewHolder = null;
    /**
     * Time of the last text change in the selected tile's name field; delayRun compares against it
     * to act only once typing has paused.
     */
    private long millEditInput = 0;
    private Handler editTextHandler = new Handler();
    /**
     * Debounced rename: afterTextChanged re-posts this runnable two seconds out on every
     * keystroke, so it normally runs once after the last one. The elapsed-time check drops any run
     * that fires less than 2000 ms after a newer edit.
     */
    private Runnable delayRun=new Runnable() {

        @Override
        public void run() {
            if(System.currentTimeMillis() - millEditInput < 2000){
                return;
            }
            // Text set during binding also triggers the watcher, so a run can arrive with no tile
            // selected; in that case nothing is stored.
            if (longChooseViewHolder == null)
                return;
            String showName = longChooseViewHolder.app_text.getText().toString();
            // The index tag is the adapter position recorded at long-press time, so the name is
            // written to that list entry.
            int index = Integer.valueOf(longChooseViewHolder.app_text.getTag(R.id.tag_gallery_id_index).toString());
            pVideoList.get(index).setShowName(showName);
            String realName = pVideoList.get(index).getDisplayName();
            // The database row is keyed by the file's base name, not by the shown name, so a
            // rename never changes which file the record belongs to.
            DataBaseUtil.updateGalleryFileDataByRealName(new GalleryFileEntity(realName, showName), realName);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window keeps the screen on from the moment the
        // activity's window is created.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_model);

        gallery_delete_cover = (RelativeLayout) findViewById(R.id.gallery_delete_cover);
        gallery_delete_layout = (RelativeLayout) findViewById(R.id.gallery_delete_layout);

        no_record = (TextView) findViewById(R.id.no_record);

        gallery_delete_button_cancel = (TextView) findViewById(R.id.gallery_delete_button_cancel);
        gallery_delete_button_ok = (TextView) findViewById(R.id.gallery_delete_button_ok);
        gallery_delete_tips = (TextView) findViewById(R.id.gallery_delete_tips);

        findViewById(R.id.main_root).setOnClickListener(this);
        findViewById(R.id.gallery_model_back).setOnClickListener(this);
        findViewById(R.id.go_system_folder).setOnClickListener(this);
        findViewById(R.id.go_video_model).setOnClickListener(this);
        findViewById(R.id.go_photo_model).setOnClickListener(this);

        gallery_delete_cover.setOnClickListener(this);
        gallery_delete_button_cancel.setOnClickListener(this);
        gallery_delete_button_ok.setOnClickListener(this);

        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
        // The spinner stays visible until SearchVideoTask.onPostExecute hides it.
        progress_loading.setVisibility(View.VISIBLE);

        pVideoList = new ArrayList<>();
        mContentList = (RefreshRecyclerView) findViewById(R.id.content_list);
        //不支持下拉刷新
        mContentList.setRefreshEnable(false);
        GridLayoutManager layoutManager = new GridLayoutManager(this, itemInRow);
        mContentList.setLayoutManager(layoutManager);
        // The left-padding dimension is used as the vertical gap between grid rows.
        PaddingItemDecoration decoration = new PaddingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.gallery_model_grid_item_padding_left));
        mContentList.addItemDecoration(decoration);

        final RelativeLayout guide_layout = (RelativeLayout) findViewById(R.id.guide_layout);
        // The guide overlay appears only until it is tapped once; the tap stores the flag so later
        // launches skip it.
        if(!GlobalUtil.getBooleanSharedPreferences(this, "gallery_manage_preview", false)) {
            guide_layout.setVisibility(View.VISIBLE);
            guide_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtil.setBooleanSharedPreferences(GalleryModelActivity.this, "gallery_manage_preview", true);
                    guide_layout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Scans both work folders and appends one VideoInfo per regular file to the given list, newest
     * first. It runs on the SearchVideoTask background thread. Any exception is logged and
     * swallowed, so the list may hold only the entries added before the failure.
     */
    private void addFileToList(List<VideoInfo> list){
        try{
            String dirVideo = GlobalUtil.getFilePath(this, "kidsstopmotion/video_works/");
            String dirPhoto = GlobalUtil.getFilePath(this, "kidsstopmotion/photo_works/");

            // Empty arrays stand in for a folder that is missing or is not a directory, so the
            // merge below still works with one folder or none.
            File[] videofiles = new File[0];
            File[] photofiles = new File[0];
            File dirFile = new File(dirVideo);
            if (dirFile.isDirectory()) {
                videofiles = dirFile.listFiles();
            }
            dirFile = new File(dirPhoto);
            if (dirFile.isDirectory()) {
                photofiles = dirFile.listFiles();
            }
            // Copies the video files and then appends the photo files behind them, giving one
            // array sorted together below.
            File[] files = Arrays.copyOf(videofiles, videofiles.length + photofiles.length);
            System.arraycopy(photofiles, 0 , files, videofiles.length, photofiles.length);

            CompratorByLastModified comparator = new CompratorByLastModified();
            // Sorting the merged array interleaves videos and photos by modification time rather
            // than keeping them grouped by folder.
            Arrays.sort(files, comparator);
            for (int i = 0, total = files.length; i < total; ++i) {
                if (files[i].isDirectory())
                    continue;
                String file_path = files[i].getAbsolutePath();
                // The extension is everything after the last dot. For
                // ".../video_works/1500000000000.mp4", start is the index after the dot, giving
                // extension "mp4" and displayName "1500000000000", the text between the last slash
                // and the dot.
                int start = file_path.lastIndexOf(".");
                start++;
                int end = file_path.length();
                String extension = file_path.substring(start, end);
                String displayName = file_path.substring(file_path.lastIndexOf("/")+1, start - 1);

                VideoInfo videoInfo = new VideoInfo(file_path, displayName, extension);
                list.add(videoInfo);
                Log.i("kidsdev", videoInfo.toString());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders files by lastModified descending, newest first. It returns the sign of the difference
     * instead of casting the long difference to int, so large time gaps cannot overflow and flip
     * the order.
     */
    class CompratorByLastModified implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            long diff = f1.lastModified() - f2.lastModified();
            if (diff > 0)
                return -1;
            else if (diff == 0)
                return 0;
            else {
                return 1;
            }
        }
    }

    /**
     * Clears the long-press selection, if any: it restores the normal background, sets the
     * long-click tag to 0, hides the delete badge and makes the name read-only again. It is called
     * before a new selection is made and after nearly every click or touch.
     */
    private void unChooseViewHolder(){
        if(longChooseViewHolder != null) {
            longChooseViewHolder.icon_layout.setBackgroundResource(R.drawable.manage_gallery_grid_item_bg_selector);
            longChooseViewHolder.app_text.setTag(R.id.tag_gallery_long_click, 0);
            longChooseViewHolder.icon_delete.setVisibility(View.INVISIBLE);
            longChooseViewHolder.app_text.setInputType(InputType.TYPE_NULL);
            longChooseViewHolder.app_text.setCursorVisible(false);
            longChooseViewHolder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("kidsdev", "GalleryModelActivity onResume");

        // A fresh thumbnail loader and scan task are created on every resume, so returning from an
        // editor or viewer rescans the folders and shows new or changed files.
        mVideoThumbLoader = new VideoThumbLoader();

        searchVideoTask = new SearchVideoTask();
        // The empty string argument is ignored by doInBackground; only the executor matters here.
        searchVideoTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //如果线程仍然在运行，则取消线程
        if (searchVideoTask != null && searchVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.e("kidsdev", "GalleryModelActivity searchWeixinVideoTask cancel, " + searchVideoTask.cancel(true));
            searchVideoTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch falls through to unChooseViewHolder after the switch, so any click routed
        // here also clears the current long-press selection.
        switch (v.getId()) {
            case R.id.gallery_model_back:
                finish();
                break;
            case R.id.go_video_model:
                Intent intent_video = new Intent(this, VideoModelActivity.class);
                startActivity(intent_video);
                break;
            case R.id.go_photo_model:
                Intent intent_photo = new Intent(this, PhotoModelActivity.class);
                startActivity(intent_photo);
                break;
            case R.id.gallery_delete_button_cancel:
            // Tapping the dim cover behind the dialog dismisses the delete confirmation the same
            // way Cancel does.
            case R.id.gallery_delete_cover:
                gallery_delete_cover.setVisibility(View.GONE);
                gallery_delete_layout.setVisibility(View.GONE);
                break;
            case R.id.gallery_delete_button_ok:
                // Deletion needs a selected tile that carries its list index tag; otherwise the OK
                // button does nothing apart from clearing the selection below.
                if (longChooseViewHolder != null && longChooseViewHolder.app_text.getTag(R.id.tag_gallery_id_index) != null) {
                    boolean isDeleteSuccess = false;
                    try {
                        StatService.onEvent(this, "manage_delete_video_item", getString(R.string.manage_delete_video_item));

                        int index = Integer.valueOf(longChooseViewHolder.app_text.getTag(R.id.tag_gallery_id_index).toString());
                        // Anything that is not a jpg may have an audio working folder named after
                        // the file's base name, which is removed first.
                        if (!pVideoList.get(index).getMimeType().toLowerCase().equals("jpg")) {
                            String videoPath = pVideoList.get(index).getPath();
                            int start = videoPath.lastIndexOf(".");
                            String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, start);
                            String audioDirName = GlobalUtil.getFilePath(this, "kidsstopmotion/edit_audio_works/" + fileName + "/");
                            File file = new File(audioDirName);
                            if (file.isDirectory())
                                GlobalUtil.deleteAll(file);
                            // The folder itself is deleted after its contents, since File.delete
                            // only removes an empty directory.
                            file.delete();
                        }

                        //去除系统多余的相册内容
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            // A copy with the same file name under the shared DCIM folder is
                            // removed too, when external storage is mounted.
                            String dirVideo = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";

                            String videoPath = pVideoList.get(index).getPath();
                            String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());

                            File file = new File(dirVideo + fileName);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                        }

                        //去除app目录里的文件
                        File file = new File(pVideoList.get(index).getPath());
                        if (file.exists() && file.isFile()) {
                            // Only the result of deleting the app's own file decides whether the
                            // toast reports success; failures of the steps above do not change it.
                            isDeleteSuccess = file.delete();
                        }
                        DataBaseUtil.deleteGalleryFileDataByRealName(pVideoList.get(index).getDisplayName());

                        // Removing the entry shifts the indices of every later item.
                        // notifyDataSetChanged rebinds all tiles, so their positions and index
                        // tags are refreshed.
                        pVideoList.remove(index);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after success and after a caught exception alike, so the dialog
                        // always closes and the empty-state view always matches the current list
                        // size.
                        Toast.makeText(GalleryModelActivity.this, isDeleteSuccess ? R.string.delete_success : R.string.delete_fail, Toast.LENGTH_SHORT).show();
                        gallery_delete_cover.setVisibility(View.GONE);
                        gallery_delete_layout.setVisibility(View.GONE);
                        if (pVideoList.size() == 0) {
                            mContentList.setVisibility(View.GONE);
                            no_record.setVisibility(View.VISIBLE);
                        } else {
                            mContentList.setVisibility(View.VISIBLE);
                            no_record.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.go_system_folder:
                // On API 26 and above, the document picker is opened with its initial location set
                // to the primary storage DCIM folder. Older versions get a GET_CONTENT intent
                // pointing at a file Uri for that folder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:DCIM");
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    startActivityForResult(intent, 1);
                } else {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        String dirVideo = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
                        File file = new File(dirVideo);
                        // The DCIM folder is created if absent so the file Uri handed to the
                        // picker points at an existing directory.
                        if (!file.exists())
                            file.mkdirs();

                        Intent watchIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        Uri photoUri = Uri.fromFile(file);
                        watchIntent.setDataAndType(photoUri, "*/*");
                        watchIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        watchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(watchIntent);
                    }
                }
                break;
            default:
                break;
        }
        unChooseViewHolder();
    }

    /**
     * One gallery entry. mimeType holds the lowercase-compared file extension ("jpg", "mp4" or
     * "gif" are handled), not a MIME string. displayName is the file name without its extension
     * and serves as the database key. showName stays null until set from the database, a
     * timestamp, or a rename.
     */
    class VideoInfo {
        private String path;
        private String displayName;
        private String mimeType;
        private String showName;

        public VideoInfo(String path, String displayName, String mimeType) {
            this.path = path;
            this.displayName = displayName;
            this.mimeType = mimeType;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        @Override
        public String toString() {
            return "path=" + path + ", displayName=" + displayName + ", mimeType=" + mimeType;
        }
    }

    /**
     * Builds the gallery list on a pool thread and publishes it to the activity when done.
     */
    private class SearchVideoTask extends AsyncTask<String, Void, String> {
        // Filled off the main thread and shown in onPostExecute, so the list the grid reads
        // changes on the main thread only.
        private final List<VideoInfo> scanList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // Collected into the task's own list so pVideoList, which the grid reads, is not
            // touched while the scan runs.
            addFileToList(scanList);

            // All stored names are loaded once as a map keyed by real name, avoiding a query per
            // file.
            HashMap<String, GalleryFileEntity> dataMap = DataBaseUtil.getAllGalleryFileMap();

            int total = scanList.size();
            // The second bound repeats the size check on the live list as an extra guard against
            // going past its end.
            for(int i = 0; i < total && i < scanList.size(); ++i) {
                String realName = scanList.get(i).getDisplayName();
                if(dataMap.get(realName) != null) {
                    scanList.get(i).setShowName(dataMap.get(realName).getShowName());
                } else { //数据库中没有保存名称时，纯数字文件名按时间戳格式化后存进showName
                    try {
                        // A name made only of digits is treated as epoch milliseconds and
                        // formatted in the device time zone. A value that cannot be parsed as a
                        // long throws and is caught, leaving showName unset so the tile shows the
                        // raw name.
                        if (Pattern.compile("[0-9]*").matcher(realName).matches()) {
                            Date date = new Date();
                            date.setTime(Long.parseLong(realName));
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            scanList.get(i).setShowName(simpleDateFormat.format(date));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Swapping in the scanned list here keeps every change to pVideoList on the main
            // thread.
            pVideoList = scanList;
            // The adapter is created and attached on the first scan only; later scans just notify
            // it, since it reads pVideoList directly.
            if(mAdapter == null) {
                mAdapter = new VideoGridViewAdapter();
                mContentList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            progress_loading.setVisibility(View.GONE);
            // An empty scan hides the grid and shows the no-record text instead.
            if(pVideoList.size() == 0) {
                mContentList.setVisibility(View.GONE);
                no_record.setVisibility(View.VISIBLE);
            } else {
                mContentList.setVisibility(View.VISIBLE);
                no_record.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid adapter reading pVideoList directly; each bind also wires the tile's click, long-press,
     * touch and text-change handlers for the selection and rename behaviour.
     */
    class VideoGridViewAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        public VideoGridViewAdapter() {
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // A null or empty list both give a count of zero.
            if (null != pVideoList && pVideoList.size() > 0) {
                count = pVideoList.size();
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied and the grid manager supplies its defaults.
            View itemView = LayoutInflater.from(GalleryModelActivity.this).inflate(R.layout.manage_gallery_grid_item, null);
            return new GalleryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final GalleryViewHolder viewHolder, final int position) {

            try {
                // The extension picks the badge and how the preview loads: Glide for jpg, the
                // video thumbnail loader for mp4, and Glide in GIF mode with the source cached on
                // disk for gif. Other extensions leave the icon and badge as they were.
                if (pVideoList.get(position).getMimeType().toLowerCase().equals("jpg")) {
                    viewHolder.icon_type.setImageResource(R.drawable.gallery_model_sign_photo);
                    viewHolder.app_icon.setTag(null);
                    Glide.with(GalleryModelActivity.this)
                            .load(pVideoList.get(position).getPath())
                            .placeholder(R.color.white)
                            .error(R.color.white)
                            .into(viewHolder.app_icon);
                } else if (pVideoList.get(position).getMimeType().toLowerCase().equals("mp4")) {
                    viewHolder.icon_type.setImageResource(R.drawable.gallery_model_sign_video);
                    // The mp4 path goes into the icon's tag, while jpg and gif clear it; the path
                    // is passed to showThumbByAsyncTask together with the view.
                    viewHolder.app_icon.setTag(pVideoList.get(position).getPath());
                    mVideoThumbLoader.showThumbByAsyncTask(pVideoList.get(position).getPath(), viewHolder.app_icon);
                } else if(pVideoList.get(position).getMimeType().toLowerCase().equals("gif")){
                    viewHolder.icon_type.setImageResource(R.drawable.gallery_model_sign_gif);
                    viewHolder.app_icon.setTag(null);
                    Glide.with(GalleryModelActivity.this)
                            .load(pVideoList.get(position).getPath()).asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.color.white)
                            .error(R.color.white)
                            .into(viewHolder.app_icon);
                }

                // Falls back to the file's base name when no show name exists.
                if (GlobalUtil.isEmpty(pVideoList.get(position).getShowName()))
                    viewHolder.app_text.setText(pVideoList.get(position).getDisplayName());
                else
                    viewHolder.app_text.setText(pVideoList.get(position).getShowName());
                // The name field is read-only by default and becomes editable only after a long
                // press on this tile.
                viewHolder.app_text.setInputType(InputType.TYPE_NULL);
                viewHolder.app_text.setCursorVisible(false);
            } catch (Exception e){
                viewHolder.app_icon.setTag("");
                viewHolder.app_icon.setImageResource(R.color.white);
                e.printStackTrace();
            }

            viewHolder.app_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("kidsdev", "app_icon onClick");

                    //如果已经处于长按选中的状态，需要先取消选中的item
                    if(longChooseViewHolder != null) {
                        // A tile that has never been long-pressed has no long-click tag, so the
                        // press just clears the other tile's selection.
                        if (viewHolder.app_text.getTag(R.id.tag_gallery_long_click) == null) {
                            unChooseViewHolder();
                            return;
                        }
                        int state = Integer.valueOf(viewHolder.app_text.getTag(R.id.tag_gallery_long_click).toString());

                        //如果点击的是当前有弹出删除选项的icon，则点击icon代表要删除
                        if(state == 1) {
                            String typeName = getResources().getString(R.string.video);
                            if(pVideoList.get(position).getMimeType().toLowerCase().equals("jpg")){
                                typeName = getResources().getString(R.string.photo);
                            }
                            String res = getResources().getString(R.string.confirm_delete_gallery_tips);
                            res = String.format(res, typeName);
                            gallery_delete_tips.setText(res);

                            gallery_delete_cover.setVisibility(View.VISIBLE);
                            gallery_delete_layout.setVisibility(View.VISIBLE);
                        } else {
                            unChooseViewHolder();
                        }
                        return;
                    }

                    // With no selection, the press opens the viewer matching the extension; the
                    // mp4 editor also receives the base name.
                    if (pVideoList.get(position).getMimeType().toLowerCase().equals("jpg")) {
                        Intent intent = new Intent(GalleryModelActivity.this, GalleryJpegViewActivity.class);
                        intent.putExtra("filePath", pVideoList.get(position).getPath());
                        startActivity(intent);
                    } else if (pVideoList.get(position).getMimeType().toLowerCase().equals("mp4")) {
                        StatService.onEvent(GalleryModelActivity.this, "manage_open_video_edit", getString(R.string.manage_open_video_edit));
                        Intent intent = new Intent(GalleryModelActivity.this, GalleryEditActivity.class);
                        intent.putExtra("filePath", pVideoList.get(position).getPath());
                        intent.putExtra("fileName", pVideoList.get(position).getDisplayName());
                        startActivity(intent);
                    } else if(pVideoList.get(position).getMimeType().toLowerCase().equals("gif")){
                        Intent intent = new Intent(GalleryModelActivity.this, GalleryGifViewActivity.class);
                        intent.putExtra("filePath", pVideoList.get(position).getPath());
                        startActivity(intent);
                    }
                }
            });
            viewHolder.app_icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.i("kidsdev", "app_icon onLongClick");

                    // Only one tile can be selected at a time, so the previous one is reset before
                    // this one is marked.
                    unChooseViewHolder();
                    viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_gallery_grid_item_focus_bg_selector);
                    viewHolder.icon_delete.setVisibility(View.VISIBLE);
                    viewHolder.icon_delete.setAlpha(0.7f);

                    // The bind-time position is stored as the index that delete and rename later
                    // use with pVideoList.
                    viewHolder.app_text.setTag(R.id.tag_gallery_id_index, position);
                    viewHolder.app_text.setTag(R.id.tag_gallery_long_click, 1);
                    viewHolder.app_text.setInputType(InputType.TYPE_CLASS_TEXT);   //允许appText点击编辑
                    viewHolder.app_text.setCursorVisible(true);  //显示光标
                    viewHolder.app_text.requestFocus();
                    longChooseViewHolder = viewHolder;
                    return true;
                }
            });

            viewHolder.app_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("kidsdev", "app_text onClick");
                    // On the selected tile, clicks go to the edit field normally; on any other
                    // tile they just clear the selection.
                    if(viewHolder.app_text.getTag(R.id.tag_gallery_long_click) != null && Integer.valueOf(viewHolder.app_text.getTag(R.id.tag_gallery_long_click).toString()) == 1)
                        return;
                    unChooseViewHolder();
                }
            });
            // A long press on the name selects the tile exactly as a long press on its icon does.
            viewHolder.app_text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.i("kidsdev", "app_text onLongClick");

                    unChooseViewHolder();
                    viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_gallery_grid_item_focus_bg_selector);
                    viewHolder.icon_delete.setVisibility(View.VISIBLE);
                    viewHolder.icon_delete.setAlpha(0.7f);

                    viewHolder.app_text.setTag(R.id.tag_gallery_id_index, position);
                    viewHolder.app_text.setTag(R.id.tag_gallery_long_click, 1);
                    viewHolder.app_text.setInputType(InputType.TYPE_CLASS_TEXT);   //允许appText点击编辑
                    viewHolder.app_text.setCursorVisible(true);  //显示光标
                    viewHolder.app_text.requestFocus();
                    longChooseViewHolder = viewHolder;
                    return true;
                }
            });
            viewHolder.app_text.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i("kidsdev", "app_text onTouch");

                    // Returning false in both cases leaves the touch to the EditText's own
                    // handling, so focus and cursor placement keep working.
                    if(viewHolder.app_text.getTag(R.id.tag_gallery_long_click) != null && Integer.valueOf(viewHolder.app_text.getTag(R.id.tag_gallery_long_click).toString()) == 1)
                        return false;
                    unChooseViewHolder();
                    return false;
                }
            });
            viewHolder.app_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Every text change records its time and restarts the two-second timer for
                    // delayRun, so the rename is stored only after typing pauses.
                    millEditInput = System.currentTimeMillis();
                    if(delayRun != null){
                        editTextHandler.removeCallbacks(delayRun);
                    }
                    editTextHandler.postDelayed(delayRun , 2000);
                }
            });
        }

    }

    /**
     * Holds one tile's views; touching anywhere on the tile root clears the current selection
     * without consuming the event.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout icon_layout;
        public ImageView app_icon;
        public ImageView icon_type;
        public ImageView icon_delete;
        public EditText app_text;

        public GalleryViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i("kidsdev", "itemView onTouch");

                    unChooseViewHolder();
                    return false;
                }
            });
            icon_layout = (RelativeLayout) itemView.findViewById(R.id.icon_layout);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            icon_type = (ImageView) itemView.findViewById(R.id.icon_type);
            // The type badge is drawn at 70% opacity on every tile.
            icon_type.setAlpha(0.7f);
            icon_delete = (ImageView) itemView.findViewById(R.id.icon_delete);
            app_text = (EditText) itemView.findViewById(R.id.app_text);

        }

    }

    /**
     * Adds mSpace above the first-row tiles and below every tile. With three columns, positions 0,
     * 1 and 2 satisfy position <= 2 and get the top gap, so rows are separated by exactly one gap
     * and the grid has the same margin at the top.
     */
    class PaddingItemDecoration extends RecyclerView.ItemDecoration {
        private int mSpace;
        public PaddingItemDecoration(int mSpace) {
            this.mSpace = mSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if(parent.getChildPosition(view) <= itemInRow-1) {
                outRect.top = mSpace;
            }
            outRect.bottom = mSpace;

        }

    }
}
