/*
 * Shows one episode of a loaded playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. currentTrackIndex is the shared state: showItem sets it and fills the
 * views, and every control, receiver and menu acts on the item at that index. onStart binds an
 * AudioService for playback and an AudioCacheService for download status and saved positions, and
 * registers three local broadcast receivers. onStop undoes all of this, so each start cycle binds
 * and registers afresh. Service callbacks, broadcasts and a one-second progress runnable push
 * playback and cache state into the status text, seek bar, buttons and menus.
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

import com.mivorio.dev453956.app993481.AudioService.PlaybackState;
import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail Page
 * May contain ads or content ads 
 */



public class Podcast37895_Episode extends MivorioActivity {
    /**
     * Static switch checked by onPrepareOptionsMenu and onCreateContextMenu before they offer
     * download entries; while true, those entries depend only on cache state.
     */
    private static boolean allowDownload = true;
    /**
     * Shared by all instances, created once in the static block, and used only by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = null;

    static {
        navigationHelper = new MivorioActivity.NavigationChecker();
    }

    /**
     * Stays -1 until onCreate looks it up through AppUtils; showItem passes it to
     * AppUtils.getPodcastName.
     */
    int podcastId = -1;
    /**
     * Index of the shown playlist item, -1 while none is shown. showItem sets it only after the
     * playlist returns an item for the index, and onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean showShareOption = true;
    /**
     * Refreshed from PodcastPreferences on every onStart; the play button and context item 15 pass
     * it to playEpisode, while context item 14 always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity; it is
     * used only for the delayed status refresh after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the view up once and caches it in seekBar, which is why callers test getSeekBar() and
     * then use the field directly. onStop clears the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache status of the file unless the cache service is unbound or reports NONE, in
     * which case defaultStatus is returned. For example, a playing file whose status is DOWNLOADED
     * shows DOWNLOADED, while one with status NONE shows the PLAYING default.
     */
    private CacheStatus getCacheStatusOr(String str, CacheStatus defaultStatus) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(str) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }
    /**
     * May be swapped for the service's own Playlist instance in audioConnection when the two are
     * isSameAs, so index changes made by the service are then visible here.
     */
    private Playlist playlist;
    /**
     * These four are captured in onCreateOptionsMenu and stay null until the options menu exists;
     * every method that touches them checks for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Assigned in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * audioBound becomes true only in onServiceConnected, while audioBindRequested is set as soon
     * as bindService is called. onStop unbinds when either is set, and onStart skips binding while
     * either is set, so one start cycle binds at most once.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pairing as the audio flags: cacheStartRequested marks the startService and bindService
     * call, cacheBound marks the connection.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * These view fields are filled lazily by the methods that use them and tolerate views missing
     * from the layout.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    /**
     * Last palette color passed to onToolbarSwatchReady; it is applied as background to the
     * controls and header.
     */
    private int toolbarColor;
    // Default icon and text color until a toolbar swatch is known
    private int iconColor = -536870913;
    /**
     * Toggled by the blinkTimer runnable on each tick to alternate the elapsed time between
     * visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * With -1 the color comes from the theme's toolbar_theme attribute; if that attribute resolves
     * to 0, iconColor keeps its previous value. Any other value is used directly. The color tints
     * the play and pause images with SRC_IN and colors the time, status, track and date texts.
     * onCreate calls it with -1, and onToolbarSwatchReady passes the swatch's foreground color.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.resolveColorRes(ThemeUtils.resolveThemeColor(this, toolbarTheme));
            }
        } else {
            iconColor = foregroundColor;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * startService is always sent so the service runs the PLAY action. If already bound, the seek
     * bar is refreshed at once; otherwise the bind is requested and onServiceConnected does the
     * refresh. Setting audioBindRequested makes onStart skip its own bind and makes onStop unbind
     * this connection.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (audioBound) {
            updateSeekBarFromService();
        } else {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Adds the item only when no item with that id exists yet, so each id appears at most once in
     * the context menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the text rather than showing a label; every other status shows
     * status.getLabel. The view is looked up only on first use.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar is hidden once value reaches max, e.g. 100 of 100, and shown below that, e.g. 40 of
     * 100. With max 0 and value 0 it is hidden as well.
     */
    private void setDownloadProgress(int value, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value >= max ? ProgressBar.GONE : ProgressBar.VISIBLE);
        }
    }

    /**
     * Maps a playback state from the service to the controls; AudioServiceReceiver calls it only
     * when the broadcast concerns the shown track. Playing refreshes the seek bar, which also
     * schedules progressUpdater, stops the blink and shows the cache status or PLAYING. Paused
     * starts the blink. Stopped rewinds the bar to 0. Preparing shows "buffering" only for a
     * remote item that is not yet downloaded. Any other state changes only the buttons.
     */
    private void updatePlaybackState(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            updateSeekBarFromService();
            stopBlink();
            setStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrackIndex);
                if (item != null && item.hasRemoteUrl()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.url)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Records a cache status for filename. When the service is on the shown track of this
     * playlist, its current position is saved along with the status; -1 marks that no position
     * applies, so only the status is stored. Only the DOWNLOADED and ALREADY_IN_CACHE handler
     * calls it.
     */
    private void updateCacheStatus(String filename, CacheStatus status) {
        if (filename != null && audioCacheService != null && playlist != null) {
            int position = -1;
            if (isPlayingCurrent()) {
                position = audioService.getPosition();
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(filename, position, status);
            } else {
                audioCacheService.setStatus(filename, status);
            }
        }
    }

    /**
     * Starts the shown track according to playerType. Local files and resources always play. Items
     * that are unavailable or not remote do nothing. A remote item that is already downloaded
     * plays from the cache. STREAM streams it. Otherwise a download is started, if the cache
     * allows one, and the track plays once it is downloaded.
     */
    private void playEpisode(PlayMode playerType) {
        // Nothing happens when no playlist is loaded or the shown index is not valid for it.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The playlist and player type 2 go to the service before any intent is sent, so they
            // are set even on the branches that later return without playing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Local and asset items play straight away; the seek bar position is sent as
                // SEEK_TO and also saved as the item's cache progress, so playback resumes where
                // the bar stands.
                if (item.isLocal() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, position);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(playIntent);
                    return;
                } else if (item.source.isLiveStream() || !item.hasRemoteUrl()) {
                    return;
                } else {
                    if (audioCacheService != null) {
                        // A downloaded file plays from the cache. If the service is already
                        // streaming this same URL, the label stays STREAMING; otherwise it shows
                        // PLAYING.
                        if (audioCacheService.isDownloaded(item.url)) {
                            boolean isCurrentTrack;
                            Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            // getCurrentItem is read only when audioService is non-null because of
                            // the short-circuit on the first test.
                            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().url) || !audioService.isStreaming()) {
                                isCurrentTrack = false;
                            } else {
                                isCurrentTrack = true;
                            }
                            CacheStatus status = isCurrentTrack ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            setStatusText(status);
                            startAudioService(playIntent);
                            return;
                        } else if (playerType == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);
                            CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isReady() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                            setStatusText(status);
                            startAudioService(playIntent);
                            return;
                        } else if (canDownload(item.url)) {
                            String url = item.url;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isStorageAvailable()) {
                                    // The seek position is saved before the download starts, so
                                    // the autoplay pending intent can resume from it when the
                                    // download finishes.
                                    audioCacheService.setProgress(item.url, getSeekPosition());
                                    // The pending intent carries the playlist, index and title so
                                    // playback can start after the download; each call takes its
                                    // request code from RequestCodes.nextCode().
                                    PendingIntent autoplayIntent = Podcast37895.createPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodes.nextCode());
                                    // A false return from startDownload is reported with a toast;
                                    // on success the method returns and the cache broadcasts drive
                                    // the status.
                                    if (!audioCacheService.startDownload(url, false, true, autoplayIntent)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    return;
                                }
                                // Reached when StorageUtils reports no storage, so the download is
                                // not attempted.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // Every remote item needs the cache service, even in STREAM mode, so this
                        // toast appears while the cache connection is not yet established.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the container's click listener at
     * the matching action, so a tap anywhere on the buttons area plays when stopped and pauses
     * when playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            View.OnClickListener listener;
            if (isPlaying) {
                listener = pauseClickListener;
            } else {
                listener = playClickListener;
            }
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * With no cache service this returns false, which hides the download menu entries and skips
     * the download branch of playEpisode.
     */
    private boolean canDownload(String str) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus s = audioCacheService.getStatus(str);
        return s != CacheStatus.QUEUED && s != CacheStatus.DOWNLOADING && s != CacheStatus.DOWNLOADED && s != CacheStatus.PLAYING;
    }

    /**
     * Fills every episode view for the item at trackIndex and then syncs status, menus and
     * playback state. If the playlist returns no item, nothing changes, not even
     * currentTrackIndex. onStart, onNewIntent, TRACK_CHANGED, the go-to-current menu item and the
     * audio connection all route through it.
     */
    private void showItem(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String s = "";
                // A parsable date becomes a relative span measured in minutes from now with
                // abbreviated units; an unparsable one is shown as the raw dateText, and an empty
                // one hides the date view.
                if (item.dateText != null && item.dateText.length() > 0) {
                    Date date = DateParser.parse(item.dateText);
                    Date now = new Date();
                    if (date != null) {
                        s = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        s = item.dateText;
                    }
                }
                String dateText = s;
                String countText = "";
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex == -1 || playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                } else {
                    // The count is 1-based: index 0 in a 12-item playlist shows as 1 of 12 through
                    // the x_of_y string.
                    countText = getString(R.string.x_of_y, Integer.valueOf(currentTrackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(countText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string, while an empty
                    // one is shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                String author = "";
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (author.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(author);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The status is refreshed first; the progress bar is then hidden unless this item
                // is downloading, so a bar left over from another item does not stay on screen.
                refreshStatus(item.url);
                if (getCacheStatus(item.url) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Saved progress is restored before the maximum is set. The duration in seconds is
                // multiplied by 1000 so the bar counts milliseconds, e.g. 1800 seconds gives a
                // maximum of 1,800,000, the same units updateSeekBarFromService takes from the
                // service.
                restoreProgress(item.url);
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                // Menu visibility and the playback controls depend on the new currentTrackIndex,
                // so they are refreshed only after it is set.
                updateMenuVisibility();
                refreshMenu();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                StringBuilder stringBuilder = new StringBuilder("Podcast (");
                String podcastName = AppUtils.getPodcastName(this, podcastId);
                stringBuilder.append(podcastName).append(")");
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String str) {
        return audioCacheService == null ? false : audioCacheService.getStatus(str) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the shown index with this playlist's current index; after the audio connection
     * adopts the service's instance, that is the service's current index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Used where a cancel entry is offered: a file counts when it is either waiting in the queue
     * or actively downloading.
     */
    private boolean isQueuedOrDownloading(String str) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus s = audioCacheService.getStatus(str);
        return s == CacheStatus.QUEUED || s == CacheStatus.DOWNLOADING;
    }

    /**
     * True whenever the service is on the shown track of this playlist, whether it is playing,
     * paused or stopped; callers that need actual playback also test isPlaying or isPaused.
     */
    private boolean isPlayingCurrent() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return audioService.trackIndex == currentTrackIndex;
    }

    /**
     * getCurrentFile returns "" when no item is shown, and empty strings are rejected here, so
     * broadcasts with an empty file never match.
     */
    private boolean isCurrentFile(String str) {
        return str != null && str.length() > 0 && str.equals(getCurrentFile());
    }

    private CacheStatus getCacheStatus(String str) {
        return audioCacheService != null ? audioCacheService.getStatus(str) : CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The PAUSED status is
     * written to the cache before the PAUSE intent is sent, so the cache status already reads
     * PAUSED when the service reports the change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isActiveEpisode = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
            if (isActiveEpisode) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                startService(new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns 0 when the seek bar is not in the layout, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows free text such as a buffering notice, download sizes or an error message, unlike
     * setStatusText, which maps a CacheStatus to its label.
     */
    private void setStatusMessage(String s) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so callers can pass the
     * result to the cache service and compare it without a null check.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                return currentItem.url;
            }
        }
        return "";
    }

    private void refreshStatus(String filename) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing position leaves the bar and time
     * text as they are.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * The go-to-current item is shown when the service is bound, an item is shown, the service
     * holds this playlist and its current track is a different one. The menu is invalidated only
     * when visibility actually changes.
     */
    private void updateMenuVisibility() {
        if (goToCurrentItem != null) {
            boolean currentVisibility = goToCurrentItem.isVisible();
            boolean newVisibility = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (currentVisibility != newVisibility) {
                goToCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String s) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(s);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from cache state and invalidates the menu
     * only when one of them changes. An item is streamable when it has a remote URL and is not yet
     * downloaded; download needs canDownload and cancel needs an active download. Without the
     * cache service or playlist, all three are hidden.
     */
    private void refreshMenu() {
        boolean needsUpdate = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        } else {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isStreamable = item != null && item.hasRemoteUrl() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = isStreamable && canDownload(filename);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = isStreamable && isDownloading(filename);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = audioCacheService.isDownloaded(getCurrentFile());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needsUpdate = true;
                }
            }
        }
        // Invalidating makes the system call onPrepareOptionsMenu, which recomputes the same
        // items.
        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    /**
     * Pulls the current state from the bound service instead of waiting for a broadcast; showItem
     * calls it after switching items. It matches updatePlaybackState except that a Paused service
     * that is not on the shown track only stops the blink and leaves the status text alone.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBarFromService();
                stopBlink();
                setStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                if (!isPlayingCurrent()) {
                    stopBlink();
                    return;
                }
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.hasRemoteUrl()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when playback stops or the broadcast concerns another track: the bar returns to 0 and
     * the elapsed time reads 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Unlike getSeekBar, this re-finds the view on every call. When the service is ready on the
     * shown track, the bar takes the service's duration and position, and progressUpdater is
     * scheduled one second later if it is playing. Otherwise the bar shows the position saved in
     * the cache. The buttons end up showing pause only when the service is playing the shown
     * track.
     */
    private void updateSeekBarFromService() {
        String str = "0:00";
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrackIndex;
            // For a duration of 125000 and a position of 61000 the texts come from
            // TimeFormatter.formatTime on each; a position or duration of 0 or less shows 0:00.
            if (audioService.isReady() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String s = str;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    s = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(s);
                int duration = audioService.getDuration();
                s = str;
                if (duration > 0) {
                    s = TimeFormatter.formatTime(duration);
                }
                setTotalTime(s);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int progress;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (audioCacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    String s = str;
                    progress = audioCacheService.getProgress(item.url);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        s = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(s);
                }
            }
            // A new listener is installed on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // User drags seek the service only when it is on the shown track, but the time
                // text and saved cache progress always change, so a later play starts from the
                // dragged point through getSeekPosition.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                    if (isFromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Starts the blink timer, which makes the elapsed time flash. updatePlaybackState calls it when
     * paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible. It does nothing until timeCurrent
     * has been looked up by setCurrentTime.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads playMode at click time, so a preference change picked up by onStart applies to the
     * next tap.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Receives the playback broadcasts registered in onStart and updates the screen when they
     * concern the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");
                // The state applies only for player type 2, when the shown index is the playlist's
                // current index and the broadcast's item isSameAs that item. Any other broadcast
                // puts the screen in its stopped look.
                boolean isCurrentTrack = playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrackIndex && audioItem.isSameAs(playlist.getCurrentItem());
                if (!isCurrentTrack) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                } else {
                    // PlaybackState.valueOf needs the STATE extra to be the exact name of a
                    // constant; the value is parsed again on the next line to decide on the menu
                    // refresh.
                    updatePlaybackState(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URL rather than index; a match moves the
                // bar, updates the time text and saves the position in the cache.
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text
            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track, the screen follows it unless that index
                // is already shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex) {
                    showItem(trackIndex);
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action) && audioService != null) {
                // Download errors arrive separately, through the FileDownloader and AudioCache
                // receivers.
                setStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receives the file downloader broadcasts; each branch acts only when FROM_URI matches the
     * shown item's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows bytes of total and the bar is driven
                    // through TimeFormatter.toProgressUnits; a total of 0 means unknown, so only
                    // the byte count is shown and the bar is not touched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    refreshMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    // A null or empty error message falls back to the ERROR status label;
                    // otherwise the message is inserted into the error_message string.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        setStatusText(CacheStatus.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    hideDownloadProgress();
                    refreshMenu();
                }
            }
        }
    }

    /**
     * Receives the cache service broadcasts; apart from LOADED, each branch acts only when the URI
     * or file matches the shown item's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                // LOADED refreshes the menu only for the two cache files this activity selects and
                // preloads when the cache connects; any other file name is ignored.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")) {
                        refreshMenu();
                        return;
                    } else if (filename.equals("Podcast37895_cache.dat")) {
                        refreshMenu();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            String downloadUri;
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    refreshMenu();
                    return;
                }
                return;
            }
            String status;
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the bar, refresh the
                // menu, show DOWNLOADED and store that status with the playback position when one
                // applies.
                downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    refreshMenu();
                    setStatusText(CacheStatus.DOWNLOADED);
                    updateCacheStatus(downloadUri, CacheStatus.DOWNLOADED);
                    return;
                }
                return;
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    // The deleted notice stays for 4500 milliseconds; the runnable then restores a
                    // label from the live player state, or from the cache status when the player
                    // is neither playing nor paused or is unbound, and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                refreshMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast37895_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
                downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    refreshMenu();
                    return;
                }
                return;
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                downloadUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
                    status = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    if (status == null || status.length() <= 0) {
                        setStatusText(CacheStatus.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, new Object[]{status}));
                    }
                    refreshMenu();
                    return;
                }
                return;
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // STATUS is parsed with CacheStatus.valueOf, so it must be the exact name of a
                    // constant; a null STATUS is ignored.
                    status = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");
                    if (status != null) {
                        setStatusText(CacheStatus.valueOf(status));
                        refreshMenu();
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }
    /**
     * Each tick flips the elapsed time between visible and invisible; the tick period is set
     * inside BlinkTimer. startBlink and stopBlink control it, and stopBlink leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the container's click listener
     * between them without allocating.
     */
    private Podcast37895_Episode.PlayClickListener playClickListener = new Podcast37895_Episode.PlayClickListener();
    private Podcast37895_Episode.PauseClickListener pauseClickListener = new Podcast37895_Episode.PauseClickListener();
    /**
     * On connect the service is taken from the binder's serviceReference; when that yields null,
     * audioBound stays false and nothing else runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                updateSeekBarFromService();
            } else {
                return;
            }
            // With a playlist of its own, the activity reconciles it with the service's: an empty
            // service receives this one, an equal one is adopted so both share one instance, and a
            // different one is replaced only while the service is not preparing, playing or
            // paused. The menu is then invalidated so go-to-current reflects the result.
            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                } else if (newPlaylist.playbackState != PlaybackState.Preparing && newPlaylist.playbackState != PlaybackState.Playing && newPlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // When the shown track is the service's paused item, startBlink starts the blink
                // timer so the elapsed time flashes while paused.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.getPlaybackState() == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                        return;
                    }
                    return;
                }
                return;
            }
            // Without a playlist of its own, the activity adopts the service's when it has items,
            // player type 2, and a className equal to this class's name or a classNameFragment
            // contained in it, and shows that playlist's current track.
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String currentClassName = getClass().getName();
                if (currentClassName.equals(newPlaylist.className) || currentClassName.contains(newPlaylist.classNameFragment)) {
                    playlist = newPlaylist;
                    showItem(playlist.getCurrentIndex());
                }
            }
        }

        // Clears the bound flag and reference but not audioBindRequested, so onStart will not bind
        // again until onStop has unbound.
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * cacheBound is set even when the service reference is null, which still lets onStop unbind.
     * On connect it selects audio_cache.dat, preloads Podcast37895_cache.dat and refreshes the
     * shown item's status and menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast37895_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        refreshStatus(item.url);
                        // The saved position is restored only when the service is not on this
                        // track; otherwise the service's live position, set by
                        // updateSeekBarFromService, is kept.
                        boolean playingCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        if (!playingCurrent) {
                            restoreProgress(item.url);
                        }
                    }
                    refreshMenu();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Runs one second after updateSeekBarFromService sees the service playing and then reschedules
     * itself every 1000 milliseconds while it plays. When paused it makes one last update and
     * stops. It moves the bar only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistActive && audioService.trackIndex == currentTrackIndex;
                int seekPosition;
                if (isCurrentTrack) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the activity title string; callers in this activity discard the value.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37895_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * finish is called before the superclass handler, so the activity closes even if the parent
     * would navigate elsewhere.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared NavigationChecker with the key "material".
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A palette color of -1 leaves both backgrounds unchanged; the foreground color is always
     * passed on, and -1 there falls back to the theme color.
     */
    protected void onToolbarSwatchReady(int paletteColor, int foregroundColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout bgLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bgLayout != null) {
                bgLayout.setBackgroundColor(toolbarColor);
            }
            bgLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (bgLayout != null) {
                bgLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Each start reloads the playlist from Podcast37895_PlaylistManager if none is held and shows
     * the remembered index, or else the TRACK_INDEX extra of the launching intent. It then reads
     * the play mode, binds both services and registers the three receivers.
     */
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast37895_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int intExtra;
            if (currentTrackIndex != -1) {
                intExtra = currentTrackIndex;
                showItem(intExtra);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        showItem(intExtra);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // This binds only once per start cycle. onStop clears both flags, so the next onStart
        // binds again.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, the cache files are simply selected and preloaded again.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37895_cache.dat");
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so every start cycle registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // On a first start the audio service is not bound yet, so this only looks up the seek bar;
        // the bind callback fills in the values later.
        updateSeekBarFromService();
    }

    /**
     * Sets up views and listeners that do not depend on the services; binding and receivers wait
     * for onStart, and the title, caches and ads are set here once per instance.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37895_activity_title);

        // The controls stub is inflated with episode_controls before any button lookup, since the
        // play, pause and buttons views come from that layout; setInflatedId(View.NO_ID) makes the
        // inflated view keep the id from its layout.
        ViewStub musicPanelStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicPanelStub != null) {
            musicPanelStub.setLayoutResource(R.layout.episode_controls);
            musicPanelStub.setInflatedId(View.NO_ID);
            View musicPanelView = musicPanelStub.inflate();
            if (musicPanelView == null) {
                musicPanelStub.setVisibility(View.GONE);
            }
        }

        // Registering all three views for a context menu lets a long press on the controls open
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev453956.app993481.Podcast37895");
        }

        // The index saved under "Track" is restored even while no playlist is loaded; onStart's
        // first branch then shows it.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showItem(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37895_PlaylistManager.getLoadedPlaylist();
                showItem(trackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Colors come from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Keeps references to the four items whose visibility changes at runtime, so refreshMenu and
     * updateMenuVisibility can toggle them without searching the menu again.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each handled id returns true, even when nothing could be done, so the event is never passed
     * on; only unknown ids reach the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showItem(currentTrackIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Without a bound cache service the request goes to AudioCacheService as a DOWNLOAD
            // intent with AUTOPLAY false, so it also works before the connection arrives.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent i = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent i = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            // Rewind applies only when the service holds this playlist; the saved cache progress
            // is reset for the playlist's current item, and the bar is reset only when that item
            // is the shown one.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // The share text is the item title followed by any of artist, album and parsed date in
            // parentheses, then a space and the URL. For example, title Ep 5, artist Host, no
            // album and a parsable date give "Ep 5 (Host, <formatted date>) <url>". With no item
            // the activity title is used, and either way the text is wrapped in the listening_to
            // string.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;
                        String dateText = audioItem.dateText;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        if (hasAuthor || hasSubtitle || hasDate) {
                            itemTitle = itemTitle + " (";
                            if (hasAuthor) {
                                itemTitle = itemTitle + author;
                                if (hasSubtitle) {
                                    itemTitle = itemTitle + ", " + subtitle;
                                    if (hasDate) {
                                        Date date = null;
                                        date = DateParser.parse(dateText);
                                        if (date != null) {
                                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date date = null;
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle) {
                                itemTitle = itemTitle + subtitle;
                                if (hasDate) {
                                    Date date = null;
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = null;
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    itemTitle = itemTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = itemTitle + ")";
                        }
                        itemTitle = itemTitle + " ";
                        itemTitle = itemTitle + audioItem.url;
                        shareText = itemTitle;
                        title = shareText;
                    }
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[]{title}));
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after each invalidation and recomputes visibility from scratch. Go-to-current shows
     * when the service holds this playlist on a different, valid track. The download items also
     * need allowDownload, and cancel here covers queued as well as active downloads.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentItem.setVisible(false);
            } else {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isActive && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
            }
        }
        if (allowDownload && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isStreamable = item != null && item.hasRemoteUrl() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(isStreamable && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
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

    /**
     * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind and 19 delete.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14:
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Download-and-play attaches a pending intent that replays this index; without a bound
            // cache service the same request is sent as a DOWNLOAD intent with AUTOPLAY true and
            // the pending intent as an extra.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentTrackIndex);
                    if (item2 != null) {
                        int requestCode = RequestCodes.nextCode();
                        String title = item2.title;
                        PendingIntent autoplayIntent = Podcast37895.createPlayPendingIntent(this, playlist, currentTrackIndex, title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Intent i = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                        i.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                        i.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(i);
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent i = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                    return true;
                }
                Intent i = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                i.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                startService(i);
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is refreshed from the
     * manager when one is loaded, and the display moves only when TRACK_INDEX is given.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist activePlaylist = Podcast37895_PlaylistManager.getLoadedPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showItem(trackIndex);
            }
        }
    }

    /**
     * The cache is asked to save while the reference is still held, then both connections are
     * unbound if bound or merely requested, and the flags reset so onStart binds again. Receivers
     * are unregistered, and the cached status and seek bar views are dropped so they are looked up
     * again.
     */
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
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

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saved under "Track" so onCreate can restore the shown index after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Entries are added only while the cache service is bound and a playlist is loaded, so the
     * menu holds just its header until then. Streamable items get download, cancel, stream, pause
     * and stop entries by cache and playback state; other items get play, pause and stop. Rewind
     * appears when the bar is past 0 and delete when the file is downloaded.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isStreamable = item != null && item.hasRemoteUrl() && !audioCacheService.isDownloaded(getCurrentFile());
            if (isStreamable) {
                if (allowDownload && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                String s = getCurrentFile();
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(s);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if (!(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED)) {
                        canStream = true;
                    }
                } else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
}
