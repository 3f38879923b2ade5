/*
 * A PLAY is kept in pendingPlay and runs only once the cache service connection has settled and,
 * when it names a playlist, that playlist is held; onServiceConnected and handOver retry it.
 * setState is the one place a state change takes effect: it mirrors the state into the playlist,
 * starts or stops the foreground notification and the one-second position ticker, and broadcasts
 * STATE_CHANGED. The static instance lets the playlist manager's hooks post their playlist onto
 * this service's handler.
 */
package com.mivorio.dev453956.app993481;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service around MediaPlayer. A screen binds it (START, or the PLAY
 * intent), hands it a playlist with setPlaylist and sends PLAY with TRACK_INDEX; PAUSE, STOP,
 * PREVIOUS and NEXT act on that playlist. It tells the screens what it does through local
 * broadcasts, and keeps a notification with the playing title in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Preparing leaves the foreground notification as it is, so moving between tracks does not
     * drop it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev453956.app993481.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app993481.extra.";
    private static final String BROADCAST = "com.mivorio.dev453956.app993481.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A fixed id, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 37891;

    /** The running player, for the playlist manager's hooks, which come on its worker thread. */
    private static volatile AudioService instance;

    /** The kind of player the screens use: 2 for the podcast player. */
    public int playerType;
    /** The playlist index of the current track, -1 when there is none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean active;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it guards every read of position or duration
     * and the resume path in play.
     */
    private boolean prepared;
    /**
     * True when the current track comes from an http or https URL, not a download or asset.
     */
    private boolean streaming;
    /**
     * False for a stream until onBufferingUpdate reports 100 percent.
     */
    private boolean buffered;
    /**
     * In ms, applied by onPrepared only when above 0; -1 and 0 both start from the beginning.
     */
    private int pendingSeek = -1;
    /** A PLAY intent waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    /** Says which tracks are downloaded, and where. A PLAY waits while its connection is awaited. */
    private AudioCacheService cacheService;
    /**
     * Whether bindService succeeded, so onDestroy unbinds only then.
     */
    private boolean cacheBound;
    /**
     * True while the connection is awaited; startPendingPlay returns early meanwhile.
     */
    private boolean cacheConnecting;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Cleared before startPendingPlay so a waiting PLAY runs now; with a binder of another
            // type cacheService stays null and tracks play from their URLs.
            cacheConnecting = false;
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
            startPendingPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now cachedFile returns null, so tracks stream.
            cacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Ends the ticker once the state leaves Playing.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26; IMPORTANCE_LOW shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it isn't running.
        cacheBound = bindService(new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // When binding fails nothing is awaited, so a PLAY is not held forever.
        cacheConnecting = cacheBound;
        // Set last, so a hook finds the handler and broadcaster ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a hook arriving during teardown is ignored.
        instance = null;
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** The last screen has gone: the player is free for the next one, and ends if it is idle. */
    @Override
    public boolean onUnbind(Intent intent) {
        // A Stopped player ends here; a playing or paused one keeps running.
        active = false;
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no branch and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Keeps the previous type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            pendingPlay = intent;
            // Sent by a finished download after the app may have gone: the playlist is loaded first.
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when the named playlist is not already held; the result comes back
            // through playlistLoaded or playlistExpanded.
            if ((playlistId != null) && (loadIntent != null) && !isHolding(playlistId)) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the play and broadcasts ERROR.
                    pendingPlay = null;
                    fail(getString(R.string.no_track));
                }
            }
            // Runs now when nothing is awaited; otherwise it is retried later.
            startPendingPlay();
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing or Paused does nothing.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.playPrevious();
                // Seek -1: a prepared same track resumes where it stands, otherwise it starts from
                // the beginning.
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (getNextAction().equals(action)) {
            // When advance returns false, nothing changes.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // Not recreated after being killed; a new PLAY starts it again.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager when it has loaded a playlist. */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager when it has expanded a playlist. */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            // Posted, so the playlist is set on the handler's thread created in onCreate, not the
            // caller's worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist the pending PLAY names is taken, so a late load of another
                    // playlist does not replace the one held.
                    if ((service.pendingPlay != null)
                            && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        service.setPlaylist(playlist);
                        service.startPendingPlay();
                    }
                }
            });
        }
    }

    private boolean isHolding(String playlistId) {
        return (playlist != null) && playlistId.equals(playlist.id);
    }

    private void startPendingPlay() {
        Intent intent = pendingPlay;
        // Example: a PLAY that arrives before the cache service connects returns here and is run
        // by onServiceConnected.
        if ((intent == null) || cacheConnecting) {
            return;
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID plays from whatever playlist is held.
        if ((playlistId != null) && !isHolding(playlistId)) {
            return;
        }
        // Cleared before play, so a failing play is not repeated.
        pendingPlay = null;
        int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
        // Example: with no TRACK_INDEX and a current index of 3, track 3 plays; with no playlist
        // the index -1 becomes 0 and play fails with no_track.
        play(Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", index), 0), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
    }

    /** Plays the track at index from seekTo ms (-1: where a paused track stands, else the start). */
    private void play(int index, int seekTo) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        // Same index, same URL and prepared: the player resumes without reloading, from where it
        // was paused unless seekTo is 0 or more.
        if ((index == trackIndex) && item.isSameAs(currentItem) && prepared) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A new track always gets a fresh MediaPlayer; the old one is released first.
        releasePlayer();
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcast(changed);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "TITLE", getCurrentTitle()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        // The player holds a partial wake lock while playing, so playback goes on with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // A downloaded copy wins over the asset and the URL.
            String file = cachedFile(item);
            // A local path or file: URL plays as not streaming.
            streaming = (file == null) && !item.isAsset() && item.hasRemoteUrl();
            buffered = !streaming;
            if (file != null) {
                player.setDataSource(file);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "talks" and url "intro.mp3" give "talks/intro.mp3"; with no
                // folder, "intro.mp3".
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // MediaPlayer keeps its own duplicate of the descriptor, so it can be closed
                    // once setDataSource returns.
                    asset.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared starts playback, or onError reports the failure.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /** The downloaded copy of a track, or null. */
    private String cachedFile(AudioItem item) {
        // Without the cache service connected, every track plays from its URL or asset.
        if ((cacheService != null) && item.isDownloadable() && cacheService.isDownloaded(item.url)) {
            return cacheService.getFilePath(item.url);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the screens' position before the next track starts.
        broadcastPosition(0);
        if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            // End of the playlist: the player stops and the service ends.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, getCurrentTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Any report below 100 sets it back to false.
        buffered = (percent >= 100);
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends only once every screen has unbound as well.
        stopSelf();
    }

    /**
     * Unlike stopPlayback it does not call stopSelf; bound screens keep the service and can retry.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position reads return -1.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Removed on every change, so at most one tick is pending.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            // Called again on each resume, which refreshes the notification's title.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionTicker, 1000L);
        } else if (state != PlaybackState.Preparing) {
            // Paused and Stopped both leave the foreground and remove the notification.
            stopForeground(true);
        }
        Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", state.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // AudioItem.empty() when no track is set.
        changed.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast(changed);
    }

    /** Opens the track's screen when tapped. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(playlist.name)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without a screen class the notification opens nothing when tapped.
        if (playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("TRACK_INDEX", trackIndex);
            // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, updated with the
            // latest track index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition(int position) {
        Intent changed = new Intent(BROADCAST + "POSITION_CHANGED");
        // An empty string when there is no track.
        changed.putExtra(EXTRA + "FILE", getCurrentItem().url);
        changed.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Added to every broadcast, for receivers whose filters require the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that PLAY, PREVIOUS and NEXT play from; it takes the player's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
            // The current track keeps its place by URL, so a reordered or reloaded playlist still
            // finds it; -1 when nothing has played.
            trackIndex = (currentItem != null) ? playlist.indexOfUrl(currentItem.url) : -1;
        }
    }

    /** A screen holds the player for its playlist; it is let go when the last screen unbinds. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Just started: no screen holds the player and nothing plays. */
    public boolean isStarting() {
        return !active && (playbackState == PlaybackState.Stopped);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** The current track comes over the network, not from a downloaded or bundled file. */
    public boolean isStreaming() {
        // The streaming flag outlives a stop, hence the state check.
        return streaming && (playbackState != PlaybackState.Stopped);
    }

    /** The current track is prepared: its position and duration can be read. */
    public boolean isReady() {
        return prepared;
    }

    /** The current track is all there: a local file, or a stream buffered to the end. */
    public boolean isBuffered() {
        return buffered;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        // Guarded because MediaPlayer must be prepared before its position is read.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks now, or once the track is prepared. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // A later play() of a new track overwrites this with its own seek; a position of 0 is
            // not applied.
            pendingSeek = position;
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public String getCurrentTitle() {
        if ((currentItem == null) || (currentItem.title == null) || currentItem.title.isEmpty()) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
