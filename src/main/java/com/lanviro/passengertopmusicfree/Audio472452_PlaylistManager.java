/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process broadcasts. LOAD reads a playlist file, rejects it
 * if it is too old, and publishes it as the current playlist. EXPAND adds tracks from four
 * string-array resources to that playlist and replaces it. SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in private shared preferences, so
 * readStatus and its helpers can query progress from any context. EXPAND needs an earlier
 * successful LOAD or setCurrentPlaylist, and CANCEL is acted on in onStartCommand on the main
 * thread.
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

public class Audio472452_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.lanviro.passengertopmusicfree.Audio472452.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.";
	/**
	 * The four actions onHandleIntent dispatches on; any other action is ignored.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them,
	 * and each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the current status name, plus the filename and/or playlist id when
	 * the failing step knows them.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * When absent the limit is one day; zero or a negative value turns the staleness check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Only EXPAND reads this, and it also needs a filename that is not empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFS_NAME = "com.lanviro.passengertopmusicfree.Audio472452.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the status enum's name().
	 */
	static final String PREFS_STATUS = "STATUS"; 
	
	/**
	 * Static, so the playlist outlives each service instance; a later intent handled by a new
	 * instance still finds the last loaded or expanded playlist here.
	 */
	private static Playlist s_currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by CANCEL and checked after the blocking load or expand returns, so a cancel that
	 * arrives mid-work discards that work's result.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the writing loader made by savePlaylist, so it is
		// left alone; otherwise a pending or running load is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isPending() || loader.isRunning())) { 
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction(); 
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//Defaults to one day.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename fails before any loader is made, with status
			// ERROR_LOADING and an error broadcast that omits a null filename.
			if((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// Blocks until the file is read, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING
			// along the way.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			
			// A cancel wins over any result, even a successful load, which is then neither
			// published nor broadcast. An expander left cancelled by an earlier EXPAND on this
			// instance also counts.
			if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			if(playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Only a successful load replaces the shared playlist; a failed one keeps the
				// previous playlist.
				s_currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Held in a local so the whole expand works on one object even if s_currentPlaylist is
			// replaced meanwhile.
			final Playlist toBeExpanded = s_currentPlaylist;
			
			if(toBeExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			final String originalPlaylistId = toBeExpanded.id;
			
			// An absent id defaults to 0, which names no resource, so all four ids have to be
			// supplied for getStringArray to succeed.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: filename "" never saves. A null filename passes this test, so with the flag
			// set, savePlaylist is called and rejects it with ERROR_SAVING.
			final boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			
			Playlist playlist = null;
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				return;
			}
			else {
				final Resources resources = getResources();
				
				if(resources != null) {
					expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
					
					if(expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						
						final Playlist.PlaylistExpander currentExpander = expander;
						// The expander starts from only the id and name, so the remaining metadata
						// is copied over for the built playlist to keep it.
						currentExpander.version = toBeExpanded.version;
						currentExpander.title = toBeExpanded.title;
						currentExpander.category = toBeExpanded.category;
						currentExpander.description = toBeExpanded.description;
						currentExpander.genre = toBeExpanded.genre;
						// The four arrays are passed side by side, in this order, to addTracks,
						// and build() yields the new playlist.
						playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// As with loading, a cancel during expansion discards the result; the error names the
			// id of the playlist that was being expanded.
			if((cancelled) || ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				
				return;
			}
			
			if(playlist != null) {
				// EXPANDED is set before any save, which then moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast is sent, so receivers that call getCurrentPlaylist
				// get the expanded playlist.
				s_currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

				if(save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current; if there is none, or no filename is given, the
			// status becomes ERROR_SAVING.
			savePlaylist(s_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {
			//Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so any existing file loads no matter how
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when it is FRESH; failure, cancel, staleness and a missing file
	 * all return null. On success AudioService is told before the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader == null) {
			return loadedPlaylist;
		}
		
		try {
			// Read before the load, so time spent reading the file does not add to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Returns null; a failed load sets ERROR_LOADING, a cancelled one leaves the status to the
			// caller.
			if((loader.isCancelled()) || (loader.isFailed())) {
				//Load failed or cancelled.
				if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return loadedPlaylist;
			}
			
			// Example: a timestamp 25 hours before now gives 90,000,000 ms, over the one-day
			// default of 86,400,000, so the playlist is STALE. A negative age means a modification
			// time in the future, and that is also treated as stale.
			long ageMillisec = now - loader.timestamp;
			
			// Only a positive limit is enforced; the 0 from buildLoadIntent skips this block.
			if(maxAgeMillisec > 0L) {
				if((ageMillisec < 0) || (ageMillisec > maxAgeMillisec)) {
					//Playlist file is too old.
					setStatus(PlaylistStatus.STALE);
					
					return loadedPlaylist;
				}
			}
			
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		catch(FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file gives NOT_FOUND and any other read error gives ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(final Playlist toBeSaved, final String filename) {
		// Validation fails with ERROR_SAVING and an error broadcast before the loader field is
		// touched.
		if((toBeSaved == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field, where CANCEL can flag it; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(toBeSaved);
		
		if(loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then prefs. commit() writes synchronously, so a readStatus call
	 * from another component sees the new value right after this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		
		if((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString(PREFS_STATUS, this.status.name());
			editor.commit();
		}
	}
	
	private void broadcastError(final String filename, final String inputPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so each caller sets its error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(inputPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws for a name that is not an
	 * enum constant, but the only writer is setStatus, which stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
