package com.lanviro.passengertopmusicfree;

/**
 * One entry of an AudioCacheMap: the audio URL, the local file it is downloaded to, its status,
 * its progress in percent and whether a finished download is recorded for it.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean saved;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * A fresh item for no URL, handed out where there is no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
