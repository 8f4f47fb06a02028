package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanviro.passengertopmusicfree.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else the one read from the file) and writes that file,
 * in the foreground; it answers SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String reply = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException fnfe) {
                    // nothing was saved under that name yet: the file starts with this entry
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.markSaved(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.save(this, filename);
            reply = BROADCAST_SAVED;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            stopForeground(true);
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static final int NOTIFICATION_ID = 2;
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lanviro.passengertopmusicfree.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.lanviro.passengertopmusicfree.extra.KEY";
    static final String EXTRA_PATH = "com.lanviro.passengertopmusicfree.extra.PATH";
    static final String ACTION_SET_DOWNLOADED = "com.lanviro.passengertopmusicfree.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.ERROR";
}
