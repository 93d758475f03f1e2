package obmevo.kidsstopmotion.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Makes video thumbnails off the main thread and keeps them in a memory cache.
 */
public class VideoThumbLoader {

    private LruCache<String, Bitmap> lruCache;

    public VideoThumbLoader() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Shows the thumbnail of the video at path, if the view's tag is still that path when it is
     * ready (the gallery recycles its cells).
     */
    public void showThumbByAsyncTask(String path, ImageView imgView) {
        Bitmap bitmap = lruCache.get(path);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            new ThumbTask(imgView, path).execute();
        }
    }

    private class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imgView;
        private String path;

        ThumbTask(ImageView imgView, String path) {
            this.imgView = imgView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                lruCache.put(path, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && path.equals(imgView.getTag())) {
                imgView.setImageBitmap(bitmap);
            }
        }
    }
}
