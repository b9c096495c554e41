package com.garsafen.mp3.chanson;

/**
 * A screen's request to the cache service, held only while the cache connection lasts. The screen
 * calls none of its members.
 */
final class CacheRequest {
}
