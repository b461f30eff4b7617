/*
 * Shows a list of audio tracks in a RecyclerView, with play, pause, previous, next, seek, shuffle
 * and repeat controls. Playback commands go to a bound AudioService as Intents through
 * startService. The playlist is built straight from string-array resources or, when it is
 * expandable, loaded, expanded and saved by Audio555047_PlaylistManager, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and cache
 * services and registers the receivers, and onStop saves, unbinds and unregisters, so service
 * references and live UI updates exist only between those two calls. Context-menu actions cover
 * track info fetched by background metadata tasks, sharing, downloads, and setting a track as
 * ringtone, notification or alarm sound after permission checks.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * The activity listens to clicks on its own control buttons, and it is also the PlaylistAdapter's
 * context-menu and item-click listener, because refreshPlaylistAdapter passes this instance to the
 * adapter.
 */
public class Audio555047 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 24 * 60 * 60 = 86,400 seconds, so MILLISECS_IN_A_DAY is 86,400,000. That still fits in an
	 * int, and it is used as the playlist's maximum cache age in loadPlaylist calls.
	 */
	private static final int SECS_IN_A_DAY = 24 * 60 * 60;
	private static final int MILLISECS_IN_A_DAY = SECS_IN_A_DAY * 1000;
	/**
	 * Context-menu group ids. The menu item id carries the track index, and onContextItemSelected
	 * switches on the group id to pick the action.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_NOT_AUDIO = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_POSITION = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;
	/**
	 * These three values do three jobs: context-menu group ids, the requestCode passed to
	 * requestPermissions, and the value kept in pendingRequestType. That lets
	 * onRequestPermissionsResult map a grant straight back to a RingtoneManager sound type.
	 */
	private static final int PERMISSIONS_FOR_RINGTONE = 1;
	private static final int PERMISSIONS_FOR_NOTIFICATION = 2;
	private static final int PERMISSIONS_FOR_ALARM = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult. It is kept apart
	 * from the values 1 to 3 used for permission requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int CONTEXT_TRACK_INFO = 6;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one ad gate. isAdEnabled queries it.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

	/**
	 * The text last passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Passed to TrackLabels.getLabel to build the share text when no track description can be
	 * built.
	 */
	int playerIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The sound type and track index waiting on a permission step. -1 means nothing is pending.
	 * Both survive recreation through instance state, because the user may leave the app for the
	 * system settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so quick successive messages replace one another instead of
	 * queueing.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only. applyThemeColors, called from onCreate and applyColors, replaces them.
	 * secondaryColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bindService
	 * call until onStop. Together they stop onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which context-menu entries and options-menu items appear. They
	 * start as true.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareOption = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Fetched in onCreate, before onStart registers receivers with it. Every receiver in this
	 * class listens to local broadcasts only.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from metadata-task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching Intent's "AutoPlayTrack" extra, or -1. The first of
	 * onServiceConnected or refreshPlaylistAdapter that has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Playback connection. It adopts the service, refreshes the controls, and reconciles the
	 * activity's playlist with whatever the service is already holding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service through a reference holder whose get() may return null,
			// which is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// When the service is paused on this very playlist, the current-time label starts
			// blinking, matching what AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// If the service has no playlist, or an empty one, it takes this one without
			// auto-starting. If it holds an equivalent list (isSameAs), the activity adopts the
			// service's instance, so both share one object with one current index. If it holds a
			// different list, that list is left alone.
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null ||
						existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				// A pending autoplay request wins over needsRefresh, and both are cleared after
				// one play so a later reconnect does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Indicators are drawn from the saved preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache connection, bound in onStart in the same branch as the playback service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at its data file first, and only then merges this
			// activity's own cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio555047_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adView = null;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PendingWork adView;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. The timer is started on pause and stopped by startTitleBlink,
	 * which also leaves the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE :
						View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time label, then reposts itself every 1000 ms only while the
	 * service reports playing. A pause or stop therefore ends the loop, and updatePlaybackUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				// A position of -1 means no position is available, so the label falls back to
				// 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Reconciles cache entries with playback state. onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track-info dialog state lives in fields, so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across recreation. pendingItem is the track whose metadata
	 * is being fetched; a non-null value after recreation makes onCreate ask for a fresh playlist
	 * load.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled from the progress dialog's cancel listener and
	 * from onDestroy, and set to null once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata request reported an error. isNewStatus compares
	 * against it so that stream is not queried again. The field is volatile, so a write from a
	 * task callback is visible across threads.
	 */
	volatile String lastBad7Html;
	/**
	 * Decided in onCreate from the resource arrays and saved across recreation. When true, the
	 * playlist is handled by Audio555047_PlaylistManager: it is saved in onStop and reloaded or
	 * expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first connect or adapter refresh plays track 0. onCreate sets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu. refreshInProgress records a progress
	 * request made before the menu existed, so the menu can show it once it is built.
	 * needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private int backgroundColor;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. After reconciliation it may be the very object the service plays
	 * from.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio555047_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		// Ad display depends on the shared static gate, queried with the key "none".
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Reloads the content ad into the layout after the base class has reloaded its own ads.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Builds the share text for one track: the title, then its non-empty artist, album and year
	 * fields in parentheses, then the URI for remote tracks, all wrapped in the listening_to
	 * string. For example, title "Song", empty artist, album "A" and year "1999" give "Song (A,
	 * 1999)".
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String trackFile = track.artist;
				String soundCloudTitle = track.album;
				String soundCloudAuthor = track.year;
				boolean hasTrackFile = trackFile != null && trackFile.length() > 0;
				boolean hasSoundCloudTitle = soundCloudTitle != null && soundCloudTitle.length() > 0;
				boolean hasSoundCloudAuthor = soundCloudAuthor != null && soundCloudAuthor.length() > 0;
				// Commas go only between parts that are present. Artist "B" with year "1999" and
				// no album gives "Song (B, 1999)". With none of the three, no parentheses are
				// added.
				if (hasTrackFile || hasSoundCloudTitle || hasSoundCloudAuthor) {
					title += " (";
					if (hasTrackFile) {
						title += trackFile;
						if (hasSoundCloudTitle) {
							title += ", " + soundCloudTitle;
						}
						if (hasSoundCloudAuthor) {
							title += ", " + soundCloudAuthor;
						}
					} else if (hasSoundCloudTitle) {
						title += soundCloudTitle;
						if (hasSoundCloudAuthor) {
							title += ", " + soundCloudAuthor;
						}
					} else {
						title += soundCloudAuthor;
					}
					title += ")";
				}
				// For remote tracks, a space and the URI follow the title, so the shared text
				// carries the stream or file address.
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				description = title;
			} else if (track.uri != null &&
					track.uri.length() > 0) {
				// With no title, the URI alone is used, without parentheses.
				description = track.uri;
			}
		}
		// An empty result is returned unformatted, so callers can detect it and fall back to a
		// label.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when a track-info dialog
	 * is being restored and one day otherwise, while onRestart always passes one day.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.LOAD",
				null,
				this,
				Audio555047_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
				"Audio555047_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Result path for metadata tasks. The task and pendingItem are cleared at once, so a cancel or
	 * a state save no longer refers to finished work. All dialog changes are posted to the UI
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					// The shared empty instance is treated like null: the title stays the item's
					// own and the stream statistics stay blank, so onPrepareDialog hides that
					// section.
					if (metadata == null ||
							metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String line = System.getProperty("line.separator");
						// A stream-reported song title is appended after two line separators. For
						// example, "Radio" with song "Tune" shows "Radio", a blank line, then
						// "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: status is online for any non-zero value and offline for 0,
						// then current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Streams have no tag fields, so artist, album and year are blanked and their
					// sections hide. The scroll position resets so the new dialog opens at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether this URI is the one that last failed.
					String label = isNewStatus(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Audio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Shuffle on uses the accent colour. Any other mode restores the shuffle drawable and uses the
	 * secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, updates the
	 * indicator, saves it, and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
	                            String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is reached only while audioService is set, and it may be the same
		// object as playlist after onServiceConnected adopted it.
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() :
		                                                null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled unless it is the very list shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		// getShuffleMode reads "PLAYLIST_MODE" before anything else, so this preference, not
		// either playlist, decides what later reads return.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and get no toast. The indicator button passes a message.
		if (toastMessage != null &&
				toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat one and repeat all both use the accent colour, with their own drawables. Off uses the
	 * plain repeat drawable in the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, while the activity's playlist field is set
	 * directly. The mode is then saved under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null &&
				toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * The pause button shows only when playback is on and the service is playing this very
	 * playlist. Otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean displayPlay = playing == true &&
				isPlayingCurrentPlaylist() == true;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(displayPlay ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(displayPlay ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False for a null URI. Otherwise true unless the URI is the stream that last reported an
	 * error.
	 */
	private boolean isNewStatus(String filename) {
		return filename != null &&
				!filename.equals(lastBad7Html);
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use and re-texted
	 * afterwards.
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
	 * Walks the playlist off the UI thread, reconciling cache entries with files on disk and with
	 * the service's current track. It returns a Boolean that tells onPostExecute whether to redraw
	 * the list. The audio field must be set before execute, because doInBackground dereferences it
	 * straight away.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio555047 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Starts false and becomes true whenever an entry is changed.
			Boolean result = new Boolean(false);
			if (audio.playlist != null && audio.audioCacheService != null) {
				boolean enabled = NetworkState.isAvailable();
				boolean allowed = NetworkState.isDownloadAllowed();
				if (audio.audioService != null) {
					// When the service is not on this playlist, AudioItem.empty() stands in as the
					// current item, so areSame matches no track below.
					boolean playing = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentItem = (playing == true) ? audio.audioService.getCurrentItem() :
					                        AudioItem.empty();
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrent = AudioItem.areSame(item, currentItem);
							// Only tracks that already have a cache entry are reconciled.
							if (audio.audioCacheService.hasEntry(filename)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(filename);
								boolean fileIsCached = enabled &&
										audio.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								// A set downloaded flag whose file is missing gets cleared. A
								// DOWNLOADED state without the flag sets the flag when the file
								// exists and resets the state to NONE when it does not.
								if (cacheItem.downloaded == true) {
									if (fileIsCached == false) {
										audio.audioCacheService.setDownloaded(filename,
												false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileIsCached) {
										audio.audioCacheService.setDownloaded(filename, true);
									} else {
										audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed, and only for cacheable items that are not live streams.
								if (allowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on a track that is not the
									// service's current one is set to STOPPED.
									if (!playing || !isCurrent) {
										audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service. This counts as a change on every run while playing or
							// paused, so the list is redrawn each time.
							if (playing && isCurrent) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// With no playback service, only the downloaded flag and the DOWNLOADED state
					// are reconciled.
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (audio.audioCacheService.hasEntry(filename)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(filename);
								boolean fileIsCached = enabled &&
										audio.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (cacheItem.downloaded == true) {
									if (!fileIsCached) {
										audio.audioCacheService.setDownloaded(filename, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileIsCached) {
										audio.audioCacheService.setDownloaded(filename, true);
									} else {
										audio.audioCacheService.updateStatus(filename, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService service = audio.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// No redraw after cancellation, which onStop triggers, or when nothing changed.
			if (!isCancelled() &&
					changed.booleanValue() == true &&
					audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes. The list position goes to
	 * getPreferences instead, in savePlaylistState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException for an unknown stored name. With no stored value
		// the default is OFF. The fallbacks below run only when no preferences object is returned.
		Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default for the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			final String KEY_LIST_INDEX = "listIndex";
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example when the list is empty. That is stored as 0, so refreshPlaylistAdapter
			// scrolls to the top.
			int firstTrack =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstTrack == -1) {
				firstTrack = 0;
			}
			// The list index, the player state name and the current track index go to the
			// activity's own preferences. refreshPlaylistAdapter reads "listIndex" back.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstTrack);
					if (playlist != null) {
						final String KEY_PLAYER_STATE = "playerState";
						final String KEY_CURRENT_TRACK = "currentTrack";
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is equivalent to the activity's (isSameAs). Most UI
	 * updates and every AudioServiceReceiver broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23, writing system settings needs Settings.System.canWrite. Below that the method
	 * always returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		boolean capable = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE makes
		// it false, which hides the ringtone entry and refuses the ringtone in setAsSound.
		if (telMgr != null) {
			if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				capable = false;
			}
		}
		return capable;
	}

	/**
	 * If the menu item exists, a progress view replaces its icon. Otherwise the request is
	 * remembered in refreshInProgress for onCreateOptionsMenu to apply.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Two branches. If the service plays this playlist, the bar is enabled and synced to
			// the service. Otherwise every control resets to the no-track state.
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is
					// recorded, or the status is no_track. An error message shown from a broadcast
					// stays in place.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// A position of -1 means none is available and shows as 0 with the label 0:00.
					// A duration of -1 likewise shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) :
							"0:00");
					// Starts the once-a-second progressUpdater loop, but only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. Only user drags seek the service, and only
				// while it still plays this playlist, though the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The adapter is redrawn so list rows drop any playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setupToolbar(R.string.Audio555047_activity_title);
		// The controls layout replaces the stub. NO_ID keeps the inflated root's own id instead of
		// giving it the stub's inflated id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		// The RecyclerView is expected in the layout and is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// These two flags record whether a track-info dialog or a metadata fetch was in progress
		// before recreation. Either one makes the playlist load below use a maximum age of 0.
		boolean wasShowingTrackInfo = false;
		boolean pendingGettingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll position defaults to 0 when none was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores a refresh progress display that was requested before the menu was built.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching Intent has no autoplay track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsRefresh = false;
		// If the manager is not already loading, an expandable playlist is requested from it,
		// while a plain one is built from the four resource arrays and shown right away. If a load
		// is running, the progress indicator is shown and the pending broadcast will deliver the
		// list.
		if (!Audio555047_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio555047_track_types,
					R.array.Audio555047_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (wasShowingTrackInfo || pendingGettingTrackInfo) ?
						0 : MILLISECS_IN_A_DAY;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio555047/playlist_997895_712412_555047";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio555047_track_files,
						R.array.Audio555047_track_titles,
						R.array.Audio555047_track_descriptions,
						R.array.Audio555047_track_types);
				// The built playlist takes its modes from the saved preferences and records this
				// class as its owner.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start, expandability is worked out again. After recreation the saved
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio555047_track_types,
						R.array.Audio555047_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio555047_PlaylistManager.isLoading(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		// Records the display rotation at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to resolve the accent colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		// A primary colour of -1 leaves the control bar's background unchanged.
		if (primaryColor != -1) {
			backgroundColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}

	private void applyThemeColors(int accentColor) {
		// With -1, the accent is resolved from the toolbar theme. If that theme attribute is
		// missing (resource 0), the previous accent is kept.
		if (accentColor == -1) {
			int accentColorRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentColorRes != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, accentColorRes));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// secondaryColor starts equal to the accent and is replaced by a theme-derived variant
		// when the toolbar theme exists. It then tints only the shuffle and repeat indicators.
		this.secondaryColor = this.accentColor;
		int accentColorRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (accentColorRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentColorRes),
					this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater =
						LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog, which runs before
				// each showing, can fill it.
				trackInfoView =
						layoutInflater.inflate(R.layout.audio_track_info,
								null);
				AlertDialog.Builder alertBuilder =
						new AlertDialog.Builder(this).
								setTitle(R.string.audio_context_menu_track_info).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Clearing showingTrackInfo on OK or cancel stops
										// onSaveInstanceState from reviving the dialog after
										// recreation.
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = alertBuilder.
						create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next request builds a
				// new progress dialog and starts a new fetch in onPrepareDialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section's heading, divider and text show only when its value
		// is non-empty. For the progress dialog, this method starts the metadata fetch itself.
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set, which happens only just before
			// showDialog is called with a result.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns early once the description and scroll restore are set up,
						// because it is the last section.
						return;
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Three fetch paths: a live stream uses StreamInfoTask unless it failed before, an
			// asset file uses AssetInfoTask on a file descriptor, and anything else uses
			// RemoteTrackInfoTask on the URI.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.uri)) {
						this.pendingItem = item;
						// Both listener outcomes end in showTrackInfo, which clears the task and
						// swaps the progress dialog for the info dialog.
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							// The task then hands over the empty metadata, which shows the
							// track info.
							@Override
							public void onError(String uri, int code) {
								lastBad7Html = uri;
							}
						});
						// Stored so the progress dialog's cancel and onDestroy can cancel the
						// request.
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A stream that failed before skips the network and shows its info at once,
					// with empty metadata.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingItem = item;
				// One callback serves both the asset and remote tasks. It clears the task state
				// before swapping the progress dialog for the info dialog.
				MetadataCallback callback = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata metadata) {
						// Null metadata means the file's tags could not be read.
						String title = metadata != null ? metadata.title : null;
						String album = metadata != null ? metadata.album : null;
						String artist = metadata != null ? metadata.artist : null;
						String year = metadata != null ? metadata.year : null;
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// A non-empty tag title replaces the item's title. Album, artist and year
						// come from the tags and may be null, which hides those sections.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// Assets sit under the playlist's folder. With folder "x" and URI "a.mp3"
						// the path is "x/a.mp3", and an empty or null folder leaves the URI alone.
						String folder = playlist != null ? playlist.folder : "Audio555047/playlist_997895_712412_555047";
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When openFd fails, the task state is cleared and the progress dialog
						// removal is posted to run after onPrepareDialog returns.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is dismissed
			// and the case is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int v) {
		// Nothing is added for an invalid index. The index goes in as each item's id so
		// onContextItemSelected can read it back.
		if (playlist != null &&
				playlist.isValidIndex(v)) {
			AudioItem track = playlist.getItem(v);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_TRACK_INFO, v, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony, matching the check repeated in setAsSound.
			if (allowRingtone &&
					isPhoneCapable()) {
				menu.add(PERMISSIONS_FOR_RINGTONE, v, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(PERMISSIONS_FOR_NOTIFICATION, v, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(PERMISSIONS_FOR_ALARM, v, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, v, 0, R.string.audio_context_menu_share);
			}
			// Download entries appear only for cacheable tracks that are not live streams.
			if (track != null &&
					track.isCacheable() &&
					track.type.isLiveStream() == false) {
				menu.add(CONTEXT_DOWNLOAD_AND_PLAY, v, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_DOWNLOAD, v, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_CANCEL_DOWNLOAD, v, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_DELETE_DOWNLOAD, v, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(CONTEXT_PLAY, v, 0, R.string.audio_context_menu_play);
			menu.add(CONTEXT_PLAY_NOT_AUDIO, v, 0, R.string.audio_context_menu_play_from_here);
			// Pause and stop appear only for the track the service is currently on, in this very
			// playlist.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(v)) {
				menu.add(CONTEXT_PAUSE, v, 0, R.string.audio_context_menu_pause);
				menu.add(CONTEXT_STOP, v, 0, R.string.audio_context_menu_stop);
			}
			menu.add(CONTEXT_RESET_POSITION, v, 0, R.string.audio_context_menu_rewind);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. An id of -1 or an unknown
		// group goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Each sound type goes straight to the storage-permission step when settings are
				// writable. Otherwise the user is first sent to the write-settings screen, and
				// onActivityResult resumes from there.
				case PERMISSIONS_FOR_RINGTONE:
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_FOR_RINGTONE, trackIndex);
						} else {
							requestSettingsPermission(PERMISSIONS_FOR_RINGTONE, trackIndex);
						}
					}
					break;
				case PERMISSIONS_FOR_NOTIFICATION:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_FOR_NOTIFICATION, trackIndex);
						} else {
							requestSettingsPermission(PERMISSIONS_FOR_NOTIFICATION, trackIndex);
						}
					}
					break;
				case PERMISSIONS_FOR_ALARM:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_FOR_ALARM, trackIndex);
						} else {
							requestSettingsPermission(PERMISSIONS_FOR_ALARM, trackIndex);
						}
					}
					break;
				case 4:
					if (allowShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								String description =
										describeTrack(track);
								// An empty description from describeTrack is replaced by a label
								// for playerIndex.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, TrackLabels.getLabel(this, playerIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).
										show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).
									show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							track.type.isLiveStream();
							// Storing the track and then showing the progress dialog is what
							// triggers the fetch in onPrepareDialog.
							pendingItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Both play entries do the same thing: start that track and log a play event.
				case CONTEXT_PLAY:
				case CONTEXT_PLAY_NOT_AUDIO:
					playTrack(trackIndex);
					getEventName();
					getString(R.string.Audio555047_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio555047");
					break;
				case CONTEXT_PAUSE:
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) == true &&
							playlist.isCurrentIndex(trackIndex) == true) {
						// The retry count is reset and auto-start turned off before the service
						// receives the pause or stop action.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_STOP:
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) == true &&
							playlist.isCurrentIndex(trackIndex) == true) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_RESET_POSITION:
					if (audioService != null &&
							playlist != null) {
						boolean changed = false;
						// On the service's current track the reset seeks to 0 and clears the saved
						// progress. On any other track only the cached progress is cleared, which
						// needs the cache service bound. The list redraws only if something
						// changed.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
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
				// Cancelling a download needs the bound cache service and otherwise does nothing.
				case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null &&
							audioCacheService != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case CONTEXT_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								// Without a bound cache service, deletion goes through a DELETE
								// Intent that starts the service.
								Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				// Builds a PLAY Intent for AudioService carrying the track, player type 0,
				// playlist id and manager prefix, plus a PendingIntent that reloads the playlist.
				// It then hands the wrapped PLAY Intent to the cache service as its autoplay
				// Intent along with the download request.
				case CONTEXT_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null &&
								track.isCacheable() &&
								track.type.isLiveStream() == false) {
							// The two PendingIntents get separate request codes from
							// RequestCodes.next(). PendingIntent matching ignores extras, so a
							// shared code could make them resolve to the same token.
							int requestCode =
									RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
									Audio555047_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
							}
							Intent loadIntent =
									Audio555047_PlaylistManager.createLoadIntent(this,
											"Audio555047_playlist.json");
							intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent resultPendingIntent =
									PendingIntent.getService(this, requestCode, intent, 0);
							// If no PendingIntent can be made, a toast reports it and the
							// selection still counts as handled.
							if (resultPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, resultPendingIntent);
								} else {
									final String ACTION_DOWNLOAD = "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD";
									Intent cacheIntent =
											new Intent(ACTION_DOWNLOAD,
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", resultPendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getString(R.string.Audio555047_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio555047");
						}
					}
				}
				break;
				// Download only, with AUTOPLAY false when the request goes by Intent.
				case CONTEXT_DOWNLOAD:
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null &&
								track.isCacheable() &&
								track.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
							} else {
								final String ACTION_DOWNLOAD = "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD";
								Intent intent = new Intent(ACTION_DOWNLOAD,
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group handled above returns true, whatever its inner checks decided.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void requestStoragePermission(int requestType, int trackIndex) {
		// The request is recorded first, so the rationale dialog's button and the permission
		// callback can find the track later.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// Storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android wants a rationale, the explanation dialog runs first, and only its OK
			// button requests the permission. Declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String explanation =
						getString(R.string.file_save_permission_request);
				showConfirmDialog(explanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Get the permission. The result is given to the activity by onRequestPermissionsResult()
										// with a requestCode of pendingRequestType.
										ActivityCompat.requestPermissions(Audio555047.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Show the permissions dialog.
				ActivityCompat.requestPermissions(Audio555047.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// App already has the permission.
			switch (requestType) {
				// Permission is already granted, so the sound is set at once and the pending
				// request cleared.
				case PERMISSIONS_FOR_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_FOR_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_FOR_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The request code is the sound type, so a grant maps straight to a RingtoneManager type for
	 * the saved track. An empty grantResults array, as on an interrupted request, counts as a
	 * denial. The pending request is cleared in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
		switch (requestType) {
			case PERMISSIONS_FOR_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_FOR_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_FOR_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestType,
						permissions,
						grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pending request stays set while the user visits the write-settings screen.
	 * onActivityResult continues it if access was granted.
	 */
	private void requestSettingsPermission(final int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String explanation =
				getString(R.string.write_settings_permission_request);
		showConfirmDialog(explanation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Get the permission. The result is given to the activity by onActivityResult().
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
								// The screen is opened for a result so onActivityResult runs on
								// return.
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestType, int resultCode, Intent intent) {
		if (requestType == REQUEST_WRITE_SETTINGS) {
			// The resultCode is not consulted. canWriteSettings is checked again, and if access is
			// now granted the flow moves on to the storage permission.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 &&
						pendingTrackIndex != -1) {
					// WRITE_SETTINGS permission was previously denied, so user was taken to the WRITE_SETTINGS permission settings screen (so that user can
					// grant the permission) and we have just returned to this activity:
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Access still refused, so the pending request is dropped.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestType, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Starts SetRingtoneService with the track, its folder and the sound type. Before that it
	 * checks that external storage is mounted, that a playlist exists and that the index is valid.
	 */
	private void setAsSound(int trackIndex, final int whichSound) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (track != null) {
					// Live streams cannot become sounds. A ringtone also needs telephony. Each
					// refusal shows a toast naming the sound type.
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)),
								Toast.LENGTH_LONG).
								show();
					} else if (!isPhoneCapable() &&
							whichSound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
								show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", track);
						setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", whichSound);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Tell the user that external storage is not mounted:
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)),
					Toast.LENGTH_LONG).
					show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						soundType);
		}
		return name;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so refreshPlaylistAdapter
		// can scroll back later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change, and cleared again
		// in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String name = "";
		return name + "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable &&
				!Audio555047_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Stops the blink timer and leaves the time label visible.
		startTitleBlink();
		// The cache service is bound in the same onStart branch as the playback service, so a
		// playback bind still in progress means a cache bind is in progress too. That is why the
		// flag is copied before it is cleared.
		boolean cacheBinding = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinds the cache service when it is bound or its binding is still in progress.
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status leads to another
		// expansion, and a SAVED status reloads the file with a maximum age of one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio555047_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_IN_A_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track being fetched is saved so onCreate can tell that a fetch was under way.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing. Otherwise the
		// previous value stays in the field and is not saved.
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		// The deferred refresh progress is saved under "StartProgressWhenActionReady", and
		// onCreate restores it from that key.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRingtoneType", pendingRequestType);
		outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds both services once per start, guarded by serviceBinding. The playback bind uses a
		// START action with player type 0.
		if (!serviceBound &&
				!serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if onStop has cleared it, so repeated starts never
		// register twice.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Syncs the controls with whatever state the service already has.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaylist() {
		final String ACTION_SAVE = "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.SAVE";
		Intent intent = new Intent(ACTION_SAVE,
				null,
				this,
				Audio555047_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555047_playlist.json");
		// The playlist travels to the manager through its shared static slot rather than in the
		// Intent, and is placed there before the service starts.
		Audio555047_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the action bar with the share icon, or removed when
		// sharing is off.
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// SEQUENTIAL checks the off item. Any other mode checks the on item.
				MenuItem item = shuffleSubmenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				// The repeat submenu item is chosen from the saved repeat mode. Off, or any
				// unlisted value, checks the off item.
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem item;
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				item = repeatSubmenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Saves the list position before asking the manager to expand the playlist again.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio555047_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio555047");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle items are not marked handled, so they also reach the base class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items take effect only once a playlist exists. Without one they fall through
			// to the base class.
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
			case R.id.share:
			{
				String description = "";
				// Prefers the service's now-playing text, ignoring the no_track placeholder, and
				// adds the URI when the current item is remote. Without a service track, it
				// describes the playlist's current item instead.
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null &&
							track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				// An empty description is replaced by a label for playerIndex.
				if (description.length() == 0) {
					description = getString(R.string.listening_to, TrackLabels.getLabel(this, playerIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		// Unhandled items go to the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its callback cannot post dialog changes to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play hands this playlist to the service and starts the current index, or
						// 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
								playlist != null ?
								playlist.getCurrentIndex() :
								0);
						intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio555047_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio555047");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// Previous and next go to the service when it plays this playlist. Otherwise
					// they only move the list's own current index and redraw the rows.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
					break;
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved
				// mode.
				case R.id.indicator_shuffle:
					if (getShuffleMode() ==
							Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast at each step.
					switch (mode) {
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
					break;
				default:
					break;
			}
		}
	}

	void expandPlaylist() {
		final String ACTION_EXPAND =
				"com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(ACTION_EXPAND,
				null,
				getApplicationContext(),
				Audio555047_PlaylistManager.class);
		// The expander is set up with name, source, modes and owner only. The manager fills the
		// tracks from the resource array ids in the Intent.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Audio555047/playlist_997895_712412_555047";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio555047_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555047_track_files);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555047_track_titles);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555047_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555047_track_types);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555047_playlist.json");
		// Saving after expansion means the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress display stays until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast
		// with status ERROR_EXPANDING hides it.
		showRefreshProgress();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its three listeners. Later calls only
		// swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio555047));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final String KEY_LIST_INDEX = "listIndex";
			// Scrolls back to the row saved by savePlaylistState, or to the top when nothing was
			// saved.
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null &&
				audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on some other playlist. Playback already running is not
				// interrupted.
				if (audioService.isStopped() == true ||
						audioService.isPaused() == true && isPlaylist == false) {
					playTrack(autoPlayTrack);
				}
				// The autoplay request is used up whether or not it played.
				autoPlayTrack = -1;
			} else if (needsRefresh) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() == true ||
						audioService.isPaused() == true && isPlaylist == false) {
					playTrack(0);
				}
			} else {
				// With nothing pending, it returns here, before needsRefresh is cleared.
				return;
			}
			needsRefresh = false;
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without both a service and a loaded list. When the service has no
		// playlist, the loaded one is handed over directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// If the service's list matches the activity's current one, only the player state
				// is copied. If it differs and is not equivalent to the loaded list either, the
				// method returns, and the service keeps its own playlist.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// Keeps the service's index while it still points at the service's current
					// item. Otherwise the loaded list is searched for that item, first by identity
					// and then by URI. For example, if "b.mp3" now sits at index 5, the loaded
					// list moves to 5.
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's playing or paused state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio555047_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555047");
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's index moves even when the adapter has no item at that position and
			// nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);
				// Clearing the cached title view lets the next updatePlaybackUi set the title from
				// the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// If the service is not bound, it is bound with the same PLAY Intent. Flag 1
					// is Context.BIND_AUTO_CREATE, and onServiceConnected then refreshes the
					// controls.
					bindService(intent, serviceConnection, 1);
				} else {
					updatePlaybackUi();
				}
			}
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded even if the title view is missing, so it can be saved and restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the timer and makes the time label visible, so it never stays hidden mid-blink.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this very playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
				switch (state) {
					// Paused shows the play button and starts blinking. Playing resyncs all the
					// controls. Preparing takes the new title and resets the position. Stopped
					// resets the position and clears the title.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A real title is blanked to an empty string, but an existing no_track
						// placeholder is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row states follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is cached, which is between
				// onStart and onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text that arrives while
				// the service is stopped and a real title is shown blanks the title instead.
				if (title == null ||
						title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED broadcasts change nothing here. An ERROR broadcast shows its
				// message, when present, in the title line.
				String message = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because isSameAs must compare against
				// the old list. A service with no playlist also counts.
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager delivers the loaded playlist through its shared static slot. The
				// saved shuffle and repeat preferences override the modes stored with it.
				Playlist loadedPlaylist =
						Audio555047_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is updated before the adapter, so the loaded list's current
					// index reflects the service's track when the rows are drawn.
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back through the manager.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Resyncs the controls with the new list and blinks if the service is paused
					// on it.
					updatePlaybackUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the tracks are expanded from resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio555047_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Same adoption as the LOADED branch, without saving again, because the expand
					// request asked the manager to save after expanding. The refresh progress is
					// hidden either way.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev712412.app997895.Audio555047.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch. valueOf throws on an unknown status
				// name, and only ERROR_EXPANDING hides the progress display.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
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
			if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
