/*
 * Callback that AudioCacheMap.setStatus invokes, outside the map's lock, after each status change.
 */
package com.lanviro.passengertopmusicfree;

public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
