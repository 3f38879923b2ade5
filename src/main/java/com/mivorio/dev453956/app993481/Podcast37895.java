/*
 * Shows a podcast's episode list and connects it to an audio playback service and an audio
 * download cache service, both bound while the screen is started. The playlist is either built at
 * once from resource arrays or requested from a playlist manager service, whose load, expand and
 * save results come back as local broadcasts. The transport buttons, the options menu and per-row
 * context menus turn user actions into start intents or direct calls on the bound services.
 * CacheSyncTask runs in the background to check cache entries against files on storage and against
 * the track the service is playing, then redraws the list. Four local receivers, registered in
 * onStart and removed in onStop, bring service, cache, ringtone and playlist-manager events back
 * to the list, the seek bar and the menus. Setting a track as ringtone, notification or alarm
 * sound first passes through the write-settings and storage permission steps.
 */
package com.mivorio.dev453956.app993481;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app993481.AudioService.PlaybackState;
import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;
import com.mivorio.dev453956.app993481.Playlist.AdvanceMode;
import com.mivorio.dev453956.app993481.Playlist.ExpandMode;
import com.mivorio.dev453956.app993481.Playlist.RepeatMode;
import com.mivorio.dev453956.app993481.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * PodcastAdapter receives this activity as its context and as both row listeners in refreshList,
 * so the adapter reaches this screen through those two interfaces, while the transport buttons
 * call onClick. Nearly all state lives in instance fields that the lifecycle methods fill and
 * clear: services are bound and receivers registered in onStart, and both are released again in
 * onStop.
 */
public class Podcast37895 extends MivorioActivity
    implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.OnItemContextMenuListener {

    /**
     * Static, so one value covers every instance. When false, buildContextMenu offers no download
     * or download-and-play entries, though the cancel and stream entries are still worked out.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the literal "material".
     */
    private static MivorioActivity.NavigationChecker parentLinkChecker = new MivorioActivity.NavigationChecker();

    /**
     * -1 means not yet known. onCreate fills it once with AppUtils.getAppIconResId, and the share
     * paths hand it to AppUtils.getAppTitle to build the fallback text when no track can be
     * described.
     */
    int appKey = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected. onStop unbinds but leaves this reference in place
     * and only onDestroy sets it to null, so callers test it for null, and often use
     * isPlayingThisPlaylist, before relying on it.
     */
    private AudioService audioService;
    /**
     * Set in audioCacheConnection.onServiceConnected and set back to null in onStop after
     * unbinding, so uses outside the connection callbacks check for null; CacheSyncTask copies it
     * to a local before looping.
     */
    private AudioCacheService audioCache;
    private CacheManager cacheDataSource;
    /**
     * Holds only the most recently started sync. Both service connections and the LOADED cache
     * broadcast each create a new one, and onStop cancels whichever one is stored here.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The list on screen. It is replaced when the playlist manager reports a load or an expansion,
     * or by the service's own instance when onServiceConnected finds the two are the same list,
     * after which the activity and the service work on one shared object.
     */
    private Playlist playlist;

    // Request codes for M permissions requests.
    private static final int REQ_WRITE_PERMISSION_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve twice: as the permission type stored in pendingPermissionType and as the
     * request code given to requestPermissions, so onRequestPermissionsResult can map a grant
     * straight back to a ringtone type.
     */
    private static final int REQ_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQ_WRITE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, recognised in onActivityResult. It lies
     * outside the 1 to 3 range, so it is never taken for a permission type.
     */
    private static final int REQ_PERMISSION_SYSTEM_SETTINGS = 50;

    /**
     * The ringtone request waiting on a dialog, the settings screen or a permission prompt: its
     * type code and row index. -1 in either means nothing is pending; refusals, cancels and
     * completed requests set both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Ids for the managed dialogs. showDialog creates each once through onCreateDialog and runs
     * onPrepareDialog before every showing; removeDialog discards it so the next showDialog builds
     * it afresh.
     */
    private static final int DIALOG_ASSET_INFO = 2;
    private static final int DIALOG_FETCHING_METADATA = 3;

    /**
     * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog copies it into the
     * views, and onSaveInstanceState with onCreate carry it across recreation; trackInfoScrollY is
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's child views; null until the info dialog is first created.
     */
    private View trackInfoView;

    // State saved during short configuration changes (screen rotation)
    private boolean retainingInstance;

    /**
     * Group ids for the row context menu. buildContextMenu gives every entry one of these as its
     * group and the row position as its item id; onContextItemSelected dispatches on the group and
     * reads the position back from the item id.
     */
    private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_SET_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_FILE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;

    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Name of the stored playlist, sent with every load, save and expand request to the playlist
     * manager, and used by createPlayIntent for the service's reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37895_playlist.json";
    /**
     * The cache file selected on the audio cache service and this screen's preloaded cache file;
     * the LOADED broadcast handler starts a new sync only when the loaded file is one of these two
     * names.
     */
    private static final String GLOBAL_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast37895_cache.dat";

    // UI
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
     * removed; while it is null, startRefreshAnimation only records the request in
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text put in the track title view, saved in onSaveInstanceState and set again in
     * onCreate.
     */
    private String statusText;

    // dynamic state
    volatile String lastBadHtml;
    /**
     * true means a spinner was asked for while no refresh menu item existed; onCreateOptionsMenu
     * starts it once the item is created, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh entry in the options menu; it is set true only where playlistExpandable is
     * true, or restored from saved state.
     */
    private boolean needsRefreshAction;
    /**
     * Result of Playlist.isUpToDate for this screen's resource arrays. When true the list comes
     * through the playlist manager, onStop saves it and onRestart reloads or re-expands it; when
     * false and the manager is idle, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * true while the track info dialog should show its content; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog returns early without it.
     */
    boolean showingTrackInfo;
    /**
     * The row whose metadata is being fetched. It is set before
     * showDialog(DIALOG_FETCHING_METADATA), read there to start the fetch, cleared when the fetch
     * ends or is cancelled, and parcelled in onSaveInstanceState for onCreate to read back.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Row to start playing once both the playlist and the audio service exist, taken from the
     * launching intent's AutoPlayTrack extra. -1 means none, and each place that consumes it
     * resets it, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Mark a bind already requested but not yet reported, so onStart does not bind twice; onStop
     * unbinds when either the bound flag or this flag is set, and clears both.
     */
    private boolean audioServiceStarting;
    private boolean audioCacheStarted;

    /**
     * Asks the playlist manager service to expand this podcast's playlist. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, whose handler adopts the new list and stops the spinner started
     * here; an ERROR broadcast with status ERROR_EXPANDING also stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast37895_PlaylistManager.class);

        // The seed playlist is set up like the one onCreate builds directly: manual expansion,
        // repeat off, and the shuffle mode currently in force, so a refresh keeps the user's
        // shuffle choice.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast37895/podcast_playlist_5";
        expander.expandMode = ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37895_Episode";

        // The built playlist reaches the manager through this static setter rather than the
        // intent, and is set before startService; the same static slot later carries the result
        // back through getLoadedPlaylist.
        Podcast37895_PlaylistManager.setLoadedPlaylist(expander.build());

        // Only resource ids travel in the intent. SAVE_AFTER_EXPANDING asks for the result to be
        // stored under PLAYLIST_FILENAME; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist, unlike the PLAYLIST_LOADED one.
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast37895_track_files);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast37895_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast37895_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast37895_track_types);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Picks the shuffle mode in order of precedence: the shown playlist's own mode, else the bound
     * service's, else SEQUENTIAL. For example, with no playlist yet but a service in SHUFFLE, a
     * freshly built playlist starts shuffled.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode;

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else {
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Binds the current playlist and cache to the list, restores the saved scroll position, then
     * serves any pending autoplay. It does nothing before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls keep it and swap in the new playlist, so
        // row views are reused across reloads.
        if (recyclerView.getAdapter() == null) {
            PodcastAdapter adapter = new PodcastAdapter(
                this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast37895);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on here, so a refresh while the cache is unbound
                // keeps whatever the adapter had; onStop and onServiceDisconnected clear it
                // explicitly.
                if (audioCache != null) {
                    adapter.setCacheManager(audioCache);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay runs only if the service is starting up or is paused on a different list,
            // so a service paused on this list, or neither starting nor paused, is not
            // interrupted. The request is dropped either way: with AutoPlayTrack 3 and the service
            // in neither state, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean sameAsAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !sameAsAudioPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !sameAsAudioPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row index savePlaybackState stored in this activity's private preferences, or
     * to the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists, in this activity's private preferences. Called from onPause
     * and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is completely visible, such as an empty list or a
        // single row taller than the screen; 0 is stored then.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the method
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Created lazily and shared by setShuffleMode and setRepeatMode; each call sets new text on
     * the same instance before showing it.
     */
    private Toast toast = null;

    private int lastSeekPosition = 0xdfffffff;
    private int lastSavedPosition = 0xdfffffff;

    private boolean audioServiceBoundFlag = false;
    private boolean audioCacheBoundFlag = false;
    /**
     * These three gate the set-ringtone, set-notification and set-alarm actions in
     * onContextItemSelected; when one is false its action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the share entry in row menus and its handler; shareMenuVisible
     * controls the share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; it defers
     * dialog changes until the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * true only when the service is present, a playlist is shown and the service holds that same
     * list. The prev and next buttons and AudioServiceReceiver use it to decide whether the
     * service or the local list handles an event.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which shared storage can
     * be read and written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * On connect, the service and the activity settle on a playlist: an empty service takes this
     * list, a service holding the same list lends its own instance, and a service holding a
     * different list is left alone. A cache sync and any pending autoplay follow, and the options
     * menu is rebuilt so goto_current_track reflects the new state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to this app's ServiceBinder and the service object is read from
            // its serviceReference; any other binder type would throw ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBoundFlag = true;

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Adopting the service's instance means index and playback changes the service
                    // makes are seen directly by the adapter, which is pointed at the same object.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // recyclerView is assigned in onCreate and binding starts in onStart, so
                        // it is already set here; the adapter may still be missing when
                        // refreshList has not yet run.
                        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Unlike refreshList, this path plays the pending track whatever the service is
                // currently doing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBoundFlag = false;
        }
    };

    /**
     * On connect the cache service is pointed at the global cache file and this screen's cache is
     * preloaded, then the adapter receives it so rows can show download state, and a sync pass
     * checks entries against the files on storage.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheBoundFlag = true;

            audioCache.selectCache(GLOBAL_CACHE_FILENAME);
            audioCache.preloadCache(CACHE_FILENAME);

            // When the audio service already holds this list it is set active again, as in the
            // audio service's own connection callback.
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCache);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's cache is cleared; the audioCache field itself is left for onStop to
            // set to null.
            audioCacheBoundFlag = false;
            cacheDataSource = null;
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((CacheManager)null);
            }
        }
    };

    // Blinks the current time display.

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag, so two ticks make one on-off cycle.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label, then posts itself again
     * one second later while the service is playing, so it stops by itself once playback pauses or
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service reports no position; the label then reads 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop always go to the
     * audio service as start intents, while prev and next move only the local list cursor when the
     * service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        int buttonId;

        if (v == null) {
            return;
        }

        buttonId = v.getId();

        if (buttonId == R.id.play) {
            if (audioService != null) {
                // The service receives this list first, then the PLAY intent names the current
                // index, 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service holds this list it moves tracks itself; otherwise only the shown
            // list's cursor moves and the rows are redrawn, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF, so the service and the stored preference still move to ONE_TRACK.
            RepeatMode mode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the list menu, then prunes it: share stays as an always-shown icon only when
     * shareMenuVisible, and refresh stays only when needsRefreshAction. The three-argument
     * superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            // Keeping the item here is what lets startRefreshAnimation attach its spinner; a spin
            // requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows goto_current_track only when the service holds this list and the list has a current
     * index, -1 meaning none. The supportInvalidateOptionsMenu calls after service connection or a
     * playlist load make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean sameAsAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameAsAudioPlaylist && currentIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 is treated as no colour, leaving the previous toolbarColor in place.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    /**
     * Handles the options menu; an id not handled here, or a repeat entry chosen while no playlist
     * exists, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
        } else if (id == R.id.stop) {
            // Stop counts as handled even with no service reference, in which case nothing is
            // sent.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {

            // Share text comes from the first available source: the service's now-playing title
            // and URL, then a description of the list's current item, then the app title. With
            // title Episode 5 the result is the listening_to string around Episode 5, then a space
            // and the item URL.
            String tellFriendText = "";

            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getCurrentTitle();
                // Empty titles and the no_track placeholder are skipped, leaving only the URL.
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    tellFriendText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (tellFriendText.length() > 0) {
                        tellFriendText += " ";
                    }
                    tellFriendText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                tellFriendText = describeTrack(playlist.getCurrentItem());
            }

            if (tellFriendText.length() == 0) {
                tellFriendText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appKey));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, tellFriendText);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is stored before expanding, so the refreshList that follows the
            // PLAYLIST_EXPANDED broadcast returns to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            int currentTrack = -1;
            boolean sameAsAudioPlaylist = false;
            if (playlist != null && audioService != null) {
                sameAsAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            // The episode screen receives the list through the manager's static setter and the
            // index as TRACK_INDEX; CLEAR_TOP brings back an episode screen already in this task
            // instead of stacking another.
            if (sameAsAudioPlaylist && currentTrack != -1) {
                Intent intent = new Intent(this, Podcast37895_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrack);
                Podcast37895_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(intent);
                handled = true;
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // The mode changes on the list itself; syncServicePlaylist then hands that list to the
        // service, leaving the service untouched when its list neither matches nor is the same as
        // this one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            syncServicePlaylist(playlist);
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Applies the mode to the service and to the list independently, since either may be absent,
     * and persists its name under REPEAT_MODE. The menu entries pass a null message and change the
     * mode without a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The preferences file is opened by name rather than through getPreferences, so the value
        // lives apart from this activity's private file that holds scroll state.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app993481.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets up the list, restores saved state and the autoplay request, then gets a playlist one of
     * three ways: leave a running manager job to report through the receiver, ask the manager to
     * load the stored list, or build the list from resources and show it at once. Finally routes
     * volume keys to music, loads the banner and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37895_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // make it re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreTrackInfo = false;
        // appKey starts at -1, so the icon lookup happens once per instance.
        if (appKey == -1) {
            appKey = AppUtils.getAppIconResId(this);
        }

        if (savedInstanceState != null) {
            // Activity is being re-created - restore saved state.

            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the old instance was saved also counts as
            // restoring track info, which changes the age limit passed below.
            restoreTrackInfo = restoreTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The spinner and refresh-entry flags are restored so onCreateOptionsMenu rebuilds the
            // menu as it was.
            refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            initialIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is sent; its result
        // reaches the receiver registered in onStart.
        if (!Podcast37895_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isUpToDate(this, R.array.Podcast37895_track_types, R.array.Podcast37895_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Load the playlist from its file unless it is too old; accept any age while
                // track info is being shown or restored.
                long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver fall
                // back to expandPlaylist.
                loadPlaylistIfStale(maxAge);
            } else {
                // Lists that are not expandable are built here from the four resource arrays with
                // the same settings expandPlaylist uses, and shown immediately with no manager
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast37895/podcast_playlist_5";
                Playlist.PlaylistExpander builder = expander.setResources(this, R.array.Podcast37895_track_files,
                    R.array.Podcast37895_track_titles,
                    R.array.Podcast37895_track_descriptions, R.array.Podcast37895_track_types);
                builder.expandMode = ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37895_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed; on recreation the values restored above are
            // kept.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isUpToDate(this,
                    R.array.Podcast37895_track_types, R.array.Podcast37895_track_files);
            }
            // No menu exists yet in onCreate, so this only records the request in refreshSpinning
            // for onCreateOptionsMenu to act on.
            if (Podcast37895_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // getRotation returns one of the Surface.ROTATION_ constants; -1 stays only when no
        // display is returned.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    // Helper for starting player service.
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playTrack,
        String title, int requestCode) {

        Intent intent = createPlayIntent(context, playlist, playTrack, title);

        // Flags are 0 and the request code comes from the caller. PendingIntents whose intents
        // differ only in extras are treated as one, so callers pass a fresh
        // RequestCodes.nextCode() value for each play request.
        PendingIntent pi =
            PendingIntent.getService(context, requestCode, intent, 0);
        return pi;
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type, the playlist id when
     * there is one, the manager's action prefix, an optional title, and a pending intent the
     * service can fire to load the stored playlist itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int playTrack, String title) {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", playTrack);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast37895_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out entirely rather than sent as empty text.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TITLE", title);
        }

        // Pending intent the player can use to load the playlist from its stored location.
        Intent playlistIntent = Podcast37895_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Its own request code keeps this load intent apart from other pending intents made from
        // the same load action.
        PendingIntent pendingIntent = PendingIntent.getService(
            context, RequestCodes.nextCode(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_FETCHING_METADATA: {
                final ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the row;
                // removeDialog discards the dialog so the next track info request builds it
                // afresh.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_FETCHING_METADATA);
                        }
                    }
                });
                dialog = p;
                break;
            }
            case DIALOG_ASSET_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset from.
                trackInfoView =
                    LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int i) {
                                // Both ways of dismissing clear showingTrackInfo, so a later
                                // prepare or save does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, copies the trackInfo fields into its views. For the progress dialog,
     * starts the metadata fetch for pendingTrackInfoItem by kind: live streams from the stream,
     * bundled assets from the package, everything else over HTTP; each path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ASSET_INFO) {
            // Returns early when the dialog is not meant to show content or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = null;

            // Set values to what tracks were used in last metadata fetch.

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // A null or empty title shows the track_has_no_title string rather than a blank
                // line.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description follow one rule: a non-empty
            // value shows the heading, divider and text; null or empty hides all three with GONE
            // so they take no space. showTrackInfo sets artist, album and year to empty strings,
            // so those sections stay hidden for info it fills.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out;
                    // ScrollView limits an offset to its child's current size, so an immediate
                    // scrollTo could land short.
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView finalScrollView = scrollView;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                finalScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_FETCHING_METADATA) {
            // No row means there is nothing to fetch; removal is posted so it runs after
            // showDialog has finished with this dialog.
            if (pendingTrackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_METADATA);
                        }
                    });
                }
                return;
            }

            if (pendingTrackInfoItem.source.isLiveStream()) {
                // A live stream URL equal to lastBadHtml skips the network and opens the dialog
                // with empty metadata.
                if (isNewHtml(pendingTrackInfoItem.url)) {
                    final AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;

                    final TaskListener callback =
                        new TaskListener() {
                            @Override
                            public void onFinished(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    // Stored before execute so the cancel listener and onDestroy can reach it.
                    pendingTrackInfoTask = remoteTask;
                    remoteTask.execute(item.url);
                } else {
                    showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                }

            } else {
                final AudioItem item = pendingTrackInfoItem;
                pendingTrackInfoItem = item;

                final TaskListener callback =
                    new TaskListener() {
                        @Override
                        public void onFinished(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingTrackInfoTask = task;

                    try {
                        // Asset names are relative to the playlist folder when it has one: folder
                        // audio and file ep1.mp3 open audio/ep1.mp3.
                        String fileName = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed; the catch then shows the dialog with empty metadata, so the
                        // title and description still appear.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);

                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any item that is neither a live stream nor an asset has its metadata fetched
                    // from its URL over HTTP.
                    HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                    pendingTrackInfoTask = httpTask;
                    httpTask.execute(item.url);
                }
            }
        }

    }

    /**
     * Ends a fetch and shows its result. The pending row and task are cleared at once on the
     * calling thread; the dialog work is posted to the main-thread handler whatever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_METADATA);
                    String caption;
                    // Metadata counts as absent when null or when it is the very object
                    // TrackMetadata.empty() returns; the comparison is by reference.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then that stream title: Radio and Live set give Radio, two line
                        // breaks, Live set.
                        trackInfoTitle =
                            metadata.getTitle().length() > 0?
                                item.title + newline + newline + metadata.getTitle():
                                item.title;
                        // The status block has five lines joined by the system line separator:
                        // online or offline, where any non-zero online value counts as online,
                        // then current and total listeners, peak, maximum and bitrate.
                        caption = getString(metadata.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        caption = "";
                    }

                    // The status text goes into the shoutcast section; artist, album and year are
                    // emptied, the description comes from the playlist item, and the scroll starts
                    // at the top.
                    trackInfoShoutcast = caption;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_ASSET_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Empties the track info, so nothing of an earlier track shows in the dialog.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * The lookup has ended: it is forgotten, as in showTrackInfo, so it is not started again.
     */
    void refreshTrackInfo() {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info opens with its description scrolled to the top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when a service and a new list both exist; when the service has no playlist the
        // index work is skipped and the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the shown one, the index is left as it is.
                // Otherwise the service must hold the same list as the new one or nothing changes,
                // and the new list's cursor moves to the track the service is playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item; if
                    // not, the playing item is looked up in the new list with indexOf, then by
                    // URL. With the item moved from row 4 to row 5, the lookup gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own cursor untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's current playback state before being handed
                // to the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Maps request codes 1 to 3 back to ringtone, notification and alarm, and continues with
     * setAsRingtone for the remembered row when the permission was granted. An empty result array,
     * which Android returns when the request is interrupted, counts as refused. The pending values
     * are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_WRITE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_WRITE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_WRITE_PERMISSION_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLinkChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37895_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty body means no superclass behaviour runs when the user chooses to leave the
     * activity, such as with the Home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the listening_to share text: title, then album, artist and date in parentheses where
     * present, then the URL. With title Episode 7, artist Host and nothing else, the wrapped text
     * is Episode 7 (Host), a space and the URL. An untitled item gives just its URL.
     */
    private String describeTrack(AudioItem currentItem) {
        String describeText = "";

        if (currentItem != null) {

            String currentItemTitle = currentItem.title;
            if (currentItemTitle != null && currentItemTitle.length() > 0) {
                String currentItemAlbum = currentItem.album;
                String currentItemArtist = currentItem.artist;
                String currentItemYear = currentItem.dateText;

                boolean hasAlbum = currentItemAlbum != null && currentItemAlbum.length() > 0;
                boolean hasArtist = currentItemArtist != null && currentItemArtist.length() > 0;
                boolean hasYear = currentItemYear != null && currentItemYear.length() > 0;

                if (!hasAlbum && !hasArtist && !hasYear) {
                    describeText = currentItemTitle;
                } else {
                    describeText = currentItemTitle + " (";
                    if (hasAlbum) {
                        describeText += currentItemAlbum;
                        if (hasArtist) {
                            describeText += ", " + currentItemArtist;
                        }
                        if (hasYear) {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date in the device's locale.
                            Date metadataDate = DateParser.parse(currentItemYear);
                            String niceDateString =
                                DateUtils.formatDateTime(this, metadataDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            describeText += ", " + niceDateString;
                        }
                    } else if (hasArtist) {
                        describeText += currentItemArtist;

                        if (hasYear) {
                            Date metadataDate = DateParser.parse(currentItemYear);
                            String niceDateString =
                                DateUtils.formatDateTime(this, metadataDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            describeText += ", " + niceDateString;
                        }
                    } else if (hasYear) {
                        Date metadataDate = DateParser.parse(currentItemYear);
                        String niceDateString =
                            DateUtils.formatDateTime(this, metadataDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        describeText += niceDateString;
                    }

                    describeText += ")";
                }

                if (describeText.length() > 0) {
                    describeText += " ";
                }
                describeText += currentItem.url;
            } else {
                String uri = currentItem.url;
                if (uri != null && uri.length() > 0) {
                    describeText = currentItem.url;
                }
            }
        }

        // The result is wrapped in listening_to even when describeText is empty.
        return getString(R.string.listening_to, describeText);
    }

    /**
     * Builds the long-press menu for one row. Every entry uses an AUDIO_CONTEXT_MENU_* constant as
     * its group id and the row position as its item id, and onContextItemSelected depends on that
     * pairing. While audioCache is unbound, share and track info are the only entries offered.
     * Items that can be downloaded, are not local and are not yet in the cache get download and
     * stream entries. All other items get play, pause, stop, rewind and delete entries.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {

        // A missing playlist or an out-of-range row leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCache != null) {

            if (item != null && item.isDownloadable() && !item.isLocal() &&
                !audioCache.isDownloaded(item.url)) {

                // Queued, downloading, downloaded or playing items are not offered a download; a
                // streaming item gets download but not download-and-play.
                if (downloadEnabled) {
                    boolean canDownload = false;
                    if (audioCache != null) {
                        CacheStatus state = audioCache.getStatus(item.url);
                        canDownload = state != CacheStatus.QUEUED &&
                            state != CacheStatus.DOWNLOADING &&
                            state != CacheStatus.DOWNLOADED &&
                            state != CacheStatus.PLAYING;
                    }

                    if (canDownload) {
                        if (audioCache.getStatus(item.url) != CacheStatus.STREAMING) {
                            menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD, position, Menu.NONE,
                            R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the item is downloading.
                boolean cancelable = false;

                if (audioCache != null) {
                    cancelable =
                        audioCache.getStatus(item.url) ==
                            CacheStatus.DOWNLOADING;
                }

                if (cancelable) {
                    menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
                }

                // Stream is withheld while the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = false;
                if (audioCache != null) {
                    CacheStatus state = audioCache.getStatus(item.url);

                    canStream = state != CacheStatus.STREAMING &&
                        state != CacheStatus.DOWNLOADING &&
                        state != CacheStatus.DOWNLOADED &&
                        state != CacheStatus.PLAYING;
                }

                if (canStream) {
                    menu.add(AUDIO_CONTEXT_MENU_STREAM, position, Menu.NONE,
                        R.string.audio_context_menu_stream);
                }

                boolean playingThisList =
                    audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                boolean currentItem = playingThisList && playlist.isCurrentTrack(position);

                // In this branch pause and stop follow the service's own playing and paused state;
                // the other branch below uses the list's playbackState.
                if (currentItem && audioService.isPlaying()) {
                    menu.add(AUDIO_CONTEXT_MENU_PAUSE, position, Menu.NONE,
                        R.string.audio_context_menu_pause);
                }

                if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(AUDIO_CONTEXT_MENU_STOP, position, Menu.NONE,
                        R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.url) > 0) {
                    menu.add(AUDIO_CONTEXT_MENU_REWIND, position, Menu.NONE,
                        R.string.audio_context_menu_rewind);
                }
            } else {
                boolean playingThisList =
                    audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
                boolean currentItem = playingThisList && playlist.isCurrentTrack(position);

                // Play is offered unless this row is the service's current track and the list
                // reports Playing; pause while Playing or Preparing, and stop unless Stopped.
                PlaybackState state = playlist.playbackState;
                if (!currentItem || state != PlaybackState.Playing) {
                    menu.add(AUDIO_CONTEXT_MENU_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_play);
                }

                if (currentItem) {

                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                        menu.add(AUDIO_CONTEXT_MENU_PAUSE, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }

                    if (state != PlaybackState.Stopped) {
                        menu.add(AUDIO_CONTEXT_MENU_STOP, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.url) > 0) {
                    menu.add(AUDIO_CONTEXT_MENU_REWIND, position, Menu.NONE,
                        R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache holds a downloaded file for the URL.
                if (item != null) {
                    boolean hasFile = audioCache.isDownloaded(item.url);

                    if (hasFile) {
                        menu.add(AUDIO_CONTEXT_MENU_DELETE, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
        }

        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_FILE, position, Menu.NONE,
                R.string.audio_context_menu_share);
        }
        menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
            R.string.audio_context_menu_track_info);
    }

    /**
     * The item id carries the row position set by buildContextMenu; -1 marks an entry not built
     * there and goes to the superclass, as does an unknown group. Every recognised group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();
        if (id == AUDIO_CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // The row is remembered and the progress dialog shown; onPrepareDialog starts
                    // the actual fetch.
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_FETCHING_METADATA);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_SHARE_FILE) {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // describeTrack wraps its text in listening_to, so the app-title fallback
                        // below is used only if that wrapping yields an empty string.
                        String tellFriendText = describeTrack(item);

                        if (tellFriendText.length() == 0) {
                            tellFriendText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appKey));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, tellFriendText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_SET_RINGTONE) {
            if (ringtoneAllowed) {
                // With write-settings access the storage permission step follows; without it the
                // user is first asked to grant access in system settings, and onActivityResult
                // resumes from there.
                if (canWriteSettings()) {
                    saveWithStoragePermission(REQ_WRITE_PERMISSION_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQ_WRITE_PERMISSION_RINGTONE, index);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_SET_NOTIFICATION) {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    saveWithStoragePermission(REQ_WRITE_PERMISSION_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQ_WRITE_PERMISSION_NOTIFICATION, index);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_SET_ALARM) {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    saveWithStoragePermission(REQ_WRITE_PERMISSION_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQ_WRITE_PERMISSION_ALARM, index);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_STREAM) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                    // The cache service receives a pending PLAY intent for this row along with the
                    // download request; when the cache is not bound, the same request goes to the
                    // service as a DOWNLOAD intent with AUTOPLAY set.
                    int requestCode = RequestCodes.nextCode();

                    final PendingIntent pendingIntent =
                        createPlayPendingIntent(this, playlist, index, item.title, requestCode);
                    if (pendingIntent != null) {
                        if (audioCache != null) {
                            audioCache.startDownload(item.url, false, true, pendingIntent);
                        } else {

                            Intent intent =
                                new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_DOWNLOAD) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                    if (audioCache != null) {
                        // Plain download: a bound cache is called directly, otherwise the service
                        // is started with AUTOPLAY false.
                        audioCache.downloadFile(item.url, false);
                    } else {

                        Intent intent =
                            new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD) {
            // Cancelling needs a bound cache; there is no intent fallback as there is for download
            // and delete.
            if (playlist != null && audioCache != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    audioCache.cancelDownload(item.url);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_PLAY) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == AUDIO_CONTEXT_MENU_PAUSE) {
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean currentItem = playingThisList && playlist.isCurrentTrack(index);

                // Pause and stop act only when the row is the service's current track on this
                // list, which is when buildContextMenu offers them.
                if (currentItem) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_STOP) {
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean currentItem = playingThisList && playlist.isCurrentTrack(index);

                if (currentItem) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_REWIND) {
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean needRefresh = false;
                // For the playing row the service seeks to 0 and the stored progress is reset; for
                // any other row only the stored progress is reset, so its next play starts from
                // the beginning, since playTrackAt passes that progress as SEEK_TO.
                if (playingThisList && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        audioCache.setProgress(playlist.getUrl(index), 0);
                    }
                    needRefresh = true;
                } else {
                    if (audioCache != null) {
                        audioCache.setProgress(playlist.getUrl(index), 0);
                        needRefresh = true;
                    }
                }

                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == AUDIO_CONTEXT_MENU_DELETE) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {

                    // A bound cache deletes directly; otherwise a DELETE intent starts the cache
                    // service with the URL.
                    if (audioCache != null) {
                        audioCache.deleteDownload(item.url);
                    } else {

                        Intent intent =
                            new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", item.url);
                        startService(intent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int stringResource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResource = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResource = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(stringResource);
    }

    /**
     * Checks before starting SetRingtoneService: shared storage must be mounted, the row must
     * exist and must not be a live stream, and a ringtone needs phone hardware. Each failure shows
     * its own toast; on success the item, playlist folder and type go to the service.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item =
                    playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without phone
                        // hardware; only the ringtone type is refused there.
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,  getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list cursor first, so the row is marked current even without a service, then sends
     * PLAY with the index and any stored cache progress as SEEK_TO. If the service is not yet
     * bound, it is bound with the same intent.
     */
    private void playTrackAt(int index) {
        PodcastAdapter adapter  = null;
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PodcastAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            // Without an adapter there is no item and nothing is sent to the service.
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent =
                new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", index);

            if (audioCache != null) {
                int progress = audioCache.getProgress(item.url);
                // Progress of 0 or more is passed as SEEK_TO so playback can begin at the stored
                // position; a negative value sends no seek.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Clearing the cached view makes the next setStatusText look it up again.
            trackTitleView = null;

            // Binding uses the PLAY intent's component; audioServiceStarting keeps onStart from
            // binding a second time.
            if (!audioServiceBoundFlag) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist with maxAge milliseconds as the age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.action.LOAD",
            null, this, Podcast37895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Remembers the text for onSaveInstanceState and looks the view up lazily, since playTrackAt
     * and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With a menu item, its action view becomes the refresh_progress layout and the deferred flag
     * is cleared; without one, the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain menu entry if the item exists, and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Binds both services and registers the four local receivers, each guarded so a repeated
     * onStart does nothing twice. The audio service is only bound; the cache service is also
     * started, so it keeps running after onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in PodcastPreferences is seen on return.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBoundFlag && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent =
                new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBoundFlag && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent =
                new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority to that of this activity while
            // bound.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBoundFlag && audioCache != null) {
            // Service is already running - re-select
            audioCache.selectCache(GLOBAL_CACHE_FILENAME);
            audioCache.preloadCache(CACHE_FILENAME);
        }

        // Receivers go to the local broadcast manager, so only broadcasts sent within this app
        // reach them; onStop sets each field to null, which lets these checks pass again on the
        // next start.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    intentFilter
                );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    intentFilter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    intentFilter
                );
            }
        }
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the sync, unbinds the audio service, detaches the cache from the
     * adapter, asks for a cache save, unbinds the cache, and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Podcast37895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBoundFlag || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBoundFlag = false;
            audioServiceStarting = false;
        }

        // Release data source ref to prevent view leaks

        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((CacheManager)null);
        }

        // The cache save request is made before audioCache is set to null below, so it still
        // receives the bound service.
        AudioCacheService.requestSaveCache(this, audioCache);

        if (audioCacheBoundFlag || audioCacheStarted) {
            unbindService(audioCacheConnection);

            audioCacheBoundFlag = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the pending row and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Hands the current list to the manager through the static setter and asks it to write the
     * list to PLAYLIST_FILENAME; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.action.SAVE",
            null, this, Podcast37895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37895_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position refreshList restores is the latest one.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists react on return: an EXPANDED status expands again, a SAVED one
        // reloads the file with the one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys, including LastBad7Html; a key
     * changed on one side only would lose that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's current scroll offset is read from the live dialog, so recreation
        // returns to the same reading position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Background pass over every playlist item that reconciles cache entries with storage and
     * playback. It reports whether anything changed so onPostExecute can redraw the list, and
     * checks isCancelled before each item so onStop's cancel(true) ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            // The field is read once into a local, so onStop setting audioCache to null on the
            // main thread does not change the reference this loop uses.
            final AudioCacheService audioCache = Podcast37895.this.audioCache;
            boolean needRefresh = false;

            if (playlist == null || audioCache == null) {
                return needRefresh;
            }

            boolean storageReady = StorageUtils.isStorageAvailable();
            boolean autoDownload = StorageUtils.isAutoDownloadAllowed();

            if (audioService != null) {
                boolean playThisList = playlist.isSameAs(audioService.getPlaylist());
                // When the service is playing another list there is no current item here, and
                // every isCurrent test below is guarded by playThisList.
                AudioItem currentItem =
                    playThisList ? audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = playlist.size();
                AudioItem item = null;

                for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                    item = playlist.getItem(index);

                    if (item != null) {
                        String uri = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (audioCache.hasItem(uri)) {
                            CacheItem cacheItem = audioCache.getCacheItem(uri);
                            // A persistent entry loses persistence when storage is unavailable,
                            // its path is empty, or its file no longer exists.
                            if (cacheItem.persistent) {
                                boolean cacheValid = false;
                                if (storageReady && audioCache != null &&
                                    cacheItem != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0) {

                                    File audioFile =
                                        new File(audioCache.getFilePath(cacheItem.filePath));
                                    cacheValid = audioFile.exists();
                                }
                                if (!cacheValid) {
                                    audioCache.setPersistent(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                boolean cacheValid = false;
                                if (storageReady && audioCache != null &&
                                    cacheItem != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0) {

                                    File audioFile =
                                        new File(audioCache.getFilePath(cacheItem.filePath));
                                    cacheValid = audioFile.exists();
                                }
                                if (cacheValid) {
                                    audioCache.setPersistent(uri, true);
                                } else {
                                    audioCache.setStatus(uri, CacheStatus.NONE);
                                }
                                needRefresh = true;
                            }

                            CacheStatus state = cacheItem.status;
                            // With auto-download allowed, queued items that can be downloaded and
                            // are not live streams are started here.
                            if (autoDownload && state == CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    audioCache.downloadFile(item.url, false);
                                }
                            } else {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track on this list is changed to STOPPED.
                                if (state == CacheStatus.PLAYING || state == CacheStatus.STREAMING) {
                                    if (!playThisList || !isCurrent) {
                                        audioCache.setStatus(uri, CacheStatus.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while paused; in any other state its mark is left
                        // alone.
                        if (playThisList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setStatus(uri, CacheStatus.STREAMING);
                                } else {
                                    audioCache.setStatus(uri, CacheStatus.PLAYING);
                                }
                                needRefresh = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setStatus(uri, CacheStatus.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the storage checks run; playback marks are not touched.
                int trackCount = playlist.size();
                AudioItem item = null;

                for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        String uri = item.url;
                        if (audioCache.hasItem(uri)) {
                            CacheItem cacheItem = audioCache.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                boolean cacheValid = false;
                                if (storageReady && audioCache != null &&
                                    cacheItem != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0) {

                                    File audioFile =
                                        new File(audioCache.getFilePath(cacheItem.filePath));
                                    cacheValid = audioFile.exists();
                                }
                                if (!cacheValid) {
                                    audioCache.setPersistent(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                boolean cacheValid = false;
                                if (storageReady && audioCache != null &&
                                    cacheItem != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0) {

                                    File audioFile =
                                        new File(audioCache.getFilePath(cacheItem.filePath));
                                    cacheValid = audioFile.exists();
                                }
                                if (cacheValid) {
                                    audioCache.setPersistent(uri, true);
                                } else {
                                    audioCache.setStatus(uri, CacheStatus.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean isDirty) {
            if (isCancelled()) {
                isDirty = false;
            }

            if (isDirty && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service holds this list: state changes
     * redraw the rows, position changes move the seek bar and time label, and errors replace the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about this playlist are of interest.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setStatusText(nowPlayingText);
                }
            }
        }
    }

    // Broadcast handler for AudioCacheService.

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Status changes redraw every row; a deletion shows a toast only when the deleted URL
         * belongs to this list; a LOADED report for either of this screen's cache files starts a
         * new sync and redraws; errors with text are shown as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast37895.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");

                if (fileName != null &&
                    (fileName.equals(GLOBAL_CACHE_FILENAME) ||
                    fileName.equals(CACHE_FILENAME))) {

                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37895.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Broadcast handler for playlist manager.

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's
         * list with repeat OFF and the current shuffle mode, sync it with the service and redraw;
         * PLAYLIST_NOT_LOADED falls back to expanding; an ERROR with status ERROR_EXPANDING stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service's list is replaced only if it has
                // none or holds the list shown so far.
                boolean replacePlaylist = audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) :
                    false;

                RepeatMode repeatMode = RepeatMode.OFF;

                // Read before the swap, so the mode comes from the old list and carries over to
                // the new one.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast37895_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast37895.this.playlist = playlist;
                    Podcast37895.this.playlist.repeatMode = repeatMode;
                    Podcast37895.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast37895.this.playlist);

                    refreshList();
                    // A loaded list is written back at once; the expand request already carried
                    // SAVE_AFTER_EXPANDING, so the expanded branch below does not save.
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(Podcast37895.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) :
                    false;

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast37895_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Podcast37895.this.playlist = playlist;
                    Podcast37895.this.playlist.repeatMode = repeatMode;
                    Podcast37895.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast37895.this.playlist);

                    refreshList();

                    if (replacePlaylist) {
                        audioService.setPlaylist(Podcast37895.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.Podcast37895.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the episode screen for a row: negative indexes are ignored, the list goes through the
     * manager's static setter, and the launch goes through AdManager.launchWithAd.
     */
    @Override
    public void openEpisode(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37895_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37895_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    /**
     * Returns podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime check; from then on
     * Settings.System.canWrite must report access.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request and asks the user to open system settings. OK opens the write-settings
     * screen for this package with request code 50, and onActivityResult picks up from there;
     * cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            request.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                            startActivityForResult(request, REQ_PERMISSION_SYSTEM_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Remembers the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without it, a
     * rationale dialog comes first when Android asks for one, then the permission is requested
     * with the type as request code and onRequestPermissionsResult continues; with it,
     * setAsRingtone runs at once and the pending values are cleared.
     */
    private void saveWithStoragePermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast37895.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }

        } else {
            switch (permissionType) {
                case REQ_WRITE_PERMISSION_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQ_WRITE_PERMISSION_ALARM: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case REQ_WRITE_PERMISSION_NOTIFICATION: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                default : {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by button id; back
     * or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    // Whether the given address differs from the last one whose HTML could not be used.
    private boolean isNewHtml(String uri) {
        // A null URL is never new; while lastBadHtml is null, every non-null URL is new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Handles the return from the write-settings screen by reading the permission again rather
     * than the result code. When granted with both pending values set, the storage permission step
     * follows; when refused, the pending request is dropped. Every result still reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int request, int result, Intent responseIntent) {
        if (request == REQ_PERMISSION_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(request, result, responseIntent);
    }

}
