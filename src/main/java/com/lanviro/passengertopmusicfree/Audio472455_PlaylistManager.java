/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is handled earlier, in onStartCommand on the main thread, by flagging the running
 * loader or expander. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences under "STATUS", which is how the static isLoading, isSaving and isExpanding
 * helpers see it from other components. The playlist from a load or expand is kept in a static
 * field, and a later expand or save works on it. Results go out as local broadcasts, and
 * AudioService is told about each loaded or expanded playlist.
 */
package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanviro.passengertopmusicfree.Playlist.PlaylistExpander;
import com.lanviro.passengertopmusicfree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This class handles loading and saving the user's playlist, as well as expanding
 * a rough-draft playlist into a fully-formed playlist.
 */
public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Both the request actions and the broadcast actions are built on this prefix, while the extra
	 * keys below spell out their own full names.
	 */
	public static String getActionPrefix() {
		return "com.lanviro.passengertopmusicfree.Audio472455.PlaylistManager.";
	}

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	protected static final String EXTRA_STATUS = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	protected static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives a single service instance. An IntentService stops itself once its
	 * queue is empty, so a later EXPAND or SAVE handled by a new instance still finds the
	 * playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError and the NOT_LOADED broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request, and never reset within this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Check the status of the PlaylistManager thread
	 */
	static boolean isLoading(ContextWrapper activity) {
		// EXPANDING counts as loading here and also as saving in isSaving, so a caller polling
		// either helper waits out an expansion.
		PlaylistStatus loadStatus = readStatus(activity);
		return loadStatus == PlaylistStatus.LOADING
				|| loadStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager thread is expanding
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the status of the PlaylistManager thread
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus loadStatus = readStatus(activity);
		return loadStatus == PlaylistStatus.SAVING
				|| loadStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read the current status of the PlaylistManager thread
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		// Reads the value setStatus commits. It falls back to UNKNOWN when no status has been
		// stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				activity.getSharedPreferences("com.lanviro.passengertopmusicfree.Audio472455.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set the playlist loaded from the last PlaylistManager operation
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Retrieve the playlist loaded from the last PlaylistManager operation
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Creates an intent that starts this service to load the playlist from the given file.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 turns off the staleness test in loadPlaylist, which only applies when
		// maxAgeMilliSecs > 0. A LOAD intent without this extra gets one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472455_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load the user's saved playlist.
	 *
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return a Playlist object
	 */
	private Playlist loadPlaylist(String filename,
								  long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Kept in a field so that a cancel in onStartCommand or onDestroy can mark this loader
		// CANCELLED while load() is still running.
		loader = new PlaylistLoader();
		if (loader == null) {
			// no loader
		} else {
			try {
				playlist = null;
				// The time is taken before load() runs. For example, with a one-day max age of
				// 86,400,000 ms, a file timestamp 90,000,000 ms before now gives age > max, so the
				// result is STALE and null is returned. A timestamp after now (age < 0) is also
				// STALE.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load returns null but leaves the status at LOADING. onHandleIntent
				// then sees loader.isCancelled() and reports CANCELLED_LOADING. Only a failure
				// sets ERROR_LOADING here.
				if (loader.isCancelled()
						|| loader.isFailed()) {
					// nothing loaded
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (age < 0
							|| age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {

						// Only this fresh branch returns a non-null playlist, and only here is
						// AudioService told of it.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first. That gives
				// NOT_FOUND, which reaches receivers through the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Write the contents of the given Playlist object to the file with the given FILE,
	 * and notify via broadcast.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or empty filename is rejected before any write. broadcastError leaves
		// out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			// problem
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced here and the status is SAVING, so onDestroy leaves this
			// loader alone while the write runs.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				// no loader
			} else {

				try {
					loader.save(this, filename);

					// SAVED is committed before the broadcast, so a receiver that calls readStatus
					// sees the finished state.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Expand this rough-draft Playlist into a fully-formed Playlist with
	 * full Track descriptions
	 *
	 * @param loadedPlaylist the rough-draft Playlist object
	 * @param filesResId     the resource identifier of the file with the track file names
	 * @param titlesResId    the resource identifier of the file with the track titles
	 * @param descriptionsResId    the resource identifier of the file with the track descriptions
	 * @param trackTypesResId    the resource identifier of the file with the track types
	 * @param filename       the name of the file in which to save the fully-formed Playlist
	 * @param saveAfterExpanding whether to save the fully-formed Playlist
	 */
	private void expandPlaylist(Playlist loadedPlaylist,
								Integer filesResId, Integer titlesResId,
								Integer descriptionsResId, Integer trackTypesResId,
								String filename, boolean saveAfterExpanding) {

		Playlist playlist = null;

		// A cancel that came before expansion starts is reported at once, with the draft
		// playlist's id.
		if (cancelled) {

			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylist.id);
			return;
		} else if (loadedPlaylist == null) {
			// it already broadcast error
		} else {

			Resources res = this.getResources();
			if (res == null) {
				// problem
			} else {
				expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
				if (expander == null) {
					// no expander
				} else {

					// The four arrays come from the resource ids carried in the EXPAND intent and
					// are handed to addTracks together.
					String[] fileNames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					// The id and name go through the constructor; the remaining draft metadata is
					// copied so that build() carries it into the full playlist.
					expander.description = loadedPlaylist.description;
					expander.imageUrl = loadedPlaylist.imageUrl;
					expander.author = loadedPlaylist.author;
					expander.genre = loadedPlaylist.genre;

					playlist = expander
							.addTracks(fileNames, titles, descriptions, trackTypes)
							.build();

				}
			}
		}

		// Checked after addTracks() returns, so a cancel that arrives during expansion is reported as
		// CANCELLED_EXPANDING, not EXPANDED.
		if (cancelled || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, loadedPlaylist.id);
		} else {

			// playlist is still null here when there was no draft, no Resources or no expander, or
			// when build() returned null. All of these end as ERROR_EXPANDING.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the draft before the broadcast, so a receiver
					// calling getLoadedPlaylist, and any later SAVE, gets the expanded version.
					Audio472455_PlaylistManager.loadedPlaylist = playlist;
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent);
				}

				// Saving runs on the same worker thread right away, so the status moves EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING, and a second broadcast follows the
				// EXPANDED one.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, loadedPlaylist.id);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast sent by this service goes through this manager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// An active loader is cancelled except while SAVING, so a save in progress is not cut off.
		// A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning()
				|| loader.isPending())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1)); // one day

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any cancel flag wins over a result, so even a playlist that did load is
					// reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers can fetch it at once with
							// getLoadedPlaylist.
							Audio472455_PlaylistManager.loadedPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}

					} else {
						// No cancel and no playlist: EXTRA_STATUS carries the status loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or a setLoadedPlaylist call.
				// Without one, the error broadcast carries neither a filename nor an id.
				Playlist loadedPlaylist = Audio472455_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				} else {

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename blocks saving here. A null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					expandPlaylist(loadedPlaylist,
							filesResId, titlesResId, descriptionsResId, trackTypesResId,
							filename, saveAfterExpanding);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist loadedPlaylist = Audio472455_PlaylistManager.getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is held in the static field; if none is held,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// this action is handled in onStartComand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expansion that is already running. super.onStartCommand still queues the CANCEL
			// intent, which onHandleIntent ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees each new status
	 * before the worker moves on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences =
				getSharedPreferences("com.lanviro.passengertopmusicfree.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the status first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
