/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome with a local broadcast and recording the latest PlaylistStatus in shared
 * preferences so other components can poll it through readStatus and its helpers. A load reads a
 * file through Playlist.PlaylistLoader, checks its age and publishes the result as the static
 * shared playlist. An expand takes that shared playlist, builds a fuller one from four
 * string-array resources and can then save it, while a save writes the shared playlist to a file.
 * Cancel requests are handled in onStartCommand, ahead of the queue, by flagging the loader and
 * expander the worker is using, and volatile fields carry that state between the two threads.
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

public class Podcast_1584113486_db87d92871_PlaylistManager extends IntentService
{
	// run all playlist file operations (load, expand and save) on this service

	public Podcast_1584113486_db87d92871_PlaylistManager()
	{
		super("Podcast_1584113486_db87d92871_PlaylistManager"); // names the worker thread
	}

	/**
	 * Loader for the current read or write, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value passed to setStatus; it matches the stored preference and is what broadcastError
	 * and the not-loaded broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked by load handling after reading and by expand handling
	 * before the expander is built.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance: a load stores it, an expand reads and
	 * replaces it, and a save writes it out.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcaster;

	private static final String RELATIVE_PACKAGE_NAME = "Podcast_1584113486_db87d92871.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app993481.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file holding the status under SHARED_PREFS_STATUS; readStatus opens the same
	 * file, so callers outside the service see the worker's progress.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME;
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Prefix of every action and broadcast-action name here; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev453956.app993481." + RELATIVE_PACKAGE_NAME + ".";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1584113486_db87d92871_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return(loadIntent);
	}

	static Playlist getSharedPlaylist()
	{
		return(sharedPlaylist);
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(SHARED_PREFS_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return(status);
	}
	
	/**
	 * True for LOADING and also for EXPANDING; isSaving likewise counts EXPANDING, because an
	 * expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loading = true;
		
		return(loading);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		
		return(expanding);
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			saving = true;
		
		return(saving);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Every state change in the handlers goes through here, so the field used in broadcasts and
	 * the value read by readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(SHARED_PREFS_STATUS, newStatus);
	}
	
	@Override
		public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
		public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			//	cancel loading but not saving

			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
			{
				playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
				// extra is missing, since createLoadIntent always sets it to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (fileName == null || "".equals(fileName))
				{
					// A null name produces an error broadcast with no file-name extra, because
					// broadcastError skips null values.
					setStatus(PlaylistStatus.ERROR_LOADING);			
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation takes precedence over the result: a playlist that was read
					// successfully is dropped if a cancel arrived in the meantime.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						// Null here means loadPlaylist ended STALE, NOT_FOUND or ERROR_LOADING, or
						// left the status at LOADING when the loader reported an error. The
						// broadcast carries that status so receivers can tell these cases apart.
						if (playlist == null)
						{
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doneIntent.putExtra(EXTRA_STATUS, status.name());
							doneIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(doneIntent);
						}
						else
						{
							if (playlist != null)
							{
								final Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is set before the broadcast goes out, so a
								// receiver can fetch it with getSharedPlaylist as soon as it is
								// notified.
								setSharedPlaylist(playlist);
								doneIntent.putExtra(EXTRA_FILENAME, fileName);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(doneIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs an earlier successful load or a call to setSharedPlaylist;
				// without one, the request ends as ERROR_EXPANDING.
				Playlist inputPlaylist = getSharedPlaylist();

				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				else
				{
					final String inputPlaylistId = inputPlaylist.id;
					// Each resource ID defaults to 0 when the intent does not carry it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// A cancel that arrived before this point ends the request before any expander
					// is created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else
					{
						if (inputPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// first copy playlist header fields

								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.author = inputPlaylist.author;
									expander.website = inputPlaylist.website;
									expander.description = inputPlaylist.description;

									expander.artworkUrl = inputPlaylist.artworkUrl;
									// The folder of the bundled tracks and the episode screen go on to the expanded playlist.
									expander.path = inputPlaylist.folder;
									expander.episodeClassName = inputPlaylist.className;
									
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// onStartCommand or onDestroy may cancel the expander while expand runs; in
					// that case the built playlist is discarded and the shared playlist keeps the
					// input.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, inputPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							// The order is: status EXPANDED, AudioService notified, shared
							// playlist replaced and broadcast, then the optional save, which moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							
							// notify the media player service that the playlist has been expanded

							AudioService.playlistExpanded(playlist);
							
							// and do other stuff like saving if required

							if (playlist != null)
							{
								final Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setSharedPlaylist(playlist);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(doneIntent);
							}

							if (saveAfterExpanding)
							{
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);			
							broadcastError(null, inputPlaylistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and turns a null shared playlist or a missing
				// name into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getSharedPlaylist();

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	handled at onStartCommand time instead of getting it queued up here
			}
		}
	}

	private void broadcastSaved(String fileName)
	{
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(doneIntent);
	}

	/**
	 * Reports the status field as it is at call time, so each caller sets the failure status
	 * first; the file-name and playlist-id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ACTION_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			doneIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(doneIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may still be busy with
			// an earlier request, so the cancel reaches that running request instead of waiting
			// behind it. The super call still queues this intent, and onHandleIntent ignores it
			// there.
			if (ACTION_CANCEL.equals(action))
			{
				//	cancel prior to adding the intent to the processing queue

				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again under its own status rule.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader(); 
		if (playlistFile != null)
		{
			try
			{
				// Taken before reading, so the file's age is measured from the start of the read.
				long now = System.currentTimeMillis();

				playlistFile.read(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					long ageMillis = now - playlistFile.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE. A timestamp
					// in the future gives a negative age, also STALE, while a max age of 0 accepts
					// any timestamp.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// pass the basic playlist to the media service
						
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in playlistFile so a cancel from onStartCommand can set its mode during the
			// write; onDestroy leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.write(this, fileName);
					// SAVED and the saved broadcast follow only when write returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}			
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
		}		
	}
}
