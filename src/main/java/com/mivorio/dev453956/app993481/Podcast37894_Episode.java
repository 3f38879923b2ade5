/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming and download
 * through two bound services: an audio player service and an audio cache service. onStart picks up
 * the shared playlist, loads the track named by the saved state or the intent, binds both services
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters.
 * Service callbacks and broadcasts all feed a small set of UI helpers (status text, seek bar,
 * play/pause buttons, blinking time readout, menu visibility). Those helpers compare the service's
 * playlist and track index with this page's trackIndex before changing the display. Seek positions
 * are stored per episode URL in the cache service, so a later play sends that position as the
 * SEEK_TO extra.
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

public class Podcast37894_Episode extends MivorioActivity {
    /**
     * Controls the download entries: when false, onPrepareOptionsMenu hides download, cancel and
     * delete, and onCreateContextMenu leaves out the download choices. It is set once in the
     * static block and shared by every instance of this activity.
     */
    private static boolean cacheEnabled;
    /**
     * One checker shared by all instances of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationChecker navigationChecker;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Episodes this page browses. It is filled from Podcast37894_PlaylistManager's shared playlist
     * in onStart or onNewIntent. When the audio service reports the same playlist, it is swapped
     * for the service's own instance, so both then work on one object and its current index.
     */
    private Playlist playlist;

    /**
     * Stays -1 until onCreate looks the id up by the podcast class name.
     */
    int podcastId;
    /**
     * Index of the episode shown on this page, or -1 when none is loaded. loadTrack writes it once
     * the playlist confirms an item exists there, and onCreate reads it back from saved state. It
     * is compared with the service's trackIndex to decide whether service events belong to this
     * page.
     */
    private int trackIndex;
    private boolean showShareAction;
    /**
     * Play mode used by the play button, refreshed from PodcastPreferences on every onStart.
     * STREAM makes playEpisode stream a remote episode that is not downloaded instead of
     * downloading it first.
     */
    private PlayMode playerType;

    /**
     * Options menu items captured in onCreateOptionsMenu so their visibility can be toggled later.
     * They are null until the menu is first built, and every update helper skips null items.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Main-thread handler used to post the delayed status reset after a downloaded file is
     * deleted.
     */
    private final Handler handler;
    private ProgressBar downloadProgress;

    /**
     * Tint for the controls and texts. applyThemeColor replaces it with the explicit swatch color
     * or the toolbar theme's primary color; a -1 call leaves this initial value in place only when
     * the toolbar theme attribute resolves to 0.
     */
    private int themeColor = -536870913;

    /**
     * Single instances reused by updatePlayPauseButtons when it switches the buttons container
     * between play and pause handling.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioService audioService;
    /**
     * audioBound becomes true only after onServiceConnected receives a live service.
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind twice
     * while a connection is pending, and onStop knows it must unbind.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Adopts or seeds the service's playlist. If the service holds the same playlist, this
        // page uses the service's instance. If the service holds a different playlist that is not
        // preparing, playing or paused, or holds none, this page's playlist is handed over as a
        // podcast (player type 2). A foreign playlist that is active is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the bound service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // The binder holds only a reference, which may already be cleared; in that case
            // audioBound stays false and nothing else happens.
            if (audioService == null) {
                // Service is not active
                return;
            }

            // Indicate that the service is actually bound
            audioBound = true;

            // Set the state of the seek bar
            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // See if the newly bound service is playing the same playlist
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Use the service's playlist
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Replace the service's playlist if it is not currently active
                        audioService.setPlaylist(playlist);
                        // 2 is the podcast player type. The same value is sent as the PLAYER_TYPE
                        // extra in PLAY intents and is checked by the state receiver.
                        audioService.playerType = 2;
                    }
                } else {
                    // No playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Update the menu
                supportInvalidateOptionsMenu();

                // Get track index to check if we are the active page
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // When the page reconnects to a paused service, the time readout starts
                    // blinking only if the paused item is this page's item. This matches what
                    // syncWithService and the state receiver do for Paused.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // No playlist associated with this page. See if we should be playing the service's playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                // A page with no playlist of its own adopts the service's playlist only if it is
                // non-empty, belongs to the podcast player (type 2) and names this activity, by
                // exact class name or by a fragment the class name contains. loadTrack then shows
                // the playlist's current track.
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) { // Podcast
                        // Check if we might be intended to play this playlist
                        String thisClass = Podcast37894_Episode.this.getClass().getName();
                        if (thisClass.equals(currentPlaylist.className) || thisClass.contains(currentPlaylist.classNameFragment)) {
                            // This is for us!
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the connection drops unexpectedly. audioBindRequested stays set, so onStart
        // will not bind again until onStop has unbound.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared audio cache, preloads this podcast's own cache file, then restores
        // the page's status and menu from the cache. The saved position is shown only when the
        // service is not already on this exact track; in that case updateSeekBar shows the live
        // position instead.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the bound service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Unlike the audio connection, cacheBound is set even when the reference is already
            // cleared; every later use still checks cacheService for null.
            cacheBound = true;

            if (cacheService != null) {
                // Select the cache for song audio files
                cacheService.selectCache("audio_cache.dat");
                // Tell the cache service to preload a cache file specific to this podcast
                cacheService.preloadCache("Podcast37894_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.url);
                        boolean currentTrackPlaying = false;
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.trackIndex == trackIndex) {
                                    currentTrackPlaying = true;
                                }
                            }
                        }

                        if (!currentTrackPlaying) {
                            // Show the saved position of this track
                            restoreSavedPosition(item.url);
                        }
                    }

                    // Update the menu
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private BlinkTimer blinkTimer;
    private boolean blinkOn;
    /**
     * Each receiver is created and registered in onStart only while null, then unregistered and
     * nulled in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    static {
        // cacheEnabled starts true, and nothing in this class changes it.
        cacheEnabled = true;
        navigationChecker = new MivorioActivity.NavigationChecker();
    }

    /**
     * Sets the "nothing loaded" sentinels before onCreate runs: no podcast id, no track, share
     * action shown, and stream mode until onStart reads the preferences.
     */
    public Podcast37894_Episode() {
        podcastId = -1;
        trackIndex = -1;
        showShareAction = true;

        playerType = PlayMode.STREAM;
        handler = new Handler();
        // Each tick shows the time readout if blinkOn is set and hides it otherwise, then flips
        // blinkOn. Starting from false, ticks go invisible, visible, invisible. Ticks do nothing
        // until currentTimeText has been looked up.
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Looks up the seek bar lazily; onStop clears the cached view and the next use finds it again.
     * Callers test the return value and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev453956.app993481.R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's status for uri and falls back to defaultState when the cache service is
     * unbound or reports NONE. For example, a Playing state shows DOWNLOADED if the cache reports
     * DOWNLOADED for the URL, and PLAYING if the cache has no record.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : defaultState;
    }

    /**
     * A color of -1 means "derive from the toolbar theme"; any other value is used as is. The tint
     * is applied to the play and pause icons and to the time, status, track and date texts,
     * skipping views missing from the layout. SRC_IN keeps each icon's shape but replaces its
     * color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev453956.app993481.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                themeColor = ThemeUtils.resolveColorRes(primaryColor);
            }
        } else {
            themeColor = color;
        }
        ImageView view = (ImageView) findViewById(com.mivorio.dev453956.app993481.R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.mivorio.dev453956.app993481.R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.status_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.track_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.date_text);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. If the service is
     * already bound, it receives the intent through startService and only the seek bar is
     * refreshed. Otherwise a bind is requested, and onServiceConnected refreshes the seek bar.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A context menu can be rebuilt on the same Menu; checking findItem first keeps each id at
     * most once. The item id is also the switch key in onContextItemSelected.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringResId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            item = menu.add(0, itemId, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label. The view is
     * looked up lazily and found again after onStop clears it.
     */
    private void setStatusFromState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Picks one of four routes for the episode at trackIndex. A local or asset file plays at once.
     * A remote, non-live file plays from the cache if downloaded, streams in STREAM mode, or
     * otherwise is downloaded with an autoplay PendingIntent. Each play route sends the seek bar
     * position as SEEK_TO and stores it in the cache first. Live streams and items without a
     * remote URL do nothing.
     */
    private void playEpisode(PlayMode playerType) {
        // The playlist must hold trackIndex, which becomes its current index. Otherwise nothing is
        // played and no status changes.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // This page's track becomes the playlist's current one before the playlist is handed
            // over. The service then plays this track, and isCurrentTrack turns true, which hides
            // the go-to-track item.
            playlist.setCurrentIndex(trackIndex);
            if (audioService != null) {
                // Hand this playlist to the service
                audioService.setPlaylist(playlist);
                // Podcast player
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem == null) {
                return;
            }

            if (currentItem.isLocal() || currentItem.isAsset()) {
                // Content is already on disk - just play from file
                Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                // The PLAY intent carries this page's track index, player type 2 and the seek bar
                // progress, so playback resumes where the bar was left. With no seek bar the
                // progress is 0.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(currentItem.url, seekPosition);
                }
                setStatusFromState(CacheItem.CacheStatus.PLAYING);
                startAndBindAudio(intent);
            } else if (!currentItem.source.isLiveStream() && currentItem.hasRemoteUrl()) {
                // Validate file in cache in case one of the download options was set
                if (cacheService != null) {
                    if (cacheService.isDownloaded(currentItem.url)) {
                        // Downloaded - play from file
                        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(currentItem.url, seekPosition);
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.PLAYING;
                        if (audioService != null) {
                            // If the service is already on this URL and reports streaming, the
                            // status reads STREAMING rather than PLAYING, even though the file is
                            // downloaded.
                            if (isCurrentItem(audioService.getCurrentItem().url)) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                        }
                        setStatusFromState(state);

                        startAndBindAudio(intent);
                    } else if (playerType == PlayMode.STREAM) {

                        // STREAM mode plays from the network. The status starts as STREAMING and
                        // becomes PLAYING only when the service is already on this URL and reports
                        // itself buffered.
                        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(currentItem.url, seekPosition);
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.STREAMING;
                        if (audioService != null) {
                            if (isCurrentItem(audioService.getCurrentItem().url)) {
                                if (audioService.isBuffered()) {
                                    state = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                        }

                        setStatusFromState(state);
                        startAndBindAudio(intent);
                    } else if (isDownloadable(currentItem.url)) {
                        // Download the file and play it when done
                        String uri = currentItem.url;
                        // This branch is reached only when the cache reports the URL as not
                        // queued, downloading, downloaded or playing; in those states a tap does
                        // nothing. An empty URL also does nothing, and missing storage gives a
                        // toast.
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isStorageAvailable()) {
                                cacheService.setProgress(currentItem.url, getSeekPosition());
                                // startDownload reports failure through its return value. The
                                // saved progress above is kept either way. The autoplay intent
                                // plays the file when the download is done.
                                PendingIntent autoplayIntent = Podcast37894.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.nextCode());
                                if (!cacheService.startDownload(uri, false, true, autoplayIntent)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // No cache service available
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and sends the container's click to the
     * matching action. A tap anywhere on the container pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev453956.app993481.R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev453956.app993481.R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(com.mivorio.dev453956.app993481.R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the cache is bound and the URL's status is not QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; for example, NONE, CANCELLED or ERROR allow a new download. Always false without
     * the cache service.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            downloadable = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
        }
        return downloadable;
    }

    /**
     * Shows the item at index and makes it the page's track; with no playlist or no item there,
     * nothing changes. It fills in title, "n of m", relative date, description, cache status,
     * saved position and duration. It then refreshes the menu items and matches the display to the
     * audio service through syncWithService.
     */
    private void loadTrack(int index) {

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        // trackIndex changes only after the item is known to exist, so the helpers called below
        // find an item at it.
        trackIndex = index;

        // Load the page content
        String titleText = item.title;
        String descriptionText = item.description;
        String dateText = "";
        // A date is shown as a relative span before now, at minute resolution with abbreviated
        // months. Text DateParser cannot parse is shown as is, and a missing or empty value hides
        // the date row.
        if (item.dateText != null) {
            if (item.dateText.length() > 0) {
                Date dateValue = DateParser.parse(item.dateText);
                Date currenTime = new Date();
                if (dateValue != null) {
                    CharSequence elapsedTime = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currenTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    if (elapsedTime != null) {
                        dateText = elapsedTime.toString();
                    }
                } else {
                    dateText = item.dateText;
                }
            }
        }

        String artistName = "";

        TextView text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.title_text);
        if (text != null) {
            text.setText(titleText);
        }

        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Indices start at 0, so index 0 in a 12-item playlist is formatted with the arguments
            // 1 and 12.
            String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(trackNumberText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Date section
        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (text != null) {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Description section
        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.description_text);
        if (text != null) {
            // A null description shows the no_description string instead of an empty field.
            text.setText((descriptionText != null) ? descriptionText : getString(R.string.no_description));
        }

        // The artist heading, divider line and text are shown or hidden together, depending on
        // whether artistName is non-empty.
        View artistLine = findViewById(com.mivorio.dev453956.app993481.R.id.artist_line);
        TextView artistHeading = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.artist_heading);
        text = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.artist_text);
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(artistName);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Next come the cache status, the download bar and the saved position. The download bar
        // stays only while this URL is still DOWNLOADING, so switching tracks does not leave
        // another episode's progress on screen.
        refreshCacheState(item.url);

        if (getCacheState(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreSavedPosition(item.url);

        // Without a positive duration, the total time and the seek bar max stay as they were.
        // updateSeekBar later takes the max from the service when the service is on this track.
        if (item.durationSeconds > 0) {
            String endTimeText = TimeFormatter.formatDuration(item.durationSeconds);
            setTotalTime(endTimeText);
            // Seek the seek bar
            if (getSeekBar() != null) {
                // item.durationSeconds is in seconds, but the seek bar works in milliseconds. A
                // 95-second episode gets a max of 95000.
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getPodcastName(this, podcastId)).append(")");
    }

    /**
     * True when the service is bound and holds this page's playlist, whatever track it is on.
     * Stop, rewind and the go-to-track item use this check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED item returns false, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            downloading = status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Compares with the playlist's own current index, not the service's; playEpisode sets that
     * index to trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean downloading = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Stricter than isPlaylistActive, because the service must also be on this page's trackIndex.
     * A paused or stopped service on this track also passes, so callers check isPlaying or
     * isPaused separately where it matters.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty URI never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentItem(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        return state;
    }

    /**
     * Pauses only when the service is on this page's playlist and track. The cache entry for the
     * page's URL is marked PAUSED before the PAUSE intent is sent. Otherwise the tap is ignored.
     */
    private void pausePlayback() {
        if (audioService != null) {
            // Make sure the service has this playlist loaded
            boolean thisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean thisItem = thisPlaylist && audioService.trackIndex == trackIndex;
            if (thisItem) {
                if (cacheService != null) {
                    // Preserve state if caching
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                // Should be ok to just tell service to pause
                startService(new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns the seek bar's progress, in the same units as its max, or 0 when the bar is absent,
     * so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The length
     * checks in isCurrentItem and in the receivers reject that empty value, so it matches no
     * broadcast.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.url;
            }
        }
        return uri;
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays.
     */
    private void refreshCacheState(String uri) {
        if (cacheService != null) {
            setStatusFromState(cacheService.getStatus(uri));
        }

    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(com.mivorio.dev453956.app993481.R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position moves the seek bar and time readout; 0 leaves both as they
     * are.
     */
    private void restoreSavedPosition(String uri) {
        int progress = 0;
        if (cacheService != null) {
            progress = cacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String currentTimeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTimeText);
                }
            }
        }
    }

    /**
     * The item is visible only when the service holds this playlist, the page has a track, and the
     * playlist's current track is a different one. Example: the playlist's current index is 4
     * while the page shows 1, so the item appears and takes the user back to 4. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }

        boolean itemVisible = gotoTrackItem.isVisible();
        boolean makeVisible = false;
        if (audioService != null) {
            makeVisible = trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        }

        if (itemVisible != makeVisible) {
            gotoTrackItem.setVisible(makeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Keeps download, cancel and delete in step with the cache. Download needs a remote,
     * not-downloaded URL in a downloadable state; cancel needs one that is DOWNLOADING; delete
     * needs a downloaded URL. Without the cache service or the playlist, all three are hidden. The
     * options menu is invalidated once, and only if some visibility changed.
     */
    private void updateMenuItems() {
        boolean menuInvalid = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.hasRemoteUrl() && !cacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean makeVisible = downloadable && isDownloadable(uri);

                if (itemVisible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    menuInvalid = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean makeVisible = downloadable && isDownloading(uri);

                if (itemVisible != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    menuInvalid = true;
                }
            }

            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean makeVisible = false;
                makeVisible = cacheService.isDownloaded(getCurrentUri());

                if (itemVisible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    menuInvalid = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuInvalid = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuInvalid = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuInvalid = true;
            }
        }

        if (menuInvalid) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.mivorio.dev453956.app993481.R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Matches buttons, seek bar, blinking and status to the service's current state after a track
     * load; does nothing while unbound. The branches mirror the STATE_CHANGED handling in
     * AudioServiceReceiver, except that here Paused blinks only when the service is on this page's
     * track.
     */
    private void syncWithService() {

        // Check for current state if service is available
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            // See what is happening
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                String currentUri = getCurrentUri();
                CacheItem.CacheStatus defaultState = CacheItem.CacheStatus.PLAYING;
                setStatusFromState(resolveCacheState(currentUri, defaultState));
            } else if (state == AudioService.PlaybackState.Paused) {
                if (!isPlayingThisTrack()) {
                    stopBlinking();
                    return;
                }
                startBlinking();
                setStatusFromState(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped resets the display to 0:00 and shows the cache status. With no cache
                // record the status falls back to STOPPED, which setStatusFromState shows as
                // blank.
                resetSeekBar();
                stopBlinking();
                String currentUri = getCurrentUri();
                CacheItem.CacheStatus defaultState = CacheItem.CacheStatus.STOPPED;
                setStatusFromState(resolveCacheState(currentUri, defaultState));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Show buffering message if not playing from a downloaded file
                stopBlinking();
                // Buffering is shown only for a remote item that is not downloaded; otherwise the
                // status line keeps its previous text.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.hasRemoteUrl()) {
                            if (cacheService == null || !cacheService.isDownloaded(item.url)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The time readout is set to 0:00 even when the seek bar itself is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev453956.app993481.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Set the current time
        String currentTimeText = "0:00";
        setCurrentTime(currentTimeText);
    }

    /**
     * Finds the seek bar again on each call. It uses the service's duration and position only when
     * the service is ready and on this page's track; otherwise it falls back to the position
     * stored in the cache, or 0. It then installs the seek listener again and, while this track is
     * playing, starts the one-second progressUpdater loop.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev453956.app993481.R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isThisItem = isThisPlaylist && audioService.trackIndex == trackIndex;

        if (audioService.isReady() && isThisItem) {
            // Max and progress both come from the service here, so they share its units.
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                String currentTimeText = TimeFormatter.formatTime(seekPosition);
                setCurrentTime(currentTimeText);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 instead of a formatted value.
            String endTimeText = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTime(endTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String currentTimeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTimeText);
                } else {
                    seekBar.setProgress(0);
                    String currentTimeText = "0:00";
                    setCurrentTime(currentTimeText);
                }
            } else {
                // Clear the seek bar
                seekBar.setProgress(0);
            }
        }

        // Each call replaces the listener, so only one is active.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user count. The setProgress calls this class makes report
                // fromUser as false, so they neither seek nor save again.
                if (fromUser && audioService != null) {
                    // Validate service is playing this podcast before changing position
                    boolean isThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisItem = isThisPlaylist && audioService.trackIndex == trackIndex;

                    // A drag seeks the service only when it is on this track, but the position is
                    // stored in the cache either way. The next play of this episode therefore
                    // starts from it through SEEK_TO.
                    if (isThisItem) {
                        audioService.seekTo(progress);
                    }

                    // Update the time readout to show the seek position
                    String currentTimeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTimeText);

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
                // not used
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
                // not used
            }
        });

        // The pause button shows only while the service plays this page's item; a different
        // playing track shows the play button here.
        updatePlayPauseButtons((audioService.isPlaying() && isThisItem));
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also forces the readout visible, so stopping mid-blink never leaves it hidden. It is skipped
     * until currentTimeText has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second. It refreshes the position for this track while playing or
     * paused, and reposts itself only while playing, so a pause or stop ends the loop after that
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null) {

                if (audioService.isPlaying() || audioService.isPaused()) {

                    // Ensure the audio service is playing this playlist / track
                    boolean isThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisItem = isThisPlaylist && audioService.trackIndex == trackIndex;

                    if (isThisItem) {
                        int position = audioService.getPosition();

                        // A position of 0 or less shows 0:00 instead of a formatted time.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String currentTime = TimeFormatter.formatTime(position);
                            setCurrentTime(currentTime);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // repeat
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays with the mode read from preferences; the context menu's Stream entry forces STREAM
     * instead.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    // Handle playback state change notifications
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches audio service broadcasts by action. STATE_CHANGED, POSITION_CHANGED and
         * TRACK_CHANGED first check that the event concerns this page's track or URL; ERROR only
         * checks that the service is bound.
         */
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");
                // The event counts only if it comes from the podcast player (type 2; a missing
                // extra reads as 0) and carries an item. This page's track must also be the
                // playlist's current one and equal that item. Any other event resets the seek bar,
                // shows the play button and stops blinking.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update state of UI anyway
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // stateName must name a PlaybackState constant; Enum.valueOf throws for any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    String currentUri = getCurrentUri();
                    CacheItem.CacheStatus defaultState = CacheItem.CacheStatus.PLAYING;
                    setStatusFromState(resolveCacheState(currentUri, defaultState));
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    setStatusFromState(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    String currentUri = getCurrentUri();
                    CacheItem.CacheStatus defaultState = CacheItem.CacheStatus.STOPPED;
                    setStatusFromState(resolveCacheState(currentUri, defaultState));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // Show buffering message if not playing from a downloaded file
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.hasRemoteUrl()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // After a Playing event the go-to-track item is checked again against the
                // playlist's current index.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are matched by URL, not by index. Each one moves the seek bar
                // and is also saved in the cache, so the page can restore it later.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");

                if (isCurrentItem(uri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(uri, seekPosition);
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Nothing to update on this page

            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra reads as -1 and is passed to loadTrack like any other index that
                // differs from the page's.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    // Load the new track
                    loadTrack(newTrackIndex);
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusFromState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Handle file download notifications
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader broadcasts only for this page's URL; all others are ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        long totalBytesReceived = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
                        // With a known length, the message shows the received and total sizes, and
                        // both values are scaled by TimeFormatter.toProgressUnits for the bar. The
                        // bar hides once progress reaches max. With a length of 0, only the
                        // received size is shown and the bar is left as it was.
                        if (contentLength > 0) {
                            String status = TimeFormatter.formatProgress(context, totalBytesReceived, contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);
                            int progress = TimeFormatter.toProgressUnits(totalBytesReceived);
                            int max = TimeFormatter.toProgressUnits(contentLength);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(com.mivorio.dev453956.app993481.R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatProgress(context, totalBytesReceived, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // The menu items are refreshed on every progress event, so the cancel
                        // entry follows the download state.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancellation for this page's URL shows the CANCELLED label, hides the download
                // bar and refreshes the menu items.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusFromState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        // A non-empty error text from the downloader is shown inside the
                        // error_message string; otherwise the generic ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusFromState(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Handle audio cache notifications
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts. LOADED is matched by cache file name; every other
         * branch acts only on this page's URL.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null) {
                    // When either the shared audio cache or this podcast's cache finishes loading,
                    // the episode's downloaded state can change, so the menu items are refreshed.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37894_cache.dat")) {
                        // Update download / delete menu items
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // A file has started downloading
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Update download / delete menu items
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // A file has been added to the cache
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // The download bar is hidden and the DOWNLOADED label shown before the
                        // cache record is updated.
                        hideDownloadProgress();
                        // Update download / delete menu items
                        updateMenuItems();
                        setStatusFromState(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null) {
                            if (playlist != null) {
                                // -1 means there is no live position. When the service is on this
                                // track, its current position is stored together with DOWNLOADED;
                                // otherwise only the status is set.
                                int seekPosition = -1;
                                if (isPlayingThisTrack()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    cacheService.setProgressAndStatus(uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                // A download file has just been deleted
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        // Show delete status for a few seconds
                        setStatusMessage(context.getString(R.string.status_deleted));
                        final Handler save = handler;
                        if (save != null) {
                            // After 4500 ms the status returns to PLAYING or PAUSED if the service
                            // is in that state. Otherwise it shows the cache's status for whatever
                            // URL the page then shows, and the menu items are refreshed.
                            save.postDelayed(new Runnable() {
                                public final void run() {
                                    // Reset
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusFromState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusFromState(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            // Return to cache state
                                            setStatusFromState(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        // Return to cache state
                                        setStatusFromState(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast37894_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The AudioCacheService sent a notification for a file that was cancelled
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        setStatusFromState(CacheItem.CacheStatus.CANCELLED);

                        // Update download / delete menu items
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                // Shows errors the same way as the downloader's ERROR branch, but leaves the
                // download bar untouched.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusFromState(CacheItem.CacheStatus.ERROR);
                        }
                        // Update download / delete menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (uri.equals(getCurrentUri())) {
                            String status = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");
                            if (status != null) {
                                // The STATUS extra must be a CacheStatus constant name; valueOf
                                // throws for any other string.
                                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                                setStatusFromState(cacheStatus);
                                // Update download / delete menu items
                                updateMenuItems();
                            }
                        }
                    }
                }
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37894_activity_title);
    }

    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Handles the entries added by onCreateContextMenu, whose ids 11 to 19 are literal numbers in
     * both places. Stream and Play continue to the shared tail after the switch, and so does
     * Download-and-play when an item exists. The other cases return directly, and unknown ids go
     * to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        PlayMode playerType;
        switch (itemId) {
            case 14: // Stream
                playerType = PlayMode.STREAM;
                // Play item
                playEpisode(playerType);
                break;
            case 15: // Play
                // Play uses the mode read from preferences in onStart, so a remote file that is
                // not downloaded may stream or download first.
                playerType = this.playerType;
                // Play item
                playEpisode(playerType);
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.nextCode,
                        // so it is a separate PendingIntent rather than a reuse of an earlier one.
                        int requestId = RequestCodes.nextCode();
                        PendingIntent pendingIntent = Podcast37894.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestId);

                        // When the cache service is bound the download starts directly. Otherwise
                        // a DOWNLOAD intent starts the service with the same URL, AUTOPLAY true
                        // and the same autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item. Nothing is downloaded, but the
                // selection is still consumed.
                return true;
            case 12: // Download
                if (cacheService != null) {
                    // Plain download without autoplay; the fallback intent sets AUTOPLAY to false
                    // explicitly.
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                // Stop download
                if (cacheService != null) {
                    // While the cache service is unbound, the selection is consumed without
                    // effect.
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // Delete
                // Delete file from saved file store
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case 16: // Pause
                // Pause requires the service to be on this track; Stop below only requires it to
                // hold this playlist.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item, which may differ from this page's item. The on-screen bar resets only
            // when the service is on this page's track.
            case 18: // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }

                    // Ensure the audio service is playing this playlist / track
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the view side. It inflates the controls into the stub, wires click listeners and
     * context menus on the play and pause buttons and their container, and resolves the podcast
     * id. It then restores the track index, loads the banner, sends volume keys to music and
     * applies the theme tint. Services and receivers are left to onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast37894_activity_title);

        ViewStub vs = (ViewStub) findViewById(com.mivorio.dev453956.app993481.R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(com.mivorio.dev453956.app993481.R.layout.episode_controls);
            // View.NO_ID (-1) lets the inflated root keep the id given in its own layout.
            vs.setInflatedId(-1);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev453956.app993481.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev453956.app993481.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(com.mivorio.dev453956.app993481.R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the podcast id in case it wasn't supplied
        if (podcastId == -1) {
            // Get the podcast id for later use
            int appId = AppUtils.getPodcastId(this, "com.mivorio.dev453956.app993481.Podcast37894");
            podcastId = appId;
        }

        // The restored index is loaded here only if a playlist is already set; otherwise onStart
        // loads it, because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        // With a playlist but no restored track, the intent's TRACK_INDEX is loaded against the
        // shared playlist.
        if (playlist != null) {
            if (trackIndex == -1) {
                // Get the track index from the intent
                Intent trackIntent = getIntent();
                if (trackIntent != null) {
                    int newTrackIndex = trackIntent.getIntExtra("TRACK_INDEX", -1);
                    // Make sure the shared playlist is used if one exists
                    playlist = Podcast37894_PlaylistManager.getSharedPlaylist();
                    loadTrack(newTrackIndex);
                }
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev453956.app993481.R.id.contentAdLayout);
        AdManager.loadBanner(Podcast37894_Episode.this, layout);
        // Volume keys adjust music volume on this page even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds the playback context menu for the buttons; only the header is added unless the cache
     * service and the playlist are both present. A remote episode that is not downloaded gets
     * download, cancel, stream, pause and stop choices as its state allows. A local, downloaded or
     * missing item gets play, pause and stop. Rewind and delete are checked in both cases.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(com.mivorio.dev453956.app993481.R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.hasRemoteUrl() && !cacheService.isDownloaded(getCurrentUri())) {
                if (cacheEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean showStreaming = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);

                    // Streaming is offered only when the URL is not already streaming,
                    // downloading, downloaded, playing or paused; for example, NONE or QUEUED show
                    // it and PAUSED does not.
                    showStreaming = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
                }
                if (showStreaming) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // While the service is unbound, isPlayingThisTrack is false, so the short-circuit
                // adds Play without calling the null service.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs the seek bar field to be already looked up and a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }

        }

    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes;
     * onPrepareOptionsMenu and the update helpers set that visibility.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save items that have dynamic visibility
        gotoTrackItem = menu.findItem(com.mivorio.dev453956.app993481.R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is pinned to the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev453956.app993481.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev453956.app993481.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev453956.app993481.R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the same layout again once the superclass signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev453956.app993481.R.id.contentAdLayout);
        AdManager.loadBanner(Podcast37894_Episode.this, layout);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this activity for a new episode request. The intent becomes getIntent(), the shared
     * playlist replaces the current one when present, and a TRACK_INDEX other than -1 is loaded.
     * Without that extra the page keeps its current track.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Associate with a new playlist if one was supplied (may be the same)
            Playlist newPlaylist = Podcast37894_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // Load the requested track index
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Options menu actions. Rewind, stop, download, cancel and delete behave like the matching
     * context menu entries.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case com.mivorio.dev453956.app993481.R.id.preferences:
                // Settings activity
                intent = new Intent(Podcast37894_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case com.mivorio.dev453956.app993481.R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }

                    // Ensure the audio service is playing this playlist / track
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.cancel_download:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.delete:
                // Delete file from saved file store
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.goto_current_track:
                // Check for valid playlist
                if (playlist != null) {
                    // Get current index
                    int newTrackIndex = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track, so the user
                    // gets a toast instead of a track load.
                    if (newTrackIndex != -1) {
                        // Load the new track
                        loadTrack(newTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case com.mivorio.dev453956.app993481.R.id.share:
                // The share text is the episode title, then artist, album and publication date in
                // parentheses when any of them is present, then the episode URL. For example,
                // title "T", artist "A", no album and a parseable date give "T (A, <date>) <url>".
                // A date DateParser cannot parse adds nothing. With no playlist or no item, only
                // the activity title is shared.
                String title = "";

                Object rawTitle = getTitle();
                if (rawTitle != null) {
                    title = rawTitle.toString();
                }

                String pageTitle = title;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pageTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.dateText;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            pageTitle += " (";
                            if (hasArtist) {
                                pageTitle += artist;
                                if (hasAlbum) {
                                    pageTitle += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date dateValue = DateParser.parse(pubDate);
                                    if (dateValue != null) {
                                        pageTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                pageTitle += album;
                                if (hasPubDate) {
                                    Date dateValue = DateParser.parse(pubDate);
                                    if (dateValue != null) {
                                        pageTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date dateValue = DateParser.parse(pubDate);
                                if (dateValue != null) {
                                    pageTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            pageTitle += ")";
                        }
                        pageTitle += " ";
                        pageTitle += audioItem.url;
                    }
                } else
                    pageTitle = title;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));

                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the go-to-track item and the download items each time the menu is prepared. The
     * go-to-track item shows when the service holds this playlist and its current track is set and
     * differs from this page's. The download items follow the cache as in updateMenuItems, but
     * cancel also covers QUEUED. All three hide when cacheEnabled is false or the cache service or
     * playlist is missing.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure the goto track item is visible if the current track is not also visible
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isValid = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean forceTrackVisibility = isValid && currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(forceTrackVisibility);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (cacheEnabled) {
            if (cacheService != null) {
                if (playlist != null) {
                    String uri = getCurrentUri();
                    AudioItem item = playlist.getItem(trackIndex);
                    boolean downloadable = item != null && item.hasRemoteUrl() && !cacheService.isDownloaded(uri);
                    if (downloadItem != null) {
                        downloadItem.setVisible(downloadable && isDownloadable(uri));
                    }
                    if (cancelDownloadItem != null) {
                        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
                    }
                    if (deleteItem != null) {
                        deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
                    }
                } else {
                    if (downloadItem != null) {
                        downloadItem.setVisible(false);
                    }
                    if (cancelDownloadItem != null) {
                        cancelDownloadItem.setVisible(false);
                    }
                    if (deleteItem != null) {
                        deleteItem.setVisible(false);
                    }
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call back to the super class - this will restore all of the view states for us
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved under "Track" and read back in onCreate; when no track was loaded, -1 is
     * saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Always call back to the super class - this will save the attributes of all of the views that have set ids
        super.onSaveInstanceState(outState);

        // We will store additional custom data that this panel uses
        outState.putInt("Track", trackIndex);
    }

    /**
     * Reattaches everything released in onStop: the shared playlist if none is set, the track from
     * state or intent, the play mode preference, both services and the three receivers, and
     * finally the seek bar.
     */
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast37894_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            // Load track from state or from intent
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Get the track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            // The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
            // needed, and startAndBindAudio starts it when the user plays.
            audioBindRequested = true;
            // Bind to the service and set callback
            final Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio cache service and immediately bind to it - this will finish all loading before the user
        // is able to click items on the page
        if (!cacheBound && !cacheBindRequested) {
            // The flag is set before binding, so an onStart while the connection is still pending
            // skips this block. When already connected, the else branch only reselects the caches.
            cacheBindRequested = true;
            // Bind to the service and set callback
            final Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_AUTO_CREATE and BIND_IMPORTANT are distinct flag bits, so their sum equals
            // their bitwise OR.
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Select the cache for song audio files
            cacheService.selectCache("audio_cache.dat");
            // Tell the cache service to preload a cache file specific to this podcast
            cacheService.preloadCache("Podcast37894_cache.dat");
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // the same in-process manager reach it. The filters list the actions the matching
        // onReceive dispatches on.
        if (audioReceiver == null) {
            // Register the receiver to get playback notifications
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }

        }

        if (downloadReceiver == null) {
            // Register the receiver to get download notifications
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Register the receiver to get audio cache notifications
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // With audioService null, as on a first start or after onStop, this returns at once;
        // onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. It asks the cache to save, unbinds both services (also when
     * a bind was requested but not yet connected) and unregisters the receivers. It also drops the
     * cached status and seek bar views so they are looked up again next time.
     */
    public void onStop() {
        super.onStop();

        // Runs before unbinding, so cacheService still holds the bound service if there is one; it
        // is passed as is, possibly null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the audio service when the activity stops
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * A backgroundColor of -1 means no swatch color, so the control and header backgrounds keep
     * their current color. textColor is passed on either way, and -1 there makes applyThemeColor
     * fall back to the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            // Apply the palette color
            toolbarColor = backgroundColor;
            LinearLayout ctrlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (ctrlLayout != null) {
                ctrlLayout.setBackgroundColor(toolbarColor);
            }

            ctrlLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (ctrlLayout != null) {
                ctrlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }
}
