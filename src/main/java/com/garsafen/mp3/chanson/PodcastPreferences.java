/*
 * Reads the player type from the app's private preferences by its stored name.
 */
package com.garsafen.mp3.chanson;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player type chosen for this app, STREAM unless another was stored.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.garsafen.mp3.chanson.PodcastPreferences", Context.MODE_PRIVATE);
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
