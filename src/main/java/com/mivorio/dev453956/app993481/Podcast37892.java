/*
 * Lists podcast episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * through AudioService, AudioCacheService and SetRingtoneService. onCreate obtains the playlist,
 * either by building it from resources or by asking the playlist manager to load it. onStart binds
 * both services and registers four local broadcast receivers, and onStop unbinds and unregisters
 * them again. The playlist field is shared by the receivers, the service callbacks, the adapter
 * and CacheSyncTask, and syncWithServicePlaylist moves the service's position onto each
 * replacement. Context menu actions travel as a group id plus a track position, and track info
 * lookups start in onPrepareDialog and return through showTrackInfo.
 */
package com.mivorio.dev453956.app993481;

import android.Manifest;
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

/**
 * The adapter gets this activity as its click and context menu listeners (see setupAdapter), so
 * row events arrive in the overridden openEpisode and buildContextMenu, while onClick handles the
 * player buttons.
 */
public class Podcast37892 extends MivorioActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.OnItemContextMenuListener {

    /**
     * Static, so all instances share it; buildContextMenu offers the download entries only while
     * it is true.
     */
    private static boolean showCacheOptions = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.NavigationChecker parentLinkChecker = new MivorioActivity.NavigationChecker();
    /**
     * Created in onCreate; receivers, service callbacks and onStop use it without a null check,
     * relying on onCreate having run before onStart registers or binds anything.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate; every receiver below is registered with it in onStart and unregistered
     * in onStop, so broadcasts arrive only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The four receiver fields are non-null exactly between registration in onStart and
     * unregistration in onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown by the adapter and sent to the service; PlaylistManagerReceiver replaces it
     * after a load or expansion, and onServiceConnected may swap in the service's own instance so
     * both sides share one object.
     */
    private Playlist playlist;
    /**
     * Kept apart from the view so onSaveInstanceState can store it under "StatusText" even before
     * the title view has been found.
     */
    private String statusText;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop reset it to null so the next update
     * finds the view again.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and also shown or hidden by blinkTimer.
     */
    private TextView currentTimeText;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in progressRunning instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, it is saved
     * across recreation, and in onCreate it forces a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog: setTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation; a null or empty value hides
     * that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info lookup is running; if it is still set when the activity is saved, the
     * lookup was interrupted, and onCreate then loads the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Compared with a live stream's URL by isChangedHtml: when they are equal, onPrepareDialog
     * skips the remote lookup and shows empty metadata. Carried across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Remembers a ringtone request (1 ringtone, 2 notification, 3 alarm) and its track position
     * while the permission dialogs, the system settings screen and the permission result are
     * pending; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once, by
     * setupAdapter or onServiceConnected, whichever finds both playlist and service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The sync task started last; onStop cancels it, and its onPostExecute checks isCancelled
     * before touching the list.
     */
    private Podcast37892.CacheSyncTask cacheSyncTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setShuffleMode and setRepeatMode, so a new message updates the toast on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Whether the refresh spinner should show once the menu exists; saved as
     * "StartProgressWhenActionReady" so a recreated menu starts the spinner again.
     */
    private boolean progressRunning;
    private int statusColor = -536870913;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isUpToDate over the track type and file arrays. True means the playlist
     * goes through the manager and "Podcast37892_playlist.json", false means onCreate builds it
     * from resources directly; it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    private int toolbarBackground = -536870913;
    /**
     * Each flag must be true for its context menu group (1, 2 or 3) to start the permission chain
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * showShareOption controls the share entry in the track context menu, showShareAction the
     * share item on the toolbar.
     */
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * The visibility the time label takes on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; lookups that finish on other threads reach the views through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Request to play the first track once playlist and service are both ready; onCreate sets it
     * false, and both auto-play paths clear it after checking it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private CacheManager cacheManager;
    /**
     * Resource id from AppUtils.getAppIconResId; the share paths use it to look up the app title
     * when there is nothing else to share. It stays -1 until onCreate sets it.
     */
    int podcastId = -1;
    /**
     * Bound is set when the connection callback arrives, BindRequested before bindService is
     * called. Checking both keeps onStart and playTrack from binding twice while a bind is
     * pending, and onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Service instance taken from the binder; onServiceDisconnected leaves it set and only
     * onDestroy clears it, so code tests it for null rather than testing audioServiceBound.
     */
    private AudioService audioService;
    /**
     * Same pattern as the audio service fields; onStop clears audioCacheService together with both
     * flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Swatch index from onToolbarSwatchReady; an index of -1 keeps the previous value.
     */
    private int toolbarSwatch;

    /**
     * Stores the text first so it is saved even while the view is missing, then looks the view up
     * only if it is not cached yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases grant the permission at install
     * time, so the method reports true there.
     */
    private boolean canWriteSettings() {
        boolean rtnValue;

        if (Build.VERSION.SDK_INT >= 23) {
            if (android.provider.Settings.System.canWrite(this)) {
                rtnValue = true;
            } else {
                rtnValue = false;
            }
        } else {
            rtnValue = true;
        }

        return rtnValue;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a manager that reports PHONE_TYPE_NONE
     * gives false, and then setRingtoneOrSound refuses ringtone type 1.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the spinner layout replaces it at once and progressRunning
     * becomes false. Without the item, progressRunning becomes true, so onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean isNotVisible;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            isNotVisible = false;
        } else {
            isNotVisible = true;
        }

        this.progressRunning = isNotVisible;
    }

    /**
     * Restores the plain refresh icon and clears the flag, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressRunning = false;
    }

    /**
     * Used by the download-and-play action. Each caller passes a fresh request code, because the
     * system treats PendingIntents whose intents differ only in extras as the same one and reuses
     * it.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String fromTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, fromTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the service intent with player type 2, the playlist id when a playlist is given, and
     * the title only when it is not empty. It also carries a PendingIntent for loading
     * "Podcast37892_playlist.json", with its own request code from RequestCodes.nextCode().
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String fromTitle) {
        // Explicit component, so only AudioService receives this PLAY action.
        Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX", Podcast37892_PlaylistManager.getActionPrefix());
        if (fromTitle != null && !fromTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TITLE", fromTitle);
        }
        Intent loadIntent = Podcast37892_PlaylistManager.createLoadIntent(context, "Podcast37892_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Stores the top fully visible row under "listIndex" in this activity's own preferences, where
     * restoreScrollPosition reads it back. It returns early if onCreate has not created the layout
     * manager yet.
     */
    private void savePreferences() {
        int topItem;

        // Save the list position and the player state.
        if (this.layoutManager == null) {
            return;
        }

        // Returns -1 (RecyclerView.NO_POSITION) when no row is fully visible, for example on an
        // empty list or when one row is taller than the screen; 0 is saved instead.
        topItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItem == -1) {
            topItem = 0;
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get an editor
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // put the preferences
                ed.putInt("listIndex", topItem);
                if (this.playlist != null) {
                    // The playback state is stored by enum name, next to the current index.
                    ed.putString("playerState", this.playlist.playbackState.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // Commit the changes
                ed.commit();
            }
        }
    }

    /**
     * Builds "title (album, artist, date) url" from whichever parts exist and wraps it in
     * R.string.listening_to. With title "Ep 1", artist "Host", and no album or date, the inner
     * text is "Ep 1 (Host) " followed by the URL. Without a title only the URL is used, and a null
     * item gives an empty inner text.
     */
    private String getListeningText(AudioItem item) {
        StringBuilder text = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text.append(title);
                String album = item.album;
                String artist = item.artist;
                String bcastDate = item.dateText;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (bcastDate != null && bcastDate.length() > 0);
                // The parenthesis is written only when at least one of album, artist and date
                // exists; the parts are comma-separated in that fixed order.
                if (hasAlbum || hasArtist || hasDate) {
                    text.append(" (");
                    if (hasAlbum) {
                        text.append(album);
                        if (hasArtist) {
                            text.append(", ").append(artist);
                        }
                        if (hasDate) {
                            // The date text is parsed and shown in the device locale's abbreviated
                            // date format, without a time.
                            Date date = DateParser.parse(bcastDate);
                            text.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        text.append(artist);
                        if (hasDate) {
                            Date date = DateParser.parse(bcastDate);
                            text.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else {
                        if (hasDate) {
                            Date date = DateParser.parse(bcastDate);
                            text.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    text.append(")");
                }
                if (text.length() > 0) {
                    text.append(" ");
                }
                // When a title exists, the URL always ends the text, after a single space.
                text.append(item.url);
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text.append(item.url);
                }
            }
        }

        return this.getString(R.string.listening_to, text.toString());
    }

    /**
     * Saves the request first, because the permission result arrives later in
     * onRequestPermissionsResult, which needs the track position. If the permission is already
     * granted it acts at once: request types 1 and 2 map to themselves, and 3 maps to ringtone
     * type 4, the RingtoneManager alarm constant.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the explanation dialog comes first, and its OK button
            // issues the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the request type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Podcast37892.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast37892.this.pendingRequestType);
                                        break;
                                    default:
                                        // The negative button drops the pending request, as does
                                        // dismissing the dialog, which the cancel listener below
                                        // handles.
                                        Podcast37892.this.pendingRequestType = -1;
                                        Podcast37892.this.pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast37892.this.pendingRequestType = -1;
                                Podcast37892.this.pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Always explains first. OK opens the system write-settings screen with request code 50, and
     * onActivityResult resumes with requestStoragePermission if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingPosition = trackIndex;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                                Podcast37892.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Podcast37892.this.pendingRequestType = -1;
                                Podcast37892.this.pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast37892.this.pendingRequestType = -1;
                        Podcast37892.this.pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String dialogText, final DialogInterface.OnClickListener dialogClickListener, final DialogInterface.OnCancelListener dialogCancelListener) {
        new AlertDialog.Builder(this).setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Without a playlist only the message is shown. With one, the service receives the updated
        // playlist through syncWithServicePlaylist, which may also carry over its position.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            syncWithServicePlaylist(this.playlist);
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * Updates the service, the playlist and the persisted "REPEAT_MODE" value, in that order, then
     * shows the message. The options menu items pass null, so they change the mode without a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // A named preferences file rather than getPreferences, so any component that opens the
        // same name reads the value.
        SharedPreferences playerState = this.getSharedPreferences("com.mivorio.dev453956.app993481.SoundBoardActivity", MODE_PRIVATE);
        if (playerState != null) {
            // Get an editor
            SharedPreferences.Editor ed = playerState.edit();
            if (ed != null) {
                // put the preference
                ed.putString("REPEAT_MODE", mode.name());
                // Commit the change
                ed.commit();
            }
        }
        // A null or empty message skips the toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null string counts as changed.
     */
    private boolean isChangedHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Entry point used by the track info callbacks.
    static void deliverTrackInfo(Podcast37892 activity, AudioItem toShow, TrackMetadata result) {
        activity.showTrackInfo(toShow, result);
    }

    /**
     * Lookup callbacks may call this from any thread. It clears the lookup fields at once, so
     * onSaveInstanceState stops storing a finished lookup, and it posts all view work to the
     * handler.
     */
    private void showTrackInfo(final AudioItem toShow, final TrackMetadata result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        // the following must run on UI thread
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the spinner and stores the info before showing the info dialog,
                    // because onPrepareDialog fills the views only while showingTrackInfo is true
                    // and reads the fields set here; the text starts scrolled to the top.
                    Podcast37892.this.removeDialog(Podcast37892.GETTRACKINFODIALOGID);
                    Podcast37892.this.setTrackInfo(toShow, result);
                    Podcast37892.this.trackInfoScrollY = 0;
                    Podcast37892.this.showingTrackInfo = true;
                    Podcast37892.this.showDialog(Podcast37892.TRACKINFODIALOGID);
                    Podcast37892.this.isChangedHtml(toShow.url);
                }
            });
        }
    }

    /**
     * A real result adds the stream details under the title. For example, title "Ep 1" and result
     * title "Live" give "Ep 1", two line separators, then "Live". The result is compared with
     * TrackMetadata.empty() by identity. Artist, album and year are always cleared, so those
     * dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem toShow, TrackMetadata result) {
        String shoutcast;
        // The else path covers both null and the empty marker and leaves the stream section empty,
        // so it is hidden.
        if (result != null && result != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            trackTitle = (result.getTitle().length() > 0) ? toShow.title + sep + sep + result.getTitle() : toShow.title;
            // The stream section has five lines: online or offline, current and total listeners,
            // peak, maximum and bitrate, each taken from a format string resource.
            shoutcast = this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners)) + sep
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + sep
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + sep
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackTitle = toShow.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = toShow.description;
    }

    /**
     * Empties the track info, so that nothing of an earlier track shows in the dialog.
     */
    void clearTrackInfo() {
        trackTitle = trackAlbum = trackArtist = trackYear = trackShoutcast = trackDescription = "";
    }

    /**
     * New track info is shown from the top of its text.
     */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The lookup has ended: it is forgotten, as in showTrackInfo, so onSaveInstanceState no longer
     * saves it.
     */
    void refreshTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Prefers the playlist's own mode, then the bound service's, and falls back to SEQUENTIAL when
     * neither exists, as in onCreate before the service connects.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;

        if (this.playlist != null) {
            result = this.playlist.shuffleMode;
        } else {
            if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isLoadNoticeEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * False without a service or with a null or empty name; otherwise the service maps the stored
     * name to a path, and the file's existence decides.
     */
    private static boolean cacheFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Same lazy lookup as setStatusText, for the elapsed time label.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Starts a new task on each call; since API 11, AsyncTask.execute runs tasks one at a time on
     * a shared background thread, so overlapping calls queue instead of running together.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    // Carries the service's playback position and state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a new playlist is given.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the current field, the index search is skipped
                // and only the playback state is copied.
                if (!oldPlaylist.matches(this.playlist)) {
                    // If the service plays some other playlist, the new list is not handed over at
                    // all.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URL. For example, if the service plays index 3 and the
                    // refreshed list has a new episode at the top, indexOf finds the track at 4.
                    if (oldIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldCurrentTrack = this.audioService.getCurrentItem();
                        if (oldCurrentTrack != null) {
                            oldIndex = newPlaylist.indexOf(oldCurrentTrack);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUrl(oldCurrentTrack.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The state is copied whether or not the index changed.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // From here on the new list replaces the service's list; player type 2 matches the
            // value this activity puts in its play intents.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Receives cache service broadcasts while started; recyclerView is used without a null check,
     * because registration happens in onStart, after onCreate.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // Any status change redraws the whole list.
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUri);
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                // A toast appears only when the deleted URL belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUrl(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast37892.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                // Only the two cache files that the cache connection selects trigger a sync and a
                // redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37892_cache.dat"))) {
                    startCacheSync();
                    // Update GUI, too.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message is shown only when it is
                // non-empty.
                String errMsg = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast37892.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a load or an expansion replaces the playlist, a failed
     * load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards isSameAs would compare
                // against the new instance; it is also true when the service has no playlist yet.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat goes back to the default OFF, while the current shuffle mode is kept.
                Playlist.RepeatMode loadedRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist newPlaylist = Podcast37892_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncWithServicePlaylist(playlist);
                    // setupAdapter rebinds the list and may start auto play; the loaded list is
                    // then written back to the playlist file.
                    setupAdapter();
                    savePlaylistToFile();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isLoadNoticeEnabled();
                    isDebugLoggingEnabled();
                    isCacheEnabled();
                    // Rebuilds the menu so goto_current_track reflects the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not supply a saved playlist, it is rebuilt from the
                // resource arrays, and the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like a load, but does not save, since expandPlaylist asks the manager to
                // save after expanding; the spinner stops whether or not a list came back.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode loadedRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist newPlaylist = Podcast37892_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this activity's playlist, so
     * events from another list's playback do not reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);

                // A state change redraws the list so the rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    isDebugLoggingEnabled();
                }
            } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            } else if (!"com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
                // An error replaces the status text; a missing message leaves the text unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Requires both a bound service and a playlist; Playlist.isSameAs decides whether they are the
     * same list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Milliseconds between seek bar updates while playing.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 1000;

    /**
     * Each tick shows or hides the time label and flips blinkVisible; while the label has not been
     * found, the flag does not flip.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time once, then re-posts itself on the seek bar every 1000 ms
     * while the service reports playing; once playback stops the chain ends until something posts
     * it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERNAL);
                    }
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    /**
     * If the service holds a non-empty playlist that isSameAs ours, the service's instance
     * replaces ours and goes to the adapter, so both sides share one object. If the service has no
     * list or an empty one, ours is given to it, and a different non-empty list is left playing. A
     * cache sync then runs and any auto-play request is served, a specific track before the first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            isDebugLoggingEnabled();

            if ((playlist != null) && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                startCacheSync();

                // Served once: both requests are cleared after playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilt so goto_current_track can use the service that is now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * for ringtone type 1 a phone device; each failure shows a toast and stops. SetRingtoneService
     * then does the work from the item, the playlist folder and the type, and reports back through
     * broadcasts.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String errMsg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String errMsg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on any device; only the ringtone needs
                // telephony.
                if (this.isPhoneDevice() || ringtoneType != 1) {
                    // Let the service set the ringtone from the audio item.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager constants 4, 2 and 1 to display names for the error toasts. Any
     * other value throws, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int rtnValue;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                rtnValue = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rtnValue = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                rtnValue = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(rtnValue);
    }

    // Class used to interface with background cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in our own process
            // we can cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The shared "audio_cache.dat" is selected and this activity's
            // "Podcast37892_cache.dat" preloaded; a LOADED broadcast for either file starts
            // another sync. onStart repeats both calls when the binding has survived.
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37892_cache.dat");
            isCacheEnabled();
            // Marks the service active only while it plays this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter stops reading cache state, but audioCacheService keeps its reference
            // until onStop clears it.
            cacheServiceBound = false;
            cacheManager = null;
            isCacheEnabled();
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    /**
     * Ids for the managed dialogs: TRACKINFODIALOGID shows the info, and GETTRACKINFODIALOGID is
     * the spinner whose preparation starts the lookup.
     */
    private static final int TRACKINFODIALOGID = 2;
    private static final int GETTRACKINFODIALOGID = 3;
    /**
     * Scroll offset of the info text: set to 0 for new info, saved by onSaveInstanceState while
     * the dialog shows, and applied in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and returns true when any cache entry changed. A persistent
         * entry whose file is gone, or whose storage is unmounted, loses persistence; a downloaded
         * non-persistent entry becomes persistent if its file exists and goes back to NONE
         * otherwise. With the service bound, queued items are downloaded if allowed, and play
         * marks are brought in line with the service.
         */
        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean updated = false;
            // Copied into a local, since onStop may set the field to null while the task runs.
            final AudioCacheService audioCacheService = Podcast37892.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = StorageUtils.isStorageAvailable();
                boolean canDownload = StorageUtils.isAutoDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, isCurItem is used only in conditions that also
                    // test isPlayingPlaylist, so the empty item merely fills the slot.
                    AudioItem curItem = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled for every item, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.url;
                        final boolean isCurItem = item.isSameAs(curItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (!(storageMounted && cacheFileExists(audioCacheService, cacheItem.filePath))) {
                                    audioCacheService.setPersistent(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageMounted && cacheFileExists(audioCacheService, cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                // Live streams and items without a remote URL are left as they
                                // are.
                                if (item.hasRemoteUrl() && !item.source.isLiveStream()) {
                                    audioCacheService.downloadFile(item.url, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlayingPlaylist || !isCurItem)) {
                                // A PLAYING or STREAMING mark on an item other than the one the
                                // service plays becomes STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (isPlayingPlaylist && isCurItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and no play state is touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.url;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (!(storageMounted && cacheFileExists(audioCacheService, cacheItem.filePath))) {
                                    audioCacheService.setPersistent(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageMounted && cacheFileExists(audioCacheService, cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }
            // onPostExecute redraws the list only when this is true.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or a missing list view does nothing.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean notify = ((Boolean) result).booleanValue();

            if (!isCancelled() && notify && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, which must be filled before the service starts.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.SAVE", null, this, Podcast37892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37892_playlist.json");
        Podcast37892_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColorItemIndex, int swatchColor) {
        if (swatchColorItemIndex != -1) {
            this.toolbarSwatch = swatchColorItemIndex;
        }
    }

    /**
     * Sets the current index first so the adapter and the service agree, then sends PLAY with that
     * index; without a bound service or an item at the index nothing is sent. A saved cache
     * progress of 0 or more is passed as SEEK_TO, so the track resumes where it last stopped. If
     * the service is not bound yet, it is bound with the play intent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem trackToPlay = null;
        final PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist, so a missing adapter means
            // nothing plays.
            trackToPlay = (AudioItem) adapter.getItem(index);
        }
        if (trackToPlay != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int offset = this.audioCacheService.getProgress(trackToPlay.url);
                if (offset >= 0) {
                    playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", offset);
                }
            }
            startService(playIntent);
            // Makes setStatusText look the title view up again.
            this.trackTitleText = null;

            if (!this.audioServiceBound) {
                this.audioServiceBindRequested = true;
                // bindService-> onServiceConnected
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row without a position, are ignored. The
     * playlist goes through the manager's static slot because the intent carries only the index,
     * and FLAG_ACTIVITY_CLEAR_TOP clears the activities above an episode screen already in the
     * task.
     */
    @Override
    public void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37892_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37892_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    /**
     * Play, pause and stop need a bound service; play hands over the playlist and starts its
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * plays this list; otherwise they move the playlist's own cursor and redraw, so the change
     * takes effect on the next play.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(prevIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.playPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(nextIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's answer.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                return;
            }
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from the default OFF, so a tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : getDefaultRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the list, restores the saved fields and reads the auto-play extra before getting a
     * playlist. It loads the saved file through the manager or builds the list from resources;
     * when the manager is already busy, it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37892_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getAppIconResId(this);
        }

        boolean needPlaylistLoad = false;
        if (savedInstanceState != null) {
            // An interrupted lookup (a saved "GettingTrackInfo" item) forces a fresh playlist load
            // below.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                needPlaylistLoad = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Skipped while the manager is already loading or expanding; its result arrives as a
        // broadcast once onStart has registered the receiver.
        if (!Podcast37892_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isUpToDate(this, R.array.Podcast37892_track_types, R.array.Podcast37892_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info open or a lookup
                // pending, the age limit is 0.
                long maxAge = this.showingTrackInfo || needPlaylistLoad ? 0 : 86400000; // 1 day
                this.loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built synchronously from the resource arrays and
                // shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast37892/podcast_playlist_2";
                Playlist.PlaylistExpander filledBuilder = builder.setResources(this, R.array.Podcast37892_track_files, R.array.Podcast37892_track_titles,
                        R.array.Podcast37892_track_descriptions, R.array.Podcast37892_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                filledBuilder.shuffleMode = this.getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37892_Episode";
                this.playlist = filledBuilder.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isUpToDate(this, R.array.Podcast37892_track_types, R.array.Podcast37892_track_files);
            }
            if (Podcast37892_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll position every time the screen leaves the foreground.
        super.onPause();
        this.savePreferences();
        retainingInstance = false;
    }

    /**
     * Binds both services unless they are bound or a bind is pending, and registers each of the
     * four receivers that is still null. The cache service is also started, so it keeps running
     * after onStop unbinds it; the audio service is only bound here and is started by play
     * intents.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
        // audioService.
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBindRequested) {
            this.cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            // The binding survived, so the cache files are selected again, as the cache connection
            // callback does.
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.preloadCache("Podcast37892_cache.dat");
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist if it is expandable and the manager is idle, cancels the sync and unbinds
     * the audio service. It then detaches the cache from the adapter, asks the cache to save and
     * unbinds it, unregisters every receiver and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Podcast37892_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }
        PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // Runs before audioCacheService is cleared below, so the save request still receives the
        // service reference.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup; audioService is released here rather than in onStop, where only
     * the binding ends.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is an always-shown action with its icon when showShareAction is set, and is removed
     * otherwise. The refresh item is kept only with needRefreshAction, and keeping it lets a
     * pending progressRunning start the spinner now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem menuItem;

        // Go-to-current-track is visible only when the service plays this list and the list has a
        // current index.
        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingPlaylist && index != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        boolean handled = false;

        switch (menuItem.getItemId()) {

            // Saves the scroll position, then rebuilds the list from resources; PLAYLIST_EXPANDED
            // brings it back.
            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Opens the episode screen for the playing index; otherwise a toast explains, and the
            // item counts as handled either way.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast37892_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast37892_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                final Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            // The repeat items take effect only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Prefers the service's title plus its current URL, skipping the no_track placeholder.
            // Without a service track it uses the playlist's current item text, and with nothing
            // else the app title.
            case R.id.share:
                String toSend = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        toSend = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += item.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    toSend = this.getListeningText(this.playlist.getCurrentItem());
                }
                if (toSend.length() == 0) {
                    toSend = this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.podcastId));
                }

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, toSend);
                this.startActivity(intentShare);
                handled = true;

                break;

            default:
                break;
        }

        // Items not handled above go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast37892.parentLinkChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is ignored and the
     * permission is checked directly; the flow continues to the storage step only while a request
     * is pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingPosition != -1) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission: a granted first result sets ringtone type
     * 1, 2 or 4 for the pending position, and a denial does nothing. The pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's stored status picks the next step:
     * EXPANDED expands from resources again, SAVED reloads the file if it is under a day old, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is open and its view exists;
     * onCreate reads 0 when the key is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // These keys must match the ones read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Hands the manager a playlist template with the same settings as onCreate's direct build,
     * plus the four resource arrays to expand from. The manager saves the result to the playlist
     * file and broadcasts PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; either one stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast37892_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast37892/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37892_Episode";
        Podcast37892_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource arrays holding the track files, titles, descriptions and types
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37892_track_files);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37892_track_titles);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37892_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37892_track_types);

        // This one tells which file to save to
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37892_playlist.json");

        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev453956.app993481.Podcast37892.PlaylistManager.action.LOAD", null, this, Podcast37892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME", "Podcast37892_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache service; the cache
     * service is passed while bound, so the constructor may get null. Auto play happens here only
     * if the service is bound and either starting or paused on another list, so a list already
     * playing is not restarted.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PodcastAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast37892));
        } else {
            PodcastAdapter playlistAdapter = (PodcastAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheManager(this.audioCacheService);
                }
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameSession = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !sameSession)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when nothing played, so this path tries the request at most once;
                // if the service was not bound yet, this block is skipped and onServiceConnected
                // serves the request instead.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean sameSession = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !sameSession)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved by savePreferences, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        int topItem;

        // Restore the saved list position.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topItem);
            }
        }
    }

    /**
     * The group id carries the action code and the item id the track position, both set in
     * buildContextMenu. Group 6 stores the item and shows the spinner, whose preparation starts
     * the lookup; groups 1 to 3 need write-settings access first and storage permission second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Audio item details
            if (this.playlist != null) {
                AudioItem selectedAudioItem = this.playlist.getItem(itemId);
                if (selectedAudioItem != null) {
                    this.trackInfoItem = selectedAudioItem;
                    this.showDialog(Podcast37892.GETTRACKINFODIALOGID);
                }
            }
            return true;
        }
        switch (groupId) {
            // Without write-settings access the settings screen comes first, and onActivityResult
            // then resumes with the storage step.
            case 1: // Ringtone
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm Sound
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the item's listening text as plain text, falling back to the app title.
            case 4:
                if (this.showShareOption) {
                    Intent intentShare = null;
                    int messageId;
                    if (this.playlist != null) {
                        AudioItem selectedAudioItem = this.playlist.getItem(itemId);
                        if (selectedAudioItem != null) {
                            String toSend = this.getListeningText(selectedAudioItem);
                            if (toSend.length() == 0) {
                                toSend = this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.podcastId));
                            }
                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, toSend);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intentShare != null) {
                        this.startActivity(intentShare);
                    }
                }
                break;
            // Download and play: the cache service downloads the file and then fires the play
            // PendingIntent, built with a fresh request code. Without a bound cache service, the
            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if (selectedAudioItem != null && selectedAudioItem.hasRemoteUrl() && !selectedAudioItem.source.isLiveStream()) {
                        // Download audio asynchronously and play
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent autoPlayIntent = Podcast37892.createPlayPendingIntent(this, this.playlist, itemId, selectedAudioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedAudioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", selectedAudioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, through the bound service or, if it is unbound, a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if (selectedAudioItem != null && selectedAudioItem.hasRemoteUrl() && !selectedAudioItem.source.isLiveStream()) {
                        // Download audio asynchronously
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", selectedAudioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selectedAudioItem.url, false);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if (selectedAudioItem != null) {
                        audioCacheService.cancelDownload(selectedAudioItem.url);
                    }
                }
                break;
            }
            // Stream (14) and play (15) both go through playTrack, which resumes from saved
            // progress.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of the list the service is playing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the playing track, rewind seeks the service to 0 and resets the saved progress;
            // for any other track only the saved progress is reset, so the next playTrack starts
            // from the beginning. The list redraws when either of these happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean performed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Don't start a new instance, just tell the current one to seek.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        performed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        performed = true;
                    }
                    if (performed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound service or, if it is unbound, with a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if (selectedAudioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", selectedAudioItem.url);
                            this.startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(selectedAudioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Menu entries use the action codes handled in onContextItemSelected, with the track position
     * as item id. Without a bound cache service, only the share and track info entries are added.
     */
    @Override
    public void buildContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position, or a missing playlist, adds no entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                final String title = item.title;
                contextMenu.setHeaderTitle(title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // Remote items that are not downloaded get download, stream, pause, stop and
                // rewind entries depending on cache status and playback; other items get play,
                // pause, stop, rewind and delete.
                if (item != null && item.hasRemoteUrl() && !item.isLocal() && !this.audioCacheService.isDownloaded(item.url)) {
                    if (Podcast37892.showCacheOptions) {
                        CacheItem.CacheStatus status;
                        // The download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean allowDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (allowDownload) {
                            if (this.audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean itemDownloading = (this.audioCacheService != null && this.audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING);
                    if (itemDownloading) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean allowStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (allowStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The item counts as current only if the service plays this list and the
                    // list's current index is this position.
                    boolean isCurrentTrack = (this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            && this.playlist.isCurrentTrack(position);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.url) > 0) {
                        // A track that is not current gets rewind when the cache holds saved
                        // progress for it.
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            && this.playlist.isCurrentTrack(position);
                    // This branch reads the playlist's stored playbackState, which
                    // syncWithServicePlaylist copies from the service, instead of asking the
                    // service.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered unless this very track is playing right now.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.audioCacheService.isDownloaded(item.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info are added for every valid position, with or without the cache
            // service.
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates each managed dialog once per id; the info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and both its OK and its cancel clear showingTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog = null;

        switch (id) {

            case TRACKINFODIALOGID:
                final LayoutInflater factory = LayoutInflater.from(Podcast37892.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(Podcast37892.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = trackInfoBuilder.create();
                break;
            case GETTRACKINFODIALOGID:
                // Cancelling the spinner aborts a running lookup and removes the dialog, so the
                // next showDialog creates it anew.
                final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(Podcast37892.this.getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(Podcast37892.GETTRACKINFODIALOGID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show. For the info dialog it fills the title, or a no-title text, and shows
     * each of the artist, album, year, stream and description sections only when its text is
     * non-empty, hiding heading, line and text together. For the spinner it starts the lookup that
     * ends in showTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACKINFODIALOGID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                View lineView;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }

                View heading;
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTRACKINFODIALOGID) {
            // Live streams use a remote metadata task unless their URL equals lastBadHtml, in
            // which case the info shows at once with empty metadata. Assets are read through a
            // file descriptor, and everything else uses an HTTP lookup; each started task is
            // stored in trackInfoTask so it can be cancelled.
            final AudioItem toShow = this.trackInfoItem;
            if (toShow != null) {
                if (toShow.source.isLiveStream()) {
                    if (this.isChangedHtml(toShow.url)) {
                        // Get the stream's metadata
                        this.trackInfoItem = toShow;
                        Podcast37892MetadataListener callback = new Podcast37892MetadataListener(this, toShow);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{toShow.url});
                        return;
                    }
                    this.showTrackInfo(toShow, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = toShow;
                Podcast37892TrackInfoCallback callback = new Podcast37892TrackInfoCallback(this, toShow);
                if (toShow.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String assetPath = toShow.url;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // For folder "shows" and URL "ep1.mp3" the asset is "shows/ep1.mp3"; a
                        // null or empty folder uses the URL alone.
                        final String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (final IOException ex) {
                        // openFd fails, for example on a compressed asset; the lookup fields are
                        // cleared and the plain item info is shown instead.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        // the following must run on UI thread
                        if (this.handler != null) {
                            this.handler.post(new Podcast37892PlainTrackInfoRunnable(this, toShow));
                        }
                        return;
                    }
                }
                HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{toShow.url});
                return;
            }
            // the following must run on UI thread
            if (this.handler != null) {
                // No item is set, so an error runnable is posted instead of a lookup.
                this.handler.post(new Podcast37892TrackInfoErrorRunnable(this));
            }
        }
    }
}
