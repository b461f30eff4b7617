/*
 * Runs one audio playlist screen: it binds to AudioService for playback and AudioCacheService for
 * downloads, shows the tracks in a RecyclerView, and drives play, pause, seek, shuffle and repeat
 * controls. The playlist comes from Audio555044_PlaylistManager, either loaded from a saved JSON
 * file or expanded from resource arrays, or is built here from resources when it cannot be
 * expanded. Manager results arrive as local broadcasts; the activity takes the new list from the
 * manager's shared static slot and hands it to the service. Service state changes also come back
 * as local broadcasts, which update the seek bar, times, title and play/pause buttons. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters them.
 * A per-row context menu sets ringtones after write-settings and storage permission checks,
 * manages cached downloads, and opens a track info dialog filled by background tasks.
 */
package com.mivorio.dev712412.app997895;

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
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;

/**
 * The activity implements the click, context-menu and item-click listener interfaces itself, so
 * onCreate and refreshList pass this as the listener for the control buttons and the
 * PlaylistAdapter.
 */
public class Audio555044 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
               PlaylistAdapter.ItemClickListener
{
	/**
	 * Request codes for ActivityCompat.requestPermissions; handleRingtonePermission and
	 * onRequestPermissionsResult both switch on them to pick the RingtoneManager type, and
	 * pendingRequestCode keeps one of them while a prompt is open.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Shared by all instances; isAdEnabled asks it whether ads are on for this screen.
	 */
	private static MivorioActivity.AdGate themeHelper = new MivorioActivity.AdGate();
	
	/**
	 * Last text given to setTrackTitle, saved across recreation; the receivers and
	 * refreshPlaybackUi compare it with the no_track string to decide whether to blank or replace
	 * the title.
	 */
	private String statusText;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * True from cacheServiceConnection's connect callback until it disconnects or onStop unbinds.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied in onPrepareDialog; set back to 0 whenever a new info dialog is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Background of the controls bar, taken from applyColors only when the status bar color is not
	 * -1.
	 */
	private int controlsBackgroundColor;
	
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	/**
	 * Texts for the track info dialog (id 2), filled by the metadata callbacks or
	 * applyStreamMetadata before showDialog(2) and saved in the instance state so a recreated
	 * dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The running metadata task, if any; cancelling the progress dialog or destroying the activity
	 * cancels it, and each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info query failed; differsFromLastBadHtml compares against
	 * it so the query is not repeated. It is volatile, so a write made on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list has to be built by the playlist manager rather than straight from
	 * resources; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the service connection or refreshList to start track 0 once both a playlist and the
	 * service exist; autoPlayTrack takes precedence over it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should run but the menu item did not exist yet;
	 * onCreateOptionsMenu then starts it. Saved under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK button and its cancel listener both clear
	 * it.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager broadcastManager;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track index used only for the fallback share label from TrackLabels; it starts at -1.
	 */
	int currentIndex = -1;
	
	/**
	 * -1 in both means no ringtone request is pending. pendingRequestCode holds one of the
	 * permission request codes and pendingRingtoneType holds the selected row index, as
	 * onContextItemSelected passes it.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private PendingWork pendingAdHandle;
	/**
	 * Tints for the controls; applyThemeColors replaces both, with inactiveColor a secondary shade
	 * derived from activeColor, and the shuffle and repeat indicators use inactiveColor when their
	 * mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only while audioServiceConnection is connected; bindRequested is set as
	 * soon as bindService is called, so onStart does not bind twice before the connection arrives,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The four row-menu flags are checked both when onCreateItemContextMenu builds the menu and
	 * when an entry is selected; shareActionEnabled decides only whether the toolbar share item
	 * stays.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	// toggles the current time display while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			// Each tick shows the time if titleBlinkOn is set and hides it otherwise, then flips
			// the flag; starting from false, the first tick hides the time, the second shows it,
			// and so on.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Blink phase; resetTitleBlink stops the timer and forces the time visible without changing
	 * this flag.
	 */
	private boolean titleBlinkOn = false;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run on
	 * that thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of the
	 * service connection or refreshList first has both service and playlist plays it and sets it
	 * back to -1.
	 */
	private int autoPlayTrack = -1;
	
	private static boolean enabledByDefault = true;

	/**
	 * Connection to AudioService. On connect it reconciles the two playlists: an empty service
	 * list receives this activity's list, and a service list with the same tracks replaces the
	 * activity's list so both sides use one object. A service list with other tracks is left as it
	 * is.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			
			serviceBound = true;
			
			// Refreshing first makes the seek bar and buttons reflect the newly bound service
			// before the paused check below starts the blinker.
			refreshPlaybackUi();
			
			//if we're playing but paused, we need to indicate that somehow
			if (audioService != null) {
				// A paused track of this playlist has no moving position, so the blinking time is
				// what marks it as paused after rebinding.
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			
			if (Audio555044.this.playlist != null) {
				if (Audio555044.this.audioService != null) {
					Playlist serviceList = Audio555044.this.audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0) {
						Audio555044.this.audioService.setPlaylist(Audio555044.this.playlist);
						// Resetting retryCount and turning auto start off go with handing a
						// playlist to the service, as in playTrack.
						Audio555044.this.audioService.retryCount = 0;
						Audio555044.this.audioService.setAutoStart(false);
					} else {
						// When both lists hold the same tracks, the adapter is pointed at the
						// service's list so the rows and the service work on one list object.
						if (Audio555044.this.playlist.isSameAs(serviceList)) {
							//service has the same tracks as us; take the service's copy
							Audio555044.this.playlist = serviceList;
							Audio555044.this.audioService.retryCount = 0;
							Audio555044.this.audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					// A pending autoplay index wins over startPlaybackPending; both are cleared so
					// a later reconnect does not start playback again.
					if (Audio555044.this.autoPlayTrack >= 0) {
	                	Audio555044.this.playTrack(autoPlayTrack);
	                	autoPlayTrack = -1;
	                	startPlaybackPending = false;
	                } else {
	                	if (Audio555044.this.startPlaybackPending) {
			                Audio555044.this.playTrack(0);
			                Audio555044.this.startPlaybackPending = false;
			            }
	                }
				}
			}
			// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// before any playlist value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService, used by the context menu's cache actions and by
	 * CacheSyncTask; while it is not connected those actions start the service with intents
	 * instead.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			
			// setCurrentFile is called before mergeCacheFile, the shared cache file name first and
			// this activity's cache file name second.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio555044_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingAdHandle = null;
		}
	};
	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
	
	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both branches
	 * leave the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }
	
	/**
	 * Receives AudioService's local broadcasts and mirrors them on the controls; each broadcast is
	 * dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return; //audio service event is for a different playlist
			}
			
			if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other value, null included.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState) {
					// Preparing shows the pause button early and puts the seek bar and time back
					// at the start of the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// Paused keeps the position and starts the blinking time display instead.
					case Paused:

						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();

						// The title is blanked on stop unless it already shows the no_track text,
						// so that placeholder stays while a stale track name is removed.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				//on any state change, refresh cached icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes unchanged to both the seek bar and TimeFormatter, matching
					// the scale refreshPlaybackUi set with setMax(getDuration()).
					int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes the no_track string; otherwise, when the service
				// has stopped, the title is blanked unless no_track already shows. Example:
				// service stopped, statusText "Song A", broadcast text "Song A" gives an empty
				// title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					//when audio service stops, we should display no current track
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
    }

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both take the new list from the
	 * manager's shared slot, keep the current shuffle and repeat modes, hand the list to the
	 * service and redraw; only LOADED saves it again, and only EXPANDED stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old activity list. True means the service has no list or is on this
				// screen's list, so it is switched to the new one below.
				boolean replayCurrentAfterLoad = audioService != null
						&& (audioService.getPlaylist() == null //no list set
							|| audioService.getPlaylist().isSameAs(playlist));//same list

				//save replay mode setting
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in a static slot rather than in the intent; null
				// means there is nothing to take and the broadcast changes nothing.
				Playlist sharedPlaylist = Audio555044_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					Audio555044.this.playlist = sharedPlaylist;

					// The loaded list's own modes are overwritten with the stored ones so a reload
					// does not undo the user's choice.
					Audio555044.this.playlist.repeatMode = repeatMode;
					Audio555044.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio555044.this.playlist);
					
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Writes the list back through the manager; savePlaylist also puts this list
					// into the shared slot.
					savePlaylist();

					if (replayCurrentAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// As after a new connection, a paused track of the reloaded list is marked by
					// the blinking time.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from resources; the result
				// comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replayCurrentAfterLoad = audioService != null
						&& (audioService.getPlaylist() == null //no list set
							|| audioService.getPlaylist().isSameAs(playlist));//same list

				//save replay mode setting
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist sharedPlaylist = Audio555044_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					Audio555044.this.playlist = sharedPlaylist;
					Audio555044.this.playlist.repeatMode = repeatMode;
					Audio555044.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio555044.this.playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// No save here: expandPlaylist already asked the manager to save after
					// expanding.
					if (replayCurrentAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops whether or not a list was found in the slot.
				stopRefreshAction();
			} else if ("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus =
						intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// Same valueOf rule: the status extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						// Only a failed expansion ends the refresh spinner; loading and saving
						// errors change nothing on screen.
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
    }
	
	
	/**
	 * -1 means no color was given; a status bar color tints the controls bar, and the window
	 * background color goes to applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected final void applyColors(int statusBarColor, int windowBackgroundColor) {
		if (statusBarColor != -1) {
			controlsBackgroundColor = statusBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(windowBackgroundColor);
	}
	
	/**
	 * Example: with color -1 and a resolvable toolbar theme, activeColor becomes that theme's
	 * foreground and inactiveColor its secondary shade; play, pause, skip buttons and times use
	 * activeColor, the shuffle and repeat indicators inactiveColor. If the theme attribute
	 * resolves to 0 with color -1, activeColor keeps its previous value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// inactiveColor stays equal to activeColor when the toolbar theme attribute cannot be
		// resolved.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the row index, which
	 * onContextItemSelected reads back. Example: a long press on row 4 holding a remote, non-live
	 * track adds the download entries in groups 11, 12, 13 and 19, all with item id 4.
	 */
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs a phone radio; without one only notification and alarm
			// entries appear.
			if (ringtoneMenuEnabled
					&& hasPhoneRadio()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Cache entries are offered only for remote items that are not live streams, the same
			// test onContextItemSelected repeats before downloading.
			if (selectedItem != null
					&& selectedItem.isRemote()
					&& !selectedItem.type.isLiveStream()) {
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_from_here);
			// Pause and stop appear only for the row the service is currently on within this same
			// playlist.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative indexes are ignored; any other index goes to playTrack and is logged as a Play
	 * event.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Audio555044.this.playTrack(index);

		getEventName();
		getString(R.string.Audio555044_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555044");
	}

	@Override
    protected final String getActivityTitle() {
		return getString(R.string.Audio555044_activity_title);
    }
	
	@Override
	protected final boolean isAdEnabled() {
		return themeHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
    
	@Override
	public final void reloadAds() {
		super.reloadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Audio555044.this, adLayout);
	}
	
	/**
	 * On return from the write-settings screen a granted permission resumes the stored request at
	 * the storage permission step, while a refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
        	if (canWriteSettings()) {
        		// Both pending values must be set; -1 in either means nothing was waiting.
        		if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
        			handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
        		}
        	} else {
        		pendingRequestCode = -1;
        		pendingRingtoneType = -1;
        	}
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go through the service only when it is on this playlist;
	 * otherwise they just move the list's cursor, so the next play starts there.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// Action and class come from the bound service, so the command goes to that
					// service's own class.
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, Audio555044.this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getString(R.string.Audio555044_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio555044");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio555044.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio555044.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, Audio555044.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Only the local cursor moves; the redraw lets the rows show the new
						// current index.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, Audio555044.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on and is turned off.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast naming the new mode.
				switch (currentMode) {
         		case OFF:
         			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
         					getString(R.string.repeating_current_song));
     				break;
         		case ONE_TRACK:
         			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
         					getString(R.string.repeating_all_songs));
         			break;
         		case ALL_TRACKS:
         			setRepeatMode(Playlist.RepeatMode.OFF,
         					getString(R.string.repeat_is_off));
         			break;
         		default:
         			break;
         		}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index stored by onCreateItemContextMenu. An id of -1 is not one of
		// ours and goes to the superclass.
		int selectedIndex = item.getItemId();
		// Dispatch below is by the group id set in onCreateItemContextMenu; each handled group
		// ends by returning true, and unknown groups go to the superclass.
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// The item is kept in trackInfoItem and progress dialog 3 is shown; onPrepareDialog starts
		// the actual fetch.
		case 6: // track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		// Groups 11 to 19 are not added by onCreateItemContextMenu; they are handled here by group id
		// alone.
		case 11: // play through the cache service
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				if (selectedItem != null
						&& selectedItem.isRemote()
						&& !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next(); with
					// flags 0 an existing matching PendingIntent would be returned with its old
					// extras, so a new code keeps this track's index and title.
					int requestCode = RequestCodes.next();
					Playlist plist = playlist;
					String itemTitle = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
							null, Audio555044.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", selectedIndex);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
					if (plist != null) {
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", plist.id);
					}
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
							Audio555044_PlaylistManager.getPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", itemTitle);
					}
					
					// A second PendingIntent for loading this screen's playlist file travels
					// inside the play intent.
					Intent load =
                            Audio555044_PlaylistManager.createLoadIntent(
                                    Audio555044.this, 
                                    "Audio555044_playlist.json");
                    PendingIntent loadIntent = 
                            PendingIntent.getService(
                                    Audio555044.this, 
                                    RequestCodes.next(), 
                                    load, 
                                    0);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", loadIntent);
					
					PendingIntent pendingIntent =
                            PendingIntent.getService(Audio555044.this, requestCode, playIntent, 0);
					
					if (pendingIntent != null) {
						// A bound cache service takes the download directly; otherwise the service
						// is started with an intent carrying the same uri and PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false,
                                    	true, pendingIntent);
						} else {
							//autoplay when done
							Intent createIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							createIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
							createIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
							createIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(createIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}


					getEventName();
					getString(R.string.Audio555044_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio555044");
				}
			}
			break;
		// Ringtone, notification and alarm share one path: without the write-settings grant the
		// user is first sent to grant it, and the row index travels with the request code either
		// way.
		case 1: // ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					handleRingtonePermission(RINGTONE_PERMISSION_REQUEST, selectedIndex);
				} else {
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, selectedIndex);
				}
			}
			break;
		case 2: // notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, selectedIndex);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, selectedIndex);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleRingtonePermission(ALARM_PERMISSION_REQUEST, selectedIndex);
				} else {
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, selectedIndex);
				}
			}
			break;
		case 4: // share
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						String nowPlayingText = buildNowPlayingText(selectedItem);
						// buildNowPlayingText returns an empty string only when the item has
						// neither title nor path; the share then falls back to a generic label.
						if (nowPlayingText.length() == 0) {
							String trackLabel = TrackLabels.getLabel(this, currentIndex);
							nowPlayingText = getString(R.string.listening_to, trackLabel);
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// Both entries call playTrack with the row index and log a Play event.
			playTrack(selectedIndex);

			getEventName();
			getString(R.string.Audio555044_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio555044");
			break;
		case 16: // pause
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(selectedIndex)) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio555044.this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(selectedIndex)) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio555044.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18: // go to beginning
			// For the current track of the playing list it seeks to 0 and clears the stored cache
			// progress; for any other row only the cache progress is cleared, and only with a
			// bound cache service. The list is redrawn when either happened.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				}
			}
			break;
		case 12: // download into cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				// Download without autoplay, under the same remote, non-live rule as the menu.
				if (selectedItem != null
						&& selectedItem.isRemote()
						&& !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri);
					} else {
						Intent createIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						createIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
						createIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
						startService(createIntent);
					}
				}
			}
			break;
		case 13: // dequeue
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 19: // remove from cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				if (selectedItem != null) {
					// Deleting falls back to a DELETE intent when the cache service is not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent createIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						createIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
						startService(createIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setupToolbar(R.string.Audio555044_activity_title);
        
        // The controls are in a ViewStub; setInflatedId(-1), which is View.NO_ID, lets the
        // inflated layout keep its own root id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are found once and cached; updatePlayPauseButtons looks them up again if
		// they are still null.
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain the recycler; the calls below and most list code use it without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        //use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Set when a metadata fetch was underway when the state was saved.
        boolean gettingTrackInfo = false;
        
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		gettingTrackInfo = true;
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
        		// The restored title shows at once; refreshPlaybackUi may replace it once the
        		// service is bound.
        		setTrackTitle(statusText);
        	}
        	
        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
        	pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the launching intent carries no AutoPlayTrack extra.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // startPlaybackPending is cleared at creation, so only an explicit autoplay index starts
        // playback.
        startPlaybackPending = false;
        
        // Three paths: with the manager idle and the list expandable, the saved list is loaded;
        // with the manager idle and the list not expandable, it is built here from resource
        // arrays; with the manager busy, the activity waits for its broadcast and shows the
        // spinner if it is expanding.
        if (!Audio555044_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio555044_track_types, 
                    R.array.Audio555044_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean justExpanded = showingTrackInfo || gettingTrackInfo;
                // 86400000 ms is 24 hours; a max age of 0 is sent instead when a track info dialog
                // was open or loading when the state was saved.
                long maxAgeMilliseconds = (justExpanded ? 0L : 86400000L);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555044/playlist_997895_712412_555044";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this, 
                        R.array.Audio555044_track_files, 
                        R.array.Audio555044_track_titles, 
                        R.array.Audio555044_track_descriptions, 
                        R.array.Audio555044_track_types
                );
                // The local list takes the stored shuffle and repeat modes and the activity class
                // name as owner before build.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                playlist = loaded.build();
                
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are computed
            // again, since no load was started here.
            if (savedInstanceState == null) {
                boolean tracksNeedRefreshed =
                        Playlist.isExpandable(
                            this, 
                            R.array.Audio555044_track_types, 
                            R.array.Audio555044_track_files);
                playlistExpandable = tracksNeedRefreshed;
                needRefreshAction = tracksNeedRefreshed;
            }
            if (Audio555044_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Audio555044.this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        
        // Passing -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

	
	/**
	 * Asks the playlist manager service to load this screen's JSON file; the answer arrives at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMilliseconds is
	 * passed on unchanged as MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent load = new Intent("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.action.LOAD",
				null, this, Audio555044_PlaylistManager.class);
		load.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
				"Audio555044_playlist.json");
		load.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(load);
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields and dialog 3 is the progress dialog
	 * shown while they are fetched; onPrepareDialog fills 2 and starts the fetch for 3.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
                       	.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			break;
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        		@Override
        		public final void onCancel(DialogInterface dialog) {
        			// Only a running fetch is cancelled; removing the dialog makes the next
        			// showDialog(3) build it anew and run onPrepareDialog again.
        			if (trackInfoTask != null) {
        				trackInfoTask.cancel(true);
        				trackInfoTask = null;
        				trackInfoItem = null;
        				removeDialog(3);
        			}
        		}
        	});
        	dialog = progressDialog;
        	break;
		default:
			dialog = super.onCreateDialog(id);
		}
        return dialog;
    }

	/**
	 * The refresh item is kept only when needRefreshAction is set; if startRefreshAction ran
	 * before the menu existed, refreshInProgress makes the spinner start here. The result comes
	 * from the superclass's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
	    		// The share item is forced into the toolbar with its own icon.
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running metadata task and drops the item and service references before the
	 * superclass tears down.
	 */
	@Override
    protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
        super.onDestroy();
    }
	
	/**
	 * Share prefers the service's now-playing text plus a remote track's uri, then the playlist's
	 * current item, then a generic label. The shuffle entries change the mode but are not marked
	 * handled, so they also reach the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        case R.id.refresh:
        	// The list position is saved first so refreshList can scroll back to the same row once
        	// the expanded list arrives.
        	savePlaybackState();
        	expandPlaylist();
        	getEventName();
        	getString(R.string.Audio555044_activity_title);
        	Analytics.trackEvent("Audio", "Refresh", "Audio555044");
        	Analytics.trackEvent("Audio", "Refresh", null);
        	handled = true;
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.share:
        	String nowPlayingText = "";
        	// Example: title "Song" on a remote item gives the listening_to text for "Song", a
        	// space, then the item's uri.
        	if (audioService != null && audioService.hasTrack()) {
        		String trackTitle = audioService.getNowPlayingText();
        		if (trackTitle != null && trackTitle.length() > 0
        				&& !trackTitle.equals(getString(R.string.no_track))) {
	        		nowPlayingText = getString(R.string.listening_to, trackTitle);
        		}
    			AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null && currentItem.isRemote()) {
        			if (nowPlayingText.length() > 0) {
        				nowPlayingText += " ";
        			}
        			nowPlayingText += currentItem.uri;
        		}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		AudioItem currentItem = playlist.getCurrentItem();
        		nowPlayingText = buildNowPlayingText(currentItem);
        	}
        	if (nowPlayingText.length() == 0) {
				String trackLabel = TrackLabels.getLabel(this, currentIndex);
				nowPlayingText = getString(R.string.listening_to, trackLabel);
        	}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			
        	handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio555044.this, audioService.getClass());
				startService(stopIntent);
        	}
        	handled = true;
        	break;
        }
        if (handled) {
        	return true;
        } else {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	} else {
        		return false;
        	}
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and play state are saved each time the screen leaves the front.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * For dialog 2 each optional field, artist, album, year, stream status and description, shows
	 * its heading, divider and text only when non-empty and hides all three otherwise. For dialog
	 * 3 it starts a fetch: live streams go to StreamInfoTask, assets to AssetInfoTask, other items
	 * to RemoteTrackInfoTask.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text.
					String title =
						(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : null);
					if (title != null) {
						textView.setText(title);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text has been
							// set and laid out.
							scrollView.post(new Runnable() {
								@Override
						        public final void run() {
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
    	case 3:
    		// The item is copied to a final local so callbacks that run after trackInfoItem is
    		// cleared still see it.
    		final AudioItem item = trackInfoItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				// A uri that failed last time goes straight to the dialog with empty metadata
    				// instead of being queried again.
    				if (differsFromLastBadHtml(item.uri)) {
    					trackInfoItem = item;
    					StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
    						// A failed query marks this path as bad, so reopening the dialog skips
    						// the query. The task then hands over the empty metadata.
    						@Override
    						public void onError(String url, int code) {
    							lastBadHtml = item.uri;
    						}

    						@Override
    						public void onResult(StreamMetadata metadata) {
    							if (metadata == null) {
    								lastBadHtml = item.uri;
    								metadata = StreamMetadata.empty();
    							}
    							showTrackInfo(item, metadata);
    						}
    					});
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
    				} else {
    					showTrackInfo(item, StreamMetadata.empty());
    				}
    			} else {
    				trackInfoItem = item;
    				// Tag results: a missing title falls back to the playlist's title, the stream
    				// field is blank and the description comes from the item. The dialog swap is
    				// posted to the UI-thread handler.
    				MetadataCallback listener = new MetadataCallback() {
    					@Override
    					public void onMetadata(TrackMetadata metadata) {
    						// Null metadata means the file's tags could not be read.
    						String title = metadata != null ? metadata.title : null;
    						String artist = metadata != null ? metadata.artist : null;
    						String album = metadata != null ? metadata.album : null;
    						String year = metadata != null ? metadata.year : null;
    						trackInfoTask = null;
    						trackInfoItem = null;
    						trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
    						trackInfoArtist = artist;
    						trackInfoAlbum = album;
    						trackInfoYear = year;
    						trackInfoShoutcast = "";
    						trackInfoDescription = item.description;
    						if (handler != null) {
    							handler.post(new Runnable() {
    								@Override
    								public void run() {
    									removeDialog(3);
    									trackInfoScrollY = 0;
    									showingTrackInfo = true;
    									showDialog(2);
    								}
    							});
    						}
    					}
    				};
    				
    				// Assets are opened as a file descriptor under the playlist folder. Example:
    				// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
    				// opens "a.mp3".
    				if (item.isAsset()) {
    					AssetInfoTask task = new AssetInfoTask(listener);
    					trackInfoTask = task;
    					try {
        					String filename = item.uri;
        					String folder = playlist != null ? playlist.folder : "Audio555044/playlist_997895_712412_555044";
        					if (folder != null && !"".equals(folder)) {
        						filename = folder + "/" + filename;
        					}
        					task.execute(getAssets().openFd(filename));
        				} catch (IOException e) {
        					e.printStackTrace();
        					trackInfoTask = null;
        					trackInfoItem = null;
        					if (handler != null) {
            					handler.post(new Runnable() {
            						@Override
            						public void run() {
            							removeDialog(3);
            							Toast.makeText(Audio555044.this,
            									getString(R.string.unable_to_retrieve_metadata, item.title),
            									Toast.LENGTH_LONG).show();
            						}
            		    		});
        					}
        				}
    				} else {
    					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[] {item.uri});
    				}
    			}
    		} else {
    			// With no item to inspect, the progress dialog is closed, an error toast is shown
    			// and the case is logged.
    			if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio555044.this, R.string.unable_to_retrieve_info,
									Toast.LENGTH_LONG).show();
						}
		    		});
    			}
    			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    		}
    		break;
    	}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens; anything but SEQUENTIAL checks shuffle on, and a mode other than ALL_TRACKS or
	 * ONE_TRACK checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem =
				menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				boolean modeOn = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				menuItem = submenu.findItem(modeOn
						? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			// The first grant result decides; an empty array means the prompt was dismissed.
			// pendingRingtoneType supplies the row index saved when the request started.
			case RINGTONE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		//clear this on all requests
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * On return to a stopped screen with an expandable list the manager's status is read again:
	 * after EXPANDED the list is expanded again, after SAVED it is reloaded with a one-day max
	 * age, and other statuses leave it.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        	AdManager.refresh();
            PlaylistStatus currentStatus = Audio555044_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch runs, so its presence on restore tells onCreate to
		// load with a max age of 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		// The pending ringtone pair goes under PendingRingtoneType for the request code and
		// PendingRingtoneTrack for the row index, matching the reads in onCreate.
		outState.putInt("PendingRingtoneType", pendingRequestCode);
		outState.putInt("PendingRingtoneTrack", pendingRingtoneType);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reads the player type, binds the audio and cache services once, registers the three
		// local receivers if they are not registered yet, then refreshes the controls; onStop
		// undoes each step.
		playerType = PodcastPreferences.getPlayerType(this);
		
		//If bound, we'll use our connection;
		//otherwise, we'll start the service and bind
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same branch, so onStop uses the audio bind flag to
			// decide whether to unbind it too.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the list unless the manager is already saving, cancels the cache sync, unbinds
		// both services, unregisters the receivers and drops cached view references so the setters
		// look the views up again.
		if (playlistExpandable) {
            boolean currentlySaving = Audio555044_PlaylistManager.isSaving(this);
            if (!currentlySaving) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Captured before the audio unbinding below resets bindRequested; it makes the cache
		// connection unbind even when it was requested but has not connected yet.
		boolean cacheRequested = bindRequested;
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound || cacheRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
        // resetTitleBlink runs while currentTimeView is still set, so the blinker really stops.
        trackTitleView = null;
		seekBar = null;
		resetTitleBlink();
        
        //end the refresh progress if still running
        stopRefreshAction();
 	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Reconciles cache entries with the files on disk and with playback in doInBackground, reading
	 * the owner's playlist and services directly; onPostExecute redraws the list when anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {
		Audio555044 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// When the first NetworkState flag is false every downloaded file counts as
				// missing; the second flag gates starting queued downloads.
				boolean cacheOnCollectionAllowed =
						NetworkState.isAvailable();
				boolean cacheOnWifiAllowed =
						NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no row counts as current.
					AudioItem currentItem = (isPlayingThisPlaylist
							? owner.audioService.getCurrentItem()
							: AudioItem.empty());
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// Example: an entry marked downloaded whose file was deleted gets
								// setDownloaded(false) and changed becomes true, so the list is
								// redrawn. An entry in DOWNLOADED state without the flag gets the
								// flag if its file exists, otherwise state NONE.
								if (cacheItem.downloaded) {
									boolean exists = (cacheOnCollectionAllowed
											&& owner.cachedFileExists(cacheItem.fileName));
									if (!exists) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (cacheOnCollectionAllowed
											&& owner.cachedFileExists(cacheItem.fileName));
									if (exists) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items that are not live streams start downloading
								// only when NetworkState.isDownloadAllowed() is true.
								if (cacheOnWifiAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											owner.audioCacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming for a track that
									// is not the current one is set to STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run and playback states
					// are left alone.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = (cacheOnCollectionAllowed
											&& owner.cachedFileExists(cacheItem.fileName));
									if (!exists) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (cacheOnCollectionAllowed
											&& owner.cachedFileExists(cacheItem.fileName));
									if (exists) {
										owner.audioCacheService.setDownloaded(uri, true);
									} else {
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never redraws, even if it changed entries before being cancelled.
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
		            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time once per run and re-posts itself every 1000 ms while the
	 * service plays, so the ticking stops on its own after a pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Finds the view on first use and keeps it; nothing is shown while the layout lacks it.
	 */
	private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(newText);
        }
	}
	
	private void setTotalTimeText(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}


	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}


	/**
	 * Below Android M (API 23) there is no runtime write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Second step of the ringtone flow, which needs WRITE_EXTERNAL_STORAGE. If it is granted the
	 * sound is set now and the pending pair cleared; if not, the permission is requested, after a
	 * confirm dialog when the system asks for a rationale, and the answer returns to
	 * onRequestPermissionsResult with the same request code. Declining or cancelling clears the
	 * pending pair.
	 */
	private void handleRingtonePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		int canReadWiteAtRunTime = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (canReadWiteAtRunTime != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio555044.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestCode, stored at the top of this method.
							ActivityCompat.requestPermissions(
									Audio555044.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						Audio555044.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * First step on Android M and later: after a confirm dialog, opens the system's write-settings
	 * page for this package; onActivityResult with REQUEST_CODE_WRITE_SETTINGS then continues with
	 * the stored pair. Declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for TYPE_RINGTONE a phone radio; each failure shows its own toast. When all pass, the item,
	 * folder and type go to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {
		boolean sdCardExists = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (sdCardExists) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasPhoneRadio()
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	// fills the track info fields from stream metadata
	private void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
		String status;
		// The empty check compares by reference, so only the instance returned by
		// StreamMetadata.empty() counts as empty. Example: item "Radio" with song "Tune" gives
		// "Radio", two line separators, then "Tune".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineFeed = System.getProperty("line.separator");
			String newTrackTitle;
			if (metadata.getSongTitle().length() > 0) {
				newTrackTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
			} else  {
				newTrackTitle = item.title;
			}
			trackInfoTitle = newTrackTitle;
			String streamStatus;
			// A nonzero status reads as online; listener counts and bitrate follow, one line each.
			if (metadata.status != 0) {
				streamStatus = getString(R.string.metadata_status_online);
			} else {
				streamStatus = getString(R.string.metadata_status_offline);
			}
			status = streamStatus + lineFeed
					+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + lineFeed
					+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lineFeed
					+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + lineFeed
					+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		// Stream items have no tags, so artist, album and year become "" and onPrepareDialog hides
		// their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}
	
	/**
	 * Used by the StreamInfoTask callbacks: clears the task state at once, then on the UI thread
	 * swaps the progress dialog for the filled info dialog and logs whether the uri is marked bad.
	 * Because onResult sets lastBadHtml first for null metadata, such a query logs "Invalid
	 * 7.html".
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyStreamMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent(
							"Audio",
							"Show Track Info",
							differsFromLastBadHtml(item.uri)
								? "Valid 7.html"
								: "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Builds the share text, for example title "Song", artist "A", year "1999" → "Song (A, 1999)".
	 * An empty title falls back to the path or "". A shareable URL is appended after a space. A
	 * non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String itemTitle = item.title;
			
			String trackName;
			String trackArtist;
			String trackAlbum;
			String trackYear;

			if (itemTitle != null && itemTitle.length() > 0) {
				trackName = itemTitle;
			
				trackArtist = item.artist;
				trackAlbum = item.album;
				trackYear = item.year;
				
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasTrackYear = (trackYear != null && trackYear.length() > 0);
				// Parenthesis contents depend on which parts exist: artist and year give "A,
				// 1999", album and year "B, 1999", year alone "1999".
				if (hasArtist || hasAlbum || hasTrackYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += trackArtist;
						if (hasAlbum) {
							trackName += ", " + trackAlbum;
						}
						if (hasTrackYear) {
							trackName += ", " + trackYear;
						}
					} else {
						if (hasAlbum) {
							trackName += trackAlbum;
							if (hasTrackYear) {
								trackName += ", " + trackYear;
							}
						} else {
							if (hasTrackYear) {
								trackName += trackYear;
							}
						}
					}
					trackName += ")";
				}
				// Remote items append their uri after a space so the share names the source.
				if (item.isRemote()) {
					trackName = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackName = item.uri;
				} else {
					trackName = "";
				}
			}

			nowPlayingText = trackName;
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * True only with a bound service and a playlist holding the same tracks as the service's; it
	 * gates every AudioServiceReceiver broadcast and the prev/next delegation.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		} else {
			return playlist.isSameAs(audioService.getPlaylist());
		}
	}
	
	private void setTrackTitle(String newTitle) {
		// The text is kept in statusText even when the view is missing, so saved state and later
		// comparisons still see it.
		statusText = newTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private SharedPreferences getPlaylistPrefs() {
		// Shuffle and repeat modes live in this fixed preferences file, unlike the list position,
		// which uses the activity's own getPreferences.
		return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins and defaults to SEQUENTIAL when unset; the playlist and service
	 * fallbacks apply only if no preferences object comes back. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			String shuffleModeName =
					prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same order as getShuffleMode: stored preference, defaulting to OFF, then playlist, then
	 * service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			String repeatModeName =
					prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Moves the playlist cursor first so a skip works without a service. The item is looked up
	 * through the adapter; with no adapter or item nothing starts. With a service, it receives
	 * this playlist and a play command; if it is not bound yet, the same intent also binds, and
	 * onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int index) {
		//update current index in playlist; do this regardless of
		//whether we have a service, so we can manually skip to a track
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, Audio555044.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Dropping the cached title view makes refreshPlaybackUi replace the title with
				// the new track's text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// hands the list to the playlist manager's shared slot before it is saved
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the playlist field to newPlaylist first, so matches(playlist)
		// compares with the new list. When the service's list differs from it but holds the same
		// tracks, the service's current track is carried over; when it holds other tracks, the
		// method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// plays. Example: index 3 while the service plays another item; the new list
					// is searched for that item, then by its uri, and the index found is used.
					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Reached whenever the service had a list and the early return was not taken, so
				// savePlaybackState can store the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The list itself goes through the manager's static slot; the intent only carries the file
	 * name.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.action.SAVE",
				null, this, Audio555044_PlaylistManager.class);
		save.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
				"Audio555044_playlist.json");
		Audio555044_PlaylistManager.setSharedPlaylist(playlist);
		startService(save);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index, in this activity's private preferences; refreshList reads listIndex back
	 * to scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == RecyclerView.NO_POSITION) {
				topPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						int currentPosition = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentPosition);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reshuffles the activity list on SHUFFLE, then the service list only if its order now differs
	 * from the activity's, so one shared list is not shuffled twice. Switching to SEQUENTIAL only
	 * changes the mode. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList =
				(audioService != null ? audioService.getPlaylist() : null);

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Sets the mode on the service, the playlist and the icon, then saves it under REPEAT_MODE; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		final SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Creates the adapter on the first call and later swaps in the playlist, then scrolls to the
	 * saved listIndex. With a service, autoPlayTrack, or track 0 for startPlaybackPending, starts
	 * only when the service is stopped or paused on another list; the request is cleared either
	 * way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio555044);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
	            adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					// Example: service paused on this same list means no autoplay, so a paused
					// track is not restarted; paused on a different list means the autoplay
					// replaces it.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !same)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else {
					if (startPlaybackPending) {
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !same)) {
							playTrack(0);
						}
						startPlaybackPending = false;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager's shared slot with an empty list carrying this screen's name, source,
	 * modes and owner, then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * meanwhile.
	 */
	private void expandPlaylist() {
        
        Intent expand =
                new Intent(
                        "com.mivorio.dev712412.app997895.Audio555044.PlaylistManager.action.EXPAND", 
                        null, 
                        getApplicationContext(),
                        Audio555044_PlaylistManager.class);
        Playlist.PlaylistExpander expander = 
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio555044/playlist_997895_712412_555044";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio555044_PlaylistManager.setSharedPlaylist(expander.build());
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio555044_track_files);
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio555044_track_titles);
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio555044_track_descriptions);
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio555044_track_types);
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", 
                "Audio555044_playlist.json");
        expand.putExtra(
                "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        
        startService(expand);
        
        startRefreshAction();
    }

	/**
	 * Looks the seek bar up each time and does nothing if the layout has none. With the service on
	 * this playlist it enables the bar, sets max, position and time texts, ticks while playing and
	 * installs a seek listener; otherwise it resets everything to the no-track state and redraws
	 * the list.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);

        		if (audioService.hasTrack()) {
        			seekBar.setMax(audioService.getDuration());

        			// The service's title replaces the current one only if no title view is cached
        			// or the text is missing or no_track, so an error message stays visible.
        			if (trackTitleView == null
        					|| statusText == null 
        					|| statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}

        			int currentPosition = audioService.getCurrentPosition();
        			String timeText;
        			if (currentPosition != -1) {
        				seekBar.setProgress(currentPosition);
        				timeText = TimeFormatter.format(currentPosition);
        			} else {
        				seekBar.setProgress(0);
        				timeText = "0:00";
        			}
        			setCurrentTimeText(timeText);
        			int totalTime = audioService.getDuration();
        			String totalTimeText;
        			if (totalTime != -1) {
        				totalTimeText = TimeFormatter.format(totalTime);
        			} else {
        				totalTimeText = "0:00";
        			}
        			setTotalTimeText(totalTimeText);
        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressRunnable, 1000L);
        			}
        		} else {
        			seekBar.setProgress(0);
        		}
        		
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	        @Override
        	        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	            // Only user drags seek, and only while the service plays this list; the
        	            // time text follows the drag either way.
        	            if (fromUser && audioService != null) {
        	            	if (isPlayingThisPlaylist()) {
        	            		audioService.seekTo(progress);
        	            	}

        	            	setCurrentTimeText(TimeFormatter.format(progress));
        	            }
        	        }

        	        @Override
        	        public final void onStartTrackingTouch(SeekBar seekBar) { }

        	        @Override
        	        public final void onStopTrackingTouch(SeekBar seekBar) { }
        	    });

        		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
				seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        }
	}

	/**
	 * Shows exactly one of the two buttons: pause only when asked and the service is on this
	 * playlist, play otherwise. Example: a Paused broadcast passes false, so play becomes visible.
	 */
	private void updatePlayPauseButtons(boolean pauseEnabledIfAllowed) {
		boolean pauseEnabledNow = (pauseEnabledIfAllowed && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setVisibility(pauseEnabledNow ? View.GONE : View.VISIBLE);
		}
    	if (pauseButton == null) {
    		pauseButton = ((ImageButton) findViewById(R.id.pause));
    	}
    	if (pauseButton != null) {
    		if (pauseEnabledNow) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
	
	private void resetTitleBlink() {
		// Before currentTimeView has been found nothing is stopped or shown.
		if (titleBlinker == null || currentTimeView == null) {
			return;
		}
		
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * OFF shows the repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable and
	 * ALL_TRACKS the repeat drawable, both ending with an activeColor SRC_IN filter. Any other
	 * mode gets the inactive look and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}
		int color;
		switch (repeatMode) {
		case OFF:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = inactiveColor;
			break;
		case ONE_TRACK:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = activeColor;
			break;
		case ALL_TRACKS:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = activeColor;
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with activeColor; SEQUENTIAL resets the
	 * drawable and uses inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = inactiveColor;
			break;
		case SHUFFLE:
			color = activeColor;
			break;
		default:
			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * With the refresh item present its action view becomes a progress layout; otherwise
	 * refreshInProgress is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAction() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
        } else {
            //will start later when the menu item is created
            startWhenReady = true;
        }
		refreshInProgress = startWhenReady;
	}
	
	private void stopRefreshAction() {
		 // Removing the action view brings back the normal refresh icon.
		 if (refreshMenuItem != null) {
			 MenuItemCompat.setActionView(refreshMenuItem, (View) null);
         }
		 refreshInProgress = false;
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing with back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					positiveClickListener)
			.setNegativeButton(android.R.string.cancel,
					positiveClickListener)
			.setOnCancelListener(
					cancelListener)
			.create()
			.show();
	}

	/**
	 * False without a cache service or with an empty name; otherwise whether the cache path for
	 * that name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A null uri gives false. Example: uri "a" with lastBadHtml "a" gives false, so the query is
	 * skipped.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Item whose info is being fetched: set before showDialog(3), cleared when the fetch ends or
	 * is cancelled, and saved as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Returns "audio_event" on every call.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase()
				+ "_event");
	}

	/**
	 * True when no TelephonyManager is available or its phone type is nonzero.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != 0);
	}

}
