/*
 * Lets the user pick a green-screen background JPEG in a three-column grid and returns its
 * absolute path to the caller as the "greenFileUrl" result extra, or RESULT_CANCELED from the back
 * button. The folder scanned depends on the API level: green_store on Android M and later,
 * green_store480 before. Each onResume rereads the last picked position and runs a
 * SearchGreenBgTask, which scans the folder sorted by name off the main thread, then swaps the
 * result into greenBgList and creates or refreshes the adapter. A tap moves the highlight, logs a
 * StatService event, stores the position and finishes.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.views.refresh.RefreshRecyclerView;

public class GreenConvertPhotoSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView gallery_model_back;
    private ProgressBar progress_loading;

    /**
     * Created on the first scan result and reused afterwards, when it is only notified.
     */
    private GreenBgRecyclerViewAdapter mAdapter;
    private List<String> greenBgList;
    private RefreshRecyclerView green_photo_recycler_view;
    /**
     * A grid position, not a path, so it marks whichever file sorts at that place on the next
     * scan.
     */
    private int lastSelectedPhotoIndex = 0;
    private SearchGreenBgTask searchGreenBgTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_green_convert_photo_select);
        gallery_model_back = (TextView) this.findViewById(R.id.gallery_model_back);
        gallery_model_back.setOnClickListener(this);

        progress_loading = (ProgressBar) this.findViewById(R.id.progress_loading);
        // Empty until the first scan finishes, so the grid shows no items.
        greenBgList = new ArrayList<String>();
        green_photo_recycler_view = (RefreshRecyclerView) this.findViewById(R.id.green_photo_recycler_view);
        // Pull-to-refresh is off; only onResume starts a rescan.
        green_photo_recycler_view.setRefreshEnable(false);
        GridLayoutManager manager =new GridLayoutManager(this, 3);
        green_photo_recycler_view.setLayoutManager(manager);
        green_photo_recycler_view.addItemDecoration(new PaddingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.gallery_model_grid_item_padding_left)));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on each resume because the item click handler writes this key.
        lastSelectedPhotoIndex = GlobalUtil.getIntSharedPreferences(this, "gallery_setting_green_bg_index", 0);
        searchGreenBgTask = new SearchGreenBgTask();
        // Each resume gets a new cached thread pool, apart from AsyncTask's shared serial
        // executor; doInBackground ignores the empty string argument.
        searchGreenBgTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
    }

    private void initGreenList(List<String> list){
        try{
            //外置sd卡
            String filePath = "";
            // Android M and later read green_store, older versions read green_store480; both paths
            // go through GlobalUtil.getFilePath.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                filePath = GlobalUtil.getFilePath(this,"kidsstopmotion/green_store/");
            }else {
                filePath = GlobalUtil.getFilePath(this,"kidsstopmotion/green_store480/");
            }
            File file = new File(filePath);
            // A missing folder leaves the list empty and the grid blank.
            if(file.exists() && file.isDirectory()){
                // listFiles gives null on an I/O error, and the NullPointerException from sorting
                // it is swallowed by the catch below.
                File[] files = file.listFiles();
                // Directories sort before files. Within each kind, names sort ascending and
                // case-sensitively, so every uppercase letter sorts before any lowercase one.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.isDirectory() && o2.isFile())
                            return -1;
                        if (o1.isFile() && o2.isDirectory())
                            return 1;
                        // Negating o2.compareTo(o1) gives the same sign as o1.compareTo(o2).
                        // Example: comparing "a.jpg" with "b.jpg" gives 'b' - 'a' = 1, negated to
                        // -1, so "a.jpg" comes first.
                        return o2.getName().compareTo(o1.getName()) * -1;
                    }
                });
                int len = files.length;
                for(int i = 0 ; i < len; i++){
                    File greenBgFile = files[i];
                    if(!greenBgFile.isDirectory()){
                        String path = greenBgFile.getAbsolutePath();
                        // The text after the last dot, lowercased: "BG1.JPG" passes as "jpg",
                        // while ".png", ".jpeg" and names with no dot are skipped.
                        String fileType = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
                        if("jpg".equals(fileType)){
                            Log.i("liqy", "greenBgFile path= " + path);
                            list.add(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan; paths already added are kept.
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.gallery_model_back:
                Intent intent = new Intent();
                // Cancel returns an empty intent with no "greenFileUrl" extra.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////绿幕桌面////////////////////////////////////
    //创建ViewHolder存储的元素
    private GreenViewHolder selectItemHolder;
    /**
     * Holds the cell layout whose background shows the highlight, and the image view that takes
     * taps.
     */
    class GreenViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout icon_layout;
        public ImageView app_icon;
        public GreenViewHolder(View itemView) {
            super(itemView);
            icon_layout = (RelativeLayout)itemView.findViewById(R.id.icon_layout);
            app_icon = (ImageView)itemView.findViewById(R.id.app_icon);
        }
    }

    class GreenBgRecyclerViewAdapter extends RecyclerView.Adapter<GreenViewHolder> {
        @Override
        public GreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(GreenConvertPhotoSelectActivity.this).inflate(R.layout.green_bg_grid_item,null);
            return new GreenViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GreenViewHolder viewHolder, final int i) {
            // On any failure the cell shows plain white with an empty tag.
            try{
                //为数据与item建立联系
                Glide.with(GreenConvertPhotoSelectActivity.this).load(greenBgList.get(i)).placeholder(R.color.white).error(R.color.white).into(viewHolder.app_icon);
            } catch (Exception e) {
                viewHolder.app_icon.setTag("");
                viewHolder.app_icon.setImageResource(R.color.white);
                e.printStackTrace();
            }
            // The holder bound as selected is remembered so a later tap can reset its background.
            if(lastSelectedPhotoIndex == i){
                selectItemHolder = viewHolder;
                viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_focus_bg_selector);
            } else {
                viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_bg_selector);
            }
            viewHolder.app_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old highlight is cleared before the tapped cell is marked.
                    if(selectItemHolder != null){
                        selectItemHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_bg_selector);
                    }
                    viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_focus_bg_selector);

                    // Logs the pick as a StatService event, with its label taken from a string
                    // resource.
                    StatService.onEvent(GreenConvertPhotoSelectActivity.this, "video_green_bg_select", GreenConvertPhotoSelectActivity.this.getString(R.string.video_green_bg_select));
                    // Stored before finishing so the next visit highlights this position again.
                    GlobalUtil.setIntSharedPreferences(GreenConvertPhotoSelectActivity.this, "gallery_setting_green_bg_index", i);

                    String greenFileUrl = greenBgList.get(i);
                    Intent intent = new Intent();
                    intent.putExtra("greenFileUrl", greenFileUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives 0 items.
            if(greenBgList != null && greenBgList.size() > 0){
                return greenBgList.size();
            }else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

    /**
     * Background scan whose String result is always null.
     */
    private class SearchGreenBgTask extends AsyncTask<String, Void, String> {
        // Filled off the main thread and shown in onPostExecute, so the list the grid reads
        // changes on the main thread only.
        private final List<String> scanList = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... urls) {
            initGreenList(scanList);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            greenBgList = scanList;
            // The first result attaches a new adapter; later resumes reuse it and only notify it.
            if(mAdapter == null ){
                mAdapter = new GreenBgRecyclerViewAdapter();
                green_photo_recycler_view.setAdapter(mAdapter);
            }else {
                mAdapter.notifyDataSetChanged();
            }

            // Hidden after the first scan and not shown again on later resumes.
            progress_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Positions 0 to 2, the first row of three, get the full space above. Every item gets half of
     * it below, truncated, so 15 px gives 15 on top and 7 below.
     */
    class PaddingItemDecoration extends RecyclerView.ItemDecoration{
        private int mSpace;
        public PaddingItemDecoration(int space) {
            mSpace = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if(parent.getChildPosition(view) <= 2){
                outRect.top = mSpace;
            }
            outRect.bottom = (int)(mSpace * 0.5d);
        }

    }
}
