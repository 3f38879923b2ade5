/*
 * Runs a podcast episode list screen. It obtains a playlist, shows it in a RecyclerView through
 * PodcastAdapter, and drives playback and downloads through two bound services, AudioService and
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate or
 * requested from Podcast_1584113788_4df12e174d_PlaylistManager with LOAD, EXPAND and SAVE intents;
 * results return as local broadcasts, and the playlist object passes through that manager's static
 * current-playlist slot. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters. Each connection callback reconciles the activity's playlist with
 * the service's and runs CacheSyncTask to align cache records with storage and playback state. Row
 * context menus encode the action as the group id and the row position as the item id, and
 * onContextItemSelected decodes that pair.
 */
package com.mivorio.dev453956.app993481;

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
import android.content.res.AssetFileDescriptor;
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
import java.util.List;

/**
 * The activity is its own click listener for the player buttons, which onClick dispatches by view
 * id. It also receives the adapter's callbacks, which arrive in openEpisode and buildContextMenu.
 */
public class Podcast_1584113788_4df12e174d extends MivorioActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.OnItemContextMenuListener {
    /**
     * Static, so the value is shared by every instance of this screen. buildContextMenu reads it
     * to decide whether the download entries (groups 11 and 12) are offered for a remote track
     * that is not yet downloaded.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static helper consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Set in the audio connection callback from the binder's service reference and cleared in
     * onDestroy. Until the bind completes it is null, which is why nearly every use is
     * null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection callback and onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /**
     * Set when onStart asks for the cache bind. Together with cacheBound it stops a second bind
     * while one is pending, and either flag makes onStop unbind.
     */
    private boolean cacheStarted;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent reconciliation task. A new one is started on each service connection and on
     * each cache LOADED broadcast. onStop cancels it and clears the field.
     */
    private Podcast_1584113788_4df12e174d.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. It is kept so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. They are written by showTrackInfo
     * or the tag callback, read by onPrepareDialog, and saved and restored through the instance
     * bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while dialog 3, the "getting track info" progress dialog, is fetching data for this
     * item. It is saved as "GettingTrackInfo", and onCreate treats its presence as a track-info
     * restore.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    AsyncTask trackInfoTask;
    /**
     * URL of the last live stream whose remote metadata fetch failed. It is written from the task
     * callback, hence volatile. differsFromLastHtml compares against it so the same URL is not
     * fetched again; it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isUpToDate in onCreate. When true, the playlist round-trips through the
     * PlaylistManager: it is loaded on create, reloaded or re-expanded on restart, and saved on
     * stop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both ready. It is consumed, and
     * cleared, by the audio connection callback or setupAdapter.
     */
    private boolean startPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item, or null when the menu is not built or refresh is not offered.
     * showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Despite its use, this is a pending flag. It is true when progress was requested before the
     * refresh item existed, so onCreateOptionsMenu can show the spinner later. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressVisible;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It is replaced when the PlaylistManager broadcasts a loaded or
     * expanded playlist, and may be swapped for the service's own instance when that instance
     * isSameAs this one.
     */
    private Playlist playlist;
    private CacheManager playlistSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int themeColor;
    /**
     * Ringtone request in flight, with -1 meaning none. Codes 1, 2 and 3 are carried through the
     * settings screen and the storage permission request, and become ringtone types 1, 2 and 4 in
     * setAsRingtone.
     */
    private int pendingPermissionCode;
    /**
     * Row position paired with pendingPermissionCode. Every path that finishes or abandons the
     * request resets both to -1 together.
     */
    private int pendingTrackIndex;
    private PlayMode audioSourceType;
    private Toast toast;
    private int pendingSeekPosition;
    private int pendingSeekTarget;
    /**
     * True while the audio service is connected. Only the connection callbacks and onStop change
     * it.
     */
    private boolean serviceConnected;
    /**
     * Marks an audio bind already requested but possibly not yet connected. onStart and playTrack
     * check it to avoid binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceStarted;
    /**
     * These three flags gate context menu groups 1 to 3. All are false from the constructor, so
     * those groups do nothing unless the flags are changed.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    /**
     * Gates the share entry in the row context menu and the group 4 action.
     */
    private boolean shareContextEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareMenuEnabled;
    private boolean downloadOptionsEnabledFlag;
    /**
     * Created during construction. UI work such as showing or removing dialogs is posted to it
     * from callbacks.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Row position from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Once
     * both a playlist and the service exist it takes priority over startPending and is consumed
     * only once.
     */
    private int autoPlayTrackPending;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each tick flips the current-time label between shown and hidden using
     * downloadOptionsEnabledFlag as the phase.
     */
    private BlinkTimer blinkTask;
    /**
     * Self-rescheduling progress poller. Each run copies the service position into the seek bar
     * and time label.
     */
    private Runnable progressUpdater;

    /**
     * Sets the sentinel defaults (-1 for "none" fields, STREAM play mode) and builds the two
     * service connections and two runnables. These close over this instance's fields.
     */
    public Podcast_1584113788_4df12e174d() {
        this.themeColor = -1;
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.audioSourceType = PlayMode.STREAM;
        this.toast = null;
        this.pendingSeekPosition = -536870913;
        this.pendingSeekTarget = -536870913;
        this.serviceConnected = false;
        this.serviceStarted = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.shareContextEnabled = true;
        this.shareMenuEnabled = true;
        this.downloadOptionsEnabledFlag = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackPending = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service, and get() returns the instance
                // whose methods are called directly below.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceConnected = true;
                // Without a playlist there is nothing to reconcile. The flag and the menu refresh
                // still happen.
                if (playlist != null && audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist it is adopted only when
                    // isSameAs ours. The shared instance then keeps rows and service state in
                    // step. A different playlist already in the service is left untouched.
                    if (current != null && current.size() != 0) {
                        if (playlist.isSameAs(current)) {
                            playlist = current;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PodcastAdapter podcastAdapter = (PodcastAdapter) recyclerView.getAdapter();
                            if (podcastAdapter != null) {
                                podcastAdapter.setPlaylist(current);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it gets ours and is
                        // marked active for player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Once the service is known, cache records can be matched against what it is
                    // playing.
                    cacheSyncTask = new Podcast_1584113788_4df12e174d.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    // The intent's auto-play track wins over the plain start request, and both
                    // flags are cleared after starting so a later reconnect does not replay.
                    if (autoPlayTrackPending >= 0) {
                        playTrack(autoPlayTrackPending);
                        autoPlayTrackPending = -1;
                        startPending = false;
                    } else if (startPending) {
                        playTrack(0);
                        startPending = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate
                // goto_current_track now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps its last reference until onDestroy.
                serviceConnected = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Same binder pattern as the audio connection. From here on the context menu
                // offers the cache-dependent entries.
                audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                // Selects and preloads two named cache files. A later LOADED broadcast naming
                // either file triggers another CacheSyncTask in AudioCacheServiceReceiver.
                audioCache.selectCache("audio_cache.dat");
                audioCache.preloadCache("Podcast_1584113788_4df12e174d_cache.dat");
                // Re-activates the service when it is already playing this screen's playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                // Hands the cache to the adapter so rows can show download and playback status.
                PodcastAdapter podcastAdapter = (PodcastAdapter) recyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setCacheManager(audioCache);
                }
                cacheSyncTask = new Podcast_1584113788_4df12e174d.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // Drops the adapter's cache access so rows stop reading from a disconnected
                // service.
                playlistSource = null;
                PodcastAdapter podcastAdapter = (PodcastAdapter) recyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setCacheManager(null);
                }
            }
        };
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label may not be looked up yet. In that case the tick is skipped and the
                // phase does not advance.
                if (timeCurrentView != null) {
                    TextView visible = timeCurrentView;
                    int visibility = downloadOptionsEnabledFlag ? 0 : 4;
                    visible.setVisibility(visibility);
                    downloadOptionsEnabledFlag = !downloadOptionsEnabledFlag;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The loop stops once onStop clears seekBar or the service is gone.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The bar is still set to
                    // -1, but the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Looks the label up lazily and caches it. onStop does not clear this
                        // field, so the same view is reused.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Reposts itself every 1000 ms only while playing, so a pause or stop ends the
                    // loop until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    public final void openEpisode(int i) {
        if (i >= 0) {
            Intent intent = new Intent(this, Podcast_1584113788_4df12e174d_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", i);
            Podcast_1584113788_4df12e174d_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.launchWithAd(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Each caller passes its own request code, such as one from RequestCodes.nextCode.
     * PendingIntents whose intents differ only in extras would otherwise resolve to the same one
     * and carry stale extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, the playlist id when
     * there is a playlist, and the manager's action prefix. A title is added only when non-empty.
     * It also nests a service PendingIntent that asks the PlaylistManager to load the playlist
     * JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1584113788_4df12e174d_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TITLE", title);
        }
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextCode(), Podcast_1584113788_4df12e174d_PlaylistManager.createLoadIntent(context, "Podcast_1584113788_4df12e174d_playlist.json"), 0));
        return intent;
    }

    /**
     * Builds the "listening to" share text from a track. With a title and some of artist, album
     * and date, the text is the title, the parts in brackets, then the URL. Example: title "Ep 1",
     * artist "Ann", album "Talks", no date gives "Ep 1 (Ann, Talks) <url>". Without a title only
     * the URL is used, and a null item yields the string formatted with "".
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateText = audioItem.dateText;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;
                // The brackets are added only when at least one part exists. Parts are separated
                // by ", " in the fixed order artist, album, date.
                if (hasArtist || hasAlbum || hasDate) {
                    StringBuilder details = new StringBuilder();
                    details.append(title);
                    details.append(" (");
                    if (hasArtist) {
                        details.append(artist);
                        if (hasAlbum) {
                            details.append(", ");
                            details.append(album);
                        }
                        if (hasDate) {
                            // The stored date text is parsed and then formatted for the device
                            // locale through DateUtils with the flags passed here.
                            Date date = DateParser.parse(dateText);
                            details.append(", ");
                            details.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                        }
                    } else if (hasAlbum) {
                        details.append(album);
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            details.append(", ");
                            details.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        details.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                    }
                    details.append(")");
                    title = details.toString();
                }
                StringBuilder result = new StringBuilder();
                result.append(title);
                if (title.length() > 0) {
                    result.append(" ");
                }
                result.append(audioItem.url);
                text = result.toString();
            } else {
                // With no title, the URL alone becomes the text when it is non-empty; otherwise
                // the text stays "".
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // The result is always passed through the listening_to format, so callers get the wrapped
        // text even when the track details are empty.
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second stage of the ringtone flow, after write-settings is allowed. It records the request
     * and, without storage permission, shows a rationale dialog or asks the system directly. The
     * answer returns in onRequestPermissionsResult with the code as request code. With permission
     * already held it acts at once and clears the pending pair.
     */
    private void requestRingtonePermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, the explanation dialog runs first. Only
            // its positive button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // DialogInterface reports the negative button as -2 and the positive as
                        // -1. Any other answer, or a cancel, abandons the request.
                        switch (which) {
                            case -2:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // Reads the code from the field rather than the parameter, so the
                                // request code matches what onRequestPermissionsResult switches
                                // on.
                                ActivityCompat.requestPermissions(Podcast_1584113788_4df12e174d.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        // Maps request codes to ringtone types: 1 to 1, 2 to 2, 3 to 4. getRingtoneTypeName and
        // SetRingtoneService use the type values.
        if (permissionCode == 1) {
            setAsRingtone(trackIndex, 1);
        } else if (permissionCode == 2) {
            setAsRingtone(trackIndex, 2);
        } else if (permissionCode == 3) {
            setAsRingtone(trackIndex, 4);
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager to load the saved playlist JSON, passing the allowed age in
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.action.LOAD", null, this, Podcast_1584113788_4df12e174d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast_1584113788_4df12e174d_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of every track-info path. It clears the task and pending item at once, then posts
     * the dialog work to the handler. There the progress dialog 3 is removed, the fields are
     * filled, and dialog 2 is shown. Empty metadata, or the TrackMetadata.empty() instance, gives
     * a title-only dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // Builds the text with the platform line separator. A non-empty stream
                        // title is appended under the track title after a blank line.
                        String property = System.getProperty("line.separator");
                        if (trackMetadata.getTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(property);
                            sb.append(property);
                            sb.append(trackMetadata.getTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder details = new StringBuilder();
                        // A non-zero online value selects the online status string, and zero
                        // selects offline. Listener counts and bitrate follow on separate lines.
                        details.append(getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        details.append(property);
                        details.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.totalListeners)}));
                        details.append(property);
                        details.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}));
                        details.append(property);
                        details.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}));
                        details.append(property);
                        details.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}));
                        shoutcastText = details.toString();
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared because remote metadata does not provide
                    // them, and the dialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // This also moves the service's current index and playback state onto the playlist
            // when the service is on it.
            syncWithServicePlaylist(this.playlist);
        }
        // One Toast is reused, so rapid taps replace the text rather than stacking messages.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * Applies the repeat mode to the service and the playlist, then persists its enum name as
     * "REPEAT_MODE" in a private preferences file with a synchronous commit. A null or empty
     * message, as options menu callers pass, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app993481.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code it
     * receives. Back or outside-touch dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for a missing cache or an empty name. Otherwise it resolves the name through the cache
     * and checks that the file exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True when the URL is non-null and is not the last failed live stream. While lastBadHtml is
     * null, every non-null URL counts as different.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First stage of the ringtone flow. It explains why write-settings access is needed and on OK
     * opens the system screen for this package with request code 50. onActivityResult continues
     * from there, and the pending pair stays set across that round trip.
     */
    private void requestSettingsPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, the index step
                // is skipped. Otherwise the service must hold the same playlist as the new one, or
                // the method returns without handing it over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first by
                    // item and then by URL. Example: service index 3 while the playing episode now
                    // sits at 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new playlist's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows and the context menu, which read
                // playlist.playbackState, match what the service is doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, so a fresh service receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and looks the title view
     * up lazily.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track through an AudioService intent. It needs the row's item from the adapter and
     * a bound service; without either only the playlist index changes. A stored cache progress of
     * 0 or more is passed as SEEK_TO so playback resumes. Example: progress 42000 for the URL adds
     * SEEK_TO 42000.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PodcastAdapter podcastAdapter = (PodcastAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (podcastAdapter != null) {
            audioItem = (AudioItem) podcastAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
            if (this.audioCache != null) {
                int progress = this.audioCache.getProgress(audioItem.url);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forgets the cached title view so showStatusText looks it up again.
            this.trackTitleView = null;
            // If the service is not connected yet, this binds now so its connection callback can
            // reconcile the playlist.
            if (!this.serviceConnected) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, and the position
     * holds an item. A live stream is refused, and so is type 1 on a device without telephony.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type. Each
     * refusal shows a long toast naming the reason.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4, the values setAsRingtone receives; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Always yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the PlaylistManager. A fresh expander
     * configuration is placed in the manager's static slot, and the resource ids go in the EXPAND
     * intent with SAVE_AFTER_EXPANDING set. The refresh spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1584113788_4df12e174d_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast_1584113788_4df12e174d/podcast_playlist_7";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        // Carries the current shuffle mode into the rebuilt playlist, while repeat is reset to
        // OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d_Episode";
        Podcast_1584113788_4df12e174d_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1584113788_4df12e174d_track_files);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1584113788_4df12e174d_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1584113788_4df12e174d_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1584113788_4df12e174d_track_types);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast_1584113788_4df12e174d_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, and after that only swaps in the new playlist and, if
     * bound, the cache. It then restores the saved scroll position and consumes any pending
     * auto-play. Pending auto-play starts only if the service is starting, or paused on a
     * different playlist. Example: autoPlayTrackPending 2 with the service paused on this same
     * playlist plays nothing, and the flag is still cleared.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PodcastAdapter podcastAdapter = new PodcastAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast_1584113788_4df12e174d);
                this.recyclerView.setAdapter(podcastAdapter);
            } else {
                PodcastAdapter podcastAdapter = (PodcastAdapter) this.recyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setPlaylist(this.playlist);
                    if (this.audioCache != null) {
                        podcastAdapter.setCacheManager(this.audioCache);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackPending >= 0) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStarting() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(this.autoPlayTrackPending);
                    }
                    this.autoPlayTrackPending = -1;
                    this.startPending = false;
                } else if (this.startPending) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStarting() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    this.startPending = false;
                }
            }
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, 0 if never saved, and scrolls there.
     * saveScrollPosition writes the same key.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). With a playlist it
     * also stores the playback state name and the current track index. The commit is synchronous,
     * so the values are on disk when onPause returns.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as this screen. The prev/next
     * buttons and AudioServiceReceiver depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise any phone type other than none does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists the spinner replaces it now. Otherwise progressVisible records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressVisible = false;
        } else {
            this.progressVisible = true;
        }
    }

    /**
     * Also clears any pending request, so a later menu build shows no spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressVisible = false;
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, which has to happen
     * first for the save to see the playlist object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.action.SAVE", null, this, Podcast_1584113788_4df12e174d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast_1584113788_4df12e174d_playlist.json");
        Podcast_1584113788_4df12e174d_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Group ids name the action and the list position is the item id, both read back in
     * onContextItemSelected. Cache-dependent items appear only while the cache service is bound;
     * share and track info (group 6) do not depend on it.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions or a missing playlist produce an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache only share and track info are offered.
            if (this.audioCache != null) {
                boolean isCurrent = true;
                // Remote tracks that are not local and not yet downloaded get download and stream
                // controls. Everything else gets plain play controls.
                if (audioItem != null && audioItem.hasRemoteUrl() && !audioItem.isLocal() && !this.audioCache.isDownloaded(audioItem.url)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = this.audioCache != null
                                && (status = this.audioCache.getStatus(audioItem.url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the track is streaming, but
                            // plain download is still offered.
                            if (this.audioCache.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCache != null && this.audioCache.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered only when the track is not already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCache != null
                            && (streamStatus = this.audioCache.getStatus(audioItem.url)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and the
                    // playlist's current track is this position.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentTrack(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop applies to the current track while playing or paused, with rewind once
                    // the service position is past 0. Any other row offers rewind only when the
                    // cache holds progress above 0 for it.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentTrack(position)) {
                        isCurrent = false;
                    }
                    // Uses the playback state that syncWithServicePlaylist copied onto the
                    // playlist, not a live query of the service.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered for every row except the current one while it is already
                    // playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCache.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose file is already downloaded.
                    if (audioItem != null && this.audioCache.isDownloaded(audioItem.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareContextEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584113788_4df12e174d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.playPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL turns into SHUFFLE and anything else
                // into SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a
                // missing playlist or mode as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // "repeating all songs" toast.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Ringtone groups first need write-settings access. Without it the flow
                    // detours through the settings screen before the storage permission step.
                    if (this.canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareContextEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Shares the track description as plain text through a chooserless
                                // SEND intent. It falls back to the app title when the description
                                // is empty.
                                String description = describeTrack(audioItem);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, new Object[]{AppUtils.getAppTitle(this, this.themeColor)})
                                        : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Only remote, non-live items can be downloaded.
                        if (audioItem != null && audioItem.hasRemoteUrl() && !audioItem.source.isLiveStream()) {
                            int requestCode = RequestCodes.nextCode();
                            // The play PendingIntent is given to the cache so playback can start
                            // after the download. The request code comes from
                            // RequestCodes.nextCode so it does not collide with other pending play
                            // intents.
                            PendingIntent playPendingIntent = getPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (this.audioCache != null) {
                                    this.audioCache.startDownload(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    // With no bound cache, the same download is requested by a
                                    // DOWNLOAD intent to AudioCacheService carrying the URL, the
                                    // autoplay flag and the play PendingIntent.
                                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.hasRemoteUrl() && !audioItem.source.isLiveStream()) {
                            // Download-only follows the same two routes as download-and-play, with
                            // autoplay false and no play intent.
                            if (this.audioCache == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.audioCache.downloadFile(audioItem.url, false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache; otherwise the selection does nothing.
                    if (this.playlist != null && this.audioCache != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCache.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row that is the service's current track of
                    // this playlist. The request is then sent as a service action intent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        // Rewinding the current track seeks the service to 0 and clears the stored
                        // progress. For any other row only the stored progress is cleared, which
                        // requires the cache. The rows are redrawn when either happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCache != null) {
                                this.audioCache.setProgress(this.playlist.getUrl(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.audioCache != null) {
                            this.audioCache.setProgress(this.playlist.getUrl(itemId), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Like downloading, deletion falls back to a DELETE intent when the
                            // cache service is not bound.
                            if (this.audioCache == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            } else {
                                this.audioCache.deleteDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                this.pendingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1584113788_4df12e174d_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeColor starts at -1 from the constructor, so the lookup happens on every new
        // instance.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppIconResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info even if the dialog
            // itself was not showing.
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored status text is pushed to the title view right away.
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressVisible = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackPending = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPending = false;
        if (!Podcast_1584113788_4df12e174d_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isUpToDate(this, R.array.Podcast_1584113788_4df12e174d_track_types, R.array.Podcast_1584113788_4df12e174d_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Allows a playlist up to 86400000 ms old, which is 24 × 60 × 60 × 1000, one day.
                // While track info is showing or being restored it passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast_1584113788_4df12e174d/podcast_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Podcast_1584113788_4df12e174d_track_files,
                        R.array.Podcast_1584113788_4df12e174d_track_titles,
                        R.array.Podcast_1584113788_4df12e174d_track_descriptions,
                        R.array.Podcast_1584113788_4df12e174d_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d_Episode";
                this.playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh start are both flags recomputed here. After recreation the
                // bundle values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isUpToDate(this, R.array.Podcast_1584113788_4df12e174d_track_types, R.array.Podcast_1584113788_4df12e174d_track_files);
            }
            if (Podcast_1584113788_4df12e174d_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id != 3) {
                return super.onCreateDialog(id);
            }
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Closing the dialog either way clears showingTrackInfo so it is not restored
                // after recreation.
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressVisible) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument overload, which takes the inflater as
        // well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    // Opens the episode screen for the current track only when the service plays
                    // this playlist and an index is set. Otherwise a "no current track" toast
                    // appears.
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isCurrent && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1584113788_4df12e174d_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1584113788_4df12e174d_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = 1;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = 1;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt so setupAdapter can restore
                // it afterwards.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                // Repeat items pass a null message, so no toast appears. Without a playlist the
                // item falls through to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing title, skipping the "no track" placeholder,
                // followed by the current item's URL. Otherwise it describes the playlist's
                // current item. Example: title "Ep 1" and URL u give "listening to Ep 1" plus "
                // u".
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, new Object[]{AppUtils.getAppTitle(this, this.themeColor)})
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = 1;
                break;
            // Both shuffle items leave the result at 0, so they fall through to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = 0;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the "track has no title" string instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are shown or hidden together, keyed on
                // whether the text is empty. The same pattern repeats for each section below.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restores the saved scroll offset after layout, since scrolling
                            // before the text is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A URL that failed last time is not fetched again, and the dialog shows
                    // title-only information straight away.
                    if (differsFromLastHtml(audioItem.url)) {
                        this.pendingTrackInfoItem = audioItem;
                        TaskListener remoteMetadataCallback = new TaskListener() {
                            // The task tells a failed fetch as TrackMetadata.empty().
                            @Override
                            public void onFinished(TrackMetadata trackMetadata) {
                                // Compares by identity with the shared empty instance.
                                if (trackMetadata == TrackMetadata.empty()) {
                                    onFailure();
                                } else {
                                    showTrackInfo(audioItem, trackMetadata);
                                }
                            }

                            public void onFailure() {
                                // Remembers the failing URL so the next request for it skips the
                                // network fetch.
                                lastBadHtml = audioItem.url;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(remoteMetadataCallback);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                LocalAudioCallback localAudioCallback = new LocalAudioCallback() {
                    @Override
                    public void onTagsRead(List<String> tags) {
                        // Unreadable tags fall back to the title-only dialog.
                        if (tags == null) {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                            return;
                        }
                        // The URL stands in as the title when the item has none.
                        trackInfoTitle = audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : audioItem.url;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoDescription = "";
                        // Tags are "KEY=value" strings matched case-insensitively by prefix. The
                        // first match per field wins and the 5-character prefix is stripped.
                        // Example: "TPE1=Ann" sets the artist to "Ann", and a later TPE1 tag is
                        // ignored. COMM or USLT fills the description.
                        for (String tag : tags) {
                            String lowerTag = tag.toLowerCase();
                            if (trackInfoAlbum.length() == 0 && lowerTag.startsWith("talb=")) {
                                trackInfoAlbum = tag.substring(5);
                            } else if (trackInfoArtist.length() == 0 && lowerTag.startsWith("tpe1=")) {
                                trackInfoArtist = tag.substring(5);
                            } else if (trackInfoYear.length() == 0 && lowerTag.startsWith("tyer=")) {
                                trackInfoYear = tag.substring(5);
                            } else if (trackInfoDescription.length() == 0 && (lowerTag.startsWith("comm=") || lowerTag.startsWith("uslt="))) {
                                trackInfoDescription = tag.substring(5);
                            }
                        }
                        // Mirrors showTrackInfo's ending: clear the task, remove the progress
                        // dialog, then show dialog 2.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoShoutcast = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    FileMetadataTask assetMetadataTask = new FileMetadataTask(localAudioCallback);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.url;
                        String audioFolder = this.playlist.folder;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "podcast" and URL "ep1.mp3" open "podcast/ep1.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and title-only
                        // information is shown through the handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(localAudioCallback);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no item to fetch, the progress dialog is removed through the handler rather
            // than during this prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1) {
                    visible = true;
                }
            }
            currentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1584113788_4df12e174d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.audioSourceType = PodcastPreferences.getPlayMode(this);
        // serviceStarted prevents a second bind while one is still connecting.
        if (!this.serviceConnected && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent audioIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCache != null) {
            this.audioCache.selectCache("audio_cache.dat");
            this.audioCache.preloadCache("Podcast_1584113788_4df12e174d_cache.dat");
        }
        // Each receiver field doubles as an "is registered" flag. onStop unregisters and nulls it,
        // so the next onStart registers a fresh one.
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1584113788_4df12e174d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceConnected || this.serviceStarted) {
            unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceStarted = false;
        }
        PodcastAdapter podcastAdapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (podcastAdapter != null) {
            podcastAdapter.setCacheManager(null);
        }
        // Runs before audioCache is cleared below, since it needs the bound instance.
        AudioCacheService.requestSaveCache(this, this.audioCache);
        if (this.cacheBound || this.cacheStarted) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCache = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Drops view references. Clearing seekBar also ends the progress polling loop.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache records in line with storage and, when the service is
     * known, with what it is playing. It returns whether any record changed, and onPostExecute
     * redraws the list only then. The fields are copied into locals first, so a later swap of
     * playlist or cache does not affect a running pass.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = playlist;
            AudioCacheService cache = audioCache;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isAutoDownloadAllowed();
                // With a service the pass also corrects playback statuses. Without one it only
                // fixes persistence.
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // The service's current item is used only when the service is on this
                    // playlist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // Each iteration checks isCancelled, so onStop's cancel ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A persistent record whose file is gone, or whose storage is
                                // unavailable, loses persistence.
                                if (cacheItem.persistent) {
                                    if (!(storageAvailable && cachedFileExists(cache, cacheItem.filePath))) {
                                        cache.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.filePath)) {
                                        cache.setPersistent(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when auto-download is allowed,
                                // provided they are remote and not live.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.hasRemoteUrl() && !audioItem.source.isLiveStream()) {
                                        cache.downloadFile(audioItem.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Otherwise it is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = cache;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheService = cache;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = cache;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.filePath)) {
                                        continue;
                                    }
                                    cache.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.filePath)) {
                                        cache.setPersistent(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCache;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a pass that finished uncancelled and changed something,
            // and only while the list exists.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. STATUS_CHANGE redraws rows. DELETED toasts when the URL is
     * in this playlist. LOADED for either cache file of this screen starts a new sync pass and
     * redraws. ERROR toasts a non-empty message, and CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUri);
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                    Toast.makeText(Podcast_1584113788_4df12e174d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1584113788_4df12e174d_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
                if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1584113788_4df12e174d.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. State changes redraw rows,
     * position changes update the seek bar and time label, and errors appear as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Uses 0 when the broadcast carries no position.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if (!"com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists produced by the PlaylistManager. LOADED and EXPANDED replace the
     * activity's playlist, re-sync it with the service, rebuild the adapter and menu, and update
     * the service when it had no playlist or this one. NOT_LOADED falls back to expanding from
     * resources. An ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Decided before the playlist is replaced, so the comparison uses the old
                // playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so its shuffle mode carries over
                // and repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1584113788_4df12e174d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // A freshly loaded playlist is saved straight back. The EXPANDED path skips
                    // this because the expand request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1584113788_4df12e174d_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // Enum.valueOf throws IllegalArgumentException for a status name it does
                        // not know.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
