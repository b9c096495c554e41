/*
 * Hands out no ad configuration: getAdConfig ignores the activity it is given and always returns
 * null, so every caller must read null as no ads.
 */
package com.garsafen.mp3.chanson;

import android.app.Activity;

/**
 * Stand-in for the ad network's configuration. This app's ad network is "none", so there is no
 * configuration to hand out and no ad SDK is built in.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static Object getAdConfig(Activity activity) {
        return null;
    }
}
