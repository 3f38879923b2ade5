package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A podcast's tracks, in order, with the current one and the play modes. It is defined by four
 * parallel string arrays (files, titles, descriptions, track types): PlaylistExpander builds it
 * from them, turning each podcast feed entry into the feed's episodes, and PlaylistLoader keeps it
 * as JSON in the app's private files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: a feed is fetched again only when asked (Refresh, or a saved copy missing or stale). */
    public enum ExpandMode { MANUAL }

    /** Why the current track moves on: the user's next (MANUAL), or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random random = new Random();
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public String id;
    public String name;
    /** The folder under assets/ that holds the bundled tracks. */
    public String folder;
    /** The screen that shows one track, and the part of a class name that marks this podcast's screens. */
    public String className;
    public String classNameFragment;
    public String author;
    public String artworkUrl;
    public String description;
    public String website;
    /** The podcast's category and language, carried over when the playlist is expanded again. */
    public String category;
    public String language;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** When the tracks were expanded from their definition; saving the playlist keeps it. */
    long timestamp;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Whether the track types hold a podcast feed, which only an expansion in the background can turn
     * into tracks: the playlist built straight from the arrays then lacks the feed's episodes.
     */
    public static boolean isUpToDate(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if ((sourceOf(types[i]) == AudioItem.Source.PODCAST) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared. A playlist holds no shared state, so nothing is set up. */
    public static void prepare() {
    }

    static AudioItem.Source sourceOf(String type) {
        return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).url.equals(playlist.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and says whether there is one. A track that ended is played again
     * under ONE_TRACK; SHUFFLE picks any other track; in order, the end of the list wraps round only
     * under ALL_TRACKS.
     */
    public boolean advance(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1)) {
            next = (currentIndex < 0) ? random.nextInt(count) : (currentIndex + 1 + random.nextInt(count - 1)) % count;
        } else {
            next = currentIndex + 1;
            if (next >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before the current one; before the first, to the last under ALL_TRACKS. */
    public void playPrevious() {
        if (items.isEmpty()) {
            return;
        }
        int previous = currentIndex - 1;
        if (previous < 0) {
            previous = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = previous;
    }

    /**
     * Builds a playlist from the four arrays. setResources takes the entries that need no network (on
     * the UI thread); expand also fetches each podcast feed over HTTP and puts its episodes in place of
     * the entry (on a worker thread, and cancel() stops it from another).
     */
    public static class PlaylistExpander {
        /** The playlist's folder under assets/, and its id when none is given. */
        public String path;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;
        public String author;
        public String artworkUrl;
        public String description;
        public String website;
        public String category;
        public String language;

        private final String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        /** The playlist is named after the app, and its id is the path. */
        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source source = sourceOf(types[i]);
                if (source != AudioItem.Source.PODCAST) {
                    items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem.Source source = sourceOf(types[i]);
                    if (source == AudioItem.Source.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist((id != null) ? id : path, name, items);
            playlist.folder = path;
            playlist.className = episodeClassName;
            // The folder's first part names the podcast, and its screens' classes start with it.
            String fragment = (path != null) ? path : playlist.id;
            playlist.classNameFragment = (fragment != null) ? fragment.split("/")[0] : "";
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.website = website;
            playlist.category = category;
            playlist.language = language;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            feed.setConnectTimeout(30000);
            feed.setReadTimeout(60000);
            connection = feed;
            try {
                if (cancelled) {
                    return;
                }
                int code = feed.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + code);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(feed.getInputStream(), null);
                readChannel(parser);
            } finally {
                connection = null;
                feed.disconnect();
            }
        }

        /** An RSS channel: its author, image, description and link, and an item per enclosure. */
        private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            String channelTitle = null;
            boolean inImage = false;
            for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                // The platform's parser reads namespaces: iTunes tags are named by it here.
                String tag = ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        if (episode.url != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(tag)) {
                    episode = new AudioItem(AudioItem.Source.REMOTE, null, "", "");
                } else if ("enclosure".equals(tag) && (episode != null)) {
                    episode.url = parser.getAttributeValue(null, "url");
                } else if (episode != null) {
                    if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag) || ("itunes:summary".equals(tag) && episode.description.isEmpty())) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        episode.dateText = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.durationSeconds = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag)) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if ("itunes:image".equals(tag)) {
                    artworkUrl = parser.getAttributeValue(null, "href");
                } else if (inImage) {
                    if ("url".equals(tag)) {
                        artworkUrl = parser.nextText().trim();
                    }
                } else if ("title".equals(tag)) {
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    description = parser.nextText().trim();
                } else if ("link".equals(tag)) {
                    website = parser.nextText().trim();
                } else if ("itunes:author".equals(tag)) {
                    author = parser.nextText().trim();
                }
            }
            for (AudioItem item : episodes) {
                if (item.artist == null) {
                    item.artist = author;
                }
                item.album = channelTitle;
            }
            if (channelTitle != null) {
                name = channelTitle;
            }
            items.addAll(episodes);
        }

        /** itunes:duration: seconds, m:ss or h:mm:ss; 0 when it is none of these. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderMode { IDLE, READING, WRITING, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /** When the playlist read or written was expanded, in ms since 1970. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isReading() {
            return mode == LoaderMode.READING;
        }

        public boolean isWriting() {
            return mode == LoaderMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasError() {
            return error;
        }

        /** Reads the file and its timestamp; createPlaylist then makes the playlist from it. */
        public void read(Context context, String filename) throws IOException {
            if (!begin(LoaderMode.READING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; ((n = in.read(buffer)) > 0) && !isCancelled(); ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(filename + ": " + e.getMessage());
            } finally {
                end();
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray list = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                            track.getString("url"), track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.dateText = track.optString("dateText", null);
                    item.durationSeconds = track.optInt("durationSeconds");
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                result.classNameFragment = json.optString("classNameFragment", "");
                result.author = json.optString("author", null);
                result.artworkUrl = json.optString("artworkUrl", null);
                result.description = json.optString("description", null);
                result.website = json.optString("website", null);
                result.category = json.optString("category", null);
                result.language = json.optString("language", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                result.timestamp = timestamp;
                return result;
            } catch (JSONException e) {
                error = true;
                throw new IOException(e.getMessage());
            }
        }

        public void write(Context context, String filename) throws IOException {
            if (!begin(LoaderMode.WRITING)) {
                return;
            }
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("classNameFragment", playlist.classNameFragment);
                out.put("author", playlist.author);
                out.put("artworkUrl", playlist.artworkUrl);
                out.put("description", playlist.description);
                out.put("website", playlist.website);
                out.put("category", playlist.category);
                out.put("language", playlist.language);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("source", item.source.name());
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("dateText", item.dateText);
                    track.put("durationSeconds", item.durationSeconds);
                    list.put(track);
                }
                out.put("items", list);
                if (isCancelled()) {
                    return;
                }
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(filename + ": " + e.getMessage());
            } finally {
                end();
            }
        }

        private boolean begin(LoaderMode work) {
            if (isCancelled()) {
                return false;
            }
            mode = work;
            return true;
        }

        private void end() {
            if (!isCancelled()) {
                mode = LoaderMode.IDLE;
            }
        }
    }
}
