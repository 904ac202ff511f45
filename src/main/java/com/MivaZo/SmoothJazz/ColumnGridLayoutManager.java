package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A vertical grid with a fixed number of columns.
 */
class ColumnGridLayoutManager extends GridLayoutManager {
    ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }
}
