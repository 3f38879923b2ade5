/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step is also written to shared preferences
 * through setStatus, so static helpers such as getStatus and isLoadingOrExpanding can report
 * progress without a reference to the service. Load and expand both store their result in the
 * static loadedPlaylist, which later expand and save requests read, so an expand needs a
 * successful load or a setLoadedPlaylist call first. Cancel intents are handled in onStartCommand
 * on the main thread: they set the cancelled flag and cancel the current loader and expander,
 * which onHandleIntent checks after each step.
 */
package com.mivorio.dev453956.app993481;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37895_PlaylistManager extends IntentService
{    	
    /**
     * Also returned by getActionPrefix, so other code can build or match these action strings.
     */
    private static final String ACTION_BASE = "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.";
	/**
	 * Default max age in milliseconds for a load intent that has no EXTRA_MAX_AGE_MS; 86400000 ms
	 * is 24 hours.
	 */
	private static final int MAX_OLD_AGE = 86400000;
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String BROADCAST_BASE = "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    
    /**
     * Volatile because onHandleIntent replaces these on the worker thread, while onStartCommand
     * and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read it for
     * EXTRA_STATUS, and onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, on a cancel intent; after that, every later load or expand in
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    
	public Podcast37895_PlaylistManager() {
        super("Podcast37895_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service to pass to startService; the file name must be
     * non-empty, or the load ends with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L); // a max age of 0 disables the staleness check
		return intent;
    }
    
	/**
	 * Loads the playlist, or returns null if it is missing, stale or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try {
				// The time is taken before the read, so the time spent reading does not count
				// towards the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled or failed read returns null without changing the status, which stays
				// LOADING; onHandleIntent then reports a cancellation or a not-loaded broadcast.
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					playlist = null;
				}
				else
				{
					long age = now - playlistFile.timestamp;
					// Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
					// age 90000000 exceeds maxAge, so the playlist is STALE and null is returned;
					// a timestamp in the future gives a negative age and is also stale. With
					// maxAge 0 this test is skipped.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context while the service is not running;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
    	SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS_KEY))
    	{
    		status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	// most recently loaded or expanded playlist, shared by all service instances
	private static Playlist loadedPlaylist;
	
	/**
	 * Sets the playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that later expand and save requests work on.
		Podcast37895_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to disk
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {		
		// A null playlist or a null or empty file name ends with ERROR_SAVING; broadcastError
		// leaves out the file name extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that a cancel or onDestroy can reach the loader while it writes.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the current status and writes it to the shared preferences
	 */
	private void setStatus(PlaylistStatus statusType) {
		status = statusType;
		// The status is set in memory first, then persisted, so broadcasts sent right after this
		// call carry the new value.
		saveStatus(PREF_STATUS_KEY, statusType);
	}
	
	/**
	 * Broadcasts that the playlist has been saved
	 */
	private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the specified status to the shared preferences
	 */
	private void saveStatus(final String key, final PlaylistStatus statusType) {
    	final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		final SharedPreferences.Editor edit = sharedPrefs.edit();
    		if (edit != null) {
    			edit.putString(key, statusType.name());
    			// commit writes synchronously, so a getStatus call made after setStatus returns
    			// sees the new value.
    			edit.commit();
    		}
    	}
	}

	/**
	 * Broadcasts that an interaction with the playlist failed
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as the error cause, so each caller calls setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the playlist, if any, set during this instance of the app
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These three helpers read only the persisted status, so they reflect the last setStatus of
	 * any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override  
	public void onCreate() 
	{  
	  super.onCreate();  
	  broadcastManager = LocalBroadcastManager.getInstance(this);	  
	}  

	@Override
	public void onDestroy()
	{
		// cancel any file operations
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles activities performed against the service.<br/>
	 * For each activity, the processing is performed on the current
	 * handler thread, and a service message broadcast when the work is done.
	 * An error message is broadcast if an error or interrupt occurs.
	 */
	@Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one at a time in arrival order, on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Intents from createLoadIntent carry 0, so only intents built elsewhere without
            	// this extra get the 24-hour limit.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_OLD_AGE);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAge);
            	// The expander check can match a cancelled expander left over from an earlier
            	// expand in this same instance.
            	if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
            			expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);

            		return;
            	}
            	if (playlist != null) {                 
            		// broadcast that a playlist has been loaded
            		if (playlist != null) {
	                    Intent intentLoaded = new Intent();
	                    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                    // loadedPlaylist is set before the broadcast, so receivers calling
	                    // getLoadedPlaylist see the new playlist.
	                    loadedPlaylist = playlist;
	                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
	                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(intentLoaded);
            		}
            	}
            	else {
            		// broadcast that playlist failed to load
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // reader reported an error.
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works only on a playlist from an earlier load or a setLoadedPlaylist
            	// call.
            	final Playlist playlist = loadedPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	Playlist expandedPlaylist = null;
               	// Each resource id defaults to 0, which is not a valid resource, so getStringArray
               	// would throw; callers must supply all four ids.
               	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
             	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
             	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
             	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
             	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing file name is null, which passes the empty-string test, so save can be
            	// true and savePlaylist then ends with ERROR_SAVING.
            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Resources res;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
            		return;
            	}
            	else if (playlist != null && (res = getResources()) != null && (expander = 
            			new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
            		// The four arrays are handed together to expand.
            		final String[] fileUrls = res.getStringArray(filesResId);
            		final String[] fileTitles = res.getStringArray(titlesResId);
            		final String[] fileDescriptions = res.getStringArray(descriptionsResId);
    				final String[] trackTypes = res.getStringArray(trackTypesResId);
        			// The playlist's metadata is copied onto the expander so the built playlist
        			// keeps it.
        			expander.author = playlist.author;  
        			expander.artworkUrl = playlist.artworkUrl;
        			expander.description = playlist.description; 
        			expander.website = playlist.website;
        			expander.path = playlist.folder;
        			expander.episodeClassName = playlist.className;
        			expandedPlaylist = expander.
        					expand(fileUrls, fileTitles, fileDescriptions, trackTypes).build();
            	}
            	// Checked after expand returns, because a cancel during expansion may still leave
            	// a built playlist.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
            		return;
            	}
            	if (expandedPlaylist != null) {
            		// broadcast that playlist was successfully expanded
            		setStatus(PlaylistStatus.EXPANDED);
            		// The expanded playlist replaces loadedPlaylist, so a later save writes the
            		// expanded version.
            		AudioService.playlistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
            		}
            		// The save runs after the expanded broadcast, so the status moves from
            		// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            		if (save) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	}
            	else {
            		// broadcast that playlist could not be expanded
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// The save uses whatever loadedPlaylist holds, either the last load or the last
            	// expand.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = loadedPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
	 * running instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		// cancel any file operations
        		if (playlistFile != null) {
        			playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
            	// Asks the service to stop, which leads to onDestroy; the cancel intent is still
            	// passed to super and reaches onHandleIntent, which does nothing with it.
            	this.stopSelf();            	
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
