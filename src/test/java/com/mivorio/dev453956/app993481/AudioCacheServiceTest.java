/*
 * Each test starts an HTTP server on a free local port whose paths stand for a redirected episode,
 * a slow episode that stalls after 2 MiB until the release latch opens, an HTML page and a missing
 * file. It then drives AudioCacheService through binding, start intents and direct calls. Every
 * local broadcast of the cache and the downloader is recorded in received, and the tests wait on
 * it through host.runUntil with a description and a time limit. tearDown unbinds and stops the
 * service, waits for the last save, opens the latch and stops the server.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache's jobs, driven as the screens drive them, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache file name used for selectCache and matched by the SAVED and LOADED waits.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String PREFIX = "com.mivorio.dev453956.app993481.";
    /**
     * 3,000,000 bytes, so the slow path can stop after its first 2,097,152 bytes with 902,848
     * still to send.
     */
    private static final byte[] BODY = new byte[3000000];

    static {
        // A repeating byte pattern, so a misplaced or missing chunk changes the bytes that
        // assertArrayEquals compares.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every recorded broadcast in order of arrival, searched by find, await and statuses.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Stays shut so /slow.mp3 stalls mid-body; counting it down lets the rest of the body go out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Set by bindCache and unbound in tearDown; it stays null in tests that never bind.
     */
    private ServiceConnection connection;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, exchange.getRequestURI().getPath());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache(CACHE, null); // a new process holds no cache in memory
        IntentFilter filter = new IntentFilter();
        // Only these eight actions reach recorder; broadcasts with any other action are not
        // recorded.
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PREFIX + action);
        }
        // Intents sent with CATEGORY_DEFAULT match this filter only because it lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one per process, and the next test runs in this one: the
        // receivers of this test and of its cache service go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (connection != null) {
            app.unbindService(connection);
        }
        app.stopService(new Intent(app, AudioCacheService.class));
        // Waits up to 10 s for AudioCacheSaver to stop, so no save from this test runs on into the
        // next.
        host.runUntil("the last save", 10000, () -> host.runningService(AudioCacheSaver.class) == null);
        // Releases a response still stalled on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange, String path) throws IOException {
        // A 302 to /media/episode.mp3 with no body, so a download of this path succeeds only by
        // following the redirect.
        if (path.equals("/episode.mp3")) {
            exchange.getResponseHeaders().add("Location", "/media/episode.mp3");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/media/episode.mp3") || path.equals("/slow.mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is always the full body, the slow path included, so the total is
            // known from the first byte.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            // The slow path sends 2,097,152 bytes and then waits; the normal path sends all
            // 3,000,000 at once.
            int first = path.equals("/slow.mp3") ? 2 * 1024 * 1024 : BODY.length;
            out.write(BODY, 0, first);
            out.flush();
            if (first < BODY.length) {
                try {
                    release.await(20, TimeUnit.SECONDS); // the slow episode waits for the test
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // After the release or the 20 s timeout, the remaining 902,848 bytes go out.
                out.write(BODY, first, BODY.length - first);
            }
        } else if (path.equals("/page.mp3")) {
            // An HTML body with status 200, so only the content type tells it apart from audio.
            byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else {
            // Any other path, such as /missing.mp3, gets a 404 with no body.
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** Starts and binds the cache service and selects the shared cache, as the screens' onStart does. */
    private AudioCacheService bindCache() {
        host.bindable(AudioCacheService.class);
        Intent intent = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(intent);
        final AudioCacheService[] bound = new AudioCacheService[1];
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds the service weakly; get() returns it while the service lives.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                bound[0].selectCache(CACHE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Waits until the connection has come and AudioCacheLoader no longer runs.
        host.runUntil("the cache service bound and its cache file read", 5000,
                () -> bound[0] != null && host.runningService(AudioCacheLoader.class) == null);
        return bound[0];
    }

    /**
     * Returns the first recorded intent with this action whose extra PREFIX + "extra." + extra
     * equals value, or null if there is none.
     */
    private Intent find(String action, String extra, String value) {
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + action) && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(final String action, final String extra, final String value) {
        // Polls for up to 20 s, then returns whatever find gives.
        host.runUntil(action + " for " + value, 20000, () -> find(action, extra, value) != null);
        return find(action, extra, value);
    }

    /**
     * Collects the status extras of every STATUS_CHANGE for url, in arrival order, for comparison
     * as a string.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                result.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return result;
    }

    @Test
    public void downloadPutsTheServedBytesIntoTheCache() throws IOException {
        AudioCacheService cache = bindCache();
        String url = base + "/episode.mp3";
        assertTrue(cache.downloadFile(url, false));
        // Starting a download puts the service in the foreground with a notification on the
        // audio_cache channel.
        assertEquals("audio_cache", shadowOf(cache).getLastForegroundNotification().getChannelId());
        assertFalse(shadowOf(cache).isForegroundStopped());

        await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url);
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isDownloaded(url));
        // Compared as a string: exactly these three changes for this url, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        Intent progress = find("FileDownloader.broadcast.PROGRESS", "FROM_URI", url);
        // The total in the progress broadcast is the full 3,000,000-byte Content-Length, even
        // though the requested URL answered with a redirect.
        assertEquals(BODY.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        File file = new File(cache.getFilePath(url));
        // Downloaded episodes land in the app's external Podcasts folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The foreground state ends once the download is complete.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.downloadFile(url, false)); // already in the cache: no download, no notification
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceDownloaded() {
        final String url = base + "/episode.mp3";
        final List<Boolean> fileThereWhenPlayed = new ArrayList<>();
        // When the play intent arrives, this receiver records whether the cache already lists the
        // file and the file exists on disk.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheService cache = host.service(AudioCacheService.class);
                fileThereWhenPlayed.add(cache.isDownloaded(url) && new File(cache.getFilePath(url)).exists());
            }
        }, new IntentFilter("test.PLAY"));
        // An immutable broadcast with request code 1; the service is expected to fire it once the
        // download is done.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(PREFIX + "extra.FROM_URI", url);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
        // Only a DOWNLOAD start intent with autoplay extras is sent; nothing binds to the service.
        app.startService(download);

        host.runUntil("the autoplay intent", 20000, () -> !fileThereWhenPlayed.isEmpty());
        // The intent fires exactly once, and the file is in place when it does.
        assertEquals("[true]", fileThereWhenPlayed.toString());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        AudioCacheService cache = bindCache();
        String url = base + "/slow.mp3";
        cache.downloadFile(url, false);
        // Waiting for a progress broadcast makes sure the partial file exists before the cancel.
        await("FileDownloader.broadcast.PROGRESS", "FROM_URI", url);
        final File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Cancels while the server is still stalled on the latch.
        cache.cancelDownload(url);
        await("FileDownloader.broadcast.CANCELLED", "FROM_URI", url);
        // Opening the latch lets the server finish writing its response.
        release.countDown();
        // Removal of the partial file can come after the CANCELLED broadcast, so the test polls
        // for it.
        host.runUntil("the partial file removed", 20000, () -> !file.exists());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isDownloaded(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledAfterAnotherCacheIsSelectedStillEnds() {
        AudioCacheService cache = bindCache();
        String url = base + "/slow.mp3";
        cache.downloadFile(url, false);
        await("FileDownloader.broadcast.PROGRESS", "FROM_URI", url);
        // Selects another cache while the download runs; the cancel below goes straight to
        // FileDownloader's ACTION_CANCEL_DOWNLOAD with no url.
        cache.selectCache("other_cache.dat");

        app.startService(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class));
        await("FileDownloader.broadcast.CANCELLED", "FROM_URI", url);
        release.countDown();
        // The download counts as over even though the cache that began it is no longer selected.
        assertFalse(cache.isDownloading(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesADownloadedEpisode() {
        AudioCacheService cache = bindCache();
        String url = base + "/episode.mp3";
        cache.downloadFile(url, false);
        await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url);
        String path = cache.getFilePath(url);

        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        app.startService(delete.putExtra(PREFIX + "extra.FROM_URI", url));
        Intent deleted = await("AudioCache.broadcast.DELETED", "FROM_URI", url);
        // DELETED carries the removed file's path in its TO_PATH extra.
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() {
        AudioCacheService cache = bindCache();
        String url = base + "/episode.mp3";
        // Sets a paused entry with progress 12345 directly, without running any download.
        cache.setProgressAndStatus(url, 12345, CacheStatus.PAUSED);
        AudioCacheService.requestSaveCache(app, cache);
        await("AudioCache.broadcast.SAVED", "FILENAME", CACHE);

        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        AudioCacheService.putCache(CACHE, null); // the process ends
        host.step();
        // Clearing received means the LOADED wait below can match only the new instance's load.
        received.clear();
        AudioCacheService restarted = bindCache();
        await("AudioCache.broadcast.LOADED", "FILENAME", CACHE);
        // A different instance, so the progress and status can only come from the saved file.
        assertNotSame(cache, restarted);
        assertEquals(12345, restarted.getProgress(url));
        assertEquals(CacheStatus.PAUSED, restarted.getStatus(url));
    }

    @Test
    public void htmlAnswerEndsInTheErrorBroadcast() {
        AudioCacheService cache = bindCache();
        String url = base + "/page.mp3";
        cache.downloadFile(url, false);
        Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", url);
        // The message reported when the server answers with text/html instead of audio.
        assertEquals("Unacceptable content-type.", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(url));
        // A rejected download leaves no file behind.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAnswerEndsInTheErrorBroadcast() {
        AudioCacheService cache = bindCache();
        String url = base + "/missing.mp3";
        cache.downloadFile(url, false);
        Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", url);
        // The 404 is reported together with its reason phrase.
        assertEquals("HTTP 404 Not Found", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }
}
