package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist manager's jobs, started with the intents the main screen sends. The feed is served by
 * the test on 127.0.0.1:8089, the address R.array.Podcast37891_track_files names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM prefixes the manager's actions and broadcasts, and EXTRA prefixes its intent extras; the
     * two prefixes differ, since only PM includes the Podcast37891 segment.
     */
    private static final String PM = "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev453956.app993481.PlaylistManager.extra.";
    private static final String FILE = "Podcast37891_playlist.json";
    /**
     * A channel with two items: the first has a duration of 1:02:03, and the second has a CDATA
     * description and no duration. The handler serves it byte for byte as UTF-8.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Test cast</title><link>http://127.0.0.1:8089/</link><description>About it</description>"
            + "<itunes:author>Ann</itunes:author><itunes:image href=\"http://127.0.0.1:8089/art.png\"/>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8089/one.mp3\" length=\"1\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Two</title><description><![CDATA[<b>Second</b>]]></description><pubDate>Tue, 03 Mar 2020 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8089/two.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Collects every broadcast in the order it arrives; the assertions read it by position, first
     * or last.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Listens for each reply the manager can give, so that the size of received counts all of
        // them, and the cancel test depends on that count.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // A filter must contain every category an intent carries, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Stays null in tests that never call serve, such as the unreachable-feed test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void expandingFetchesTheFeedAndSavesThePlaylist() throws Exception {
        // Answers every request to /feed.xml with status 200 and the whole feed, with the body
        // length set in the headers.
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        expand();
        // With SAVE_AFTER_EXPANDING set, the save follows the expansion, so waiting for
        // PLAYLIST_SAVED also covers the expansion.
        host.runUntil("saved", 10000, arrived("PLAYLIST_SAVED"));

        // The expansion reports before the save, so PLAYLIST_EXPANDED is the first broadcast
        // received.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast37891_PlaylistManager.readStatus(app));
        Playlist playlist = Podcast37891_PlaylistManager.getCurrentPlaylist();
        // Three items: the two feed items plus the bundled silence.wav track, which stays last as
        // item 2.
        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(0);
        assertEquals("One", one.title);
        assertEquals("http://127.0.0.1:8089/one.mp3", one.url);
        assertEquals("Mon, 02 Mar 2020 10:00:00 +0000", one.dateText);
        // The duration 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, one.durationSeconds);
        assertEquals("Ann", one.artist);
        assertEquals("Test cast", one.album);
        // The CDATA wrapper is removed, and the markup inside is kept as literal text.
        assertEquals("<b>Second</b>", playlist.getItem(1).description);
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("silence.wav", playlist.getItem(2).url);
        assertEquals("Test cast", playlist.name);
        assertEquals("http://127.0.0.1:8089/art.png", playlist.artworkUrl);
        assertEquals("http://127.0.0.1:8089/", playlist.website);
        // What the screens and the player read survives the expansion.
        assertEquals("Podcast37891/podcast_playlist_1", playlist.id);
        assertEquals("Podcast37891/podcast_playlist_1", playlist.folder);
        assertEquals("com.mivorio.dev453956.app993481.Podcast37891_Episode", playlist.className);
        assertTrue(playlist.className.contains(playlist.classNameFragment));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The save writes the file named by the FILENAME extra into the app's files directory.
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadingGivesTheSavedPlaylistWhileFresh() throws Exception {
        // Builds a two-item playlist directly, with no feed: a REMOTE URL and the ASSET
        // silence.wav, with titles A and S.
        Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[] {"http://127.0.0.1/a.mp3", "silence.wav"}, new String[] {"A", "S"},
                new String[] {"a", "s"}, new String[] {"REMOTE", "ASSET"}).build();
        save(playlist);
        // 86400000 ms is one day; the playlist was saved just now, so it is fresh and the load
        // answers PLAYLIST_LOADED.
        Playlist loaded = load(FILE, 86400000L, "PLAYLIST_LOADED");
        assertTrue(loaded.matches(playlist));
        assertEquals("A", loaded.getItem(0).title);
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(1).source);

        // Saving again keeps the time the playlist was expanded, so an old one stays old.
        loaded.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        // Now two days old against a maximum age of one day, so the next load must refuse it as
        // STALE.
        save(loaded);
        load(FILE, 86400000L, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // A file that does not exist gives PLAYLIST_NOT_LOADED with the status NOT_FOUND, rather
        // than an error broadcast.
        load("missing.json", 86400000L, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancellingAnExpansionReportsOneError() throws Exception {
        // asked tells the test that the feed request reached the server; release lets the handler
        // finish.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.countDown();
                try {
                    // Holds the request open for up to 10 s, so the expansion is still in progress
                    // when the cancel arrives.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Closes the exchange without sending a response once it is released.
                exchange.close();
            }
        });
        try {
            expand();
            // The cancel is sent only after the request is known to be pending, so it stops the
            // expansion mid-fetch rather than before it starts.
            host.runUntil("feed requested", 10000, new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return asked.getCount() == 0;
                }
            });
            app.startService(new Intent(Podcast37891_PlaylistManager.ACTION_CANCEL, null, app, Podcast37891_PlaylistManager.class));
            host.runUntil("error", 5000, arrived("ERROR"));
        } finally {
            // Releases the handler even when a wait fails, so the server thread is not left
            // blocked when stopServer runs.
            release.countDown();
        }
        // Runs a little longer after the release, so that any late PLAYLIST_EXPANDED or second
        // ERROR would arrive and make the count of one fail.
        host.runFor(300);
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreachableFeedIsAnExpansionError() {
        expand();
        host.runUntil("error", 10000, arrived("ERROR"));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        // A failed expansion writes no playlist file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    private void serve(HttpHandler handler) throws IOException {
        // The port is fixed because the feed address comes from the app's resources; only
        // /feed.xml has a handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/feed.xml", handler);
        server.start();
    }

    /** As the main screen's expandPlaylist. */
    private void expand() {
        // Builds an empty playlist shell with the folder, modes and episode class, and makes it
        // current; the expansion fills this playlist, and the expansion test checks that these
        // fields survive.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast37891/podcast_playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37891_Episode";
        Podcast37891_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Podcast37891_PlaylistManager.ACTION_EXPAND, null, app, Podcast37891_PlaylistManager.class);
        // Passes resource ids, not the arrays themselves; the manager reads the track files,
        // titles, descriptions and types from these ids.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37891_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37891_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37891_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37891_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(intent);
    }

    /** As the main screen's savePlaylist. */
    private void save(Playlist playlist) {
        // The save writes whatever playlist is current, so the playlist is set before the intent
        // is sent.
        Podcast37891_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(new Intent(Podcast37891_PlaylistManager.ACTION_SAVE, null, app, Podcast37891_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        host.runUntil("saved", 5000, arrived("PLAYLIST_SAVED"));
    }

    /** As the main screen's loadPlaylist. */
    private Playlist load(String file, long maxAge, String answer) {
        // Cleared first, so a playlist returned here can only be the one this load set.
        Podcast37891_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent(Podcast37891_PlaylistManager.ACTION_LOAD, null, app, Podcast37891_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.runUntil(answer, 5000, arrived(answer));
        return Podcast37891_PlaylistManager.getCurrentPlaylist();
    }

    /** True once a broadcast has come since this call and the last one is this one. */
    private java.util.concurrent.Callable<Boolean> arrived(final String broadcast) {
        // The count is taken when arrived is called, so any broadcast received before that cannot
        // satisfy the condition.
        final int seen = received.size();
        return new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: a new broadcast must have come, and the newest one must
                // be the expected action; an earlier match further back in the list is ignored.
                return (received.size() > seen) && last().getAction().equals(PM + "broadcast." + broadcast);
            }
        };
    }

    private Intent last() {
        // Reads the most recent broadcast; it throws if nothing has been received yet.
        return received.get(received.size() - 1);
    }
}
