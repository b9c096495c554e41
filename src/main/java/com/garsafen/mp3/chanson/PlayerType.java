/*
 * The only player type, which is also PodcastPreferences' fallback.
 */
package com.garsafen.mp3.chanson;

public enum PlayerType {
    STREAM
}
