/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. Progress is kept as a status that is stored both in a volatile field and in private
 * shared preferences, so other components can poll it through the static getters. A load reads a
 * file and keeps it only if it is fresh enough, then publishes it as the static shared playlist.
 * An expand builds a new playlist from that shared playlist plus string-array resources, and can
 * save it afterwards. A save writes the shared playlist to a file, and every outcome is reported
 * through local broadcasts.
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

public class Podcast37894_PlaylistManager extends IntentService {
	
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The current job's reader/writer and expander are kept here so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; it holds the last loaded or expanded
     * playlist and is the input for expand and save.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Also used as the shared preferences file name for the persisted status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app993481.Podcast37894" + ".PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so senders must use these
     * constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app993481.PlaylistManager" + ".extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public Podcast37894_PlaylistManager() {
        super("Podcast37894_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the freshness check in loadPlaylist, unlike the 24-hour default used
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37894_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the loader reports cancel or error, when the file is stale, missing or
     * unreadable. The cancel and error returns leave the status at LOADING for onHandleIntent to
     * sort out.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
		        long loaderStartTime = System.currentTimeMillis();
	        	loader.read(this, fileName);
				if (loader.isCancelled() || loader.hasError()) {
					return null;
				}
	        	// Age is measured from when the read started. For example, with maxAgeMs
	        	// 86,400,000, a timestamp two hours earlier gives 7,200,000 and is FRESH, while a
	        	// timestamp later than the start gives a negative age and is STALE.
	        	long loaderAgeMs = loaderStartTime - loader.timestamp;
	        	if (maxAgeMs <= 0 || (loaderAgeMs >= 0 && loaderAgeMs <= maxAgeMs)) {
	        		playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the loaded broadcast is sent.
					AudioService.playlistLoaded(playlist);
	        	} else {
					setStatus(PlaylistStatus.STALE);
					return null;
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

	/**
	 * Reads the persisted status, so it works without a service instance and returns UNKNOWN if
	 * nothing was ever written. valueOf throws if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise it falls through to
	 * ERROR_SAVING and an error broadcast. The loader field is replaced by a writer, which
	 * onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}
	
	/**
	 * Broadcasts read the status field, so this must run before the matching broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * The current status name goes into the error broadcast, so receivers can tell which step
	 * failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
	    Intent i = new Intent();
	    i.setAction(BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
	    	i.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String fileName) {
	    Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, fileName);
	    broadcaster.sendBroadcast(i);
	}

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is ready for every job.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// A save in progress is left to finish
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
        	// Sets the mode directly to stop a read or write in progress.
        	loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
		        // Set before the file name is checked, so even an invalid request passes through
		        // LOADING.
		        setStatus(PlaylistStatus.LOADING);
		        String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
		        // missing.
		        long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
		        Playlist playlist = null;
		        if (fileName != null && !"".equals(fileName)) {
		        	playlist = loadPlaylist(fileName, maxAgeMs);
		        } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
		        // Checked after the load, so a cancel discards even a playlist that loaded
		        // successfully. The expander test also catches a cancel that hit an earlier expand
		        // in this instance.
		        if (cancelled || (loader != null && loader.isCancelled()) ||
		        		(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
		        }
		        if (playlist != null) {
			        if (playlist != null) {
				        Intent i = new Intent();
				        i.setAction(BROADCAST_PLAYLIST_LOADED);
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        // The shared playlist is set before the broadcast, so receivers can fetch
				        // it with getSharedPlaylist.
				        sharedPlaylist = playlist;
				        i.putExtra(EXTRA_FILENAME, fileName);
				        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(i);
			        }
		        } else {
			        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
			        // reported an error.
			        Intent i = new Intent();
			        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra(EXTRA_STATUS, status.name());
			        i.putExtra(EXTRA_FILENAME, fileName);
			        broadcaster.sendBroadcast(i);
		        }
	        } else if (ACTION_EXPAND.equals(action)) {		        
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	// Expanding needs a playlist from an earlier load or expand.
	        	Playlist original_playlist = sharedPlaylist;
	        	if (original_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	        	}
	        	String playlistId = original_playlist.id;
	        	// Missing ids default to 0, and getStringArray(0) throws
	        	// Resources.NotFoundException, so all four array extras are required.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	boolean saveAfterExpanding = false;
	        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null file name also passes this test; savePlaylist then rejects it with
	        	// ERROR_SAVING.
	        	if (!"".equals(fileName)) {
	        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	}
		        if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original_playlist.id);
					return;
		        } else if (original_playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the original's id, name and metadata, so the
						// expanded playlist replaces it under the same id.
						expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = original_playlist.author;
							expander.artworkUrl = original_playlist.artworkUrl;
							expander.description = original_playlist.description;
							expander.website = original_playlist.website;
							expander.path = original_playlist.folder;
							expander.episodeClassName = original_playlist.className;
							expander.shuffleMode = original_playlist.shuffleMode;
							expander.repeatMode = original_playlist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
		        }
		        // A cancel that arrives during expand discards the result.
		        if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
		        }
		        if (playlist != null) {
		        	// After this, AudioService is told, the shared playlist is replaced and
		        	// broadcast, and an optional save moves the status on to SAVING, then SAVED or
		        	// ERROR_SAVING.
		        	setStatus(PlaylistStatus.EXPANDED);
	                AudioService.playlistExpanded(playlist);
			        if (playlist != null) {
				        Intent i = new Intent();
				        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        sharedPlaylist = playlist;
				        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(i);
			        }
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
						return;
					}
		        } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
		        }
	        } else if (ACTION_SAVE.equals(action)) {
		        // savePlaylist sets SAVING again when its inputs are valid.
		        setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, fileName);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand()
	        }
    	}
    }
    
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job that is running now instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
	        	loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        	}
        	if (expander != null) {
	        	expander.cancel();
        	}
        	stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}    

}
