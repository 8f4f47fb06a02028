/*
 * Writes a registered cache map to the app's private file while running as a foreground service,
 * then reports the outcome by local broadcast. onHandleIntent enters the foreground with the
 * shared notification and saves the map AudioCacheService holds under the file name. It leaves the
 * foreground in a finally block and broadcasts SAVED or ERROR with the file name.
 */
package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name, in the foreground, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the foreground notification of the savers, on the channel AudioCacheService creates
    static Notification buildNotification(Context context) {
        // AudioCacheUpdater shows this same notification under its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so an unregistered file name and a failed save both answer ERROR;
        // only a completed save sets SAVED.
        String reply = BROADCAST_ERROR;
        try {
            if (map != null) {
                map.save(this, filename);
                reply = BROADCAST_SAVED;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Runs on success and failure alike, removing the notification before the broadcast
            // goes out.
            stopForeground(true);
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Differs from AudioCacheUpdater's id 2.
     */
    static final int NOTIFICATION_ID = 1;
    static final String EXTRA_FILENAME = "com.lanviro.passengertopmusicfree.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.ERROR";
}
