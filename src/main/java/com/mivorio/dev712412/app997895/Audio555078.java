/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and drives playback by binding to AudioService and sending it
 * action intents. The playlist is built straight from resource arrays, or, when those arrays mark
 * it expandable, it is requested from Audio555078_PlaylistManager, which loads, expands or saves a
 * JSON file and replies by local broadcast to PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters. Shuffle and repeat modes are persisted in shared preferences and pushed to both the
 * local playlist and the service's copy. A per-row context menu sets sounds (through storage and
 * write-settings permission steps), shares, shows track-info dialogs filled by background tasks,
 * and drives AudioCacheService downloads.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

//Audio activity
public class Audio555078 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog: the track-info
	 * dialog shows the collected trackInfo fields, and preparing the progress dialog is what
	 * starts the lookup task that later fills them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Static, so one gate is shared by every instance of this activity; isAdEnabled queries it.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * Null until audioConnection receives the binder, and cleared again in onDestroy, so nearly
	 * every caller null-checks it before use.
	 */
	private AudioService audioService = null;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService = null;
	/**
	 * Background reconciliation of cache records; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask = null;
	private LocalBroadcastManager broadcastManager = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private Playlist playlist = null;
	/**
	 * Passed to TrackLabels.getLabel as the fallback label when no share text could be built from
	 * the service or the playlist.
	 */
	int trackIndex = -1;
	/**
	 * Row to start playing, read from the AutoPlayTrack intent extra; -1 means none. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound type code (1 ringtone, 2 notification, 3 alarm) and row kept across the permission
	 * dialogs, the system settings screen and recreation; every path that ends the flow puts both
	 * back to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tints until applyThemeColors replaces them with colors taken from the toolbar theme.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved in
	 * the bundle and compared with the no-track placeholder.
	 */
	private String trackTitleText = null;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested turns true as soon
	 * as bindService is called, so onStart does not bind twice and onStop still unbinds when the
	 * connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True when the track arrays must go through the playlist manager; it decides whether
	 * onRestart reloads and onStop saves the playlist file.
	 */
	private boolean playlistExpandable = false;
	/**
	 * When true and no autoPlayTrack is set, the first row is played once the service and the
	 * playlist are both available; onCreate resets it to false.
	 */
	private boolean autoPlayPending = false;
	private boolean retainingInstance = false;
	private int barColor;
	/**
	 * needsRefresh keeps the refresh action in the menu; refreshSpinning remembers a spin asked
	 * for before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needsRefresh = false;
	private boolean refreshSpinning = false;
	private MenuItem refreshMenuItem = null;
	/**
	 * True while the track-info dialog is open; it is saved in the bundle and decides whether
	 * onPrepareDialog fills the dialog.
	 */
	boolean showingTrackInfo = false;
	/**
	 * Item whose info is being looked up; onPrepareDialog reads it to start the task and
	 * showTrackInfo clears it once results arrive.
	 */
	AudioItem pendingInfoItem = null;
	/**
	 * Content view inflated for the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView = null;
	/**
	 * Dialog content saved and restored through the bundle so the dialog can be rebuilt with the
	 * same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask = null;
	private PendingWork cacheDialog = null;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity; task callbacks use it to touch dialogs and views from there.
	 */
	private final Handler uiHandler = new Handler();
	private boolean titleBlinkOn = false;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int displayRotation = -1;
	private static boolean initialized = true;
	protected LinearLayoutManager layoutManager = null;
	/**
	 * Volatile so a write from one thread is visible to reads on another; isNewBadHtml compares
	 * URLs against it and it is saved in the bundle.
	 */
	volatile String lastBadHtml = null;
	protected RecyclerView recyclerView = null;
	private TextView trackTitleView = null;
	private TextView timeCurrentView = null;
	private TextView timeTotalView = null;
	private SeekBar seekBar = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * On connect, takes the service from the binder, refreshes the controls, reconciles the local
	 * playlist with the service's copy and runs any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The cast assumes the service returns a ServiceBinder; if serviceRef yields null, the
			// null checks below skip the playlist work.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshControls();

			// Restarts the blinking time display when the service is paused on this same playlist,
			// so the paused state is visible right after binding.
			if(audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty copy of the same list, the activity adopts that
				// instance so both share the current index and state; if the service has no list
				// or an empty one, the local list is pushed to it. A different non-empty list in
				// the service is left untouched.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// A specific row wins over autoPlayPending, and both are consumed here. Unlike
				// refreshList, this path plays without checking whether the service is idle.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the persisted modes from shared preferences, not the service's
			// playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at its current data file and merges in this activity's
	 * own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio555078_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears cacheDialog as well as the bound flag when the service connection drops.
			cacheDialog = null;
		}
	};

	/**
	 * Reuses one Toast so rapid messages replace each other instead of queueing; null or empty
	 * text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, marking the paused
	 * state; it is started on Paused and stopped through hideTitleBlink, which also makes the view
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so updates stop by themselves after pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar == null) {
				return;
			}
			int pos = audioService.getCurrentPosition();
			// -1 from the service means no position, so the label falls back to "0:00".
			if(pos != -1) {
				seekBar.setProgress(pos);
				String timeText = TimeFormatter.format(pos);
				setCurrentTimeText(timeText);
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share line as title plus a bracket of the non-empty album, artist and year, then
	 * the URI for remote items. Example: title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)". Without a title the URI alone is used; the result is wrapped in
	 * listening_to, or "" when nothing was found.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String trackName = "";
		if(audioItem != null) {
			String title = audioItem.title;
			if(title != null && title.length() > 0) {
				trackName = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if(hasAlbum) {
						trackName += album;
						if(hasArtist) {
							trackName += ", " + artist;
						}
						if(hasYear) {
							trackName +=", " + year;
						}
					} else {
						if(hasArtist) {
							trackName += artist;
							if(hasYear) {
								trackName +=", " + year;
							}
						} else {
							if(hasYear) {
								trackName += year;
							}
						}
					}
					trackName += ")";
				}
				if(audioItem.isRemote()) {
					if(trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit with the
	 * request; onCreate passes one day (86400000 ms) or 0 while restoring track info. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		Intent i = new Intent("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.LOAD",
			null, this, Audio555078_PlaylistManager.class);
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555078_playlist.json");
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	/**
	 * Called by the track-info receivers when a lookup finishes; the UI work is posted to
	 * uiHandler, and the task and pending item are cleared first so a later save does not store
	 * the finished lookup.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		infoTask = null;
		pendingInfoItem = null;
		if(uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// Stream statistics appear only for real metadata, not for the empty()
					// placeholder. The stream title follows the item title after a blank line.
					// Example: "Radio" with stream title "Live" gives "Radio", an empty line, then
					// "Live".
					if(info != null && info != StreamMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ?
							item.title + nl + nl + info.getSongTitle() : item.title;
						shoutcast =
							getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners,
								info.maxListeners) + nl +
							getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// this path fills only title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the item's URI differs from
					// lastBadHtml.
					Analytics.trackEvent("Audio", "Show Track Info",
						isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it with the primary color; SEQUENTIAL
	 * and any other mode restore the shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(view == null) {
			return;
		}
		switch(mode) {
		case SEQUENTIAL:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, reshuffling the service's
	 * list only when its order differs from the freshly shuffled local one, then updates the icon,
	 * persists the mode under PLAYLIST_MODE for getShuffleMode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ap = audioService != null ? audioService.getPlaylist() : null;
		if(ap != null) {
			ap.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist there is nothing to compare, so the service's list is
				// always reshuffled.
				if(playlist != null ? !ap.hasSameOrder(playlist) : true) {
					ap.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				// Stored as the enum name; getShuffleMode turns it back with valueOf, so these
				// names must stay in step with the enum. commit writes synchronously.
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if(text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary tint, ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view == null) {
			return;
		}
		switch(mode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			// The second setColorFilter replaces the first, so the primary color with SRC_IN is
			// what ends up on the icon.
			view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, updates the icon and
	 * persists it under REPEAT_MODE for getRepeatMode, showing the toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if(text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Both buttons share one listener, so the listener must branch on the button id; the cancel
	 * listener covers back and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Exactly one of the play and pause buttons stays visible; false as the argument forces the
	 * play button, true shows pause only while the service holds this playlist. Buttons are looked
	 * up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean useIsPlayingThisPlaylist)
	{
		boolean isPlaying = useIsPlayingThisPlaylist ? isPlayingThisPlaylist() : false;

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; when lastBadHtml is null every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String currentUrl)
	{
		return currentUrl != null && !currentUrl.equals(lastBadHtml);
	}

	/**
	 * Stores the request first because the dialog callbacks and onRequestPermissionsResult read
	 * the fields, not the arguments. The sound type also serves as the permission request code,
	 * which is why onRequestPermissionsResult handles codes 1 to 3. If storage access is already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestSoundPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so the result is routed
								// back to the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio555078.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Maps the activity's 1, 2, 3 codes to RingtoneManager types; any other code sets
			// nothing but still clears the pending values.
			switch(type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int CACHE_PERMISSION_REQUEST = 50;

	/**
	 * Before Android M there is no runtime grant for writing system settings, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Without a TelephonyManager the device is treated as having telephony; only PHONE_TYPE_NONE
	 * returns false. This hides the ringtone option and blocks setting a ringtone on devices that
	 * cannot take calls.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tmgr =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then on OK opens the system screen that grants this package
	 * write-settings access; onActivityResult retries requestSoundPermission with the stored
	 * values once access is granted.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
						startActivityForResult(intent, CACHE_PERMISSION_REQUEST);
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws, so callers must map
	 * the activity's 1 to 3 codes first.
	 */
	private String soundTypeName(int type)
	{
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones, the device has telephony; each failure shows
	 * its own toast. On success the item, its folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int position, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio555078.this, getString(
							R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
					} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio555078.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setSound = new Intent(this, SetRingtoneService.class);
						setSound.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
						setSound.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setSound.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setSound);
					}
				} else {
					Toast.makeText(Audio555078.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio555078.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio555078.this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it; onStop does not clear this one.
	 */
	private void setTotalTimeText(String text)
	{
		if(timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the current index locally before handing the playlist to the service, so the service
	 * starts from that row. Nothing is sent when the adapter has no item there or the service is
	 * not bound yet. If the service was not bound, binding here makes onServiceConnected refresh
	 * the controls; otherwise they are refreshed directly.
	 */
	private void playTrack(int position)
	{
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent play = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			play.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
			startService(play);
			// Forcing a fresh lookup makes refreshControls rewrite the title from the service's
			// now-playing text.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(play, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Stores the text even when the view is missing, so onSaveInstanceState can still keep it.
	 */
	private void setTrackTitle(String text)
	{
		trackTitleText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns "audio_event"; the shown callers ignore the result.
	 */
	private String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell carrying the name, modes and owner class, parks it in the
	 * manager with setLastPlaylist, then asks the manager to expand the track resource arrays and
	 * save the result to the JSON file. The outcome returns as PLAYLIST_EXPANDED or ERROR, and the
	 * refresh spinner runs until then.
	 */
	private void startPlaylistExpand()
	{
		Intent i = new Intent("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio555078_PlaylistManager.class);
		Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
		p.name = "Audio555078/playlist_997895_712412_555078";
		p.source = Playlist.PlaylistSource.AUTOMATIC;
		p.shuffleMode = getShuffleMode();
		p.repeatMode = getRepeatMode();
		p.ownerClass = getClass().getName();
		Audio555078_PlaylistManager.setLastPlaylist(p.build());
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio555078_track_files);
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio555078_track_titles);
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio555078_track_descriptions);
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio555078_track_types);
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
			"Audio555078_playlist.json");
		i.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshSpin();
	}

	/**
	 * Walks the playlist on a background thread, reconciling each cache record with the files on
	 * storage and with the service's playback state, and returns whether anything changed. The
	 * activity field must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio555078 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean modified = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// File existence is checked only when isAvailable is true, and queued downloads
				// start only when isDownloadAllowed is true.
				boolean includeSdcard = NetworkState.isAvailable();
				boolean includeStreaming = NetworkState.isDownloadAllowed();
				if(activity.audioService != null) {
					boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty placeholder stands in for the
					// current item, so the comparison below is against that placeholder.
					AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for(int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded whose file cannot be confirmed loses
								// the flag; when the existence check is skipped fileFound stays
								// false, so the flag is cleared as well.
								if(cacheItem.downloaded) {
									boolean fileFound = false;
									if(includeSdcard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cacheFilePath = activity.audioCacheService.
											getCachePath(cacheItem.fileName);
										File cacheFile = new File(cacheFilePath);
										fileFound = cacheFile.exists();
									}
									if(!fileFound) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else {
									// A DOWNLOADED state without the flag is resolved either way:
									// a found file restores the flag, a missing one resets the
									// state to NONE, and both count as a change.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = false;
										if(includeSdcard && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cacheFilePath = activity.audioCacheService.
												getCachePath(cacheItem.fileName);
											File cacheFile = new File(cacheFilePath);
											fileFound = cacheFile.exists();
										}
										if(fileFound) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.updateStatus(uri,
												CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if(includeStreaming && state == CacheItem.CacheState.QUEUED) {
									// Start a queued download
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if(state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
									if(!isSameList || !isCurrentItem) {
										activity.audioCacheService.updateStatus(uri,
											CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current row gets its live state: STREAMING or PLAYING while
							// playing, PAUSED while paused; any other state leaves the record as
							// it is.
							if(isSameList && isCurrentItem) {
								CacheItem.CacheState state = null;
								if(activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.updateStatus(uri, state);
									modified = true;
								} else if(activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.updateStatus(uri, state);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are touched.
					int len = activity.playlist.size();
					for(int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									boolean fileFound = false;
									if(includeSdcard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cacheFilePath = activity.audioCacheService.
											getCachePath(cacheItem.fileName);
										File cacheFile = new File(cacheFilePath);
										fileFound = cacheFile.exists();
									}
									if(!fileFound) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = false;
										if(includeSdcard && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cacheFilePath = activity.audioCacheService.
												getCachePath(cacheItem.fileName);
											File cacheFile = new File(cacheFilePath);
											fileFound = cacheFile.exists();
										}
										if(fileFound) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.updateStatus(uri,
												CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}
		@Override
		protected void onPostExecute(Object result)
		{
			// The adapter is redrawn only when the task ran to completion and changed something.
			if(!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll row
	 * saved by saveListPosition, then starts any pending auto play. Auto play runs only when the
	 * service is stopped, or paused on a different list, so it does not interrupt the user's
	 * current playback.
	 */
	private void refreshList()
	{
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio555078);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's private file, separate from the named file returned by
		// getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when playback was not started, so it is tried
				// once only.
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			} else {
				// With nothing pending there is no flag to reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named file holding the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. The fallback to
	 * the playlist or the service applies only when no preferences object is returned; valueOf
	 * throws if the stored text is not an enum name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode rm = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
			"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if(rm == null) {
			rm = playlist != null ? playlist.repeatMode :
				(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return rm;
	}

	/**
	 * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL and reading the PLAYLIST_MODE
	 * key written by setShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode sm = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
			"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if(sm == null) {
			sm = playlist != null ? playlist.shuffleMode :
				(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return sm;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio555078_activity_title);
	}

	/**
	 * Class names come from the activity_000_classes string array.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		// The decision is delegated to the shared static gate with the "none" key.
		return adGate.isEnabled(this, "none");
	}

	/**
	 * -1 means no color: otherwise the primary color paints the controls bar, while the second
	 * argument feeds applyThemeColors, where it becomes this.primaryColor used for the icons and
	 * texts.
	 */
	@Override
	protected final void applyColors(int primaryColor, int secondaryColor)
	{
		if(primaryColor != -1) {
			this.barColor = primaryColor;
			LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsBar != null) {
				controlsBar.setBackgroundColor(this.barColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		// Besides the base reload, the content ad in contentAdLayout is loaded again.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the first fully visible row, turning -1 (no row fully visible) into 0, together with
	 * the playlist's player state and current index. Called from onPause and before a refresh so
	 * refreshList can scroll back.
	 */
	private void saveListPosition()
	{
		if(layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
		if(listPrefs != null) {
			SharedPreferences.Editor editor = listPrefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				if(playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True whenever the service holds the same list as the activity, whatever the playback state;
	 * receivers and controls use it to ignore another list's playback.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves the pending lookup item, the dialog texts and scroll offset, and the refresh and
	 * ringtone flow state; the keys must match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, and only while it is showing; otherwise
		// the stored field value is not refreshed.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		// Key names differ from field names: StartProgressWhenActionReady holds refreshSpinning
		// and NeedRefreshAction holds needsRefresh.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitleText);
		outState.putInt("PendingRingtoneType", pendingType);
		outState.putInt("PendingRingtoneTrack", pendingPosition);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that an instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * With the refresh item present, its action view becomes a progress view and no pending spin
	 * is kept; without it the request is remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
		boolean spin = false;
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			spin = true;
		}
		refreshSpinning = spin;
	}

	/**
	 * Restores the plain refresh item and clears any remembered spin request.
	 */
	private void stopRefreshSpin()
	{
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon; otherwise the item is
		// removed.
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spin requested earlier is
		// started now that the item exists.
		if(needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates the final menu set-up to the base class, passing the inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Items not handled here, plus both shuffle items, go on to super, so the base class also
		// sees shuffle changes.
		boolean processed = true;

		switch(menuItem.getItemId()) {
		case R.id.share:
			// Share text is taken first from the service's now-playing text (skipping the no-track
			// placeholder) plus the URI of a remote item, then from the playlist's current item,
			// and finally from the track label.
			String shareText = "";
			if(audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if(trackName != null && trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackName);
				}
				AudioItem item = audioService.getCurrentItem();
				if(item != null && item.isRemote()) {
					if(shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(shareText.length() == 0) {
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		// Repeat changes need a local playlist; without one the item falls through to super.
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent i = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.refresh:
			// Saves the scroll row before expanding, so refreshList can scroll back once the
			// expanded list arrives.
			saveListPosition();
			startPlaylistExpand();
			eventName();
			getString(R.string.Audio555078_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio555078");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		default:
			processed = false;
			break;
		}
		if(!processed) {
			if(super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * For expandable playlists, after the activity comes back the manager's status decides the
	 * action: EXPANDED re-expands and SAVED loads the file with a one-day age limit; other
	 * statuses start nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio555078_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000);
			}
		}
	}

	/**
	 * Checks the submenu items that match the persisted shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if(shuffleSubMenu != null) {
				Playlist.ShuffleMode sm = getShuffleMode();
				int subItem = sm == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(subItem);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if(repeatSubMenu != null) {
				int subItem = R.id.repeat_mode_off;
				Playlist.RepeatMode rm = getRepeatMode();
				switch(rm) {
				case ONE_TRACK:
					subItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItem = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatSubMenu.findItem(subItem);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up toolbar, controls and list, reads intent extras and saved state, then either loads
	 * the playlist through the manager or builds it directly from resources. The saved state is
	 * read before the playlist decision because restoring track info changes the load age limit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setupToolbar(R.string.Audio555078_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView is assumed present; it is dereferenced without a null check here and
		// later.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		boolean restoringTrackInfo = false;
		if(savedInstanceState != null)
		{
			// A pending lookup counts as restoring track info too, so the dialog can be rebuilt
			// before the playlist is reloaded.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitleText = savedInstanceState.getString("StatusText");
			if(trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingPosition = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded with a one-day limit, or 0 while
		// restoring track info; a plain list is built at once from the four resource arrays and
		// shown.
		if(!Audio555078_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio555078_track_types,
					R.array.Audio555078_track_files);
			if(playlistExpandable) {
				needsRefresh = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ?
					86400000L : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
				p.name = "Audio555078/playlist_997895_712412_555078";
				Playlist.PlaylistExpander loaded = p.fromResources(
					this,
					R.array.Audio555078_track_files,
					R.array.Audio555078_track_titles,
					R.array.Audio555078_track_descriptions,
					R.array.Audio555078_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so its result will come by broadcast; expandability is
			// recomputed only on a fresh start, because a restored bundle already holds it, and
			// the spinner is shown if expansion is running.
			if(savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio555078_track_types,
						R.array.Audio555078_track_files);
				needsRefresh = playlistExpandable;
			}
			if(Audio555078_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine the starting display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor from the argument or, for -1, from the toolbar theme's foreground;
	 * secondaryColor starts equal to it and is derived from the theme when one exists. If the
	 * color is -1 and no theme is found, the previous primaryColor is kept. Playback buttons and
	 * texts get the primary tint, the shuffle and repeat indicators the secondary one.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1) {
			// No color given, look for one in the toolbar theme
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Binds the audio and cache services once per start cycle, guarded by the bind flags,
	 * registers the three local receivers if they are not registered, and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent play = new Intent("com.mivorio.dev712412.app997895.audio.action.START",
				null, this, AudioService.class);
			// The service is started with player type 0 regardless of the playerType read above.
			play.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
			bindService(play, audioConnection, BIND_AUTO_CREATE);
			// The cache service is bound under the same guard, which is why onStop uses the audio
			// bind flag to decide whether to unbind it.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshControls();
	}

	/**
	 * The playlist is handed to the manager through its static setLastPlaylist before the SAVE
	 * intent is sent, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.action.SAVE",
			null, this, Audio555078_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555078_playlist.json");
		Audio555078_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * After the write-settings screen, retries the storage-permission step if access is now
	 * granted and both pending values are set; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == CACHE_PERMISSION_REQUEST) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingPosition != -1) {
					requestSoundPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row and playlist state each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stops the blink and makes the time view visible, since the timer may have left it hidden;
	 * nothing happens until the view has been looked up.
	 */
	private void hideTitleBlink()
	{
		if(blinkTimer != null) {
			if(timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers, drops cached views and stops
	 * the blink and the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio555078_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Captured before serviceBindRequested is cleared, because both services are bound
		// together under that flag in onStart; this way the cache connection is unbound even if
		// its callback never arrived.
		boolean cacheBindRequested = serviceBindRequested;
		if(serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared views are found again later: refreshControls re-finds the seek bar and
		// setTrackTitle the title view.
		trackTitleView = null;
		seekBar = null;
		hideTitleBlink();
		stopRefreshSpin();
	}

	/**
	 * Two states: when the service does not hold this playlist, the controls are disabled and
	 * reset to the no-track placeholder; otherwise the seek bar is enabled and sized to the
	 * duration, the title is filled when unset or showing the placeholder, and the one-second
	 * position updater is scheduled while playing.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}
		if(audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if(audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when the view is not cached, no title is set, or the
				// placeholder is shown, so a message already on screen is not overwritten.
				if(trackTitleView == null || trackTitleText == null ||
					trackTitleText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				String timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(timeText);
				if(audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is reinstalled on every refresh; drags seek the service only while it
			// holds this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
			});
			// The argument chooses whether isPlayingThisPlaylist is consulted: when the service is
			// not playing, the play button is forced visible.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onDestroy()
	{
		// The lookup task is cancelled before teardown so its callback does not post to a
		// destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if(v == null) {
			return;
		}
		int id = v.getId();
		// Play hands the local playlist to the service and resumes from the current index, or 0
		// without a playlist.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent play = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				startService(play);
				eventName();
				getString(R.string.Audio555078_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio555078");
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(pause);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stop);
			}
		} else if(id == R.id.prev) {
			// Previous and next go through the service when it holds this playlist; otherwise only
			// the local cursor moves and the list is redrawn, with no playback started.
			if(isPlayingThisPlaylist()) {
				Intent prev = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(prev);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(next);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
			Playlist.ShuffleMode sm = getShuffleMode();
			if(sm == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the track-info view
	 * is kept in trackInfoView for preparing and saving. Closing the info dialog by OK or cancel
	 * clears showingTrackInfo so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
							int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog creates it again and onPrepareDialog starts a new task.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog call. For track info, each section's heading, divider and text are
	 * shown only when its field is non-empty; for the progress dialog, the lookup for
	 * pendingInfoItem is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					// An empty or missing title is replaced by the track_has_no_title string.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final ScrollView scrollView =
					(ScrollView)trackInfoView.findViewById(R.id.scrollview);
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						if(scrollView != null) {
							// Restoring the scroll offset is posted so it runs after the new text
							// has been laid out; set earlier, the offset could exceed the content
							// height and be lost.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams use StreamInfoTask unless the URL equals lastBadHtml, in which case the
			// dialog opens at once with empty metadata. Bundled assets are opened as file
			// descriptors; any other item is read by RemoteTrackInfoTask. Each receiver reports
			// back through showTrackInfo.
			final AudioItem item = pendingInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						StreamTrackInfoReceiver l = new StreamTrackInfoReceiver(
							this, item);
						StreamInfoTask task = new StreamInfoTask(l);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					LocalTrackInfoReceiver l = new LocalTrackInfoReceiver(
						this, item);
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(l);
						infoTask = task;
						try {
							String uri = item.uri;
							// The asset path is the playlist folder plus the item path, for
							// example folder "F" and "a.mp3" give "F/a.mp3"; without a playlist
							// the default playlist name is used as the folder.
							String dir = playlist != null ? playlist.folder : "Audio555078/playlist_997895_712412_555078";
							if(dir != null && !"".equals(dir)) {
								uri = dir + '/' + uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch(final IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio555078.this, getString(R.string.error_no_track_info),
											Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(l);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, for example when the dialog is shown again without a request,
				// so it is closed with an error toast and the event is logged.
				if(uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio555078.this, getString(R.string.error_no_track_info),
								Toast.LENGTH_SHORT).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onItemClick(int itemIndex)
	{
		// Negative indexes, such as an unset position, are ignored.
		if(itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		eventName();
		getString(R.string.Audio555078_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555078");
	}

	/**
	 * The group id encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. The ringtone entry needs telephony, download entries
	 * need a cacheable item that is not a live stream, and pause and stop appear only for the
	 * current row of the list the service holds.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if(playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(canSetRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(canSetNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(canSetAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
		if(audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	}

	/**
	 * The position comes from the item id set in onCreateItemContextMenu; -1 is left to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch(item.getGroupId())
		{
		// For each sound type, write-settings access is checked before storage permission; without
		// it the settings screen flow runs first.
		case 1: // Ringtone
			if(canSetRingtone) {
				if(canWriteSettings()) {
					requestSoundPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2: // Notification sound
			if(canSetNotification) {
				if(canWriteSettings()) {
					requestSoundPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3: // Alarm sound
			if(canSetAlarm) {
				if(canWriteSettings()) {
					requestSoundPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4: // Share
			if(canShare) {
				String info = "";
				AudioItem audioItem = null;
				if(playlist != null) {
					audioItem = playlist.getItem(position);
					if(audioItem != null) {
						info = buildNowPlayingText(audioItem);
						// When no text can be built from the item, the generic track label is used
						// instead.
						if(info.length() == 0) {
							info = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, info);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog picks up pendingInfoItem
		// and starts the lookup.
		case 6: { // Track info
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						pendingInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		// Builds a PendingIntent that later starts AudioService playing this row, carrying the
		// playlist id, the manager's action prefix, the title and a second PendingIntent that
		// reloads the playlist file. Each PendingIntent takes a fresh request code from
		// RequestCodes.next, so they do not replace one another. The cache service gets it
		// directly when bound, otherwise through a DOWNLOAD intent with AUTOPLAY set.
		case 11: // Download and play
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int id = RequestCodes.next();
					Playlist p = playlist;
					String title = audioItem.title;
					Intent playItem = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
						null, this, AudioService.class);
					playItem.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
					playItem.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
					if(p != null) {
						playItem.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", p.id);
					}
					playItem.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
						Audio555078_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playItem.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio555078_PlaylistManager.createLoadIntent(
						this, "Audio555078_playlist.json");
					playItem.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, id, playItem, 0);
					if(pendingIntent != null) {
						if(audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent download = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(download);
						}
						eventName();
						getString(R.string.Audio555078_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio555078");
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
						return true;
					}
				}
			}
			break;
		// Starts a plain download, directly when the cache service is bound or by intent with
		// AUTOPLAY false.
		case 12: // Download
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent download = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
						download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
						startService(download);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing is sent.
		case 13: // Cancel download
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Play and Play from here both start the chosen row.
		case 14: // Play
		case 15:
			playTrack(position);
			eventName();
			getString(R.string.Audio555078_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio555078");
			return true;
		// Pause applies only to the current row of the list the service holds; other rows break
		// out and still return true.
		case 16: // Pause
			boolean doIt = false;
			if(audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				doIt = true;
			}
			if(doIt) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17: // Stop
			doIt = false;
			if(audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				doIt = true;
			}
			if(doIt) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		// On the current row this seeks to 0 and resets the stored progress; on other rows only
		// the stored progress is reset, which needs the bound cache service. The list is then
		// redrawn.
		case 18: // Rewind
			doIt = false;
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if(audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
					}
					doIt = true;
				} else if(audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					doIt = true;
				}
				if(doIt) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletes the cached copy, directly when the cache service is bound or through a DELETE
		// intent.
		case 19: // Remove from cache
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent download = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
						startService(download);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Codes 1 to 3 are the sound types sent by requestSoundPermission; on a grant the stored row
	 * is set as that sound. The pending values are cleared after every result, including ones
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch(requestCode) {
			case 1:
			case 2:
			case 3:
				if(grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch(requestCode) {
					case 1:
						setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
						break;
					case 2:
						setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case 3:
						setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
						break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Gives the service the freshly loaded list while keeping its place. Callers assign the field
	 * first, so matches compares against the new list. When they do not match but are the same
	 * list, the service's index is kept if its row still holds the service's current item,
	 * otherwise that item is searched for by object, then by URI. A different list in the service
	 * leaves it untouched.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist)
	{
		if(audioService == null || updatedPlaylist == null) {
			return;
		}
		Playlist ap = audioService.getPlaylist();
		if(ap != null) {
			Playlist.prepare();
			if(!ap.matches(playlist)) {
				if(!ap.isSameAs(updatedPlaylist)) {
					return;
				}
				int apPos = ap.getCurrentIndex();
				// Example: the service sits at index 3 but that row no longer holds its current
				// item; if the item is found at index 5 in the new list, index 5 becomes current
				// there.
				if(apPos == -1 || !AudioItem.areSame(ap.getItem(apPos), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if(item != null) {
						apPos = updatedPlaylist.indexOf(item);
						if(apPos == -1) {
							apPos = updatedPlaylist.indexOfUri(item.uri);
						}
					} else {
						apPos = -1;
					}
				}
				if(updatedPlaylist.isValidIndex(apPos)) {
					updatedPlaylist.setCurrentIndex(apPos);
				}
			}
			// The new list takes the service's playback state before being handed over.
			updatedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(updatedPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes map onto
	 * buttons, title, time and blink, then the list is redrawn; other actions update the position,
	 * the title or show an error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch(playbackState) {
				// Preparing shows the new title and resets the time to zero.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					hideTitleBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets position and time, and blanks the title unless the placeholder is
				// already shown.
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					hideTitleBlink();
					if(trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing refreshes all controls, which also restarts the one-second position
					// updater.
					refreshControls();
					updatePlayPauseButtons(true);
					hideTitleBlink();
					break;
				// Paused shows the play button and starts blinking the time display.
				case Paused:
					updatePlayPauseButtons(false);
					if(blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setCurrentTimeText(timeText);
				}
			} else if("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder; while stopped, a non-placeholder
				// title is replaced by an empty string instead.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
				// Error messages from the service are shown in the title line.
				String message = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's list from getLastPlaylist, reapply the persisted
	 * modes, sync the service and redraw list and icons. LOADED also saves the list, refreshes the
	 * controls and restarts the blink if paused; NOT_LOADED falls back to expanding; EXPANDED and
	 * ERROR_EXPANDING stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the same list as the old local one, false when no service is bound.
				boolean isSameList =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist updatedPlaylist = Audio555078_PlaylistManager.getLastPlaylist();
				if(updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back at once through savePlaylist.
					savePlaylist();
					if(isSameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshControls();
					if(audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameList = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist updatedPlaylist = Audio555078_PlaylistManager.getLastPlaylist();
				if(updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(isSameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpin();
			} else if("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev712412.app997895.Audio555078.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch(state) {
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
