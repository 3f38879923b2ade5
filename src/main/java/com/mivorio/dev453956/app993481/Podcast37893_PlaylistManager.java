/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist. It reports progress as a PlaylistStatus that is
 * kept both in a field and in private shared preferences, and it sends local broadcasts. Work
 * arrives as intents, which IntentService hands one at a time to onHandleIntent on its worker
 * thread. onStartCommand sees a cancel intent before it is queued and cancels any active loader or
 * expander. The last loaded or expanded playlist is held in a static field, and each expand or
 * save acts on whatever that field holds when its intent runs.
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
 * This class handles loading, expanding and saving a playlist.
 */
public class Podcast37893_PlaylistManager extends IntentService {

	public Podcast37893_PlaylistManager() {
		super("Podcast37893_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, which overrides the one-day
	 * default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37893_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}
	
	/**
	 * Reads the persisted copy that setStatus writes, so callers can check progress without a
	 * running service instance. Returns UNKNOWN when the preferences or the STATUS key are absent.
	 * The stored string is expected to be a constant name, because writePreference stores
	 * status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusStr = sharedPrefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name());			
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return(result);
	}

	/**
	 * Replaces the static playlist that later EXPAND and SAVE intents read at the moment they are
	 * handled.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast37893_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return(Podcast37893_PlaylistManager.currentPlaylist);
	}
	
	/**
	 * Uses the persisted status, so the answer reflects the most recent setStatus call made by any
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING)
			 || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING)
			 || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The loader is stored in a field so that onStartCommand and onDestroy can cancel it during
	 * the read. Returns null if the file is stale, missing or unreadable, or if the loader reports
	 * cancellation or an error. In those last two cases no status is set here, so the caller's
	 * LOADING stays in place.
	 */
	private Playlist	loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && ! loader.hasError()) {
					// The time is taken before the read and compared with the timestamp the loader
					// read from the file. For example, a file stamped 3,600,000 ms before now has
					// an age of 3,600,000.
					long estAgeInMilliSecs = now - loader.timestamp;
	
					// A non-positive max age accepts any file. Otherwise the age must fall in
					// 0..max, so with a max of 86,400,000 an age of 3,600,000 passes, while a
					// negative age from a future timestamp is treated as STALE.
					if ((maxAgeInMilliSecs <= 0)
							|| ((estAgeInMilliSecs >= 0)
								&& (estAgeInMilliSecs <= maxAgeInMilliSecs))) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onPlaylistLoaded stores the playlist in
						// currentPlaylist and broadcasts.
						AudioService.playlistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(result);
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success returns
	 * early, so the error lines at the end run only on rejection or IOException. Because the
	 * status is SAVING, onDestroy will not cancel this write.
	 */
	private void	savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field supplies EXTRA_STATUS for error and not-loaded broadcasts, and the preference
	 * feeds the static readers. Because commit() is synchronous, the new value is stored before
	 * any broadcast that follows.
	 */
	private void	setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writePreference("STATUS", newStatus);
	}

	private void writePreference(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			android.content.SharedPreferences.Editor	editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
		
	private void	broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is left to finish. A read, or a write started while the status is
		// anything other than SAVING, is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted first, so isLoadingOrExpanding is already true while the file
			// is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* defaults to one day */
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation can come from the flag, the loader or an expander left from an
					// earlier expand. In all three cases CANCELLED_LOADING replaces whatever
					// status loadPlaylist set.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
									&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							onPlaylistLoaded(filename, playlist);
						} else {
							// Reached with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
							// still set if the loader reported an error. Receivers tell these
							// apart through EXTRA_STATUS.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); /* playlist isn't loaded yet */ 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			    // This is a snapshot of the static playlist. A setCurrentPlaylist call made after
			    // this line does not affect this expansion.
			    Playlist playlist = currentPlaylist;
			    if (playlist != null) {
			    	String playlistId = playlist.id;
			    	Playlist expandedPlaylist = null;
			    	
				    // All four ids default to 0. The caller must supply real string-array ids,
				    // because getStringArray throws Resources.NotFoundException for an unknown id.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces false. A null filename takes the flag from the
					// extra and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
								: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));	
	
					// A cancel received before expansion starts ends the intent here, before the
					// expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
						return;
					} else {	
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in a field first, so that a cancel
								// arriving during expand() can reach it. The copied fields carry
								// the source playlist's metadata into the built result.
								expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.artworkUrl = playlist.artworkUrl;
									expander.category = playlist.category;
									expander.path = playlist.folder;
									expander.episodeClassName = playlist.className;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes priority over any playlist the expander returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (expandedPlaylist != null) {
						onPlaylistExpanded(playlist,expandedPlaylist);
						// The save writes expandedPlaylist directly. By this point
						// onPlaylistExpanded has already made it the current playlist.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
			    } else {
					// No current playlist was set, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and writes whatever currentPlaylist holds now,
				// which may be null.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
            }
        }
		return(super.onStartCommand(intent, flags, startId));		
	}

	/**
	 * currentPlaylist is set before the broadcast, so receivers can fetch the playlist with
	 * getCurrentPlaylist. The status stays FRESH from loadPlaylist.
	 */
	private void onPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {		
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = (playlist);
			loadedIntent.putExtra(EXTRA_FILENAME,filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	/**
	 * EXPANDED is persisted, AudioService is told, and currentPlaylist is replaced, all before
	 * receivers get the broadcast.
	 */
	private void onPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
		if (newPlaylist != null) {		
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.playlistExpanded(newPlaylist);
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = (newPlaylist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent notloadedIntent = new Intent();
		notloadedIntent.setAction(BROADCAST_NOT_LOADED);
		notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notloadedIntent.putExtra(EXTRA_STATUS,status.name());
		notloadedIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(notloadedIntent);
	}
		
	/**
	 * This is the preferences file that setStatus writes and readStatus reads, under the key
	 * STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_LOADED = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action and broadcast names start with this prefix. The extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.");
	}
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * This field is static, so it outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
}
