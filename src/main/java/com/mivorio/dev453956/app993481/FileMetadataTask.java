package com.mivorio.dev453956.app993481;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ID3v2 (2.3 or 2.4) tag at the head of an audio file in the background: a bundled asset,
 * given as its AssetFileDescriptor, or a file named by its URL or path. Only the tag is read, not the
 * audio after it. Each text frame (T...), comment (COMM) and lyrics (USLT) frame is told as "ID=text".
 */
public class FileMetadataTask extends AsyncTask<Object, Void, List<String>> {
    /** The text encodings of ID3v2, by their number. */
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final LocalAudioCallback callback;

    public FileMetadataTask(LocalAudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(Object... sources) {
        try {
            InputStream in;
            if (sources[0] instanceof AssetFileDescriptor) {
                in = ((AssetFileDescriptor) sources[0]).createInputStream();
            } else if (((String) sources[0]).startsWith("/")) {
                in = new FileInputStream((String) sources[0]);
            } else {
                URLConnection connection = new URL((String) sources[0]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            try {
                return readTags(new DataInputStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<String> tags) {
        callback.onTagsRead(tags);
    }

    /** The header is "ID3", the version, its revision, flags and the tag's size without the header. */
    private static List<String> readTags(DataInputStream in) throws IOException {
        List<String> tags = new ArrayList<String>();
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return tags;
        }
        byte[] tag = new byte[size(header, 6, true)];
        in.readFully(tag);
        int pos = 0;
        // An extended header is skipped: in 2.4 its size counts itself, in 2.3 it does not.
        if ((header[5] & 0x40) != 0) {
            pos = (version == 4) ? size(tag, 0, true) : size(tag, 0, false) + 4;
        }
        // Frames: a four-letter ID, the size (syncsafe from 2.4 on) and two flag bytes; padding ends them.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int start = pos + 10;
            int end = start + size(tag, pos + 4, version == 4);
            if (end <= start || end > tag.length) {
                break;
            }
            pos = end;
            int encoding = tag[start];
            if ((id.charAt(0) == 'T' || id.equals("COMM") || id.equals("USLT")) && encoding >= 0 && encoding < 4) {
                int text = start + 1;
                if (id.charAt(0) != 'T') {
                    // A language code and a short content description come before the text.
                    text = Math.min(endOf(tag, text + 3, end, encoding) + ((encoding == 1 || encoding == 2) ? 2 : 1), end);
                }
                tags.add(id + "=" + new String(tag, text, endOf(tag, text, end, encoding) - text, CHARSETS[encoding]));
            }
        }
        return tags;
    }

    /** A four-byte big-endian size; a syncsafe one holds 7 bits in each byte. */
    private static int size(byte[] bytes, int at, boolean syncsafe) {
        int shift = syncsafe ? 7 : 8;
        int size = 0;
        for (int i = at; i < at + 4; i++) {
            size = (size << shift) | (bytes[i] & (syncsafe ? 0x7f : 0xff));
        }
        return size;
    }

    /** Where the string at from ends: its terminator (one zero byte, or two for UTF-16), or end. */
    private static int endOf(byte[] tag, int from, int end, int encoding) {
        int width = (encoding == 1 || encoding == 2) ? 2 : 1;
        for (int i = from; i + width <= end; i += width) {
            if (tag[i] == 0 && tag[i + width - 1] == 0) {
                return i;
            }
        }
        return end;
    }
}
