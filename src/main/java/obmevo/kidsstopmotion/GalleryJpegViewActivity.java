/*
 * Shows one JPEG scaled with fitCenter, loading the path passed in the "filePath" intent extra,
 * and offers three buttons: open the video mode screen, open the photo mode screen, or go back.
 * The first two start their activity and finish this one, so going back from them skips this
 * screen.
 */
package obmevo.kidsstopmotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class GalleryJpegViewActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView go_video_model ;
    private TextView go_photo_model ;
    private TextView gallery_model_back ;
    private ImageView show_jpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake while the photo is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_jpeg_view);
        go_video_model = (TextView) this.findViewById(R.id.go_video_model);
        go_photo_model = (TextView) this.findViewById(R.id.go_photo_model);
        gallery_model_back = (TextView) this.findViewById(R.id.gallery_model_back);
        show_jpeg = (ImageView)findViewById(R.id.show_jpeg);
        gallery_model_back.setOnClickListener(this);
        go_video_model.setOnClickListener(this);
        go_photo_model.setOnClickListener(this);
        String filePath = getIntent().getStringExtra("filePath");
        // The white placeholder and error image make a missing or unreadable file show as a blank
        // white area.
        Glide.with(this).load(filePath).fitCenter().placeholder(R.color.white).error(R.color.white).into(show_jpeg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.go_video_model:
                Intent videoModelInten = new Intent(GalleryJpegViewActivity.this, VideoModelActivity.class);
                startActivity(videoModelInten);
                finish();
                break;
            case R.id.go_photo_model:
                Intent modelIntent = new Intent(GalleryJpegViewActivity.this, PhotoModelActivity.class);
                startActivity(modelIntent);
                finish();
                break;
            // Back only finishes; no result is set.
            case R.id.gallery_model_back:
                finish();
        }
    }
}
