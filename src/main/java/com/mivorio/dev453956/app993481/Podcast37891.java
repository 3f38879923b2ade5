/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting through separate services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers. The service connections, those receivers and a
 * background cache reconciliation task all update the shared fields playlist, audioService and
 * audioCacheService, then redraw the adapter. The playlist is either built directly from
 * string-array resources or loaded and expanded by Podcast37891_PlaylistManager, whose broadcasts
 * hand back a new Playlist that is merged with whatever the audio service already holds. onStop
 * saves the playlist, cancels the sync task, unbinds both services and unregisters the receivers,
 * so service-dependent paths test those fields for null before use.
 */
package com.mivorio.dev453956.app993481;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast37891
   extends MivorioActivity
   implements View.OnClickListener,
              PodcastAdapter.ItemClickListener,
              PodcastAdapter.OnItemContextMenuListener {

   /**
    * Contents of the track info dialog. applyTrackInfo fills them, onPrepareDialog renders them,
    * and onSaveInstanceState and onCreate carry them across recreation under the TrackInfo* keys.
    * trackInfoScrollY is the description scroll offset; showTrackInfo resets it to 0 for each new
    * dialog, and onSaveInstanceState captures it only while the dialog is showing.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Static, so it applies to every instance of this activity; buildContextMenu adds the download
    * and download-and-play entries only while it is true.
    */
   private static boolean downloadEnabled = true;
   /**
    * Gates both the share entry in buildContextMenu and the share branch of onContextItemSelected,
    * so turning it off removes the entry and also ignores a stale selection.
    */
   private boolean shareEnabled = true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private CacheManager dataSource;

   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
    * passing the "material" key.
    */
   private static MivorioActivity.NavigationChecker helper =
      new MivorioActivity.NavigationChecker();

   /**
    * Looked up lazily by setStatusText. playTrack and onStop set it to null, so the next status
    * update finds the view again in whatever layout is current.
    */
   private TextView trackTitleView;
   private String statusText;

   /**
    * Read by progressUpdater and by the POSITION_CHANGED branch of AudioServiceReceiver, which
    * both skip their updates while it is null. onStop clears it.
    */
   private SeekBar seekBar;
   /**
    * Looked up lazily by updateCurrentTime and toggled by blinkTimer, which does nothing while it
    * is null.
    */
   private TextView currentTimeView;

   //Used to distinguish between startActivityForResult requests for WRITE_SETTINGS permission
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * -1 means the icon has not been looked up yet. onCreate fills it once, and the share paths
    * pass it to AppUtils.getAppTitle when they fall back to the app title.
    */
   private int appIconResId = -1;
   /**
    * Updated by onToolbarSwatchReady only when a real dominant colour arrives; a value of -1
    * leaves the previous swatch in place.
    */
   private int toolbarSwatch;

   /**
    * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which list index a
    * set-as-sound request is for while the request passes through the explanation dialog, the
    * system permission prompt or the write-settings screen. -1 means nothing is pending. Each path
    * that finishes or abandons the request resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   /**
    * Item whose track info is being fetched. A non-null value tells onPrepareDialog for dialog 3
    * to start a fetch, and it is saved as "GettingTrackInfo" so a recreated activity still counts
    * the dialog as showing.
    */
   AudioItem pendingInfoItem;
   /**
    * When a live stream's URL equals this value, isHtmlChanged returns false and onPrepareDialog
    * shows empty metadata instead of starting a remote fetch. It is saved and restored under
    * "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * The metadata fetch in flight. The progress dialog's cancel listener and onDestroy cancel it,
    * and showTrackInfo clears it once a result arrives.
    */
   TrackInfoTask currentInfoTask;
   /**
    * True while the track info dialog should be on screen. The dialog's OK and cancel listeners
    * clear it. onCreate reads the saved value to decide how old a saved playlist may be when
    * loading it.
    */
   boolean showingTrackInfo;
   /**
    * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its views and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;

   /**
    * Refreshed from PodcastPreferences at every onStart.
    */
   private PlayMode streamMode = PlayMode.STREAM;

   /**
    * One shared short Toast for the repeat and shuffle messages, so a new message replaces the
    * text of the same toast instead of creating a new one each tap.
    */
   private Toast toast = null;

   /**
    * Playlist shown by the adapter. It is replaced by PlaylistManagerReceiver broadcasts, built
    * directly in onCreate, or swapped for the service's own instance in onServiceConnected when
    * the two are the same playlist.
    */
   private Playlist playlist;

   private int sentinelA = 0xDFFFFFFF;

   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * audioStarting is set when bindService is called and audioBound when the connection arrives.
    * Together they stop onStart and playTrack from binding a second time and tell onStop whether
    * unbindService must be called.
    */
   private AudioService audioService;
   private boolean audioBound = false;
   private boolean audioStarting = false;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Same pattern as the audio service fields: cacheStarting marks a bind in progress and
    * cacheBound a live connection, so onStart binds once per start and stop cycle and onStop
    * unbinds only after a bind.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound = false;
   private boolean cacheStarting = false;
   private AudioCacheServiceReceiver audioCacheReceiver;

   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Gate the set-as-ringtone, notification and alarm branches (groups 1, 2 and 3) of
    * onContextItemSelected; a group whose flag is false is ignored.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;

   private int sentinelB = 0xDFFFFFFF;

   private boolean shareVisible = true; //whether or not the share action button should be visible
   private boolean refreshVisible;          //whether the refresh progress should start once the refresh action exists
   private boolean refreshNeeded;           //whether or not the refresh action button is needed
   /**
    * Found in onCreateOptionsMenu only when refreshNeeded is true. showRefreshItem and
    * hideRefreshItem swap its action view between the progress layout and the normal icon.
    */
   private MenuItem refreshItem; //the refresh action, even if it is an overflow item

   private boolean blinkVisible = false; //current blink state of the time display

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it, such
    * as the dialog changes in showTrackInfo, run on the main thread whatever thread posts them.
    */
   private final Handler handler = new Handler();

   /**
    * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
    * recreated for a configuration change, and reset to false in onPause.
    */
   private boolean changingConfiguration;

   /**
    * Display rotation recorded in onCreate; -1 until a display is found.
    */
   private int displayRotation = -1;

   /**
    * Result of Playlist.isUpToDate. When true the playlist goes through
    * Podcast37891_PlaylistManager files: onCreate loads it, onStop saves it and onRestart reloads
    * or re-expands it. It is saved in the instance state.
    */
   private boolean playlistExpandable;

   /**
    * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none, and
    * autoPlayPending asks for track 0 when no specific track is set. Whichever of
    * onServiceConnected and refreshAdapter first sees both a playlist and a service consumes them,
    * resetting them so playback starts once.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   /**
    * A LocalBroadcastManager, so the receivers registered in onStart only get broadcasts sent
    * inside this process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * The most recently started cache reconciliation task; onStop cancels it before unbinding the
    * cache service.
    */
   private CacheSyncTask cacheSyncTask;

   // Toggles the visibility of the current time display.
   private BlinkTimer blinkTimer =
      new BlinkTimer(
         new Runnable() {
            // Each run applies the current flag and then flips it. Starting from false the first
            // tick hides the time, flips the flag to true, and the next tick shows the time again,
            // so the display blinks.
            @Override
            public void run() {
               if (currentTimeView != null) {
                  if (blinkVisible) {
                     currentTimeView.setVisibility(View.VISIBLE);
                  } else {
                     currentTimeView.setVisibility(View.INVISIBLE);
                  }
                  blinkVisible = !blinkVisible;
               }
            }
         });

   // Updates the seek bar and time display once a second while playing.
   private Runnable progressUpdater =
      new Runnable() {
         // A position of -1 means the service has no position, so the bar is set to that value and
         // the text reads "0:00". The runnable reposts itself on the seek bar every 1000 ms only
         // while the service reports playing, so the loop ends by itself on pause or stop, or when
         // the seek bar or service is gone.
         @Override
         public void run() {
            if (audioService != null) {
               if (seekBar != null) {
                  int position =
                     audioService.getPosition();
                  if (position != -1) {
                     seekBar.setProgress(position);
                     updateCurrentTime(TimeFormatter.formatTime(position));
                  } else {
                     seekBar.setProgress(position);
                     updateCurrentTime("0:00");
                  }
                  if (audioService.isPlaying()) {
                     seekBar.postDelayed(Podcast37891.this.progressUpdater, 1000L);
                  }
               }
            }
         }
      };

   /**
    * Wraps buildPlayIntent in a PendingIntent that starts AudioService. Callers pass a fresh
    * request code, because PendingIntents that differ only in extras would otherwise match the
    * same existing one and the second track's extras would be lost. Download-and-play hands the
    * result to the cache service to start playback later.
    */
   static PendingIntent buildPlayPendingIntent(
      Context contextA,
      Playlist playlistParam,
      int trackIndex,
      String title,
      int requestCode) {
      PendingIntent result = null;
      result =
         PendingIntent.getService(
            contextA,
            requestCode,
            buildPlayIntent(contextA, playlistParam, trackIndex, title),
            0);
      return result;
   }

   /**
    * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
    * playlist id when a playlist is given, the playlist manager prefix, the title only when it is
    * non-empty, and a nested PendingIntent that starts the playlist manager loading
    * "Podcast37891_playlist.json".
    */
   private static Intent buildPlayIntent(
      Context contextA,
      Playlist playlistParam,
      int trackIndex,
      String title) {
      Intent intent = null;
      intent =
         new Intent(
            "com.mivorio.dev453956.app993481.audio.action.PLAY",
            null,
            contextA,
            AudioService.class);
      intent.putExtra(
         "com.mivorio.dev453956.app993481.extra.TRACK_INDEX",
         trackIndex);
      intent.putExtra(
         "com.mivorio.dev453956.app993481.extra.PLAYER_TYPE",
         2);
      if (playlistParam != null) {
         intent.putExtra(
            "com.mivorio.dev453956.app993481.extra.PLAYLIST_ID",
            playlistParam.id);
      }
      intent.putExtra(
         "com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX",
         Podcast37891_PlaylistManager.getPrefix());
      if ((title != null) && (!title.isEmpty())) {
         intent.putExtra(
            "com.mivorio.dev453956.app993481.extra.TITLE",
            title);
      }
      // The load intent names the same file that savePlaylist and loadPlaylist use, so it refers
      // to the playlist this activity saves.
      Intent loadIntent =
         Podcast37891_PlaylistManager.createLoadIntent(contextA, "Podcast37891_playlist.json");
      // A separate request code keeps this nested PendingIntent distinct from the play
      // PendingIntent built from the outer intent.
      int loadRequestCode =
         RequestCodes.nextCode();
      intent.putExtra(
         "com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT",

            PendingIntent.getService(
               contextA,
               loadRequestCode,
               loadIntent,
               0));


      return intent;
   }

   /**
    * Builds share text for an item. With a title the result is the title, a parenthesised part,
    * then a space and the URL. For example title "Ep 1", artist "Ann", no album and a parseable
    * date give "Ep 1 (Ann, <short date>) <url>". Without a title only the URL is used, and a null
    * item leaves an empty string. Whatever is built is then placed into the listening_to string.
    */
   private String describeTrack(AudioItem item) {
      String result = "";
      if (item != null) {
         String title =
            item.title;
         if ((title != null) && (title.length() > 0)) {
            result = title;
            String artist =
               item.artist;
            String album =
               item.album;
            String date =
               item.dateText;
            boolean hasArtist =
               ((artist != null) && (artist.length() > 0));
            boolean hasAlbum =
               ((album != null) && (album.length() > 0));
            // A date that does not parse is left out.
            boolean hasDate =
               ((date != null) && (date.length() > 0) && (DateParser.parse(date) != null));
            // The parenthesised part appears only when at least one of artist, album or date is
            // present, and its pieces keep the order artist, album, date, joined by ", ".
            if ((hasArtist) ||
                (hasAlbum) ||
                (hasDate)) {
               result += " (";
               if (hasArtist) {
                  result += artist;
                  if (hasAlbum) {
                     result += ", " + album;
                  }
                  if (hasDate) {
                     Date yearDate =
                        DateParser.parse(date);
                     result +=
                        ", " + DateUtils.formatDateTime(
                           this,
                           yearDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE |
                           DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasAlbum) {
                  result +=
                     album;
                  if (hasDate) {
                     Date yearDate =
                        DateParser.parse(date);
                     result +=
                        ", " + DateUtils.formatDateTime(
                           this,
                           yearDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE |
                           DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else {
                  if (hasDate) {
                     Date yearDate =
                        DateParser.parse(date);
                     result +=
                        DateUtils.formatDateTime(
                           this,
                           yearDate.getTime(),
                           DateUtils.FORMAT_SHOW_DATE |
                           DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               result +=
                  ")";
            }
            // Separates the title part from the URL that follows.
            if (result.length() > 0) {
               result +=
                  " ";
            }
            result +=
               item.url;
         } else {
            String url =
               item.url;
            if ((url != null) && (url.length() > 0)) {
               result = item.url;
            }
         }
      }
      // Applied even when result is empty, so callers always receive the formatted listening_to
      // string.
      result = getString(R.string.listening_to, result);
      return result;
   }

   /**
    * Stores the request, then checks the external storage write permission. Without it, either an
    * explanation dialog is shown first or the system prompt is shown directly, and the answer
    * arrives in onRequestPermissionsResult under the same request code. With it, setAsSound runs
    * at once. Request codes other than 1, 2 and 3 only clear the pending state.
    */
   private void setRingtoneWithPermission(int requestCode, int itemIndex) {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(
            this,
            "android.permission.WRITE_EXTERNAL_STORAGE"
         ) != PackageManager.PERMISSION_GRANTED) {
         // True when the user has already refused once without asking not to be asked again, which
         // is when the system expects an explanation before asking again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Explain to the user why the permission is needed.
            String message =
               getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener =
               new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Uses the stored pendingRequestCode, which equals the requestCode
                           // saved on entry, so onRequestPermissionsResult can map the answer back
                           // to a sound type.
                           ActivityCompat.requestPermissions(
                              Podcast37891.this,
                              new String[]{
                                 "android.permission.WRITE_EXTERNAL_STORAGE"
                              },
                              pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // The negative button and any other button both abandon the request.
                        default:
                           pendingRequestCode = -1;
                           pendingItemIndex = -1;
                           break;
                     }
                  }
               };
            // Back press or an outside tap dismisses the dialog and is treated the same as Cancel.
            DialogInterface.OnCancelListener onCancelListener =
               new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                  }
               };
            showPermissionDialog(
               message,
               onClickListener,
               onCancelListener);
         } else {
            ActivityCompat.requestPermissions(
               this,
               new String[]{
                  "android.permission.WRITE_EXTERNAL_STORAGE"
               },
               requestCode);
         }
      } else {
         // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
         switch (pendingRequestCode) {
            case 1:
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         // Cleared after dispatch so a later permission result cannot reuse the same item.
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing how old the file
    * may be. onCreate passes 0 when track info was showing and one day (1000 × 60 × 60 × 24 =
    * 86,400,000 ms) otherwise; onRestart passes one day. PlaylistManagerReceiver handles the
    * PLAYLIST_LOADED broadcast by adopting the playlist and PLAYLIST_NOT_LOADED by calling
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent intent = new Intent(
         "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.LOAD",
         null,
         this,
         Podcast37891_PlaylistManager.class);

      intent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
         "Podcast37891_playlist.json");
      intent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillisecs);

      ComponentName result =
         startService(intent);
   }

   /**
    * Called from a fetch task's listener. The task and item are cleared first so cancelling or
    * saving state no longer refers to the finished fetch. The dialog work is posted to the
    * main-thread handler: the progress dialog is removed, the fields are filled, and
    * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the views only
    * while that flag is true.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      currentInfoTask = null;
      pendingInfoItem = null;
      if (handler != null) {
         Runnable runnable = new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               applyTrackInfo(item, metadata);
               trackInfoScrollY =
                  0;
               showingTrackInfo =
                  true;
               showDialog(2);
               isHtmlChanged(item.url);
            }
         };
         handler.post(runnable);
      }
   }

   /**
    * Applies the mode to the service and to the local playlist, stores its name under
    * "REPEAT_MODE" with a synchronous commit, and shows the message only when it is non-empty. The
    * options menu passes null to change the mode silently, and the repeat button passes a message.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode =
            mode;
      }
      SharedPreferences prefs =
         getSharedPreferences(
            "com.mivorio.dev453956.app993481.SoundBoardActivity",
            MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor =
            prefs.edit();
         if (editor != null) {
            editor.putString(
               "REPEAT_MODE",
               mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * With real metadata the title becomes the item title, two line separators and the stream
    * title, and the stream section gets five lines: online status, current and total listeners,
    * peak, maximum and bitrate. Metadata that is null or the TrackMetadata.empty() object
    * (compared by reference) yields only the item title. Artist, album and year are always
    * cleared, so those sections are hidden when the dialog is shown.
    */
   private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
      trackInfoTitle =
         "";
      trackInfoShoutcast =
         "";
      if ((metadata != null) &&
          (metadata != TrackMetadata.empty())) {
         String newLine =
            System.getProperty("line.separator");
         if (metadata.getTitle().length() > 0) {
            trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
         } else {
            trackInfoTitle = item.title;
         }
         trackInfoShoutcast =
            getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
            newLine +
            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) +
            newLine +
            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
            newLine +
            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
            newLine +
            getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         trackInfoTitle =
            item.title;
      }
      trackInfoArtist =
         "";
      trackInfoAlbum =
         "";
      trackInfoYear =
         "";
      trackInfoDescription =
         item.description;
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument. A cancel
    * by back press goes to the separate cancel listener.
    */
   private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * Returns false for a null URL or for the URL stored in lastBadHtml, so those live streams skip
    * the remote fetch and show empty metadata.
    */
   private boolean isHtmlChanged(String url) {
      return (url != null) && (!url.equals(lastBadHtml));
   }

   /**
    * A file counts as present only when the service is bound, the name is non-empty and the path
    * the service builds from it exists on disk.
    */
   private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
      return ((audioCacheService != null) &&
              (fileName != null) &&
              (fileName.length() > 0) &&
              (new File(audioCacheService.getFilePath(fileName))).exists());
   }

   /**
    * From API 23 writing system settings needs Settings.System.canWrite. Earlier releases grant it
    * with the app, so the check passes.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * A missing TelephonyManager counts as phone capable, so only a device that reports
    * PHONE_TYPE_NONE blocks setting a ringtone.
    */
   private boolean hasPhoneService() {
      final TelephonyManager telephonyManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null) ||
         (telephonyManager.getPhoneType() !=
          TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Starts a new reconciliation task on each call. Both service connections and the cache LOADED
    * broadcast call it; the field keeps the newest task for onStop to cancel.
    */
   private void startCacheSync() {
      cacheSyncTask =
         new CacheSyncTask();
      if (cacheSyncTask != null) {
         cacheSyncTask.execute();
      }
   }

   /**
    * Shows an explanation; on OK opens the system screen that lets this package write settings,
    * using WRITE_SETTINGS_REQUEST as the request code. onActivityResult re-checks canWriteSettings
    * and continues with setRingtoneWithPermission using the stored request and index. Cancel or
    * back clears the pending request.
    */
   private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      String message =
         getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onClickListener =
         new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                     startActivityForResult(
                        intent,
                        WRITE_SETTINGS_REQUEST);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
               }
            }
         };
      DialogInterface.OnCancelListener onCancelListener =
         new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
         };
      showPermissionDialog(
         message,
         onClickListener,
         onCancelListener);
   }

   /**
    * Hands newPlaylist to the service while keeping the service's track and state. If the service
    * plays a playlist that neither matches the current playlist nor is the same as newPlaylist,
    * the method returns and the service keeps its own list. Otherwise the service's playback state
    * is copied into newPlaylist before it is set. A null service playlist skips that step and
    * newPlaylist is set directly.
    */
   private void syncPlaylist(Playlist newPlaylist) {
      if ((audioService != null) &&
          (newPlaylist != null)) {
//Carry the service's current track and playback state over to the new playlist.
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.prepare();
            if (!audioPlaylist.matches(playlist)) {
               // When the service's index no longer points at its current item, the item is
               // searched in newPlaylist, first by item and then by URL. For example, index 3 with
               // the playing episode now at position 5 gives setCurrentIndex(5). An index of -1 or
               // one out of range leaves newPlaylist's own index unchanged.
               if (audioPlaylist.isSameAs(newPlaylist)) {
                  int currentIndex =
                     audioPlaylist.getCurrentIndex();
                  if ((currentIndex == -1) ||
                      (!AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                     AudioItem audioTrack =
                        audioService.getCurrentItem();
                     currentIndex = -1;
                     if (audioTrack != null) {
                        currentIndex = newPlaylist.indexOf(audioTrack);
                        if (currentIndex == -1) {
                           currentIndex = newPlaylist.indexOfUrl(audioTrack.url);
                        }
                     }
                  }
                  if (newPlaylist.isValidIndex(currentIndex)) {
                     newPlaylist.setCurrentIndex(currentIndex);
                  }
               } else {
                  return;
               }
            }
            newPlaylist.playbackState =
               audioService.getPlaybackState();
         }
         // Reached whenever both values are non-null and the early return was not taken, so the
         // service ends up holding newPlaylist with player type 2.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType =
            2;
      }
   }

   /**
    * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
    * again.
    */
   private void setStatusText(String status) {
      statusText =
         status;
      if (trackTitleView == null) {
         trackTitleView =
            (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(status);
      }
   }

/**
 * Start playback of the indicated track in the current playlist.
 *
 * @param trackIndex
 * Index of track to play.
 */
   private void playTrack(int trackIndex) {
      // The selection moves even when no service is bound, so the list reflects the choice. The
      // item is taken from the adapter, which is assumed to be a PodcastAdapter.
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      PodcastAdapter adapter =
         (PodcastAdapter) recyclerView.getAdapter();
      AudioItem item =
         null;
      if (adapter != null) {
         item =
            (AudioItem) adapter.getItem(trackIndex);
      }
      if ((item != null) &&
          (audioService != null)) {
         // The playlist is handed over before the PLAY intent is sent, so its TRACK_INDEX refers
         // to this playlist.
         audioService.setPlaylist(playlist);
         audioService.playerType =
            2;
         audioService.setActive(true);
         Intent intent =
            new Intent(
               audioService.getPlayAction(),
               null,
               this,
               audioService.getClass());
         intent.putExtra(
            "com.mivorio.dev453956.app993481.extra.TRACK_INDEX",
            trackIndex);
         // A saved cache progress of 0 or more is passed as SEEK_TO so playback resumes where it
         // stopped. Rewinding sets that progress to 0, so the track restarts.
         if (audioCacheService != null) {
            int progress =
               audioCacheService.getProgress(item.url);
            if (progress >= 0) {
               intent.putExtra(
                  "com.mivorio.dev453956.app993481.extra.SEEK_TO",
                  progress);
            }
         }
         ComponentName result =
            startService(intent);
         trackTitleView =
            null;
         // Binds with the same intent when no connection exists yet; audioStarting stops onStart
         // from binding again before the connection arrives.
         if (!audioBound) {
            audioStarting =
               true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

/**
 * Starts the service that sets the indicated playlist item as a ringtone,
 * notification or alarm sound.
 *
 * @param itemIndex
 * Playlist index of the item to use.
 * @param ringtoneType
 * Type of the sound to set.
 */
   private void setAsSound(int itemIndex, int ringtoneType) {
      // Checks run in this order, each failure ending with a long toast: storage mounted, playlist
      // present, item at a valid index, item not a live stream, and phone service present when
      // setting a ringtone. Otherwise SetRingtoneService is started with the item, the playlist
      // folder and the type; it reports back with RINGTONE_SET or ERROR broadcasts.
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem item =
               null;
            if (playlist.isValidIndex(itemIndex)) {
               item =
                  playlist.getItem(itemIndex);
            }
            if (item != null) {
               if (item.source.isLiveStream()) {
                  String name = soundTypeName(ringtoneType);
                  String formatted =
                     getString(R.string.unable_to_set_live_stream, name);
                  Toast toast =
                     Toast.makeText(
                        this,
                        formatted,
                        Toast.LENGTH_LONG);
                  toast.show();
                  return;
               }
               // Notification and alarm sounds are still allowed on devices without phone service.
               if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast toast =
                     Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                  toast.show();
               } else {
                  Intent serviceIntent =
                     new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra(
                     "com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM",
                     item);
                  serviceIntent.putExtra(
                     "com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                  serviceIntent.putExtra(
                     "com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);
                  ComponentName ringtoneResult =
                     startService(serviceIntent);
               }
            } else {
               Toast toast =
                  Toast.makeText(
                     this,
                     R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG);
               toast.show();
            }
         } else {
            Toast toast =
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG);
            toast.show();
         }
      } else {
         String name = soundTypeName(ringtoneType);
         String formatted =
            getString(R.string.unable_to_set_no_external_storage, name);
         Toast toast =
            Toast.makeText(
               this,
               formatted,
               Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their display names; any other value throws
    * IllegalArgumentException, so callers pass only those three constants.
    */
   private String soundTypeName(int ringtoneType) {
      int nameID = 0;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameID = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameID = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            nameID = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameID);
   }

   /**
    * Evaluates to "podcast_event".
    */
   private static String eventPrefix() {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Rebuilds the playlist definition and asks the playlist manager to expand it from the track
    * resource arrays and save the result to the playlist file. The Playlist is published through
    * the static setCurrentPlaylist before the service is started. The refresh progress is shown
    * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
/**
 * Build a PlaylistManager intent to expand the playlist.
 */
      Intent expandIntent = new Intent(
         "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Podcast37891_PlaylistManager.class);
/**
 * Construct the Playlist object to be expanded.
 */
      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      // Path, expand mode, repeat mode and episode class match the values onCreate uses when it
      // builds the playlist directly; shuffle follows currentShuffleMode.
      expander.path = "Podcast37891/podcast_playlist_1";
      expander.expandMode = Playlist.ExpandMode.MANUAL;
      expander.shuffleMode = currentShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37891_Episode";

      Podcast37891_PlaylistManager.setCurrentPlaylist(expander.build());
/**
 * Set arguments to expand playlist contents.
 */
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID",
         R.array.Podcast37891_track_files);
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Podcast37891_track_titles);
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Podcast37891_track_descriptions);
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Podcast37891_track_types);
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
         "Podcast37891_playlist.json");
      expandIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      ComponentName result =
         startService(expandIntent);
      showRefreshItem();
   }

   /**
    * Creates the adapter the first time, with this activity as item and context menu listener;
    * later it only swaps the playlist and, when bound, the cache manager. It then restores the
    * saved scroll position and consumes any pending autoplay. Auto play starts only when the
    * service is starting or is paused on a different playlist; for example AutoPlayTrack 4 with
    * the service paused elsewhere calls playTrack(4). Either way the request is cleared so it runs
    * at most once.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
            new PodcastAdapter(
               this,
               this,
               this,
               playlist,
               audioCacheService,
               R.layout.podcast_list_row_podcast37891));
      } else {
         PodcastAdapter adapter =
            (PodcastAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheManager(audioCacheService);
            }
         }
      }
      restoreScrollPosition();
      if ((playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            boolean playlistPlaying =
               playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStarting()) ||
                ((audioService.isPaused()) && (!playlistPlaying))) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean playlistPlaying =
               playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStarting()) ||
                ((audioService.isPaused()) && (!playlistPlaying))) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Precedence is the local playlist, then the service, then SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode currentShuffleMode() {
      Playlist.ShuffleMode result;
      if (playlist != null) {
         result = playlist.shuffleMode;
      } else if (audioService != null) {
         result =
            audioService.getShuffleMode();
      } else {
         result =
            Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }

   /**
    * Reads the index saved by saveScrollPosition in this activity's own preferences; without a
    * saved value the list scrolls to 0.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs =
         getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex =
            prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Looks the view up on first use and keeps it; updates are skipped when the layout has no such
    * view.
    */
   private void updateCurrentTime(String currentTimeStr) {
      if (currentTimeView == null) {
         currentTimeView =
            (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTimeStr);
      }
   }

   /**
    * Saves the first fully visible row, using 0 when no row is fully visible, for example with an
    * empty list, along with the playlist's playback state and current index. commit writes
    * synchronously, so the values are on disk before onPause returns or before the refresh expands
    * the playlist.
    */
   private void saveScrollPosition() {
      if (layoutManager != null) {
         int firstVisible =
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }
         SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor =
               prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null) {
                  editor.putString(
                     "playerState",
                     playlist.playbackState.name());
                  editor.putInt(
                     "currentTrack",
                     playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds this same playlist, whether or not it is actually playing.
    */
   private boolean isPlaylistPlaying() {
      return ((audioService != null) &&
              (playlist != null) &&
              (playlist.isSameAs(audioService.getPlaylist())));
   }

   /**
    * When the service connects, its playlist is reconciled with the local one. If the service has
    * none or an empty one it gets ours. If it holds the same playlist, the activity adopts the
    * service's instance so both share one index and state, and the adapter is repointed. Otherwise
    * the service is left alone. Cache sync and any pending autoplay follow; unlike refreshAdapter,
    * autoplay here does not check the service state. The menu is invalidated so goto_current_track
    * is recomputed.
    */
   private ServiceConnection playerConnection =
      new ServiceConnection() {

         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            audioService =
               (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound =
               true;
            if ((playlist != null) &&
                (audioService != null)) {
               Playlist audioPlaylist =
                  audioService.getPlaylist();
               if ((audioPlaylist == null) ||
                   (audioPlaylist.size() == 0)) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType =
                     2;
                  audioService.setActive(true);
               } else if (playlist.isSameAs(audioPlaylist)) {
                  playlist =
                     audioPlaylist;
                  audioService.playerType =
                     2;
                  audioService.setActive(true);
                  PodcastAdapter adapter =
                     (PodcastAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(audioPlaylist);
                  }
               }
               startCacheSync();
               if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack =
                     -1;
                  autoPlayPending =
                     false;
               } else if (autoPlayPending) {
                  playTrack(0);
                  autoPlayPending =
                     false;
               }
            }
            supportInvalidateOptionsMenu();
         }

         // Only the bound flag is cleared; audioService still points at the old service object.
         @Override
         public void onServiceDisconnected(ComponentName name) {
            audioBound =
               false;
         }
      };

   /**
    * On connect the shared cache file is selected before the podcast cache file is preloaded. The
    * service is marked active when it plays this playlist, the adapter gets the cache so rows can
    * show download state, and a reconciliation scan starts. On disconnect the bound flag and the
    * adapter's cache reference are cleared, while audioCacheService itself keeps its value.
    */
   private ServiceConnection cacheConnection =
      new ServiceConnection() {

         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
               (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound =
               true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37891_cache.dat");
            if ((audioService != null) &&
                (playlist != null)) {
               if (playlist.isSameAs(audioService.getPlaylist())) {
                  audioService.setActive(true);
               }
            }
            PodcastAdapter adapter =
               (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setCacheManager(audioCacheService);
            }
            startCacheSync();
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            cacheBound =
               false;
            dataSource =
               null;
            PodcastAdapter adapter =
               (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setCacheManager(null);
            }
         }
      };

   /**
    * When the menu item exists its action view becomes the progress layout. Otherwise
    * refreshVisible remembers the request so onCreateOptionsMenu can show the progress once the
    * item is found.
    */
   private void showRefreshItem() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         refreshVisible =
            false;
      } else {
         refreshVisible =
            true;
      }
   }

   /**
    * Also clears the remembered request, so a later onCreateOptionsMenu does not show the progress
    * again.
    */
   private void hideRefreshItem() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      refreshVisible =
         false;
   }

   /**
    * Publishes the current playlist through the static setter and asks the playlist manager to
    * write it to "Podcast37891_playlist.json".
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent(
         "com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.action.SAVE",
         null,
         this,
         Podcast37891_PlaylistManager.class);
      saveIntent.putExtra(
         "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
         "Podcast37891_playlist.json");
      Podcast37891_PlaylistManager.setCurrentPlaylist(playlist);
      ComponentName result =
         startService(saveIntent);
   }

   /**
    * Background pass that makes the cache records agree with files on disk and with the player. It
    * returns true when any record changed, so onPostExecute redraws the list only then.
    */
   final class CacheSyncTask
      extends AsyncTask<Void, Void, Boolean> {

      public CacheSyncTask() {
      }

      /**
       * For each playlist item with a cache entry: a persistent entry whose file is missing loses
       * persistence; a non-persistent DOWNLOADED entry becomes persistent if its file exists and
       * NONE if not. With a bound audio service, QUEUED entries start downloading when auto
       * download is allowed, stale PLAYING or STREAMING entries become STOPPED, and the current
       * track gets STREAMING, PLAYING or PAUSED from the player. Without one, only the file checks
       * run.
       */
      @Override
      protected Boolean doInBackground(Void... params) {
         // Read once, so the whole scan uses the same service even if onStop clears the field.
         final AudioCacheService audioCacheService = Podcast37891.this.audioCacheService;
         boolean result = false;
         if ((playlist != null) && (audioCacheService != null)) {
            boolean storageReady =
               StorageUtils.isStorageAvailable();
            boolean autoDownloadAllowed =
               StorageUtils.isAutoDownloadAllowed();
            if (audioService != null) {
               boolean playlistPlaying =
                  playlist.isSameAs(audioService.getPlaylist());
               // When the service plays another playlist, items are compared with
               // AudioItem.empty(), so no row is treated as the playing track.
               AudioItem currentTrackInfo =
                  playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
               int count =
                  playlist.size();
               // The loop checks isCancelled on every item, so onStop's cancel ends the scan
               // early.
               for (int scanIndex = 0; (scanIndex < count) && (!isCancelled()); scanIndex++) {
                  AudioItem item =
                     playlist.getItem(scanIndex);
                  if (item != null) {
                     String url =
                        item.url;
                     boolean isPlayTrack =
                        item.isSameAs(currentTrackInfo);
                     if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem =
                           audioCacheService.getCacheItem(url);
                        if (cacheItem.persistent) {
                           boolean exists =
                              ((storageReady) && (cachedFileExists(audioCacheService, cacheItem.filePath)));
                           if (!exists) {
                              audioCacheService.setPersistent(url, false);
                              result =
                                 true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           boolean exists =
                              ((storageReady) && (cachedFileExists(audioCacheService, cacheItem.filePath)));
                           if (exists) {
                              audioCacheService.setPersistent(url, true);
                           } else {
                              audioCacheService.setStatus(
                                 url,
                                 CacheItem.CacheStatus.NONE);
                           }
                           result =
                              true;
                        }
                        CacheItem.CacheStatus status =
                           cacheItem.status;
                        // Only downloadable items that are not live streams are queued for
                        // download.
                        if ((autoDownloadAllowed) && (status == CacheItem.CacheStatus.QUEUED)) {
                           if ((item.isDownloadable()) && (!item.source.isLiveStream())) {
                              audioCacheService.downloadFile(item.url, false);
                           }
                        } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING)) &&
                                   (!playlistPlaying || !isPlayTrack)) {
                           audioCacheService.setStatus(
                              url,
                              CacheItem.CacheStatus.STOPPED);
                           result =
                              true;
                        }
                     }
                     // Sets the player state for the current track even when it has no cache entry
                     // yet.
                     if ((playlistPlaying) &&
                         (isPlayTrack)) {
                        CacheItem.CacheStatus status = null;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              status =
                                 CacheItem.CacheStatus.STREAMING;
                              audioCacheService.setStatus(url, status);
                           } else {
                              status =
                                 CacheItem.CacheStatus.PLAYING;
                              audioCacheService.setStatus(url, status);
                           }
                           result =
                              true;
                        } else if (audioService.isPaused()) {
                           status =
                              CacheItem.CacheStatus.PAUSED;
                           audioCacheService.setStatus(url, status);
                           result =
                              true;
                        }
                     }
                  }
               }
            } else {
               int count =
                  playlist.size();
               for (int scanIndex = 0; (scanIndex < count) && (!isCancelled()); scanIndex++) {
                  AudioItem item =
                     playlist.getItem(scanIndex);
                  if (item != null) {
                     String url =
                        item.url;
                     if (audioCacheService.hasItem(url)) {
                        CacheItem cacheItem =
                           audioCacheService.getCacheItem(url);
                        if (cacheItem.persistent) {
                           boolean exists =
                              ((storageReady) && (cachedFileExists(audioCacheService, cacheItem.filePath)));
                           if (!exists) {
                              audioCacheService.setPersistent(url, false);
                              result =
                                 true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           boolean exists =
                              ((storageReady) && (cachedFileExists(audioCacheService, cacheItem.filePath)));
                           if (exists) {
                              audioCacheService.setPersistent(url, true);
                           } else {
                              audioCacheService.setStatus(
                                 url,
                                 CacheItem.CacheStatus.NONE);
                           }
                           result =
                              true;
                        }
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService cacheService = audioCacheService;
         }
         return result;
      }

      /**
       * Runs on the main thread. It redraws only when the task was not cancelled, something
       * changed and the list view still exists.
       */
      @Override
      protected void onPostExecute(Boolean result) {
         if ((!isCancelled()) && (result) && (recyclerView != null)) {
            RecyclerView.Adapter adapter =
               recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * Negative indexes are ignored. The playlist is published through the static setter so the
    * episode screen works on the same list; CLEAR_TOP brings an existing episode screen in the
    * back stack to the front instead of stacking another, and the launch goes through
    * AdManager.launchWithAd.
    */
   @Override
   public void openEpisode(int index) {
      if (index < 0) {
         return;
      }
      Intent intent = new Intent(this, Podcast37891_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      Podcast37891_PlaylistManager.setCurrentPlaylist(playlist);
      AdManager.launchWithAd(this, new IntentLauncher(this, intent));
   }

   /**
    * The group id of every entry is its action and the item id is the list index.
    * onContextItemSelected reads them back the same way, so these numbers must stay in step with
    * its branches: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
    * pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info. Without a bound cache service only
    * the share and track info entries can appear.
    */
   @Override
   public void buildContextMenu(ContextMenu menu, int listIndex) {
      // With no playlist or an invalid index the menu gets no entries at all, not even share or
      // track info.
      if ((playlist == null) || (!playlist.isValidIndex(listIndex))) {
         return;
      }
      AudioItem item =
         playlist.getItem(listIndex);
      if (item != null) {
         menu.setHeaderTitle(item.title);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
         boolean menuStarted = true;
         // This branch covers remote downloadable items not yet downloaded and offers download,
         // cancel, stream and transport entries. The else branch covers local, non-downloadable or
         // downloaded items and offers play, transport and delete entries.
         if ((item != null) &&
             (item.isDownloadable()) &&
             (!item.isLocal()) &&
             (!audioCacheService.isDownloaded(item.url))) {
            if (downloadEnabled) {
               String url =
                  item.url;
               CacheItem.CacheStatus existingStatus =
                  audioCacheService.getStatus(url);
               // Download is not offered while the item is queued, downloading, downloaded or
               // playing; download-and-play is also hidden while it streams.
               boolean canDownload =
                  (existingStatus != CacheItem.CacheStatus.QUEUED) &&
                  (existingStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                  (existingStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                  (existingStatus != CacheItem.CacheStatus.PLAYING);
               if (canDownload) {
                  if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                     menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
               }
            }
            String url =
               item.url;
            boolean downloadInProgress =
               (audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
            if (downloadInProgress) {
               menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            String url2 =
               item.url;
            CacheItem.CacheStatus streamStatus =
               audioCacheService.getStatus(url2);
            boolean streamable =
               (streamStatus != CacheItem.CacheStatus.STREAMING) &&
               (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
               (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
               (streamStatus != CacheItem.CacheStatus.PLAYING);
            if (streamable) {
               menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
            }
            // menuStarted stays true only when the service holds this playlist and this row is its
            // current track, which also guarantees audioService is non-null in the checks that
            // follow.
            boolean thisPlaylist =
               (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
            if ((!thisPlaylist) || (!playlist.isCurrentTrack(listIndex))) {
               menuStarted = false;
            }
            if ((menuStarted) && (audioService.isPlaying())) {
               menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
            }
            if ((menuStarted) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
               menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
               if ((audioService != null) &&
                   (audioService.getPosition() > 0)) {
                  menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
               }
            } else if (audioCacheService.getProgress(item.url) > 0) {
               menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
            }
         } else {
            boolean thisPlaylist =
               (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
            if ((!thisPlaylist) || (!playlist.isCurrentTrack(listIndex))) {
               menuStarted = false;
            }
            // This branch reads the playlist's playbackState rather than the service. For example
            // the current track in Paused gets play and stop, plus rewind when the service
            // position is above 0, but no pause.
            AudioService.PlaybackState playerState = playlist.playbackState;
            if (!menuStarted || playerState != AudioService.PlaybackState.Playing) {
               menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
            }
            if (menuStarted) {
               if ((playerState == AudioService.PlaybackState.Playing) ||
                   (playerState == AudioService.PlaybackState.Preparing)) {
                  menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
               }
               if (playerState != AudioService.PlaybackState.Stopped) {
                  menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
               }

               if ((audioService != null) &&
                   (audioService.getPosition() > 0)) {
                  menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
               }
            } else if (audioCacheService.getProgress(item.url) > 0) {
               menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
               // Delete is offered only for items the cache reports as downloaded.
               if (audioCacheService.isDownloaded(item.url)) {
                  menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
               }
            }
         }
      }
      if (shareEnabled) {
         menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
      menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast37891_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      Resources res = getResources();
      return res.getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Whether the parent screen can be reached is decided by the shared helper for the
      // "material" key.
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Only WRITE_SETTINGS_REQUEST is handled here. The grant is read from Settings.System.canWrite
    * rather than from resultCode. When granted and a request is pending, the flow continues to the
    * storage permission step; otherwise the pending request is dropped. Every result is still
    * passed to super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
               if ((pendingRequestCode != -1) &&
                   (pendingItemIndex != -1)) {
                  setRingtoneWithPermission(
                     pendingRequestCode,
                     pendingItemIndex);
               }
            } else {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
            break;
      }
      super.onActivityResult(
         requestCode,
         resultCode,
         data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the playlist to the service and starts its current index, or 0 without a playlist.
    * Previous and next go through the service when it holds this playlist and otherwise only move
    * the local selection and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId =
            view.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType =
                  2;
               Intent intent =
                  new Intent(
                     audioService.getPlayAction(),
                     null,
                     this,
                     audioService.getClass());
               intent.putExtra(
                  "com.mivorio.dev453956.app993481.extra.TRACK_INDEX",
                  (playlist != null)?playlist.getCurrentIndex():0);
               intent.putExtra(
                  "com.mivorio.dev453956.app993481.extra.PLAYER_TYPE",
                  2);
               startService(intent);
               String eventPrefix = eventPrefix();
               String sourceName =
                  getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent =
                  new Intent(
                     audioService.getPauseAction(),
                     null,
                     this,
                     audioService.getClass());
               ComponentName result =
                  startService(intent);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent =
                  new Intent(
                     audioService.getStopAction(),
                     null,
                     this,
                     audioService.getClass());
               ComponentName result =
                  startService(intent);
            }
         } else if (viewId == R.id.prev) {
            boolean serviceStarted =
               false;
            if (isPlaylistPlaying()) {
               Intent intent =
                  new Intent(
                     audioService.getPrevAction(),
                     null,
                     this,
                     audioService.getClass());
               ComponentName result =
                  startService(intent);
               serviceStarted =
                  true;
            }
            // Without the service holding this playlist, only the local selection moves; nothing
            // is played.
            if (!serviceStarted) {
               if (playlist != null) {
                  playlist.playPrevious();
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast toast =
                     Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                  toast.show();
               }
            }
         } else if (viewId == R.id.next) {
            boolean serviceStarted =
               false;
            if (isPlaylistPlaying()) {
               Intent intent =
                  new Intent(
                     audioService.getNextAction(),
                     null,
                     this,
                     audioService.getClass());
               ComponentName result =
                  startService(intent);
               serviceStarted =
                  true;
            }
            if (!serviceStarted) {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast toast =
                     Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                  toast.show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode =
               currentShuffleMode();
            String shuffleText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               shuffleText = getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               shuffleText = getString(R.string.audio_shuffle_is_off);
            }
            // The new shuffle mode is stored and pushed to the service only when a playlist
            // exists, but the toast is shown either way.
            if (playlist != null) {
               playlist.shuffleMode = shuffleMode;
               syncPlaylist(playlist);
            }
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(shuffleText);
            toast.show();
         } else if (viewId == R.id.indicator_repeat) {
            // Without a playlist the mode counts as OFF, so a tap moves to ONE_TRACK.
            Playlist.RepeatMode repeatMode =
               (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(
                     Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(
                     Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(
                     Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the list index and the group id the action, as set by buildContextMenu. An id
    * of -1 or an unknown group goes to super. Cache actions use the bound service directly or,
    * when it is not bound, start AudioCacheService with an action intent naming the URL, so they
    * still happen. The result is true for every handled group.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean result = true;
      int itemIndex =
         item.getItemId();
      if (itemIndex != -1) {
         int parentMenu =
            item.getGroupId();
         if (parentMenu == 13) { // cancel download
            // Ignored when no cache service is bound.
            if (playlist != null) {
               if (audioCacheService != null) {
                  AudioItem audioItem =
                     playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.url);
                  }
               }
            }
         } else if (parentMenu == 19) { // delete download
            if (playlist != null) {
               AudioItem audioItem =
                  playlist.getItem(itemIndex);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     Intent deleteIntent =
                        new Intent(
                           "com.mivorio.dev453956.app993481.AudioCache.action.DELETE",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     deleteIntent.putExtra(
                        "com.mivorio.dev453956.app993481.extra.FROM_URI",
                        audioItem.url);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteDownload(audioItem.url);
                  }
               }
            }
         } else if (parentMenu == 12) { // download
            if (playlist != null) {
               AudioItem audioItem =
                  playlist.getItem(itemIndex);
               // Items that are not downloadable or are live streams are ignored without a
               // message.
               if ((audioItem != null) &&
                   (audioItem.isDownloadable()) &&
                   (!audioItem.source.isLiveStream())) {
                  if (audioCacheService == null) {
                     Intent downloadIntent =
                        new Intent(
                           "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     downloadIntent.putExtra(
                        "com.mivorio.dev453956.app993481.extra.FROM_URI",
                        audioItem.url);
                     downloadIntent.putExtra(
                        "com.mivorio.dev453956.app993481.extra.AUTOPLAY",
                        false);
                     startService(downloadIntent);
                  } else {
                     audioCacheService.downloadFile(
                        audioItem.url,
                        false);
                  }
               }
            }
         } else if (parentMenu == 11) { // download and play
            if (playlist != null) {
               AudioItem audioItem =
                  playlist.getItem(itemIndex);
               if ((audioItem != null) &&
                   (audioItem.isDownloadable()) &&
                   (!audioItem.source.isLiveStream())) {
                  // A fresh code per request keeps each play PendingIntent distinct, so two
                  // downloads waiting to play do not share one intent.
                  int requestCode =
                     RequestCodes.nextCode();
                  PendingIntent pendingIntent =
                     buildPlayPendingIntent(
                        this,
                        playlist,
                        itemIndex,
                        audioItem.title,
                        requestCode);
                  if (pendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(
                           audioItem.url,
                           false,
                           true,
                           pendingIntent);
                     } else {
                        Intent downloadIntent =
                           new Intent(
                              "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        downloadIntent.putExtra(
                           "com.mivorio.dev453956.app993481.extra.FROM_URI",
                           audioItem.url);
                        downloadIntent.putExtra(
                           "com.mivorio.dev453956.app993481.extra.AUTOPLAY",
                           true);
                        downloadIntent.putExtra(
                           "com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT",
                           pendingIntent);
                        startService(downloadIntent);
                     }
                     String eventPrefix = eventPrefix();
                     String sourceName =
                        getActivityTitleForAnalytics();
                  } else {
                     Toast toast =
                        Toast.makeText(
                           this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG);
                     toast.show();
                  }
               }
            }
         } else if (parentMenu == 18) { // rewind
            // For the service's current track the player seeks to 0 and the saved progress is
            // cleared; for other rows only the saved progress is cleared, which needs a bound
            // cache. The list is redrawn only after a rewind happened.
            if ((audioService != null) &&
                (playlist != null)) {
               boolean rewound = false;
               boolean inPlaylist =
                  ((playlist.isSameAs(audioService.getPlaylist())) &&
                   (playlist.isCurrentTrack(itemIndex)));
               if (inPlaylist) {
                  audioService.playerType =
                     2;
                  audioService.setActive(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                  }
                  rewound = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                  rewound = true;
               }
               if (rewound) {
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         } else if (parentMenu == 14) { // stream
            // Stream and play both call playTrack; they differ only in which menu state offers
            // them.
            playTrack(itemIndex);
            String eventPrefix = eventPrefix();
            String sourceName =
               getActivityTitleForAnalytics();
         } else if (parentMenu == 15) { // play
            playTrack(itemIndex);
            String eventPrefix = eventPrefix();
            String sourceName =
               getActivityTitleForAnalytics();
         } else if (parentMenu == 17) { // stop
            // Stop and pause act only when the row is the service's current track in this
            // playlist; other rows are ignored.
            if ((audioService != null) &&
                (playlist != null)) {
               boolean thisPlaylist =
                  playlist.isSameAs(audioService.getPlaylist());
               if ((thisPlaylist) &&
                   (playlist.isCurrentTrack(itemIndex))) {
                  audioService.playerType =
                     2;
                  audioService.setActive(true);
                  Intent intent =
                     new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(intent);
               }
            }
         } else if (parentMenu == 16) { // pause
            if ((audioService != null) &&
                (playlist != null)) {
               boolean thisPlaylist =
                  playlist.isSameAs(audioService.getPlaylist());
               if ((thisPlaylist) &&
                   (playlist.isCurrentTrack(itemIndex))) {
                  audioService.playerType =
                     2;
                  audioService.setActive(true);
                  Intent intent =
                     new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(intent);
               }
            }
         } else if (parentMenu == 4) { // share
            // The text comes from describeTrack, with the app title as the fallback, and is sent
            // as a plain-text ACTION_SEND.
            if (shareEnabled) {
               Intent shareIntent =
                  null;
               if (playlist != null) {
                  AudioItem audioItem =
                     playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     String text =
                        "";
                     text =
                        describeTrack(audioItem);
                     if (text.length() == 0) {
                        String title =
                           AppUtils.getAppTitle(this, appIconResId);
                        text =
                           getString(R.string.listening_to, title);
                     }
                     shareIntent =
                        new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast toast =
                        Toast.makeText(
                           this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG);
                     toast.show();
                  }
               } else {
                  Toast toast =
                     Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                  toast.show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
         } else if (parentMenu == 6) { // track info
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            if (playlist != null) {
               AudioItem audioItem =
                  playlist.getItem(itemIndex);
               if (audioItem != null) {
                  pendingInfoItem =
                     audioItem;
                  showDialog(3);
               }
            }
         } else if (parentMenu == 3) { // set as alarm
            // Groups 3, 2 and 1 set the item as alarm, notification or ringtone. If settings
            // cannot be written yet, the write-settings flow runs first and then the storage
            // permission flow.
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, itemIndex);
               } else {
                  requestWriteSettingsThenSet(3, itemIndex);
               }
            }
         } else if (parentMenu == 2) { // set as notification
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, itemIndex);
               } else {
                  requestWriteSettingsThenSet(2, itemIndex);
               }
            }
         } else if (parentMenu == 1) { // set as ringtone
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, itemIndex);
               } else {
                  requestWriteSettingsThenSet(1, itemIndex);
               }
            }
         } else {
            result = super.onContextItemSelected(item);
         }
      } else {
         result = super.onContextItemSelected(item);
      }
      return result;
   }

   /**
    * Sets up the list, restores saved dialog and menu state, reads the autoplay extra, then
    * obtains the playlist. When the playlist manager is idle and the playlist is expandable the
    * saved file is loaded; when it is not expandable the playlist is built from resources and
    * shown at once. While the manager is busy only the flags are computed, and the refresh
    * progress is shown during an expand.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager =
         LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast37891_activity_title);
      recyclerView =
         ((RecyclerView) findViewById(R.id.recycler));
      recyclerView.setHasFixedSize(true);
      layoutManager =
         new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if ((appIconResId) == (-1)) {
         appIconResId = AppUtils.getAppIconResId(this);
      }
      boolean wasShowingTrackInfo =
         false;
      if (savedInstanceState != null) {
         wasShowingTrackInfo =
            savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo =
            wasShowingTrackInfo;
         lastBadHtml =
            savedInstanceState.getString("LastBad7Html");
         pendingInfoItem =
            (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch still in progress counts as the dialog showing, so the playlist is loaded with
         // a maximum age of 0.
         if (pendingInfoItem != null) {
            wasShowingTrackInfo =
               true;
         }
         trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText =
            savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setStatusText(statusText);
         }
         refreshVisible =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded =
            savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent =
         getIntent();
      if (intent != null) {
         // -1 means no track was requested.
         autoPlayTrack =
            intent.getIntExtra(
               "AutoPlayTrack",
               -1);
         boolean fromNotification =
            intent.getBooleanExtra(
               "fromNotification",
               false);
      }
      autoPlayPending =
         false;
      if (!Podcast37891_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
            Playlist.isUpToDate(
               this,
               R.array.Podcast37891_track_types,
               R.array.Podcast37891_track_files);
         if (playlistExpandable) {
            refreshNeeded =
               true;
            long maxAgeMillisecs =
               0;
            // A normal start allows a saved playlist up to 86,400,000 ms (one day) old; a
            // recreation with track info showing passes 0.
            if (!(showingTrackInfo) &&
                (!wasShowingTrackInfo)) {
               maxAgeMillisecs = (1000L * 60 * 60 * 24);
            }
            loadPlaylist(maxAgeMillisecs);
         } else {
/**
 * Construct the Playlist object to be set as the current playlist.
 */
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            expander.path = "Podcast37891/podcast_playlist_1";
            Playlist.PlaylistExpander resourceExpander =
               expander.setResources(
                  this,
                  R.array.Podcast37891_track_files,
                  R.array.Podcast37891_track_titles,
                  R.array.Podcast37891_track_descriptions,
                  R.array.Podcast37891_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
            resourceExpander.shuffleMode = currentShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37891_Episode";

            playlist = resourceExpander.build();
            refreshAdapter();
         }
      } else {
         // After recreation the restored flags are kept; only a fresh start recomputes them.
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isUpToDate(
                  this,
                  R.array.Podcast37891_track_types,
                  R.array.Podcast37891_track_files);
            refreshNeeded =
               playlistExpandable;
         }
         if (Podcast37891_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
         }
      }
      // Volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm =
         (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display =
         wm.getDefaultDisplay();
      if (display != null) {
         displayRotation =
            display.getRotation();
      }
   }

   /**
    * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
    * runs on every showDialog. Id 2 is the track info dialog and id 3 the progress dialog shown
    * while it loads.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2: { // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
               inflater.inflate(R.layout.audio_track_info, null);
            Dialog infoDialog =
               new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo =
                           false;
                     }
                  }).setOnCancelListener(
                  new DialogInterface.OnCancelListener() {

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo =
                           false;
                     }
                  }).create();
            return infoDialog;
         }
         case 3: { // getting track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one.
            dialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     if (currentInfoTask != null) {
                        currentInfoTask.cancel(true);
                        currentInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                     }
                  }
               });
            return dialog;
         }
      }
      return super.onCreateDialog(id);
   }

   /**
    * Share stays as a visible action. Refresh is kept only when refreshNeeded, and a progress
    * request made before the menu existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(
         R.menu.podcast_list_options_menu,
         menu);
      if (shareVisible) {
         MenuItem shareItem =
            menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         refreshItem =
            menu.findItem(R.id.refresh);
         if (refreshVisible) {
            showRefreshItem();
         }
      } else {
         refreshItem =
            null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(
         inflater,
         menu,
         true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running metadata fetch and drops the service reference before the activity is
    * destroyed.
    */
   @Override
   public void onDestroy() {
      if (currentInfoTask != null) {
         currentInfoTask.cancel(true);
         currentInfoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Goto-current-track opens the episode screen only when the service holds this playlist and it
    * has a current index, and shows a toast otherwise. Share uses the service's current title and
    * URL, or describeTrack for the playlist's current item, with the app title as the fallback.
    * Refresh saves the scroll position before expanding. Items not handled here still reach super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            int currentTrack = -1;
            boolean hasCurrentTrack = false;
            if ((playlist != null) && (audioService != null)) {
               boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
               currentTrack = playlist.getCurrentIndex();
               if ((thisPlaylist) &&
                   (currentTrack != -1)) {
                  hasCurrentTrack = true;
               }
            }
            if (hasCurrentTrack) {
               Intent trackIntent =
                  new Intent(this, Podcast37891_Episode.class);
               trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               trackIntent.putExtra(
                  "TRACK_INDEX",
                  currentTrack);
               Podcast37891_PlaylistManager.setCurrentPlaylist(playlist);
               startActivity(trackIntent);
            } else {
               Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
               toast.show();
            }
            result = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         }
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         case R.id.share: {
            Intent shareIntent =
               null;
            String text =
               "";
            // A title equal to the no_track string is treated as no title, leaving only the URL.
            if ((audioService != null) &&
                (audioService.hasTrack())) {
               String titlePlain =
                  audioService.getCurrentTitle();
               if ((titlePlain != null) && (titlePlain.length() > 0) &&
                   (!titlePlain.equals(getString(R.string.no_track)))) {
                  text = getString(R.string.listening_to, titlePlain);
               }
               AudioItem audioItem2 =
                  audioService.getCurrentItem();
               if (audioItem2 != null) {
                  if (text.length() > 0) {
                     text +=
                        " ";
                  }
                  text +=
                     audioItem2.url;
               }
            } else if ((playlist != null) &&
                       (playlist.getCurrentIndex() != -1)) {
               AudioItem audioItem =
                  playlist.getCurrentItem();
               text =
                  describeTrack(audioItem);
            }
            if (text.length() == 0) {
               String title =
                  AppUtils.getAppTitle(this, appIconResId);
               text =
                  getString(R.string.listening_to, title);
            }
            shareIntent =
               new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            result = true;
            break;
         }
         case R.id.preferences: {
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            result = true;
            break;
         }
         case R.id.refresh: {
            saveScrollPosition();
            expandPlaylist();
            String eventPrefix = eventPrefix();
            String sourceName =
               getActivityTitleForAnalytics();
            result = true;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               Intent intent =
                  new Intent(
                     audioService.getStopAction(),
                     null,
                     this,
                     audioService.getClass());
               startService(intent);
            }
            result = true;
            break;
         default:
            break;
      }
      result = (result || super.onOptionsItemSelected(item));
      return result;
   }

   /**
    * Saves the scroll position each time the screen loses focus, and resets changingConfiguration.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveScrollPosition();
      changingConfiguration = false;
   }

   /**
    * For dialog 2 each section, artist, album, year, stream stats and description, shows its
    * heading, divider and text only when the text is non-empty and is GONE otherwise; a missing
    * title falls back to track_has_no_title. For dialog 3 the fetch for pendingInfoItem starts, or
    * the progress dialog is removed when there is nothing to fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2: // track info
            if ((showingTrackInfo) &&
                (trackInfoView != null)) {
               TextView titleView =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  String title =
                     getString(R.string.track_has_no_title);
                  if (trackInfoTitle != null) {
                     if (trackInfoTitle.length() > 0) {
                        title =
                           trackInfoTitle;
                     }
                  }
                  titleView.setText(title);
               }
               final View artistHeading =
                  trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine =
                  trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText =
                  (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               final View albumHeading =
                  trackInfoView.findViewById(R.id.album_heading);
               final View albumLine =
                  trackInfoView.findViewById(R.id.album_line);
               final TextView albumText =
                  (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }
               final View yearHeading =
                  trackInfoView.findViewById(R.id.year_heading);
               final View yearLine =
                  trackInfoView.findViewById(R.id.year_line);
               final TextView yearText =
                  (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               final View shoutcastHeading =
                  trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine =
                  trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutcastText =
                  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
               final View descriptionHeading =
                  trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine =
                  trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText =
                  (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll happens after layout, restoring the offset saved
                        // before recreation.
                        scrollView.post(
                           new Runnable() {
                              @Override
                              public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3: // getting track info
            if (pendingInfoItem != null) {
               final AudioItem item =
                  pendingInfoItem;
               TaskListener listener = null;
               // Live streams use RemoteMetadataTask unless their URL is in lastBadHtml; assets
               // use AssetMetadataTask on a descriptor from the asset folder; everything else uses
               // HttpTrackInfoTask. Each fetch ends in showTrackInfo.
               if (item.source.isLiveStream()) {
                  if (isHtmlChanged(item.url)) {
                     pendingInfoItem =
                        item;
                     listener =
                        new TaskListener() {
                           @Override
                           public void onFinished(final TrackMetadata metadata) {
                              showTrackInfo(item, metadata);
                           }
                        };
                     RemoteMetadataTask remoteTask =
                        new RemoteMetadataTask(listener);
                     currentInfoTask =
                        remoteTask;
                     remoteTask.execute(new String[]{item.url});
                  } else {
                     showTrackInfo(item, TrackMetadata.empty());
                  }
               } else {
                  pendingInfoItem =
                     item;
                  listener =
                     new TaskListener() {
                        @Override
                        public void onFinished(final TrackMetadata metadata) {
                           showTrackInfo(item, metadata);
                        }
                     };
                  if (item.isAsset()) {
                     AssetMetadataTask assetTask =
                        new AssetMetadataTask(listener);
                     currentInfoTask =
                        assetTask;
                     try {
                        AssetManager assetManager =
                           getAssets();
                        String assetPath =
                           item.url;
                        String folder =
                           playlist.folder;
                        // For example folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3"; a
                        // null or empty folder uses the URL as is.
                        if ((folder != null) &&
                            (!"".equals(folder))) {
                           assetPath =
                              folder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = assetManager.openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                     } catch (IOException e) {
                        e.printStackTrace();
                        currentInfoTask =
                           null;
                        pendingInfoItem =
                           null;
                        if (handler != null) {
                           Runnable infoError = new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                              }
                           };
                           handler.post(infoError);
                        }
                     }
                  } else {
                     HttpTrackInfoTask httpTask =
                        new HttpTrackInfoTask(listener);
                     currentInfoTask =
                        httpTask;
                     httpTask.execute(new String[]{item.url});
                  }
               }
            } else {
               // With no pending item the progress dialog is removed by a posted runnable, which
               // runs after this callback returns.
               Runnable infoError = new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               };
               if (handler != null) {
                  handler.post(infoError);
               }
            }
            break;
      }
   }

   /**
    * goto_current_track is visible only when the service holds this playlist and the playlist has
    * a current index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean visible = false;
         if ((playlist != null) && (audioService != null)) {
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            if ((thisPlaylist) && (currentTrack != -1)) {
               visible = true;
            }
         }
         item.setVisible(visible);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1, 2 and 3 map to ringtone, notification and alarm. A refused or empty result
    * does nothing, and other codes go to super. The pending request is cleared after every result.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(
               requestCode,
               permissions,
               grantResults);
            break;
      }
      pendingRequestCode =
         -1;
      pendingItemIndex =
         -1;
   }

   /**
    * Only for expandable playlists: an EXPANDED status from the manager triggers a new expand and
    * a SAVED status a load allowing a one-day-old file; other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Podcast37891_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L * 60 * 60 * 24);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      changingConfiguration = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys must match those read in onCreate. The scroll offset is stored only while the dialog is
    * showing; otherwise onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingInfoItem != null) {
         outState.putParcelable(
            "GettingTrackInfo",
            pendingInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ((showingTrackInfo) &&
          (trackInfoView != null)) {
         final View scrollView =
            trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY =
               scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * The audio service is only bound. The cache service is started as well as bound, with
    * BIND_IMPORTANT, so it keeps running after onStop unbinds it. When the cache is already bound
    * its files are selected again. Each receiver is registered only while its field is null;
    * onStop unregisters it and clears the field, so each start registers it once.
    */
   @Override
   public void onStart() {
      super.onStart();
      streamMode = PodcastPreferences.getPlayMode(this);
      if ((!audioBound) && (!audioStarting)) {
         audioStarting = true;
         Intent intent =
            new Intent(
               "com.mivorio.dev453956.app993481.audio.action.START",
               null,
               this,
               AudioService.class);
         intent.putExtra(
            "com.mivorio.dev453956.app993481.extra.PLAYER_TYPE",
            2);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if ((!cacheBound) && (!cacheStarting)) {
         cacheStarting = true;
         Intent intent =
            new Intent(
               "com.mivorio.dev453956.app993481.AudioCache.action.START",
               null,
               getApplicationContext(),
               AudioCacheService.class);
         ComponentName result =
            startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if ((cacheBound) && (audioCacheService != null)) {
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.preloadCache("Podcast37891_cache.dat");
      }
      if (audioCacheReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver =
            new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null) {
            broadcastManager.registerReceiver(audioCacheReceiver, filter);
         }
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver =
            new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver =
            new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver =
            new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. Services are
    * unbound after the sync task is cancelled and the adapter's cache reference is dropped.
    * Receivers are unregistered, view references are cleared and the refresh progress is hidden.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Podcast37891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      // The sync task is cancelled before the cache service is unbound and audioCacheService is
      // set to null below; the task keeps its own reference taken when its scan starts.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if ((audioBound) || (audioStarting)) {
         unbindService(playerConnection);
         audioBound =
            false;
         audioStarting =
            false;
      }
      {
         PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheManager(null);
         }
      }
      // Called before the cache is unbound, and even when no cache was bound, in which case a null
      // service is passed.
      AudioCacheService.requestSaveCache(this, audioCacheService);
      if ((cacheBound) || (cacheStarting)) {
         unbindService(cacheConnection);
         cacheBound =
            false;
         cacheStarting =
            false;
         audioCacheService = null;
      }
      if (audioCacheReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver =
            null;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver =
            null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver =
            null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver =
            null;
      }
      trackTitleView =
         null;
      seekBar =
         null;
      hideRefreshItem();
   }

   /**
    * A dominant colour of -1 is ignored.
    */
   @Override
   protected void onToolbarSwatchReady(int dominant, int accent) {
      if (dominant != -1) {
         toolbarSwatch =
            dominant;
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Reacts to cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast only for
    * URLs in this playlist, LOADED re-runs the sync for the two cache files this screen selects,
    * and ERROR shows any non-empty message.
    */
   public class AudioCacheServiceReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action =
            intent.getAction();
         if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter =
               recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String filename =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
            if ((filename != null) &&
                (filename.length() > 0)) {
               if (playlist != null) {
                  int trackIndex =
                     playlist.indexOfUrl(filename);
               }
            }
         } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
            String filename =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
            if ((filename != null) &&
                (filename.length() > 0)) {
               if (playlist != null) {
                  int trackIndex =
                     playlist.indexOfUrl(filename);
                  if (trackIndex != -1) {
                     Toast toast =
                        Toast.makeText(
                           Podcast37891.this,
                           R.string.downloaded_file_deleted,
                           Toast.LENGTH_LONG);
                     toast.show();
                  }
               }
            }
         } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
            String filename =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
            if (filename != null) {
               if ((filename.equals("audio_cache.dat")) ||
                   (filename.equals("Podcast37891_cache.dat"))) {
                  startCacheSync();
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
         } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
            if ((errorMessage != null) &&
                (errorMessage.length() > 0)) {
// Show a toast message indicating an error has occurred
               Toast toast =
                  Toast.makeText(
                     Podcast37891.this,
                     errorMessage,
                     Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
   }

   /**
    * Ignores every broadcast unless the service holds this playlist. State changes redraw the
    * list, position changes move the seek bar and time text, and errors become the status text.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action =
            intent.getAction();
         boolean thisPlaylist =
            isPlaylistPlaying();
         if (!thisPlaylist) {
            return;
         }
         if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
            String state =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
            int playerType =
               intent.getIntExtra(
                  "com.mivorio.dev453956.app993481.extra.PLAYER_TYPE",
                  0);
            RecyclerView.Adapter adapter =
               recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position =
                  intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               updateCurrentTime(TimeFormatter.formatTime(position));
            }
         } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
            String errorMessage =
               intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setStatusText(errorMessage);
            }
         }
      }
   }

   /**
    * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the shuffle mode in
    * force before the switch, merge it with the service and redraw. LOADED also saves it, EXPANDED
    * hides the refresh progress, NOT_LOADED starts an expand, and an ERROR status of
    * ERROR_EXPANDING hides the progress.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action =
            intent.getAction();
         if ("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, so it compares the service with the previous
            // playlist; it is also true when the service has no playlist.
            boolean isServicePlaying =
               ((audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                 ((audioService.getPlaylist() != null) &&
                  (audioService.getPlaylist().isSameAs(playlist)))));
            Playlist.RepeatMode repeatMode =
               Playlist.RepeatMode.OFF;
            // Read before the replacement, so currentShuffleMode still sees the previous
            // playlist's mode.
            Playlist.ShuffleMode shuffleMode =
               currentShuffleMode();
            Playlist loadedPlaylist =
               Podcast37891_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist =
                  loadedPlaylist;
               playlist.repeatMode =
                  repeatMode;
               playlist.shuffleMode =
                  shuffleMode;
               syncPlaylist(playlist);
               refreshAdapter();
               savePlaylist();
               if (isServicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType =
                     2;
               }
               supportInvalidateOptionsMenu();
            }
         } else if ("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isServicePlaying =
               ((audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                 ((audioService.getPlaylist() != null) &&
                  (audioService.getPlaylist().isSameAs(playlist)))));
            Playlist.RepeatMode repeatMode =
               Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode =
               currentShuffleMode();
            Playlist loadedPlaylist =
               Podcast37891_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist =
                  loadedPlaylist;
               playlist.repeatMode =
                  repeatMode;
               playlist.shuffleMode =
                  shuffleMode;
               syncPlaylist(playlist);
               refreshAdapter();
               if (isServicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType =
                     2;
               }
               supportInvalidateOptionsMenu();
            }
            hideRefreshItem();
         } else if ("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev453956.app993481.Podcast37891.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusPlain =
               intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
            if (statusPlain != null) {
               // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status =
                  PlaylistStatus.valueOf(statusPlain);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action =
            intent.getAction();
         if (!"com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
