/*
 * Receives each real state change of a cache record; the first argument is the record's source
 * URL.
 */
package com.garsafen.mp3.chanson;

public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
