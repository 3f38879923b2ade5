/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is kept in a volatile field
 * and also committed to a private preferences file, so other components can poll it through
 * readStatus and the isX helpers without binding. The current playlist is held in a static field
 * shared by all instances. A load success sets it, expand reads it and replaces it with the
 * expanded copy, and save writes it out. Cancel requests are handled early in onStartCommand on
 * the main thread, which flags the instance and cancels the current loader or expander.
 */
package com.mivorio.dev453956.app993481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Podcast37892_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * ignored once it reaches the worker.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.CANCEL";

    /**
     * The loaded, not-loaded and expanded broadcasts are not constants here; they are built at run
     * time from getActionPrefix plus a suffix.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
     * exact strings.
     */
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
     * The status is stored under this key as the enum constant's name and read back with valueOf.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced for each operation and read from the main thread by onStartCommand and onDestroy to
     * cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    public Podcast37892_PlaylistManager() {
        super("Podcast37892_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from local storage (no maximum age)
     *
     * @param context the context
     * @param filename the filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept a local
        // copy of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.";
    }

    /**
     * Loads a playlist from local storage.
     *
     * @param filename the name
     *            of the file to load
     * @param maxAgeMillisecs the maximum age (in milliseconds) of the local copy;
     *            zero or less accepts any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on cancel, loader error, stale copy, missing file or I/O failure. On cancel
        // or loader error the status is left as the caller set it (LOADING). Example: max age
        // 86,400,000 and a copy written 2 h before the start gives age 7,200,000, so the result is
        // FRESH. A timestamp later than the start gives a negative age, which counts as STALE
        // unless max age ≤ 0.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;
        try {
            // Taken before reading so the age is measured from when the request began, not after a
            // slow read.
            long startTimestamp = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled() || loader.hasError()) {
                // Cancelled
            } else {
                long lastUpdated = loader.timestamp;
                long age = startTimestamp - lastUpdated;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    // AudioService is told of the new playlist before onHandleIntent stores it and
                    // broadcasts.
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before SAVING is set, so status jumps
        // straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field so onDestroy can see it. onDestroy leaves it running
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads persisted status rather than the instance field, so this works from any context even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return (loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadSaveStatus = readStatus(context);
        return (loadSaveStatus == PlaylistStatus.SAVING || loadSaveStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every status change updates both the field used in broadcast extras and the persisted copy
     * polled by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Persists the status to preferences
     *
     * @param key   the preference key to use
     * @param loadStatus the value to store
     */
    private void persistStatus(String key, PlaylistStatus loadStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, loadStatus.name());
                // commit is synchronous, so a readStatus call made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers can tell which failure occurred. Filename and
     * id are added only when non-null.
     */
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

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        // Must be set before onHandleIntent broadcasts; onCreate runs before any intent is
        // delivered.
        super.onCreate();
        // Get an instance of the v4 compatibility local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load or expand work
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // Reads and writes are interrupted through the loader's mode, except while status is
            // SAVING, so a save in progress is allowed to finish.
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String actionName = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents in order,
            // so a cancel queued behind a long load would arrive only after it. The intent is
            // still passed to super and queued.
            if (ACTION_CANCEL.equals(actionName)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;

        if (intent != null) {
            final String actionName = intent.getAction();
            if (ACTION_LOAD.equals(actionName)) {
                // LOADING is persisted before validation so isLoadingOrExpanding reports true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // Null or empty names are rejected before any file access and reported as
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    // Report error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check runs before the null check, so a cancelled load is reported as
                // CANCELLED_LOADING through BROADCAST_ERROR rather than as not loaded.
                newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Check if the load or expand was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                    // Report task cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    // Report not loaded
                    String sIntentPlaylistNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(sIntentPlaylistNotLoaded);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                } else {
                    // Broadcast the playlist id on success
                    if (newPlaylist != null) {
                        String sIntentPlaylistLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(sIntentPlaylistLoaded);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist get
                        // the new playlist.
                        loadedPlaylist = newPlaylist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(actionName)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand left in the static
                // field.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    String loadedPlaylistId = oldPlaylist.id;
                    // Missing resource ids default to 0; all four must name string-array resources
                    // for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. With the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    newPlaylist = null;
                    // Check if the expand was cancelled
                    if (cancelled) {
                        // Report task cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked before any work starts, so an earlier cancel on this instance
                        // stops the expand at once.
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL arriving on the main thread can reach
                            // it mid-expand.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the old playlist so the expanded one
                                // keeps its folder, website, artwork, language and episode class.
                                Playlist.PlaylistExpander builder = expander;
                                builder.path = oldPlaylist.folder;
                                builder.website = oldPlaylist.website;
                                builder.artworkUrl = oldPlaylist.artworkUrl;
                                builder.language = oldPlaylist.language;
                                builder.episodeClassName = oldPlaylist.className;
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check if the expand was cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        // Report task cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        // Report success / failure
                        if (newPlaylist != null) {
                            // Order: EXPANDED status, AudioService notice, replace the loaded
                            // playlist, broadcast, then optionally save, which moves status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(newPlaylist);
                            // Broadcast the playlist id
                            if (newPlaylist != null) {
                                String sIntentPlaylistExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                                Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded.setAction(sIntentPlaylistExpanded);
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = newPlaylist;
                                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(intentPlaylistExpanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // Report error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so there is no id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(actionName)) {
                // Set here as well as in savePlaylist; with no loaded playlist, savePlaylist
                // changes it straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(actionName)) {
                // Handled in onStartCommand()
            }
        }
    }

}
