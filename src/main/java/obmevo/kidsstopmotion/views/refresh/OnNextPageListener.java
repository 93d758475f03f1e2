/*
 * A single callback that requests the following page.
 */
package obmevo.kidsstopmotion.views.refresh;

/**
 * 滚动到最后一个的时候响应的  [监听事件]
 * 
 */
public interface OnNextPageListener {
    void onNextPage();
}
