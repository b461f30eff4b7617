/*
 * Shows a track list built from string-array resources, binds to AudioService and
 * AudioCacheService, and keeps the player controls in step with the service through local
 * broadcasts. Loading, expanding and saving the playlist go through Audio555022_PlaylistManager:
 * the activity hands a playlist over with setLoadedPlaylist, starts the manager with an intent,
 * and reads the result back with getLoadedPlaylist when PlaylistManagerReceiver gets the matching
 * broadcast. onStart binds the services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so service events only reach this screen while it is started.
 * Shuffle and repeat modes are stored in shared preferences and are pushed to both the local
 * playlist and the service playlist. Row context menus set system sounds through a chain of
 * permission checks, manage cached downloads and show track details through background tasks and
 * managed dialogs.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;

/**
 * The two PlaylistAdapter callbacks receive row clicks and row context-menu requests.
 * refreshPlaylistView passes this activity to the adapter for both of them, and also as the
 * context.
 */
public class Audio555022 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Registered with the LocalBroadcastManager in onStart and removed in onStop. Every broadcast
	 * is ignored unless the service is currently playing this activity's playlist, so events from
	 * another playlist never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant.
				// Enum.valueOf throws on any other string and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing starts a new track. The title comes from the service, the pause
					// button is shown, blinking stops and the position goes back to 0:00 before
					// the first POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// On stop the title is cleared, unless it already shows the no_track text.
					// That way the "no track" label stays in place after stopping.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// While paused, blinkTask toggles the visibility of the current-time label on
					// each tick. resetBlink in the other states stops it and makes the label
					// visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}
				// recyclerView is assigned in onCreate, which runs before onStart registers this
				// receiver, so the adapter lookup does not hit a null view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions are in milliseconds, the same unit updateControls uses for
					// setMax(duration), so the value goes straight into the seek bar.
					int position = intent.getIntExtra(
						"com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
				action)) {
				String nowPlayingText = intent.getStringExtra(
					"com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
				// Non-empty text is normally shown as is. If the service is stopped and the title
				// shows something other than no_track, the title is blanked instead. Empty or
				// missing text shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place. Any other message replaces it
				// until the next title change.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the results of the playlist manager's service. LOADED and EXPANDED both adopt the
	 * playlist from Audio555022_PlaylistManager.getLoadedPlaylist, and the saved preferences
	 * override its modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist field before it is replaced below. It is true
				// only when a service exists and it either has no playlist or holds one that
				// isSameAs the current one.
				boolean isPlaylistReady = true;
				if (audioService == null || (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist))) {
					isPlaylistReady = false;
				}
				// Modes are read from preferences before the swap, so the user's current shuffle
				// and repeat choices win over whatever the loaded data held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist mgrPlaylist = Audio555022_PlaylistManager.getLoadedPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path saves right away. expandPlaylist already asks the
					// manager to save after expanding, through the SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					if (isPlaylistReady) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					// A playlist loaded while the service is paused on it resumes the blinking
					// time label, matching what the Paused broadcast would do.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, it is rebuilt from the resources
				// instead. The result arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistReady = true;
				if (audioService == null || (audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist))) {
					isPlaylistReady = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist mgrPlaylist = Audio555022_PlaylistManager.getLoadedPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaylistReady) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh spinner started by
				// expandPlaylist always ends here.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
					"com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect, which is stopping the spinner. Load and
					// save errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for each playlist track with the files on disk and
	 * with the service's playback state. Every access goes through the activity field, which has
	 * to be set before execute. The work loop checks isCancelled on each row so that cancel(true)
	 * in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio555022 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Set whenever a cache entry is changed, so onPostExecute redraws the list only when
			// this pass changed something.
			boolean hasChanges = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null) {
				if (activity.cacheService != null) {
					// The network flags are read once per pass. With caching off, every entry
					// marked downloaded is reset, whether or not its file still exists.
					boolean cachingEnabled = NetworkState.isAvailable();
					boolean autoDownload = NetworkState.isDownloadAllowed();
					if (activity.audioService != null) {
						boolean isActiveService =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
						AudioItem serviceItem;
						// When the service plays a different playlist, AudioItem.empty() is
						// compared instead of the service's current item.
						if (isActiveService) {
							serviceItem = activity.audioService.getCurrentItem();
						}
						else {
							serviceItem = AudioItem.empty();
						}

						// Update cache status for tracks
						int n = activity.playlist.size();
						for (int i = 0; i < n; i++) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
								boolean isCurrentTrack = AudioItem.areSame(item, serviceItem);
								if (activity.cacheService.hasEntry(url)) {
									CacheItem cacheItem =
										activity.cacheService.getCacheItem(url);
									// An entry flagged downloaded whose file is missing, or any
									// such entry while caching is off, loses the flag.
									if (cacheItem.downloaded) {
										// Reset the status of a cached file which
										// no longer exists
										if (!cachingEnabled ||
											!activity.isCachedFile(cacheItem.fileName)) {
											activity.cacheService.setDownloaded(url, false);
											hasChanges = true;
										}
									}
									else {
										// An entry not flagged downloaded but whose state is
										// DOWNLOADED is settled one way or the other. If caching
										// is on and the file exists, the flag is set again.
										// Otherwise the state drops to NONE. Either way it counts
										// as a change.
										if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {
											if (cachingEnabled &&
												activity.isCachedFile(cacheItem.fileName)) {
												activity.cacheService.setDownloaded(url, true);
											}
											else {
												activity.cacheService.updateStatus(url,
													CacheItem.CacheState.NONE);
											}
											hasChanges = true;
										}
									}
									CacheItem.CacheState status = cacheItem.state;
									// When downloads are allowed, queued tracks that are cacheable
									// and not live streams start downloading. Otherwise a PLAYING
									// or STREAMING entry is set to STOPPED unless it is the
									// service's current track on this playlist.
									if (autoDownload &&
										status == CacheItem.CacheState.QUEUED) {
										// Queued tracks get downloaded
										if (item.isCacheable() && !item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
									else {
										if (status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) {
											// Can't be current playing or
											// streaming track if not playing
											if (!isActiveService ||
												!isCurrentTrack) {
												activity.cacheService.updateStatus(url,
													CacheItem.CacheState.STOPPED);
												hasChanges = true;
											}
										}
									}
								}
								// This step runs even for tracks with no cache entry. The
								// service's current track gets STREAMING or PLAYING while playing,
								// or PAUSED while paused, and hasChanges is set each time. So a
								// pass during playback always ends with a redraw.
								if (isActiveService && isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.updateStatus(url,
												CacheItem.CacheState.STREAMING);
										}
										else {
											activity.cacheService.updateStatus(url,
												CacheItem.CacheState.PLAYING);
										}
										hasChanges = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.cacheService.updateStatus(url,
											CacheItem.CacheState.PAUSED);
										hasChanges = true;
									}
								}
							}
						}
					}
					else {
						// Synchronize when no audio service is running
						int n = activity.playlist.size();
						for (int i = 0; i < n; i++) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
								if (activity.cacheService.hasEntry(url)) {
									CacheItem cacheItem =
										activity.cacheService.getCacheItem(url);
									if (cacheItem.downloaded) {
										// Reset the status of a cached file which
										// no longer exists
										if (!cachingEnabled ||
											!activity.isCachedFile(cacheItem.fileName)) {
											activity.cacheService.setDownloaded(url, false);
											hasChanges = true;
										}
									}
									else {
										if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {
											if (cachingEnabled &&
												activity.isCachedFile(cacheItem.fileName)) {
												activity.cacheService.setDownloaded(url, true);
											}
											else {
												activity.cacheService.updateStatus(url,
													CacheItem.CacheState.NONE);
											}
											hasChanges = true;
										}
									}
								}
							}
						}
					}
				}
			}
			// AsyncTask is used with raw types, so the result travels as an Object. onPostExecute
			// casts it back to Boolean.
			return new Boolean(hasChanges);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean hasChanges = ((Boolean) result).booleanValue();
			// A task cancelled in onStop never touches the views, even if doInBackground already
			// finished.
			if (!isCancelled() && hasChanges) {
				// Refresh the playlist view
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Passed to TrackLabels.getLabel when share text cannot be built from a track.
	 */
	int currentIndex = -1;
	/**
	 * Holds whatever setTrackTitle last displayed. Several methods compare it with the no_track
	 * string to decide whether a new title may overwrite it, and it is saved in the instance
	 * state.
	 */
	private String statusText;
	/**
	 * These trackInfo fields hold the text the track-info dialog shows. showTrackInfo fills them,
	 * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
	 * rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched. It is set before the progress dialog opens and
	 * cleared when showTrackInfo runs or the fetch is cancelled. A non-null value in the saved
	 * state makes onCreate treat a fetch as in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the playlist is expanded through the manager. If not, onCreate builds it directly
	 * from the resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available.
	 */
	private boolean refreshPending;
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private PendingWork cacheObserver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is set once the audio service connects. bindingPending is set as soon as a bind
	 * is requested. Together they stop onStart from binding twice, and they tell onStop what to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private Toast toast = null;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The file the manager loads from, saves to and expands into for this activity.
	 */
	private static final String SAVED_STATE_FILENAME = "Audio555022_playlist.json";
	/**
	 * This file is merged into the cache service each time it connects.
	 */
	private static final String SERVICE_FILENAME = "Audio555022_cache.dat";
	private static final String PREFS_NAME =
		"com.mivorio.dev712412.app997895.AudioActivity";
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	/**
	 * The track index from the AutoPlayTrack intent extra. It is played once the service and
	 * playlist are both ready and is then reset to -1, which means none.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * A system-sound request waiting on permissions: type 1 is ringtone, 2 notification and 3
	 * alarm, with -1 for none. The type also serves as the permission request code, which is why
	 * it matches PERMISSION_REQUEST_RINGTONE, PERMISSION_REQUEST_NOTIFICATION and
	 * PERMISSION_REQUEST_ALARM.
	 */
	private int pendingSetType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The URL of the last live stream whose status page was rejected. isNewHtml returns false for
	 * it, so that page is not fetched again.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one ad policy object.
	 */
	private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
	private int controlsColor;
	/**
	 * Both colours are replaced by applyThemeColor, which onCreate and applyColors call.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when the activity is about to be recreated for a configuration change, and cleared again
	 * in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Each tick shows or hides the current-time label, flipping blinkVisible afterwards. Paused
	 * states start it, and resetBlink stops it and forces the label visible so it is never left
	 * hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time label, then posts itself again 1000 ms later only while the
	 * service reports playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milliseconds = audioService.getCurrentPosition();
					String timeString;
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						timeString = TimeFormatter.format(milliseconds);
					}
					else {
						// A position of -1 means the service has no position.
						// ProgressBar.setProgress clamps values below its minimum, so the bar
						// shows the start, and the label shows 0:00.
						seekBar.setProgress(milliseconds);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Created with the constructing thread's looper, the main thread for an activity, so runnables
	 * posted from background callbacks run where views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * On connection the activity reconciles playlists. A service with an empty playlist receives
	 * this one. A service with the same playlist is adopted, so both sides share one object. Any
	 * other playlist stays in the service untouched. Then a pending auto-play runs, with
	 * autoPlayTrack taking priority over refreshPending.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means later changes to the current index or
					// modes are seen by both this screen and the service.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache service is pointed at its current file, and this activity's own
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile(SERVICE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Builds an empty playlist shell carrying the current modes and owner class, places it in the
	 * manager's static slot, and passes the resource array IDs in the intent so the manager
	 * service fills it. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio555022_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio555022/playlist_997895_712412_555022";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The shell has to be in the static slot before startService, because the manager reads it
		// from there rather than from the intent.
		Audio555022_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio555022_track_files);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio555022_track_titles);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio555022_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio555022_track_types);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
			SAVED_STATE_FILENAME);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the saved scroll position and starts any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio555022));
		}
		else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is the activity-private file holding listIndex, which is separate from
		// the PREFS_NAME file that holds the modes.
		SharedPreferences sharedData = getPreferences(MODE_PRIVATE);
		if (sharedData != null) {
			int topIndex = sharedData.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		// Auto-play only starts when the service is stopped, or paused on a different playlist, so
		// it never interrupts music that is playing. For example, autoPlayTrack 3 with the service
		// paused on this playlist plays nothing, but the request is still cleared to -1.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (refreshPending) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		refreshPending = false;
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored string must name a RepeatMode constant, or valueOf throws. valueOf never returns
	 * null, so the fallbacks to the playlist, the service and OFF apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retVal = null;
		SharedPreferences sharedData = getPlayerPreferences();
		if (sharedData != null) {
			retVal = Playlist.RepeatMode.valueOf(
				sharedData.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (retVal == null) {
			if (playlist != null) {
				retVal = playlist.repeatMode;
			}
			else if (audioService != null) {
				retVal = audioService.getRepeatMode();
			}
			else {
				retVal = Playlist.RepeatMode.OFF;
			}
		}
		return retVal;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode retVal = null;
		SharedPreferences sharedData = getPlayerPreferences();
		if (sharedData != null) {
			retVal = Playlist.ShuffleMode.valueOf(
				sharedData.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (retVal == null) {
			if (playlist != null) {
				retVal = playlist.shuffleMode;
			}
			else if (audioService != null) {
				retVal = audioService.getShuffleMode();
			}
			else {
				retVal = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return retVal;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0. The player state and current index are saved next to it, and
			// commit writes synchronously.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences sharedData = getPreferences(MODE_PRIVATE);
			if (sharedData != null) {
				SharedPreferences.Editor editor = sharedData.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist isSameAs this one. Almost every service-driven update
	 * on this screen is gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean retVal = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			retVal = playlist.isSameAs(servicePlaylist);
		}
		return retVal;
	}

	// Hands the given playlist to the audio service. If the service already
	// plays a matching playlist, its current track and state are carried over.
	private void mergePlaylist(Playlist source) {
		if (audioService != null && source != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The check compares against the playlist field, not source. If the service
				// playlist neither matches that field nor isSameAs source, the method returns
				// early and the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(source)) {
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item. Otherwise the item is looked up in source, first by item and then by
					// URI. For example, an item whose object differs but whose URI equals row 5
					// resolves to 5, and -1 leaves source's index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = source.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = source.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (source.isValidIndex(trackIndex)) {
						source.setCurrentIndex(trackIndex);
					}
				}
				// Runs whenever the service already had a playlist, so source takes over the
				// service's playback state.
				source.playerState = audioService.getState();
			}
			audioService.setPlaylist(source);
			audioService.retryCount = 0;
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M there is no runtime grant for writing system settings, so the method
		// reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				canWriteSettings = true;
			}
			else {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as having no telephony. If the TelephonyManager is missing, the
	 * method still reports true.
	 */
	private boolean hasTelephony() {
		boolean retVal = true;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				retVal = false;
			}
			else {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Swaps the refresh icon for a progress layout. When the menu has not been created yet,
	 * progressWhenReady records the request so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		// Start the progress once the menu item exists
		progressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop clears the field. With the service
	 * playing this playlist it shows the live position, duration and title. Otherwise it resets
	 * every control to the idle, no-track state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing is shown yet or
					// no_track is shown, so a title or error set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					int milliseconds = audioService.getCurrentPosition();
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						currentTime = TimeFormatter.format(milliseconds);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					milliseconds = audioService.getDuration();
					String totalTime = "0:00";
					if (milliseconds != -1) {
						totalTime = TimeFormatter.format(milliseconds);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop, which keeps going only
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Seeks are sent only for drags by the user and only while the service plays this
				// playlist. The time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				// recyclerView is set in onCreate, which always runs before any call that reaches
				// this branch.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Unlike updateControls, this resets the position without changing the buttons, the title or
	 * the enabled state.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". A shareable
	 * URI follows after a space. With no title, the URI alone is used. The result is wrapped in
	 * the listening_to string, or empty when there is no text.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				// Remote items get their URI appended after a space. For example, "Song (A, 1999)"
				// becomes "Song (A, 1999) " followed by the URI.
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		// An empty result stays empty, so callers can detect it and fall back to another label.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * The playlist goes into the manager's static slot before the service starts, so the manager
	 * saves this exact instance. Completion arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.SAVE", null,
			this, Audio555022_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
			SAVED_STATE_FILENAME);
		Audio555022_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The maximum age is passed to the manager as the MAX_AGE_MILLISECS extra. Callers pass
	 * 86400000 ms, which is 24 hours, or 0 from onCreate while track info is being shown or
	 * fetched. The result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.action.LOAD", null,
			this, Audio555022_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
			SAVED_STATE_FILENAME);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * When the label has not been looked up yet, nothing happens and blinkTask keeps its state.
	 */
	private void resetBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null or empty name gives false, as does an unbound cache service. Otherwise the method
	 * checks that the file exists at the cache service's path for that name.
	 */
	private boolean isCachedFile(String path) {
		boolean retVal = false;
		if (cacheService != null) {
			if (path != null && path.length() > 0) {
				File file = new File(cacheService.getCachePath(path));
				if (file.exists()) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so later comparisons
	 * still see it. The view is found lazily because playTrack and onStop clear the field.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The item comes from the adapter, so nothing plays before refreshPlaylistView has created
	 * one. With a service, the playlist is handed over and a play intent carrying TRACK_INDEX is
	 * started. When the service is not yet bound, the same intent is used to bind and the control
	 * update waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so that the next setTrackTitle looks up the view again.
			trackTitleView = null;
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, audioServiceConnection,
					BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the pending request and asks the user first. OK opens the system's write-settings
	 * screen for this package. The answer comes back in onActivityResult under
	 * WRITE_SETTINGS_MODIFY_REQUEST, which continues with ensureStoragePermission. Cancel, back or
	 * any other button clears the request.
	 */
	private void ensureWriteSettingsPermission(int type, int itemIndex) {
		pendingSetType = type;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingSetType = -1;
						pendingItemIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
						startActivityForResult(intent, WRITE_SETTINGS_MODIFY_REQUEST);
						break;
					}
					default: {
						pendingSetType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSetType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			okListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If storage access is already granted, the sound is set at once and the request is cleared.
	 * Otherwise the type is used as the request code, so onRequestPermissionsResult can map the
	 * answer back to ringtone, notification or alarm using the pending fields.
	 */
	private void ensureStoragePermission(int type, int itemIndex) {
		pendingSetType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested again
				// once the user has seen it.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSetType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio555022.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSetType);
								break;
							default:
								pendingSetType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSetType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
					okListener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Already have permission
		switch (type) {
			case 1:
				setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSetType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A colour of -1 means the accent is taken from the toolbar theme's foreground. If that theme
	 * attribute cannot be resolved, accentColor keeps its previous value. The indicator colour is
	 * then derived from the accent through the toolbar theme's secondary colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarBackColor =
					ThemeUtils.getThemedContext(this, toolbarTheme);
				accentColor =
					ThemeUtils.getForegroundColor(toolbarBackColor);
			}
		}
		else {
			accentColor = color;
		}
		indicatorColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
			R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarBackColor =
				ThemeUtils.getThemedContext(this, toolbarTheme);
			indicatorColor =
				ThemeUtils.getSecondaryColor(toolbarBackColor, accentColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(indicatorColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(indicatorColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks happen in a fixed order: external storage must be mounted, a playlist must exist, the
	 * index must be valid, the track must not be a live stream, and a ringtone also needs
	 * telephony. Each failure shows its own toast. On success SetRingtoneService receives the
	 * item, folder and type.
	 */
	private void setSystemSound(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					// Copy track to storage area
					Intent intent = new Intent(this,
						SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM",
						item);
					intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra(
						"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * The pause button shows only when playback is reported and the service plays this playlist,
	 * and the play button shows in every other case. For example, a call with true while the
	 * service plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean buttonsReady = true;
		if (!isPlaying || !isPlayingPlaylist()) {
			buttonsReady = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsReady) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsReady) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from task listeners when details arrive. It clears the task and pending item at once,
	 * then posts to the handler so the progress dialog is removed and the info dialog is filled
	 * and shown on the main thread.
	 */
	void showTrackInfo(final AudioItem item,
		final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String description = "";
					// StreamMetadata.empty() is compared by reference and means "no stream data". Only
					// the item title is then shown.
					if (info != null && info != StreamMetadata.empty()) {
						String lineBreak =
							System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle +=
								lineBreak + lineBreak +
								info.getSongTitle();
						}
						// A nonzero status means online. The listener, peak, maximum and bitrate
						// lines are joined with the platform line separator beneath it.
						description = getString(info.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							lineBreak +
							getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners)) +
							lineBreak +
							getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners)) +
							lineBreak +
							getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners)) +
							lineBreak +
							getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label tells whether the item's URL differs from the last
					// rejected status page.
					Analytics.trackEvent("Audio", "Show Track Info",
						isNewHtml(item.uri) ?
							"Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml. If nothing has been rejected yet, every
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String url) {
		boolean retVal = false;
		if (url != null && !url.equals(lastBadHtml)) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * These constants are Bundle keys for onSaveInstanceState and onCreate. The ringtone keys are
	 * spelled inline in both places.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_START_PROGRESS_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_TRACK_LISTING_STATUS_TEXT = "StatusText";
	/**
	 * These are the IDs of the two managed dialogs created in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * These request codes equal the type numbers used by ensureStoragePermission and the
	 * context-menu groups 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int WRITE_SETTINGS_MODIFY_REQUEST = 50;

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio555022_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A header colour of -1 leaves the control bar background unchanged. The body colour goes to
	 * applyThemeColor, where -1 means the theme's colour.
	 */
	@Override
	protected final void applyColors(int headerColor, int bodyColor) {
		if (headerColor != -1) {
			controlsColor = headerColor;
			LinearLayout layout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(bodyColor);
	}

	/**
	 * Sets up the controls and the list, restores saved state, reads the auto-play extra, then
	 * either starts a load, builds the playlist directly, or waits on a manager that is already
	 * busy. Services and receivers are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setupToolbar(R.string.Audio555022_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated control bar keep the ID from its own layout, so lookups such
			// as R.id.play find it.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Restore saved state
		boolean gettingInfo;
		// gettingInfo becomes true when the info dialog was showing or a fetch was pending, which
		// later sets the maximum playlist age to 0.
		if (savedInstanceState != null) {
			gettingInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_TRACK_LISTING_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(
				SAVED_STATE_START_PROGRESS_READY);
			needRefreshAction = savedInstanceState.getBoolean(
				SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
				SAVED_STATE_PLAYLIST_EXPANDABLE);
			pendingSetType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}
		else {
			gettingInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If the manager is still loading or expanding from an earlier instance, no new request is
		// made. The result reaches this activity once onStart registers the receiver, and the
		// spinner restarts only for an expansion.
		if (!Audio555022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio555022_track_types,
					R.array.Audio555022_track_files);
			if (playlistExpandable) {
				// Load the stored playlist
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !gettingInfo) ?
					86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Manually expand playlist
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.name = "Audio555022/playlist_997895_712412_555022";
				expander =
					expander.fromResources(this, R.array.Audio555022_track_files,
						R.array.Audio555022_track_titles,
						R.array.Audio555022_track_descriptions,
						R.array.Audio555022_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				// Update the UI immediately
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio555022_track_types,
						R.array.Audio555022_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio555022_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs are created once and reused. The info dialog keeps its inflated view in
	 * trackInfoView so onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only stops a fetch that is running. The dialog is removed so
						// that the next showDialog call runs onPrepareDialog again and starts a
						// new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when the text
	 * is non-empty. For the progress dialog, the fetch for pendingTrackItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(
					R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
					R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(
					R.id.artist_text);
				if ((trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(
					R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
					R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(
					R.id.album_text);
				if ((trackInfoAlbum != null) &&
					(trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(
					R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
					R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(
					R.id.year_text);
				if ((trackInfoYear != null) &&
					(trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(
					R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
					R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(
					R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
					(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(
					R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
					R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(
					R.id.description_text);
				if ((trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
							R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied after layout, because scrolling
							// before the text is measured has no effect.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The fetch depends on the kind of item. Live streams use StreamInfoTask, unless their
			// URL was already rejected. Assets use AssetInfoTask on an opened file descriptor.
			// Everything else uses RemoteTrackInfoTask. Each path ends in showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only a page that holds no status keeps the URL in lastBadHtml.
								if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata info) {
						// The dialog shows the item's own title and description; tags are not shown.
						showTrackInfo(item, StreamMetadata.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio555022/playlist_997895_712412_555022";
						// For example, folder "music" and URI "a.mp3" give "music/a.mp3", while a
						// null or empty folder leaves the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the dialog is still shown with the item's
						// own title and description, posted so it runs after this prepare call
						// returns.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// A null item closes the progress dialog and records the error in analytics instead of
			// showing details.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_MODIFY_REQUEST: {
				// The permission is checked again because the user can leave the settings screen
				// without granting it. Only a complete pending request continues to the storage
				// check.
				if (canWriteSettings()) {
					if (pendingSetType != -1 && pendingItemIndex != -1) {
						ensureStoragePermission(pendingSetType, pendingItemIndex);
					}
				}
				else {
					pendingSetType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type, so each grant sets the matching kind of sound for
		// pendingItemIndex. The pending request is cleared afterwards in every case, whether
		// granted, denied or unknown.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSetType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio555022_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555022");
	}

	/**
	 * Each entry's group ID encodes the action and its item ID encodes the row index, and
	 * onContextItemSelected reads both back. The download entries appear only for cacheable,
	 * non-live tracks. Pause and stop appear only for the current row of the playlist the service
	 * is playing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			menu.add(15, index, 0, R.string.audio_context_menu_play_from_here);
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			}
			menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries from other menus carry item ID -1 and go to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:	// Ringtone menu
			{
				if (ringtoneMenuEnabled) {
					// System sounds need the write-settings grant first, then storage access, so
					// the request is passed through whichever check is missing.
					if (canWriteSettings()) {
						ensureStoragePermission(1, index);
					}
					else {
						ensureWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2:	// Notification sound menu
			{
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, index);
					}
					else {
						ensureWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3:	// Alarm sound menu
			{
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, index);
					}
					else {
						ensureWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:	// Share menu
			{
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String trackText = formatTrackText(trackItem);
							// When no text can be built from the track, the share text falls back
							// to a label from TrackLabels.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, currentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6:	// Track info menu
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			// Builds a PendingIntent that plays this row through AudioService once the download
			// ends. It carries the playlist ID, the manager prefix, an optional title, and a
			// nested PendingIntent that reloads the saved playlist. A bound cache service takes it
			// directly. Otherwise a DOWNLOAD intent with AUTOPLAY set delivers it.
			case 11:	// Download the track and play it when done
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						int playIntentId = RequestCodes.next();
						Playlist addAfterPlaylist = playlist;
						String trackTitle = trackItem.title;
						Intent playIntent =
							new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
							index);
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
						if (addAfterPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
								addAfterPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
							Audio555022_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE",
								trackTitle);
						}
						Intent loadIntent =
							Audio555022_PlaylistManager.createLoadIntent(this, SAVED_STATE_FILENAME);
						playIntent.putExtra(
							"com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
								loadIntent, 0));
						PendingIntent playPendingIntent =
							PendingIntent.getService(this, playIntentId,
								playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(trackItem.uri,
									false, true, playPendingIntent);
							}
							else {
								Intent serviceIntent =
									new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
									trackItem.uri);
								serviceIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getString(R.string.Audio555022_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio555022");
						}
						else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:	// Queue the track for download
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
								trackItem.uri);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:	// Download the track
			{
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.download(trackItem.uri);
					}
				}
				break;
			}
			// Both play entries start the chosen row through playTrack, the same way a row click
			// does.
			case 14:
			case 15:	// Play
			{
				playTrack(index);
				getEventName();
				getString(R.string.Audio555022_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio555022");
				break;
			}
			case 16:	// Pause if this is the current track
			{
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:	// Stop if this is the current track
			{
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// On the service's current row, playback seeks to 0 and the cached position is
			// cleared. On any other row, only the cached position is cleared, and only when the
			// cache service is bound. The list is redrawn if either happened.
			case 18:	// Seek to the beginning and reset the cached position
			{
				if (audioService != null && playlist != null) {
					boolean stopping = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
						}
						stopping = true;
					}
					else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(index), 0);
						stopping = true;
					}
					if (stopping) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:	// Delete cached track
			{
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
								trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service while it plays this playlist. Otherwise they only move the local index and
	 * redraw, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra(
						"com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio555022_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio555022");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each press moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * The refresh item is kept only when needRefreshAction is set. A spinner requested earlier,
	 * while refreshMenuItem was still null, is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem =
				menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.
					SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.
						SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info fetch so its listener does not post to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items set handledItem to false, so after the mode changes the superclass also
	 * sees them. The repeat items fall through to the superclass only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledItem = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio555022_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio555022");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handledItem = false;
				}
				break;
			case R.id.share: {
				String trackText = "";
				// The share text is built from the service's now-playing text plus the URI for a
				// remote item. Without a track in the service, the local current item is used. The
				// TrackLabels label is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 &&
						!currentTrack.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to,
							currentTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = formatTrackText(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to,
						TrackLabels.getLabel(this, currentIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handledItem = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handledItem = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				break;
			default:
				handledItem = false;
				break;
		}
		if (!handledItem) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Updates the service, the playlist, the indicator and the stored preference in that order.
	 * The preference is what getRepeatMode returns from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedData = getPlayerPreferences();
		if (sharedData != null) {
			SharedPreferences.Editor editor = sharedData.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist when shuffle is turned on. The service playlist is reshuffled
	 * only when there is no local playlist or hasSameOrder reports a different order, so one
	 * shared order is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sequential mode resets the icon and tints it with the indicator colour. Shuffle keeps the
	 * current drawable and tints it with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		int iconColor;
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = indicatorColor;
					break;
				case SHUFFLE:
					iconColor = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the indicator colour. ONE_TRACK uses the single-track
	 * icon with the accent colour. ALL_TRACKS uses the plain icon, and its final tint is the
	 * accent colour applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int iconColor;
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = indicatorColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = accentColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(iconColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast object is reused, so quick presses replace its text instead of queueing separate
	 * toasts.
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
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(
					getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem =
			menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem item;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						item = repeatMenu.findItem(
							R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = repeatMenu.findItem(
							R.id.repeat_mode_all);
						break;
					default:
						item = repeatMenu.findItem(
							R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds both services once per start and registers the three receivers. The immediate
	 * updateControls shows the idle state until onServiceConnected fills in the live values.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent(
				"com.mivorio.dev712412.app997895.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			// The cache service is bound in the same block, so it follows the audio binding's
			// pending flag, which onStop also uses to decide whether to unbind it.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, the playlist is expanded again or reloaded with the 24-hour limit,
		// depending on the manager's last recorded status.
		if (playlistExpandable) {
			AdManager.refresh();
			// Re-expand or reload the playlist depending on its last state
			PlaylistStatus status =
				Audio555022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshPlaylistView can scroll back to it
		// later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so the
		// two writes do not compete.
		if (playlistExpandable && !Audio555022_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Copied before bindingPending is cleared below, so a cache bind that was requested in
		// onStart but has not yet connected is still unbound.
		boolean cachePending = bindingPending;
		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheServiceBound || cachePending) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references and the seek bar are dropped, so the next start looks them up again.
		// Blinking and the spinner are stopped together with them.
		trackTitleView = null;
		seekBar = null;
		resetBlink();
		stopRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_READY, progressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_TRACK_LISTING_STATUS_TEXT, statusText);
		outState.putInt("PendingRingtoneType", pendingSetType);
		outState.putInt("PendingRingtoneTrack", pendingItemIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
