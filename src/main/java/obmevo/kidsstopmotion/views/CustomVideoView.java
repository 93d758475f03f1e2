/*
 * A VideoView that, while the full-screen flag is set, takes exactly the size offered by its
 * parent's measure specs instead of using VideoView's own video-size-based measuring.
 */
package obmevo.kidsstopmotion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 *
 * 全屏时按给定尺寸测量的视频播放控件。
 *
 */
public class CustomVideoView extends VideoView {

    private boolean isFullScreen;

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Only stores the flag. The new size applies at the next measure pass, so the caller must
     * trigger a layout.
     */
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(isFullScreen){
            // getSize ignores the spec mode, so an AT_MOST spec of 1080x1920 still measures to
            // exactly 1080x1920.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
