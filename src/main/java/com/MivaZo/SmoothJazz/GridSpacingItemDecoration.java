package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing (in dp) around and between a grid's items.
 */
class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    GridSpacingItemDecoration(Context context, float spacingDp) {
        spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final RecyclerView.LayoutManager lm = parent.getLayoutManager();
        final int columns = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        final int position = parent.getChildAdapterPosition(view);
        final int column = position % columns;
        // Each item takes its share of the row's columns + 1 gaps, so all items keep one width.
        outRect.left = spacing - column * spacing / columns;
        outRect.right = (column + 1) * spacing / columns;
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
