/*
 * Contract for cache records keyed by source URL, implemented by AudioCacheMap. Every lookup takes
 * the source URL except getItemUrl, which maps a stored path back to its URL.
 */
package com.garsafen.mp3.chanson;

/**
 * Records of downloaded files, by the URL they came from.
 */
public interface CacheStore {
    void setListener(CacheListener listener);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    String getCacheDirectory();

    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    /**
     * Reverse lookup from a stored path; an empty string means no record holds that path.
     */
    String getItemUrl(String toUri);

    /**
     * Only computes where a URL's file would go and stores nothing; setItemPath records the
     * choice.
     */
    String generateItemPath(String fromUri);

    void setItemProgress(String fromUri, int percent);

    void setItemStatus(String fromUri, int percent, CacheItem.CacheState status);

    /**
     * Notifies the listener only when the state actually changes.
     */
    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String toPath);

    void setItemComplete(String fromUri, boolean complete);
}
