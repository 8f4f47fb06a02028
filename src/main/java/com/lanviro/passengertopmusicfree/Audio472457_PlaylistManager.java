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
 * An IntentService that loads, saves and expands Playlists in
 * worker threads.
 */
public class Audio472457_PlaylistManager extends IntentService {

    /** Action used to load a playlist */
    private static final String ACTION_LOAD = "com."
                    + "lanviro."
            + "passengertopmusicfree.Audio472457"
            + ".PlaylistManager.action.LOAD";

    /** Action used to expand the last loaded playlist */
    private static final String ACTION_EXPAND = "com."
                    + "lanviro."
            + "passengertopmusicfree.Audio472457"
            + ".PlaylistManager.action.EXPAND";

    /** Action used to save an expanded playlist to a file */
    private static final String ACTION_SAVE = "com."
                    + "lanviro."
            + "passengertopmusicfree.Audio472457"
            + ".PlaylistManager.action.SAVE";

    /** Action used to cancel any running operation */
    private static final String ACTION_CANCEL = "com."
                    + "lanviro."
            + "passengertopmusicfree.Audio472457"
            + ".PlaylistManager.action.CANCEL";
    
    /** A broadcast action indicating a playlist finished loading */
    public static final String BROADCAST_PLAYLIST_LOADED = "com." 
        + "lanviro." 
        + "passengertopmusicfree.Audio472457" 
        + ".PlaylistManager.broadcast.PLAYLIST_LOADED"; 
    
    /** A broadcast action indicating a playlist finished expanding */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com." 
        + "lanviro." 
        + "passengertopmusicfree.Audio472457" 
        + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
    
    /** A broadcast action indicating a playlist finished saving */
    public static final String BROADCAST_PLAYLIST_SAVED = "com." 
        + "lanviro." 
        + "passengertopmusicfree.Audio472457" 
        + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /** A broadcast action indicating a playlist failed to load */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com." 
                + "lanviro." 
        + "passengertopmusicfree.Audio472457" 
                + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
    
    /** A broadcast action indicating an error occurred during playlist operations */
    public static final String BROADCAST_ERROR = "com."
            + "lanviro."
            + "passengertopmusicfree.Audio472457"
            + ".PlaylistManager.broadcast.ERROR";
    
    /** The file name of a playlist */
    private static final String EXTRA_FILENAME = "com." 
        + "lanviro." 
        + "passengertopmusicfree.PlaylistManager.extra.FILENAME";
    
    /** The maximum amount of time allowed for a file to be considered up to date (in milliseconds) */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com." 
        + "lanviro." 
        + "passengertopmusicfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    /** Whether to save the file after expanding it */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.lanviro."
    		+ "passengertopmusicfree"
    		+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** The resource id of unexpanded file ids */
    private static final String EXTRA_FILES_RES_ID = 
    		"com.lanviro."
    		+ "passengertopmusicfree"
    		+ ".PlaylistManager.extra.FILES_RES_ID";
    
    /** The resource id of unexpanded track titles */
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.lanviro."
    		+ "passengertopmusicfree"
    		+ ".PlaylistManager.extra.TITLES_RES_ID";
    
    /** The resource id of unexpanded track descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.lanviro."
    		+ "passengertopmusicfree"
    		+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** The resource id of unexpanded track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.lanviro."
    		+ "passengertopmusicfree"
    		+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** The most recently loaded or expanded Playlist */
    private static Playlist lastPlaylist = null;
    
    
    public static final String EXTRA_STATUS = "com." 
        + "lanviro." 
        + "passengertopmusicfree.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = "com." 
        + "lanviro." 
        + "passengertopmusicfree.PlaylistManager.extra.PLAYLIST_ID";

    /** Indicates the status of the last interaction for either a load request, or a save request */ 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The {@link Playlist.PlaylistLoader} currently being used to load and save Playlists */
    private volatile Playlist.PlaylistLoader loader;

    /** The {@link Playlist.PlaylistExpander} currently being used to expand Playlists */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Whether the current operation (if any) has been cancelled */
    private volatile boolean cancelled;
    
	/** For broadcasting local events to other objects in the app */
	private LocalBroadcastManager broadcastManager;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }
    
    /**
     * Create an intent that may be started with {@link Context#startService}
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String file_name) {
    	
    	// A max age of 0 disables the freshness check in loadPlaylist, so a file loaded through
    	// this intent is accepted however old it is.
    	Intent result = new Intent(ACTION_LOAD, null, 
				context, Audio472457_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, file_name);
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
     
   /**
     * Attempt to load in a playlist file
     * with the given name
     * @return the loaded Playlist, or null
     */
    private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
    
    	// Returns null when the file is missing, stale or unreadable, or when the loader reports a
    	// cancel or error. An error the loader reports without throwing sets ERROR_LOADING; after
    	// a cancel the status stays LOADING for onHandleIntent to replace.
    	Playlist result = null;
    	
    	if ((this.loader = new Playlist.PlaylistLoader()) != null) {
    		
	    	try {
	    		
	    		// load up the Playlist
	    		long current_time_millisecs = System.currentTimeMillis();
	        	this.loader.load(this, file_name);
	
	        	// ensure the load wasn't cancelled or failed
	        	if (!this.loader.isCancelled() 
	        			&& !this.loader.isFailed()) {
	        		
	        		// Worked example: now = 10,000 and timestamp = 4,000 gives an age of 6,000.
	        		// With a max of 5,000 the file is STALE. A negative age (saved "in the
	        		// future") also counts as stale unless the max is 0 or less.
	        		long age = 
	        				current_time_millisecs 
	        					- this.loader.timestamp;
	        		
	        		if (max_age_millisecs <= 0L 
	        				|| (age >= 0L && age <= max_age_millisecs)) {
	        			
	            		// get the Playlist and return it
	            		result = this.loader.getPlaylist(this);
	            		
	            		// indicate the load was successful
	            		this.setStatus(PlaylistStatus.FRESH);
	            		
	            		// AudioService hears about the playlist here, before onHandleIntent stores
	            		// it in lastPlaylist and broadcasts it.
	            		AudioService.onPlaylistLoaded(result);
	        		}
	        		
	        		else {
	        			// indicate the file is too old and needs refreshing
	        			this.setStatus(PlaylistStatus.STALE);
	        		}
	        	}
	        	
	        	else if (this.loader.isFailed()) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	    	}
	    	
	    	catch (FileNotFoundException exc) {
	    		// This catch must come before the IOException catch, because FileNotFoundException
	    		// is a subclass of IOException.
	    		this.setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	
	    	catch (IOException exc) {
	    		exc.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    		
    	return result;
    }
    
    
    /**
     * Reads the status that setStatus persisted, so callers outside this service instance can see
     * it. It is UNKNOWN if nothing has been written yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// This preferences file name and the "STATUS" key must match those used in setStatus.
    	SharedPreferences prefs = 
    			context.getSharedPreferences(
    					"com.lanviro.passengertopmusicfree.Audio472457.PlaylistManager", 
    					Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", 
        					PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which lack
     * the "Audio472457" segment.
     */
    public static String getPrefix() {
    	return "com." 
        + "lanviro."  
        + "passengertopmusicfree.Audio472457"
        + ".PlaylistManager.";
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    /**
     * Attempt to save a Playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String file_name) {

    	// A null or empty file name skips the save and ends in ERROR_SAVING plus an error
    	// broadcast.
    	if (playlist != null && file_name != null && !"".equals(file_name)) {
    		
        	// While the status is SAVING, onDestroy does not cancel the loader.
        	this.setStatus(PlaylistStatus.SAVING);
        	
        	// get the latest PlaylistLoader
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader == null) {
        		return;
        	}
        		
	    	try {
	    		// save the file
	    		this.loader.save(this, file_name);
	    		this.setStatus(PlaylistStatus.SAVED);
	
	            // send an intent indicating the file was saved
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, file_name);
	            this.broadcastManager.sendBroadcast(intent);
	            // Returning here skips the error status and broadcast below.
	            return;
	    	}
	    	
	    	catch (IOException exc) {
	    		exc.printStackTrace();
	    	}
    	}

    	// Reached for invalid arguments or when the save threw an IOException.
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(file_name, null);
    }

    
    /**
     * Keeps the volatile field for this instance's broadcasts and persists the name for
     * readStatus. commit() writes synchronously, so a readStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	
        this.status = status;
        
        SharedPreferences prefs = 
        		this.getSharedPreferences(
        		"com.lanviro.passengertopmusicfree.Audio472457.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	
        	SharedPreferences.Editor prefs_editor = prefs.edit();
        	if (prefs_editor != null) {
        		prefs_editor.putString("STATUS", status.name());
        		prefs_editor.commit();
        	}
        }
    }
    
    /**
     * 
     * @param file_name			A String payload, or null
	 * @param playlist_id		A playlist id, or null
     */
    private void broadcastError(String file_name, String playlist_id) {
    	
        // The current status name is always attached, so callers must set the failure status
        // before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
    	
        if (file_name != null) {
        	intent.putExtra(EXTRA_FILENAME, file_name);
        }
         
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
        
        this.broadcastManager.sendBroadcast(intent);
    }
    
	
	/**
	 * This field is static, so it is shared by every instance. It stays null until a load succeeds
	 * or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return lastPlaylist;
	}
 	
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	    // Must be set before onHandleIntent runs, since every broadcast goes through it.
	    this.broadcastManager =
	      LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancels a loader that is still running or pending, unless a save is under way.
		if (this.status != PlaylistStatus.SAVING 
				&& this.loader != null
				&& (this.loader.isRunning() 
						|| this.loader.isPending())) {
			
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null 
				&& (this.expander.isRunning() 
					|| this.expander.isPending())) {
			
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        
    	if (intent != null) {

    		String action = intent.getAction();

    		// load the Playlist from the file system
    		if (ACTION_LOAD.equals(action)) {

    			this.setStatus(PlaylistStatus.LOADING);
    			
    			String file_name = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, the max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
    			// createLoadIntent always passes 0.
    			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

    			if (file_name != null && !"".equals(file_name)) {

    				// try to load the file
    				Playlist result = this.loadPlaylist(
    						file_name, max_age_millisecs);
    				
    				// ensure the operation wasn't cancelled
    				if (this.cancelled || (this.loader != null 
    						&& this.loader.isCancelled()) 
    							|| (this.expander != null 
    								&& this.expander.isCancelled())) {
    					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    					this.broadcastError(file_name, null);
    				}
    				// send appropriate intents accordingly
    				else if (result != null) {
    					
    		            // send an intent indicating the playlist finished loading 
    					if (result != null) {
    						
    			            Intent intent1 = new Intent();
    			            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
    			            intent1.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						// lastPlaylist changes only on a successful, uncancelled load.
    						lastPlaylist = result; // keep track of the running playlist
    						
    						intent1.putExtra(EXTRA_FILENAME, file_name);
    						intent1.putExtra(EXTRA_PLAYLIST_ID, result.id); // broadcast the id of the playlist
    						this.broadcastManager.sendBroadcast(intent1);
    					}
    				}
    				
    				else {
    					
    		            // send an intent indicating the playlist failed to load
    		            Intent intent1 = new Intent();
    		            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		            intent1.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status tells listeners why the load failed, e.g. NOT_FOUND, STALE or
    					// ERROR_LOADING.
    					intent1.putExtra(EXTRA_STATUS, this.status.name());
    					intent1.putExtra(EXTRA_FILENAME, file_name);
    					this.broadcastManager.sendBroadcast(intent1);
    				}
    			}

    			else {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(file_name, null);
    			}
    		}

    		// expand the last loaded playlist
    		else if (ACTION_EXPAND.equals(action)) {

    			this.setStatus(PlaylistStatus.EXPANDING);
    			
    			// Works on whatever was last loaded, expanded or set. Copying it to a local keeps
    			// this run unaffected if the field changes.
    			Playlist unexpanded_playlist = lastPlaylist;
    			if (unexpanded_playlist != null) {
    				
    				Playlist result = null;
    				String id = unexpanded_playlist.id;
    				
    				String file_name = null;
    				// These ids default to 0, which is never a valid resource id. getStringArray
    				// then throws Resources.NotFoundException, so callers must supply all four.
    				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				boolean save_after_expanding = false;
    				
    				file_name = intent.getStringExtra(EXTRA_FILENAME);
    				// A null file name also passes this test, and a later save with it ends in
    				// ERROR_SAVING.
    				if (!"".equals(file_name)) {
    					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				}
    				
    				// check for immediate cancellation
    				if (this.cancelled) {
    					
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, unexpanded_playlist.id);
    					return;
    				}
    				
    				// ensure the unexpanded Playlist is not null
    				else if (unexpanded_playlist != null) {

    					Resources resources = this.getResources();
    					if (resources != null) {
    						
    						// Kept in a field so that onStartCommand and onDestroy can cancel an
    						// expansion in progress.
    						this.expander = 
    								new Playlist.PlaylistExpander(
    										unexpanded_playlist.id, 
    										unexpanded_playlist.name);
    						
    						if (this.expander != null) {
    							
				    			String[] file_name_array = resources.getStringArray(files_res_id);
				    			String[] title_array = resources.getStringArray(titles_res_id);
				    			String[] description_array = resources.getStringArray(descriptions_res_id);
				    			String[] track_type_array = resources.getStringArray(track_types_res_id);
    							
    							this.expander.trackType = unexpanded_playlist.trackType;
    							this.expander.usingDefaultImages = unexpanded_playlist.usingDefaultImages;
    							this.expander.trackTypeOverride = unexpanded_playlist.trackTypeOverride;
    							this.expander.unexpandedTitle = unexpanded_playlist.unexpandedTitle;
    							this.expander.audioItemSource = unexpanded_playlist.audioItemSource;
    							result = this.expander.addTracks(file_name_array, title_array,
    									description_array, track_type_array).build();
    						}
    					}
    				}

    				// Cancellation takes precedence over any result the expander returned.
    				if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
    					
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, id);
    				}
    				
    				else if (result != null) {
    					 
    					this.setStatus(PlaylistStatus.EXPANDED);
    					
    					// AudioService receives the expanded result, not the unexpanded playlist.
    					AudioService.onPlaylistExpanded(result);
    					
    		            // send an intent indicating the playlist finished expanding
    					if (result != null) {
    						
    			            Intent intent1 = new Intent();
    			            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			            intent1.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						// From here on, EXPAND and SAVE act on the expanded playlist.
    						lastPlaylist = result; // keep track of the running playlist
    						
    						intent1.putExtra(EXTRA_PLAYLIST_ID, result.id); // broadcast the id of the playlist
    						this.broadcastManager.sendBroadcast(intent1);
    					}
    					
    					// Saving runs after the EXPANDED broadcast, so the final status becomes
    					// SAVED or ERROR_SAVING.
    					if (save_after_expanding) {
    						this.savePlaylist(result, file_name);
    					}
    				}
    				
    				else {
	    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				this.broadcastError(null, id);
    				}
    			}
    			
    			else {
    				// Nothing has been loaded yet, so there is no id to report.
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				this.broadcastError(null, null);
    			}
    		}

    		// save the last Playlist to a file
    		else if (ACTION_SAVE.equals(action)) {

    			this.setStatus(PlaylistStatus.SAVING);
    			
    			Playlist playlist = lastPlaylist;
    			String file_name = intent.getStringExtra(EXTRA_FILENAME);

    			this.savePlaylist(playlist, file_name);
    		}


    		else if (ACTION_CANCEL.equals(action)) {
    			// do nothing
    		}
    	}
    }
    
	/**
	 * Runs on the main thread when the intent arrives, not in the worker queue, so a CANCEL
	 * reaches a LOAD or EXPAND that is still running. The cancelled flag is only ever set to true,
	 * so later LOAD and EXPAND requests handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// Passing every intent on lets IntentService queue it. A queued CANCEL does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
