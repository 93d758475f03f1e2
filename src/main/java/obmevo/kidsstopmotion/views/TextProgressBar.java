/*
 * A ProgressBar that draws its progress as a whole percentage in dark grey 12sp text, centred over
 * the normal bar.
 */
package obmevo.kidsstopmotion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * 中间显示百分比文字的进度条。
 */
public class TextProgressBar extends ProgressBar {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division: progress 37 of max 120 gives 3700 / 120 = 30, so the fraction is
        // dropped.
        String text = getProgress() * 100 / getMax() + "%";
        mPaint.getTextBounds(text, 0, text.length(), mBounds);
        // Text bounds are measured from the baseline origin, so subtracting left and top centres
        // the text box itself. For example, height 40, text height 12 and top -12 give y = 14 + 12
        // = 26.
        float x = (getWidth() - mBounds.width()) / 2f - mBounds.left;
        float y = (getHeight() - mBounds.height()) / 2f - mBounds.top;
        canvas.drawText(text, x, y, mPaint);
    }
}
