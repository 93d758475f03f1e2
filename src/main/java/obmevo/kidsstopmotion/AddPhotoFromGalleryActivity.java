/*
 * Lets the user pick a JPEG from the app's photo_works folder in a three-column grid and returns
 * its absolute path to the caller as the "photoUrl" result extra, or RESULT_CANCELED from the back
 * button. Each onResume rereads the last picked position from shared preferences and starts a
 * SearchGreenBgTask. That task scans the folder newest first into its own list off the main
 * thread, then in onPostExecute swaps that list into greenBgList and creates or refreshes the
 * adapter. The adapter highlights the item at the stored position, and tapping any item moves the
 * highlight, stores its position and finishes the activity.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import obmevo.kidsstopmotion.utils.GlobalUtil;
import obmevo.kidsstopmotion.views.refresh.RefreshRecyclerView;

public class AddPhotoFromGalleryActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView gallery_model_back;
    private ProgressBar progress_loading;

    /**
     * Created on the first scan result and kept for later scans, which only notify it.
     */
    private GreenBgRecyclerViewAdapter mAdapter;
    private List<String> greenBgList;
    private RefreshRecyclerView green_photo_recycler_view;
    /**
     * A grid position rather than a path, so on the next scan it marks whichever file sorts there;
     * a newer photo shifts every older one down one place.
     */
    private int lastSelectedPhotoIndex = 0;
    private SearchGreenBgTask searchGreenBgTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo_from_gallery);

        gallery_model_back = (TextView) this.findViewById(R.id.gallery_model_back);
        gallery_model_back.setOnClickListener(this);

        progress_loading = (ProgressBar) this.findViewById(R.id.progress_loading);
        // Starts empty so getItemCount gives 0 until the first scan finishes.
        greenBgList = new ArrayList<String>();
        green_photo_recycler_view = (RefreshRecyclerView) this.findViewById(R.id.green_photo_recycler_view);
        // Pull-to-refresh is off; the list is rebuilt only by the scan started in onResume.
        green_photo_recycler_view.setRefreshEnable(false);
        GridLayoutManager manager =new GridLayoutManager(this, 3);
        green_photo_recycler_view.setLayoutManager(manager);
        green_photo_recycler_view.addItemDecoration(new PaddingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.gallery_model_grid_item_padding_left)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume because the item click handler writes this key.
        lastSelectedPhotoIndex = GlobalUtil.getIntSharedPreferences(this, "add_photo_from_gallery_index", 0);
        searchGreenBgTask = new SearchGreenBgTask();
        // A new cached thread pool per resume runs the scan apart from AsyncTask's shared serial
        // executor; doInBackground does not read the empty string argument.
        searchGreenBgTask.executeOnExecutor(Executors.newCachedThreadPool(), "");
    }

    /**
     * Runs on the background thread and adds matching paths to the list in sorted order.
     */
    private void initGreenList(List<String> list){
        try{
            //外置sd卡
            String filePath = GlobalUtil.getFilePath(this,"kidsstopmotion/photo_works/");
            // The folder path comes from GlobalUtil.getFilePath with the relative subfolder given
            // above.
            File file = new File(filePath);
            // A missing folder, or a plain file at that path, leaves the list empty and the grid
            // blank.
            if(file.exists() && file.isDirectory()){
                // listFiles returns null on an I/O error; Arrays.sort then throws a
                // NullPointerException that the catch below swallows, giving an empty list.
                File[] files = file.listFiles();
                Arrays.sort(files, new CompratorByLastModified());
                int len = files.length;
                for(int i = 0 ; i < len; i++){
                    File greenBgFile = files[i];
                    if(!greenBgFile.isDirectory()){
                        String path = greenBgFile.getAbsolutePath();
                        // The extension is the text after the last dot, lowercased, so
                        // "/x/IMG_1.JPG" gives "jpg" and is kept, while ".jpeg" or a name with no
                        // dot is skipped.
                        String fileType = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
                        if("jpg".equals(fileType)){
                            Log.i("liqy", "greenBgFile path= " + path);
                            list.add(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.gallery_model_back:
                Intent intent = new Intent();
                // Cancel carries an empty intent, so the caller gets no "photoUrl" extra.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            default:
                break;
        }
    }

    //创建ViewHolder存储的元素
    private GreenViewHolder selectItemHolder;
    class GreenViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout icon_layout;
        public ImageView app_icon;
        public GreenViewHolder(View itemView) {
            super(itemView);
            icon_layout = (RelativeLayout)itemView.findViewById(R.id.icon_layout);
            app_icon = (ImageView)itemView.findViewById(R.id.app_icon);
        }
    }

    /**
     * Orders files by descending lastModified. It compares the sign of the long difference instead
     * of casting it to int, which could overflow and flip the order. Example: times 2000 and 1000
     * give diff 1000, so it returns -1 and the 2000 file comes first.
     */
    class CompratorByLastModified implements Comparator<File> {
        public int compare(File file1, File file2) {
            long diff = file1.lastModified() - file2.lastModified();
            if (diff > 0)
                return -1;
            else if (diff == 0)
                return 0;
            else
                return 1;
        }
    }

    class GreenBgRecyclerViewAdapter extends RecyclerView.Adapter<GreenViewHolder> {
        @Override
        public GreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AddPhotoFromGalleryActivity.this).inflate(R.layout.green_bg_grid_item,null);
            return new GreenViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GreenViewHolder viewHolder, final int i) {
            // On any failure the cell falls back to a plain white image and an empty tag.
            try{
                //为数据与item建立联系
                Glide.with(AddPhotoFromGalleryActivity.this).load(greenBgList.get(i)).placeholder(R.color.white).error(R.color.white).into(viewHolder.app_icon);
            } catch (Exception e) {
                viewHolder.app_icon.setTag("");
                viewHolder.app_icon.setImageResource(R.color.white);
                e.printStackTrace();
            }
            // Remembers the holder drawn as selected so a later tap can reset its background.
            if(lastSelectedPhotoIndex == i){
                selectItemHolder = viewHolder;
                viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_focus_bg_selector);
            } else {
                viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_bg_selector);
            }
            viewHolder.app_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectItemHolder != null){
                        selectItemHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_bg_selector);
                    }
                    viewHolder.icon_layout.setBackgroundResource(R.drawable.manage_green_bg_item_focus_bg_selector);

                    // Saved before finishing so the next visit highlights the same position.
                    GlobalUtil.setIntSharedPreferences(AddPhotoFromGalleryActivity.this, "add_photo_from_gallery_index", i);
                    String greenFileUrl = greenBgList.get(i);

                    Intent intent = new Intent();
                    intent.putExtra("photoUrl", greenFileUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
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
     * Scans in the background; its String result is always null and unused.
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
            // The first result attaches a new adapter; later resumes reuse it and only notify it
            // of the new list.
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
     * Spacing for the three-column grid: positions 0 to 2, the first row, get the full space
     * above, and every item gets half of it below. Example: a space of 15 px gives 15 on top of
     * the first row and (int) 7.5 = 7 below each item.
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
