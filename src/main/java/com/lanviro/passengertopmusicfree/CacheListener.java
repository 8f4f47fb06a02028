package com.lanviro.passengertopmusicfree;

/**
 * How a cache item's state is reported to the AudioCacheService.
 */
public interface CacheListener {
    void setStatus(String url, CacheItem.CacheStatus status);

    void setProgress(String url, int percent);

    void markSaved(String url, boolean saved);
}
