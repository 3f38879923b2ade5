/*
 * Shows a podcast's track list in a RecyclerView through PodcastAdapter, and drives playback,
 * downloads and per-track actions by talking to AudioService, AudioCacheService and the playlist
 * manager service. onCreate either builds the playlist from resource arrays or asks the manager to
 * load or expand it. The manager answers with local broadcasts, and PlaylistManagerReceiver
 * installs the result, syncs it into the audio service and refreshes the adapter. onStart binds
 * both services and registers four receivers, and onStop undoes all of it, so every binding and
 * registration lives between those two calls. Once a service connects, CacheSyncTask brings each
 * track's cache status in line with storage and playback. Context menu items carry the track index
 * as item id and the action as group id, and playlists reach the manager and the episode screen
 * through a static shared slot.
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

public class Podcast_1584113486_db87d92871
        extends MivorioActivity
        implements
                View.OnClickListener,
                PodcastAdapter.ItemClickListener,
                PodcastAdapter.OnItemContextMenuListener
{
    /**
     * Static, so one value covers every instance of this screen. buildContextMenu only offers the
     * two download entries (groups 11 and 12) while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached for the
     * "material" style.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

    /**
     * Asks the playlist manager service to write the current playlist to the screen's JSON file.
     * The result comes back as a PLAYLIST_SAVED or ERROR broadcast to PlaylistManagerReceiver.
     * Called from onStop for expandable playlists, and after a loaded playlist has been installed.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1584113486_db87d92871_PlaylistManager.class);

        saveIntent.putExtra(
            "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
            "Podcast_1584113486_db87d92871_playlist.json");

        // The intent carries only the file name, and the manager takes the playlist itself from
        // this static slot. It therefore has to be filled before startService, or the manager
        // could save whatever playlist was published last.
        Podcast_1584113486_db87d92871_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on
     * storage and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * A cancelled task gets this callback instead of onPostExecute, so a run stopped by onStop
         * leaves the adapter as it is.
         */
        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on a worker thread and returns a Boolean telling whether any cache entry was
         * changed. With an audio service bound, it also writes playback statuses; without one, it
         * only matches cache flags against the files on storage. Nothing happens without a
         * playlist and a bound cache service.
         */
        @Override protected final Object doInBackground(final Object[] params)
        {
            boolean modified = false;
            // Copied into a local once, because onStop sets the field to null on the main thread
            // while this loop may still be running.
            final AudioCacheService audioCacheService = Podcast_1584113486_db87d92871.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // Both conditions are read once per run, so every track in this pass is judged
                // against the same storage and download settings.
                final boolean storageOk = StorageUtils.isStorageAvailable();
                final boolean downloadsEnabled = StorageUtils.isAutoDownloadAllowed();

                if (audioService != null)
                {
                    // Playback statuses only belong to tracks of this playlist. When the service
                    // plays another playlist, the selected item is AudioItem.empty(), and every
                    // PLAYING or STREAMING entry below gets reset.
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem selectedItem = isPlayingThisPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = playlist.size();

                    // isCancelled() is checked on each track, so cancel(true) from onStop or a
                    // newer run ends the loop between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.url;
                        boolean trackIsSelected = item.isSameAs(selectedItem);

                        if (audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                            // Persistent entries lose the flag when storage is gone or the file
                            // has vanished. A DOWNLOADED entry whose file is present becomes
                            // persistent, and one without a file drops back to NONE. Example: a
                            // downloaded track whose file was removed by hand ends the pass with
                            // status NONE and modified set to true.
                            if (cacheItem.persistent)
                            {
                                if (!(storageOk && cacheFileExists(audioCacheService, cacheItem.filePath)))
                                {
                                    audioCacheService.setPersistent(fromUri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (storageOk && cacheFileExists(audioCacheService, cacheItem.filePath))
                                {
                                    audioCacheService.setPersistent(fromUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }

                                modified = true;
                            }

                            // The status read here decides two more cases. A QUEUED download is
                            // restarted when auto-download is allowed. A PLAYING or STREAMING
                            // entry that is not the service's current track of this playlist is
                            // set to STOPPED, so only one row can show as playing.
                            CacheItem.CacheStatus status = cacheItem.status;

                            if (downloadsEnabled && status == CacheItem.CacheStatus.QUEUED)
                            {
                                // Only remote, non-live tracks can be fetched, which matches the
                                // checks used by the context menu's download entries.
                                if (item.hasRemoteUrl() && !item.source.isLiveStream())
                                {
                                    audioCacheService.downloadFile(item.url, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlayingThisPlaylist || !trackIsSelected))
                            {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                modified = true;
                            }
                        }

                        // From here on, only the track the service is playing from this playlist
                        // is handled; its status is copied from the live player state.
                        if (!isPlayingThisPlaylist || !trackIsSelected)
                        {
                            continue;
                        }

                        CacheItem.CacheStatus status;

                        // Playing while streaming maps to STREAMING, playing from a file to
                        // PLAYING, and paused to PAUSED. Any other state (for example stopped)
                        // leaves the entry untouched and does not count as a change.
                        if (audioService.isPlaying())
                        {
                            status = audioService.isStreaming()
                                ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING;
                        }
                        else if (audioService.isPaused())
                        {
                            status = CacheItem.CacheStatus.PAUSED;
                        }
                        else
                        {
                            continue;
                        }

                        audioCacheService.setStatus(fromUri, status);
                        modified = true;
                    }
                }
                else
                {
                    // Without an audio service, no playback status can be known, so this pass only
                    // checks persistent and DOWNLOADED entries against the files on storage.
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String fromUri = item.url;

                        if (audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.persistent)
                            {
                                // A persistent entry whose file still exists needs no change, so
                                // the loop skips it without setting modified.
                                if (storageOk && cacheFileExists(audioCacheService, cacheItem.filePath))
                                {
                                    continue;
                                }

                                audioCacheService.setPersistent(fromUri, false);
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (storageOk && cacheFileExists(audioCacheService, cacheItem.filePath))
                                {
                                    audioCacheService.setPersistent(fromUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            else
                            {
                                // Entries in any other status are left alone here, since there is
                                // no player state to compare them with.
                                continue;
                            }

                            modified = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // The primitive is boxed, and onPostExecute casts the result back to Boolean.
            return modified;
        }

        /**
         * Runs on the main thread. It redraws every row once, only when the pass changed something
         * and was not cancelled in the meantime.
         */
        @Override protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * @return true if the cached file exists on storage
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName)
    {
        // False for a missing service or a null or empty name. Otherwise the stored name is
        // resolved to a full path by the cache service and checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Marks this screen as a list screen rather than a detail screen for the base activity.
     */
    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * State of the track info dialog. It is saved in onSaveInstanceState and restored in onCreate,
     * so the dialog and its scroll position survive a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a parcelable so the fetch can be
     * started again after a rotation, and it is cleared once showTrackInfo takes over or the
     * progress dialog is cancelled.
     */
    AudioItem getTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. A live stream with this URL gets empty metadata at once instead
     * of a remote fetch. It is volatile because fetch tasks and the main thread may both touch it,
     * and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /** Can change ringtone */
    private boolean ringtoneAllowed = false;

    /** Can change notification sound */
    private boolean notificationAllowed = false;

    /** Can change alarm sound */
    private boolean alarmAllowed = false;

    /** Share option is enabled */
    private boolean shareEnabled = true;

    /** Share via options menu is enabled */
    private boolean shareMenuEnabled = true;

    /** Refresh menu item */
    private MenuItem refreshMenuItem;

    /** Progress display is running in action bar */
    private boolean progressRunning;

    /** Refresh action is shown */
    private boolean refreshNeeded;

    /** Start playback as soon as the service and playlist are ready */
    private boolean startPlaybackPending;

    /** preparing to go into the background */
    private boolean retainingInstance;

    /** recycler view */
    protected RecyclerView recyclerView;

    /** layout manager */
    protected LinearLayoutManager layoutManager;

    /** playlist is (or may be) expandable */
    private boolean playlistExpandable;

    /** status text */
    private String statusText;

    /** key color */
    private int toolbarColor;

    /** play mode from the preferences */
    private PlayMode playMode = PlayMode.STREAM;

    /** LocalBroadcastManager */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets it back to null. A non-null field therefore means the receiver is
     * registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds only the most recently started sync task. Each new connection or cache load replaces
     * it, and onStop cancels the one held here.
     */
    private CacheSyncTask syncTask;
    /**
     * Set when the cache connection comes up and set to null in onStop. Every user checks for
     * null, and several actions fall back to sending intents to the service instead.
     */
    private AudioCacheService audioCacheService;

    /** Content view of the track info dialog */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate fills it with the app icon resource id. The share texts use it to
     * look up the app title.
     */
    int brandingId = -1;

    /** true if we're already bound to audio cache service */
    private boolean cacheBound;

    /** true if we've started audio cache service */
    private boolean cacheStarted;

    /** Permission request code */
    private int permissionRequestCode = -1;

    /** Permission track index */
    private int permissionTrackIndex = -1;

    /** Audio playback service connection */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference. If the service already holds the same
        // playlist, this screen adopts the service's instance, so both share one current index and
        // play state. If the service has no playlist or an empty one, it is given this one. A
        // different non-empty playlist in the service is left playing.
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceConnected = true;

            if (playlist != null && audioService != null)
            {
                Playlist fromSvc = audioService.getPlaylist();

                if (fromSvc != null && fromSvc.size() != 0)
                {
                    if (playlist.isSameAs(fromSvc))
                    {
                        // Sync with service playlist
                        playlist = fromSvc;
                        // The value 2 is the player type this screen sets wherever it hands a
                        // playlist to the service, and it also sends it as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(fromSvc);
                        }
                    }
                }
                else
                {
                    // Load service with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A new sync runs because playback statuses can only be written now that the
                // service is known.
                syncTask = new CacheSyncTask();

                if (syncTask != null)
                {
                    syncTask.execute(new Void[0]);
                }

                // A track requested by the launch intent wins over a pending start of track 0.
                // Both are cleared afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The "go to current track" item depends on audioService, so the options menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };
    /**
     * These two flags decide whether onStart binds and whether onStop unbinds.
     * serviceBindRequested is set before bindService, so onStop also unbinds a binding that never
     * finished connecting.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file and preloads this screen's own cache file. A LOADED
        // broadcast for either name later triggers another sync in AudioCacheServiceReceiver. The
        // service is then handed to the adapter so rows can show download state.
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1584113486_db87d92871_cache.dat");

            // Marks the audio service active again when it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheManager(audioCacheService);
            }

            // Syncs right away with whatever cache data is already present; later LOADED
            // broadcasts repeat the sync.
            syncTask = new CacheSyncTask();

            if (syncTask != null)
            {
                syncTask.execute(new Void[0]);
            }
        }

        // Clears cacheSnapshot and detaches the cache from the adapter. The audioCacheService
        // field itself stays set until onStop.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            PodcastAdapter adapter;

            cacheBound = false;
            cacheSnapshot = null;
            adapter = (PodcastAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheManager(null);
            }
        }
    };

    /** Audio service */
    private AudioService audioService;

    /** Audio service receiver */
    private AudioServiceReceiver audioServiceReceiver;

    /** current playlist */
    private Playlist playlist;

    /** current cache manager */
    private CacheManager cacheSnapshot;

    /** Main seek bar */
    private SeekBar seekBar;

    /** Main current seek time */
    private TextView currentTimeView;

    /** Main track title/status */
    private TextView trackTitleView;

    /** Blinking status text is visible */
    private boolean blinkVisible = false;

    /** Toggles the visibility of the current time */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current flag and then flips it. Starting from false, the first
        // tick hides the time and the next one shows it again.
        @Override public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Build the event name for analytics
     */
    private static String buildEventName()
    {
        // Lower-cases the type name and appends a suffix, which gives "podcast_event".
        String eventName = "Podcast".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /** pending seek */
    private int pendingSeekMs = -536870913;

    private int lastSeekMs = -536870913;

    /**
     * Receives cache service broadcasts for the seven actions registered in onStart and keeps the
     * list and the user's messages up to date.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change for any URL redraws all rows, because the broadcast is not matched
            // to a row here.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri;

                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUrl(fromUri);
                }
            }

            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion is reported only when the URL belongs to this playlist, that is when
                // indexOfUrl does not return -1.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    int index = playlist.indexOfUrl(fromUri);

                    if (index != -1)
                    {
                        Toast.makeText(
                                Podcast_1584113486_db87d92871.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action))
            {
                // Reacts only to the two cache files this screen selects and preloads. The cache
                // data has just changed, so statuses are synced again and the rows are redrawn.
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");

                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1584113486_db87d92871_cache.dat")))
                {
                    syncTask = new CacheSyncTask();

                    if (syncTask != null)
                    {
                        syncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }

            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                // Empty or missing messages are not shown.
                errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast_1584113486_db87d92871.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives player broadcasts for the five actions registered in onStart and updates the rows,
     * the seek bar and the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from other playlists
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);

                // Play state changes change row icons, so every row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;

                if (seekBar != null)
                {
                    // The same position value drives the seek bar progress and the formatted time
                    // text. Nothing is updated when there is no seek bar.
                    seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                    {
                        // The time view is looked up lazily on first use, because the seek
                        // position may arrive before anything else needed it.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            }

            else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // Goes through setStatusText, which also keeps the text in statusText so
                    // onSaveInstanceState can carry it across a rotation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        /**
         * Handles the answers to loadPlaylist, expandPlaylist and savePlaylist. NOT_LOADED falls
         * through to an expansion, which ends in EXPANDED or ERROR.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, because isSameAs has to compare against
                // the old playlist. It is true when the service has no playlist, or when it plays
                // the one being replaced.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load. Shuffle is read by getShuffleMode from the
                // old playlist before the swap, so the user's shuffle choice survives the reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in the static shared slot. Null leaves the
                // current playlist and display as they are.
                Playlist loadedPlaylist = Podcast_1584113486_db87d92871_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the refresh means the current index and play state taken from
                    // the service are in place when the rows are bound.
                    syncWithServicePlaylist(playlist);

                    // Display the loaded playlist
                    refreshAdapter();

                    // Save it back out
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // In case track info (such as current track) has changed
                    supportInvalidateOptionsMenu();
                }
            }

            // Have no playlist to load
            else if ("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Try to expand it
                expandPlaylist();
            }

            // Playlist has been expanded
            else if ("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except there is no savePlaylist call:
                // expandPlaylist sets SAVE_AFTER_EXPANDING, so the manager writes the file itself.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Podcast_1584113486_db87d92871_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // In case track info (such as current track) has changed
                    supportInvalidateOptionsMenu();
                }

                // Turn off progress indicator on the refresh button
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // Report errors
            else if ("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status;

                // The extra holds the name of a PlaylistStatus constant.
                status = intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);

                    // Only ERROR_EXPANDING changes the screen: it stops the spinner that
                    // expandPlaylist started. Every other error status is ignored.
                    switch (expandStatus)
                    {
                        case ERROR_EXPANDING:
                            // Turn off progress indicator on the refresh button
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes over the play state and current track of the service's playlist
     * and hands the given playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist backgroundPlaylist = audioService.getPlaylist();

            if (backgroundPlaylist != null)
            {
                Playlist.prepare();

                // matches is tested against the playlist field, which the receivers have already
                // set to newPlaylist. When the service holds a different playlist that is also not
                // the same as newPlaylist, the method returns early and the service keeps playing
                // its own list.
                if (!backgroundPlaylist.matches(playlist))
                {
                    if (!backgroundPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Sync up the current track with the loaded playlist
                    int playingIndex = backgroundPlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only if its item there is still the
                    // track being played. Otherwise the played item is looked up in the new list,
                    // first as an object and then by URL. Example: the track at index 3 moves to 5
                    // after a reload, so indexOf finds 5.
                    if (playingIndex == -1 || !AudioItem.isSameTrack(backgroundPlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            playingIndex = newPlaylist.indexOf(audioItem);

                            if (playingIndex == -1)
                            {
                                playingIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // Preserve the service's idea of what the play state is
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever there was no early return, including when the service had no
            // playlist, so the service always ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Polls the player position. A position of -1 means there is none, so the time shows
        // "0:00". The runnable re-posts itself on the seek bar every 1000 ms only while playing,
        // so the chain stops by itself once playback stops or the seek bar is gone.
        @Override public final void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is used once,
     * by refreshAdapter or by the audio connection, whichever finds both playlist and service
     * ready.
     */
    private int autoPlayTrack = -1;

    /**
     * With flags 0, a request code and intent equal to an existing PendingIntent return that one
     * with its old extras. Callers therefore pass a fresh code from RequestCodes.nextCode().
     */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode)
    {
        PendingIntent pendingIntent;
        Intent sendIntent;

        // The pending intent wraps a PLAY intent for AudioService. The "download and play" action
        // hands it to the cache service to fire once the file is ready.
        sendIntent = createPlayIntent(context, playlist, trackIndex, title);
        pendingIntent = PendingIntent.getService(context, requestCode, sendIntent, 0);
        return pendingIntent;
    }

    private static Intent createPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title)
    {
        Intent intent;

        // The PLAY intent carries the track index, player type, playlist id when there is a
        // playlist, and the manager's action prefix. It also carries a pending LOAD intent, so the
        // service can reload this playlist from its JSON file on its own.
        intent = new Intent(
                "com.mivorio.dev453956.app993481.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.extra.TRACK_INDEX",
                trackIndex);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.extra.PLAYER_TYPE",
                2);

        if (playlist != null)
        {
            intent.putExtra(
                    "com.mivorio.dev453956.app993481.extra.PLAYLIST_ID",
                    playlist.id);
        }

        intent.putExtra(
                "com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1584113486_db87d92871_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && title.isEmpty() == false)
        {
            intent.putExtra(
                    "com.mivorio.dev453956.app993481.extra.TITLE",
                    title);
        }

        Intent loadIntent;

        loadIntent = Podcast_1584113486_db87d92871_PlaylistManager.createLoadIntent(context, "Podcast_1584113486_db87d92871_playlist.json");

        PendingIntent pendingIntent;

        // The load PendingIntent gets its own fresh code from RequestCodes.nextCode() as well, so
        // it is not merged with an earlier one built from the same intent.
        pendingIntent = PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0);

        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Shows the current playlist and then carries out any pending auto-play. Called after the
     * playlist is built or received.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed for the first three arguments; it implements both
            // PodcastAdapter listener interfaces. The row layout is this podcast's own.
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1584113486_db87d92871));
        }
        else
        {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                // A null cache service is not passed on, so a refresh while the cache is unbound
                // does not detach it from the adapter.
                if (audioCacheService != null)
                {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        // Scrolls back to the row stored by saveListState.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean isPlayingThisPlaylist;

            // Plays only if the service is just starting, or is paused on another playlist, so a
            // playback of this playlist already running is not restarted. Example: autoPlayTrack 2
            // and the service paused on another podcast leads to playTrack(2), and autoPlayTrack
            // becomes -1 either way.
            if (autoPlayTrack >= 0)
            {
                isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarting() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarting() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Without any request, the method returns before clearing startPlaybackPending.
                // Without a service, nothing is used up, and onServiceConnected takes over later.
                return;
            }

            startPlaybackPending = false;
        }
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Fills the long-press menu for the row at position. Each entry's group id names the action
     * and its item id is the position, and onContextItemSelected reads both back. Without a cache
     * service, only share and track info are offered. An invalid position adds nothing at all.
     */
    @Override public final void buildContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem selectedAudioItem = playlist.getItem(position);

        if (selectedAudioItem != null)
        {
            menu.setHeaderTitle(selectedAudioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null)
        {
            boolean isPlayingThisTrack;

            // Remote track that isn't downloaded yet
            if (selectedAudioItem != null && selectedAudioItem.hasRemoteUrl() && !selectedAudioItem.isLocal()
                    && !audioCacheService.isDownloaded(selectedAudioItem.url))
            {
                if (downloadEnabled)
                {
                    boolean addDownloadOption = false;

                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selectedAudioItem.url);

                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while streaming. Example:
                        // a STREAMING track gets only "download".
                        addDownloadOption = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (addDownloadOption)
                    {
                        if (audioCacheService.getStatus(selectedAudioItem.url) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is shown only while the file is actually downloading.
                if (audioCacheService != null && audioCacheService.getStatus(selectedAudioItem.url) == CacheItem.CacheStatus.DOWNLOADING)
                {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                boolean addStreamOption = false;

                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(selectedAudioItem.url);

                    // Stream is hidden while streaming, downloading, downloaded or playing, so a
                    // QUEUED track can still be streamed.
                    addStreamOption = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                }

                if (addStreamOption)
                {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // True only when the service plays this playlist and this row is its current
                // track.
                isPlayingThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position);

                if (isPlayingThisTrack && audioService.isPlaying())
                {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }

                // Stop is offered while playing or paused. Rewind is offered when the player
                // position is past 0, or, for other tracks, when the cache remembers a progress
                // above 0.
                if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(selectedAudioItem.url) > 0)
                {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                isPlayingThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position);

                // For local or cached tracks the state comes from playlist.playbackState, which
                // syncWithServicePlaylist copies from the service.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this row is the current track and the state is Playing.
                // Pause is offered for Playing or Preparing, and Stop for any state except
                // Stopped.
                if (!isPlayingThisTrack || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack)
                {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(selectedAudioItem.url) > 0)
                {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete only applies to a downloaded file.
                if (selectedAudioItem != null && audioCacheService.isDownloaded(selectedAudioItem.url))
                {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Track info is always offered, even without a cache service.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1584113486_db87d92871_activity_title);
    }

    private boolean isPlayingThisPlaylist()
    {
        // False without a service or a playlist. Transport buttons and the service receiver use it
        // to tell whether they control this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager to rebuild the playlist from this podcast's resource arrays. The answer
     * arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent(
                "com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1584113486_db87d92871_PlaylistManager.class);

        // The expander carries path, manual expand mode, the current shuffle mode, repeat OFF and
        // the episode class. Its built playlist is published in the shared slot for the manager to
        // fill.
        builder = new Playlist.PlaylistExpander(this);

        builder.path = "Podcast_1584113486_db87d92871/podcast_playlist_6";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871_Episode";

        Podcast_1584113486_db87d92871_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1584113486_db87d92871_track_files);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1584113486_db87d92871_track_titles);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1584113486_db87d92871_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1584113486_db87d92871_track_types);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
                "Podcast_1584113486_db87d92871_playlist.json");

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    private void startRefreshProgress()
    {
        boolean pending;

        // Without the refresh menu item yet, progressRunning records the start as owed, and
        // onCreateOptionsMenu starts it once the item exists. The flag is true only while a start
        // is pending, and it is saved under "StartProgressWhenActionReady".
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // Started once the menu item exists
            pending = true;
        }

        progressRunning = pending;
    }

    private void stopRefreshProgress()
    {
        // Removes the spinner action view, if the item exists, and drops any owed start.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressRunning = false;
    }

    /**
     * Handles the transport and mode buttons by view id. Unknown ids and a null view do nothing.
     */
    @Override public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Hands this playlist to the service and starts the PLAY action at the
                    // playlist's current index, or at 0 when there is no playlist.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);

                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, the command goes to the service.
                    // Otherwise only this playlist's current index moves and the rows are redrawn,
                    // without starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.playPrevious();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Same split as the previous button: the service skips while it plays this
                    // playlist, and otherwise the local index advances in MANUAL mode.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    CharSequence prompt;

                    // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        prompt = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        prompt = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, prompt);
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first press selects ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The playlist's mode comes first, then the service's, and SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode;

        if (playlist != null)
        {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            shuffleMode = audioService.getShuffleMode();
        }
        else
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, with -1 (no such row) stored as 0, together with
            // the play state name and current index. It writes to this activity's private
            // preferences with a synchronous commit. Called from onPause and before a refresh.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (settings != null)
            {
                editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            // Defaults to row 0 when nothing has been saved yet.
            int position = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Called when the Activity is no longer visible at all.
     * Stop updates and release the services.
     */
    @Override public void onStop()
    {
        // Undoes onStart in this order: save the playlist, cancel the sync, unbind the player,
        // detach and save the cache, unbind the cache service, then unregister receivers and drop
        // view references.
        super.onStop();

        // An expandable playlist is saved on leaving, unless the manager is already in the middle
        // of a save.
        if (playlistExpandable && !Podcast_1584113486_db87d92871_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            // cancel(true) stops the loop at its next isCancelled check, and the null ensures a
            // later stop does not cancel it twice.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Stop receiving calls from AudioService
        if (serviceConnected || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        // Rows must stop reading the cache before the service is released below.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheManager(null);
        }

        // Asks for the cache to be written out while the service reference is still held, since it
        // is set to null a few steps later.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Stop receiving calls from AudioCacheService
        if (cacheBound || cacheStarted)
        {
            // Both flags are cleared together, so the next onStart starts and binds the cache
            // service again.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so setStatusText and the receivers look the views up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override protected void onUserLeaveHint()
    {
    }

    private void setStatusText(String text)
    {
        // Kept in statusText so onSaveInstanceState can restore it after a rotation. The title
        // view is looked up lazily.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, CharSequence message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            syncWithServicePlaylist(playlist);
        }
        // One Toast is reused, so quick repeated taps replace its text instead of queuing several
        // toasts.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
    {
        // Applied to the service and the playlist, then stored by enum name under "REPEAT_MODE" in
        // the named preferences file, rather than in this activity's own preferences used by
        // saveListState.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Save the state
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev453956.app993481.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty prompt, as sent by the options menu entries, stores the mode without
        // showing a toast.
        if (prompt != null && prompt.length() > 0)
        {
            if (prompt != null && prompt.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(prompt);
                    toast.show();
                }
            }
        }
    }

    /**
     * Empties the track info texts, so nothing of the previous track is left for the dialog.
     */
    void municipalizeTrackInfo()
    {
        // TrackInfoLoadedCallback calls this before filling in the fields it has, so fields it
        // does not set show as empty.
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * New track info opens with its description scrolled to the top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog()
    {
        // Reset before each new dialog; onPrepareDialog scrolls the description to this offset.
        trackInfoScrollY = 0;
    }

    /**
     * Trims the track info texts, so no stray blanks or line breaks show around them; null stays
     * null.
     */
    void prettifyTrackInfo()
    {
        // Called after the texts are filled and before the dialog is shown.
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle.trim() : null;
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : null;
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum.trim() : null;
        trackInfoYear = trackInfoYear != null ? trackInfoYear.trim() : null;
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast.trim() : null;
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : null;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // Cleared first, so a rotation from here on does not save or restart the finished fetch,
        // and onDestroy has no task left to cancel.
        trackInfoTask = null;
        getTrackInfoItem = null;

        if (handler != null)
        {
            // Posted to the main-thread handler, so task callbacks may call this from any thread.
            // Without a handler, the result is dropped.
            handler.post(new Runnable()
            {
                @Override public final void run()
                {
                    // Dismiss dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Both null and the TrackMetadata.empty() instance count as no metadata, which
                    // leaves just the item title and no stream section.
                    if (result == null || result == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        // A non-empty stream title is appended after two line separators. Example:
                        // item "Show" and stream title "Song" give "Show", a blank line, then
                        // "Song".
                        trackInfoTitle = result.getTitle().length() > 0
                            ? item.title + newline + newline + result.getTitle()
                            : item.title;

                        // Builds five lines: online or offline status, current and total
                        // listeners, peak, maximum and bitrate, each from a format string
                        // resource.
                        trackInfoShoutcast =
                            getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Stream info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Prepare and show dialog
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Start playing the given track
     *
     * @param index track index
     */
    private void playTrack(int index)
    {
        // The index is set even without a service, so the row shows as current.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null)
        {
            // The item comes from the adapter at the same index. With no item or no service,
            // nothing is started.
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null)
        {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // A stored progress of 0 or more is sent as SEEK_TO, so playback resumes where the
                // cache last recorded it. Example: progress 45000 leads to SEEK_TO 45000, while -1
                // leaves the extra out. After a rewind, progress 0 makes it start at the
                // beginning.
                int pos = audioCacheService.getProgress(audioItem.url);

                if (pos >= 0)
                {
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", pos);
                }
            }

            startService(intent);

            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;

            // Make sure service is bound
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override public final void openEpisode(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast_1584113486_db87d92871_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the shared slot, so it sees this exact
        // instance. The launch goes through AdManager.launchWithAd.
        Podcast_1584113486_db87d92871_PlaylistManager.setSharedPlaylist(playlist);
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    private void setAsRingtone(final int trackIndex, int ringtoneType)
    {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there is a playlist
        if (playlist != null)
        {
            AudioItem audioItem;

            audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (audioItem != null)
            {
                if (audioItem.source.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A device without telephony can't have a ringtone
                    if (!isVoicePhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the ringtone using a service
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist folder and the type. Its
                        // result arrives as RINGTONE_SET or ERROR at SetRingtoneReceiver.
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * @return true if the device has telephony, or if that can't be determined
     */
    private boolean isVoicePhone()
    {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone, so ringtones are only refused when the
        // phone type is PHONE_TYPE_NONE.
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return true if we can change the system settings
     */
    private boolean canWriteSettings()
    {
        boolean isEnabled = true;

        // Before API 23, writing system settings needs no runtime grant, so the method returns
        // true there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            isEnabled = Settings.System.canWrite(this);
        }

        return isEnabled;
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; read-only media fail the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener gets both buttons and tells them apart by the which argument. The
        // cancel listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no colour was found, so the previous value is kept.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
        }
    }

    /**
     * Bind to the services and register the broadcast receivers.
     */
    @Override public void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made on the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and player type 2, unless a binding already exists or is
        // pending.
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start audio cache service
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;

            Intent svcIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it. BIND_IMPORTANT raises its priority while this screen is bound.
            startService(svcIntent);
            bindService(svcIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When already bound, the two caches are selected again instead of waiting for a new
            // connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1584113486_db87d92871_cache.dat");
        }

        // Every filter also carries CATEGORY_DEFAULT, and all four receivers use the local
        // broadcast manager, so they only hear broadcasts from inside this app.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same ad container that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected boolean isParentReachable()
    {
        // Passes the "material" key to the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched before anything else, because onStart registers
        // receivers with it.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584113486_db87d92871_activity_title);

        boolean isShowingTrackInfo = false;

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so the RecyclerView can skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);

        // Get the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandingId == -1)
        {
            brandingId = AppUtils.getAppIconResId(this);
        }

        if (savedInstanceState != null)
        {
            // Restores the dialog, fetch and toolbar state written by onSaveInstanceState, under
            // the same keys. A saved fetch item also counts as showing track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            getTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (getTrackInfoItem != null)
            {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the intent has no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // Create the local playlist (loaded into service when connected)
        if (!Podcast_1584113486_db87d92871_PlaylistManager.isLoading(this))
        {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isUpToDate(
                this,
                R.array.Podcast_1584113486_db87d92871_track_types,
                R.array.Podcast_1584113486_db87d92871_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Start trying to load the playlist; a saved one is valid for a day
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            }

            // Regular playlist -- track list is static
            else
            {
                Playlist.PlaylistExpander builder;

                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast_1584113486_db87d92871/podcast_playlist_6";

                builder = builder.setResources(this, R.array.Podcast_1584113486_db87d92871_track_files,
                        R.array.Podcast_1584113486_db87d92871_track_titles,
                        R.array.Podcast_1584113486_db87d92871_track_descriptions,
                        R.array.Podcast_1584113486_db87d92871_track_types);

                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871_Episode";

                playlist = builder.build();

                // Show playlist now
                refreshAdapter();
            }
        }

        // The playlist manager is loading or expanding the playlist
        else
        {
            // When restoring, playlistExpandable and refreshNeeded came from the bundle, so they
            // are only recomputed on a fresh launch.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isUpToDate(
                    this,
                    R.array.Podcast_1584113486_db87d92871_track_types,
                    R.array.Podcast_1584113486_db87d92871_track_files);

                refreshNeeded = playlistExpandable;
            }

            // If the playlist is being expanded, turn on the refresh indicator
            if (Podcast_1584113486_db87d92871_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Make the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation. It stays -1 when no display is
        // returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    int displayRotation = -1;

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Request codes 1 to 3 map to the ringtone, notification and alarm types. On a grant,
        // setAsRingtone runs for the track index stored by requestStoragePermission. Codes 1 to 3
        // are stored by the ringtone flow, and afterwards both fields are cleared in every case.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request the storage permission
     *
     * @param requestCode permission request code
     * @param trackIndex  Track index
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        // Stored first, because the dialog and permission callbacks arrive later and read these
        // fields instead of the arguments.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a dialog explains it, and only OK goes on to the system
            // request. Negative, other buttons and cancel clear the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1584113486_db87d92871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With the permission already granted, the ringtone is set straight away and the
            // stored request is cleared.
            int rtType;

            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    rtType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, rtType);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    rtType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, rtType);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    rtType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, rtType);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        // OK opens the system screen for this package with ACTIVITY_REQUEST_WRITE_SETTINGS.
        // onActivityResult then continues with the storage step. Any other outcome clears the
        // stored request.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                            startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen, a granted write permission resumes the stored request at the
        // storage step; otherwise the request is dropped.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Resume the process
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, the title falls back to a "no title" string. Artist, album, year,
        // stream and description each show their heading, divider and text only when non-empty,
        // and are set to GONE otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set title text
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem audioItem = getTrackInfoItem;

            if (audioItem != null)
            {
                // Live stream -- get the stream metadata
                if (audioItem.source.isLiveStream())
                {
                    // A live stream whose URL equals lastBadHtml skips the remote fetch and shows
                    // empty metadata at once.
                    if (isNewHtml(audioItem.url))
                    {
                        getTrackInfoItem = audioItem;

                        TaskListener provider = new TaskListener()
                        {
                            @Override public void onFinished(TrackMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(provider);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                        return;
                    }

                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                getTrackInfoItem = audioItem;

                TaskListener provider = new TaskListener()
                {
                    @Override public void onFinished(TrackMetadata metadata)
                    {
                        // Display the track info dialog upon completion
                        showTrackInfo(audioItem, metadata);
                    }
                };

                // Track packaged in the assets
                if (audioItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(provider);
                    trackInfoTask = assetTask;

                    try
                    {
                        // Asset paths are relative to the playlist folder when there is one.
                        // Example: folder "podcasts" and url "ep1.mp3" give "podcasts/ep1.mp3".
                        String path = audioItem.url;
                        String folder = playlist.folder;

                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        getTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override public final void run()
                                    {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                        }
                    }
                    return;
                }

                // Remote track
                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(provider);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{audioItem.url});
                return;
            }

            // Without an item, there is nothing to fetch, so the progress dialog is removed
            // through the handler.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override public final void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
            }
        }
    }

    private boolean isNewHtml(String fromUri)
    {
        // False for a null URL or for the one stored in lastBadHtml.
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent;

        // Asks the manager for the saved playlist in this podcast's JSON file, limited by the
        // given maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent = new Intent(
                "com.mivorio.dev453956.app993481.Podcast_1584113486_db87d92871.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1584113486_db87d92871_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
                "Podcast_1584113486_db87d92871_playlist.json");

        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);

        startService(intent);
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is recreated for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save pending request so it can be restarted when we come back
        if (getTrackInfoItem != null)
        {
            // Only an unfinished fetch is saved, and onCreate treats its presence as showing track
            // info.
            outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save flag that track info is being shown (dialog box will be restored
        // upon rotation)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view now. When the dialog is not open, no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in buildContextMenu. An id of -1 goes to the base
        // class.
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Groups 1 to 3 run only when the matching flag allows it. The write-settings grant is
            // checked first, then the storage permission, and only then is the sound set.
            case 1:    // Set ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case 2:    // Set notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:    // Set alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            case 4:    // Share
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        // The share text comes from buildTrackLabel for the selected row, with the
                        // app title as a fallback.
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String label = buildTrackLabel(audioItem);

                            if (label.length() == 0)
                            {
                                label = getString(
                                    R.string.listening_to,
                                    AppUtils.getAppTitle(this, brandingId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:    // Get track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // Only remembers the item and opens the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        getTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:   // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Only remote, non-live tracks can be downloaded.
                    if (audioItem != null && audioItem.hasRemoteUrl() && !audioItem.source.isLiveStream())
                    {
                        // A fresh request code keeps this pending play intent from reusing an
                        // older one with other extras.
                        int requestCode = RequestCodes.nextCode();

                        PendingIntent pi = createPlayPendingIntent(
                                this,
                                playlist,
                                itemId,
                                audioItem.title,
                                requestCode);

                        if (pi != null)
                        {
                            // With the cache service bound, the download and auto-play request is
                            // made directly. Otherwise the same request is sent as a DOWNLOAD
                            // intent carrying the AUTOPLAY extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.url, false, true, pi);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pi);

                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:   // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.hasRemoteUrl() && !audioItem.source.isLiveStream())
                    {
                        // Same fallback as "download and play", only with AUTOPLAY false and no
                        // play intent.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.url, false);
                        }
                    }
                }
                break;

            case 13:   // Cancel download
                // Cancelling needs a bound cache service; without one, this entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:   // Stream
            case 15:   // Play
                // Stream and play both go through playTrack, which resumes from any stored
                // progress.
                playTrack(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:   // Pause
                // Pause and stop only act when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:   // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:   // Rewind
                boolean updatePlaylist = false;

                if (audioService != null && playlist != null)
                {
                    // The current track is sought to 0 in the player and has its stored progress
                    // cleared. Any other track only has its stored progress cleared, which needs a
                    // cache service. The rows are redrawn only when something changed.
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentTrack(itemId);

                    if (isPlayingThisTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }

                        updatePlaylist = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        updatePlaylist = true;
                    }

                    if (updatePlaylist)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:   // Delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // Either path ends with a DELETED broadcast from the cache service, for
                        // which AudioCacheServiceReceiver shows a toast.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev453956.app993481.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteDownload(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group counts as consumed, even when its checks stopped it from acting.
        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with an icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists the manager can expand. A spinner owed from
        // before the menu existed is started now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public void onDestroy()
    {
        // Stops an unfinished fetch and clears its item, so no callback is left working on this
        // screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        getTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack;
        boolean enabled;

        // "Go to current track" is visible only when the service plays this playlist and it has a
        // current index.
        gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack != null)
        {
            enabled = false;

            if (playlist != null && audioService != null)
            {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isPlayingThisPlaylist && currentTrackIndex != -1)
                {
                    enabled = true;
                }
            }

            gotoCurrentTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId())
        {
            // Opens the episode screen at the current track, with the playlist passed through the
            // shared slot. The break inside skips the "no current track" toast below.
            case R.id.goto_current_track:
                handled = true;

                if (playlist != null && audioService != null)
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isPlaying && currentTrackIndex != -1)
                    {
                        intent = new Intent(this, Podcast_1584113486_db87d92871_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1584113486_db87d92871_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Refresh files
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The menu passes a null prompt, so the mode changes without a toast. Without a
            // playlist, the item goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                String status = "";

                // Uses the service's current title, unless it is empty or the "no track" string,
                // followed by the item's URL. Otherwise it uses this playlist's current item
                // through buildTrackLabel, and the app title when nothing else gave text.
                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getCurrentTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (status.length() > 0)
                        {
                            status += " ";
                        }

                        status += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    status = buildTrackLabel(playlist.getCurrentItem());
                }

                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppUtils.getAppTitle(this, brandingId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override public void onPause()
    {
        super.onPause();
        // The list position is stored each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. Status EXPANDED starts a new
        // expansion, and SAVED reloads with a one-day maximum age. Other statuses leave the
        // playlist as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Podcast_1584113486_db87d92871_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // A saved playlist is valid for a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    private String buildTrackLabel(AudioItem audioItem)
    {
        // Builds "title (artist, album, date) url" from the parts that are present and wraps it in
        // the "listening to" string. Example: title "T", artist "A" and a date give "T (A, <date>)
        // <url>". With no title, the URL is used alone, and with neither the name is empty.
        String effectiveName = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String author = audioItem.artist;
                String album = audioItem.album;
                String pubDate = audioItem.dateText;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;

                if (hasAuthor || hasAlbum || hasDate)
                {
                    String label = title + " (";

                    if (hasAuthor)
                    {
                        label += author;

                        if (hasAlbum)
                        {
                            label += ", " + album;
                        }

                        if (hasDate)
                        {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date in the device's locale.
                            label += ", " + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        label += album;

                        if (hasDate)
                        {
                            label += ", " + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(pubDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        label += DateUtils.formatDateTime(
                                this,
                                DateParser.parse(pubDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = label + ")";
                }

                effectiveName = (title.length() > 0 ? title + " " : title) + audioItem.url;
            }
            else if (audioItem.url != null && audioItem.url.length() > 0)
            {
                effectiveName = audioItem.url;
            }
        }

        return getString(R.string.listening_to, effectiveName);
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so the dialog is not restored
                                // after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog;

                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and clears its item. removeDialog
                // discards the managed dialog, so the next showDialog builds it afresh.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override public final void onCancel(DialogInterface dialogInterface)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                getTrackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Ids for the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used both as runtime permission request codes and as the keys that map a request back to a
     * ringtone type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created lazily by setShuffleMode and setRepeatMode, and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Runnable that reports that
     * track info could not be retrieved
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Held explicitly, since a static nested class has no enclosing instance.
         */
        final Podcast_1584113486_db87d92871 podcast;

        TrackInfoErrorRunnable(Podcast_1584113486_db87d92871 podcast) {
            this.podcast = podcast;
        }

        /**
         * Closes the progress dialog and reports the failure in a long toast.
         */
        @Override public final void run() {            
            podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(podcast, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback that is called when
     * track information has been loaded
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        /**
         * The screen to update and the item whose info was requested.
         */
        final Podcast_1584113486_db87d92871 podcast;
        final AudioItem item;

        TrackInfoLoadedCallback(Podcast_1584113486_db87d92871 podcast,
                AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first, then every text field is blanked and refilled. A
            // null result gives empty artist, album and year. The texts are trimmed and the scroll
            // reset before the dialog is shown, and null fields stay null, so onPrepareDialog
            // hides those sections.
            podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            podcast.municipalizeTrackInfo();
            podcast.trackInfoTitle = item.title;
            if (trackInfo != null) {
                podcast.trackInfoArtist = trackInfo.artist;
                podcast.trackInfoAlbum = trackInfo.album;
                podcast.trackInfoYear = trackInfo.year;
            }
            else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.prettifyTrackInfo();
            podcast.showingTrackInfo = true;
            podcast.prepareTrackInfoDialog();
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
