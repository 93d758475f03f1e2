package obmevo.kidsstopmotion.views.refresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可关闭下拉刷新的RecyclerView（本应用中均关闭）
 *
 */
public class RefreshRecyclerView extends RecyclerView {

    private boolean mRefreshEnable = true;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
    }
}
