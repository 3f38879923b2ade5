/*
 * Shows one episode from a playlist and lets the user play, pause, stop, rewind, seek, stream,
 * download, delete and share it. onStart fetches the loaded playlist, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes each of these, so
 * the service fields are null while the activity is stopped. loadTrack sets trackIndex and fills
 * the header, status and seek bar, and most other methods reach the episode through playlist plus
 * trackIndex via getCurrentFile. Service callbacks and broadcasts then keep the buttons, status
 * text, seek bar and menu items in step with playback and cache state.
 */
package com.mivorio.dev453956.app993481;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37892_Episode extends MivorioActivity {
    /**
     * Static, so every instance shares it. When false, the context menu leaves out the download
     * and download-and-play entries, and onPrepareOptionsMenu hides the download, cancel and
     * delete items.
     */
    private static boolean canDownload = true;
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils only while it is still -1, and
     * loadTrack passes it to AppUtils.getPodcastName.
     */
    int podcastId = -1;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts;
     * applyThemeColor overwrites it.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * Position in playlist of the episode on screen, -1 until loadTrack accepts an index. It is
     * saved under "Track" and compared with the service's trackIndex to decide whether the
     * service's playback belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, it forces the item onto
     * the toolbar with an icon.
     */
    private boolean showShareOption = true;

    /**
     * serviceBound becomes true only once onServiceConnected gets a live service.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called, so a second onStart before the connection arrives does not
     * bind twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Reconciles this screen's playlist with the one the service already holds, without cutting
     * off playback that belongs to another playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            // If the binder's reference has already been cleared, the callback returns here and
            // serviceBound stays false.
            if (audioService == null)
                return;
            serviceBound = true;
            // Before the connection the seek bar could only show cached progress; with the service
            // known it can show live position and duration.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has nothing queued, it is handed this playlist and player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // Taking the service's own instance makes both sides share one object, so the
                    // current index the service advances is what this screen reads.
                    if (playlist.isSameAs(servicePlaylist))
                        playlist = servicePlaylist;
                    else {
                        // A different playlist replaces the service's only while the service is
                        // not preparing, playing or paused, so another playlist's audio keeps
                        // going.
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The go-to-current-track item depends on the service, so the options menu is
                // rebuilt once it is known.
                supportInvalidateOptionsMenu();
                // If the service is paused on the track shown here, the current time starts
                // blinking to mark the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }

            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist. That
                // happens only for player type 2 and when the playlist's recorded class name
                // equals this class or is contained in it. It then loads the service's current
                // track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String myClassName = getClass().getName();
                        String servicePlaylistClassName = servicePlaylist.className;
                        String servicePlaylistName = servicePlaylist.classNameFragment;

                        if (myClassName.equals(servicePlaylistClassName) || myClassName.contains(servicePlaylistName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the service process goes away; clearing audioService
            // makes the null checks elsewhere skip service work.
            serviceBound = false;
            audioService = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Unlike the audio connection, cacheServiceBound is set even when the reference is
            // null; the later steps then check audioCacheService instead.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and then preloads this podcast's cache file.
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast37892_cache.dat");
                if (playlist != null) {
                    // Once the cache is available, the status text and saved progress can be shown
                    // for the track loaded before the connection existed.
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateStatus(track.url);
                        boolean skipRestoreProgress = false;
                        // When the service is already playing this exact track, its live position
                        // is left on the seek bar rather than overwritten by the cached value.
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            skipRestoreProgress = true;
                        if (!skipRestoreProgress)
                            restoreProgress(track.url);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Default for the play button; onStart replaces it with the value from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Alternates on each blink tick. The first tick after the field is false hides the current
     * time, and the next shows it again.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    /**
     * The runnable only toggles the view; when it is called is up to BlinkTimer. If
     * currentTimeText has not been looked up yet, a tick does nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Polls the service position into the seek bar and reposts itself every 1000 ms while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the seek bar has been cleared in onStop, when the service is
            // gone, or when playback is neither playing nor paused.
            if (seekBar == null || audioService == null)
                return;
            if (!audioService.isPlaying() && !audioService.isPaused())
                return;
            boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            // Only the service's own track may move this seek bar. When another track plays, the
            // runnable still reposts but leaves the bar alone.
            if (isSamePlaylist && audioService.trackIndex == trackIndex) {
                int position = audioService.getPosition();
                // A zero or negative position shows as "0:00".
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Posting on the seek bar ties the callback to that view; once playback pauses or
            // stops, no repost happens and the polling stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    private ProgressBar downloadProgress;
    private int toolbarColor;

    /**
     * The context menu is rebuilt on each long press, and some ids can be reached by more than one
     * branch. Adding only when findItem returns null keeps one entry per id, with group 0 and
     * order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Finishes the screen before the base back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37892_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // navigationHelper is static, so one checker is shared by every instance.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for the play and pause buttons and the buttons area. Ids 11 to 19
     * are the same constants onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no menu there is nothing to add to.
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The header title is set first, so without the cache service or a playlist the menu shows
        // only the header.
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem track = playlist.getItem(trackIndex);
        // First branch: a downloadable track that is not yet in the cache. The else branch covers
        // downloaded and non-downloadable tracks.
        if (track != null && track.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
            // Download entries appear only when canDownload is on and the cache status is not
            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
            if (canDownload && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is offered for both QUEUED and DOWNLOADING.
            if (isQueued(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            boolean isStreamable = false;
            String currentFile = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
                // Stream is offered unless the cache already reports streaming, downloading,
                // downloaded, playing or paused. A QUEUED file can therefore still be streamed.
                isStreamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
            }
            if (isStreamable)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            // Pause and stop need the service to be on this very track, not just this playlist.
            if (isThisTrackActive() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else {
            if (audioService == null) {
                if (!isThisTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else {
                // Play appears whenever this track is not the one currently playing, including
                // when it is paused.
                if (!isThisTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isThisTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the seek bar is past zero.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is shown whenever the cache has the file, whichever branch ran above.
        if (audioCacheService.isDownloaded(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * QUEUED or DOWNLOADING counts as queued. Without the cache service the answer is always
     * false.
     */
    private boolean isQueued(String currentFile) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A new download may start only if the file is not queued, downloading, downloaded or playing.
     * Without the cache service the answer is always false.
     */
    private boolean isDownloadable(String currentFile) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Handles the ids added in onCreateContextMenu. Cases 11 (when a track exists), 14 and 15
     * break out of the switch to the shared tail; every other handled case returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A new request code for each PendingIntent keeps it from matching, and so
                        // being reused for, an earlier one with the same intent.
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent pendingIntent = Podcast37892.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        // When the cache service is bound it is called directly. Otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent whose extras
                        // carry the file, the autoplay flag and the play intent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        else {
                            intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download now
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            // Play uses the mode from preferences, while case 14 always streams.
            case 15:
                // Play
                playWithMode(playerType);
                break;
            case 14:
                // Stream
                playWithMode(PlayMode.STREAM);
                break;
            case 16:
                // Pause
                if (isThisTrackActive())
                    pausePlayback();
                return true;
            // Stop goes through a STOP intent to AudioService, and only when the service holds
            // this playlist.
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks the service to 0 and zeroes the cached progress of the playlist's
            // current item, which may be a different episode from the one shown. The seek bar on
            // this screen is reset only when the shown track is the active one.
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Reset the cached progress for the current playlist track.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.url, 0);
                    }
                    // getSeekBar is called for its side effect of looking up the view, so the
                    // seekBar field is non-null inside this block.
                    if (getSeekBar() != null && isThisTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete download
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the ViewStub, wires the play and pause buttons and the
     * buttons area to click listeners and the context menu, and resolves podcastId. It then
     * restores or reads the track index and loads the banner, volume stream and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37892_activity_title);
        // The stub is replaced by episode_controls. With NO_ID as the inflated id, the inflated
        // root keeps its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // If inflation returns nothing, the stub is hidden instead.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }
        // Each view is looked up only if the field is still null, so values assigned earlier are
        // kept.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the buttons for the context menu makes a long press open the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev453956.app993481.Podcast37892");

        // trackIndex comes back from the "Track" key written by onSaveInstanceState. It is loaded
        // here only if playlist is already set; otherwise onStart loads it.
        if (savedInstanceState != null) {
            // Restore the current track.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        // When no index was restored, the intent's TRACK_INDEX extra chooses the track, and the
        // playlist is taken from the playlist manager first.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37892_PlaylistManager.getLoadedPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // onDelayedAdLoad loads the same banner into this layout again.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Let the volume keys control the music stream while this activity is on top.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Picks the tint and applies it to the play and pause icons (SRC_IN filter) and to five text
     * views. -1 is the int value of 0xFFFFFFFF, so passing opaque white also takes the theme path.
     */
    private void applyThemeColor(int color) {
        // If the theme has no toolbar_theme attribute (resolved id 0), the existing
        // toolbarIconColor is kept.
        if (color == -1) {
            // Get the current toolbar theme color.
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int toolbarRawColor = ThemeUtils.resolveThemeColor(this, themeResId);
                toolbarIconColor = ThemeUtils.resolveColorRes(toolbarRawColor);
            }
        }
        else
            toolbarIconColor = color;
        // Views are looked up by id on each call, so every missing view is skipped.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        text = (TextView)findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        text = (TextView)findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        text = (TextView)findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(toolbarIconColor);
    }

    /**
     * Paints the controls and episode header with the toolbar color and retints the controls with
     * the body text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no toolbar color, so the backgrounds keep their current color. The body color
        // is still passed on, and -1 there makes applyThemeColor fall back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // Runs even when color is -1.
        applyThemeColor(bodyTextColor);
    }

    /**
     * Inflates the episode menu and keeps references to four items so that onPrepareOptionsMenu
     * and updateMenuItems can later change their visibility without a fresh lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These fields stay null until the menu is first created, and every later use checks for
        // null.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is either forced onto the toolbar with an icon or removed from the menu
        // entirely.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar and overflow items. Each handled case returns true, and unknown ids go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String message;
        switch (item.getItemId()) {
            // Cancelling needs the bound cache service; with no service this does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Loads whatever track the playlist marks as current. A -1 index or a missing playlist
            // leads to a toast and no change.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        loadTrack(currentIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Same steps as context menu id 18: seek the service to 0, zero the cached progress of
            // the playlist's current item, and reset this seek bar only if the shown track is
            // active.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Reset the cached progress for the current playlist track.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isThisTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Sends a plain-text share built from the episode. For example, title T, author A,
            // album B and a parsable date give "T (A, B, <short date>) <url>", which is then
            // placed into the listening_to string.
            case R.id.share:
                String title = getTitle().toString();
                String titleFormat = "";
                String author = "";
                String date = "";
                String description = "";

                // Without a playlist or track, the text falls back to the activity title and no
                // URL is added.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        author = audioItem.artist;
                        description = audioItem.album;
                        date = audioItem.dateText;

                        // A field counts only if it is non-null and non-empty.
                        boolean hasAuthor = author != null && author.length() > 0 ? true : false ;
                        boolean hasDescription = description != null && description.length() > 0 ? true : false ;
                        boolean hasDate = date != null && date.length() > 0 ? true : false;

                        // The parentheses appear only when at least one of author, album or date
                        // is present. The first field present has no leading comma.
                        if (hasAuthor || hasDescription || hasDate) {
                            titleFormat = title + " (";
                            if (hasAuthor) {
                                titleFormat += author;
                                if (hasDescription)
                                    titleFormat += ", " + description;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        titleFormat += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDescription) {
                                titleFormat += description;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        titleFormat += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate) {
                                // A date that DateParser cannot parse is dropped. With only such a
                                // date, title T becomes "T ()".
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null)
                                    titleFormat += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            titleFormat += ")";
                            title = titleFormat;
                        }
                        // The track URL is appended after a space whenever a track exists, with or
                        // without the parenthesised part.
                        titleFormat = title + " " + audioItem.url;
                        title = titleFormat;
                    }
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                message = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                return true;
            // Stop sends the STOP intent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the banner again into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new intent delivered to the existing instance. The intent may point at another
     * track or a newly loaded playlist.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent
            // instead of the first one.
            setIntent(newIntent);
            // The playlist is replaced only when the manager has one; otherwise the current
            // playlist is kept.
            Playlist newPlaylist = Podcast37892_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            // -1 means the intent named no track, so the shown track stays.
            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }
    }

    /**
     * Sets item visibility each time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service holds this playlist and its current
        // index is a different, valid track. For example, showing track 2 while 5 is current makes
        // it visible; showing 5 hides it.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlayingThisPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
                goToTrackItem.setVisible(false);
        }
        // Download items depend on canDownload, the cache service and the playlist; without all
        // three they are hidden.
        if (canDownload && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem streamItem = playlist.getItem(trackIndex);
            // Don't allow downloads for tracks that aren't downloadable.
            boolean isDownloadable = streamItem != null && streamItem.isDownloadable() && !audioCacheService.isDownloaded(uri);
            // Download needs a downloadable track that is not in the cache and not queued,
            // downloading or playing.
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            // Cancel here is visible for QUEUED as well as DOWNLOADING. updateMenuItems shows it
            // only for DOWNLOADING.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueued(uri));
            // Delete depends only on whether the cache holds the file, not on whether the track is
            // downloadable.
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back to restore the shown track.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the track, binds both services, registers the broadcast receivers and refreshes the
     * seek bar. Every resource taken here is released in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playlist manager's loaded playlist is used only when none is set yet.
        if (playlist == null)
            playlist = Podcast37892_PlaylistManager.getLoadedPlaylist();

        // An existing trackIndex, such as one restored in onCreate, takes priority over the
        // intent's TRACK_INDEX.
        if (playlist != null) {
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        loadTrack(newTrackIndex);
                }
            }
        }

        // Read on each start, so a change made in PodcastPreferences applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);
        // The START intent carries player type 2. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. Starting it keeps it running after onStop
        // unbinds, as Android does for started services.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // Already bound (no unbind happened since), so only the cache selection and preload
            // are repeated.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37892_cache.dat");
        }


        // Each receiver is created and registered only if its field is null. onStop unregisters it
        // and nulls the field, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent inside this app process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Shows live or cached progress now; onServiceConnected repeats this once the audio
        // service arrives.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired, in the order: cache save, unbinds, receivers, view
     * references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The cache save request is made before audioCacheService is cleared below, so it receives
        // the bound instance, or null if none.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding also covers a bind still pending. Clearing both flags lets the next onStart
        // bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            // Unregistering with the same manager matches the registration in onStart; nulling the
            // field allows a fresh registration next start.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references to views.
        statusText = null;
        // getSeekBar, setStatusText and updateSeekBar look these views up again on demand.
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns the cache status for uri, or defaultStatus when the cache reports NONE or is not
     * bound. For example, a file unknown to the cache while playing shows as PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.NONE ? defaultStatus : status;
    }

    /**
     * Reacts to playback broadcasts from AudioService: state changes, position ticks, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //get the different actions
            String intentAction = intent.getAction();
            // Updates this screen only when the broadcast concerns the shown track; any other
            // state change resets the controls to idle.
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");
                // Requires player type 2, an item, and this track being both the playlist's
                // current index and the broadcast item. For example, when another episode of the
                // playlist starts, this screen shows the play button and "0:00".
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other value or null.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                    boolean isPlaying = playerState == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);

                    CacheItem.CacheStatus status;
                    // Playing shows the cache status (such as DOWNLOADED) when known, else
                    // PLAYING, and stops any pause blink.
                    if (playerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String uri = getCurrentFile();
                        status = resolveCacheState(uri, CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    }
                    else if (playerState == AudioService.PlaybackState.Paused) {
                        // Paused blinks the current time and shows PAUSED.
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playerState == AudioService.PlaybackState.Stopped) {
                        // Stopped rewinds the display to zero and shows the cache status, where
                        // STOPPED shows an empty status.
                        resetProgress();
                        stopBlinking();
                        String uri = getCurrentFile();
                        status = resolveCacheState(uri, CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    }
                    else if (playerState == AudioService.PlaybackState.Preparing) {
                        // While preparing a track that is not in the cache, the status reads
                        // "buffering"; a downloaded track leaves the status unchanged.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(track.url)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // Entering Playing can change whether go-to-current-track should show.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackMenu();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position ticks are matched by file URI rather than index and are saved to the
                // cache, so the position survives leaving the screen.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (isCurrentFile(uri)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    // The saved value is what restoreProgress and updateSeekBar show for this file
                    // when the service is not on it.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(uri, currentPosition);
                }
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Follows the service to its new track. The same index is ignored, so the screen
                // is not reloaded.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                    loadTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(intentAction)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Apart from LOADED, every branch acts only when the
     * broadcast's FROM_URI or FILE matches the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //get the different actions
            String intentAction = intent.getAction();
            // LOADED names the cache file that finished loading; only the two files selected in
            // onStart refresh the menu.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast37892_cache.dat"))
                        updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile()))
                        updateMenuItems();
                }
                return;
            }
            // Download complete and already-cached are handled alike: hide the progress bar,
            // refresh the menu and record DOWNLOADED.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for "no position". When this track is active, the service
                            // position is stored along with the new status, so a later play
                            // resumes from there.
                            int progress = -1;
                            if (isThisTrackActive())
                                progress = audioService.getPosition();
                            if (progress != -1)
                                audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            // Shows a deleted message for 4500 ms, then puts back a status from the service or the
            // cache.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // handler is final and set at construction, so the null check always
                        // passes.
                        if (handler != null)
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the status message.
                                    if (audioService != null) {
                                        // After the delay, playing and paused come from the
                                        // service. Otherwise, or with no service, the cache status
                                        // is shown, and the menu is refreshed either way.
                                        if (audioService.isPlaying())
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    else {
                                        if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        // The toast appears at once; the status text changes back only after the
                        // delay.
                        Toast.makeText(Podcast37892_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        // A non-empty error message is shown through error_message; otherwise the
                        // generic ERROR label appears.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        updateMenuItems();
                    }
                }
                return;
            }
            // STATUS_CHANGE carries the file under FILE, not FROM_URI.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");
                        if (statusName != null) {
                            // The status name must match a CacheStatus constant exactly, or
                            // Enum.valueOf throws.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Shows FileDownloader progress, cancellation and errors for the shown track and keeps the
     * menu in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //get the different actions
            String intentAction = intent.getAction();
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
                        // With a known total, the text reads "x of y" and the progress bar is
                        // shown. With total 0 (unknown), only the downloaded size is shown and the
                        // bar is left as it is.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Progress and total go through the same TimeFormatter.toProgressUnits
                            // call, so the bar's max and progress share units.
                            int scaledProgress = TimeFormatter.toProgressUnits(progress);
                            int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
                            // The bar is looked up once and kept, because onStop does not clear
                            // this field.
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(scaledTotal);
                                downloadProgress.setProgress(scaledProgress);
                                // The bar hides itself once scaled progress reaches the scaled
                                // total.
                                downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Each progress tick also refreshes the menu, so cancel and download
                            // visibility follow the cache status.
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * An empty or null URI never matches. With no track loaded, getCurrentFile returns "" and
     * nothing matches either.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    /**
     * Looks the seek bar up only if the field was cleared, for example by onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The lookup is kept in the field, which onStop does not clear; stopBlinking relies on it
     * being set.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist, a track is shown, and
     * the playlist's current index is a different one. The menu is rebuilt only on a change.
     */
    private void updateGoToTrackMenu() {
        boolean visible = false;
        if (goToTrackItem != null) {
            visible = goToTrackItem.isVisible();
            boolean goToCurrentTrackVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlayingTrack();
            if (visible != goToCurrentTrackVisible) {
                goToTrackItem.setVisible(goToCurrentTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's current index, not the service's trackIndex.
     */
    private boolean isPlayingTrack() {
        if (playlist == null)
            return false;
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isThisTrackActive() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses only when the service is on the shown track; otherwise does nothing.
     */
    private void pausePlayback() {
        if (audioService == null)
            return;
        if (playlist == null)
            return;
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (isSamePlaylist && audioService.trackIndex == trackIndex) {
            // Record the paused status in the cache.
            if (audioCacheService != null) {
                // The cache is marked PAUSED before the PAUSE intent goes out, so the status is
                // recorded even before the service replies.
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the shown track in the given mode. Local and asset files play directly; live streams
     * are not started; downloadable files either play from the cache, stream, or are queued for
     * download with autoplay. Tracks of none of these kinds do nothing.
     */
    private void playWithMode(PlayMode playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service is given this playlist before any play intent, replacing whatever it held.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        Intent intent;
        AudioItem audioItem = playlist.getItem(trackIndex);
        // A valid index can still hold no item; then nothing plays.
        if (audioItem == null)
            return;
        if (audioItem.isLocal() || audioItem.isAsset()) {
            // Play the local file.
            intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // TRACK_INDEX, player type 2 and SEEK_TO together tell the service what to play and
            // where to start.
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            // Playback starts where the seek bar stands, so a position the user dragged to before
            // pressing play is used, and it is also saved to the cache.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(audioItem.url, seekTo);
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
        }
        else if (audioItem.source.isLiveStream()) {
            // Live streams are not played from here.
        }
        else if (audioItem.isDownloadable()) {
            // Every downloadable path needs the cache service; without it the user only gets an
            // unable-to-access-cache toast.
            if (audioCacheService != null) {
                // A cached file plays from the cache.
                if (audioCacheService.isDownloaded(audioItem.url)) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(audioItem.url, seekTo);
                    CacheItem.CacheStatus status;
                    // The status is STREAMING if the service is still streaming this same file,
                    // otherwise PLAYING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
                        status = CacheItem.CacheStatus.STREAMING;
                    else
                        status = CacheItem.CacheStatus.PLAYING;
                    setStatusText(status);
                    startAudioService(intent);
                }
                else {
                    // An uncached file in STREAM mode plays from the network. It shows PLAYING if
                    // the service already buffered this file, else STREAMING.
                    if (playerType == PlayMode.STREAM) {
                        // Stream the remote file.
                        intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.url, seekTo);
                        CacheItem.CacheStatus status;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isBuffered())
                            status = CacheItem.CacheStatus.PLAYING;
                        else
                            status = CacheItem.CacheStatus.STREAMING;
                        setStatusText(status);
                        startAudioService(intent);
                    }
                    else {
                        // In the download mode a new download starts only if the file is not
                        // already queued, downloading, downloaded or playing; otherwise nothing
                        // happens.
                        if (isDownloadable(audioItem.url)) {
                            String uri = audioItem.url;
                            if (uri != null && uri.length() > 0) {
                                // External storage must be available. The seek position is saved
                                // first so that autoplay after the download resumes there.
                                if (StorageUtils.isStorageAvailable()) {
                                    // Store the seek progress.
                                    audioCacheService.setProgress(audioItem.url, getSeekPosition());
                                    // Start the download.
                                    boolean autoPlay = true;

                                    // The pending intent carries the playlist, index and title so
                                    // the cache service can start playback when the download
                                    // completes.
                                    PendingIntent autoPlayIntent = Podcast37892.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.nextCode());
                                    // A false return from startDownload becomes a toast.
                                    if (!audioCacheService.startDownload(uri, false, autoPlay, autoPlayIntent))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the service with the play intent so it keeps running, then binds if needed. When
     * already bound, only the seek bar is refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // The connection callback will refresh the seek bar once the new bind completes.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Returns the seek bar value, or 0 if the bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows free text, such as buffering or error messages, in the same view setStatusText uses.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * URL of the shown track, or "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.url;
        }
        return "";
    }

    /**
     * Without the cache service the status text is left unchanged.
     */
    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Looks up the bar lazily, as the progress receiver does.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Puts the saved position on the seek bar. A saved value of 0 leaves the bar as it was.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Makes trackIndex the shown episode and refreshes everything derived from it. An index with
     * no item is ignored and the previous track stays.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        // Assigned before the views are filled, since getCurrentFile and the menu updates below
        // read the field.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = audioItem.dateText;
        // A parsable date becomes relative text with minute resolution and abbreviated units. An
        // unparsable date is shown as its raw text, and an empty one hides the date view.
        if (date != null && date.length() > 0) {
            Date dateObj = DateParser.parse(date);
            if (dateObj != null) {
                Date now = new Date();
                date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }
        else
            date = "";

        TextView text = (TextView)findViewById(R.id.title_text);
        if (text != null)
            text.setText(title);

        text = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            int trackCount = playlist.size();
            // Counts from one: index 0 in a 12-track playlist passes 1 and 12 to the x_of_y
            // string.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, trackCount);
            if (text != null) {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (text != null)
                text.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (text != null) {
                text.setText(date);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (text != null)
                text.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string; an empty one stays empty.
        if (text != null)
            text.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
        View artistSeparator = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeader != null)
                artistHeader.setVisibility(View.VISIBLE);
            if (artistSeparator != null)
                artistSeparator.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeader != null)
                artistHeader.setVisibility(View.GONE);
            if (artistSeparator != null)
                artistSeparator.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Order matters: status text first, then hide the download bar unless the file is
        // downloading, then saved progress. updateFromService at the end may replace the status
        // with playback state.
        updateStatus(audioItem.url);
        CacheItem.CacheStatus status = getCacheState(audioItem.url);
        if (status != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        restoreProgress(audioItem.url);

        // A positive duration sets the total time and scales the bar by 1000; 90 gives a maximum
        // of 90000. A zero duration keeps the previous maximum and total text.
        int duration = audioItem.durationSeconds;
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(duration));
            if (getSeekBar() != null)
                seekBar.setMax(duration * 1000);
        }

        // Index-dependent menu items are recomputed for the new track.
        updateGoToTrackMenu();
        updateMenuItems();
        updateFromService();

        getActivityTitleForAnalytics();
        AppUtils.getPodcastName(this, podcastId);
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the options menu only when at
     * least one item changed, which avoids rebuilding on every download progress tick.
     */
    private void updateMenuItems() {
        boolean changed = false;
        // Without the cache service or a playlist, all three items are hidden.
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean downloadMenuVisible = downloadItem.isVisible();
                boolean downloadVisible = isDownloadable && isDownloadable(file);
                if (downloadMenuVisible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
                // Cancel shows only for DOWNLOADING here, unlike onPrepareOptionsMenu, which also
                // accepts QUEUED.
                boolean hideCancelDownload = !isDownloadable || !isDownloading(file);
                if (cancelDownloadVisible != !hideCancelDownload) {
                    cancelDownloadItem.setVisible(!hideCancelDownload);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                // Delete follows only whether the cache holds the file.
                boolean newDeleteVisible = audioCacheService.isDownloaded(getCurrentFile());
                if (deleteVisible != newDeleteVisible) {
                    deleteItem.setVisible(newDeleteVisible);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        // Only a change triggers a rebuild, which calls onPrepareOptionsMenu again.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Only DOWNLOADING counts, not QUEUED. The answer is false without the cache service.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Reads the service's current state and applies it to the buttons, blinking and status text.
     * It mirrors the STATE_CHANGED branch of AudioServiceReceiver without the same-track check,
     * except in the paused case.
     */
    private void updateFromService() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            CacheItem.CacheStatus status;
            // States other than the four handled ones leave the status untouched.
            AudioService.PlaybackState playerState = audioService.getPlaybackState();
            if (playerState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                String uri = getCurrentFile();
                status = resolveCacheState(uri, CacheItem.CacheStatus.PLAYING);
            }
            else if (playerState == AudioService.PlaybackState.Paused) {
                // A pause that belongs to another track must not make this screen blink, so it
                // returns without setting a status.
                if (!isThisTrackActive()) {
                    stopBlinking();
                    return;
                }
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if (playerState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                String uri = getCurrentFile();
                status = resolveCacheState(uri, CacheItem.CacheStatus.STOPPED);
            }
            else if (playerState == AudioService.PlaybackState.Preparing) {
                // Preparing only sets a buffering message for uncached tracks, then returns before
                // the shared setStatusText.
                stopBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(track.url)))
                        setStatusMessage(getString(R.string.buffering));
                }
                return;
            }
            else
                return;
            setStatusText(status);
        }
    }

    /**
     * Shows pause while playing and play otherwise. A tap anywhere on the buttons area is routed
     * to the matching listener.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Only when the time view is known; it is forced visible so a blink does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarting the timer is left to BlinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Zeroes the seek bar and shows "0:00" for the time.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Reloads the seek bar view and sets its range and position from the service when it is on
     * this track, or from cached progress otherwise. It then reattaches the drag listener and
     * syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null)
            return;
        // Stays false unless the service holds this playlist and is on the shown track.
        boolean isSameTrack = false;
        boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        if (isSamePlaylist)
            isSameTrack = audioService.trackIndex == trackIndex;
        // Live values are used only when the service is ready and on this track.
        if (audioService.isReady() && isSameTrack) {
            // Here the max comes from the service duration, replacing the durationSeconds-based
            // max loadTrack set.
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            // Starts the progressUpdater chain, which reposts itself each second while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Not this track: the position saved in the cache is shown, or 0 when there is none or
            // the cache is unbound.
            AudioItem audioItem = null;
            if (playlist != null)
                audioItem = playlist.getItem(trackIndex);
            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // Replaced on each call; only user drags matter.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by code, such as the updater, does not loop back into seeks.
                if (fromUser) {
                    if (audioService == null)
                        return;
                    boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    // A drag seeks the service only when it is on this track. Otherwise the new
                    // position is just saved, and the next play starts there through
                    // getSeekPosition.
                    if (isSamePlaylist && audioService.trackIndex == trackIndex)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    // The position is saved to the cache for the shown file on every drag step.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service plays the shown track; playback of another
        // track shows play here.
        boolean isPlaying = audioService.isPlaying();
        if (isPlaying) {
            if (!isSameTrack)
                isPlaying = false;
        }
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Plays the shown track in the mode read from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
