/*
 * Draws a rule-of-thirds grid over its area: two vertical and two horizontal lines in translucent
 * white, one dp thick, measured from the view's current size on each draw.
 */
package obmevo.kidsstopmotion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 相机预览上的九宫格辅助线。
 */
public class CameraGridView extends View {

    private final Paint mPaint = new Paint();

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 160 out of 255 leaves the preview under the lines visible.
        mPaint.setColor(Color.argb(160, 255, 255, 255));
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        for (int i = 1; i < 3; i++) {
            // For a 300 by 600 view, i = 1 and 2 give vertical lines at x = 100 and 200 and
            // horizontal lines at y = 200 and 400.
            canvas.drawLine(w * i / 3, 0, w * i / 3, h, mPaint);
            canvas.drawLine(0, h * i / 3, w, h * i / 3, mPaint);
        }
    }
}
