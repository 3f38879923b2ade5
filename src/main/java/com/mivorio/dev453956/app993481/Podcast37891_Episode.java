/*
 * Runs the episode screen for one podcast. It shows one item of a playlist (title, "x of y"
 * position, relative date, description) and lets the user play, pause, stream, download, delete or
 * share it. onStart loads the playlist from the podcast's manager and shows the chosen track. It
 * then binds the playback service (AudioService) and the cache service (AudioCacheService) and
 * registers three local broadcast receivers; onStop undoes all of this. Service callbacks and
 * broadcasts update the shared fields playlist, trackIndex, audioService and audioCacheService.
 * Most decisions compare this screen's playlist and trackIndex with the service's, to tell whether
 * the service is on the very track shown.
 */
package com.mivorio.dev453956.app993481;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app993481.AudioService.PlaybackState;
import com.mivorio.dev453956.app993481.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast37891_Episode extends MivorioActivity {

	/**
	 * Never reassigned here. onCreateContextMenu and onPrepareOptionsMenu read it to decide
	 * whether any download entries may appear.
	 */
	private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Stays -1 until onCreate resolves it from the podcast's class name through
	 * AppUtils.getPodcastId.
	 */
	int podcastId = -1;

    private AudioService audioService;
    /**
     * Index into playlist of the item on screen, with -1 while nothing is shown. showTrack sets it
     * only for an index whose item exists, and onCreate restores it from the saved "Track" value
     * so that onStart can show that track again.
     */
    private int trackIndex = -1;
	private TextView statusTextView;
    private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
    /**
     * Each "requested" flag is set when bindService is called, and each "bound" flag when the
     * connection reports the service. onStop unbinds if either flag is set, so a bind whose
     * connection never arrived is still released. onStart binds only when both flags are false,
     * which keeps repeated starts from stacking bindings.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;
    private boolean audioBindRequested;
	private boolean audioServiceBound;
    private SeekBar seekBar;
	private TextView totalTimeView;
	private Playlist playlist;
	private TextView currentTimeView;
	private ProgressBar downloadProgress;
	/**
	 * Flipped on each blink tick; it chooses whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareAction = true;
	/**
	 * The mode used by the play button and the "play" context entry. onStart replaces it with the
	 * stored preference each time.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Created with the activity; the DELETED handler uses it to put the real status back after a
	 * delay.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Tint used until applyToolbarTint resolves a colour from the theme or the toolbar swatch. It
	 * is kept when the theme gives none.
	 */
	private int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible, so successive runs alternate between visible and
        // invisible. Blinking is started on pause and stopped for the playing, stopped and
        // preparing states.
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


    /**
     * Looks the seek bar up once and caches it. Callers then use the field seekBar directly, which
     * works only because this call has filled it. onStop clears the field, so after a restart the
     * view is looked up again.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null){
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;

	}

    /**
     * Prefers the cache service's own status for the file and uses fallback only when that service
     * is unbound or reports NONE. For example, a file that was only streamed has no entry, gives
     * NONE, and shows the fallback PLAYING. A downloaded file being played keeps showing
     * DOWNLOADED.
     */
    private CacheStatus resolveCacheStatus(String filename, CacheStatus fallback){
        CacheStatus state = CacheStatus.NONE;
        if (audioCacheService != null){
            state = audioCacheService.getStatus(filename);
        }

        if (state == CacheStatus.NONE){
            return fallback;
        }

        return state;
    }

    /**
     * A textColor of -1 means "take it from the theme": the toolbar_theme attribute is resolved to
     * a colour. If the attribute is missing (0), tintColor keeps its old value. The result then
     * goes to both play and pause icons and to five text views. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the palette's text colour.
     */
    private void applyToolbarTint(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.resolveThemeColor(this, themeResId);
                textColor = ThemeUtils.resolveColorRes(textColor);
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the tint only where the icon has pixels, so the icon keeps its shape
            // and takes the new colour.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }

    }

    /**
     * startService hands the action in the intent to the service and keeps it running after this
     * screen unbinds. Binding is done only once. When already bound, no onServiceConnected will
     * follow, so the seek bar is refreshed here.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }  else {
            updateSeekBar();
        }
    }

	/**
	 * The context menu adds some ids from more than one branch, such as pause and stop. The check
	 * stops a second entry with the same id from appearing.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int displayId) {
		if (menu.findItem(itemId) == null) {
			menu.add(ContextMenu.NONE, itemId, 0, displayId);
		}	
	}
	
    /**
     * STOPPED and READY are shown as an empty status line; every other status shows its own label.
     * The view is looked up lazily, and nothing is shown if the layout lacks it.
     */
    private void setStatusText(CacheStatus status) {
		if (statusTextView == null){
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null){
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
	}

	/**
	 * Reconciles this screen's playlist with the service's once the binding arrives. If the
	 * service has no playlist, or an empty one, it gets ours. If it has the same playlist, we
	 * adopt the service's instance, so the current index and state are shared. If it has a
	 * different one, ours replaces it only while the service is not preparing, playing or paused,
	 * so audio started elsewhere is not cut off.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder's reference can yield null. In that case the service is not marked bound,
			// and the flags still show only that a bind was requested.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;
			updateSeekBar();
			if (playlist != null){
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every request from this screen tags the service with player type 2. The
					// receivers and the adoption branch below accept only that type.
					audioService.playerType = 2;
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
				}  else {
					PlaybackState state = currentPlaylist.playbackState;
					if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on the very item shown, the time starts blinking at
				// once, as it would after a pause broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex){
					if (audioService.getPlaybackState() == PlaybackState.Paused){
						AudioItem currentItem = playlist.getCurrentItem();
						AudioItem serviceItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(serviceItem)){
							startBlinking();
						}
					}
				}
			} else {
				// With no playlist yet, the screen takes over the service's playlist only when its
				// player type is 2 and its recorded class name equals this class or contains its
				// fragment. This keeps another screen's playlist from being shown here.
				Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2){
                        String className = getClass().getName();
                        if (className.equals(currentPlaylist.className) || className.contains(currentPlaylist.classNameFragment)){
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, it selects the shared cache file and preloads this
	 * podcast's cache. Then it refreshes the status, menu and saved position of the item on
	 * screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null){
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.preloadCache("Podcast37891_cache.dat");
				if (playlist != null){
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						refreshStatus(current.url);
						// If the playback service is already on this track, updateSeekBar shows
						// its live position. Restoring the cached position would then move the bar
						// back, so that is done only when the service is elsewhere.
						boolean servingCurrentFile = false;
						if (audioService != null && playlist.isSameAs(audioService.getPlaylist())){
							if (audioService.trackIndex == trackIndex){
								servingCurrentFile = true;
							}
						}
						if (!servingCurrentFile){
							restoreDownloadProgress(current.url);
						}
					}
					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Displays the item at index and makes it the current track. An index with no item changes
	 * nothing, not even trackIndex. A date that parses is shown relative to now at minute
	 * resolution, with abbreviations; one that fails to parse is shown as written.
	 */
	private void showTrack(int index) {
		if (playlist != null){
            AudioItem item = playlist.getItem(index);
            if (item != null){
			    trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                if (item.dateText != null && item.dateText.length() > 0) {
                    Date date = DateParser.parse(item.dateText);
                    Date currentDate = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.dateText;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null){
                    textView.setText(title);
                }

                textView = (TextView)findViewById(R.id.track_text);
                String trackLabel = null;
                if (this.trackIndex != -1) {
                    if (this.playlist != null) {
                        // The position label is 1-based. For example, trackIndex 2 in a 10-item
                        // playlist gives the arguments 3 and 10.
                        trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    }
                }
                if (trackLabel != null) {
                    if (textView != null){
                        textView.setText(trackLabel);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null){
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
				TextView heading;
				View divider;
				heading = (TextView) findViewById(R.id.artist_heading);
				divider = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
                // Order matters here. The status comes from the cache first. The download bar is
                // hidden unless this item is downloading. Then the saved position is put back
                // before the duration and menus are updated.
                refreshStatus(item.url);
                if (getCacheState(item.url) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(item.url);
                // Items without a known duration keep the previous total and seek range. The seek
                // bar counts milliseconds, so 1800 seconds gives a maximum of 1,800,000, the same
                // unit the positions in broadcasts and the cache use.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                updateGotoTrackItem();
                updateOptionsMenu();
                refreshPlaybackUi();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getPodcastName(this, podcastId)).append(")") ;
            }
		}
	}

	/**
	 * True when the service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null){
			return false;
		}

		CacheStatus state = audioCacheService.getStatus(url);
		return (state == CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares the playlist's own current index, the track the playlist points at, with the track
	 * on screen.
	 */
	private boolean isOnPlaylistTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null){
			return false;
		}

		CacheStatus state = audioCacheService.getStatus(url);
		return (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING);
	}

	/**
	 * True whenever the service holds our playlist and points at the shown track, whether it is
	 * playing, paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isThisTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download,
	 * including NONE, ERROR and CANCELLED. Without the cache service nothing is downloadable.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null){
			return false;
		}

		CacheStatus state = audioCacheService.getStatus(url);
		return (state != CacheStatus.QUEUED && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING);
	}

    /**
     * Empty or null names never match. This matters because getCurrentItemUrl returns "" when no
     * item is shown.
     */
    private boolean isCurrentFile(String filename) {
        if (filename == null || filename.length() == 0) {
            return false;
        }

        String currentItemUrl = getCurrentItemUrl();
        return (filename.equals(currentItemUrl));
    }

	/**
	 * Returns NONE while the cache service is unbound, so callers can compare the status without a
	 * null check.
	 */
	private CacheStatus getCacheState(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}

		return CacheStatus.NONE;
	}

	/**
	 * Handles broadcasts from the playback service. A state change is applied to this screen only
	 * when the player type is 2 and the playlist's current index is the shown track. The service's
	 * current item must also match the playlist's current item. Any other state change resets the
	 * controls to a stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CacheStatus status = null;
			if ("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED".equals(action)){
				String stateValue = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app993481.extra.CURRENT_ITEM");
				if (playerTypeValue == 2 && playlist != null && currentItem != null){
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex == trackIndex){
						AudioItem playlistItem = playlist.getCurrentItem();
						if (currentItem.isSameAs(playlistItem)){
							// valueOf needs the extra to hold the exact name of a PlaybackState
							// constant.
							PlaybackState state = PlaybackState.valueOf(stateValue);
							updatePlayPauseButtons(state == PlaybackState.Playing);
							if (state == PlaybackState.Playing){
								updateSeekBar();
								stopBlinking();
                                status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING);
							} else if (state == PlaybackState.Paused){
								startBlinking();
								status = CacheStatus.PAUSED;
							} else if (state == PlaybackState.Stopped){
								resetSeekBar();
								stopBlinking();
                                status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED);
							} else if (state == PlaybackState.Preparing){
								stopBlinking();
								{
									if (playlist != null){
										AudioItem item = playlist.getItem(trackIndex);
										if (item != null){
											// The buffering message appears only for remote items
											// not already in the cache, since a cached file plays
											// from local storage.
											if (item.hasRemoteUrl() && (audioCacheService == null || audioCacheService.isDownloaded(item.url) == false)){
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
							}

							if (status != null){
								setStatusText(status);
							}

							// The "go to current track" entry is updated only for Playing, the
							// state in which the service's track can differ from the one on
							// screen.
							if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing){
								updateGotoTrackItem();
							}
							return;
						}
					}
				}


				// Reached for a state change of another player type, track or item: the seek bar
				// goes to 0, the play button shows and the time holds steady.
				resetSeekBar();
				updatePlayPauseButtons(false);
				stopBlinking();
			  } else if ("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED".equals(action)){
			  		// Position updates are applied only for the shown item's URL. Each one is also
			  		// saved in the cache service, which is where restoreDownloadProgress and
			  		// updateSeekBar read a position back after a restart.
			  		String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
					if (isCurrentFile(filename)){
						int position = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null){
                            seekBar.setProgress(position);
						    setCurrentTime(TimeFormatter.formatTime(position));
                        }
						if (audioCacheService != null) {
							audioCacheService.setProgress(filename, position);
						}
					}
			  } else if ("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){

			  } else if ("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED".equals(action)){
				// The local variable shadows the field. The screen follows the service to the new
				// track only when it differs from the one on screen.
				int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast37891_Episode.this.trackIndex){
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev453956.app993481.broadcast.ERROR".equals(action)){
				// A playback error is shown only while the service is bound.
				if (audioService != null){
					status = CacheStatus.ERROR;
					setStatusText(status);
				}
			} 
		}
	}

	/**
	 * Shows free text, such as buffering, progress or error messages, in the line setStatusText
	 * uses for status labels. The last writer wins.
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null){
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
	
		if (statusTextView != null){
			statusTextView.setText(message);
		}		
	}

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers compare
     * broadcast URIs with this value to ignore other files.
     */
    private String getCurrentItemUrl() {
		if (playlist != null){
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null){
				return item.url;
			}
		}

		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, so the status line keeps its old text.
	 */
	private void refreshStatus(String filename) {
		if (audioCacheService != null){
			CacheStatus status = audioCacheService.getStatus(filename);
			setStatusText(status);
		}
	}

	/**
	 * Writes the status together with the service's current position when the audio service is
	 * on this track. -1 stands for no position, and then only the status is written. Nothing happens
	 * without a URL, a cache service or a playlist.
	 */
	private void updateCacheStatus(String url, CacheStatus status) {
		if (url != null && audioCacheService != null && playlist != null) {
			int position;
			if (isThisTrackPlaying()) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressAndStatus(url, position, status);
			} else {
				audioCacheService.setStatus(url, status);
			}
		}
	}

	/**
	 * Handles downloader broadcasts, but only those for the shown item's URL. Each handled action
	 * updates the status line and refreshes the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
						long progress = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app993481.extra.TOTAL_BYTES", 0);
						// A known size gives an "x of y" message and moves the progress bar. A
						// size of 0, meaning unknown, gives only the bytes so far and leaves the
						// bar as it is.
						if (totalBytes > 0){
                            String status = TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(status);
							updateDownloadProgress(progress, totalBytes);
						} else {
                            String status = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(status);
						}
                        updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
                        updateOptionsMenu();
					}
				}									
			} else if ("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
                        String statusMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        // An error without a message shows the ERROR label; one with a message is
                        // formatted into the error_message string.
                        if (statusMessage == null || statusMessage.length() == 0){
                            setStatusText(CacheStatus.ERROR);
                        } else {
                            String message = context.getString(R.string.error_message, statusMessage);
                            setStatusMessage(message);
                        }

						hideDownloadProgress();
                        updateOptionsMenu();
					}
				}									
			}
		}
		
	}
	
	/**
	 * Looks the bar up once and caches it; a layout without the bar is tolerated.
	 */
	private void hideDownloadProgress(){
		if (downloadProgress == null){
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null){
			downloadProgress.setVisibility(View.GONE);
		}		
	}

	/**
	 * Moves the seek bar and time to the playback position the cache service saved for filename.
	 * Only a positive position is applied, so 0 or -1 leaves the bar where it is.
	 */
	private void restoreDownloadProgress(String filename) {
		int lastPosition = -1;
		if (audioCacheService != null){
			lastPosition = audioCacheService.getProgress(filename);
			if (lastPosition > 0){
				if (getSeekBar() != null){
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormatter.formatTime(lastPosition));
                }
			}
		}
	}

	/**
	 * Both byte counts pass through TimeFormatter.toProgressUnits before reaching the bar. The bar
	 * shows only while progress is below the total, so a finished download, where progress equals
	 * total, hides it.
	 */
	private void updateDownloadProgress(long progress, long totalBytes){
		int progressUnits = TimeFormatter.toProgressUnits(progress);
		int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
		if (downloadProgress == null){
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null){
			downloadProgress.setMax(totalUnits);
			downloadProgress.setProgress(progressUnits);
			downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Shows "go to current track" when the service holds our playlist but the playlist points at a
     * different track than the one on screen. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			final boolean visible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& !isOnPlaylistTrack();
			if (wasVisible != visible){
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();		
			}			
		}
	}
	
	private void setTotalTime(String s) {
		if (totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null){
			totalTimeView.setText(s);
		}
	}
	
	/**
	 * Changes the visibility of the download, cancel and delete items, and invalidates the menu
	 * only when one of them changed. Only remote items not yet downloaded count as cacheable.
	 * onPrepareOptionsMenu, run after the invalidate, recomputes these items under its own
	 * conditions.
	 */
	private void updateOptionsMenu(){
		boolean menuWasModified = false;
		if (audioCacheService != null && playlist != null) {
            String currentItemUrl = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null) && item.hasRemoteUrl() && !audioCacheService.isDownloaded(currentItemUrl);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = cacheable && isDownloadable(currentItemUrl);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					menuWasModified = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = cacheable && isDownloading(currentItemUrl);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					menuWasModified = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = audioCacheService.isDownloaded(getCurrentItemUrl());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					menuWasModified = true;
				}
			}
		} else {
			// Without the cache service or a playlist, the status is unknown, so all three cache
			// actions are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
                menuWasModified = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
                menuWasModified = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
			  deleteItem.setVisible(false);
              menuWasModified = true;
			}
		}
		
		if (menuWasModified){
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the view up once and caches it. startBlinking relies on the field this fills.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null){
			currentTimeView.setText(s);
		}
	}

	/**
	 * Brings the controls in line with the service's current state, as the STATE_CHANGED handler
	 * does from a broadcast. It does nothing while unbound. A pause on some other track only stops
	 * blinking and leaves the status line alone.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null){
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			CacheStatus status = null;
			if (state == PlaybackState.Playing){
				updateSeekBar();
				stopBlinking();
                status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING);
			} else if (state == PlaybackState.Paused){
				if (!isThisTrackPlaying()) {
					stopBlinking();
					return;
				}
				startBlinking();
				status = CacheStatus.PAUSED;
			} else if (state == PlaybackState.Stopped){
				resetSeekBar();
				stopBlinking();
                status = resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED);
			} else if (state == PlaybackState.Preparing){
				stopBlinking();
				{
					if (playlist != null){
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (item.hasRemoteUrl() && (audioCacheService == null || audioCacheService.isDownloaded(item.url) == false)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}

			if (status != null){
				setStatusText(status);
			}
		}
	}

	/**
	 * Puts the bar at 0 and the time at "0:00"; used when playback stops or another player takes
	 * over.
	 */
	private void resetSeekBar() {
		if (seekBar == null){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null){
			seekBar.setProgress(0);
		}

        setCurrentTime("0:00");

	}

	/**
	 * Looks the seek bar up every time, not only once. If the service is ready and on this track,
	 * the range, position and total come live from the service. While it plays, progressUpdater is
	 * scheduled one second later to keep the bar moving. Otherwise the bar shows the position
	 * saved in the cache, or 0. The last step shows pause only while the service is playing this
	 * track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean serviceHasMe = false;
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    serviceHasMe = true;
                }
            }

            if (audioService.isReady() && serviceHasMe) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call, and only user drags act. A drag seeks the
            // service only when it is on this track. Every drag also stores the position in the
            // cache, so a later play starts from it, because startPlayback reads getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean serviceHasMe = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (audioService.trackIndex == trackIndex) {
                                    serviceHasMe = true;
                                }
                            }
                        }

                        if (serviceHasMe) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentItemUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });

            boolean visible = true;
            if (audioService.isPlaying()) {
                if (serviceHasMe == false) {
                    visible = false;
                }
            } else {
                visible = false;
            }

            updatePlayPauseButtons(visible);
        }
	}
	
	/**
	 * The play button uses the mode from preferences that onStart loaded.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
				startPlayback(playerType);
                getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	
	/**
	 * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
	 * action is sent, so the status is set even before the service's own broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null){
			boolean serviceHasMe = false;
			if (playlist.isSameAs(audioService.getPlaylist())){
				if (audioService.trackIndex == trackIndex){
					serviceHasMe = true;
				}
			}
	
			if (serviceHasMe){
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
                }

                Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(playIntent);
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null){
            return seekBar.getProgress();
        }

		return 0;
	}

	/**
	 * Shows exactly one of play and pause. The whole buttons area also gets the matching listener,
	 * so a tap anywhere there toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles cache service broadcasts. Apart from LOADED, which carries a cache file name, each
	 * is applied only when its URI is the shown item's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED".equals(action)){
				String cacheName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILENAME");
				if (cacheName != null){
					// Only the two cache files selected by this screen trigger a menu refresh.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast37891_cache.dat")){
                        updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
                        updateOptionsMenu();
					}
				}
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){

						hideDownloadProgress();
						updateOptionsMenu();
						CacheStatus state = CacheStatus.DOWNLOADED;
						setStatusText(state);
						// Records the status and, when the audio service is on this track, its
						// current position; see updateCacheStatus.
						updateCacheStatus(uri, CacheStatus.DOWNLOADED);
					}
				}				
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" message stays for 4500 ms. After that the status shows
                        // playing or paused from the service, or else the cache's status for the
                        // shown item, and the menu is refreshed again.
                        if (handler != null){
                            handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
									updateOptionsMenu();
								}
							}, 4500L);
						}
							
						Toast.makeText(Podcast37891_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();	
					}
				}					
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
						setStatusText(CacheStatus.CANCELLED);
						updateOptionsMenu();
					}
				}									
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR".equals(action)){
				String uri = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FROM_URI");
				if (uri != null && uri.length() > 0){
					if (uri.equals(getCurrentItemUrl())){
                        String statusMessage = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.ERROR_MESSAGE");
                        if (statusMessage == null || statusMessage.length() == 0){
                            setStatusText(CacheStatus.ERROR);
                        } else {
                            String message = context.getString(R.string.error_message, statusMessage);
                            setStatusMessage(message);
                        }
						updateOptionsMenu();
					}
				}									
			} else if ("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
			    String filename = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.FILE");
                if (filename != null && filename.length() > 0){
                    if (filename.equals(getCurrentItemUrl())){
                        String stateName = intent.getStringExtra("com.mivorio.dev453956.app993481.extra.STATUS");
                        if (stateName != null){
                            CacheStatus state = CacheStatus.valueOf(stateName);
                            setStatusText(state);
                            updateOptionsMenu();
                        }
                    }
                }
			}
		}
	}

	/**
	 * Plays the shown track in one of three ways. Local and asset items play at once. A remote
	 * item that is downloaded plays from the cache. Otherwise STREAM mode streams it and any other
	 * mode downloads it with autoplay. Live streams and items with no remote URL do nothing. A
	 * remote item while the cache service is unbound gives a toast.
	 */
	private void startPlayback(PlayMode playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)){
			return;
		}

		// The service gets this playlist before any PLAY intent, so the TRACK_INDEX sent below
		// refers to the right list.
		if (this.audioService != null){
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null){
			if (item.isLocal() || item.isAsset()){
				Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
				// The start point is the seek bar position. It is also saved in the cache so the
				// position survives if playback never reports back.
				int seekToPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekToPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.url, seekToPosition);
				}
				setStatusText(CacheStatus.PLAYING);
                startPlaybackService(playIntent);
			} else if (!item.source.isLiveStream() && item.hasRemoteUrl()) {
				PlayMode effectivePlayerType = playerType;
				if (audioCacheService != null){
					String uri = item.url;
					if (audioCacheService.isDownloaded(uri) == true){
						Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
						int seekToPosition = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekToPosition);
						audioCacheService.setProgress(item.url, seekToPosition);
                        // If the service is already streaming this same file, the status keeps
                        // saying STREAMING rather than PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()){
                            CacheStatus state = CacheStatus.STREAMING;
                            setStatusText(state);
                        } else {
                            setStatusText(CacheStatus.PLAYING);
                        }
                        startPlaybackService(playIntent);
					} else {
						if (effectivePlayerType == PlayMode.STREAM){
							Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev453956.app993481.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
							int seekToPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev453956.app993481.extra.SEEK_TO", seekToPosition);
							audioCacheService.setProgress(item.url, seekToPosition);
                            // When the service has already buffered this file, the status says
                            // PLAYING at once instead of STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isBuffered()){
                                CacheStatus state = CacheStatus.PLAYING;
                                setStatusText(state);
                            } else {
                                CacheStatus state = CacheStatus.STREAMING;
                                setStatusText(state);
                            }

                            startPlaybackService(playIntent);
                            return;
						}

						// In any other mode the file is downloaded first and played through the
						// autoplay intent, as with download and play. This requires mounted
						// storage, and a refused start is reported by a toast.
						if (isDownloadable(item.url)){
							String uriToDownload = item.url;
							if (uriToDownload != null && uriToDownload.length() > 0){
								boolean storageMounted = StorageUtils.isStorageAvailable();
								if (storageMounted){
									int seekToPosition = getSeekPosition();
									audioCacheService.setProgress(item.url, seekToPosition);
									// Each autoplay request gets a fresh request code, so this
									// PendingIntent stays distinct from others built for other
									// tracks.
									PendingIntent autoplayIntent = playPendingIntent(playlist, trackIndex, item.title, RequestCodes.nextCode());
									boolean started = audioCacheService.startDownload(uriToDownload, false, true, autoplayIntent);
									if (!started){
										Toast.makeText(Podcast37891_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast37891_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
			   } else {
				Toast.makeText(Podcast37891_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			   }
			}
	    }
	}

	/**
	 * Names of the activity classes this screen treats as its parents, read from resources.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Carries out the entries onCreateContextMenu adds, with ids 11 to 19. Download,
	 * download-and-play and delete work without a bound cache service by sending the matching
	 * intent to AudioCacheService. Cancel needs the bound service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 11: {	// download and play
		        if (playlist != null) {
		            AudioItem audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null) {
		                int autoplayRequestCode = RequestCodes.nextCode();
		                PendingIntent autoplayIntent = playPendingIntent(playlist, trackIndex, audioItem.title, autoplayRequestCode);
                        if (audioCacheService != null) {
		                    audioCacheService.startDownload(getCurrentItemUrl(), false, true, autoplayIntent);
                        } else {
		                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentItemUrl());
		                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", true);
		                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY_INTENT", autoplayIntent);
		                    startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
		        }
				return true;
			}
			case 12: {  // download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
				return true;
			}
			
			case 13: {  // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
				return true;
			}
			
			case 14: {	// stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
				return true;
            }

			case 15: {	// play
				startPlayback(playerType);
                getActivityTitleForAnalytics();
				return true;
            }

			case 16: {  // pause
				if (isThisTrackPlaying()) {
					pausePlayback();
				}

				return true;
            }
			
			case 17: { // stop
				if (isPlaylistActive()){
                    Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
				}
				return true;
            }

            case 18: { // rewind
            	if (isPlaylistActive()) {
            		// Rewind resets the service and the cached progress of the playlist's current
            		// item, which is the one playing. The visible bar is reset only when that item
            		// is the one on screen.
            		audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null){
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isThisTrackPlaying()){
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
            	return true;
            }

			case 19: { // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentItemUrl());

                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentItemUrl());
                    startService(deleteIntent);
                }

				return true;
            }			
		default:
			break;
		}
				
		return super.onContextItemSelected(item);
	}

	/**
	 * The controls are inflated into the music_controls stub. The play, pause and buttons views
	 * get their click listeners and open the context menu on a long press. A saved track index is
	 * kept in trackIndex, and onStart, which loads the playlist, shows that track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37891_activity_title);
	
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null){
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of renaming it.
			stub.setInflatedId(View.NO_ID);
			View contentView = stub.inflate();
			if (contentView == null){
				stub.setVisibility(View.GONE);
			}
		}
	
		if (this.playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
	
		if (playButton != null){
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (this.pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	
		if (pauseButton != null){
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (this.buttonsView == null){
			buttonsView = (View)findViewById(R.id.buttons);
		}
	
		if (buttonsView != null){
			registerForContextMenu(buttonsView);
		}
	
		if (podcastId == -1){
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev453956.app993481.Podcast37891");
		}

        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1){
	        	showTrack(trackIndex);
        	}
        }

		if (playlist != null && trackIndex == -1){
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = managerPlaylist();
	        	showTrack(requestedTrack);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme colour first; onToolbarSwatchReady may later replace it with the
        // palette's text colour.
        applyToolbarTint(-1);
	}

	/**
	 * Built on each long press of the controls. Only the title is shown until both the cache
	 * service and a playlist are present. Remote items not yet downloaded get download, cancel,
	 * stream, pause and stop entries. Other items get play, pause and stop. Rewind and delete are
	 * added last in every case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null){
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.hasRemoteUrl() && !audioCacheService.isDownloaded(getCurrentItemUrl())) {
            if (downloadEnabled && isDownloadable(getCurrentItemUrl())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheStatus state = getCacheState(getCurrentItemUrl());
            // Stream is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused.
            if (state != CacheStatus.STREAMING && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING && state != CacheStatus.PAUSED){
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isThisTrackPlaying() && (audioService.isPlaying() == true)) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isThisTrackPlaying()) {
                if (audioService.isPlaying() == true || audioService.isPaused() == true) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else if (audioService == null){
            boolean thisTrackPlaying = isThisTrackPlaying();
            // With the service unbound, isThisTrackPlaying is false, so the condition ends before
            // audioService is used and play is always offered.
            if (thisTrackPlaying == false || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            boolean thisTrackPlaying = isThisTrackPlaying();
            {
                if (thisTrackPlaying == false || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (thisTrackPlaying && (audioService.isPlaying() == true)) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
            }

            if (thisTrackPlaying) {
                if (audioService.isPlaying() == true || audioService.isPaused() == true) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        if (this.seekBar != null) {
            if (this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // The early return above guarantees the cache service is bound here.
        if(audioCacheService.isDownloaded (getCurrentItemUrl())){
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }

	}

	/**
	 * Keeps references to four items so updateOptionsMenu and updateGotoTrackItem can change them
	 * later. The share item is removed when sharing is off, or else shown always as an action with
	 * a share icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (!showShareAction){
        	menu.removeItem(R.id.share);
        } else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/**
	 * Runs the toolbar actions. Download, cancel and delete mirror the context menu entries.
	 * Rewind and stop act only while the service holds this playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev453956.app993481.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

				return true;
			}
			
			case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
				return true;
			}

			case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentItemUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app993481.extra.FROM_URI", getCurrentItemUrl());
                    startService(deleteIntent);
                }

				return true;
			}

			case R.id.preferences: {
            	startActivity(new Intent(Podcast37891_Episode.this, PodcastPreferences.class));
            	return true;
			}

			case R.id.rewind: {
            	if (isPlaylistActive()) {
            		audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null){
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isThisTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
            	return true;
            }

            // Jumps to the track the playlist points at. Without a current index or a playlist, a
            // toast explains why nothing happened.
            case R.id.goto_current_track: {
                int errorId;
            	if (playlist != null){
            		final int playingTrack = playlist.getCurrentIndex();
            		if (playingTrack != -1){
                        showTrack(playingTrack);
                        return true;
                    }
                    errorId = R.string.no_current_track;
                } else {
                    errorId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

				return true;
			}

			case R.id.share: {
            	// Example: title "Ep 5", artist "A", album "B" and a date that parses give "Ep 5
            	// (A, B, formatted date)", a space, then the item URL. A date that fails to parse
            	// is left out. Without an item the activity title is used.
            	String subject = "";
            	String chooserTitle = getTitle().toString();
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			String title = audioItem.title;
            			String artist = audioItem.artist;
            			String album = audioItem.album;
            			String date = audioItem.dateText;
            			boolean containsArtist = artist != null && artist.length() > 0;
            			boolean containsAlbum = album != null && album.length() > 0;
            			boolean containsDate = date != null && date.length() > 0;
            			if (containsArtist || containsAlbum || containsDate) {
            				title += " (";
            				if (containsArtist) {
            					title += artist; 
            					if (containsAlbum) {
            						title += ", " + album;
            					}
            					if (containsDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null){
										title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
            				} else if (containsAlbum) {
            					title += album;
            					if (containsDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null){
										title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
            				} else if (containsDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null){
									title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
            			}
            			
            			subject = title + " " + audioItem.url;
            			chooserTitle = subject;
            		}
            	}
            	
                // Sends plain text, built from listening_to with chooserTitle: the title and URL
                // when an item exists, or the activity title. It is started directly, without a
                // chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, chooserTitle));
                startActivity(shareIntent);
                return true;
            }

            case R.id.stop: {
				if (isPlaylistActive()){
                    Intent playIntent = new Intent("com.mivorio.dev453956.app993481.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playIntent);
				}
            	return true;
            }

		}
		return super.onOptionsItemSelected(item);
	}

    @Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public void onPause() {		
		super.onPause();
	}

	
	/**
	 * Runs before the menu is shown and after each invalidate. "Go to current track" shows when
	 * the service holds our playlist and it points at another valid track. The download items also
	 * need downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null){
				final boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
				final int playlistTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistIsActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);			
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentItemUrl = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null) && item.hasRemoteUrl() && !audioCacheService.isDownloaded(currentItemUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && isDownloadable(currentItemUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(currentItemUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentItemUrl()));
			}
		} else {
			if (downloadItem != null) {
		        downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
			  deleteItem.setVisible(false);
			}		
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this back under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Runs when a new intent reaches this activity while it is still open. The intent is stored so
	 * later getIntent calls see it. The manager's playlist is adopted if there is one, and the
	 * requested track is shown when the intent carries one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
	        Playlist currentPlaylist = managerPlaylist();
	        if (currentPlaylist != null){
	        	playlist = currentPlaylist;
	        }
	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
		}
	}
	
	/**
	 * finish closes the screen first; the default back handling then runs as well.
	 */
	@Override
	public void onBackPressed() {
		 finish();
		super.onBackPressed();
	}
	
    /**
     * Runs each time the screen becomes visible. A saved trackIndex wins over the intent's
     * TRACK_INDEX. The playback service is only bound here; startPlaybackService starts it later.
     * The cache service is started and bound, or, if already bound, its caches are selected again.
     */
    @Override
	public void onStart() {
		super.onStart();

		if (playlist == null){
			playlist = managerPlaylist();
		}

		if (playlist != null){
			int position = -1;
			if (trackIndex != -1){
				position = trackIndex;
				showTrack(position);
			} else {
				Intent intent = getIntent();
				if (intent != null){
		        	position = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (position != -1){
		        		showTrack(position);
		        	}
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);
    	if (!audioServiceBound && !audioBindRequested) {
    		audioBindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev453956.app993481.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev453956.app993481.extra.PLAYER_TYPE", 2);
	        // A service that is only bound is created by BIND_AUTO_CREATE and lives only while
	        // clients are bound. Playback is kept going by the startService in
	        // startPlaybackService.
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

    	if (!cacheServiceBound && !cacheServiceBindRequested) {
    		cacheServiceBindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev453956.app993481.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
	        // BIND_IMPORTANT raises the cache service's priority to that of this visible client
	        // while it is bound.
	        bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    	} else { if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast37891_cache.dat");
        }}
		
		// All three receivers go through the app-local broadcast manager and are created only when
		// missing, so a repeated onStart does not register them twice.
		if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app993481.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app993481.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app993481.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev453956.app993481.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null){
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
        }

        if (fileDownloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev453956.app993481.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    fileDownloaderReceiver = new FileDownloaderReceiver();
		    if (fileDownloaderReceiver != null){
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		    }
        }
        
        if (audioCacheServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev453956.app993481.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheServiceReceiver != null){
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		    }
        }

       // Until the playback service connects, audioService is null and this call does nothing;
       // onServiceConnected repeats it.
       updateSeekBar();
	}

    /**
     * The cache is asked to save before the binding is dropped. Both services are then unbound and
     * all receivers unregistered. The cached status and seek bar views are cleared, so the next
     * start looks them up again.
     */
    @Override
	public void onStop() {
		super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioServiceBound || audioBindRequested) { 
			unbindService(audioServiceConnection);
        	audioServiceBound = false;
        	audioBindRequested = false;
        	audioService = null;
        }
		
		if (cacheServiceBound || cacheServiceBindRequested) { 
			unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        	cacheServiceBindRequested = false;
        	audioCacheService = null;
        }

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		statusTextView = null;
		seekBar = null;
	}

    /**
     * Always leaves the current time visible, so stopping in the middle of a blink never hides it.
     */
    private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until setCurrentTime has cached currentTimeView. The time starts visible, and
	 * the timer then toggles it.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the bar only while the service holds our playlist on this track. It schedules itself
	 * again every 1000 ms while the service plays, so the chain ends once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())){
                boolean serviceHasMe = false;
                if (playlist != null){
                    if (playlist.isSameAs(audioService.getPlaylist())){
                        if (audioService.trackIndex == trackIndex){
                            serviceHasMe = true;
                        }
                    }
                }
                if (serviceHasMe){
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
		}
	};

	/**
	 * Supplies the layout that contains the controls stub and the text views used above.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the base class reports the delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns the screen's title for analytics.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37891_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    /**
     * The base class uses this to decide whether navigation up to the parent is possible.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isDetailActivity() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * A swatch of -1 means no palette colour, and the backgrounds are left alone. The text colour
	 * is still applied, and -1 there means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	    if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}

        }

		applyToolbarTint(textColor);

	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/** The playlist its podcast screen handed to the playlist manager; another podcast's episode screen reads its own. */
	protected Playlist managerPlaylist() {
		return Podcast37891_PlaylistManager.getCurrentPlaylist();
	}

	/** The play request a finished download sends: it reloads the playlist from its own podcast's manager. */
	protected PendingIntent playPendingIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
		return Podcast37891.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}
}
