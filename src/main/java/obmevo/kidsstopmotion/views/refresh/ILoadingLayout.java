/*
 * The contract for a header or footer loading view: its state, pull progress and content size.
 */
package obmevo.kidsstopmotion.views.refresh;

/**
 * 各种状态图
 *
 */
public interface ILoadingLayout {

    enum State {
        NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, @Deprecated
        LOADING, NO_MORE_DATA
    }

    public void setState(State state);

    public State getState();

    public void onPull(float scale);

    // 返回头部和Footer的长度
    public int getContentSize();
}
