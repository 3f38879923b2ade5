/*
 * Runs playlist requests on a worker thread, one at a time, choosing between load, expand and save
 * by the intent's action. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. Results go out as local broadcasts carrying the status name, filename or playlist id. A
 * successful load or expansion also replaces the static current playlist, which later expand and
 * save requests read. Cancel intents are handled in onStartCommand on the main thread;
 * onHandleIntent sees them through the volatile cancelled flag and the loader and expander
 * objects.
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

public class Podcast37891_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that holds the status; getPrefix also builds on it.
     */
    private static final String prefsName =
            "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager";

    /**
     * Key under which setStatus stores the status name; readStatus reports UNKNOWN while this key
     * is absent.
     */
    private static final String STATUS_KEY = "STATUS";

	// Actions
	public static final String ACTION_LOAD =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.CANCEL";

	// Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.ERROR";

	// Param Keys
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum cache age in milliseconds. A value of 0 turns off the staleness check in
     * loadPlaylist, which is what createLoadIntent sends; when the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS   =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev453956.app993481.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader =
            null;

    /**
     * Created for each expand request, and cancelled from the main thread by a cancel intent or by
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander =
            null;

    /**
     * Only ever set to true, never cleared, so once set, load and expand requests later handled by
     * this service instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. The loaded and expanded broadcasts set it, and
     * expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit load intent whose max age of 0 accepts a cached file of any age.
     */
    static final Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(
                ACTION_LOAD,
                null, context, Podcast37891_PlaylistManager.class
        );
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Podcast37891_PlaylistManager() {
      super("Podcast37891_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request that
     * onHandleIntent is still running. The cancel intent is still passed to super and later
     * reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode =
                            Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish writing. Otherwise an active read or write is
        // cancelled, and so is a pending or running expansion.
        if ((status != PlaylistStatus.SAVING)&&(loader != null)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.mode =
                        Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a starting status first, so pollers see LOADING, EXPANDING or SAVING while
     * the work runs.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
      if (intent != null) {
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Intent i;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default to cached values for up to 86400 seconds
            long maxAgeMillis = intent.
                    getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;
            // A missing or empty filename fails at once with ERROR_LOADING and no file access.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist also returns null when cancelled, so cancellation is checked first;
            // this way it is reported as CANCELLED_LOADING instead of NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
                return;
            }

            // The status left by loadPlaylist tells receivers why: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING when the loader reported its own error.
            i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;

            // Expansion builds on the current playlist; without one the request ends as
            // ERROR_EXPANDING with no playlist id.
            Playlist oldPlaylist = Podcast37891_PlaylistManager.getCurrentPlaylist();
            if (oldPlaylist != null){
                playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a null filename with the save
                // flag set leads to savePlaylist, which then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the old playlist's id, name, metadata, folder,
                        // episode class and shuffle and repeat modes, so only the tracks come from
                        // the four resource arrays.
                        expander =
                            new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] msgs =
                                    resources.getStringArray(descsResId);
                            String[] strs =
                                    resources.getStringArray(typesResId);
                            expander.author = oldPlaylist.author;
                            expander.artworkUrl = oldPlaylist.artworkUrl;
                            expander.description = oldPlaylist.description;
                            expander.website = oldPlaylist.website;
                            expander.path = oldPlaylist.folder;
                            expander.episodeClassName = oldPlaylist.className;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;

                            playlist = expander.expand(files, titles, msgs, strs).build();
                        }
                    }
                }
                // Checked after expand returns, because a cancel from the main thread can arrive
                // during expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The order is: status EXPANDED, AudioService notified, broadcast (which sets the
                // current playlist), then the optional save. The save moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static current playlist is at this moment; if none is set,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(Podcast37891_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
      }
    }

    /**
     * Returns null on cancellation, loader error, stale data, a missing file or an IOException,
     * with the status recording which one. On success it sets FRESH and notifies AudioService
     * before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        long tStart;
        try {
            tStart = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasError()) {
                return playlist;
            }
            // Example: with maxAgeMillis 86400000 and a timestamp 1000 ms before tStart, the age
            // is 1000 and the playlist is accepted. A timestamp later than tStart gives a negative
            // age and counts as STALE.
            long age = tStart - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.playlistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it, ending with SAVED plus a saved broadcast,
     * or with ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                                String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader makes onDestroy see this writer, and it spares the writer because
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns prefsName followed by a dot.
     */
    public static final String getPrefix()
    {
        return prefsName + ".";
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored text comes from saveStatus via name(), so
     * valueOf maps it back to the same constant.
     */
    static final PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.
                    valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    static final boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds the broadcasts of this instance, and the stored copy feeds readStatus for
     * callers in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
                this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sets the current playlist before sending, so receivers that call getCurrentPlaylist get the
     * one just loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Announces a completed write; the filename is the only extra.
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}
