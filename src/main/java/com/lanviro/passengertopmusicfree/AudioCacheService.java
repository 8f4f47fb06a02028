/*
 * Keeps an in-memory map of audio URLs to local file paths and statuses, tied to a named cache
 * file, and runs downloads, deletions, saves and loads for it by starting helper services and
 * listening for their local broadcasts. Public methods and onStartCommand actions start
 * FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater or a FileDeleteTask. The
 * four inner receivers registered in onCreate take the replies, update the current AudioCacheMap
 * and rebroadcast them as AudioCache events. A static registry hands AudioCacheMap instances to
 * those helpers by filename. savingFilename and loadingFilename stop a second save or load of the
 * same name, activeDownloads keeps the foreground notification up until the last request ends, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.lanviro.passengertopmusicfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanviro.passengertopmusicfree.AudioCacheMap.DeleteListener;
import com.lanviro.passengertopmusicfree.CacheItem.CacheStatus;
import com.lanviro.passengertopmusicfree.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheListener; the state below is read and written from the public methods,
 * onStartCommand and the receivers, all of which the shown code reaches only through this
 * instance.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the cache file whose map is in cache; empty until setCurrentFile or a switch sets
     * it. It is stamped into downloader intents so replies can later be matched against the file
     * that is current at reply time.
     */
    private String currentFilename = "";
    /**
     * A cache file name whose load waits for an in-progress save; each saver outcome loads it and
     * clears it, and loadCache clears it once a load for that name starts.
     */
    private String pendingFilename = "";
    /**
     * Registry shared by every instance and by the helper services, keyed by cache filename; it is
     * null until the first registration, so every lookup before then returns null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private DeleteListener deleteListener = new DeleteListener() {
        // Attached to every map this service adopts, so the map's own deletions are turned into
        // DELETED or ERROR broadcasts for the affected URL.
        @Override
        public final void onFileDeleted(String from, String path, boolean deleted) {

            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map; switchCache and mergeCache replace it and onDestroy sets it to null, which
     * is why every public method checks it first. The initializer creates it without a status
     * listener; onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Non-empty while an AudioCacheSaver run for that name is outstanding; startSaver refuses the
     * same name again, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Non-empty while an AudioCacheLoader run for that name is outstanding; loadCache refuses the
     * same name again, and the loader receiver clears it when that name finishes.
     */
    private String loadingFilename;
    /**
     * URLs whose download this service started or heard is running; it is null whenever empty, so
     * readers must check for null before use.
     */
    private Set<String> downloadingFiles;
    /**
     * Stamped on every status change and after each load or merge; hasChanges compares it against
     * lastSaveTime, which is set only when the saver confirms a save, to saveStartTime, the time
     * that save was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Open download requests; startDownload raises it before startForeground and every path that
     * ends a request lowers it through finishDownload.
     */
    private int activeDownloads;
    /**
     * Extra listener that receives each status change after the local broadcast is sent, when it
     * is non-null.
     */
    private CacheStatusListener statusListener;


    /**
     * Stores map under filename, or removes the entry when map is null; empty or null names are
     * ignored. For example registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves
     * no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;

        // Created on first use; a ConcurrentHashMap lets the registry be read and updated without
        // extra locking.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is stored under the
     * name; callers treat null as "not loaded".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Both setters forward to the current map; the map's status changes then reach
     * cacheStatusListener, which marks the cache changed and broadcasts.
     */
    public final void setStatus(String patchUrl, CacheStatus status) {
        if (cache != null) cache.setStatus(patchUrl, status);
    }

    public final void setProgress(String patchUrl, int percent) {
        if (cache != null) cache.setProgress(patchUrl, percent);
    }

    /**
     * Set as statusListener on every map the service adopts, so any status change in the current
     * map flows through here.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String patchUrl, CacheStatus status) {
            // This stamp is what makes hasChanges true, so a later saveIfChanged or SAVE_CACHE
            // with ONLY_IF_CHANGED writes the change out.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanviro.passengertopmusicfree.extra.STATUS", status.name());
            intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILE", patchUrl);
            // Sent before the extra listener is called; the extra carries the enum name, so
            // receivers rebuild it with CacheStatus.valueOf.
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(patchUrl, status);
        }
    };

    public final void markSaved(String patchUrl, boolean saved) {
        if (cache != null) cache.markSaved(patchUrl, saved);
    }

    /**
     * Called when the last download ends and on destroy; it saves the current map under
     * currentFilename only when a change came after the last confirmed save, and startSaver
     * ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    // remembers that the saved cache file with this name does not exist
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        // Stored as a boolean under "notfound_" plus the filename in the private AudioCacheService
        // preferences, the same key loadIfNotCached reads; apply writes it in the background.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers map under filename before starting AudioCacheSaver, which receives only the name
     * in the FILENAME extra and so has to find the map through the registry. A request for a name
     * that is already saving is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Must come before the service starts, or the saver could look up the name and find no
        // map.
        AudioCacheService.registerCacheMap(filename, map);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
        // Set before the service starts so a repeated call during this save returns at the guard
        // above.
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later this uses startForegroundService, which obliges the started service
        // to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Makes filename's map current. With none registered it creates a map (holding the previous
     * current map's entries when mergeIn is set), registers it and asks the loader to fill it; the
     * loader's LOADED reply calls this again and then takes the other branch. With one registered it adopts it, rewires both listeners and, when mergeIn is
     * set, merges the previous current map into it.
     */
    private void switchCache(String filename, boolean mergeIn) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // The delete listener comes in through the constructor; the status listener has to be
            // set separately below.
            AudioCacheMap created = new AudioCacheMap(deleteListener);
            if (mergeIn && cache != null) created.mergeFrom(cache);
            cache = created;
            cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, cache);
            loadCache(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheStatusListener;
            // The identity check matters when LOADED arrives for the map this method created
            // itself, which is already current; merging a map into itself is skipped.
            if (mergeIn && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }

        currentFilename = filename;
    }


    /**
     * Both times start at 0, so this is false until the first status change.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    // merges a loaded cache into the current one and deletes its file; returns true if it was merged
    private boolean mergeCache(String filename) {
        // The current file is refused, since merging it and then deleting its file would remove
        // the current cache's own saved file.
        if (filename == null || filename.length() <= 0) return false;
        if (filename.equals(currentFilename)) return false;
        AudioCacheMap deletedMap = getCacheMap(filename);
        // A null lookup means nothing was loaded under that name; the method then returns before
        // deleting anything.
        if (deletedMap == null) return false;

        if (deletedMap != null) {
            deletedMap.deleteListener = deleteListener;
            deletedMap.statusListener = cacheStatusListener;
            // The merge direction is old into loaded: the current entries go into the loaded map,
            // which then becomes current and is re-registered under currentFilename so the
            // registry points at the merged result.
            if (deletedMap != cache) if (cache != null) deletedMap.mergeFrom(cache);
            cache = deletedMap;
            registerCacheMap(currentFilename, cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs in a background task whose result is not used.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                }
            });
            task.execute(path);
        }

        // Marking the name not found stops loadIfNotCached from asking the loader for it again,
        // and the registry entry for the old name is dropped.
        markNotFound(this, filename);
        registerCacheMap(filename, null);
        return true;
    }

    /**
     * filename must not be null. Re-selecting the current name does nothing. The first selection,
     * while currentFilename is empty, merges whatever the unnamed map collected into the new
     * file's map. Later switches save the old map under its own name and switch without merging;
     * with no cache at all it switches directly.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Keeps the old name's registry entry pointing at the map being left, so switching
            // back later adopts it instead of creating an empty map and reloading.
            registerCacheMap(currentFilename, cache);
            saveCache(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * Built once and reused, so every progress update edits the same builder; it uses the
     * "audio_cache" channel that onCreate creates on API 26 and later, and setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    final boolean isDownloading(String fromUrl) {
        return downloadingFiles != null && fromUrl != null && downloadingFiles.contains(fromUrl);
    }

    private void markDownloading(String fromUrl) {
        // Created on first use and paired with removeDownloading, which drops it again once empty.
        if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
        downloadingFiles.add(fromUrl);
    }

    private void removeDownloading(String fromUrl) {
        if (downloadingFiles == null) return;
        downloadingFiles.remove(fromUrl);
        // Dropping the empty set lets isDownloading's null check cover the empty case as well.
        if (downloadingFiles.isEmpty()) {
            downloadingFiles = null;
        }
    }

    /**
     * At zero the count is clamped, so extra calls cannot drive it negative; the cache is saved if
     * changed and the foreground notification is removed. For example, with two downloads running
     * the count is 2, the first finish leaves 1 and the notification stays, and the second reaches
     * 0, saves and calls stopForeground.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example "a/b/song.mp3" gives "song.mp3", "x" gives "x" and null gives "".
     */
    private static String getFileName(String fileName) {
        if (fileName == null) return "";
        int index = fileName.lastIndexOf('/');
        if (index < 0) index = fileName.lastIndexOf('\\');
        if (index >= 0) fileName = fileName.substring(index + 1);
        return fileName;
    }

    /**
     * Returns true when the URL is already downloading, is already cached with its file present,
     * or a downloader has been started; returns false when there is no cache, no URL, or no
     * network.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUrl)) return true;

        // The increment and startForeground come before any check; each early exit below calls
        // finishDownload to undo them, which also removes the notification when no other download
        // is open.
        Notification foreNoti = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, foreNoti);

        if (cache == null || fromUrl == null || fromUrl.length() <= 0) {
            finishDownload();
            return false;
        }

        // With overwrite false, a cached entry whose file still exists is set READY and reported
        // as ALREADY_IN_CACHE; if the file has gone missing, control falls through and the URL is
        // downloaded again.
        if (!overwrite && cache.isCached(fromUrl)) {
            String path = cache.getPath(fromUrl);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUrl, CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUrl);
                intent.putExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }

        if(NetworkUtils.isOnline(this)) {
            cache.setStatus(fromUrl, CacheStatus.QUEUED);
            // The directory is created first, and the target path is stored on the item before the
            // downloader starts, so getCachePath already returns it while the download runs.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            String toPath = cache.createPath(fromUrl);
            cache.setPath(fromUrl, toPath);

            Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUrl);
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH", cache.getPath(fromUrl));
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY", autoplay);
            // The file name current at this moment lets FileDownloaderReceiver tell whether a
            // reply still belongs to the current map after a later setCurrentFile.
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
               downloader.putExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloader.putExtra("com.lanviro.passengertopmusicfree.extra.OVERWRITE", overwrite);
            ArrayList<String> notAcceptable = new ArrayList<>();
            notAcceptable.add("text/html");
            downloader.putStringArrayListExtra("com.lanviro.passengertopmusicfree.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);

            startService(downloader);
            // The URL is marked only after the downloader starts; reply handlers use this
            // membership to decide whether a reply should call finishDownload.
            markDownloading(fromUrl);

            return true;
        } else {
            finishDownload();
            return false;
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUrl) {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The status change and finishDownload happen later,
     * when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) return;
        CacheStatus status = cache.getStatus(fromUrl);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.lanviro.passengertopmusicfree.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUrl);
            intent.putExtra("com.lanviro.passengertopmusicfree.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lanviro.passengertopmusicfree.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true for a cached URL: either a background delete was started, or the file was
     * already missing and the entry was reset at once to unsaved and READY with no broadcast. A
     * cached entry with an empty path also returns true but changes nothing.
     */
    public final boolean deleteCache(String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) return false;
        if (!NetworkUtils.isOnline(this)) return false;

        if (cache.isCached(fromUrl)) {
            final String path = cache.getPath(fromUrl);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs later on completion; on success it resets the entry and
                    // broadcasts DELETED, and on failure it broadcasts an error naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                cache.markSaved(fromUrl, false);
                                cache.setStatus(fromUrl, CacheStatus.READY);
                                broadcastDeleted(fromUrl, path);
                            } else {
                                String errMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUrl, errMsg);
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    cache.markSaved(fromUrl, false);
                    cache.setStatus(fromUrl, CacheStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Without a cache the getters return CacheItem.empty(), false or "" instead of null.
     */
    public final CacheItem getCacheItem(String fromUrl) {
        if (cache != null) return cache.getItem(fromUrl);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String patchUrl) {
        if (cache != null) return cache.isDownloaded(patchUrl);
        return false;
    }

    public final boolean isCached(String fromUrl) {
        if (cache != null) return cache.isCached(fromUrl);
        return false;
    }

    public final String getCachePath(String fromUrl) {
        if (cache != null) return cache.getPath(fromUrl);
        return "";
    }

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process whose filters match the action and category get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message and the file name; broadcastError below sends the same action with an
     * empty FILE extra and no message.
     */
    final void broadcastErrorMessage(String filename, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; the loader's reply
     * goes to AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
        // Set before the service starts so a repeated request returns at the guard above.
        loadingFilename = filename;
        startService(loader);

        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    // loads the saved cache file to merge it into the current cache, unless it is known to be missing
    public final void loadIfNotCached(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                // notFound holds the flag that markNotFound stores; when it is true no
                // loader is started.
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        // The current file is never loaded this way, which matches mergeCache refusing it;
        // MERGE_AND_DELETE makes the loader's reply go through mergeCache.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
            loader.putExtra("com.lanviro.passengertopmusicfree.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    /**
     * Set in onCreate; all broadcasts and receiver registrations go through it, so it must exist
     * before any other method runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheSaver replies. A reply for a name other than savingFilename is ignored, so
     * a stale reply cannot clear the guard of a newer save. Every outcome clears savingFilename
     * and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                // The time the save started, not when it is confirmed; a change made while the
                // saver ran has a later lastChangeTime and so still counts as unsaved.
                lastSaveTime = saveStartTime;

                Intent saved = new Intent();
                saved.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.lanviro.passengertopmusicfree.extra.FILENAME", filename);
                // Sent again under the AudioCache action so clients only need to listen to this
                // service's actions.
                broadcastManager.sendBroadcast(saved);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. The MERGE_AND_DELETE flag separates merge loads started by
     * loadIfNotCached from plain loads started by loadCache, and each kind has its own rules
     * below.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.MERGE_AND_DELETE", false);
                if (deleteAfterMerge) {
                    // merge cache then delete it
                    boolean deleted = mergeCache(filename);
                    // The change time is stamped only when the merge happened, so the merged
                    // entries are saved by the next saveIfChanged.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is applied only if its file is still current; if the user
                    // switched away in the meantime the reply is ignored.
                    if (filename.equals(currentFilename)) {
                        // Adopts the map now registered under the name and merges the previous
                        // current map into it; when that map is already the current one, no merge
                        // happens.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";

                        // Stamping the change time makes the loaded data count as unsaved, so the
                        // merged result is written back later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the saved cache file does not exist
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.MERGE_AND_DELETE", false);
                // For a merge load, the missing file is remembered so it is not requested again;
                // for a plain load, an error is broadcast only when the reply matches the load in
                // progress.
                if (deleteAfterMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!deleteAfterMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies; the actions are distinct, so at most one of the if blocks
     * below runs. For a reply tagged with another cache file, DOWNLOADING, PROGRESS, CANCELLED and
     * ERROR are acted on only when the current map reports the URL as downloaded; otherwise
     * CANCELLED and ERROR only stop tracking the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri, toPath;
            String cacheFilename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.AUDIO_CACHE_FILENAME");
            // Compared with the current name at reply time, which can differ from the name the
            // download was started under if setCurrentFile ran meanwhile.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent) {
                    if (!cache.isDownloaded(fromUri)) {
                        return;
                    }
                }
                toPath = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH");
                cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                // Tracking the URL here means its end reply finds it in the set and calls
                // finishDownload; if this URL was never counted, the clamp in finishDownload keeps
                // the count at zero.
                markDownloading(fromUri);

                Intent broadcast = new Intent();
                broadcast.setAction("com.lanviro.passengertopmusicfree.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcast);
            }

            if ("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || cache.isDownloaded(fromUri)) {
                    toPath = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH");
                    // Marking it saved and DOWNLOADED fires the status listener, which stamps
                    // lastChangeTime and broadcasts STATUS_CHANGE.
                    cache.markSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent throws CanceledException, which is ignored, so
                        // the rest of the handling still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    boolean isDone;
                    // Computed before removeDownloading, because after the removal isDownloading
                    // would always be false.
                    if (isCurrent || isDownloading(fromUri)) {
                        isDone = true;
                    } else {
                        isDone = false;
                    }
                    removeDownloading(fromUri);

                    broadcastDownloaded(fromUri, toPath);
                    if (isDone) finishDownload();
                }

                // For another cache file, the reply's extras are sent on to AudioCacheUpdater; its
                // SAVED reply reaches AudioCacheUpdaterReceiver, which calls finishDownload only
                // if the URL is still tracked, so a URL already finished above is not counted
                // twice.
                if (!isCurrent) {
                    // the download belongs to another cache file, so let the updater record it there
                    toPath = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty()) return;
                    Intent intent2 = new Intent("com.lanviro.passengertopmusicfree.AudioCacheUpdater.action.SET_DOWNLOADED"
                            , null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) intent2.putExtras(intent.getExtras());
                    // These are put after putExtras so they replace any same-named keys copied
                    // from the downloader's reply.
                    intent2.putExtra("com.lanviro.passengertopmusicfree.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent2.putExtra("com.lanviro.passengertopmusicfree.extra.KEY", fromUri);
                    intent2.putExtra("com.lanviro.passengertopmusicfree.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                }
            }

            if ("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent) {
                    if (!cache.isDownloaded(fromUri)) {
                        return;
                    }
                }
                // Both values are cast to int for setProgress, where the bar shows progress over
                // max; for example 1048576 of 4194304 bytes shows a quarter-filled bar.
                long progressBytes = intent.getLongExtra("com.lanviro.passengertopmusicfree.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.lanviro.passengertopmusicfree.extra.TOTAL_BYTES", 0L);
                toPath = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.TO_PATH");
                String progressText = (toPath != null) ? getFileName(toPath) : "";

                Notification notification = getNotificationBuilder()
                        .setContentText(progressText)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Using the same id as startForeground updates the foreground notification in
                // place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent) {
                    if (!cache.isDownloaded(fromUri)) {
                        // stop tracking the URL all the same, so the count and notification come down
                        if (isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            finishDownload();
                        }
                        return;
                    }
                }
                // The status is set first; finishDownload runs only for a current-file reply or a
                // tracked URL, so an untracked reply does not lower the count.
                cache.setStatus(fromUri, CacheStatus.CANCELLED);

                if (isCurrent || isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    finishDownload();
                }
            }

            if ("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent) {
                    if (!cache.isDownloaded(fromUri)) {
                        // stop tracking the URL all the same, so the count and notification come down
                        if (isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            finishDownload();
                        }
                        return;
                    }
                }
                cache.setStatus(fromUri, CacheStatus.ERROR);

                // When the downloader supplies a message it is rebroadcast under the AudioCache
                // ERROR action; otherwise broadcastError sends one with an empty FILE extra.
                String errMsg = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    broadcastErrorMessage(fromUri, errMsg);
                } else {
                    broadcastError();
                }

                if (isCurrent || isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies about downloads recorded into another cache file. SAVED
     * sends any autoplay intent and broadcasts DOWNLOADED with KEY as the URL and PATH as the
     * file; if the URL is still tracked it is also removed and finishDownload is called. CANCELLED
     * and ERROR only untrack and finish tracked URLs, without broadcasting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;

            if ("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                if (isDownloading(key)) {
                    removeDownloading(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                      broadcastDownloaded(key, path);
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            } else if ("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Order matters: the broadcast manager and notification manager come first because everything
     * below uses them. On API 26 and later the low-importance channel, hidden on the lock screen
     * with no badge, lights or vibration, is created before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map is replaced when it is null or is the shared AudioCacheMap.EMPTY instance, and
        // the status listener is attached because the field initializer does not set one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once and guarded by its null field; the save and load guards
        // are reset when their receivers are registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanviro.passengertopmusicfree.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanviro.passengertopmusicfree.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no replies arrive while shutting down; clearing
     * savingFilename also lets the saveIfChanged below start even if a save was outstanding.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, since saveIfChanged reads it and passes it to
        // startSaver.
        saveIfChanged();

        // Maps can remain in the static registry after this service is gone, so their listeners
        // are detached to stop them calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Both overrides only call through to the superclass.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action; intent and action must be non-null. START and SET_ITEM
     * only get the service started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * FILENAME extra is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when hasChanges is
     * true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) saveCache(filename);
        } else if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanviro.passengertopmusicfree.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lanviro.passengertopmusicfree.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lanviro.passengertopmusicfree.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
