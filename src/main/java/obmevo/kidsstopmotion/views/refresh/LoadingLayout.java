/*
 * Base frame layout for a pull-to-refresh indicator. The constructor asks the subclass for its
 * content view and adds it, wrapping along the pull axis and filling across it. setState records
 * each new state and dispatches to one empty hook per state, so subclasses override only the hooks
 * they need.
 */
package obmevo.kidsstopmotion.views.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 刷新状态图的基类
 *
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

    /**
     * Starts at NONE, which has no hook, so a first setState(NONE) does nothing.
     */
    private State mCurState = State.NONE;

    public LoadingLayout(Context context, boolean horizontal) {
        this(context, null, horizontal);
    }

    public LoadingLayout(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        // Runs before the subclass constructor body, so subclass fields assigned there are still
        // unset inside createLoadingView.
        View content = createLoadingView(context, attrs, horizontal);
        // Horizontal: width wraps and height fills the parent; vertical is the reverse.
        addView(content, horizontal
                ? new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    protected abstract View createLoadingView(Context context, AttributeSet attrs, boolean horizontal);

    public abstract void setLastUpdatedLabel(CharSequence label);

    @Override
    public void setState(State state) {
        // An equal state fires no hook, e.g. REFRESHING twice runs onRefreshing once.
        if (mCurState != state) {
            State oldState = mCurState;
            // Updated before the hook, so getState inside a hook already returns the new state.
            mCurState = state;
            onStateChanged(state, oldState);
        }
    }

    @Override
    public State getState() {
        return mCurState;
    }

    @Override
    public void onPull(float scale) {
    }

    protected void onStateChanged(State curState, State oldState) {
        switch (curState) {
            case RESET:
                onReset();
                break;
            case PULL_TO_REFRESH:
                onPullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                onReleaseToRefresh();
                break;
            case REFRESHING:
                onRefreshing();
                break;
            case NO_MORE_DATA:
                onNoMoreData();
                break;
            // NONE and any state not listed run no hook.
            default:
                break;
        }
    }

    protected void onReset() {
    }

    protected void onPullToRefresh() {
    }

    protected void onReleaseToRefresh() {
    }

    protected void onRefreshing() {
    }

    protected void onNoMoreData() {
    }
}
