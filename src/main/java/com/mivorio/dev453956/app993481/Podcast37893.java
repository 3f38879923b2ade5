/*
 * Drives a podcast track-list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PodcastAdapter, and turns taps, options items and context-menu choices into intents for
 * the audio, cache, playlist-manager and ringtone services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop saves state, cancels
 * the cache sync, unbinds both services and unregisters the receivers, so code that touches the
 * service fields has to cope with them being null. Playlist loading and expanding run in
 * Podcast37893_PlaylistManager, which hands its result back through its static current playlist
 * plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. CacheSyncTask reconciles cache entries
 * with files on storage and with playback, and a track-info dialog is filled from fields that
 * background metadata tasks set through showTrackInfo.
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
 * Besides handling the transport buttons through View.OnClickListener, the activity overrides
 * openEpisode and buildContextMenu, which PodcastAdapter calls back for a tapped or long-pressed
 * row; the row position it passes is used directly as the playlist index.
 */
public class Podcast37893 extends MivorioActivity implements
		View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.OnItemContextMenuListener {
	
	/**
	 * Gates the two download entries in buildContextMenu; being static, one value is shared by
	 * every instance of this screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static helper consulted by isParentReachable; one instance serves every instance of this
	 * screen.
	 */
	private static NavigationChecker navigationHelper =
			new NavigationChecker();
	/**
	 * Last text shown in the track title view; kept in the saved state under "StatusText" so
	 * onCreate can put it back after recreation.
	 */
	private String statusText;
	
    /**
     * Wraps the play intent in a service PendingIntent. Intents that differ only in extras count
     * as the same PendingIntent, and with flags 0 an existing match is returned unchanged, so the
     * caller's requestCode is what keeps intents for different tracks apart.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
            final int trackIndex, final String title, final int requestCode) {
        // createPlayIntent also creates a second PendingIntent of its own, so each call here makes
        // two PendingIntents.
        final Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(final Context context, final Playlist playlist,
            final int trackIndex, final String title) {
        // The PLAY action string and AudioService as target match what onClick and playTrack send
        // through the bound service's getPlayAction.
        final Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this class writes to audioService.playerType wherever it
        // hands over a playlist; keep the two in step.
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
        // Without a playlist the PLAYLIST_ID extra is left out altogether, so the receiver sees a
        // missing extra rather than a placeholder id.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37893_PlaylistManager.getActionPrefix());
        // An empty or null title leaves the TITLE extra absent instead of storing an empty string.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TITLE", title);
        }

        // The nested PendingIntent asks the playlist manager to load Podcast37893_playlist.json,
        // the same file loadPlaylist and savePlaylist use. It gets a code from
        // RequestCodes.nextCode so that it is not matched with an earlier load PendingIntent
        // carrying other extras.
        final Intent loadIntent = Podcast37893_PlaylistManager.createLoadIntent(context, "Podcast37893_playlist.json");
        final PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.nextCode(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
	
	/**
	 * Refresh action in the options menu, captured in onCreateOptionsMenu; null until the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu reads it to start the animation late. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist goes
	 * through the playlist manager and saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	
    protected RecyclerView trackList;
    /**
     * Used both to lay out the rows and to save and restore the first fully visible row in the
     * activity preferences.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; null before the first
     * connection, so callers check it first.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop; while null, download and
     * delete requests go out as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * The playlist this screen shows. It starts from resource arrays or the manager's load, and
     * PlaylistManagerReceiver replaces it with the manager's current playlist; audioConnection may
     * swap it for the service's own instance when both are the same list.
     */
    private Playlist playlist;
    private CacheManager playlistSource;

    /**
     * These three views are looked up lazily with findViewById and dropped in onStop; code that
     * updates them skips the work while they are null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences.getPlayMode at each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    
    /**
     * One Toast reused by setShuffleMode and setRepeatMode, so quick successive mode changes
     * replace the message rather than queue several toasts.
     */
    private Toast toast = null;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    
    private int positionUnset = -536870913;
    private int durationUnset = -536870913;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; -1 reports leave it unchanged.
     */
    private int toolbarColor;
    
    /**
     * serviceBound becomes true when the connection arrives, serviceBindingStarted when
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, because a bind still waiting for its connection must be undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

    /**
     * Same pairing for the cache service: cacheStarted marks the start-and-bind call in onStart,
     * cacheBound the arrived connection.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    
    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification sound, alarm)
     * in onContextItemSelected; while false the choice does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the share row in the context menu and its handler; shareMenuEnabled
     * controls the share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Each receiver below is created and registered in onStart and unregistered and nulled in
     * onStop; null means not registered, which is what lets onStart register each one once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int STATUS_DIALOG = 3;
    
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Phase of the blinking time display; the value applied on a run is the one before the flip.
     */
    private boolean blinkVisible = false;
    
    /**
     * Each run shows or hides the current-time text and flips blinkVisible. Starting from false,
     * the first run hides the text, the second shows it, and so on; nothing happens while
     * currentTimeView is null.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Update the time indicator
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            } // run
        }
    );

    /** A progress updater to update the UI for position changes. */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        	// Does nothing once onStop has dropped seekBar, and also stops the self-rescheduling
        	// below.
        	if (audioService != null && seekBar != null) {
	            int pos = audioService.getPosition();
	            // The service reports -1 when it has no position; the bar is still set to that
	            // value, but the time text shows "0:00" instead of a formatted -1.
	            if (pos != -1) {
		            seekBar.setProgress(pos);
		            if (currentTimeView == null) {
		            	currentTimeView = (TextView) findViewById(R.id.time_current);
		            }
		            if (currentTimeView != null) {
		            	currentTimeView.setText(TimeFormatter.formatTime(pos));
		            }
	            }
	            else {
		            seekBar.setProgress(pos);
		            if (currentTimeView == null) {
		            	currentTimeView = (TextView) findViewById(R.id.time_current);
		            }
		            if (currentTimeView != null) {
		            	currentTimeView.setText("0:00");
		            }
	            }
	            // Reposts itself on the seek bar every 1000 ms while the service is playing. Once
	            // playback stops the chain ends and has to be posted again to resume updates.
	            if (audioService.isPlaying()) {
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
        	}
        }
    };
    
    /**
     * Icon resource id found once in onCreate; it is passed to AppUtils.getAppTitle for the share
     * text used when nothing better is available.
     */
    int appIdentifier = -1;
    
    /**
     * The six trackInfo strings and the scroll offset are the model for the track-info dialog:
     * showTrackInfo and clearTrackInfo write them, onPrepareDialog shows each one, and
     * onSaveInstanceState keeps them. An empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * True while the track-info dialog should be on screen; set by showTrackInfo, cleared by the
     * dialog's OK and cancel listeners, and saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState read the dialog's
     * views through it.
     */
    private View trackInfoView;

    /**
     * Item whose track info is being fetched. onPrepareDialog for STATUS_DIALOG starts a fetch for
     * it, showTrackInfo clears it, and it is saved as a parcelable so a fetch cut off by
     * recreation counts as showing track info afterwards.
     */
    AudioItem pendingAudioItem;
    /**
     * Row to play as soon as both the playlist and the service exist, taken from the
     * "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected and refreshAdapter
     * gets there first uses it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Running metadata task; cancelled when the status dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingLoadTask;

    /**
     * isNewHtml treats a URL equal to this value as not new, and then live-stream metadata is not
     * fetched for it. Declared volatile so reads on other threads see the latest write; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    
    /**
     * True when Playlist.isUpToDate reports so for the track arrays; then the playlist is loaded
     * and saved through the manager, and onRestart and onStop do their manager work.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first row is played once the service is connected and the adapter is ready;
     * both paths reset it.
     */
    private boolean startPlaybackPending;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37893_activity_title);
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
		// The parent class names come from the string array resource activity_000_classes.
		final String[] tmpArray = getResources().getStringArray(R.array.activity_000_classes);
		return(tmpArray);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared NavigationChecker whether the parent screen can be reached, using the
		// key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses when it opens the system write-settings
	 * screen. If the permission is there on return, the stored ringtone request goes on to the
	 * storage-permission step; otherwise the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Returning from the write settings screen
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            // -1 in either field means no request is waiting, for example after the permission
	            // dialog was cancelled.
	            if (pendingRequestType != -1 && pendingTrackIndex != -1) {
	                setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
	            }
	        }
	        else {
	            // Permission was not granted
	            pendingRequestType = -1;
	            pendingTrackIndex = -1;
	        }
	    }
	    // Called for every request code, so codes this class does not use still reach the base
	    // class.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop are sent to the bound service as start intents built from its own
	 * action strings and class; with no service connected they do nothing. Previous and next go to
	 * the service only when it is playing this playlist; otherwise they just move this playlist's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
	    if (v == null) return;
	    final int id = v.getId();
	    if (id == R.id.play) {
	        if (audioService != null) {
	            // The playlist is handed over before PLAY is sent, so the TRACK_INDEX in the
	            // intent refers to this list; the index is the playlist's current one, or 0 with
	            // no playlist.
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX",
	                    playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
	            startService(intent);
	            analyticsEventName();
	            getActivityTitleForAnalytics();
	        }
	    }
	    else if (id == R.id.pause) {
	        if (audioService != null) {
	            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	    }
	    else if (id == R.id.stop) {
	        if (audioService != null) {
	            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	    }
	    else if (id == R.id.prev) {
	        // isPlayingThisPlaylist checks audioService for null itself, so the service is safe to
	        // use inside this branch.
	        if (isPlayingThisPlaylist()) {
	            final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	        else if (playlist != null) {
	            playlist.playPrevious();
	            // Redraws the rows so they show the new current index that the playlist cursor now
	            // points to.
	            final RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if (id == R.id.next) {
	        if (isPlayingThisPlaylist()) {
	            final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	        else if (playlist != null) {
	            playlist.advance(Playlist.AdvanceMode.MANUAL);
	            final RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if (id == R.id.indicator_shuffle) {
	        // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
	        // becomes SEQUENTIAL.
	        final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
	        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        }
	        else {
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        }
	    }
	    else if (id == R.id.indicator_repeat) {
	        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the starting
	        // mode comes from currentRepeatMode, which returns OFF, so the first tap selects
	        // ONE_TRACK.
	        final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : currentRepeatMode();
	        switch (repeatMode) {
	            case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	            case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	            case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;
	            default:
	                break;
	        }
	    }
	}

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the item id as
	 * the row position; groups 1 to 4 are handled there as plain numbers and must not be reused
	 * here.
	 */
	static final int TRACK_INFO_GROUP = 6;
	static final int DOWNLOAD_AND_PLAY_TRACK_GROUP = 11;
	static final int DOWNLOAD_TRACK_GROUP = 12;
	static final int CANCEL_DOWNLOAD_TRACK_GROUP = 13;
	static final int STREAM_TRACK_GROUP = 14;
	static final int PLAY_TRACK_GROUP = 15;
	static final int PAUSE_TRACK_GROUP = 16;
	static final int STOP_TRACK_GROUP = 17;
	static final int REWIND_TRACK_GROUP = 18;
	static final int DELETE_TRACK_GROUP = 19;

	/**
	 * Builds "title (album, artist, date) url" from whichever parts are non-empty and puts it into
	 * the listening_to string. For example title "Intro", artist "Host", a date text and no album
	 * give "Intro (Host, <short date>) <url>". Without a title only the URL is used, and with
	 * neither the format string gets an empty argument.
	 */
	private String buildTrackLabel(final AudioItem audioItem) {
		String trackLabel = "";
	    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
	        final String album = audioItem.album;
	        final String artist = audioItem.artist;
	        final String year = audioItem.dateText;
	        final boolean hasAlbum = album != null && album.length() > 0;
	        final boolean hasArtist = artist != null && artist.length() > 0;
	        final boolean hasYear = year != null && year.length() > 0;
	        trackLabel = audioItem.title;
	        // The parenthesis is opened only when at least one of album, artist and date exists,
	        // and each later part is prefixed with ", " only when something came before it.
	        if (hasAlbum || hasArtist || hasYear) {
	            trackLabel += " (";
	            if (hasAlbum) {
	                trackLabel += album;
	                if (hasArtist) {
	                    trackLabel += ", " + artist;
	                }
	                if (hasYear) {
	                    // The date text goes through DateParser and is shown with the date only
	                    // and abbreviated month and weekday names, in the device locale.
	                    final Date date = DateParser.parse(year);
	                    trackLabel += ", " + DateUtils.formatDateTime(this,
	                        date.getTime(),
	                        DateUtils.FORMAT_SHOW_DATE
	                        | DateUtils.FORMAT_ABBREV_ALL);
	                }

	            }
	            else if (hasArtist) {
	                trackLabel += artist;
	                if (hasYear) {
	                    final Date date = DateParser.parse(year);
	                    trackLabel += ", " + DateUtils.formatDateTime(this,
	                        date.getTime(),
	                        DateUtils.FORMAT_SHOW_DATE
	                        | DateUtils.FORMAT_ABBREV_ALL);
	                }
	            }
	            else if (hasYear) {
	                final Date date = DateParser.parse(year);
	                trackLabel += DateUtils.formatDateTime(this,
	                    date.getTime(),
	                    DateUtils.FORMAT_SHOW_DATE
	                    | DateUtils.FORMAT_ABBREV_ALL);
	            }
	            trackLabel += ")";
	        }
	        if (trackLabel.length() > 0) {
	            trackLabel += " ";
	        }
	        // In the titled branch the URL is appended after a space even when the item's url is
	        // null, which then adds the text "null".
	        trackLabel += audioItem.url;
	    }
	    else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
	        trackLabel = audioItem.url;
	    }
	    // listening_to is a format string with one argument; the share code treats an empty return
	    // as "nothing to share", but this method's result includes the string's own text.
	    return getString(R.string.listening_to, trackLabel);
	}
	
	/**
	 * The ringtone request (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
	 * answer; -1 when none. The type doubles as the permission request code, which is how
	 * onRequestPermissionsResult finds the RingtoneManager type.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Stores the request first so the asynchronous answers (dialog, permission callback, settings
	 * return) can find it. With storage permission already granted it sets the sound at once;
	 * otherwise it asks for WRITE_EXTERNAL_STORAGE, behind an explanation dialog when the platform
	 * says a rationale should be shown.
	 */
	private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        
        final int hasDownloadPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasDownloadPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code, so
                                    // onRequestPermissionsResult gets 1, 2 or 3 back.
                                    ActivityCompat
                                            .requestPermissions(
                                                Podcast37893.this,
                                                new String[]{
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType
                                    );
                                    break;
                                // Negative, any other button and cancel all drop the stored
                                // request, so a later grant elsewhere cannot set a sound the user
                                // turned down.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Do nothing
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Don't continue
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType
                );
            }
        }
        else {
            // Maps the request type to the RingtoneManager type; any other type sets nothing but
            // still clears the stored request.
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Sends LOAD to the playlist manager for Podcast37893_playlist.json. maxAge is passed in
	 * milliseconds; 86400000 ms is 24 hours. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent(
				"com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.LOAD",
				null, this, Podcast37893_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
				"Podcast37893_playlist.json");
		intent.putExtra(
				"com.mivorio.dev453956.app993481.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}
	
    /** Shows the track info dialog for the specified item and stream metadata. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first means onSaveInstanceState no longer stores the item, so a
        // recreation from here on does not start the fetch again.
        pendingLoadTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            // Posted to the main-thread handler, since the metadata tasks call back through their
            // listeners and dialogs may only be changed on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(STATUS_DIALOG);
                    
                    // Null or the TrackMetadata.empty() instance gives a title-only dialog with no
                    // stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The item title and the stream's current title are separated by a blank
                        // line; for example "Show" and "Song" become "Show", empty line, "Song".
                        // An empty stream title leaves just the item title.
                        final String delimiter = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        final int statusStringId = metadata.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        final String statusString = getString(statusStringId);
                        
                        final String currentListenersString = getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.totalListeners)
                        );
                        
                        final String peakListenersString = getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners));
                        
                        final String maxListenersString = getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners));
    
                        final String bitrateString = getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                        
                        // Five lines joined with the platform line separator: status, current and
                        // total listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(statusString).append(delimiter)
                                .append(currentListenersString).append(delimiter)
                                .append(peakListenersString).append(delimiter)
                                .append(maxListenersString).append(delimiter)
                                .append(bitrateString)
                                .toString();
                    }
                    // Artist, album and year are emptied so sections left over from an earlier
                    // track are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog opens at the top instead of at the last saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is built once by onCreateDialog and filled from the fields above
                    // by onPrepareDialog each time it is shown.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }
    
    /** Empties the track info, so that nothing of an earlier track is shown. */
    static void clearTrackInfo(final Podcast37893 owner) {
        owner.trackInfoTitle = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
    }

    /** A new track info dialog starts at the top of its text. */
    static void prepareTrackInfoDialog(final Podcast37893 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** Drops the track info dialog, so the next showDialog makes it again from the fields. */
    static void refreshTrackInfoViews(final Podcast37893 owner) {
        owner.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Applies the mode to the playlist, hands the playlist to the service, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Handing the playlist back through setPlaylistFromManager lets the service pick up
            // the new mode when it plays this playlist.
            setPlaylistFromManager(playlist);
        }
        // The reused toast makes the latest message replace the previous one.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" in the preferences file named after SoundBoardActivity. The options-menu
     * callers pass null text, so only the shuffle and repeat indicators show a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev453956.app993481.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage synchronously on the calling thread and returns whether
                // it succeeded.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                // Show a toast indicating the repeat mode
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener handles back or an outside tap, where no button is pressed.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * False for null or for the URL stored in lastBadHtml, true for any other URL; an empty URL
     * counts as new.
     */
    private boolean isNewHtml(final String testString) {
        return testString != null && !testString.equals(lastBadHtml);
    }

    /** Whether the cached file at the given path exists on storage. */
    private boolean isCachedFilePresent(final AudioCacheService audioCacheService, final String path) {
        // The path from the cache entry goes through getFilePath before the existence check; a
        // missing service or an empty path counts as absent without touching storage.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * Used when the app may not change system settings. On OK it opens the platform's
     * manage-write-settings screen for this package with request code 50, and onActivityResult
     * goes on with the stored request once the user comes back.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev453956.app993481"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Don't continue
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /** Points the audio service at a playlist delivered by the playlist manager. */
    private void setPlaylistFromManager(final Playlist newPlaylist) {
        // With no service or no new playlist nothing happens, not even a hand-over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is on another playlist that is not the same as newPlaylist, it is
                // left alone and newPlaylist is not handed over, so loading this screen's playlist
                // does not take over playback of an unrelated list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Moves the service's current track into newPlaylist. The service's index is
                    // trusted only if the item there is the one the service is playing; otherwise
                    // the playing item is looked up in newPlaylist by identity, then by URL.
                    // Example: the service is at index 3 but plays the item now at index 5 of the
                    // reloaded list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist, so
                // buildContextMenu's state-based choices match the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or when the match checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState even when the view cannot be found yet.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder; a different binder type makes the cast throw.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding the same non-empty list keeps its own instance, and the
                // activity and adapter switch to it so both share one current index and state. A
                // service with no or an empty playlist gets this one; a service playing a
                // different list is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final PodcastAdapter adaptor = (PodcastAdapter) trackList.getAdapter();
                        if (adaptor != null) {
                            adaptor.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
                // Only the latest task is kept in cacheSyncTask, which onStop cancels; the
                // cacheConnection and the LOADED broadcast replace it the same way.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                // An explicit auto-play row wins over the plain "start playback" flag; both are
                // reset so playback starts once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The goto_current_track item depends on the service, so the menu is rebuilt once it
            // is available.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
           // Only the flag is cleared; audioService keeps its last reference until onDestroy.
           serviceBound = false;
        }
    };
    
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
        	// Selects the shared cache file and then preloads this screen's own cache file;
        	// onStart repeats both calls when the service is still bound.
        	audioCacheService.selectCache("audio_cache.dat");
        	audioCacheService.preloadCache("Podcast37893_cache.dat");
            if (audioService != null && playlist != null) {
                // Marks the service active when it already plays this playlist.
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            final PodcastAdapter adaptor = (PodcastAdapter) trackList.getAdapter();
            if (adaptor != null) {
                // From here the adapter can query download state for each row.
                adaptor.setCacheManager(audioCacheService);
            }
            
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
           // playlistSource is cleared and the adapter loses its cache manager, but
           // audioCacheService keeps its reference until onStop.
           cacheBound = false;
           playlistSource = null;
           final PodcastAdapter adaptor = (PodcastAdapter) trackList.getAdapter();
           if (adaptor != null) {
               adaptor.setCacheManager(null);
           }
        }
    };
    
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The findViewById calls below rely on the layout being in place once super.onCreate
		// returns.
		super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37893_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize means changes to the list contents do not resize the RecyclerView
		// itself.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
	      
      // appIdentifier starts at -1, so this runs on each new instance.
      if (appIdentifier == -1) {
          appIdentifier = AppUtils.getAppIconResId(this);
      }
      boolean shouldShowTrackInfo = false;
      // Restores the dialog state, status text and refresh flags saved by onSaveInstanceState
      // under the same keys.
      if (savedInstanceState != null) {
          shouldShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = shouldShowTrackInfo;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          
          pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
          // A fetch cut off by recreation counts as showing track info, which sets maxAge below to
          // 0.
          if (pendingAudioItem != null) {
              shouldShowTrackInfo = true;
          }
          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          statusText = savedInstanceState.getString("StatusText");
          if (statusText != null) {
              setStatusText(statusText);
          }
          progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      final Intent intent = getIntent();
      if (intent != null) {
          // -1 when the launching intent has no "AutoPlayTrack" extra.
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }
      startPlaybackPending = false;
      
      // While the manager is idle this screen starts its own playlist work; otherwise it waits for
      // the manager's broadcast.
      if (!Podcast37893_PlaylistManager.isLoadingOrExpanding(this)) {
          playlistExpandable = Playlist.isUpToDate(this,
                  R.array.Podcast37893_track_types, R.array.Podcast37893_track_files);
          
          if (playlistExpandable) {
              needRefreshAction = true;
              // maxAge is 86400000 ms (24 hours) normally and 0 when track info was showing or
              // being fetched before recreation.
              final long maxAge = !showingTrackInfo && !shouldShowTrackInfo
                  ? 86400000L : 0L;
              loadPlaylist(maxAge);
          }
          else {
              // Builds the playlist directly from the four track resource arrays under the given
              // path, with manual expansion and repeat off. playlist and audioService are still
              // null here, so currentShuffleMode returns SEQUENTIAL.
              final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
              expander.path = "Podcast37893/podcast_playlist_3";
              final Playlist.PlaylistExpander tracksExpander = expander.setResources(this,
                        R.array.Podcast37893_track_files,
                        R.array.Podcast37893_track_titles,
                        R.array.Podcast37893_track_descriptions,
                        R.array.Podcast37893_track_types);
              tracksExpander.expandMode = Playlist.ExpandMode.MANUAL;
              tracksExpander.shuffleMode = currentShuffleMode();
              tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
              tracksExpander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37893_Episode";
              playlist = tracksExpander.build();
              // Creates the adapter now; audioCacheService is still null, so rows have no cache
              // manager until cacheConnection supplies one.
              refreshAdapter();
          }
      }
      else {
          // After recreation these flags come from the saved state; only a fresh start works them
          // out again.
          if (savedInstanceState == null) {
              playlistExpandable = Playlist.isUpToDate(this,
                  R.array.Podcast37893_track_types, R.array.Podcast37893_track_files);
              needRefreshAction = playlistExpandable;
          }
          if (Podcast37893_PlaylistManager.isExpanding(this)) {
              // If the menu item does not exist yet, startRefreshAnimation only sets
              // progressActive and onCreateOptionsMenu starts the animation later.
              startRefreshAnimation();
          }
      }
	      
      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      final LinearLayout adLayout =
              (LinearLayout) findViewById(R.id.contentAdLayout);
      // The banner loads into contentAdLayout; onDelayedAdLoad repeats the same call.
      AdManager.loadBanner(this, adLayout);
      final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null) {
          displayRotation = display.getRotation();
      }
	}

    /**
     * The platform calls this once per id and keeps the dialog until removeDialog; the content is
     * set in onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // OK and cancel both clear the flag, so a closed dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case STATUS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The fetch reports no progress, so the spinner is indeterminate.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the metadata task and drops the pending item so
                        // showTrackInfo is not reached for it; with no task the dialog just goes
                        // away.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingAudioItem = null;
                            removeDialog(STATUS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater menuInflater = this.getMenuInflater();
    	menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    	// When sharing is on, the share item always shows as an action with its icon; otherwise it
    	// is removed from the menu.
    	if (shareMenuEnabled) {
    	    final MenuItem shareMenu = menu.findItem(R.id.share);
    	    if (shareMenu != null) {
    	        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
    	    }
    	}
    	else {
	        menu.removeItem(R.id.share);
    	}
    	// Keeps the refresh item only when needRefreshAction is set, starting any animation asked
    	// for before the menu existed; otherwise refreshMenuItem is nulled so later animation
    	// calls only record progressActive.
    	if (needRefreshAction) {
    	    refreshMenuItem = menu.findItem(R.id.refresh);
    	    if (progressActive) {
    	        startRefreshAnimation();
    	    }
    	}
    	else {
            refreshMenuItem = null;
    	    menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again into the same container used in onCreate.
		super.onDelayedAdLoad();
	    final LinearLayout adLayout =
	            (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}
	
	@Override
	public void onDestroy() {
	    // Cancelling the metadata task keeps its callback from posting a dialog for a destroyed
	    // activity.
	    if (pendingLoadTask != null) {
	        pendingLoadTask.cancel(true);
	        pendingLoadTask = null;
	    }
	    pendingAudioItem = null;
    	// Only the reference is dropped; unbinding happens in onStop.
    	audioService = null;
    	super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
            // Opens the episode screen for the playlist's current row when the service is on this
            // playlist and a current row exists; the break inside skips the toast, and any other
            // case falls through to it.
            case R.id.goto_current_track:
                processed = true;
                if (playlist != null && audioService != null) {
                    final boolean isCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        final Intent intent = new Intent(this, Podcast37893_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode screen gets only the row index in its intent, and the
                        // playlist is published through the manager's static current playlist
                        // right before.
                        Podcast37893_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			processed = true;
			break;
		case R.id.refresh:
		    // Saves the scroll row and playback state before the expanded playlist replaces the
		    // current one.
		    savePlaybackState();
			refreshPlaylist();
			analyticsEventName();
            getActivityTitleForAnalytics();
			processed = true;
			break;
		// The three repeat items are handled only with a playlist loaded; with none they fall
		// through to the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        processed = true;
			}
			break;
		case R.id.repeat_mode_off:
	        if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);
		        processed = true;
	        }
			break;
		case R.id.repeat_mode_single:
	        if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        processed = true;
	        }
			break;
		case R.id.share: {
		    String shareContent = "";
		    // Prefers the service's current title and URL; if the service has no track, the
		    // playlist's current item goes through buildTrackLabel; with neither, the app title is
		    // shared.
		    if (audioService != null && audioService.hasTrack()) {
		        final String title = audioService.getCurrentTitle();
		        if (title != null && title.length() > 0
		                && !title.equals(getString(R.string.no_track))) {
		            shareContent = getString(R.string.listening_to, title);
		        }
		        final AudioItem audioItem = audioService.getCurrentItem();
		        if (audioItem != null) {
		            if (shareContent.length() > 0) {
		                shareContent += " ";
		            }
		            shareContent += audioItem.url;
		        }
		    }
		    else if (playlist != null && playlist.getCurrentIndex() != -1){
                shareContent = buildTrackLabel(playlist.getCurrentItem());
            }
		    if (shareContent.length() == 0) {
		        shareContent = getString(R.string.listening_to, AppUtils.getAppTitle(this, appIdentifier));
		    }
		    final Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		    startActivity(intent);
		    processed = true;
		    break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
	        processed = true;
	        break;
		default:
			break;
		}
		// Unhandled items, and the repeat items without a playlist, go to the base class.
		return(processed || super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll row and playback state each time the screen leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}
    
    /**
     * For the track-info dialog it fills the five sections from the trackInfo fields; for the
     * status dialog it starts a metadata fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Skips filling when the dialog is not meant to show or its view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section has a heading, a divider line and a text view; all three are shown for
            // a non-empty value and set to GONE otherwise, so an empty section takes no space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout; scrolling before the text is
                        // measured would be clamped to the old content height and lose the saved
                        // offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == STATUS_DIALOG) {
            // Live streams fetch remote metadata unless isNewHtml rejects the URL, which shows the
            // dialog without stream data. Assets are read through their file descriptor, and other
            // items are fetched over HTTP; each task's callback ends in showTrackInfo.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        pendingAudioItem = audioItem;
                        final TaskListener callback =
                            new TaskListener() {
                            @Override
                            public void onFinished(final TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        final RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(callback);
                        // Stored before execute so cancelling the status dialog or onDestroy can
                        // stop it.
                        pendingLoadTask = remoteTask;
                        remoteTask.execute(new String[] {audioItem.url });
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = audioItem;
                    final TaskListener callback = new TaskListener() {
                        @Override
                        public void onFinished(final TrackMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingLoadTask = assetTask;
                        try {
                            String uriString = audioItem.url;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty. For example, folder "audio" and uri "ep1.mp3" open
                            // "audio/ep1.mp3". Without a playlist yet, the uri is used as is.
                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(uriString)
                            });
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(STATUS_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        pendingLoadTask = httpTask;
                        httpTask.execute(new String[] {audioItem.url });
                    }
                }
            }
            else {
                // No pending item, for example after recreation cleared it, so the status dialog
                // is just removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(STATUS_DIALOG);
                        }
                    });
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        // Same rule as the handler in onOptionsItemSelected: visible only when the service is on
        // this playlist and it has a current row.
        final MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            gotoCurrentMenuItem.setVisible(visible);
        }
    	return(super.onPrepareOptionsMenu(menu));
	}
	
	@Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the ringtone request types from setRingtoneWithPermission. A
        // grant sets the sound for the stored row; a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // Cleared after every code, including those handed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed here: EXPANDED starts a new expansion and
        // SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Podcast37893_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Keys written here are read back in onCreate; changing one means changing both places.
        final AudioItem audioItem = pendingAudioItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onStart() {
      super.onStart();
      
      // Read at each start so a preference change takes effect when the user comes back.
      streamMode = PodcastPreferences.getPlayMode(this);
      // Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if it
      // is not running.
      if (!serviceBound && !serviceBindingStarted) {
          serviceBindingStarted = true;
          final Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null,
                  this, AudioService.class);
          intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      if (!cacheBound && !cacheStarted) {
          cacheStarted = true;
          // Started as well as bound, with the application context, so the cache service keeps
          // running after onStop unbinds it. BIND_IMPORTANT raises its priority to match this
          // client's.
          final Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null,
                  getApplicationContext(), AudioCacheService.class);
          startService(intent);
          bindService(intent, cacheConnection,
                  Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && audioCacheService != null) {
          audioCacheService.selectCache("audio_cache.dat");
          audioCacheService.preloadCache("Podcast37893_cache.dat");
      }

      // Each receiver is registered once per start; the null check matches the nulling in onStop.
      if (audioCacheReceiver == null) {
          final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          audioCacheReceiver = new AudioCacheServiceReceiver();
          if (audioCacheReceiver != null) {
              localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
          }
      }
      if (audioServiceReceiver == null) {
          final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
          filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
          filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
          filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
              localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
          }
      }
      if (setRingtoneReceiver == null) {
          // Registered for the ringtone service's RINGTONE_SET and ERROR results.
          final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.mivorio.dev453956.app993481.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
              localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
          }
      }
      if (playlistManagerReceiver == null) {
          final IntentFilter filter = new IntentFilter(
                  "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
              localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
          }
      }
	}

	@Override
	public void onStop() {
      super.onStop();
      
      // Saves a manager-backed playlist unless the manager is already saving or expanding.
      if (playlistExpandable) {
          if (!Podcast37893_PlaylistManager.isSavingOrExpanding(this)) {
              savePlaylist();
          }
      }
      // Cancelling stops the background loop between items and keeps onPostExecute from redrawing.
      if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }
      // Unbind from services
      if (serviceBound || serviceBindingStarted) {
          // Unbinds even if the connection never arrived, since bindService was already called;
          // unbinding twice would throw.
          unbindService(audioConnection);
          serviceBound = false;
          serviceBindingStarted = false;
      }
      // The adapter drops its cache manager before the service reference is released below.
      PodcastAdapter adaptor = (PodcastAdapter) trackList.getAdapter();
      if (adaptor != null) {
          adaptor.setCacheManager(null);
      }
      // Runs while audioCacheService still holds its reference, since it is nulled a few lines
      // further on.
      AudioCacheService.requestSaveCache(this, audioCacheService);
      if (cacheBound || cacheStarted) {
          unbindService(cacheConnection);
          cacheBound = false;
          cacheStarted = false;
          audioCacheService = null;
      }
      // Unregister the broadcast receivers
      if (audioCacheReceiver != null) {
          localBroadcastManager.unregisterReceiver(audioCacheReceiver);
          audioCacheReceiver = null;
      }
      if (audioServiceReceiver != null) {
          localBroadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
          localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
          localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
      }
      // Views are dropped so the lazy lookups find them again after the next start.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
	}

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists and plays a playlist that isSameAs this one.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid and
     * holds an item, and the item is not a live stream, showing a toast at the first failure. It
     * then starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(final int fromPosition, final int toRingtone) {
        final boolean mounted = Podcast37893.isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(fromPosition)) {
                    audioItem = playlist.getItem(fromPosition);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        final String message =
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(toRingtone));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || toRingtone != RingtoneManager.TYPE_RINGTONE) {
                        // Set the ringtone
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_TYPE",
                                toRingtone);
                        startService(serviceIntent);
                    }
                    else {
                        Toast.makeText(this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String errorString = getString(R.string.unable_to_set_no_external_storage,
                      ringtoneTypeName(toRingtone));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }
    
    private String ringtoneTypeName(final int ringtoneType) {
        final int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; anything
                // else throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Puts the progress layout in place of the refresh item. With no item yet it records
     * progressActive as true so onCreateOptionsMenu can start it later; with an item it leaves
     * progressActive false.
     */
    private void startRefreshAnimation() {
        boolean startPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            startPending = true;
        }
        progressActive = startPending;
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Restores the refresh item's normal icon and clears any deferred start.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }
	
	/**
	 * Builds a base playlist from the same path and modes as onCreate and publishes it as the
	 * manager's current playlist, then sends EXPAND with the four resource array ids and the file
	 * name, asking it to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast37893_PlaylistManager.class
        );
        
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast37893/podcast_playlist_3";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.mivorio.dev453956.app993481.Podcast37893_Episode";
        Podcast37893_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37893_track_files);
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37893_track_titles);
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37893_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37893_track_types);
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
                "Podcast37893_playlist.json");
        intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or feeds it the current playlist and cache, restores the
	 * scroll row, and then handles a pending auto-play.
	 */
	private void refreshAdapter() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            final PodcastAdapter adaptor = new PodcastAdapter(this,
                    this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast37893);
            trackList.setAdapter(adaptor);
        }
        else {
            final PodcastAdapter adaptor = (PodcastAdapter)trackList.getAdapter();
            if (adaptor != null) {
                adaptor.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adaptor.setCacheManager(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is starting, or
                // when it is paused on another playlist; a service playing something else is left
                // alone.
                if (audioService.isStarting()
                        || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a later refresh does not start the row
                // unexpectedly.
                autoPlayTrack = -1;
            }
            else {
                // Returns without clearing startPlaybackPending, which is already false here.
                if (!startPlaybackPending) {
                    return;
                }
                final boolean isCurrentPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStarting()
                        || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
	}
	
	/**
	 * Fixed at OFF. The repeat indicator uses it only without a playlist, and
	 * PlaylistManagerReceiver applies it to each loaded or expanded playlist.
	 */
	private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * The playlist's mode is used first, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * The adapter row and the playlist index are taken to be the same position. The playlist is
     * handed to the service, and PLAY carries the row and, when the cache has a saved position of
     * 0 or more, a SEEK_TO so playback resumes there.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        final PodcastAdapter adapter = (PodcastAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                final int savedPosition = audioCacheService.getProgress(audioItem.url);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Dropped so the title view is looked up again on the next status update.
            trackTitleView = null;
            // Binds with the same play intent when no connection has arrived yet, so the
            // connection callback can pick up the now-running service.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
	private boolean canWriteSettings() {
	    // Before Android 6.0 the write-settings permission is granted at install, so older
	    // versions report true.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    return true;
	}
	
	private boolean hasTelephony() {
	    final TelephonyManager manager =
	    		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	    // reports none.
	    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void restoreScrollPosition() {
		// getPreferences is this activity's own preferences file; without a stored row the list
		// scrolls to row 0.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void savePlaybackState() {
	    if (layoutManager != null) {
	        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
	        // that is stored as 0.
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	            listIndex = 0;
	        }
	        
	        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
	            final SharedPreferences.Editor ed = preferences.edit();
	            if (ed != null) {
	                ed.putInt("listIndex", listIndex);
	                // The playback state name and current row are stored only when a playlist
	                // exists; the row is stored either way.
	                if (playlist != null) {
	                    ed.putString("playerState", playlist.playbackState.name());
	                    ed.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                ed.commit();
	            }
	        }
	    }
	}
	
	private void savePlaylist() {
	    final Intent intent = new Intent(
	    		"com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.action.SAVE",
	    		null, this, Podcast37893_PlaylistManager.class
	    );
	    intent.putExtra(
                "com.mivorio.dev453956.app993481.PlaylistManager.extra.FILENAME",
                "Podcast37893_playlist.json");
	    // The manager reads the playlist to save from its static current playlist, so it is set
	    // before SAVE is sent.
	    Podcast37893_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev453956.app993481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app993481.SetRingtoneService.ERROR".equals(action);
            }
        }
	}
	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED: adopt the manager's playlist, keep the current modes, hand it on to
            // the service, redraw, and save it back.
            if ("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or is on the same one, and false without a service.
                final boolean samePlaylist = audioService != null
                        ? audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Read before the replacement, so the old playlist's shuffle mode moves to the new
                // one.
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist sourcePlaylist =
                        Podcast37893_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // Hands the playlist to the service directly as well, which also covers a
                    // service that has no playlist yet.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED is handled like a load without the extra save, since
                // refreshPlaylist already asked the manager to save after expanding; it always
                // ends the refresh animation.
                final boolean samePlaylist = audioService != null
                        ? audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist sourcePlaylist = Podcast37893_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev453956.app993481.Podcast37893.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev453956.app993481.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change may alter any row's download state, so the whole list is
                // redrawn.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(uriString);
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)) {
                final String uriString = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
                // The deletion is reported only for URLs that belong to this playlist.
                if (uriString != null && uriString.length() > 0 && playlist != null
                        && playlist.indexOfUrl(uriString) != -1) {
                    Toast.makeText(Podcast37893.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
                if (fileName != null) {
                    // Either cache file finishing its load starts a fresh sync and redraws the
                    // rows.
                    if (fileName.equals("audio_cache.dat")
                    		|| fileName.equals("Podcast37893_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                // A null or empty error message shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37893.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not move this seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position update is skipped, and the time text with it.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)) {
              final String error = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
              if (error != null) {
                  // Service errors go to the track title view through setStatusText, which also
                  // keeps them for recreation.
                  setStatusText(error);
              }
           }
        }
    }

    @Override
    public final void openEpisode(final int position) {
        // Negative positions open nothing.
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast37893_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the back stack instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37893_PlaylistManager.setCurrentPlaylist(playlist);
        // AdManager.launchWithAd starts the episode screen through IntentLauncher.
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }
    
    @Override
    public final void buildContextMenu(final ContextMenu menu, final int position) {
        // Invalid rows get no menu entries at all. Without a cache service only share and track
        // info are offered; with one, the entries depend on whether the item can still be cached.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Cacheable means a remote, non-local item that is not downloaded yet; such items
                // get download, stream and cancel entries, and other items get play and delete
                // entries.
                final boolean canCache = audioItem != null
                        && audioItem.hasRemoteUrl()
                        && !audioItem.isLocal()
                        && !audioCacheService.isDownloaded(audioItem.url);
                if (canCache) {
                    if (downloadsEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.url);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams. Example: status STREAMING shows only "download".
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_TRACK_GROUP, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    final boolean canCancel = audioCacheService != null
                            && audioCacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel) {
                        menu.add(CANCEL_DOWNLOAD_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.url);
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(STREAM_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // playlist is known non-null here; isPlaying means this list is the service's
                    // and this row is its current track.
                    final boolean isPlaying = (audioService != null
                            && playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentTrack(position);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(PAUSE_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind are offered for the current track while it plays or is
                    // paused; rewind only when the position is past 0.
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_TRACK_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(REWIND_TRACK_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    final boolean isPlaying = (audioService != null
                            && playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentTrack(position);
                    // Uses the playback state setPlaylistFromManager copied from the service.
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the service's current track and is
                    // playing. Example: current track paused shows play, stop and possibly rewind,
                    // but not pause.
                    if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_TRACK_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_TRACK_GROUP, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_TRACK_GROUP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_TRACK_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.url) > 0) {
                        menu.add(REWIND_TRACK_GROUP, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete needs the cache service to report the file as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.url)) {
                        menu.add(DELETE_TRACK_GROUP, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Menu.FIRST is 1, so this group is 4, the plain case 4 handled as share in
                // onContextItemSelected.
                menu.add(
                        Menu.FIRST + 3,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
   }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Every entry added by buildContextMenu uses the row position as its item id.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Stores the item and shows the status dialog; its onPrepareDialog starts the metadata
        // fetch.
        if (groupId == TRACK_INFO_GROUP) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(STATUS_DIALOG);
                }
            }
            return true;
        }
        
        switch (groupId) {
        	// Groups 1 to 3 first need the write-settings permission; without it
        	// requestWriteSettings stores the request, and onActivityResult continues after the
        	// settings screen.
        	case 1 /*SET_RINGTONE_TRACK_GROUP*/:
        		if (ringtoneAllowed) {
	                if (canWriteSettings()) {
	                    setRingtoneWithPermission(1, position);
	                }
	                else {
	                    requestWriteSettings(1, position);
	                }
        		}
        		break;
        	case 2 /*SET_NOTIFICATION_SOUND_GROUP*/:
        		if (notificationAllowed) {
	                if (canWriteSettings()) {
	                    setRingtoneWithPermission(2, position);
	                }
	                else {
	                    requestWriteSettings(2, position);
	                }
        		}
    			break;
        	case 3 /*SET_ALARM_GROUP*/:
        		if (alarmAllowed) {
		            if (canWriteSettings()) {
		                setRingtoneWithPermission(3, position);
		            }
		            else {
		                requestWriteSettings(3, position);
		            }
        		}
    			break;
        	case 4 /*CONTEXT_MENU_SHARE_TRACK_GROUP*/: {
        	    if (shareEnabled) {
        	        Intent shareIntent = null;
	 			    if (playlist != null) {
			    	    final AudioItem audioItem = playlist.getItem(position);
			    	    if (audioItem != null) {
			    	        final String trackLabel = buildTrackLabel(audioItem);
			    	        // The app-title fallback applies only to an empty label.
			    	        final String shareContent = trackLabel.length() == 0
			    	                ? getString(R.string.listening_to, AppUtils.getAppTitle(this, appIdentifier))
			    	                : trackLabel;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
			    	    }
			    	    else {
			    	        Toast.makeText(this,
			                        R.string.error_could_not_get_selected_item,
			                        Toast.LENGTH_LONG
		                    ).show();
	    	    	    }
	 			    }
	 			    else {
	    	    	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	        }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
        	    }
	        	break;
        	}
        	// Download-and-play gives the cache service a play PendingIntent for this row with a
        	// fresh request code. A connected cache gets startDownload; otherwise a DOWNLOAD
        	// intent carries AUTOPLAY true and the same PendingIntent.
        	case DOWNLOAD_AND_PLAY_TRACK_GROUP: {
        		if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items without a remote URL cannot be cached, and for them
                    // nothing happens.
                    final boolean canCache = audioItem != null
                            && audioItem.hasRemoteUrl()
                            && !audioItem.source.isLiveStream();
                    if (canCache) {
                        final int requestCode = RequestCodes.nextCode();
                        final PendingIntent pendingIntent =
                                createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev453956.app993481.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
             	}
                break;
        	}
        	case DOWNLOAD_TRACK_GROUP: {
	        	if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    final boolean canCache = audioItem != null
                            && audioItem.hasRemoteUrl()
                            && !audioItem.source.isLiveStream();
                    // Same cache check as above. The fallback intent sets AUTOPLAY false, and the
                    // direct call passes false as its second argument.
                    if (canCache) {
        				if (audioCacheService == null) {
            				final Intent downloadIntent = new Intent(
	                                 "com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD",
	                                 null, getApplicationContext(),
	                                 AudioCacheService.class);
	                        downloadIntent.putExtra(
	                                "com.mivorio.dev453956.app993481.extra.FROM_URI",
	                                audioItem.url);
    	                	downloadIntent.putExtra(
    	                	        "com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
    	                	startService(downloadIntent);
        				}
        				else {
        	    			audioCacheService.downloadFile(audioItem.url, false);
        				}
	    			}
	    		}
	        	break;
        	}
        	case CANCEL_DOWNLOAD_TRACK_GROUP: {
	        	if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
       				    audioCacheService.cancelDownload(audioItem.url);
       	            }
	    		}
	        	break;
        	}
        	// Both entries play through playTrack.
        	case STREAM_TRACK_GROUP:
        	case PLAY_TRACK_GROUP:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
        	case PAUSE_TRACK_GROUP: {
	        	// Pause and stop act only on this playlist's current track, since the service has
	        	// no notion of pausing another row.
	        	if (audioService != null && playlist != null
	        	        && playlist.isSameAs(audioService.getPlaylist())
	        	        && playlist.isCurrentTrack(position)) {
        		    audioService.playerType = 2;
        		    audioService.setActive(true);
 		    	    startService(new Intent(audioService.getPauseAction(), null, this,
 			    		    audioService.getClass()));
                }
        		break;
        	}
        	case STOP_TRACK_GROUP: {
	        	if (audioService != null && playlist != null
	        	        && playlist.isSameAs(audioService.getPlaylist())
	        	        && playlist.isCurrentTrack(position)) {
        		    audioService.playerType = 2;
        		    audioService.setActive(true);
 		    	    startService(new Intent(audioService.getStopAction(), null, this,
 			    		    audioService.getClass()));
                }
        		break;
        	}
        	// For the current track this seeks to 0 and resets its saved progress; for other rows
        	// it only resets saved progress, which needs the cache service. The rows redraw only
        	// when something changed.
        	case REWIND_TRACK_GROUP: {
        	    if (audioService != null && playlist != null) {
        	        boolean updateView = false;
	        	    if (playlist.isSameAs(audioService.getPlaylist())
	        	            && playlist.isCurrentTrack(position)) {
        		        audioService.playerType = 2;
        		        audioService.setActive(true);
                        audioService.seekTo(0);
	    		        if (audioCacheService != null) {
	        		       audioCacheService.setProgress(playlist.getUrl(position), 0);
	    		        }
	    		        updateView = true;
                    }
                    else if (audioCacheService != null) {
	        		    audioCacheService.setProgress(playlist.getUrl(position), 0);
	        		    updateView = true;
                    }
        		    if (updateView) {
        		        final RecyclerView.Adapter adapter = trackList.getAdapter();
        		        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
        		    }
        	    }
	            break;
        	}
        	case DELETE_TRACK_GROUP: {
	        	if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
	    	        if (audioItem != null) {
	    	            // Without a cache connection the delete goes out as a DELETE intent to the
	    	            // cache service.
	    	            if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev453956.app993481.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev453956.app993481.extra.FROM_URI",
                                    audioItem.url);
		            	    startService(deleteIntent);
	    	            }
	    	            else {
	    	        	    audioCacheService.deleteDownload(audioItem.url);
                        }
	    	        }
	    		}
	        	break;
        	}
            default:
                // Only unknown groups return the base class result; every handled group reports
                // true, even when its guard did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }
    
    private static String analyticsEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event"; //$NON-NLS-1$
    }

	@Override
	protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
		// A colour of -1 leaves the stored toolbar colour unchanged.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
	    // This screen's layout is audio_main.
	    setContentView(R.layout.audio_main);
	}
	
	/**
	 * Background pass over the playlist that reconciles cache entries with files on storage and
	 * with the service's playback; it returns true when any entry changed so onPostExecute redraws
	 * the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
            super();
        }
        @Override
        protected Boolean doInBackground(final Void ... unused) {
            boolean playlistChanged = false;
            // A local copy so onStop nulling the field on the main thread does not break the loop
            // halfway.
            final AudioCacheService audioCacheService = Podcast37893.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
            	final boolean storageAvailable = StorageUtils.isStorageAvailable();
            	final boolean resumeQueued = StorageUtils.isAutoDownloadAllowed();
            	if (audioService != null) {
                    final boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), which stands in for no current item in the comparisons
                    // below.
                    final AudioItem currentAudioItem = isCurrentPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
    		       	// The loop checks isCancelled on each row, so the cancel in onStop stops it
    		       	// between rows.
    		       	for (int i = 0, count = playlist.size();
    			       		i < count && !isCancelled();
    			       		++i) {
    			       	final AudioItem audioItem = playlist.getItem(i);
    			       	if (audioItem != null) {
        		       	    final String uriString = audioItem.url;
    		       		    final boolean isCurrentAudioItem =
    		       		        audioItem.isSameAs(currentAudioItem);
    			       	    if (audioCacheService.hasItem(uriString)) {
    			       	        final CacheItem cacheItem =
        		       			        audioCacheService.getCacheItem(uriString);
	        			       	// A persistent entry whose file is gone, or whose storage is
	        			       	// unavailable, loses its persistence.
	        			       	if (cacheItem.persistent) { // Cached file...
	        			       		if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.filePath))) {
	        			       			audioCacheService.setPersistent(uriString, false);
	        			       			playlistChanged = true;
	        			       		}
	        			       	}
	        			       	else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
		        		       		if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.filePath)) {
		        	       				audioCacheService.setPersistent(uriString, true);
		        		       		}
		        		       		else {
		        	       				audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
		        		       		}
		        			       	playlistChanged = true;
	        			       	}
			       		        final CacheItem.CacheStatus cacheStatus = cacheItem.status;
			       		        // Queued downloads resume only when StorageUtils allows automatic
			       		        // downloads, and only for cacheable items.
			       		        if (resumeQueued && cacheStatus == CacheItem.CacheStatus.QUEUED) {
		        	       		    final boolean canCache = audioItem.hasRemoteUrl()
		        	                       && !audioItem.source.isLiveStream();
		        	                if (canCache) {
		        	                    audioCacheService.downloadFile(audioItem.url, false);
		        	                }
			       		        }
			       		        else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
			       		                  || cacheStatus == CacheItem.CacheStatus.STREAMING)
			       		                  && (!isCurrentPlaylist || !isCurrentAudioItem)) {
			       		        	audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
			       			        playlistChanged = true;
			       		        }
        			       	}
			       		    // The service's current item gets PLAYING for a local copy, STREAMING
			       		    // while streaming, or PAUSED; a stopped service changes nothing.
			       		    if (isCurrentPlaylist && isCurrentAudioItem) {
			       		        if (audioService.isPlaying()) {
			       	        		if (!audioService.isStreaming()) {
			       	        			// We're playing a local copy of the track
				       		            audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
			       	        		}
			       	        		else {
				       		            audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
			       	        		}
				       	        	playlistChanged = true;
						       	}
						       	else if (audioService.isPaused()) {
	       	        				audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
						       		playlistChanged = true;
						       	}
			       			}
        			    }
        		    }
                }
                else {
                    // Without a service only the file and persistence checks run; no playback
                    // states are touched.
                    for (int i = 0, count = playlist.size(); i < count
                    		&& !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uriString = audioItem.url;
                            if (audioCacheService.hasItem(uriString)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uriString);
                                if (cacheItem.persistent) {
                                	if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.filePath))) {
                                		audioCacheService.setPersistent(uriString, false);
                                		playlistChanged = true;
                                	}
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                             		if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.filePath)) {
                             			audioCacheService.setPersistent(uriString, true);
                             		}
                             		else {
                             			audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                             		}
                                	playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
       }
       @Override
       protected void onPostExecute(final Boolean playlistChanged) {
           // A cancelled task leaves the rows as they are.
           if (isCancelled()) return;
           if (playlistChanged && trackList != null) {
               final RecyclerView.Adapter adapter = trackList.getAdapter();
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
	 * Latest CacheSyncTask started by either connection or a cache LOADED broadcast; onStop
	 * cancels it and sets it to null.
	 */
	private CacheSyncTask cacheSyncTask;
}
