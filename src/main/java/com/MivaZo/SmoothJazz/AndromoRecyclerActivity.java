/*
 * Sets up a RecyclerView whose layout is fixed by subclasses through the abstract getters.
 * onCreate picks a layout manager from getLayoutType, adds item decorations, installs the adapter
 * from createAdapter and then finishes startup unless startup is deferred. When the activity is
 * re-entered with transitions on, the enter transition waits until the list is about to draw its
 * next frame.
 */
package com.MivaZo.SmoothJazz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {
    /**
     * Set in onCreate and null before then, which is why onBackPressed checks it.
     */
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    protected abstract int getLayoutType();

    protected abstract int getColumnCount();

    /**
     * This getter and the four after it are read only for layout type 2, the adaptive grid.
     */
    protected abstract int getMinItemWidth();

    protected abstract int getMaxItemWidth();

    protected abstract int getMaxColumns();

    protected abstract float getMinSpacing();

    protected abstract float getMaxSpacing();

    protected abstract boolean isStretchEnabled();

    /**
     * Grid layouts hand this to addItemDecorations; a linear list reacts only to 2 and then
     * ignores the spacing.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSpacing();

    /**
     * Called once, from onCreate, after the layout manager and decorations are in place.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    // Decoration type 1 adds grid spacing, 2 adds dividers.
    private static void addItemDecorations(RecyclerView recyclerView,
                                           int decorationType, float spacing) {
        // Any other type, 0 included, adds nothing; only the grid spacing uses the spacing value.
        if (decorationType == 1) {
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(recyclerView.getContext(), spacing));
        } else if (decorationType == 2) {
            recyclerView.addItemDecoration(new DividerSpacingItemDecoration(recyclerView.getContext()));
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (transitionsEnabled) {
            // The listener removes itself on its first call, so the postponed transition starts
            // once, on the first frame after the list has laid out again; returning true lets that
            // frame draw.
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver observer =
                            recyclerView.getViewTreeObserver();
                        observer.removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                });
        }
    }

    @Override
    public void onBackPressed() {
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout in place after super.onCreate must hold a view with id recycler, since
        // setHasFixedSize runs on it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Layout type 1 is a column grid, 2 an adaptive grid and 0 a linear list.
        if (getLayoutType() == 1) {
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            addItemDecorations(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 2) {
            layoutManager = new AdaptiveGridLayoutManager(this, getMinItemWidth(), getMaxItemWidth(),
                                                          getMaxColumns(), getMinSpacing(), getMaxSpacing(),
                                                          isStretchEnabled());
            recyclerView.setLayoutManager(layoutManager);
            addItemDecorations(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 0) {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            if (getDecorationType() == 2) {
                // The cast holds because layoutManager was set to a LinearLayoutManager just
                // above; the divider follows its orientation.
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));
            }
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // With startup deferred and not yet requested, onCreate returns with list and adapter set
        // up but without calling completeStartup.
        if (isStartupDeferred(this) && !startupRequested)
            return;
        completeStartup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
