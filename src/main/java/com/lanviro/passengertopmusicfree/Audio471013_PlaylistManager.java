/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports results as local broadcasts whose actions start with ACTION_PREFIX. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through getStatus and the isLoading, isExpanding and isSaving helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so
 * a load or setCurrentPlaylist must come before them. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the loader, the expander and mCancelled so the worker abandons its
 * request.
 */
package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Request actions and broadcast actions share this prefix; receivers filter on it plus
     * "broadcast." and a name such as PLAYLIST_LOADED or ERROR.
     */
    private static final String ACTION_PREFIX =
        "com.lanviro.passengertopmusicfree.Audio471013.PlaylistManager.";
    private static final String ACTION_LOAD =
        (ACTION_PREFIX + "action.LOAD");
    private static final String ACTION_EXPAND =
        (ACTION_PREFIX + "action.EXPAND");
    private static final String ACTION_SAVE =
        (ACTION_PREFIX + "action.SAVE");
    private static final String ACTION_CANCEL =
        (ACTION_PREFIX + "action.CANCEL");
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
        "com.lanviro.passengertopmusicfree.Audio471013.PlaylistManager";

    /* Playlist last loaded or expanded by this service. */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy use these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader  = null;
    private volatile Playlist.PlaylistExpander mExpander = null;

    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this service instance
     * every later load and expand ends as cancelled.
     */
    private volatile boolean mCancelled = false;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * the STATUS extra, so it must be set before they run.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager mBroadcaster;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; a LOAD intent without that extra falls back to one day.
     */
    static Intent createLoadIntent(Context context,
                                   String  filename)
    {
        Intent intent =
            new Intent(ACTION_LOAD,
                       null,
                       context,
                       Audio471013_PlaylistManager.class);

        intent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME",
                        filename);
        intent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        return intent;
    }

    /**
     * Load a playlist
     *
     * @param filename     - file to load from
     * @param maxAgeMillis - maximum accepted age, or 0 for any age
     *
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis)
    {
        Playlist pl = null;

        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                mLoader.load(this,
                             filename);

                // A cancelled or failed loader returns null; a failed one sets ERROR_LOADING. The
                // caller then reports CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
                if (mLoader.isCancelled() ||
                    mLoader.isFailed())
                {
                    pl = null;

                    if (mLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    if (maxAgeMillis > 0L) {
                        // Example: with maxAgeMillis of one day (86400000) and a timestamp two
                        // days old, ageMillis is 172800000, so the status becomes STALE and null
                        // is returned. A timestamp later than the start time gives a negative age
                        // and is also stale.
                        long    ageMillis = (currentTimeMillis - mLoader.timestamp);

                        if ((ageMillis < 0L) ||
                            (ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    // FRESH is stored and AudioService is told of the playlist here, before the
                    // caller checks for cancellation or sets currentPlaylist.
                    pl = mLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is kept apart from other read errors, so receivers of
                // PLAYLIST_NOT_LOADED see NOT_FOUND in the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored yet;
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus    s     = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                                                                      Context.MODE_PRIVATE);

        if ((prefs != null) &&
            prefs.contains("STATUS"))
        {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                       PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Set current playlist.
     *
     * @param playlist playlist being played
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist
     *
     * @param pl       - playlist to save
     * @param filename - file to save to
     *
     */
    private void savePlaylist(Playlist pl,
                              String   filename)
    {
        // A null playlist, as when SAVE arrives before any load or expand, or a null or empty
        // filename, ends here with ERROR_SAVING and an ERROR broadcast that carries the filename,
        // if any.
        if ((pl == null) ||
            (filename == null) ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
            return;
        }

        // Marking SAVING before writing makes onDestroy leave the loader alone while the save
        // runs.
        setStatus(PlaylistStatus.SAVING);

        mLoader = new Playlist.PlaylistLoader(pl);

        if (mLoader != null) {
            try {
                // SAVED and PLAYLIST_SAVED follow only when save returns without an IOException.
                mLoader.save(this,
                              filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME",
                                filename);
                mBroadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,
                               null);
            }
        }
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so getStatus
     * returns the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME,
                                                            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("STATUS",
                            status.name());
                e.commit();
            }
        }
    }

    /**
     * errorMessage goes into the FILENAME extra, and every caller passes a filename or null. The
     * STATUS extra takes the current status, so callers set the error status first.
     */
    private void broadcastError(String errorMessage,
                                String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.STATUS",
                        status.name());

        if (errorMessage != null) {
            broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME",
                            errorMessage);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }

        mBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Get current playlist.
     *
     * @return playlist being played
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

          return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING also counts as saving here, as it does for isLoading.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast from onHandleIntent and savePlaylist goes through this broadcaster, so
        // it must exist before any intent is handled.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING. In any other state a pending or running
        // loader is marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (mLoader != null) &&
            (mLoader.isPending() ||
             mLoader.isRunning()))
        {
            // Marks the loader cancelled by writing its state directly, the same way
            // onStartCommand does.
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((mExpander != null) &&
            (mExpander.isPending() ||
             mExpander.isRunning()))
        {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // For LOAD the status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, and the cancellation check below can replace it with
            // CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        DateUtils.DAY_IN_MILLIS); // 24-hour default

                if ((filename == null) ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);

                    return;
                }

                Playlist pl = loadPlaylist(filename,
                                           maxAgeMillis);

                // A cancel that arrives during the load discards even a playlist that loaded
                // successfully, so currentPlaylist keeps its old value.
                if (mCancelled ||
                    ((mLoader != null) &&
                     mLoader.isCancelled()) ||
                    ((mExpander != null) &&
                     mExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                                   null);

                    return;
                }

                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;

                        broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME",
                                        filename);
                        broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.PLAYLIST_ID",
                                        pl.id);

                        mBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Sent for stale, missing, failed or otherwise null loads; the STATUS extra
                    // tells receivers which one.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.STATUS",
                                    status.name());

                    broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME",
                                    filename);
                    mBroadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* Expand the current playlist from resource arrays. */
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so it fails with ERROR_EXPANDING
                // when no load, expand or setCurrentPlaylist came first.
                Playlist pl = currentPlaylist;

                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);

                    return;
                }

                final String playlistId     = pl.id;
                // Resource ids of the four string arrays passed to addTracks; each defaults to 0
                // when its extra is absent.
                final int    filesResId     = intent.getIntExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILES_RES_ID",
                                                                 0);
                final int    titlesResId    = intent.getIntExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.TITLES_RES_ID",
                                                                 0);
                final int    descsResId     = intent.getIntExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                 0);
                final int    trackTypesResId = intent.getIntExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                 0);
                final String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing filename with the save flag set still
                // calls savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                    intent.getBooleanExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                           false));
                Playlist expanded = null;

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   playlistId);
                    return;
                } else if (pl != null) {
                    Resources res = getResources();

                    if (res != null) {
                        mExpander =
                            new Playlist.PlaylistExpander(playlistId, pl.name);

                        if (mExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expanded playlist takes the id and name given to the constructor
                            // and copies these four fields from the current playlist.
                            mExpander.description = pl.description;
                            mExpander.owner = pl.owner;
                            mExpander.category = pl.category;
                            mExpander.version = pl.version;

                            expanded = mExpander.addTracks(files,
                                                           titles,
                                                           descs,
                                                           trackTypes).build();
                        }
                    }
                }

                if (mCancelled ||
                    ((mExpander != null) &&
                     mExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   playlistId);

                    return;
                }

                // Order on success: EXPANDED status, AudioService notified, currentPlaylist
                // replaced and PLAYLIST_EXPANDED sent, then the optional save, which moves the
                // status to SAVING and then SAVED or ERROR_SAVING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;

                        broadcastIntent.putExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.PLAYLIST_ID",
                                        expanded.id);
                        mBroadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded,
                                     filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* Save the current playlist. */
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current, which may come from an earlier load, an
                // expand or setCurrentPlaylist.
                Playlist pl =
                    currentPlaylist;
                final String filename = intent.getStringExtra("com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME");

                savePlaylist(pl,
                             filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled. The CANCEL intent is still passed on to the queue, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int    flags,
                              int    startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (mExpander != null) {
                    mExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels any pending or
                // running expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
