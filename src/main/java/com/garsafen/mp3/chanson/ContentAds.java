/*
 * Turns the ad area off: setUp hides the given layout with GONE, so it takes no space, and ignores
 * a null layout, while refresh does nothing.
 */
package com.garsafen.mp3.chanson;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ads. No ad SDK is configured (the ad network is "none"), so the ad
 * layout is hidden and there is nothing to refresh.
 */
public final class ContentAds {
    private ContentAds() {
    }

    public static void setUp(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
