/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and type extras, openSound gives the sound's stream, store copies it into MediaStore and returns
 * the new entry's Uri, and that Uri becomes the type's default. An IOException or RuntimeException
 * from any of these steps, a missing item included, ends in the ERROR broadcast carrying the
 * exception's message.
 */
package com.mivorio.dev453956.app993481;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a playlist item's sound the default ringtone, notification or alarm sound (RINGTONE_TYPE 1,
 * 2 or 4, RingtoneManager's types). The sound is a bundled asset under AUDIO_FOLDER or the item's
 * downloaded file; it is copied to the shared folder of its type as a MediaStore entry, and set as
 * the default. Answers with the local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extras' names and of both answer actions; senders and receivers must use the
     * same strings.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app993481.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // store runs before setActualDefaultRingtoneUri, so a failed copy throws before the
            // default is touched and the previous default stays. The Uri it returns is never null,
            // because store throws whenever no output stream was opened.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, openSound(item, folder), type));
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // getMessage can be null for an exception built without a message, so the extra may be
            // null.
            broadcast(new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** The bundled asset, or the downloaded file. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset lies at the assets root under the item's url;
            // otherwise the path is "folder/url".
            return getAssets().open((folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
        }
        // Only the cache named audio_cache.dat is checked; a null cache and an item not yet
        // downloaded both fail the same way.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isDownloaded(item.url)) {
            throw new IOException(getString(R.string.unable_to_set_sound));
        }
        return new FileInputStream(cache.getFilePath(item.url));
    }

    /** Copies the sound into the shared folder of its type, as a MediaStore entry of that type. */
    private Uri store(AudioItem item, InputStream in, int type) throws IOException {
        // Alarms go to the alarms folder and notifications to the notifications folder; any other
        // type, ringtone included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the url's last path segment as its name, e.g. ".../show/ep1.mp3" gives
        // "ep1.mp3"; its extension drives the MIME guess, which is null for an unknown extension.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For type 1, 2 or 4 exactly one of these three flags is true, and the entry is never
        // marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out = null;
        try {
            // From Android 10 the entry is placed by RELATIVE_PATH and written through the
            // resolver; before that the file is written directly at the DATA path in the public
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri == null) ? null : resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // The folder is made when missing; if that fails, or the insert gives null, uri
                // stays null and no stream is opened.
                uri = (dir.isDirectory() || dir.mkdirs()) ? resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values) : null;
                out = (uri == null) ? null : new FileOutputStream(target);
            }
            // Covers a failed folder and a null insert alike; the finally block still closes the
            // sound stream.
            if (out == null) {
                throw new IOException(getString(R.string.unable_to_set_sound));
            }
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input stream is closed on success and on failure alike.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        // An intent with this category matches only receivers whose filter also lists
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
