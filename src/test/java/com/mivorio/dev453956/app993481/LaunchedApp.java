/*
 * Sets up the app for the screens' tests. The constructor resets static state, mounts storage,
 * makes every source report a 60000 ms duration, and registers both services with the host for
 * their START action, plus PLAY for the player. It also starts an HTTP server on a fixed local
 * port that answers /feed.xml with FEED and any other path with episode bytes. Tests call launch,
 * drive the screen through list, row, contextItem, click and startNext, wait with runUntil, and
 * finish with close, which stops the server and services and resets statics again. The volatile
 * fields are set by the test thread and read by the server's handler thread.
 */
package com.mivorio.dev453956.app993481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The app as the launcher starts it, for the screens' tests: the device has its storage mounted and
 * a player that plays any source for a minute; the services the screens bind to answer; the feed
 * that each screen's R.array.<screen>_track_files names is served on 127.0.0.1:8089 with two episodes, whose
 * files are served too; {@link #failFeed} and {@link #failDownloads} make them fail.
 */
final class LaunchedApp {
    /**
     * These are the enclosure addresses in FEED. Any path other than /feed.xml is answered with
     * EPISODE_BYTES, so they need no handler of their own.
     */
    static final String EPISODE_1 = "http://127.0.0.1:8089/episode_1.mp3";
    static final String EPISODE_2 = "http://127.0.0.1:8089/episode_2.mp3";
    /**
     * 300000 zero bytes, the same as the length each enclosure in FEED declares.
     */
    static final byte[] EPISODE_BYTES = new byte[300000];
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Test cast</title><itunes:author>Ann</itunes:author>"
            + "<item><title>Episode 1</title><description>The first</description><pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"" + EPISODE_1 + "\" length=\"300000\" type=\"audio/mpeg\"/><itunes:duration>1:30</itunes:duration></item>"
            + "<item><title>Episode 2</title><description>The second</description><pubDate>Tue, 03 Mar 2020 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"" + EPISODE_2 + "\" length=\"300000\" type=\"audio/mpeg\"/><itunes:duration>2:00</itunes:duration></item>"
            + "</channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host;
    /**
     * Each flag is read per request: failFeed fails only /feed.xml, and failDownloads fails every
     * other path.
     */
    volatile boolean failDownloads;
    volatile boolean failFeed;
    /** While set, an episode's file is served as 4 MiB, the second half once this counts down. */
    volatile CountDownLatch holdDownloads;
    /**
     * Counts requests for /feed.xml, including those that failFeed turns away.
     */
    volatile int feedRequests;
    private final HttpServer server;
    /**
     * The screen last started by launch; list, row and rowTitle read from it.
     */
    ActivityController<? extends Activity> controller;

    LaunchedApp() throws Exception {
        // Runs first, so statics left by earlier tests in this process are gone before anything
        // starts.
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Intents with these actions are answered by the host with the matching service.
        host = new ServiceHost()
                .bindable(AudioCacheService.class, "com.mivorio.dev453956.app993481.AudioCache.action.START")
                .bindable(AudioService.class, "com.mivorio.dev453956.app993481.audio.action.START",
                        "com.mivorio.dev453956.app993481.audio.action.PLAY");
        server = feedServer();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
                if (feed) {
                    feedRequests++;
                }
                // A 500 response with length -1 sends no body at all.
                if (feed ? failFeed : failDownloads) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                byte[] body = feed ? FEED.getBytes("UTF-8") : EPISODE_BYTES;
                exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
                // Read once into a local, so clearing or replacing the latch mid-request does not
                // change this response.
                CountDownLatch hold = holdDownloads;
                if (!feed && hold != null) {
                    // The response declares 2 × 2097152 = 4194304 bytes. The first half is written
                    // and flushed, then the handler blocks until the latch reaches zero and sends
                    // the rest. The client is left holding a partial episode meanwhile, and
                    // EPISODE_BYTES is not used on this path.
                    byte[] half = new byte[2097152];
                    exchange.sendResponseHeaders(200, 2 * half.length);
                    exchange.getResponseBody().write(half);
                    exchange.getResponseBody().flush();
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    exchange.getResponseBody().write(half);
                    exchange.close();
                    return;
                }
                // The declared length is the body's own, for example 300000 for an episode.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The feed's address is fixed: another run's server that holds it is waited for. */
    private static HttpServer feedServer() throws Exception {
        // Retries every 100 ms for up to 120000 ms while the port is taken, then rethrows the last
        // BindException.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Starts the launcher's activity, and waits until its list shows the playlist. */
    Podcast37891 launch() {
        return launch(Podcast37891.class);
    }

    /** Starts this podcast screen from its launcher entry, and waits until its list shows the playlist. */
    <T extends Activity> T launch(Class<T> screen) {
        // The same main action and launcher category the launcher uses. setup() takes the screen
        // through create, start and resume, and the wait then requires exactly 3 adapter items.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> started = Robolectric.buildActivity(screen, launcher).setup();
        controller = started;
        runUntil("the episode list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        return started.get();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** The row at this position, laid out. */
    View row(int position) {
        RecyclerView list = list();
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this the lookup below finds no holder. Here it is given an exact 480 × 4000 px size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of this group in the row's context menu, as a long press builds it; null if absent. */
    MenuItem contextItem(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Only the first item with the group is returned, even if the menu holds several.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The step lets the work the click sets off run before the caller checks its effect.
        host.step();
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Starts the activity the screen last asked to start, as the system would. */
    <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        // Takes the last recorded start. If none was recorded, or it names another class, an
        // AssertionError reports the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no start of " + cls.getSimpleName() + ": " + intent);
        }
        ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
        host.step();
        return started;
    }

    void runUntil(String what, Callable<Boolean> condition) {
        // Every wait here uses the same limit of 10000.
        host.runUntil(what, 10000, condition);
    }

    void close() throws Exception {
        // Counting down releases any handler still blocked in await, so it can finish before the
        // server stops without delay.
        if (holdDownloads != null) {
            holdDownloads.countDown();
        }
        server.stop(0);
        host.stopAll();
        // Resets statics again, so the next test in this process starts clean.
        newProcess();
    }

    /** The app's static state, as a new process starts it: earlier tests ran in this one. */
    private static void newProcess() throws Exception {
        // Dropping the broadcast manager's instance also drops every receiver that earlier tests
        // registered with it.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
        clear(AudioService.class, "instance");
        clear(Podcast37891_PlaylistManager.class, "currentPlaylist");
        clear(Podcast37892_PlaylistManager.class, "loadedPlaylist");
        clear(Podcast37893_PlaylistManager.class, "currentPlaylist");
        clear(Podcast37894_PlaylistManager.class, "sharedPlaylist");
        clear(Podcast37895_PlaylistManager.class, "loadedPlaylist");
        clear(Podcast_1584113486_db87d92871_PlaylistManager.class, "sharedPlaylist");
        clear(Podcast_1584113788_4df12e174d_PlaylistManager.class, "currentPlaylist");
    }

    private static void clear(Class<?> cls, String staticField) throws Exception {
        // Each name must exist as a declared field, or NoSuchFieldException stops the constructor.
        // Passing null as the object writes the static field.
        Field field = cls.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }
}
