package obmevo.kidsstopmotion.views.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可关闭下拉刷新的RecyclerView（本应用中均关闭）
 *
 */
public class RefreshRecyclerView extends RecyclerView {

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every caller turns pull-to-refresh off, and no header exists to pull, so there is nothing to
     * switch.
     */
    public void setRefreshEnable(boolean enable) {
    }
}
