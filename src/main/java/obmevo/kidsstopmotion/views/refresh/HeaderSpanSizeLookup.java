/*
 * A span lookup for a GridLayoutManager: positions the adapter reports as header or footer take
 * mSpanSize spans, and every other position takes one.
 */
package obmevo.kidsstopmotion.views.refresh;

import android.support.v7.widget.GridLayoutManager;

/**
 * 用于{@link android.support.v7.widget.GridLayoutManager}设置header与footer占满
 *
 */
public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private int mSpanSize = 1;
    private HeaderRecyclerViewAdapter adapter;

    public HeaderSpanSizeLookup(HeaderRecyclerViewAdapter adapter, int spanSize) {
        this.adapter = adapter;
        this.mSpanSize = spanSize;
    }

    @Override
    public int getSpanSize(int position) {
        boolean isHeaderOrFooter = adapter.isHeader(position) || adapter.isFooter(position);
        // With a spanSize of 3, a header at position 0 returns 3 and fills the row.
        return isHeaderOrFooter ? mSpanSize : 1;
    }

}
