package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a single worker thread, while
 * onStartCommand and the lifecycle callbacks run on the main thread. Status is also mirrored into
 * shared preferences so other components can read it.
 */
public class Audio472459_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.lanviro.passengertopmusicfree.Audio472459.PlaylistManager.";
    private static final String PREFS_NAME = "com.lanviro.passengertopmusicfree.Audio472459.PlaylistManager";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance within the process. Expand and save both
     * read it, and only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read from main-thread callbacks.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread. The shown code
     * never clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Create intent to load a playlist
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so any saved playlist counts as
        // fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status must be set before broadcastError, because that method copies the current status into
     * the error intent.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;

        // Record the provided status in a volatile field
        this.status = status;

        // Also record the status in a shared preference so other components
        // will be able to tell the status whether or not they started the
        // PlaylistManager IntentService
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long millisecsOld, startLoad = System
                        .currentTimeMillis();

                // Load the playlist from the file. This is a serial operation
                // since the entire playlist data structure is returned.
                loader.load(this, filename);

                // Was the loading cancelled or did it fail?
                if (loader.isCancelled() || loader.isFailed()) {
                    // A failure is recorded here. After a cancel onHandleIntent sets the status.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Is the currently loaded playlist too old?
                millisecsOld = startLoad - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (millisecsOld < 0 || millisecsOld > maxAgeMillisecs)) {
                    // Playlist data is too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The playlist data is recent enough
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Throw away the exception
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without touching the disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. While status is SAVING, onDestroy leaves it
        // running, but a cancel intent still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Playlist has been saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error carrying the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever written. The value persists across process restarts,
     * so it is the last status any instance wrote. A stored name that no longer matches an enum
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // Read the status recorded in a shared preference
        // so any component can know the status even if it didn't
        // start the PlaylistManager IntentService
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy. Only loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // Tell the loader task to stop loading
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Tell the expander task to stop expanding
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Get the action to perform
        final String action = intent.getAction();

        // Load the playlist if requested
        if (ACTION_LOAD.equals(action)) {
            // Set the status to indicate that we're loading a playlist
            setStatus(PlaylistStatus.LOADING);

            // What playlist should we load?
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Playlist data older than this is treated as stale.
            // The default max age is one day (24 hours).
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

            // Status is already LOADING here, so it must be replaced before broadcasting the
            // error.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist. This is a long running IO-bound operation.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins even if loading succeeded. loadPlaylist may already have set FRESH
            // and handed the playlist to AudioService, but no LOADED broadcast is sent and
            // currentPlaylist is not replaced.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Broadcast to any receivers that we loaded the playlist
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Broadcast to any receivers that the playlist wasn't loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the currently loaded playlist

            // Set status to indicate that we're expanding a playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist retPlaylist = null;
            Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist == null) {
                // There is no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the error broadcasts below still carry the id of the playlist
            // being expanded.
            String playlistId = oldPlaylist.id;

            // What resources are required to expand the playlist?
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Where should we save the expanded playlist?
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                // Expand the playlist
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expanding so a cancel intent handled on the main
                    // thread can reach it.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // Carry the playlist's own attributes over to the expanded one
                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.author = oldPlaylist.author;
                        playlistExpander.category = oldPlaylist.category;
                        playlistExpander.version = oldPlaylist.version;
                        retPlaylist = playlistExpander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes
                        ).build();
                    }
                }
            }

            // Checked after expansion so a cancelled result is never published, even if expand
            // returned a playlist.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (retPlaylist != null) {
                // Order: mark expanded, publish the new playlist and broadcast, then optionally
                // save. Saving moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know this playlist has been expanded
                AudioService.onPlaylistExpanded(retPlaylist);

                // Broadcast to any receivers of the expanded playlist
                if (retPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Later save and expand intents work on the expanded playlist.
                    setCurrentPlaylist(retPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, retPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Should we save the resulting playlist to disk?
                if (saveAfterExpanding) {
                    savePlaylist(retPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // What playlist should we save?
            Playlist playlist = getCurrentPlaylist();

            // Where should we save the playlist?
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    // Handle the "cancel" intent action
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the cancel PlaylistManager intent is sent to this IntentService,
        // make sure it does nothing when its onHandleIntent method is executed
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell this service not to load, expand, or save anything
            // once the operation it is currently running is complete
            cancelled = true;

            // Sets the state directly from the main thread. The worker sees it through the
            // volatile loader reference.
            if (loader != null) {
                // Tell the loader task to stop loading
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                // Tell the expander task to stop expanding
                expander.cancel();
            }

            // Tell Android to stop this service
            stopSelf();
        }
        // The cancel intent is still queued for onHandleIntent, where it does nothing. stopSelf()
        // without a start id stops the service even while other intents are queued.
        return super.onStartCommand(intent, flags, startId);
    }
}
