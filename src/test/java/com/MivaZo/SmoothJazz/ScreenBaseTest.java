/*
 * Robolectric tests of shared screen behaviour: the audio screen's theme colours and toggles, a
 * list activity's choice of layout manager and decoration, an image view that sizes itself by its
 * drawable's aspect ratio, an animation starter, and the interstitial helpers. The list tests
 * configure the nested ListScreen through its static fields, because Robolectric creates the
 * activity from its class, so list() sets all three fields before each build. The image tests
 * build a two-level view tree by hand and measure it directly. Only the last image case attaches
 * the tree to a window.
 */
package com.MivaZo.SmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * The Robolectric application, used for string and resource lookups and as the context for
     * views built outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void audioScreenOpensColouredWithModesDimmedUntilOn() {
        // Launching through Device yields a started audio screen; its title and non-empty track
        // list are checked before any colours.
        Audio69755 screen = new Device().launch().get();
        assertEquals(app.getString(R.string.Audio69755_activity_title), screen.getTitle().toString());
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        // Both colours come from the same toolbar-themed context, so the expected filters can
        // match exactly; the inactive colour is derived from the full one and must be more
        // transparent.
        int full = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(screen, R.style.ToolbarTheme));
        int dimmed = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(screen, R.style.ToolbarTheme), full);
        assertTrue(Color.alpha(dimmed) < Color.alpha(full));
        // Filters compare equal when colour and SRC_IN mode both match, so this checks the exact
        // tint on the play icon.
        assertEquals(filter(full), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(full, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Shuffle and repeat start off, so their indicators carry the dimmed tint.
        assertEquals(filter(dimmed), shuffle.getColorFilter());
        assertEquals(filter(dimmed), repeat.getColorFilter());
        // One click on each switches it on, which raises its indicator to the full control colour.
        shuffle.performClick();
        repeat.performClick();
        assertEquals(filter(full), shuffle.getColorFilter());
        assertEquals(filter(full), repeat.getColorFilter());
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** A list screen built on the library, as its callers build one. */
    public static class ListScreen extends AndromoRecyclerActivity {
        /**
         * Static because Robolectric instantiates the activity itself; list() writes these before
         * each build, and a build sees whatever values were written last.
         */
        static int layoutType;
        static int decorationType;
        static boolean stretch;

        /**
         * An empty applyColors leaves the test views uncoloured, so only the sizing values below
         * shape the lists.
         */
        @Override protected void applyColors(int backgroundColor, int themeColor) { }
        @Override protected String getTypeName() { return "List"; }
        @Override protected void setActivityLayout() { setContentView(R.layout.audio_main); }
        @Override protected int getLayoutType() { return layoutType; }
        @Override protected int getColumnCount() { return 3; }
        @Override protected int getMinItemWidth() { return 100; }
        @Override protected int getMaxItemWidth() { return 200; }
        @Override protected int getMaxColumns() { return 4; }
        @Override protected float getMinSpacing() { return 0; }
        @Override protected float getMaxSpacing() { return 0; }
        @Override protected boolean isStretchEnabled() { return stretch; }
        @Override protected int getDecorationType() { return decorationType; }
        /**
         * Spacing in dp; the test converts it to pixels with the display density to check the
         * first row's offset.
         */
        @Override protected float getDecorationSpacing() { return 8; }

        @Override
        protected RecyclerView.Adapter createAdapter() {
            // Six plain text rows, few enough that every layout shows all of them, which lets
            // list() count children.
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText("Item " + position);
                }

                @Override
                public int getItemCount() {
                    return 6;
                }
            };
        }
    }

    /**
     * Builds a ListScreen with the given layout and decoration types and returns its RecyclerView
     * after a layout pass; asserting six attached children confirms every row was laid out before
     * any geometry is checked.
     */
    private RecyclerView list(int layoutType, int decorationType, boolean stretch) {
        ListScreen.layoutType = layoutType;
        ListScreen.decorationType = decorationType;
        ListScreen.stretch = stretch;
        RecyclerView list = Robolectric.buildActivity(ListScreen.class).setup().get().findViewById(R.id.recycler);
        // Idling the main looper runs pending layout work, so the list has attached children
        // before they are counted.
        org.robolectric.shadows.ShadowLooper.shadowMainLooper().idle();
        assertEquals(6, list.getChildCount());
        return list;
    }

    @Test
    public void listScreenLaysOutLinearColumnAndAdaptiveGrids() {
        // Type 0 with decoration 2 gives a linear list separated by the support library's
        // DividerItemDecoration.
        RecyclerView linear = list(0, 2, false);
        assertTrue(linear.getLayoutManager() instanceof LinearLayoutManager);
        assertTrue(linear.getItemDecorationAt(0) instanceof DividerItemDecoration);
        // A linear list ignores grid spacing.
        assertEquals(0, list(0, 1, false).getItemDecorationCount());

        // Type 1 takes its span count from getColumnCount, so three, and decoration 1 adds grid
        // spacing.
        RecyclerView columns = list(1, 1, false);
        assertEquals(3, ((GridLayoutManager) columns.getLayoutManager()).getSpanCount());
        assertTrue(columns.getItemDecorationAt(0) instanceof GridSpacingItemDecoration);
        // 8dp in pixels, e.g. 8 at density 1 or 16 at density 2; the first child's top equals it,
        // so the spacing is applied above the first row too.
        int spacing = Math.round(8 * app.getResources().getDisplayMetrics().density);
        assertEquals(spacing, columns.getChildAt(0).getTop());

        // 320dp wide: three 100dp items fit; stretched up to 200dp, two columns do.
        RecyclerView adaptive = list(2, 2, false);
        assertEquals(3, ((GridLayoutManager) adaptive.getLayoutManager()).getSpanCount());
        // On a grid, decoration 2 gives DividerSpacingItemDecoration rather than the plain divider
        // it gives a linear list.
        assertTrue(adaptive.getItemDecorationAt(0) instanceof DividerSpacingItemDecoration);
        assertEquals(2, ((GridLayoutManager) list(2, 0, true).getLayoutManager()).getSpanCount());
    }

    /**
     * Builds ancestor (400x400, id recycler) holding parent holding view; ratioViewId names the
     * ancestor, so the cap lookup must look past the direct parent. The 200x100 drawable gives a
     * 2:1 ratio, and both dimensions are measured AT_MOST 300.
     */
    private AspectRatioImageView image(String adjust, String widthRatio) {
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioViewId, "@id/recycler").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        parent.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void aspectRatioImageSizesPerAdjustFlagCappedByAncestor() {
        // Width-driven: the width takes the 300 limit and the height follows as 300 / 2 = 150.
        assertEquals(150, image("width", "1").getMeasuredHeight());
        // Height-driven: the height takes 300 and the width follows as 300 * 2 = 600, beyond the
        // 300 limit.
        assertEquals(600, image("height", "1").getMeasuredWidth());
        // With both flags the view keeps 300 x 150, the largest 2:1 size within the limits.
        AspectRatioImageView both = image("width|height", "1");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // Half the 400px ancestor caps the width at 200, so the height is 100.
        assertEquals(100, image("width", "0.5").getMeasuredHeight());

        // In a window with no ancestor of that id the walk ends at the root, and nothing caps.
        AspectRatioImageView uncapped = image("width", "0.5");
        // The ancestor built by image(), two levels up; clearing its id leaves ratioViewId
        // matching no view.
        View ancestor = (View) uncapped.getParent().getParent();
        ancestor.setId(View.NO_ID);
        // Setting the tree as an activity's content makes the window root the end of the ancestor
        // walk, and idling runs the layout pass that measures the view again.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        shadowMainLooper().idle();
        assertEquals(uncapped.getMeasuredWidth() / 2, uncapped.getMeasuredHeight());
    }

    @Test
    public void animationStartsOnlyOnViewThatIsNotGone() {
        // Only the second view is set to GONE; the first keeps its default visibility.
        View shown = new View(app);
        View gone = new View(app);
        gone.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        // Both starters share one animation object, and only the view that is not GONE ends up
        // holding it.
        new AnimationStarter(shown, animation).run();
        new AnimationStarter(gone, animation).run();
        assertSame(animation, shown.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void interstitialHelpersNameNetworkAndNeverLoadOrShow() {
        // Both helpers share the base type, so one loop checks the same four availability answers
        // on each.
        InterstitialHelperBase appBrain = new AppBrainInterstitialHelper();
        InterstitialHelperBase none = new NullInterstitialHelper();
        assertEquals("appbrain", appBrain.getNetworkName());
        assertEquals("none", none.getNetworkName());
        for (InterstitialHelperBase helper : new InterstitialHelperBase[]{appBrain, none}) {
            // The or-chain means the assertion passes only when all four checks are false; canLoad
            // and canShow receive null here.
            assertFalse(helper.isEnabled() || helper.canLoad(null) || helper.isLoaded() || helper.canShow(null));
        }
    }
}
