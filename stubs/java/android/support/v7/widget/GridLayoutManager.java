/*
 * Stand-in for the Android support library's GridLayoutManager (recyclerview-v7): it only
 * carries the span count, which the RecyclerView stand-in uses as its number of columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * A vertical grid scrolls vertically; the stand-in RecyclerView shows every row and does not
     * scroll either way.
     */
    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
