/*
 * Shows a list of podcast episodes in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist from bundled string arrays or asks the Podcast37894_PlaylistManager service to load the
 * saved JSON file. The result comes back as a local broadcast to PlaylistManagerReceiver, which
 * adopts the manager's shared playlist, hands it to the audio service and redraws the list.
 * onStart binds both services and registers four receivers, and onStop undoes each of these in
 * turn and saves the playlist; most methods null-check audioService and audioCacheService because
 * they are only set once a ServiceConnection reports in. Context menu entries carry the action as
 * group id and the track index as item id. CacheSyncTask brings cache entry states in line with
 * the files on disk and with the playback state, off the UI thread.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity handles its own button clicks and is also the adapter's item-click and context-menu
 * listener; openEpisode and buildContextMenu are the callbacks the adapter invokes.
 */
public class Podcast37894 extends MivorioActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.OnItemContextMenuListener {

    /**
     * Static, so it is shared by every instance; buildContextMenu reads it to decide whether the
     * download-and-play and download-only entries are offered for a track not yet in the cache.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Static checker used by isParentReachable, passed this activity and the key "material".
     */
    private static MivorioActivity.NavigationChecker parentLinkChecker = new MivorioActivity.NavigationChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppIconResId, and the share
     * code later passes it to AppUtils.getAppTitle for the fallback text.
     */
    int themeIndex = -1;

    /**
     * Set in playerConnection.onServiceConnected from the binder's reference and cleared only in
     * onDestroy, so it is null until the first bind completes and every use checks it.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects and set back to null in onStop right after unbinding, so
     * code outside a binding sees null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Request codes for the storage permission request; onRequestPermissionsResult and
     * setRingtoneWithPermission map each one to the matching RingtoneManager type (ringtone,
     * notification, alarm).
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means nothing pending. These two carry the chosen sound type and track across the
     * rationale dialog, the permission request and the settings screen, and each path that ends or
     * declines the request sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Group ids for context menu entries; buildContextMenu adds each entry with the action as
     * group and the track index as item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Group ids for the cache actions and for playback control of a single row.
     */
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;

    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The list shown; it can be replaced by the service's own instance when the player binds, or
     * by the manager's shared playlist when a load or expand finishes, and is null until one of
     * these or onCreate sets it.
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheManager listDataSource;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The running metadata lookup; non-null means a lookup is in flight. The progress dialog's
     * cancel handler and onDestroy cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared by isNewHtml: a live stream whose URL equals it gets empty metadata instead
     * of a remote lookup. It is kept in the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Updates from progressUpdater and from POSITION_CHANGED are skipped while this is null;
     * onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText and toggled by blinkTimer.
     */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setStatusText; playTrackAt and onStop set it to null so the next status
     * update looks it up again.
     */
    private TextView trackTitleView;

    /**
     * One Toast reused for shuffle and repeat messages, so a new message replaces the text of the
     * shown toast instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Keys in the activity's private preferences; savePlaybackState writes all three and
     * restoreScrollPosition reads back the list index.
     */
    private static final String LISTINDEX_KEY = "listIndex";
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private int savedStateFlags = -536870913;
    private int restoredStateFlags = -536870913;
    /**
     * Last toolbar background reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last status string shown in the track title view; saved in onSaveInstanceState and shown
     * again by onCreate after recreation.
     */
    private String statusText;

    /**
     * serviceBound turns true when the player connects; serviceBindPending is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info text, restored by onPrepareDialog and captured from the live
     * view in onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog, filled by updateTrackInfo, read by onPrepareDialog and
     * kept in the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(PROGRESS_DIALOG) so onPrepareDialog
     * knows what to look up, and parcelled into the saved state while a lookup runs.
     */
    AudioItem trackInfoItem;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Same bound/pending pair as the player, for the cache service binding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;

    /**
     * Switches for the sound-setting and share actions; onContextItemSelected does nothing for
     * ringtone, notification or alarm while their switch is false, and shareMenuVisible decides
     * whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // true while the current time text is blinked out
    private boolean timeTextHidden = false;

    /**
     * Result of Playlist.isUpToDate in onCreate; when true, onRestart reloads or re-expands the
     * playlist and onStop saves it. Kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; track info
     * results and errors reach the UI through it.
     */
    private final Handler handler = new Handler();

    /**
     * When true, a completed bind or list update starts track 0; it is cleared after each such
     * check so it acts at most once.
     */
    private boolean pendingAutoStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * onServiceConnected or updateList.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Display rotation read in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Local broadcasts inside the app process; the four receiver fields are non-null only while
     * registered, which keeps onStart from registering a receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null
     * startRefreshProgress cannot show a spinner and records the request instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner was requested before the menu item existed; onCreateOptionsMenu starts it
     * once the item is there. Kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist route
     * goes through the manager.
     */
    private boolean needRefreshAction;
    /**
     * The sync task last started by startCacheSync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the current-time label between visible and invisible and flips timeTextHidden
     * with it; while the label is null nothing changes, including the flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label. A position of -1 shows "0:00";
     * otherwise the position is formatted by TimeFormatter. It reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends when playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent for PendingIntent.getService; the caller passes a fresh request code
     * so PendingIntents for different tracks stay separate. The cache-and-play action gives the
     * result to the download so playback starts when the download finishes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent i = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, i, 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService. Example: with a null playlist and an empty title
     * it carries only the track index, player type 2, the playlist manager prefix and the load
     * PendingIntent; the playlist id and title are added only when present.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent result = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX", Podcast37894_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            result.putExtra("com.mivorio.dev453956.app993481.extra.TITLE", trackTitle);
        }
        // Every play intent carries a second PendingIntent that asks the playlist manager to load
        // the saved playlist file. It gets a fresh request code from RequestCodes.nextCode() because
        // PendingIntents that differ only in their extras count as the same one. Reusing a code
        // would hand back an older PendingIntent with stale extras.
        Intent l = Podcast37894_PlaylistManager.createLoadIntent(context, "Podcast37894_playlist.json");
        int timestamp = RequestCodes.nextCode();
        PendingIntent pi = PendingIntent.getService(context, timestamp, l, 0);
        result.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", pi);
        return result;
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Without a playlist the mode is not stored anywhere and only the toast appears.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            syncPlaylistWithService(playlist);
        }
        // The toast is created once, with empty text, and reused afterwards.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Builds "title (artist, album, date) url" and wraps it in the listening_to string. Example:
     * title "Ep 1", album "Show", no artist or date gives "Ep 1 (Show)" then a space and the URL.
     * With an empty title only the URL is used, and with neither the empty string is formatted in.
     */
    private String buildTrackDescription(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                boolean artistExists = artist != null && artist.length() > 0;
                String album = track.album;
                boolean albumExists = album != null && album.length() > 0;
                String date = track.dateText;
                boolean dateExists = date != null && date.length() > 0;
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty; parts that are present are joined with ", ".
                if (artistExists || albumExists || dateExists) {
                    title += " (";
                    if (artistExists) {
                        title += artist;
                        if (albumExists) {
                            title += ", " + album;
                        }
                        if (dateExists) {
                            Date date2 = DateParser.parse(date);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL renders the parsed date as
                            // an abbreviated date in the device locale.
                            title += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (albumExists) {
                            title += album;
                            if (dateExists) {
                                Date date2 = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (dateExists) {
                                Date date2 = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                // The title was checked non-empty above, so this space is added every time and
                // separates the title part from the URL.
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.url;
                result = title;
            } else {
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    result = track.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent is sent so the service plays
                    // from this list; the index sent is the list's current one, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents, so they only happen once a
                    // binding has set audioService.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, prev and next only move this list's cursor
                // and redraw the rows, so a later Play starts from the new position.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // getPlayMode falls back to the service's mode and then SEQUENTIAL, so the first
                // tap with no playlist shows "shuffle is on".
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37894_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets RecyclerView skip relayout of
        // the whole view when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppIconResId(this);
        }

        // Becomes true when the track info dialog was open or a lookup was in flight; loadPlaylist
        // then receives 0 instead of one day (24*60*60*1000 = 86,400,000 ms).
        boolean saveLastBadHtml = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            saveLastBadHtml = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                saveLastBadHtml = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing shown here asks for an auto start, so only autoPlayTrack can trigger one from
        // this point.
        pendingAutoStart = false;
        // load the saved playlist, or build it from the bundled resources
        if (!Podcast37894_PlaylistManager.isLoadingOrExpanding(this)) {
            // The isUpToDate result picks the route: true loads the saved playlist file through
            // the manager and keeps the refresh action; false builds the list right here from the
            // bundled arrays.
            boolean isExpandable = this.playlistExpandable = Playlist.isUpToDate(this, R.array.Podcast37894_track_types, R.array.Podcast37894_track_files);
            if (isExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !saveLastBadHtml ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Builds from the four resource arrays with MANUAL expand mode, the current
                // shuffle mode and repeat OFF; updateList then installs the adapter with the
                // result.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast37894/podcast_playlist_4";
                Playlist.PlaylistExpander result = expander.setResources(this, R.array.Podcast37894_track_files,
                        R.array.Podcast37894_track_titles, R.array.Podcast37894_track_descriptions, R.array.Podcast37894_track_types);
                result.expandMode = Playlist.ExpandMode.MANUAL;
                result.shuffleMode = getPlayMode();
                result.repeatMode = Playlist.RepeatMode.OFF;
                result.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37894_Episode";
                this.playlist = result.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isUpToDate(this, R.array.Podcast37894_track_types, R.array.Podcast37894_track_files);
            }
            if (Podcast37894_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner is loaded into the content layout; onDelayedAdLoad does the same later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACKINFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item; removeDialog discards
                        // the dialog, so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACKINFO_DIALOG:
                // Fields are filled only while the dialog is meant to be showing and the view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its value
                    // is non-empty and set to GONE together otherwise, so empty sections take no
                    // space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling before that would use the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query remote metadata unless the URL equals lastBadHtml, in
                    // which case empty metadata is shown.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            Podcast37894MetadataListener listener = new Podcast37894MetadataListener(this, item);
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // Empty metadata makes updateTrackInfo fill only the title and
                            // description.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Podcast37894TrackInfoCallback listener = new Podcast37894TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                String folder = playlist.folder;
                                // Bundled assets live under the playlist folder. Example: folder
                                // "audio" and URL "ep1.mp3" open "audio/ep1.mp3"; a null or empty
                                // folder opens the URL as is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to look up, for instance after the lookup was cancelled, so the
                    // error runnable is posted.
                    if (handler != null) {
                        handler.post(new Podcast37894TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Same non-null check as the line above, so both calls run together.
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Without the refresh action the item is removed and refreshMenuItem stays null, so
            // startRefreshProgress only records the request.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this list and it has a
                // current index; every other case falls through to the no_current_track toast.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int i = playlist.getCurrentIndex();
                    if (isPlaying && i != -1) {
                        Intent intent = new Intent(this, Podcast37894_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", i);
                        Podcast37894_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        // This break skips the toast below.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback state are written first, then a new expand
                // starts and the refresh spinner appears.
                savePlaybackState();
                reloadPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // A null description skips the toast, so the menu route changes the mode
                    // silently.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share: {
                // The share text comes from the service's current title and URL when it has a
                // track, else from this list's current item, else from the app title.
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track string counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        // The URL is appended after a space when a title part exists, otherwise it
                        // is the whole text.
                        currentTrack += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = buildTrackDescription(playlist.getCurrentItem());
                }

                // Fallback: listening_to formatted with the app title looked up through
                // themeIndex.
                if (currentTrack.length() == 0) {
                    String st = AppUtils.getAppTitle(this, themeIndex);
                    currentTrack = getString(R.string.listening_to, st);
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sharingIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemGotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (itemGotoCurrentTrack != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                if (ourPlaylist && i != -1) {
                    enabled = true;
                }
            }

            itemGotoCurrentTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a private preferences file with commit(), which writes synchronously. A
     * non-empty description is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save the new preference setting
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev453956.app993481.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(description);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle mode priority: this list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Gives the list to the service after aligning it. If the service already holds a list that
     * does not match this.playlist but is the same as the argument, the argument's index is moved
     * to the service's current track, and the service's playback state is copied over. If the
     * service's list is neither, it is left alone. Callers pass the field itself, so both checks
     * compare against the same list.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before the list comparisons below.
                Playlist.prepare();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        // The service is on an unrelated list: it keeps that list and nothing is
                        // handed over.
                        return;
                    }
                    // keep the service's current track if it is still in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is not the service's current
                    // item, so the item is searched for by identity and then by URL; -1 results
                    // when it is in neither, and the isValidIndex check then leaves the current
                    // index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The list takes the service's playback state, which buildContextMenu later reads.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Clears the lookup state right away, then posts the dialog work to the main thread in this
     * order: drop the progress dialog, fill the fields, reset the scroll, mark the dialog showing,
     * show it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    updateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Empties the info fields, so nothing of a previous track shows in the dialog.
     */
    void clearTrackInfoState() {
        // Empty strings rather than null; onPrepareDialog then hides every section and the title
        // falls back to track_has_no_title.
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * The lookup has ended: it is forgotten, as in showTrackInfo. The fields reach the dialog's
     * views when it is prepared.
     */
    void bindTrackInfoViews() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info opens scrolled to the top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks the manager to load the playlist file with a maximum age in milliseconds. Example:
     * onRestart passes 24*60*60*1000 = 86,400,000 (one day). The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.action.LOAD", null, this, Podcast37894_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37894_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a fresh expand: a skeleton playlist with path, modes and episode class is set as the
     * manager's shared playlist, then the EXPAND intent carries the four resource array ids, the
     * file name and the save flag. PLAYLIST_EXPANDED later picks up the shared playlist and stops
     * the spinner started here.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37894_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast37894/podcast_playlist_4";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37894_Episode";
        Podcast37894_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37894_track_files);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37894_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37894_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37894_track_types);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37894_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Takes the service out of the binder's reference and decides which list both sides use. If
     * the service already has a non-empty list that is the same as ours, its instance is adopted
     * so both share one object; if it has none, ours is handed over; a different non-empty list is
     * left alone. Cache sync and any pending auto-play follow, then the menu is rebuilt so the
     * go-to item reflects the new state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // our loaded list is the same as the service list, so use the service's instance
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();

                // autoPlayTrack wins over pendingAutoStart; both are cleared, so at most one play
                // starts per bind.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and preloads this screen's own file, gives the adapter the
     * cache manager and starts a sync. LOADED broadcasts for either file name start another sync
     * once loading ends.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37894_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    // The service is activated here when it already plays this list.
                    audioService.setActive(true);
                }
            }

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache manager so rows stop querying a service that is gone.
            audioCacheBound = false;
            listDataSource = null;

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    /**
     * First call creates the adapter with the current playlist and the cache service, which may
     * still be null; later calls swap in the playlist and, if bound, the cache. The saved scroll
     * position is restored each time. Auto-play starts only when the service is starting, or is
     * paused on another list, so playback already on this list is not interrupted.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37894));
            } else {
                PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheManager(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStarting() || (audioService.isPaused() && !ourPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed whether or not a play started.
                    autoPlayTrack = -1;
                } else {
                    if (pendingAutoStart) {
                        boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStarting() || (audioService.isPaused() && !ourPlaylist)) {
                            playTrackAt(0);
                        }
                    }
                }
                // pendingAutoStart is cleared whenever both playlist and service exist, even if no
                // play started.
                pendingAutoStart = false;
            }
        }
    }

    /**
     * Stores the text first, so it survives recreation even when the view is not found.
     */
    private void setStatusText(String status) {
        this.statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), and with a playlist its
     * playback state name and current index, using commit(). Example: row 7 first fully visible is
     * stored, and restoreScrollPosition later scrolls back to 7.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, firstPosition);
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void openEpisode(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37894_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast37894_PlaylistManager.setSharedPlaylist(playlist);
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isInPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                // isCurrentTrack can only be true when audioService is non-null, which the calls
                // on audioService below depend on.
                boolean isCurrentTrack = isInPlaylist && playlist.isCurrentTrack(trackIndex);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.url)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                        // Download entries appear only when the status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also left out
                        // while the track streams.
                        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_CACHE_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_CACHE_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.url);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(MENU_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, rewind resets the position the cache
                        // stored for it, so it is offered only when that position is above 0.
                        if (audioCacheService.getProgress(item.url) > 0) {
                            menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // In this branch the state comes from the list's playbackState, copied from
                    // the service in syncPlaylistWithService, not asked of the service.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.url) > 0) {
                            menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCacheService.isDownloaded(item.url)) {
                        menu.add(MENU_DELETE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id carries the track index
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action, as set up in buildContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Bound service is called directly; otherwise a DELETE intent starts the
                        // cache service with the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Non-downloadable items and live streams are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // A fresh request code per call keeps PendingIntents for different tracks
                        // from replacing each other.
                        int timestamp = RequestCodes.nextCode();
                        PendingIntent pi = createPlayPendingIntent(this, playlist, itemId, audioItem.title, timestamp);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                // The PendingIntent starts playback when the download ends; the
                                // unbound route spells this out as AUTOPLAY true plus
                                // AUTOPLAY_INTENT.
                                audioCacheService.startDownload(audioItem.url, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }

                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;

            case MENU_STREAM:
            // Stream and play both go through playTrackAt.
            case MENU_PLAY:
                playTrackAt(itemId);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean current = ourPlaylist && playlist.isCurrentTrack(itemId);
                    // Pause, stop and rewind act on the service only when it plays this list and
                    // the row is its current track.
                    if (ourPlaylist && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean current = ourPlaylist && playlist.isCurrentTrack(itemId);
                    if (ourPlaylist && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean current = ourPlaylist && playlist.isCurrentTrack(itemId);
                    if (ourPlaylist && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Current track: seek the service to 0 and reset the stored progress; any
                        // other row only has its stored progress reset. The list is redrawn when
                        // anything changed.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // With write-settings access the storage check follows directly; otherwise the
                    // user is first asked to grant it in system settings.
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, itemId);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, itemId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    // The share text comes from buildTrackDescription; a missing item or playlist
                    // gives a toast and no share.
                    String currentTrack = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null) {
                            currentTrack = buildTrackDescription(trackInfo);
                            if (currentTrack.length() == 0) {
                                String st = AppUtils.getAppTitle(this, themeIndex);
                                currentTrack = getString(R.string.listening_to, st);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        // The item is stored before showDialog so onPrepareDialog can start the
                        // lookup for it.
                        trackInfoItem = trackInfo;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event.
        return true;
    }

    /**
     * Moves the list to the index, then takes the item from the adapter. Only when both the item
     * and the service exist is a PLAY intent sent, carrying the index and, if bound to the cache,
     * the stored position as SEEK_TO. If the player is not bound it is bound again with the same
     * intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.url);
                    // A stored position of 0 or more is sent; 0 starts from the beginning.
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);

                // Forces the next status update to look the title view up again.
                trackTitleView = null;

                if (!(serviceBound)) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records the request, then checks the storage permission. When it is missing the user sees a
     * rationale dialog or the system request, and the grant arrives in onRequestPermissionsResult
     * with permissionCode as request code. When present, the code maps to a RingtoneManager type
     * and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionRequest = permissionCode;
        this.pendingTrackIndex = trackIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btnId) {
                        switch (btnId) {
                            case Dialog.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads the code from
                                // pendingPermissionRequest, still set at this point.
                                ActivityCompat.requestPermissions(Podcast37894.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                // Any other button ends the request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            switch (permissionCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, so it must branch on the button id; back or touch-outside
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so true is returned
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Explains the need and, on OK, opens the write-settings screen for this package; the return
     * is handled in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int btnId) {
                switch (btnId) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony present unless the type is not a ringtone. Each failure shows its own toast.
     * Example: a device without a phone radio may set a notification sound but gets
     * unable_to_set_ringtone_on_wifi for a ringtone.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean fileExists = isExternalStorageMounted();
        if (fileExists) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName
                                (ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean isPlayingOurPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // False whenever the service or playlist is missing.
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int savedIndex = settings.getInt(LISTINDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!(serviceBound) && !(serviceBindPending)) {
            serviceBindPending = true;
            // The player is only bound here, not started; BIND_AUTO_CREATE creates it if needed.
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, so it keeps running after the binding is released
            // in onStop.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37894_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast37894.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast37894.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37894_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast37894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheBindPending) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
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

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // An in-flight lookup is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist travels through the manager's static shared slot, set before the intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.action.SAVE", null, this,
                Podcast37894_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37894_playlist.json");
        Podcast37894_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int titleTextColor) {
        // -1 means no color and keeps the previous value.
        if (background != -1) {
            toolbarColor = background;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37894_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null is never new, so a live stream without a URL gets empty metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With real metadata the title is the item title, a blank line, then the stream's song title,
     * and the stream block lists online or offline status, current and total listeners, peak,
     * maximum and bitrate, one per line. Example: item "Morning Show" and song "Intro" give
     * "Morning Show", a blank line and "Intro". Album, artist and year stay empty, so their
     * sections are hidden.
     */
    private void updateTrackInfo(AudioItem item, TrackMetadata html) {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        String shoutcast = "";
        String comment = "";
        // Compared by identity with the shared empty instance.
        if (html != null && html != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            String songTitle = html.getTitle();
            String itemTitle = item.title;
            String value;
            // An empty song title leaves just the item title.
            if (songTitle.length() > 0) {
                value = itemTitle + separator + separator + songTitle;
            } else {
                value = itemTitle;
            }
            title = value;
            String status = getString(html.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status
                    + separator + getString(R.string.metadata_current_listeners, html.currentListeners, html.totalListeners)
                    + separator + getString(R.string.metadata_peak_listeners, html.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, html.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, html.bitrate);
        } else {
            String itemTitle = item.title;
            title = itemTitle;
        }
        comment = item.description;
        this.trackInfoTitle = title;
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoAlbum = album;
        this.trackInfoArtist = artist;
        this.trackInfoYear = year;
        this.trackInfoDescription = comment;
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change and passes the base class's value through.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Each call starts a new task and stores it in cacheSyncTask.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs in the background over the playlist and aligns each cache entry: persistent entries
     * whose file is unusable lose the flag, and finished downloads become persistent when their
     * file exists or are reset to NONE. With the player bound it also starts queued downloads,
     * stops stale PLAYING or STREAMING marks and copies the service's state onto the current
     * track. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean syncNeeded = false;
            // Fields are copied into locals once, so the loop uses one playlist and one cache
            // service throughout.
            Playlist plist = playlist;
            AudioCacheService audioCacheService = Podcast37894.this.audioCacheService;
            if (plist != null && audioCacheService != null) {
                boolean allowStorage = StorageUtils.isStorageAvailable();
                boolean downloadMusic = StorageUtils.isAutoDownloadAllowed();
                if (audioService != null) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // isCurrentItem is only acted on together with ourPlaylist below.
                    AudioItem currentItem = ourPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = plist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                // drop the persistent tag when the cached file is no longer usable
                                if (!allowStorage || !isFileCached(audioCacheService, cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, false);
                                    syncNeeded = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // a finished download becomes persistent if its file is usable, otherwise it is reset
                                    if (allowStorage && isFileCached(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    syncNeeded = true;
                                }
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued entries download only when auto-download is allowed and the
                            // item is downloadable and not live.
                            if (downloadMusic && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    audioCacheService.downloadFile(item.url, false);
                                }
                            } else {
                                if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!ourPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                        }
                        // set status to current playback state
                        if (ourPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                syncNeeded = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the persistent and downloaded states are reconciled.
                    int size = playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = plist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                // drop the persistent tag when the cached file is no longer usable
                                if (!allowStorage || !isFileCached(audioCacheService, cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, false);
                                    syncNeeded = true;
                                }
                            } else {
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // a finished download becomes persistent if its file is usable, otherwise it is reset
                                    if (allowStorage && isFileCached(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return syncNeeded;
        }

        @Override
        protected void onPostExecute(Boolean syncNeeded) {
            // A cancelled task leaves the list alone; otherwise rows are redrawn only when
            // something changed.
            if (!isCancelled()) {
                if (syncNeeded) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null service or a null or empty name gives false; otherwise the name is resolved by the
     * cache service and the file's existence decides.
     */
    private boolean isFileCached(AudioCacheService audioCacheService, String fileName) {
        if (!(audioCacheService != null) || !(fileName != null) || !(fileName.length() > 0)) {
            return false;
        }
        File file = new File(audioCacheService.getFilePath(fileName));
        return file.exists();
    }

    /**
     * Shows the spinner layout as the refresh item's action view; before the item exists it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event" each time.
     */
    private static String buildAnalyticsEvent() {
        String event = "Podcast";
        return event.toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the key "material".
        return parentLinkChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Same banner call as onCreate, into the same layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, a deletion of a URL in
     * this list shows a toast, loading either cache file starts a sync and redraws, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(path);
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(path);
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUrl(path);
                    // The toast appears only when the deleted URL belongs to this list.
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast37894.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null) {
                    // These are the two file names selected and preloaded by cacheConnection and
                    // onStart.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37894_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast37894.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this list, so playback from another
     * screen does not touch this one. State changes redraw the rows, position changes move the
     * seek bar and time label, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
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
                    // Missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's shared playlist
     * with repeat OFF and the current shuffle mode, sync it with the service, redraw and rebuild
     * the menu; LOADED also saves it back. NOT_LOADED starts an expand, and an expand error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because it compares the service's
                // list with the old one; a service without a list counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old list's shuffle mode carries over to the
                // new one.
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlist1 = Podcast37894_PlaylistManager.getSharedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlist1 = Podcast37894_PlaylistManager.getSharedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshProgress();
            } else if ("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app993481.Podcast37894.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as a PlaylistStatus enum name; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
