/*
 * Gives the app's name for share texts, either from a given string resource or else from the
 * application label.
 */
package com.welvilor.orgdangdut2018;

import android.content.Context;

/**
 * Gives the app name, which share texts fall back to when there is no track to name.
 */
public final class ThemeColorHelper {

    /**
     * The string resource id of the app name (the application label).
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string resId, or the application label when resId is 0 or -1.
     */
    static String getAppName(Context context, int resId) {
        // labelRes is 0 when the manifest label is a literal string, so the result of
        // getAppNameResId passed here falls through to loadLabel.
        if (resId != 0 && resId != -1) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
