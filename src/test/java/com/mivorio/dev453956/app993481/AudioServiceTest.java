/*
 * Drives AudioService under Robolectric the way the screens do: a bind with the START intent, a
 * handed-over playlist, then PLAY, PAUSE, NEXT, PREVIOUS and STOP intents sent through
 * startService. setUp makes the media player shadow report a 60000 ms duration for every source
 * and record each source in sources. It also registers a local receiver that sorts the service's
 * STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts into states, tracks and errors. Each test then
 * compares those lists, in order, against the sequence it expects. The service field is set by
 * bind's connection callback, or in the download test taken from the host once playback starts.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's jobs, driven by the intents and calls the screens make. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions, extra keys and broadcast names are each built as one of these prefixes plus a
     * suffix such as PLAY or TRACK_INDEX. The filter and the extras read in setUp only match if
     * the result equals the name the service uses.
     */
    private static final String ACTION = "com.mivorio.dev453956.app993481.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app993481.extra.";
    private static final String BROADCAST = "com.mivorio.dev453956.app993481.broadcast.";
    /**
     * These are the second and third tracks of playlist(), at indexes 1 and 2.
     */
    private static final String ONE = "http://127.0.0.1:8089/one.mp3";
    private static final String TWO = "http://127.0.0.1:8089/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver in broadcast order. The tests compare whole lists, so one extra or
     * missing broadcast fails them.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<Integer> tracks = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();
    /** What the players were given to play. */
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private AudioService service;

    @Before
    public void setUp() {
        // Descriptors differ each time one is opened, so a DataSource built from a descriptor is
        // keyed by its offset only. This lets a test build an equal source from its own fresh
        // descriptor of the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "file at " + offset);
        // MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay. The
        // repeat test idles 61 seconds to get past that duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(60000, 0);
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent filter with a category list still admits broadcasts with no category, and with
        // this line also those that carry the default one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the three actions in the filter arrive here, so anything that is neither a
                // state nor a track change is taken as an error. A track broadcast without an
                // index shows up as -1.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else if (intent.getAction().endsWith("TRACK_CHANGED")) {
                    tracks.add(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                } else {
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @Test
    public void playsPausesResumesStopsAndSteps() throws IOException {
        // ONE is marked persistent before the player binds. The test then expects ONE to be read
        // from cache.getFilePath(ONE) with isStreaming false, while TWO is streamed from its
        // address.
        AudioCacheService cache = host.bindable(AudioCacheService.class).service(AudioCacheService.class);
        cache.setPersistent(ONE, true);
        bind(playlist());
        play(0);
        host.runUntil("playing", 5000, () -> service.isPlaying());
        // The same folder playlist() expands, plus the first track's file name, so this is the
        // asset that track 0 played from.
        AssetFileDescriptor asset = app.getAssets().openFd("Podcast37891/podcast_playlist_1/silence.wav");
        assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), sources.get(0));
        asset.close();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // Silence is the title playlist() gives track 0.
        assertEquals("Silence", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        send("PAUSE");
        send("PLAY");
        send("NEXT");
        // The first NEXT moves to track 1 (ONE, cached); the second moves to track 2 (TWO, not
        // cached).
        assertFalse(service.isStreaming());
        send("NEXT");
        assertTrue(service.isStreaming());
        send("PREVIOUS");
        send("STOP");
        assertTrue(shadowOf(service).isForegroundStopped());
        // sources[0] is the asset; then come ONE from the cache for the first NEXT, TWO from its
        // address for the second NEXT, and ONE from the cache again for PREVIOUS.
        assertEquals(Arrays.asList(DataSource.toDataSource(cache.getFilePath(ONE)), DataSource.toDataSource(TWO),
                DataSource.toDataSource(cache.getFilePath(ONE))), sources.subList(1, 4));
        // Trace: play(0) gives Preparing and Playing, PAUSE gives Paused, PLAY gives Playing, then
        // each of NEXT, NEXT and PREVIOUS gives Preparing and Playing, and STOP gives Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        assertEquals(Arrays.asList(0, 1, 2, 1), tracks);
        // STOP leaves the index where PREVIOUS put it.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
    }

    @Test
    public void theLastTrackEndingStartsTheFirstUnderRepeatAll() {
        bind(playlist());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is the last of playlist()'s three. Idling 61 seconds passes its 60000 ms
        // duration so it completes, and ALL_TRACKS wraps to index 0, giving tracks [2, 0].
        play(2);
        host.runUntil("playing", 5000, () -> service.isPlaying());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        host.step();
        assertEquals(Arrays.asList(2, 0), tracks);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theDownloadAndPlayIntentLoadsThePlaylistFirst() throws Exception {
        Playlist playlist = playlist();
        new Playlist.PlaylistLoader(playlist).write(app, "Podcast37891_playlist.json");
        // With the in-memory playlist cleared, playlist.id has to come from the file written
        // above, through the PLAYLIST_LOAD_INTENT carried by the PLAY intent.
        Podcast37891_PlaylistManager.setCurrentPlaylist(null);
        // Built as Podcast37891.buildPlayPendingIntent builds it, and sent as AudioCacheService sends it.
        Intent intent = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast37891_PlaylistManager.getPrefix());
        intent.putExtra(EXTRA + "TITLE", "One");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2,
                Podcast37891_PlaylistManager.createLoadIntent(app, "Podcast37891_playlist.json"), 0));
        // Nothing binds here, so the service is only reachable through host.runningService once it
        // is up.
        PendingIntent.getService(app, 1, intent, 0).send();

        host.runUntil("playing", 5000, () -> (host.runningService(AudioService.class) != null)
                && host.runningService(AudioService.class).isPlaying());
        service = host.runningService(AudioService.class);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        // Track 1 is ONE. It is not cached in this test, so it is played from its address, and it
        // is the only source prepared.
        assertEquals(Arrays.asList(DataSource.toDataSource(ONE)), sources);
    }

    @Test
    public void aTrackThatCannotBePlayedIsAnError() {
        // Preparing TWO now throws. play(2) picks TWO, so one error broadcast is expected, built
        // from its title, and the service ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("no such host"));
        bind(playlist());
        play(2);
        host.runUntil("error", 5000, () -> !errors.isEmpty());
        assertEquals(Arrays.asList("Unable to play Two"), errors);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    /**
     * Three tracks in index order: the asset silence.wav, then ONE and TWO as remote tracks,
     * titled Silence, One and Two. The third array is empty for each track. The tests' indexes
     * rely on this order.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast37891/podcast_playlist_1", "Test");
        expander.path = "Podcast37891/podcast_playlist_1";
        return expander.expand(new String[] {"silence.wav", ONE, TWO}, new String[] {"Silence", "One", "Two"},
                new String[] {"", "", ""}, new String[] {"ASSET", "REMOTE", "REMOTE"}).build();
    }

    /** As a screen: binds with START, hands over its playlist and arms the player. */
    private void bind(Playlist playlist) {
        host.bindable(AudioService.class);
        app.bindService(new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder is a ServiceBinder whose serviceReference holds the running
                        // AudioService.
                        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // service is assigned only in the connection callback, so this step must come before the
        // calls below, or they would hit a null field.
        host.step();
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE 2 extra that every intent in these tests carries.
        service.playerType = 2;
        service.setActive(true);
    }

    private void play(int index) {
        // SEEK_TO 0 starts the track from its beginning. No step follows, so callers wait with
        // host.runUntil.
        app.startService(new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "SEEK_TO", 0));
    }

    private void send(String action) {
        // A bare action with no extras, followed by a step, so the next assertion sees its effect.
        app.startService(new Intent(ACTION + action, null, app, AudioService.class));
        host.step();
    }
}
