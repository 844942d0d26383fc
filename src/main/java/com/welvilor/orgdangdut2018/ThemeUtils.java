/*
 * Reads attributes from a context's theme. themedContext wraps a context in a given theme, so the
 * colour getters read that theme's values rather than the activity's. Every colour getter goes
 * through themeColor, which reads one attribute and releases the array.
 */
package com.welvilor.orgdangdut2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme and the colours the music controls are tinted with.
 */
public final class ThemeUtils {

    /**
     * The resource id a theme attribute points to, or 0 if the theme does not set it.
     */
    static int resolveResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to their final value; an attribute that
        // holds a literal colour has no resource id, so this gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Makes a new wrapper on each call; nothing is cached.
     */
    static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the themed context.
     */
    static int getPrimaryTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of the themed context, or defaultColor if its theme has none.
     */
    static int getSecondaryTextColor(Context themed, int defaultColor) {
        return themeColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    static int resolveColorAttr(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    /**
     * A colour attribute of the context's theme; a colour state list gives its default colour.
     */
    private static int themeColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // A missing attribute gives defaultColor, which is 0 (fully transparent) for
        // getPrimaryTextColor and resolveColorAttr.
        int color = values.getColor(0, defaultColor);
        // Returns the array to the framework's pool, so values must not be read after this.
        values.recycle();
        return color;
    }
}
