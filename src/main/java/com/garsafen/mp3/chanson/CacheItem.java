/*
 * A mutable record whose defaults (not cached, NONE, empty path, zero progress and position) are
 * exactly what cache lookups return for an unknown URL.
 */
package com.garsafen.mp3.chanson;

/**
 * The cache's record of one URL: the cached file's path, whether it is complete, its state, the
 * download progress and the stored playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * Empty rather than null, so AudioCacheMap.write and the comparison in getItemUrl work on
     * fresh items.
     */
    public String path = "";
    public int progress;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
