package com.MivaZo.SmoothJazz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's screens, listed in R.array.activity_000_classes.
 */
final class ActivityLabels {
    private ActivityLabels() {
    }

    // The manifest label of the screen at index (its application label when it has none); the
    // application label for -1, an index out of range or a screen missing from the manifest.
    static String getLabel(Context context, int index) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            final ComponentName component =
                    new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
