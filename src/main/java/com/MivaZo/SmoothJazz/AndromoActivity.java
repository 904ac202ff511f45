package com.MivaZo.SmoothJazz;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout, the title and the colours, then loads the
 * ads when the screen shows them. Subclasses look their views up after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Whether a screen shows ads, decided once (resolved) and then reused.
     */
    static class AdState {
        boolean resolved;
        boolean enabled;
    }

    // Activity transitions exist from API 21.
    protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    // Set once a screen whose startup was deferred asks for it to run.
    protected boolean startupRequested;

    /**
     * Startup waits for the ad network's consent step, which exists only when the screen has an
     * ad configuration.
     */
    static boolean isStartupDeferred(Activity activity) {
        return AdConfig.forActivity(activity) != null;
    }

    /**
     * The startup work a screen may defer: the ads held back by the consent step are requested
     * again.
     */
    protected void completeStartup() {
        startupRequested = true;
        AdManager.refresh();
    }

    /**
     * Colours the screen after its layout is set; -1 keeps the layout's or theme's colour.
     */
    protected abstract void applyColors(int backgroundColor, int themeColor);

    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected abstract String getTypeName();

    // The label the manifest gives the screen.
    protected String getActivityTitle() {
        return getTitle().toString();
    }

    protected boolean shouldShowAds() {
        return AdConfig.forActivity(this) != null;
    }

    protected abstract void setActivityLayout();

    /**
     * Stand-in: no ad network is configured, so there is no banner to load. Subclasses add their
     * content ad.
     */
    public void loadAds() {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setActivityLayout();
        setTitle(getActivityTitle());
        applyColors(-1, -1);
        if (shouldShowAds()) {
            loadAds();
        }
    }
}
