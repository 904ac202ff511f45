package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute points to, or 0 when the theme does not set it.
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // A colour attribute (a colour state list gives its default colour), 0 when unset.
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    // The theme's colorControlNormal, or its primary text colour when it has none.
    static int getControlColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                new int[]{android.support.v7.appcompat.R.attr.colorControlNormal});
        boolean hasValue = a.hasValue(0);
        int color = a.getColor(0, 0);
        a.recycle();
        return hasValue ? color : getAttrColor(context, android.R.attr.textColorPrimary);
    }

    // The same colour with its alpha scaled by the theme's disabledAlpha (0.5 when unset).
    static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
