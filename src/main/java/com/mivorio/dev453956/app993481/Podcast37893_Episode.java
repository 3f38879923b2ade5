/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services: an audio service for play, pause and seek, and a cache service for
 * download status, saved positions and cached files. onStart loads the playlist, shows the track,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters them, so the service references are set only between the connection
 * callbacks and onStop. Broadcasts about playback state, position, download progress and cache
 * status are matched against the shown track's URL before they update the seek bar, status text,
 * play and pause buttons and menu items. Play chooses between a local or cached file, streaming,
 * or downloading first with an autoplay pending intent.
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

import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The shown track is identified by the pair playlist and trackIndex. Most checks compare that pair
 * with the audio service's playlist and trackIndex, and most broadcasts compare the shown item's
 * URL with the URL they carry.
 */
public class Podcast37893_Episode extends MivorioActivity {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static final MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; while false, no
     * download, cancel or delete entries are offered there.
     */
    private static boolean downloadsEnabled = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 until onCreate looks the podcast id up through AppUtils, keyed by the podcast class name.
     */
    int parentId = -1;
    /**
     * Stays null until onStart or onNewIntent reads it from the playlist manager, and may be
     * swapped for the service's own instance in onServiceConnected when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. It changes only in showTrack once an item exists at the index,
     * and it survives recreation under the "Track" key.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem goToTrackItem;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both flags.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private int toolbarColor;
    /**
     * STREAM until onStart reads the user's preference; the play button and the play context entry
     * use it, while the stream entry always passes STREAM.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created with no looper argument, so posted runnables run on the thread that built the
     * activity; it delays the status restore after a delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the control icons and texts; applyTint overwrites it, and keeps this starting
     * value only when the theme lookup yields 0.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Same pattern as the audio flags: requested is set at bindService, bound at
     * onServiceConnected, and both are cleared in onStop.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Views found lazily by the setters below. onStop nulls statusView and seekBar so they are
     * looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgressBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    /**
     * Looks the seek bar up on first use and caches it. Several callers call this only for its
     * side effect and then use the seekBar field directly, so it must run first.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * Lazy lookup like the other setters; if the layout has no such view, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows the bar only while progress is below max. For example, 40 of 100 leaves it visible,
     * while 100 of 100 hides it, so the final progress event removes it without a separate call.
     */
    private void setProgressBar(int progress, int max) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download bar regardless of its progress; used when a download ends, is cancelled
     * or fails, or when the shown track is not downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle track shows no label; every other status shows
     * its own label resolved against this context.
     */
    private void showStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing until the cache service is bound; the cache connection calls it again once the
     * service arrives.
     */
    private void refreshStatus(String fromUri) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(fromUri));
        }
    }

    /**
     * Writes free text such as buffering, progress or error messages over whatever label
     * showStatus put there.
     */
    private void showStatusMessage(String msg) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the surrounding buttons area at the opposite
     * action. While playing, a tap anywhere on the area pauses; otherwise it plays.
     */
    private void setPlaybackControls(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The value 0xffffffff is treated as a request to take the text colour from the toolbar theme.
     * Any other value is used as given. The result is stored in tintColor and applied to the play
     * and pause icons with SRC_IN and to the five text views.
     */
    @SuppressWarnings("SameParameterValue")
    private void applyTint(int color) {
        if (color == 0xffffffff) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, tintColor keeps its earlier value, so the
            // views are repainted with the previous colour.
            if (theme != 0) {
                int textColor = ThemeUtils.resolveColorRes(ThemeUtils.resolveThemeColor(this, theme));
                color = textColor;
                tintColor = textColor;
            }
        } else {
            tintColor = color;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Null and empty URIs never match. Without that, an empty URI would count as the current file
     * whenever no track is shown, because getCurrentFile returns "" then.
     */
    private boolean isCurrentFile(String fromUri) {
        return ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()));
    }

    /**
     * True when the service holds this playlist at the shown index, whatever its playback state,
     * so it is also true for a paused or stopped track that is still loaded. False while the
     * service is unbound.
     */
    private boolean isPlayingThisTrack() {
        return !(audioService == null || playlist == null)
                && (playlist.isSameAs(audioService.getPlaylist())
                    && (audioService.trackIndex == trackIndex));
    }

    /**
     * Compares only the playlist, so it is true when the service plays any episode of this
     * playlist, not just the shown one.
     */
    private boolean isPlaylistTrackPlaying() {
        return !(audioService == null || playlist == null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index rather than the service's; updateGoToTrackItem uses it
     * to tell whether the user is viewing the playing episode.
     */
    private boolean isAtPlaylistIndex() {
        return !(playlist == null)
                && (playlist.getCurrentIndex() == trackIndex);
    }


    /**
     * NONE doubles as the answer when the cache service is not bound.
     */
    private CacheStatus getCacheStatus(String fileName) {
        CacheStatus result = CacheStatus.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(fileName);
        }
        return result;
    }

    /**
     * A known cache status wins over the requested one. For example, a cached file that starts
     * playing shows DOWNLOADED rather than PLAYING, and only NONE falls back to the requested
     * value.
     */
    private CacheStatus resolveStatus(String fromUri, CacheStatus requested) {
        CacheStatus result = getCacheStatus(fromUri);
        if (result == CacheStatus.NONE) {
            result = requested;
        }
        return result;
    }

    /**
     * Only a positive saved position moves the seek bar; 0 leaves whatever it showed, so a fresh
     * track keeps its reset value.
     */
    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String time = TimeFormatter.formatTime(progress);
                    setCurrentTime(time);
                }
            }
        }
    }

    /**
     * Counts only DOWNLOADING; a QUEUED file returns false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        } else {
            return cacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        } else {
            CacheStatus status = cacheService.getStatus(fileName);
            return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Any status other than the four excluded ones, NONE included, allows a new download; without
     * a bound cache service the answer is false.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        } else {
            CacheStatus status = cacheService.getStatus(fileName);
            return status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING;
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex; callers
     * compare against it with equals.
     */
    private String getCurrentFile() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.url;
            }
        }
        return result;
    }

    /**
     * The seek bar's progress doubles as the resume position sent with every play intent; 0 when
     * the view is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The play intent is delivered through startService either way. When not yet bound, the same
     * intent is used to bind, and setupSeekBar then runs from onServiceConnected instead of here.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Does nothing unless the playlist holds trackIndex. Local or asset items play directly.
     * Remote non-live items play from the cache if downloaded, stream when mode is STREAM, and
     * otherwise download first if their status allows it. A remote item with no bound cache
     * service only gets an error toast.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hands this playlist and the player type value 2 to the bound service before the play
            // intent arrives, so the intent's track index refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                    // The seek position goes both into the intent and into the cache, so the cache
                    // keeps the same resume point the service was asked to start from.
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.url, position);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startPlayback(intent);
                } else if (!audioItem.source.isLiveStream() && audioItem.hasRemoteUrl()) {
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (cacheService.isDownloaded(audioItem.url)) {
                        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                        cacheService.setProgress(audioItem.url, position);
                        // STREAMING is chosen only when the service already holds this very file
                        // and reports streaming; otherwise the cached copy is labelled PLAYING.
                        showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startPlayback(intent);
                    } else if (mode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", position);
                        cacheService.setProgress(audioItem.url, position);
                        // The reverse of the cached case: PLAYING only if the service already
                        // buffered this file, otherwise STREAMING while data arrives.
                        showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isBuffered() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startPlayback(intent);
                    } else if (canDownload(audioItem.url)) {
                        // download first, the cache service starts playback when done
                        String fromUri = audioItem.url;
                        // An empty URL cannot be downloaded, so this branch then ends without a
                        // message.
                        if (fromUri != null && fromUri.length() > 0) {
                            if (StorageUtils.isStorageAvailable()) {
                                // Saving the position first means the playback started after the
                                // download resumes where the seek bar was.
                                cacheService.setProgress(audioItem.url, getSeekPosition());
                                // Autoplay is true here and false for the menu download, so this
                                // is the path that plays on completion, through the play intent.
                                if (!cacheService.startDownload(fromUri, false, true, Podcast37893.createPlayPendingIntent(
                                        this, playlist, trackIndex, audioItem.title, RequestCodes.nextCode()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist at the shown index. The cache status is set
     * to PAUSED before the pause intent is sent, so the label is already PAUSED when the state
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean playingTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && (audioService.trackIndex == trackIndex));
            if (playingTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent requestIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(requestIntent);
            }
        }
    }

    // The current time blinks while playback is paused.
    private void startBlink() {
        // blinkTimer is set by a field initializer, so it exists once the instance is constructed;
        // the check only guards the call.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forcing the view visible matters because the timer may stop during an invisible phase.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass handler, so the screen closes even if the base class
        // would handle back differently.
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the menu items so updateMenuItems can change their visibility later
     * without searching the menu again. Share is either pinned to the action bar with its icon or
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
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
        // Hands over to a base class overload with true after the items are cached.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The item is visible only while the service plays this playlist and the playlist's current
     * episode differs from the shown one. The menu is invalidated only when visibility actually
     * flips, to avoid rebuilding it on every event.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean isVisible = ((audioService != null) && (trackIndex != -1)
                    && (isPlaylistTrackPlaying())
                    && !isAtPlaylistIndex());
            if (wasVisible != isVisible) {
                goToTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps download, cancel and delete visibility in step with the cache. The local named error
     * is set whenever any visibility flips, and it triggers a single invalidate at the end. Cancel
     * here counts only DOWNLOADING, whereas onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateMenuItems() {
        boolean error = false;
        // Without a bound cache or a playlist, nothing can be downloaded or deleted, so all three
        // entries are hidden.
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                error = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                error = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                error = true;
            }
        } else {
            String fileName = getCurrentFile();
            boolean supportsDownload = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Offered only for items with a remote URL that are not yet cached; delete below
                // needs only a cached copy.
                supportsDownload = audioItem.hasRemoteUrl() && (!cacheService.isDownloaded(fileName));
            }
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = supportsDownload && canDownload(fileName);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    error = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = supportsDownload && isDownloading(fileName);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    error = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = cacheService.isDownloaded(getCurrentFile());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    error = true;
                }
            }
        }
        if (error) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * An index with no item changes nothing, not even trackIndex. Otherwise it fills the texts,
     * refreshes status and saved position, sets the seek range, updates menus and then syncs with
     * the service, in that order, so the sync sees the new index.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String titleText = audioItem.title;
                String albumText = audioItem.description;
                String dateText = "";
                String trackNumberText = "";
                // A parseable date becomes a relative span with minute resolution and abbreviated
                // units; an unparseable one is shown exactly as stored, and an empty one hides the
                // date view.
                if ((audioItem.dateText != null) && (audioItem.dateText.length() > 0)) {
                    String dateStr = audioItem.dateText;
                    Date trackDate = DateParser.parse(dateStr);
                    Date currentDate = new Date();
                    if (trackDate != null) {
                        long currentTime = currentDate.getTime();
                        long trackTime = trackDate.getTime();
                        dateText = DateUtils.getRelativeTimeSpanString(trackTime, currentTime,
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = dateStr; // use date string as is
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(titleText);
                }
                TextView trackNumberView = (TextView) findViewById(R.id.track_text);
                // The number is 1-based: index 0 in a 12-item playlist shows 1 and 12 through the
                // x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    int count = playlist.size();
                    trackNumberText = getString(R.string.x_of_y, (index + 1), count);
                    if (trackNumberView != null) {
                        trackNumberView.setText(trackNumberText);
                        trackNumberView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackNumberView != null) {
                        trackNumberView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || (dateText.length() <= 0)) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as is.
                    if (albumText == null) {
                        albumText = getString(R.string.no_description);
                    }
                    descriptionView.setText(albumText);
                }
                TextView artistView_heading = (TextView) findViewById(R.id.artist_heading);
                View artistView_line = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // artistText starts empty, so the else branch runs and hides the artist heading,
                // divider and text.
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistView_heading != null) {
                        artistView_heading.setVisibility(View.VISIBLE);
                    }
                    if (artistView_line != null) {
                        artistView_line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView_heading != null) {
                        artistView_heading.setVisibility(View.GONE);
                    }
                    if (artistView_line != null) {
                        artistView_line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                refreshStatus(audioItem.url);
                // The download bar stays up only for a track being downloaded, so switching tracks
                // does not leave another file's progress on screen.
                if (getCacheStatus(audioItem.url) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.url);
                // The seek bar works in milliseconds: 1800 seconds sets max to 1,800,000. With no
                // duration, the total time and max stay as they were.
                if (audioItem.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }
                updateGoToTrackItem();
                updateMenuItems();
                syncWithService();
                String subclassTitle = getActivityTitleForAnalytics();
                String trackDescription = "Podcast (" + AppUtils.getPodcastName(this, parentId) + ")";

            }
        }
    }

    /**
     * Mirrors the service's state onto this screen while bound. A paused service blinks the time
     * only if it is paused on this track; stopped resets the position; preparing shows buffering
     * for remote files that are not cached.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            setPlaybackControls(playing);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                if (!isPlayingThisTrack()) {
                    stopBlink();
                    return;
                }
                startBlink();
                showStatus(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.hasRemoteUrl()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.url)) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the service position once and, only while it is playing, posts itself again 1000 ms
     * later; a pause or stop therefore ends the loop, and setupSeekBar starts it again. Positions
     * of 0 or less show 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean thisTrackActive = false;
                        if (playlist != null) {
                            thisTrackActive = playlist.isSameAs(audioService.getPlaylist());
                        }
                        // Only the shown track moves the seek bar; when another episode plays, the
                        // loop keeps running without touching the view.
                        if (thisTrackActive) {
                            int index = audioService.trackIndex;
                            thisTrackActive = (index == trackIndex);
                        }
                        if (thisTrackActive) {
                            int currentPosition = audioService.getPosition();
                            if (currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                String positionText = TimeFormatter.formatTime(currentPosition);
                                setCurrentTime(positionText);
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
            }
        }
    };

    /**
     * Puts the seek bar at 0 and the time at 0:00; called on a stop of the shown track or when a
     * state change concerns another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Binds the SeekBar to the service's position when this track is loaded in the player,
     * otherwise to the position saved in the cache.
     */
    private void setupSeekBar() {
        // Always looks the view up again instead of using the cache, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean thisTrackActive = false;
                if (playlist != null) {
                    thisTrackActive = playlist.isSameAs(audioService.getPlaylist());
                }
                if (thisTrackActive) {
                    int index = audioService.trackIndex;
                    thisTrackActive = (index == trackIndex);
                }
                // Ready and holding this track means the service is the source of the position and
                // duration; otherwise the saved cache position is shown.
                boolean playing = audioService.isReady() && thisTrackActive;
                if (playing) {
                    // The service's duration replaces the milliseconds maximum derived from the
                    // item's duration in showTrack.
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String progressText = TimeFormatter.formatTime(progress);
                        setCurrentTime(progressText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration > 0) {
                        durationText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(durationText);
                    // Starts the once-per-second updater only while playing; a paused track just
                    // shows its current position.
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
                            String progressText = TimeFormatter.formatTime(progress);
                            setCurrentTime(progressText);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                        // don't change the total time
                    }
                }
                // Reacts only to user drags. A drag seeks the service only when it holds this
                // track, but it always updates the time text and saves the position to the cache,
                // so the next play starts from the dragged spot through getSeekPosition.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean thisTrackActive = false;
                                if (playlist != null) {
                                    thisTrackActive = playlist.isSameAs(audioService.getPlaylist());
                                }
                                if (thisTrackActive) {
                                    int index = audioService.trackIndex;
                                    thisTrackActive = (index == trackIndex);
                                }
                                if (thisTrackActive) {
                                    audioService.seekTo(progress);
                                }
                                String progressText = TimeFormatter.formatTime(progress);
                                setCurrentTime(progressText);
                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Recomputed after the listener is set; the buttons show pause only when the
                // service is actually playing this track, not merely ready.
                boolean thisTrackActive2 = false;
                if (playlist != null) {
                    thisTrackActive2 = playlist.isSameAs(audioService.getPlaylist());
                }
                if (thisTrackActive2) {
                    int index = audioService.trackIndex;
                    thisTrackActive2 = (index == trackIndex);
                }
                boolean playingNow = audioService.isPlaying() && thisTrackActive2;
                setPlaybackControls(playingNow);
            }
        }
    }

    /**
     * Receives cache service broadcasts and applies those that concern the shown track, updating
     * the status text, progress bar and menu entries. LOADED is matched by cache file name, and
     * every other action by the URI in its extras.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null) {
                    // These are the two cache names the cache connection selects and preloads, so
                    // the menu is refreshed once either has loaded.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast37893_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheStatus.DOWNLOADED);
                    // If this track is loaded in the service, its live position is stored along
                    // with DOWNLOADED; otherwise only the status changes and the saved position is
                    // kept.
                    if (cacheService != null && playlist != null) {
                        int progress = -1;
                        if (isPlayingThisTrack()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms, then the label is rebuilt from the
                    // service state if it is playing or paused, or from the cache status
                    // otherwise.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independently of the delayed status restore.
                    Toast.makeText(Podcast37893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");
                    if (statusName != null) {
                        // The status name must match a CacheStatus constant, because valueOf
                        // throws IllegalArgumentException on any other text.
                        CacheStatus newStatus = CacheStatus.valueOf(statusName);
                        showStatus(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error events for the shown track. Progress with a
     * known total shows an x of y message and moves the bar; with a total of 0, only the bytes so
     * far are shown and the bar is left as it was.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
                    String progressStr = "";
                    if (totalBytes > 0) {
                        progressStr = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progressStr);
                        // Both byte counts go through the same unit conversion, so the bar hides
                        // itself once the converted progress reaches the converted total.
                        setProgressBar(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        progressStr = TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progressStr);
                    }
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showStatus(CacheStatus.ERROR);
                    }
                    // An error also hides the bar, so a failed download does not leave partial
                    // progress visible.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37893_activity_title);
    }

    /**
     * Recomputes every entry each time the menu is prepared, which follows each
     * supportInvalidateOptionsMenu call. Go-to-track needs the playlist playing with a current
     * index that is set and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToTrackItem.setVisible(false);
            } else {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                boolean showMenuItem = (isPlaylistPlaying && playlistIndex != -1 && playlistIndex != trackIndex);
                goToTrackItem.setVisible(showMenuItem);
            }
        }

        // downloadsEnabled gates the cache entries here as well as the bound cache service and
        // playlist.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileName = getCurrentFile();
            boolean supportsDownload = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                supportsDownload = audioItem.hasRemoteUrl() && (!cacheService.isDownloaded(fileName));
            }
            if (downloadItem != null) {
                downloadItem.setVisible(supportsDownload && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is also offered for a QUEUED file here.
                cancelDownloadItem.setVisible(supportsDownload && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and preferences break out of the switch to reach startActivity at the end; every other
     * handled item returns true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.share:
                String name = "";
                // Without a playlist item, the window title is shared instead of the episode text.
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.dateText;
                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        // Builds a suffix such as title, then a bracket with artist, album and
                        // date separated by commas, then the URL. For example, title Ep 5 with
                        // album Show and no artist gives Ep 5 (Show, date) url. A date that does
                        // not parse is left out, so a date-only item can end with empty brackets.
                        if (haveArtist || haveAlbum || haveDate) {
                            if (haveArtist) {
                                name = name + " (" + artist;
                                if (haveAlbum) {
                                    name = name + ", " + album;
                                }
                                if (haveDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                name = name + " (" + album;
                                if (haveDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                name = name + " (";
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null) {
                                    name = name + DateUtils.formatDateTime(this, trackDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name = name + ")";
                        }
                        name = name + " ";
                        name = name + audioItem.url;
                        shareTitle = name;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                break;

            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        // Shows the playlist's current episode, the one the service is on, instead
                        // of the one the user was viewing.
                        showTrack(playlistIndex);
                    }
                }
                return true;

            // Rewinds only when the service plays this playlist. The saved position is zeroed for
            // the playlist's current item, which may differ from the shown track, and the seek bar
            // is reset only when it shows that same track.
            case R.id.rewind:
                if (isPlaylistTrackPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistTrackPlaying()) {
                    // Stop is sent only when the service plays this playlist, so another source
                    // keeps playing.
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // With the cache bound, the download goes through it directly; otherwise an intent
                // starts the service with AUTOPLAY false, so the download never starts playback.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancel needs the bound cache service; without it the item does nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    // Same fallback as download: the bound service when present, otherwise a
                    // DELETE intent naming the shown file.
                    cacheService.deleteDownload(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views registered in onCreate. Its
     * numeric ids 11 to 19 must match the cases in onContextItemSelected. Nothing is added until
     * both the cache service and the playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean supportsDownload = false;
            if (audioItem != null) {
                supportsDownload = audioItem.hasRemoteUrl() && (!cacheService.isDownloaded(getCurrentFile()));
            }
            // A remote, uncached track gets download, cancel, stream, pause and stop choices as
            // its status and playback allow; the plain play entry belongs to the other branches.
            if (supportsDownload) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentFile())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service, isPlayingThisTrack is false, so the condition short-circuits
                // and play is added without touching audioService.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar is past 0, even if the service is not on
            // this track; the handler then checks again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Streaming is offered unless the file is already streaming, downloading, cached, playing or
     * paused; without a bound cache service it is not offered.
     */
    private boolean canStream(String fileName) {
        if (cacheService == null) {
            return false;
        } else {
            CacheStatus status = cacheService.getStatus(fileName);
            return status != CacheStatus.STREAMING
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING
                    && status != CacheStatus.PAUSED;
        }
    }

    /**
     * Skips an id already in the menu, so a repeated call for the same id does not add a duplicate
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            item = menu.add(0, itemId, 0, titleId);
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The play button honours the preferred mode, which may start a download rather than
            // playback.
            playTrack(playbackMode);
            String subclassTitle = getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each tick flips the current time between visible and invisible; startBlink and stopBlink
     * drive the timer, and stopBlink restores visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles playlists when the audio service connects. An empty service receives this
     * playlist; a matching one is adopted so both sides share one instance; a different one is
     * replaced only when it is not preparing, playing or paused. Without an own playlist, the
     * screen adopts the service's playlist when its player type is 2 and its class names match
     * this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            // If the binder's reference yields no service, the connection is ignored and
            // serviceBound stays false.
            if (audioService == null) return;
            serviceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopt the service's playlist when it matches this activity's playlist.
                    boolean fromSameTopPlaylists = playlist.isSameAs(servicePlaylist);
                    if (fromSameTopPlaylists) {
                        playlist = servicePlaylist;
                    } else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                            || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                            || servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Leave the service's playlist intact if it's not the same and it's
                        // currently preparing, playing or paused.
                    }
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Resumes the blink after a reconnect when the service is paused on exactly
                    // this episode.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String playlistPackageName = servicePlaylist.className;
                    String playlistActivityName = servicePlaylist.classNameFragment;
                    String packageName = getClass().getName();
                    // Accepts an exact class name match or a class name containing the stored
                    // fragment, then shows the service's current episode.
                    if (packageName.equals(playlistPackageName) || packageName.contains(playlistActivityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Selects the audio cache and preloads the podcast cache when the cache service connects, then
     * refreshes the shown track's status and menus. The saved position is restored only when the
     * audio service is not on this track, because setupSeekBar already takes the position from the
     * service then.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.preloadCache("Podcast37893_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.url);
                        boolean restoreProgress = true;
                        if (audioService != null) {
                            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                            if (playlistPlaying) {
                                int index = audioService.trackIndex;
                                if (index == trackIndex) {
                                    restoreProgress = false;
                                }
                            }
                        }
                        if (restoreProgress) {
                            restoreProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Inflates the episode controls into the stub, wires the play and pause handlers and the
     * long-press menu, restores trackIndex from saved state, loads the banner and applies the
     * theme tint. The playlist is first loaded in onStart, which shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37893_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // The ViewStub framework treats -1 as no id, so setting it keeps the inflated layout's
            // own root id.
            controlsStub.setInflatedId(-1); // use layout's view id
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        if (parentId == -1) {
            parentId = AppUtils.getPodcastId(this, "com.mivorio.dev453956.app993481.Podcast37893");
        }

        if (savedInstanceState != null) {
            // A restored index is shown by onStart, which prefers a set trackIndex over the intent
            // extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast37893_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The value 0xffffffff makes applyTint take the text colour from the toolbar theme until
        // the toolbar swatch supplies one.
        applyTint(0xffffffff);
    }

    /**
     * Loads the playlist, shows the saved or requested track, reads the play mode, binds both
     * services and registers the receivers. Each registration is guarded by its field being null,
     * so a restart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast37893_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent requestIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            requestIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here with a START intent; it is started by the play
            // intents later.
            bindService(requestIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives the binding and can
            // finish downloads after this screen stops.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the caches are reselected because another screen may have
            // selected a different cache meanwhile.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.preloadCache("Podcast37893_cache.dat");
                }
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Before the services connect, audioService is null and this only looks up the seek bar;
        // onServiceConnected repeats the setup.
        setupSeekBar();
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
        // The saved index is read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, while cacheService may still be set.
        AudioCacheService.requestSaveCache(this, cacheService);
        // Either flag triggers unbinding, so a bind still pending at stop is released as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these view references makes getSeekBar and showStatus look them up again after
        // the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies audio service broadcasts. A state change counts as the shown track only when the
     * player type is 2, the playlist's current index equals trackIndex and the broadcast item
     * matches that index's item; otherwise the controls are reset to idle. Position changes update
     * the seek bar and cache for the shown file, and a track change shows the new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");
                boolean thisTrack = (playerType == 2)
                            && (playlist != null && currentItem != null
                                && (playlist.getCurrentIndex() == trackIndex)
                                    && (currentItem.isSameAs(playlist.getCurrentItem())));
                if (thisTrack) {
                    // The state name must match a PlaybackState constant, because valueOf throws
                    // IllegalArgumentException on any other text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    setPlaybackControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
                        updateGoToTrackItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showStatus(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.hasRemoteUrl()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.url)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    resetProgress();
                    setPlaybackControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String progressText = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(progressText);
                    }
                    if (cacheService != null) {
                        // Each position report is also saved to the cache, so leaving the screen
                        // keeps the latest resume point.
                        cacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field; the comparison uses the qualified field so
                // only a real change reloads the view.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast37893_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * A relaunch replaces the stored intent, adopts the manager's playlist when one exists and
     * shows the requested index; -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast37893_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * The toolbar primary colour paints the controls and header unless it is 0xffffffff. The text
     * colour goes to applyTint, where 0xffffffff again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the long-press entries. Stream and play break out to the shared ending; each other
     * case returns true itself. Download-and-play passes a pending intent built with a fresh
     * request code, so playback starts when the download ends.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int playId = RequestCodes.nextCode();
                        String trackTitle = audioItem.title;
                        PendingIntent playPendingIntent = Podcast37893.createPlayPendingIntent(this, playlist, trackIndex, trackTitle, playId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playPendingIntent);
                        } else {
                            // Without a bound cache, the same autoplay request travels as intent
                            // extras: the URI, AUTOPLAY true and the pending intent.
                            intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when no item exists at trackIndex, so nothing is downloaded.
                return true;
            case 12: // download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // stream
                // Stream forces STREAM whatever the preference, so a remote track plays without
                // downloading first.
                playTrack(PlayMode.STREAM);
                break;
            case 15: // play
                playTrack(playbackMode);
                break;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistTrackPlaying()) {
                    intent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                // Same rewind rule as the options menu: it zeroes the playlist's current item and
                // resets the seek bar only when it shows that track.
                if (isPlaylistTrackPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // The result of this call is not used; the case still reports the item as handled.
        getActivityTitleForAnalytics();
        return true;
    }

}
