/*
 * An ItemTouchHelper callback that turns long-press drags along the list into onItemMove calls and
 * vertical swipes into onItemDismiss calls. It also tells the listener when the touched row is
 * released. The listener owns the data, and this class only passes adapter positions.
 */
package obmevo.kidsstopmotion.views;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * 横向列表的拖动排序与滑动删除。
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final OnMoveAndSwipedListener mListener;

    public SimpleItemTouchHelperCallback(OnMoveAndSwipedListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The list is horizontal: drag along it, swipe across it.
        int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The listener's return value tells the helper whether the move took place. Positions are
        // read at each step, so a long drag gives one call for each neighbour passed.
        return mListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // direction is not checked, so a swipe up and a swipe down both dismiss the item.
        mListener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs once the drag or swipe on the row has ended, after the step-by-step move calls.
        mListener.clearView();
    }
}
