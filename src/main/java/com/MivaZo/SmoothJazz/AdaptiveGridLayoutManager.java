package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical grid whose column count follows the list's width. Widths and spacings are in dp;
 * a row of n items has n + 1 gaps.
 */
class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final float minItemWidth;
    private final float maxItemWidth;
    private final int maxColumns;
    private final float minSpacing;
    private final float maxSpacing;
    private final boolean stretch;

    AdaptiveGridLayoutManager(Context context, int minItemWidth, int maxItemWidth, int maxColumns,
                              float minSpacing, float maxSpacing, boolean stretch) {
        super(context, 1);
        final float density = context.getResources().getDisplayMetrics().density;
        this.minItemWidth = minItemWidth * density;
        this.maxItemWidth = maxItemWidth * density;
        this.maxColumns = maxColumns;
        this.minSpacing = minSpacing * density;
        this.maxSpacing = maxSpacing * density;
        this.stretch = stretch;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            int columns;
            if (stretch) {
                // The fewest columns whose items stay within maxItemWidth, stretched to fill.
                columns = (int) Math.ceil((width - maxSpacing) / (maxItemWidth + maxSpacing));
            } else {
                // The most columns that fit items of minItemWidth.
                columns = (int) ((width - minSpacing) / (minItemWidth + minSpacing));
            }
            setSpanCount(Math.max(1, Math.min(maxColumns, columns)));
        }
        super.onLayoutChildren(recycler, state);
    }
}
