package com.mivorio.dev453956.app993481;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file (a podcast episode) or a live
 * stream. The URL is its key: the cache, the player and the screens find a track by it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The playlist's track types array names these constants; a PODCAST
     * entry is a feed that the playlist expander turns into its episodes (REMOTE items).
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public Source source;
    /** For an asset, the file name under the playlist's folder in assets/; otherwise a URL. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The publication date as the feed gives it. */
    public String dateText;
    public int durationSeconds;

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** The "no track" item: its empty URL is the same as no other track's. */
    public static AudioItem empty() {
        return new AudioItem(Source.REMOTE, "", "", "");
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return (other != null) && (url != null) && (url.length() > 0) && url.equals(other.url);
    }

    public boolean hasRemoteUrl() {
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file that can be downloaded into the cache; a live stream never ends, so it cannot. */
    public boolean isDownloadable() {
        return hasRemoteUrl() && !source.isLiveStream();
    }

    /** A file on the device, named by its path or a file: URL. */
    public boolean isLocal() {
        return (url != null) && (url.startsWith("/") || url.startsWith("file:"));
    }

    /** Bundled with the app, in assets/ under the playlist's folder. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(dateText);
        out.writeInt(durationSeconds);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.dateText = in.readString();
            item.durationSeconds = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
