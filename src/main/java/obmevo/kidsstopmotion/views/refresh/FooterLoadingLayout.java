/*
 * A footer for load-more lists that inflates a vertical or horizontal layout through
 * createLoadingView, then shows a hint text and a progress bar that depend on the state. init
 * looks up its views after the superclass constructor returns. onStateChanged hides both widgets
 * before delegating to the base class, so any state hook that runs afterwards starts from that
 * blank state. Only onRefreshing shows the progress bar.
 */
package obmevo.kidsstopmotion.views.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import obmevo.kidsstopmotion.R;

/**
 * 底部刷新图
 *
 */
public class FooterLoadingLayout extends LoadingLayout {

    private TextView mHintView;

    private LinearLayout mFooterContent;
    private ProgressBar mProgressBar;

    /**
     * This constructor and the AttributeSet one both pass false, which selects the vertical
     * layout.
     */
    public FooterLoadingLayout(Context context) {
        super(context, false);
        init(context);
    }

    public FooterLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs, false);
        init(context);
    }

    public FooterLoadingLayout(Context context, boolean horizontal) {
        super(context, horizontal);
        init(context);
    }

    private void init(Context context) {
        mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
        mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
        mFooterContent = (LinearLayout) findViewById(R.id.pull_to_load_footer_content);
    }

    @Override
    protected View createLoadingView(Context context, AttributeSet attrs, boolean horizontal) {
        // horizontal picks pull_to_load_footer_horizontal. Both layouts are inflated without a
        // parent.
        return horizontal?LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer_horizontal, null, false):LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, null, false);
    }

    @Override
    public int getContentSize() {
        // Before layout, the height is 0. Without the content view, it falls back to 40 dp, e.g.
        // 80 px at density 2.0.
        if (null != mFooterContent) {
            return mFooterContent.getHeight();
        }

        return (int) (40 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onStateChanged(State curState, State oldState) {
        // The hint is made INVISIBLE rather than GONE, so it keeps its space.
        mProgressBar.setVisibility(View.GONE);
        mHintView.setVisibility(View.INVISIBLE);

        super.onStateChanged(curState, oldState);
    }

    @Override
    protected void onReset() {
        // Only the text changes, so the hint stays invisible after the reset in onStateChanged.
        mHintView.setText(R.string.pull_to_refresh_bottom_hint_normal);
    }

    @Override
    protected void onPullToRefresh() {
        mHintView.setVisibility(View.VISIBLE);
        mHintView.setText(R.string.pull_to_refresh_bottom_hint_normal);
    }

    @Override
    protected void onReleaseToRefresh() {
        mHintView.setVisibility(View.VISIBLE);
        // This uses the header's ready string for the release state.
        mHintView.setText(R.string.pull_to_refresh_header_hint_ready);
    }

    @Override
    protected void onRefreshing() {
        mProgressBar.setVisibility(View.VISIBLE);
        mHintView.setVisibility(View.VISIBLE);
        mHintView.setText(R.string.pull_to_refresh_load_more_text);
    }

    @Override
    protected void onNoMoreData() {
        mHintView.setVisibility(View.VISIBLE);
        mHintView.setText(R.string.pull_to_refresh_bottom_no_more_msg);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        //没有要设置的时间标签
    }
}
