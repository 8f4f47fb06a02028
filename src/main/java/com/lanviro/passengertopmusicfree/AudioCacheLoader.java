/*
 * Loads a cache file into an AudioCacheMap on the IntentService worker thread and reports the
 * outcome by local broadcast. onHandleIntent reuses the map AudioCacheService holds under the file
 * name, or a fresh one, and lets AudioCacheMap.load add the file's entries. It registers that map
 * only when the load succeeds, then broadcasts one of three actions echoing the file name and the
 * merge flag.
 */
package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into the map AudioCacheService registered under that name, or
 * into a new map that it registers, and answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME
 * and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A fresh map has no delete listener, and it is kept only if the load below succeeds.
        if (map == null) map = new AudioCacheMap(null);
        String reply;
        try {
            map.load(this, filename);
            // Reached only when load returned without throwing, so a map whose load failed is
            // never registered here.
            AudioCacheService.registerCacheMap(filename, map);
            reply = BROADCAST_LOADED;
        } catch (FileNotFoundException fnfe) {
            reply = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            reply = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed through untouched for the receiver to act on, and is false when the
        // request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static final String EXTRA_FILENAME = "com.lanviro.passengertopmusicfree.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.lanviro.passengertopmusicfree.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.ERROR";
}
