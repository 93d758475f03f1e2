/*
 * Wraps another adapter, adding an optional header view at position 0 and an optional footer at
 * the last position. Positions in between are shifted by the header count before they reach the
 * inner adapter. The two extra rows get reserved view types. The header and footer are single
 * views passed in, not inflated here.
 */
package obmevo.kidsstopmotion.views.refresh;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 在被包装的adapter前后加上header与footer
 *
 */
public class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are reserved view types at the bottom of the int range; an inner row whose type equals
     * either one would be built as the header or footer.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView.Adapter mInnerAdapter;
    private final View mHeaderView;
    private final View mFooterView;

    /**
     * header or footer may be null.
     */
    public HeaderRecyclerViewAdapter(RecyclerView.Adapter innerAdapter, View headerView, View footerView) {
        mInnerAdapter = innerAdapter;
        mHeaderView = headerView;
        mFooterView = footerView;
    }

    private int getHeaderCount() {
        return mHeaderView != null ? 1 : 0;
    }

    public boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    public boolean isFooter(int position) {
        // With a header, 5 inner items and a footer, the count is 7 and position 6 is the footer.
        return mFooterView != null && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + mInnerAdapter.getItemCount() + (mFooterView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        }
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }
        // With a header present, position 3 maps to inner position 2.
        return mInnerAdapter.getItemViewType(position - getHeaderCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header and footer each reuse the single view given to the constructor.
            return new RefreshViewHolder(mHeaderView, viewType);
        }
        if (viewType == TYPE_FOOTER) {
            return new RefreshViewHolder(mFooterView, viewType);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header and footer get no binding; only inner rows are forwarded, with the shifted
        // position.
        if (!isHeader(position) && !isFooter(position)) {
            mInnerAdapter.onBindViewHolder(holder, position - getHeaderCount());
        }
    }
}
