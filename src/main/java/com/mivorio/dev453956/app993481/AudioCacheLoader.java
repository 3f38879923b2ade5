/*
 * Loading runs on the IntentService's worker thread, one intent after another; read is also called
 * directly by AudioCacheUpdater for a cache that isn't in memory.
 */
package com.mivorio.dev453956.app993481;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's files directory, publishes the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app993481.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays ERROR for a read or cast failure; only a missing file has its own answer.
        String result = "ERROR";
        try {
            // The map is published only when read returned it, so a failed load leaves what
            // AudioCacheService holds unchanged.
            AudioCacheService.putCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        // The result word ends the action, so a receiver registers for each answer it wants.
        Intent broadcast = new Intent("com.mivorio.dev453956.app993481.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // Echoed back (false when absent) so the receiver can act on its own request.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A missing file throws FileNotFoundException; a file holding another type throws
     * ClassCastException.
     */
    static AudioCacheMap read(Context context, String fileName)
            throws IOException, ClassNotFoundException {
        FileInputStream fileIn = context.openFileInput(fileName);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closing the file stream releases the file even when the ObjectInputStream
            // constructor fails on a bad header.
            fileIn.close();
        }
    }
}
