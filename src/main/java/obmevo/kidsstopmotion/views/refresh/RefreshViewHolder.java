/*
 * A view holder whose view type is fixed at construction, plus a public slot for a wrapped holder.
 */
package obmevo.kidsstopmotion.views.refresh;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * viewholder
 *
 */
public class RefreshViewHolder extends RecyclerView.ViewHolder {
    /**
     * The constructor leaves this null; callers fill it in.
     */
    public RecyclerView.ViewHolder mViewHolder;
    public final int mType;

    public RefreshViewHolder(View itemView, int type) {
        super(itemView);
        mType = type;
    }
}
