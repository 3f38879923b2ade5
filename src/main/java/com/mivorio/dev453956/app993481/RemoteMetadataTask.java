package com.mivorio.dev453956.app993481;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's /7.html page, which holds one comma-separated
 * line: current listeners, stream status, peak, maximum, unique listeners, bitrate, song title.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    /** Told what a status page gave: its metadata, or the page's URL and an error code. */
    public interface DownloadListener {
        void onMetadataReceived(TrackMetadata metadata);

        void onMetadataError(String originalUrl, int errorCode);
    }

    public RemoteMetadataTask(TaskListener listener) {
        super(listener);
    }

    /** Tells the listener the metadata found; a lookup that fails gives TrackMetadata.empty(). */
    public RemoteMetadataTask(final DownloadListener listener) {
        super(new TaskListener() {
            @Override
            public void onFinished(TrackMetadata metadata) {
                listener.onMetadataReceived(metadata);
            }
        });
    }

    @Override
    protected TrackMetadata lookUp(String streamUrl) throws Exception {
        Uri stream = Uri.parse(streamUrl);
        URL statusUrl = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The status page is served to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        String body = page.toString().replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.totalListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
