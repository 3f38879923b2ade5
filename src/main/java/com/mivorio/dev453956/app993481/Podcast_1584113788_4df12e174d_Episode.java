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

/**
 * Shows one episode of the current podcast playlist. onStart binds to the audio and cache services
 * and registers three local receivers, and onStop releases them. The display follows the service
 * whenever it is on this playlist and track.
 */
public class Podcast_1584113788_4df12e174d_Episode extends MivorioActivity {

    // Navigation checker
    private final static MivorioActivity.NavigationChecker reachabilityChecker = new MivorioActivity.NavigationChecker();

    // Constants
    private static final String STATE_TRACK_INDEX = "Track";
    /**
     * Gates the download entries in the context menu and the cache items in onPrepareOptionsMenu.
     */
    private static final boolean downloadEnabled = true;

    // MenuItems
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentItem;

    // Views used for display
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Fetched lazily and cleared in onStop, so it is looked up again after a restart.
     */
    private SeekBar seekBar;    // use getSeekBar()
    private ProgressBar downloadProgress;
    private View buttonsView;

    // Play / pause controls
    private ImageButton playButton ;
    private ImageButton pauseButton;

    // Audio service and binding state
    private AudioService audioService;
    /**
     * audioBound becomes true in onServiceConnected. audioBindRequested is set as soon as a bind
     * is issued, so a bind still in flight is not repeated. onStop clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;

    // Cache service and binding state
    private AudioCacheService cacheService;
    /**
     * Same bound and requested pair as the audio service, cleared together in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;

    // Media playlist
    private Playlist playlist;

    // Display & color scheme attributes
    int colorSchemeId = -1;
    private int toolbarColor;

    // Audio option attributes
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private boolean blinkVisible;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Used as the accent until applyAccentColor resolves a color. It is kept if the toolbar theme
     * attribute resolves to 0.
     */
    private int accentColorValue = 0xDFFFFFFF;


    // Play/pause button listeners
    private final PlayClickListener playListener =  new PlayClickListener();
    private final PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Audio service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Store the service and toggle the bound state
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // If the binder yields no service we return before audioBound is set, so the activity
            // behaves as unbound.
            if (audioService == null) return;
            audioBound = true;

            updateSeekBar();

            // If we have a playlist, restore the playlist
            if (playlist != null) {
                // If the service has no playlist yet, it takes ours. If it holds a different one,
                // it takes ours only when that one is idle. If it holds the same list, we adopt
                // the service's instance so that getCurrentIndex and getCurrentItem read its live
                // state.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {

                    // No playlist? Restore it
                    audioService.setPlaylist(playlist);
                    // Player type 2 matches the value sent in every PLAY and START intent and the
                    // value the STATE_CHANGED receiver filters on.
                    audioService.playerType = 2;

                } else if (!playlist.isSameAs(audioServicePlaylist)) {

                    // Different playlist than the audio service has
                    // Only replace the service's playlist if it's not currently in use
                    if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

                        // Save the passed-in playlist to the audio service
                        audioService.setPlaylist(playlist);
                        // A playlist that is preparing, playing or paused stays in the service, so
                        // opening this screen never replaces audio that is already in use.
                        audioService.playerType = 2;
                    }

                } else {

                    // The same playlist that the audio service already has has been passed in
                    // But we need to keep track of the new reference
                    playlist = audioServicePlaylist;
                }

                // Update the toolbar items
                supportInvalidateOptionsMenu();

                // Handle the blink if we have the right track paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
                // Returning here skips the adopt-from-service branch below, which only applies
                // when this activity started without a playlist.
                return;
            }

            // Sync up the attributes to match the current attributes of the audio service
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // With no playlist of our own, we take the service's playlist only if it is non-empty,
            // of player type 2, and belongs to this activity class: either the exact class name or
            // a name containing its key.
            if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {

                // Only sync to the playlist if the activity is of the same type
                String activityName = getClass().getName();
                if (activityName.equals(audioServicePlaylist.className) ||
                        activityName.contains(audioServicePlaylist.classNameFragment)) {

                    playlist = audioServicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Store the service and toggle the bound state
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even if the binder yields no service. Every use of cacheService below
            // still checks for null.
            cacheBound = true;

            // Setup the caches
            if (cacheService != null) {

                // Setup the cache files
                cacheService.selectCache("audio_cache.dat");
                // The cache file names must be set before any status lookup. onStart sets the same
                // two names again, and the LOADED receiver only reacts to these two names.
                cacheService.preloadCache("Podcast_1584113788_4df12e174d_cache.dat");

                // Show the current item's cached status and progress
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);
                        boolean restoreProgress = true;

                        // When the service is on this exact track, its live position is
                        // authoritative and the saved position is not applied.
                        if (audioService != null) {

                            // The current audio service's position is authoritative
                            restoreProgress = !playlist.isSameAs(audioService.getPlaylist()) ||
                                    audioService.trackIndex != trackIndex;
                        }

                        if (restoreProgress) {

                            // Unless it's the audio we're currently playing
                            // update the seek bar to match any saved progress
                            restoreProgress(item.url);
                        }
                    }

                    updateMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Listener click handler for the play button
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick (View v) {
            startPlayback(playMode);

            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Listener click handler for the pause button
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick (View v) {
            pausePlayback();
        }
    }

    /**
     * Gets the seek bar used to show progress and seek to a new position
     *
     * @return The SeekBar View
     */
    private SeekBar getSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the accent color of the play/pause buttons and the time/status texts
     *
     * @param accentColor The new accent color, or -1 to use the toolbar theme's color
     */
    private void applyAccentColor(int accentColor) {
        
        // Use the top toolbar color if one wasn't supplied
        if (accentColor == -1) {
            int color = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            // A theme attribute that resolves to 0 keeps the previous accentColorValue.
            if (color != 0) {
                color = ThemeUtils.resolveThemeColor(this, color);
                accentColor = ThemeUtils.resolveColorRes(color);
                accentColorValue = accentColor;
            }
        } else {
            accentColorValue = accentColor;
        }

        // Set the play button color
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN );
        }

        // Set the pause button color
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN );
        }

        // Update the time/status text colors
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColorValue);
        }
    }

    /**
     * Starts the audio service
     * Expects an intent already setup to start/bind to the audio service
     *
     * @param intent The intent to start/bind the audio service to use
     */
    private void startAudioService(Intent intent) {

        // Start the audio service
        startService(intent);

        // Bind to the service
        if (!audioBound) {
            // Set before bindService so onStart does not issue a second bind while this one is
            // pending.
            audioBindRequested = true;
            // Starting the service before binding keeps it running after onStop unbinds. A started
            // service lives until it is stopped.
            bindService(intent,  audioConnection, Context.BIND_AUTO_CREATE);

        } else {

            // Sync up the seek bar and check the play/pause buttons
            updateSeekBar();
        }
    }

    /**
     * Adds a menu item on the context menu if it's not already present
     *
     * @param menu The menu to add it to
     * @param id The menu ID to add
     * @param resID The String resource ID for the menu item's title
     */
    private static void addMenuItem(ContextMenu menu, int id, int resID) {
        // An id already in the menu is not added twice.
        MenuItem item = menu.findItem(id);

        if (item == null) {
            item = menu.add(0, id, 0, resID);
        }
    }

    /**
     * Updates the status text whenever the cache state changes
     *
     * @param cacheStatus The new cache state
     */
    private void updateStatusState(CacheItem.CacheStatus cacheStatus) {

        // Fetch and cache the status text field
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        // Update the status text for the new status
        if (statusText != null) {
            // STOPPED and READY need no status text, so it is cleared.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");

            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Starts playback on the specified track
     *
     * @param playerType The type of streaming to be used
     */
    private void startPlayback(PlayMode playerType) {

        // There is nothing to play without a playlist or with an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Every play hands our playlist to the service, marks player type 2 and activates the
        // service, so the PLAY intent's TRACK_INDEX refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Fetch the track we're trying to play
        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // Start the audio stream
        if (item.isLocal() || item.isAsset()) {

            // Directly playable content...
            // start the audio service to play this track
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);

            // The seek bar value is in milliseconds. It is sent as SEEK_TO and also stored, so the
            // cache keeps the start position.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.url, seekTo);
            }

            updateStatusState(CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);

        } else if (!item.source.isLiveStream () && item.hasRemoteUrl()) {

            // Check the cache
            if (cacheService == null) {
                // Remote items need the cache service to decide between cached, streamed and
                // downloaded playback.
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isDownloaded(item.url)) {

                // Cached locally - start the audio service to play this track
                Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.url, seekTo);

                // Update the status right away
                CacheItem.CacheStatus status;

                // If the service is on this file and still streaming it, the status reads
                // STREAMING even though a cached copy exists.
                boolean isCurrent = audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().url);

                if (isCurrent && audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                } else {
                    status = CacheItem.CacheStatus.PLAYING;
                }
                updateStatusState(status);

                startAudioService(intent);


            } else if (playerType == PlayMode.STREAM) {

                // Just stream this item
                Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                // Not cached and the play mode is STREAM, so the audio service plays the remote
                // URL directly.
                intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekTo);
                // cacheService is non-null here because of the early return above.
                cacheService.setProgress(item.url, seekTo);

                // Update the status right away
                CacheItem.CacheStatus status;

                boolean isCurrent = audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().url);

                // If the service is already on this file from a local copy, the status reads
                // PLAYING instead of STREAMING.
                if (isCurrent && audioService.isBuffered()) {
                    status = CacheItem.CacheStatus.PLAYING;
                } else {
                    status = CacheItem.CacheStatus.STREAMING;
                }
                updateStatusState(status);

                startAudioService(intent);

            } else if (isDownloadable(item.url)) {

                // Check the fileName value
                String fileName = item.url;
                // An empty or null URL cannot be downloaded, so nothing happens.
                if (fileName == null || fileName.length() == 0) {
                    return;
                }

                // Start the download process
                if (StorageUtils.isStorageAvailable()) {

                    // Store the current seek position
                    cacheService.setProgress(item.url, getSeekPosition());

                    // Start the file download process; it plays through the autoplay intent once done
                    PendingIntent autoplayIntent = Podcast_1584113788_4df12e174d.getPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextCode());
                    if (!cacheService.startDownload(fileName, false, true, autoplayIntent)) {

                        // Let the user know if no download started
                        Toast.makeText(this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }

                    // In this mode playback is not started here, but by the download's autoplay
                    // intent.
                    return;

                } else {
                    Toast.makeText(this,
                            R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets the play and pause buttons to their proper state
     *
     * @param isPlaying Whether the audio service is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Fetch the Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // fetch the Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Fetch the main panel
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set the click handler for the button row
        if (buttonsView != null) {
            // Taps on the button row do the opposite of the current state: pause while playing,
            // play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        // Show the appropriate button
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks to see if the supplied fileName can be downloaded
     *
     * @param url The URL for the file
     * @return True if the file can be downloaded
     */
    private boolean isDownloadable(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(url);
        // A URL can be downloaded only if it is not already queued, downloading, downloaded or
        // playing. Without a cache service the answer is always false.
        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Shows info about the specified track index in the user interface
     *
     * @param trackIndex The new track index to be shown
     */
    private void showTrack(int trackIndex) {

        if (playlist == null) {
            return;
        }

        // Fetch the track we're trying to play
        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // The index is committed only after the item exists, so an index with no item keeps the
        // previous track on screen.
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;

        String releaseDateText = "";
        String releaseDateValue = item.dateText;
        if (releaseDateValue != null && releaseDateValue.length() > 0) {

            // Parse the date using our standard algorithm
            Date date = DateParser.parse(releaseDateValue);
            Date now = new Date();

            // DateParser returned null, so the raw feed text is shown unchanged.
            if (date != null) {

                // The date is shown relative to now at minute resolution, with abbreviated units
                // and month. For example, a date three hours ago shows as a short relative span.
                releaseDateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

            } else {

                // Unknown format - show the raw value
                releaseDateText = releaseDateValue;
            }
        }

        // Show the current title
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        // Show the current track number
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The track number is 1-based: index 0 in a 12-item list passes 1 and 12 to x_of_y.
            String trackText = getString(R.string.x_of_y,
                    this.trackIndex + 1, playlist.size());

            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }

        } else {

            // Not in a list - don't show the track number
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Update the date text
        textView = (TextView) findViewById(R.id.date_text);
        if (releaseDateText != null && releaseDateText.length() > 0) {
            if (textView != null) {
                textView.setText(releaseDateText);
                textView.setVisibility(View.VISIBLE);
            }

        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Update the description field
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        // Artist section
        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);

        // artistName
        String artistName = "";
        textView = (TextView) findViewById(R.id.artist_text);
        if (artistName.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artistName);
                textView.setVisibility(View.VISIBLE);
            }

        } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Update the status to show the status of the current track
        updateStatusFor(item.url);

        // The download bar stays only while this item is actively downloading.
        if (getCacheState(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore the progress
        restoreProgress(item.url);

        // Set the total time duration
        if (item.durationSeconds > 0) {
            // The item duration is in seconds and the seek bar works in milliseconds. For example,
            // 90 s gives max 90000. A duration of 0 or less leaves the total time and max as they
            // were.
            String duration = TimeFormatter.formatDuration(item.durationSeconds);
            setTotalTime(duration);

            if (getSeekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // Update the goto menu item visibility
        updateGotoMenuItem();

        // Update toolbar states and sync up the playback state to the audio service
        updateMenuItems();
        // The play/pause, blink and status state is synced after the menu updates. It needs a
        // bound service.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String analyticsEvent = "Podcast (" + AppUtils.getPodcastName(this, colorSchemeId) + ")";
    }

    /**
     * Checks to see if the Playlist is currently in use by the audio service
     *
     * @return True if our playlist is playing
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks to see if the supplied fileName is downloading
     *
     * @param url The URL for the file
     * @return True if the supplied fileName is downloading
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Checks whether the playlist's current track is the one being shown
     *
     * @return True if the current track is the one being shown
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Checks to see if the supplied fileName is queued or downloading
     *
     * @param url The URL for the file
     * @return True if the fileName is queued or downloading
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Checks to see if the audio service is on the track being shown
     *
     * @return True if the audio service is on the track being shown
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Checks to see if supplied URL matches the current file
     *
     * @param url The URL for the file
     * @return True if the URL equals the current file
     */
    private boolean isCurrentFile(String url) {
        // Null or empty URLs never match, so the empty result of getCurrentFile cannot match a
        // broadcast.
        return (url != null && url.length() > 0 &&
                url.equals(getCurrentFile()));
    }

    /**
     * Returns the current cache/cancellation status
     *
     * @param url The URL for the file
     * @return CacheStatus value for the current cache/cancellation status
     */
    private CacheItem.CacheStatus getCacheState(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Pauses playback of the specified track
     */
    private void pausePlayback() {

        // See if the audio service is using this playlist
        // and playing our specific track index
        boolean useThis = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) &&
                audioService.trackIndex == trackIndex;

        if (!useThis) {
            return;
        }

        // Update the paused state
        if (cacheService != null) {
            // PAUSED is stored in the cache before the PAUSE intent is sent.
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }

        // Start the audio service to pause this track
        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Gets the current seek bar's position
     *
     * @return The current seek progress in msec
     */
    private int getSeekPosition() {

        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Sets the status message
     *
     * @param message The new message
     */
    private void setStatusMessage(String message) {

        // Cache the status text field
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Gets the file used by the current track index
     *
     * @return The file the current track index represents
     */
    private String getCurrentFile() {
        // Returns an empty string, never null, when there is no playlist or no item at trackIndex.
        String url = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                url = item.url;
            }
        }

        return url;
    }

    /**
     * Updates the cache status UI section for the specified file
     *
     * @param url The URL for the file
     */
    private void updateStatusFor(String url) {
        if (cacheService != null) {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(url);
            updateStatusState(cacheStatus);
        }
    }

    /**
     * Hides the download progress bar
     */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores progress for the specified url
     */
    private void restoreProgress(String url) {

        // Restore the seek bar via the passed-in item
        if (cacheService != null) {

            // If no progress, nothing is set
            int positionString = cacheService.getProgress(url);
            // Only a positive saved position is applied. Zero or none leaves the bar where it is.
            if (positionString > 0 && getSeekBar() != null) {

                seekBar.setProgress(positionString);

                // Update the current time string
                String timeString = TimeFormatter.formatTime(positionString);
                setCurrentTime(timeString);
            }
        }
    }

    /**
     * Shows or hides the "Goto current track" menu item on the toolbar
     */
    private void updateGotoMenuItem() {

        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            // The item shows only when the service is on our playlist and its current track
            // differs from the one shown.
            boolean newIsVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();

            // The menu is invalidated only on a real change, so repeated calls do not rebuild it.
            if (isVisible != newIsVisible) {
                gotoCurrentItem.setVisible(newIsVisible);

                // Invalidate the options menu
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the total time string to the time text view
     *
     * @param timeString The time string to be used
     */
    private void setTotalTime(String timeString) {

        // Fetch and cache the total-time view
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        // Update the UI
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Updates the Download, Delete, and Cancel Download menu items based on their
     * current status in the cache
     */
    private void updateMenuItems() {

        boolean invalidateMenu = false;

        if (cacheService != null && playlist != null) {

            // Show the correct download/cancel item
            String url = getCurrentFile();

            // Determine if the item's cacheable status is TRUE
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means a remote item that is not cached yet. The download and cancel items
            // require it.
            boolean isCacheable = (item != null && item.hasRemoteUrl() &&
                    !cacheService.isDownloaded(url));

            if (downloadItem != null) {       // Download Menu item
                boolean isVisible = downloadItem.isVisible();
                boolean newIsVisible = isCacheable && isDownloadable(url);

                if (isVisible != newIsVisible) {
                    downloadItem.setVisible(newIsVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {     // Cancel download menu item
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newIsVisible = isCacheable && isDownloading(url);

                if (isVisible != newIsVisible) {
                    cancelDownloadItem.setVisible(newIsVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {       // Delete menu item
                boolean isVisible = deleteItem.isVisible();
                boolean newIsVisible = cacheService.isDownloaded(getCurrentFile());

                if (isVisible != newIsVisible) {
                    deleteItem.setVisible(newIsVisible);
                    invalidateMenu = true;
                }
            }

        } else {

            // Don't allow any of the cache menu items to be shown
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the current time string to the time text view
     *
     * @param timeString The time string to be used
     */
    private void setCurrentTime(String timeString) {

        // Fetch and cache the current-time view
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        // Update the UI
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Syncs up the player state, status text, and play/pause buttons to the same
     * state as the audio service's playback state
     */
    private void syncPlaybackState() {
        // All state comes from the service, so nothing changes while unbound.
        if (audioService == null) return;

        // Check the play/pause button state
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        // Check the current audio state
        AudioService.PlaybackState state = audioService.getPlaybackState();
        CacheItem.CacheStatus status;

        if (state == AudioService.PlaybackState.Playing) {

            // Enable the Seek Bar
            updateSeekBar();
            stopBlink();
            // A stored cache status wins over the generic state. For example, a downloaded file
            // shows DOWNLOADED rather than PLAYING.
            status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            updateStatusState(status);

        } else if (state == AudioService.PlaybackState.Paused) {

            if (!isPlayingCurrent()) {
                stopBlink();
                return;
            }
            startBlink();
            status = CacheItem.CacheStatus.PAUSED;
            updateStatusState(status);

        } else if (state == AudioService.PlaybackState.Stopped) {

            // Reset the Seek Bar
            resetProgress();
            stopBlink();
            status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            updateStatusState(status);

        } else if (state == AudioService.PlaybackState.Preparing) {

            stopBlink();

            // Display status text if it's streaming
            if (playlist != null) {

                // Fetch the track we're displaying
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.hasRemoteUrl()) {

                    boolean isCached = (cacheService != null && cacheService.isDownloaded(item.url));

                    // If it's not cached, show a buffering message
                    if (!isCached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the seekbar to position 0
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Returns the cache status of the file, or the supplied status if the cache has none
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus status) {

        // With no cache service the lookup is treated as NONE, so the fallback status is returned.
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(url);
        }

        // NONE means the cache knows nothing about the URL, so the caller's status is used.
        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            return cacheStatus;
        }

        return status;
    }

    /**
     * Update the seek bar for playback
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isSelected = isActive && audioService.trackIndex == trackIndex;
        int position;

        // The live service position and duration are used only when the service is prepared and on
        // this exact track. Otherwise the bar shows the saved position for the shown item, or 0.
        if (audioService.isReady() && isSelected) {

            // Set the seek values
            seekBar.setMax(audioService.getDuration());

            // Update the current time string and seek bar
            position = audioService.getPosition();

            String timeString;
            if (position > 0) {

                seekBar.setProgress(position);

                // Update the current time string
                timeString = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);

            // Set the total time string
            int value = audioService.getDuration();
            if (value > 0) {
                timeString = TimeFormatter.formatTime(value);

            } else {
                timeString = "0:00";
            }
            setTotalTime(timeString);

            // Launch the runnable if needed
            if (audioService.isPlaying()) {
                // Starts the one-second position polling. It runs only while the service is
                // playing.
                seekBar.postDelayed(positionUpdater, 1000);
            }

        } else {

            // Determine if we have info available
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            // Check the audio cache for this item
            if (cacheService != null && item != null) {
                int positionString = cacheService
                        .getProgress(item.url);

                if (positionString > 0) {

                    seekBar.setProgress(positionString);

                    // Update the current time string
                    String timeString = TimeFormatter.formatTime(positionString);
                    setCurrentTime(timeString);

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is set again on every call and replaces the previous one. The bar view may
        // have been fetched again after onStop.
        getSeekBar().setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override  // StartTrackingTouch
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override  // StopTrackingTouch
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override  // ProgressChanged
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. Calls to setProgress from the service
                        // updates arrive with fromUser false, so they do not feed back into
                        // seekTo.
                        if (fromUser && audioService != null) {

                            // Seek the player if it's on this track
                            boolean useThis = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;

                            if (useThis) {
                                audioService.seekTo(progress);
                            }

                            // Update the current time string
                            String timeString = TimeFormatter.formatTime(progress);
                            setCurrentTime(timeString);

                            // Update the cache file to reflect this current progress
                            if (cacheService != null) {
                                // The dragged position is saved even when the service is on
                                // another track. The next play reads it back through
                                // getSeekPosition and sends it as SEEK_TO.
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                });

        // Toggle the pause play button as needed
        updatePlayPauseButtons(audioService.isPlaying() && isSelected);
    }

    /**
     * Polls the service once per second while it is playing. The chain stops on the first tick
     * where the service is no longer playing. A paused service gets one last refresh and is not
     * rescheduled.
     */
    private final Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {

            // Verify the runnable should keep running
            if (seekBar == null || audioService == null ||
                    (!audioService.isPlaying() &&
                            !audioService.isPaused())) {
                return;
            }

            // The bar is only moved when the service is on our playlist and on the shown track.
            // Otherwise the tick just decides whether to reschedule.
            boolean useThis = (playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) &&
                    audioService.trackIndex == trackIndex;

            // Update the current time string and seek bar
            if (useThis) {
                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);

                    // Update the current time string
                    String timeString = TimeFormatter.formatTime(position);
                    setCurrentTime(timeString);

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Launch the runnable if needed
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Stops the blink timer and leaves the current time text shown
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer and shows the current time text
     */
    private void startBlink() {
        // This does nothing until currentTimeText has been fetched by setCurrentTime or
        // applyAccentColor.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the current time text's visibility to make it blink
     */
    final private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time text between visible and invisible. blinkVisible holds
        // the state for the next tick.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // IDs 11 to 19 match the addMenuItem calls in onCreateContextMenu.
            case 14:
                // Stream always streams, whatever the preferred play mode.
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                // Play uses the play mode read from preferences in onStart.
                startPlayback(playMode);
                break;
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // Rewind item
                if (isPlaylistActive()) {
                    // Rewind restarts whatever the service is playing from our playlist, and
                    // resets the saved position of the playlist's current item, not the shown one.
                    audioService.seekTo(0);

                    // Reset the cached position
                    if (cacheService != null) {

                        AudioItem cacheItem = playlist.getCurrentItem();

                        if (cacheItem != null) {
                            cacheService.setProgress(cacheItem.url, 0);
                        }
                    }

                    // Update the active Play Progress Bar
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        // The visible bar is reset only when the shown track is the one playing.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:// Delete menu item
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFile());
                } else {

                    // No bound cache service - send the delete request with an intent
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case 11: // Download and play menu item
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so an earlier autoplay intent is not replaced.
                        int requestCode = RequestCodes.nextCode();
                        // The pending intent reopens playback of this playlist and track once the
                        // download finishes.
                        PendingIntent pendingIntent = Podcast_1584113788_4df12e174d.getPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            // The bound service is called directly. Without it, the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {

                            // No bound cache service - send the download request with an intent
                            intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12: // Download menu item
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {

                    // No bound cache service - send the download request with an intent
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:// Cancel download menu item
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        String activityTitle = getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584113788_4df12e174d_activity_title);

        // Setup the audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode controls. NO_ID keeps the id declared in the
            // inflated layout root.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // Hide the stub if nothing was inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Activate the play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        // Activate the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // Fetch the Play panel
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Update the color scheme if needed
        if (colorSchemeId == -1) {
            colorSchemeId = AppUtils.getPodcastId(this,
                    "com.mivorio.dev453956.app993481.Podcast_1584113788_4df12e174d");
        }

        // Locate our index if saved
        if (savedInstanceState != null) {
            // Only the index is restored here. onStart shows it once the playlist is loaded.
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);

            // Show the selected track if we
            // already have a playlist
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {

            // Show the track index passed in with the intent
            Intent intent = getIntent();
            if (intent != null) {

                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Update the playlist from the currently loaded playlist
                playlist = Podcast_1584113788_4df12e174d_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        // Route the volume buttons to control playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the initial accent colors
        applyAccentColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are added only when both the cache service and a playlist exist. Otherwise the
        // menu has just its header.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Return if the context menu is null
        if (menu == null) {
            return;
        }

        // Set the menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Check to see if the item is cached and/or currently playing
        if (cacheService != null && playlist != null) {
            
            // Check the item cacheable status
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached: offer download, cancel and stream, then pause or stop
            // when this track is the active one.
            boolean isCacheable = (item != null && item.hasRemoteUrl() &&
                    !cacheService.isDownloaded(getCurrentFile()));

            // Determine the correct menu items to add
            if (isCacheable) {

                // Add the "download" menu item as needed
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Add the "cancel download" menu item as needed
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentFile();
                CacheItem.CacheStatus status;
                boolean addStreamItem = true;

                if (cacheService != null) {
                    status = cacheService.getStatus(url);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    addStreamItem = (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED);
                }

                // Only add the "stream" menu item as needed
                if (addStreamItem) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Add the Pause item if we're playing this track
                if (isPlayingCurrent() &&
                        audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Add the Stop item if the audio is playing or paused
                if (isPlayingCurrent() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {

                // No audio service? Allow playback via a simple "play" command
                // and no other commands
                if (!isPlayingCurrent() ||
                        !audioService.isPlaying()) {
                    // isPlayingCurrent is false when audioService is null, so the condition
                    // short-circuits and Play is always added here.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

            } else {

                // Add the Play item if not playing this track
                if (!isPlayingCurrent() ||
                        !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Add the Pause item if we're playing this track
                if (isPlayingCurrent() &&
                        audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Add the Stop item if the audio is playing or paused
                if (isPlayingCurrent() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Add the "Rewind" menu item as needed
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered only when the bar shows progress past 0.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Add the "Delete" menu item as needed
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the main options menu
        MenuInflater inflater = getMenuInflater();
        // The item references are cached again on every rebuild and read by updateMenuItems and
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache the goto current track menu item
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        // Cache the download and cancel download menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Let the base class finish setting up the menu
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
     public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            // Stored so that later getIntent calls in onStart see the new TRACK_INDEX.
            setIntent(intent);

            // Update the playlist
            Playlist newPlaylist = Podcast_1584113788_4df12e174d_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Switch the index being shown
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // -1 means the intent has no index, so the current track stays on screen.
            if (trackIndex != -1) {

                // Update the UI with the new index's data
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:

                // Launch the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the cached position
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    // Update the active Progress Bar
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track.
                    if (playingIndex != -1) {

                        // Switch to the current track
                        showTrack(playingIndex);

                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }

                } else {

                    // Can't find the playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {

                    // No bound cache service - send the download request with an intent
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // share
                String shareString = "";

                String activityTitle = getTitle().toString();

                // Fetch the audio item for this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            trackIndex);

                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String subtitle = audioItem.album;
                        String authorName = audioItem.artist;

                        String releaseDateText = audioItem.dateText;
                        // The parenthesized part is built from subtitle, author and date in that
                        // order. For example, title T, subtitle S and author A give "T (S, A)
                        // url". A date that fails to parse is left out.
                        boolean hasTitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasAuthor = (authorName != null && authorName.length() > 0);
                        boolean hasDate = (releaseDateText != null && releaseDateText.length() > 0);

                        if (hasTitle || hasAuthor || hasDate) {
                            itemTitle += " (";

                            if (hasTitle) {
                                itemTitle += subtitle;

                                if (hasAuthor) {
                                    itemTitle += ", " + authorName;
                                }

                                if (hasDate) {

                                    Date date = DateParser.parse(releaseDateText);

                                    if (date != null) {
                                        itemTitle +=
                                                ", " + DateUtils.formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAuthor) {
                                itemTitle += authorName;

                                if (hasDate) {

                                    Date date = DateParser.parse(releaseDateText);

                                    if (date != null) {
                                        itemTitle +=
                                                ", " + DateUtils.formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(releaseDateText);

                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }

                        itemTitle += " ";
                        itemTitle += audioItem.url;

                        shareString = itemTitle;
                    } else {
                        shareString = activityTitle;
                    }
                } else {        // playlist == null
                    // Without a playlist, the activity title is shared.
                    shareString = activityTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is the listening_to string formatted with the built text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

                startActivity(intent);

                return true;

            // Delete menu item
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFile());
                } else {

                    // No bound cache service - send the delete request with an intent
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Cancel download menu item
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Visibility is recomputed whenever the menu is prepared: shown when the service
                // holds our playlist and its current index is set and differs from the shown
                // track.
                boolean isAvailable = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isAvailable &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Show the correct download/cancel item
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentFile();

            // Determine if the item's cacheable status is TRUE
            AudioItem item = playlist.getItem(trackIndex);
            // Same cacheable rule as updateMenuItems, gated by downloadEnabled.
            boolean isCacheable = (item != null && item.hasRemoteUrl() &&
                    !cacheService.isDownloaded(url));

            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }
        } else {

            // Don't allow any of the cache menu items to be shown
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onCreate can restore the shown track after recreation.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current selection
        savedInstanceState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is taken from the playlist manager only if this instance does not hold one
        // yet.
        if (playlist == null) {

            // Update the playlist from the currently loaded playlist
            playlist = Podcast_1584113788_4df12e174d_PlaylistManager.getCurrentPlaylist();
        }

        // Show the saved index, or the index the intent tells us to show
        if (playlist != null) {
            int trackIndex = -1;

            // A saved or earlier index wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;

                // Switch to the current track
                showTrack(trackIndex);

            } else {

                Intent intent = getIntent();
                if (intent != null) {

                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    // If we have a new track to switch to...
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Update the playback mode
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            // Marked before bindService so a second onStart does not bind again while this one is
            // pending.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here. It is started when playback begins, through
            // startAudioService.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start the service and bind to it
            startService(intent);
            // Started and then bound, so it keeps running after onStop unbinds.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {        // Subsequent restarts, set the cache files once again

            // Setup the cache files
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Podcast_1584113788_4df12e174d_cache.dat");
        }

        // Setup the audio service receiver
        if (audioReceiver == null) {
            // The null checks keep each receiver registered at most once. onStop unregisters all
            // three and clears the fields.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // These are local broadcasts, delivered only within this app's process.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Setup the file downloader receiver
        if (downloadReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloaderFilter);
            }
        }

        // Setup the cache service receiver
        if (cacheReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
            }
        }

        // Update the seek bar
        updateSeekBar();
     }

    @Override
    public void onStop() {
        // The cache is saved before unbinding, while cacheService is still set.
        super.onStop();

        // Save the cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the audio service
        if (audioBound || audioBindRequested) {
            // Unbinding happens whenever a bind was issued. The flags and the service
            // reference are cleared together.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from the cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Remove broadcast registrations
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear previously cached views
        statusText = null;
        // Cached views are cleared so they are fetched again after the next start.
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584113788_4df12e174d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondColor) {

        // -1 means no swatch, so the backgrounds stay as they are.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // secondColor may be -1, which falls back to the contrast color of the toolbar theme.
        applyAccentColor(secondColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // State changes apply only when the player type is 2, the shown track is the
            // playlist's current index, and the broadcast item matches that current item. Any
            // other state change means this track is not the one playing.
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");

                // Only handle the state change if it's for this player type
                // and it matches the track we're currently displaying
                boolean isCurrent = (playerTypeValue == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem()));

                if (isCurrent) {
                    // The STATE extra must hold an exact PlaybackState constant name. Enum.valueOf
                    // throws on any other value, and on null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    boolean isPlaying = (playbackState == AudioService.PlaybackState.Playing);

                    updatePlayPauseButtons(isPlaying);

                    CacheItem.CacheStatus cacheStatus;

                    if (playbackState == AudioService.PlaybackState.Playing) {

                        // Enable the Seek Bar
                        updateSeekBar();
                        stopBlink();

                        cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        updateStatusState(cacheStatus);
                        updateGotoMenuItem();

                    } else if (playbackState == AudioService.PlaybackState.Paused) {

                        startBlink();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                        updateStatusState(cacheStatus);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {

                        // Reset the Seek Bar
                        resetProgress();
                        stopBlink();

                        cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        updateStatusState(cacheStatus);

                    } else if (playbackState == AudioService.PlaybackState.Preparing) {

                        stopBlink();

                        // Display status text if it's streaming
                        if (playlist != null) {

                            // Fetch the track we're displaying
                            item = playlist.getItem(trackIndex);

                            if (item != null && item.hasRemoteUrl()) {

                                boolean isCached = (cacheService != null &&
                                        cacheService.isDownloaded(item.url));

                                // If it's not cached, show a buffering message
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                } else {
                    // The service is busy elsewhere, so this track is shown as idle: progress
                    // reset, play button visible, time text steady.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only to the file shown. They update the bar and are saved, so
                // the track resumes there.
                String currentFile = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");

                // Only update the seek bar if it's this file being played
                if (isCurrentFile(currentFile)) {
                    // The position is in milliseconds and defaults to 0 if the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        // Update the current time string
                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTime(timeString);
                    }

                    // Save the position
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, position);
                    }
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update

            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track. An index with no item is
                // ignored by showTrack.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);

                // Show the index if it has changed
                if (trackIndex != Podcast_1584113788_4df12e174d_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }

            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {

                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles audio cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromUri;

            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) { // Loaded a cache file

                // Update the menu items if we're loading a cache we know
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");

                // Only loads of the two cache files configured in onServiceConnected and onStart
                // refresh the menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1584113788_4df12e174d_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(action)) { // File is downloading

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {

                    // Update the menu items
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {     // Downloaded the audio cache item

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {

                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();

                    // Update the status
                    updateStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // Update the cache status to DOWNLOADED
                    if (cacheService != null && playlist != null) {
                        // After a download finishes, the service's current position is saved with
                        // the DOWNLOADED status when the service is on this track. -1 from the
                        // service means no position, so only the status is stored.
                        if (audioService != null && isPlayingCurrent()) {

                            // Fetch the audio service's progress as a position
                            int progress = audioService.getPosition();

                            // If valid, store the file's status along with the current seek
                            // position, otherwise just store the status
                            if (progress != -1) {
                                cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);

                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        } else {

                            // No audio service on this track - mark as DOWNLOADED anyway
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
               }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {        // File deleted

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    // "Deleted" is shown for 4500 ms, then the status shown reflects the playback
                    // or cache state again.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Reset the status based on the current file status
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {

                                    // Look up the real status
                                    if (audioService.isPlaying()) {
                                        updateStatusState(CacheItem.CacheStatus.PLAYING);

                                    } else if (audioService.isPaused()) {
                                        updateStatusState(CacheItem.CacheStatus.PAUSED);

                                    } else if (cacheService != null) {
                                        updateStatusState(cacheService.getStatus(getCurrentFile()));
                                    }

                                } else if (cacheService != null) {
                                    updateStatusState(cacheService.getStatus(getCurrentFile()));
                                }

                                // Update the menu items
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1584113788_4df12e174d_Episode.this, context
                                    .getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {    // File download cancelled

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    updateStatusState(CacheItem.CacheStatus.CANCELLED);

                    // Update the menu items
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {      // File download error

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));

                    } else {
                        updateStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the menu items
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) { // Refresh the status

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");

                    if (statusName != null) {
                        // The STATUS extra must be an exact CacheStatus name, because valueOf
                        // throws on anything else.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusState(cacheStatus);

                        // Update the menu item visibility, too
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receiver for file download events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromUri;

            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {        // Download progress updated

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    long updateProgress
                            = intent.getLongExtra(
                            "com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES",
                            0L);

                    long updateTotal
                            = intent.getLongExtra(
                            "com.mivorio.dev453956.app993481.extra.TOTAL_BYTES",
                            0L);

                    // A known total shows "x of y" and drives the bar, which hides once progress
                    // reaches the total in progress units. A total of 0 or less means unknown, so
                    // only the byte count is shown.
                    if (updateTotal > 0) {
                        String progress
                                = TimeFormatter.formatProgress(context, updateProgress,
                                        updateTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);

                        // Add the progress to any progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(TimeFormatter.toProgressUnits(updateTotal));
                            downloadProgress.setProgress(TimeFormatter.toProgressUnits(updateProgress));
                            downloadProgress.setVisibility((TimeFormatter.toProgressUnits(updateProgress) <
                                    TimeFormatter.toProgressUnits(updateTotal) ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        String progress
                                = TimeFormatter.formatProgress(context, updateProgress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }

                    // Update the menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)) {    // File download cancelled

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    // Cancelling hides the bar and returns the menu to its download options.
                    updateStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)) {      // File download error

                // Check the fileName value
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));

                    } else {
                        updateStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();
                }
            }
        }
    }
}
