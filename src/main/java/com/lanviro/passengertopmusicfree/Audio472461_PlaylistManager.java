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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.lanviro.passengertopmusicfree.Audio472461.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.lanviro.passengertopmusicfree.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PLAYLIST_MANAGER_PREFERENCES_KEY = "com.lanviro.passengertopmusicfree.Audio472461.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	// Set when a cancel request arrives.
	private volatile boolean cancelled;
	
	/** The currently active playlist. */
	private static Playlist currentPlaylist = null;
	
	// Loads and saves playlist files.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expands a playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This in-memory copy starts as UNKNOWN for each new service instance, while the copy in
	 * preferences keeps the last value across instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to broadcast intents.
	private LocalBroadcastManager broadcastManager;
	
	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}
	
	/**
	 * Builds and returns an Intent to load a playlist.
	 * @param context      The Context to use.
	 * @param filename     The name of the playlist file.
	 * @return An Intent to load a new playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Launch loader in its own thread.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches the age check in loadPlaylist off, so a load started here accepts a
		// playlist of any age. An intent without this extra gets one day (86400000 ms) in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Loads a new playlist file.
	 *
	 * @param filename     The name of the playlist file to load.
	 * @param maxAgeMillisecs If you do not want to load a playlist that has expired, set this to the maximum allowable age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// Instantiate the playlist loading process.
		this.loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (this.loader != null) {

			try {
				// The time is taken before the load, so the time the load takes does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				// If cancelled or problem loading, return null playlist. A problem is ERROR_LOADING.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Check the age of the playlist. If it's too old, report it as stale.
				long ageMillisecs = now - this.loader.timestamp;
				// A positive limit rejects a playlist that is too old and also one whose timestamp
				// lies in the future. For example, with now = 10,000 and timestamp = 12,000 the
				// age is -2,000, so the playlist is reported as stale.
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Record the playlist.
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Share the playlist with the Audio Service.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or every failure would become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the playlist status.
	 * @param context A Context with a reference to the PlaylistManager's preferences.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Default to unknown.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// If no status has been saved, return.
		SharedPreferences prefManager = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
		// Status is read from preferences rather than from the instance field, so static callers
		// get the last recorded state without holding a service instance.
		if (prefManager == null || !prefManager.contains(PREFERENCE_STATUS))
			return playlistStatus;
		
		// Retrieve and return the playlist status.
		playlistStatus = PlaylistStatus.valueOf(prefManager.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}
	
	/**
	 * Retrieves the action name prefix.
	 * @return The action name prefix.
	 */
	public static String getActionPrefix(){
		// Every broadcast action is built from this prefix, so receivers can use it to match all
		// of this service's broadcasts.
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores the current playlist for the Activity.
	 * @param playlist The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist file.
	 *
	 * @param filename The name of the playlist file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Error saving playlist, if there isn't a currently-active Playlist or filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// This is set again here, after ACTION_SAVE already set it, because the expand path also
		// calls this method. While the status reads SAVING, onDestroy leaves the writer alone.
		setStatus(PlaylistStatus.SAVING);
		
		// Instantiate the playlist file writer.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that the playlist was saved.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Records the playlist status.
	 * @param playlistStatus The playlist status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		// If the manager's preferences do not exist, cancel, since cannot save the status.
		SharedPreferences prefManager = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, MODE_PRIVATE);
		if (prefManager == null)
			return;
		
		// Save the playlist status in the preferences.
		SharedPreferences.Editor editManager = prefManager.edit();
		if (editManager != null) {
			editManager.putString(PREFERENCE_STATUS, playlistStatus.name());
			// commit() writes synchronously, so readStatus in any component sees the new status as
			// soon as setStatus returns.
			editManager.commit();
		}
	}
	
	/**
	 * Broadcasts an error to the activities.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so every caller must set the error
		// status before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/** Retrieves the current playlist for Activities. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Retrieve the local broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel the file loader, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A save in progress is left to finish, so stopping the service never abandons a
			// half-written file.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel the expander too.
		if (this.expander != null && (this.expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Halt if there are no values.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		/* Load Playlist */
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// true from the moment the intent is handled.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Report a cancellation if the service, loader or expander was cancelled.
			if (cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				// Cancellation is checked before the null-playlist case, so a cancelled load
				// reports BROADCAST_ERROR rather than BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			
			// Check if loader hit an error, and report back to user.
			else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status here holds the reason recorded by loadPlaylist, such as STALE, NOT_FOUND
				// or ERROR_LOADING, so receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
			} else {
				// Otherwise, broadcast the playlist id and location of the
				// playlist file.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Also, immediately record the currently-active playlist in memory.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		
		/* Expand Playlist */
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Recall the currently active playlist.
			Playlist playlist = currentPlaylist;
			
			// Without a playlist there is nothing to expand.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedPlaylist = null;
			
			// Record the ID of the playlist being expanded.
			String playlistId = playlist.id;
			
			// Each of these four extras must name a string-array resource. All four arrays are
			// read unconditionally when expansion runs.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the file after expansion, if specified.
			boolean saveAfterExpanding = ("".equals(filename))
					? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel that arrived before this point skips building entirely. A cancel that
			// arrives during building is caught by the expander check below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					
					// Instantiate the playlist expanding process.
					this.expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.name);
					
					// If the expander was instantiated.
					if (this.expander != null) {
						
						// Query the list of filenames.
						final String[] filenames = resources.getStringArray(filesResId);
						
						// Query the list of titles.
						final String[] titles = resources.getStringArray(titlesResId);
						
						// Query the list of descriptions.
						final String[] descs = resources.getStringArray(descsResId);
						
						// Query the list of track types.
						final String[] trackTypes = resources.getStringArray(tracksTypesResId);
						
						// Preserve the metadata from the original playlist.
						this.expander.title = playlist.title;
						this.expander.description = playlist.description;
						this.expander.genre = playlist.genre;
						this.expander.author = playlist.author;
						this.expander.artwork = playlist.artwork;
						
						// Build the expanded playlist.
						expandedPlaylist = this.expander
								.addTracks(filenames, titles, descs, trackTypes)
								.build();
					}
				}
			}
			
			if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Share the expanded playlist with the Audio Service.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Broadcast the playlist id and location of the playlist file.
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Overwrite the current playlist in memory.
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Save the playlist, if requested.
				if (saveAfterExpanding) {
					// Saving follows the EXPANDED broadcast, so the stored status moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		/* Save Playlist */
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the currently-active playlist.
			savePlaylist(currentPlaylist, filename);
		}
		
		/* Cancel */
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If this is a cancellation request, cancel the expander or loader,
		// whichever one is active.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			
			// onStartCommand runs on the main thread before the intent is queued. A cancel
			// therefore reaches the loader or expander while onHandleIntent is still busy on the
			// worker thread, which is why these fields are volatile.
			cancelled = true;
			if (loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent ignores it when it gets
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
