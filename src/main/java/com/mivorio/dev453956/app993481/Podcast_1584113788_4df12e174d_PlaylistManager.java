/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome with a local broadcast and records the latest status in private shared
 * preferences, so other components can poll it through the static readStatus helpers. A load reads
 * a stored playlist, rejects it when its timestamp is outside the allowed age, and publishes it as
 * the static current playlist. An expand builds a new playlist from four string-array resources on
 * top of the current one and can save it, and a save writes the current playlist to a file. The
 * static currentPlaylist carries a playlist from one request to the next, so an expand or save
 * needs an earlier load, expand or setCurrentPlaylist call. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * is using.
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

public class Podcast_1584113788_4df12e174d_PlaylistManager extends IntentService {
    /**
     * Last status passed to updateStatus; broadcastError and the not-loaded broadcast copy its
     * name into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or writer for the current request, replaced by each load and save. It is kept in a
     * field so onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander for the current expand request, kept in a field so it can be cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a cancel intent and not cleared afterwards, so in this service instance every later
     * load or expand that checks it is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives the service instance and is what the next expand or save in
     * a new instance starts from.
     */
    private static Playlist currentPlaylist;

    public Podcast_1584113788_4df12e174d_PlaylistManager() {
        super("Podcast_1584113788_4df12e174d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write that belongs to a save is left running so the file is completed. Any other read
        // or write still under way is stopped by switching the loader to CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
                && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent calls wait behind the request in progress. The
        // intent is still passed to super and queued, where its branch does nothing.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and no read is
                // attempted.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // unchanged when the read was cancelled or reported an error.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the read returns, so a load cancelled mid-read is reported as
                // CANCELLED_LOADING instead of as not loaded. An expander cancelled during an
                // earlier request also counts.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the one just loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // when the stored copy was too old or NOT_FOUND when the file does not exist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Reads the static once so the whole request works on one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist origPlaylist = currentPlaylist;

                if (origPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (origPlaylist != null) playlistId = origPlaylist.id;

                // Each id defaults to 0 when its extra is missing. The four arrays are fetched
                // with getStringArray, so every extra must name an existing string-array resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING after the expanded playlist has been published.
                boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist = null;

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((origPlaylist != null) ? origPlaylist.id : null));
                    return;
                } else if (origPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is created for each request and stored in the field
                        // before it runs, so a cancel arriving during the expand can reach it.
                        playlistBuilder = new Playlist.PlaylistExpander(((origPlaylist != null) ? origPlaylist.id : null),
                                ((origPlaylist != null) ? origPlaylist.name : null));

                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the original playlist's folder, episode
                            // screen and modes before the resource arrays are applied.
                            playlistBuilder.path = origPlaylist.folder;
                            playlistBuilder.episodeClassName = origPlaylist.className;
                            playlistBuilder.shuffleMode = origPlaylist.shuffleMode;
                            playlistBuilder.repeatMode = origPlaylist.repeatMode;
                            newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The expander's own cancel flag is checked after expand returns; the cancelled
                // field was already checked before it started.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the new playlist before receivers of the expanded
                    // broadcast do, and the new playlist replaces the current one.
                    AudioService.playlistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs within the same request and moves the status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, so the stored status ends up
                    // describing the save.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(intent.getAction())) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist with a fresh loader and ends with either a saved broadcast or an error
     * broadcast. A null playlist or a null or empty filename fails before anything is written.
     * Only IOException is caught, so any other exception from write leaves the status at SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Kept in the field so a cancel intent can set its mode; onDestroy leaves it alone because
        // the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the loaded playlist or null. On success the status becomes FRESH and AudioService is
     * told. A stale timestamp gives STALE, a missing file NOT_FOUND and any other I/O failure
     * ERROR_LOADING. A cancelled read, or one that reports an error, returns null without changing
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist result = null;

        try {
            // Taken before the read, so the age is measured from when the load began, not from
            // when reading finished.
            final long now = System.currentTimeMillis();
            playlistStore.read(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasError()) {
                return null;
            }
            final long age = now - playlistStore.timestamp;
            // A maxAgeMillis of 0 or less turns the check off. Example: with the default 86400000
            // and a timestamp 90000000 ms ago, the age exceeds the limit and the result is STALE.
            // A timestamp in the future (negative age) also counts as STALE.
            if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            result = playlistStore.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            AudioService.playlistLoaded(result);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * The field feeds this instance's broadcasts. The preference lets other components read the
     * status through readStatus, even after the service has stopped.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREF, newStatus);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper preferencesContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = preferencesContext.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last update from any
     * instance. After a load that ended STALE, for example, all three return false.
     */
    static boolean isExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus result = readStatus(preferencesContext);
        return result == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus result = readStatus(preferencesContext);
        return (result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus result = readStatus(preferencesContext);
        return (result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it is sent.
     */
    private void writeStatus(String preference, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so callers set the status first, as every call site
     * here does. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets another component choose the playlist that the next expand or save starts from.
     */
    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also used as the name of the shared preferences file that holds the status.
     */
    private static final String CLASS_NAME = "com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager";
    private static final String ACTION_PREFIX = CLASS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extras use their own prefix, separate from the action prefix, so callers must use these
     * constants rather than build keys from CLASS_NAME.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app993481.PlaylistManager";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Every action and broadcast name above starts with this prefix, so receivers can use it to
     * recognise this service's broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit load intent for this service with a maximum age of 0, which turns the
     * staleness check off. A load started this way accepts a stored playlist of any age instead of
     * applying the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast_1584113788_4df12e174d_PlaylistManager.ACTION_LOAD, null, context, Podcast_1584113788_4df12e174d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
