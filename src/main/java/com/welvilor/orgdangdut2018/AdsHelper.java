/*
 * Empty ad hooks: the screens pass their ad layout to showContentAds and call refresh, and both
 * calls return at once without touching anything.
 */
package com.welvilor.orgdangdut2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network SDK that the screens were generated with. It shows no ads: the
 * content ad layout stays empty and refresh does nothing.
 */
public final class AdsHelper {

    static void showContentAds(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
