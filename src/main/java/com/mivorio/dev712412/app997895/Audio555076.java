/*
 * Runs a playlist screen: a RecyclerView of audio tracks with play, pause, previous, next,
 * shuffle, repeat and a seek bar, plus per-track context actions for track info, downloads and
 * setting a sound. Playback lives in AudioService and downloads in AudioCacheService, both bound
 * in onStart and unbound in onStop; their state comes back as local broadcasts handled by the
 * inner receivers. Loading, expanding and saving the playlist go to Audio555076_PlaylistManager by
 * intent, and its broadcasts replace the local playlist and resync the service. Shuffle and repeat
 * modes persist in SharedPreferences and are reapplied to each new playlist.
 */
package com.mivorio.dev712412.app997895;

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

import com.mivorio.dev712412.app997895.Playlist.AdvanceReason;
import com.mivorio.dev712412.app997895.Playlist.PlaylistSource;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Takes clicks from the control buttons through onClick, and row taps and context menu creation
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio555076
		extends MivorioActivity
		implements View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener
{
	/**
	 * Static, so one gate is shared by every instance of the activity; isAdEnabled asks it on each
	 * call.
	 */
	private static AdGate gatekeeper = new AdGate();
	private int backgroundColor;
	private boolean playlistExpandable;
	private static boolean firstRun = true;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by audioConnection.onServiceConnected and cleared in onDestroy. Most methods check
	 * it for null because the bind started in onStart completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * serviceConnected turns true in the connection callback; serviceBinding is true from
	 * bindService until onStop and stops a second onStart from binding again.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection; onStop reads it together with the audio bind flag to decide whether
	 * to unbind the cache service.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and the service consumes it and
	 * resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the same paths that consume autoPlayTrack start track 0 instead and then clear
	 * the flag.
	 */
	private boolean needsReload;

	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the saved state and is
	 * compared with the no_track string to decide whether the service's now-playing text should
	 * overwrite it.
	 */
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it. When
	 * restored as true in onCreate it forces a playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;
	private boolean retainedInstance;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The trackInfo text fields feed the track info dialog. They are filled from stream metadata
	 * or file metadata, saved in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured on save and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; null means no
	 * lookup is pending. It is parcelled on save so that when the managed dialog is recreated,
	 * onPrepareDialog finds it and starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info lookup failed. isNewBadHtml compares against it, so a
	 * second request for the same stream skips the query and shows empty metadata. It is written
	 * in the lookup's error callback and kept across recreation.
	 */
	volatile String lastBadHtml;
	int themeIndex = -1;

	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, the same as the context menu group ids) and
	 * playlist position waiting on the write-settings screen or the storage permission prompt.
	 * Both are -1 when nothing is pending and return to -1 after every outcome, granted or not.
	 */
	private int pendingSetType = -1;
	private int pendingItemIndex = -1;


	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Background reconciliation of cache records; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private PendingWork pendingCacheTask;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is kept and only its text replaced, so successive shuffle and repeat messages
	 * reuse a single toast object.
	 */
	private Toast toast = null;

	/**
	 * Starting colour only; applyControlColors, called at the end of onCreate, replaces it.
	 * accentColor paints the main controls and active indicators, tintColor the inactive shuffle
	 * and repeat icons.
	 */
	private int accentColor = -536870913;
	private int tintColor = accentColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled = true;

	@Override
	protected final boolean isAdEnabled()
	{
		return gatekeeper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A titleColor of -1 leaves the controller background unchanged; iconColor goes to
	 * applyControlColors, where -1 means take the colours from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int titleColor, int iconColor)
	{
		if (titleColor != -1)
		{
			backgroundColor = titleColor;
			LinearLayout controllerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controllerLayout != null) controllerLayout.setBackgroundColor(backgroundColor);
		}
		applyControlColors(iconColor);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio555076_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		// After the base class reloads its ads, the content ad in contentAdLayout is loaded again.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettings uses to open the system write-settings
		// screen. The result code is not consulted because canWriteSettings asks the system
		// directly. When access was granted and a sound request is pending, the flow moves on to
		// the storage permission step; otherwise the pending request is dropped.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingSetType != -1 && pendingItemIndex != -1)
				{
					checkStoragePermission(pendingSetType, pendingItemIndex);
				}
			}
			else
			{
				pendingSetType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		// The base class still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		Playlist currentPlaylist;
		int id = view.getId();
		// Play hands the activity's playlist to the service before sending the play action, so the
		// service plays this list even if it held another; the index falls back to 0 when there is
		// no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getString(R.string.Audio555076_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio555076");
			}
			return;
		}
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return;
		}
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		}
		if (id == R.id.prev)
		{
			// When this activity's playlist is the one in the service, previous and next go
			// through the service. Otherwise only the local selection moves and the list is
			// redrawn; nothing starts playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else
			{
				currentPlaylist = playlist;
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				currentPlaylist = playlist;
				if (currentPlaylist != null)
				{
					currentPlaylist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		ShuffleMode mode;
		// Any mode other than SEQUENTIAL turns shuffle off, so the button works as a two-way
		// toggle.
		if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if(id == R.id.indicator_repeat)
		{
			RepeatMode currentMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch(currentMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Named preferences file in private mode (0) holding REPEAT_MODE and PLAYLIST_MODE. It is
	 * separate from the activity's own getPreferences file, which saveListPosition and refreshList
	 * use for scroll and track position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", 0);
	}

	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null)
		{
			// Because OFF is supplied as the default, the result comes from preferences whenever
			// getPrefs returns a file; the playlist and service fallbacks apply only when it
			// returns null. A stored string that is not a RepeatMode name makes valueOf throw
			// IllegalArgumentException.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode != null) return mode;
		if (playlist != null)
		{
			return playlist.repeatMode;
		}
		if (audioService != null)
		{
			return audioService.getRepeatMode();
		}
		return RepeatMode.OFF;
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if(repeatIndicator == null) return;

		int tint;
		// OFF draws the plain repeat icon in tintColor; ONE_TRACK draws the repeat-one icon and
		// ALL_TRACKS the plain icon, both in accentColor. The SRC_IN filter after the switch sets
		// the final colour for these three modes.
		switch(mode)
		{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = tintColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = accentColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = accentColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The service and local playlist get the mode first so the next track decision uses it,
		// then the icon changes, then the name is stored under REPEAT_MODE with a synchronous
		// commit. A null or empty message, as the options menu passes, shows no toast.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		boolean commit = false;
		SharedPreferences.Editor edit = null;
		if (prefs != null)
		{
			edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				commit = true;
			}
		}
		if (commit) edit.commit();

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;
		if (prefs != null)
		{
			// Same lookup order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
			// the default; a stored name outside ShuffleMode makes valueOf throw.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode != null) return mode;
		if (playlist != null)
		{
			return playlist.shuffleMode;
		}
		if (audioService != null)
		{
			return audioService.getShuffleMode();
		}
		return ShuffleMode.SEQUENTIAL;
	}

	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int tint;
			// SHUFFLE keeps the current drawable and only tints it with accentColor; SEQUENTIAL
			// resets the drawable and uses tintColor.
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = tintColor;
					break;
				case SHUFFLE:
					tint = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	private void setShuffleMode(ShuffleMode mode, String message)
	{
		Playlist list;
		// Applies the mode to both the local playlist and the service's playlist, which may be
		// different objects. The local list is shuffled whenever SHUFFLE is chosen; the service
		// list only when hasSameOrder reports it differs from the local list, or when there is no
		// local list. Turning shuffle off only changes the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		list = null;
		if (audioService != null)
		{
			list = audioService.getPlaylist();
		}
		if (list != null)
		{
			list.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				boolean needsShuffle = true;
				if (playlist != null)
				{
					needsShuffle = !list.hasSameOrder(playlist);
				}
				if (needsShuffle)
					list.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		boolean commit = false;
		SharedPreferences.Editor edit = null;
		if (prefs != null)
		{
			edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				commit = true;
			}
		}
		if (commit) edit.commit();

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void loadPlaylist(long expiresMilliSecs)
	{
		// Asks the playlist manager service to read Audio555076_playlist.json with the given max
		// age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
		// second makes PlaylistManagerReceiver expand the playlist from resources.
		Intent loadIntent = new Intent("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.action.LOAD", null, this, Audio555076_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555076_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMilliSecs);
		startService(loadIntent);
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True only when the service is bound, a local playlist exists and isSameAs matches it
		// with the service's playlist. Most playback UI updates and the whole service receiver are
		// gated on it.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	// Fills the track info fields shown in the track info dialog from a stream's metadata
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;
		// The comparison with StreamMetadata.empty() is by reference, so only that shared empty
		// instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes below the item title after two line separators, e.g.
			// "Station" and "Song" give "Station", a blank line, then "Song".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Five lines: online or offline from a nonzero status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Can be called from a lookup callback, so the dialog work is posted to the main-thread
		// handler. The progress dialog (id 3) is removed before the info dialog (id 2) opens, and
		// the scroll offset returns to the top for the new content.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean loadMetadata = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setupToolbar(R.string.Audio555076_activity_title);
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			// The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
			// leaves the inflated root's own id in place.
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(-1);
			if (musicControlStub.inflate() == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// The lookups fill fields only when empty, so updatePlayPauseButtons can reuse the same
		// references later.
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Restores the dialog, title and pending-sound state written by onSaveInstanceState. A
		// parcelled pendingItem means a lookup was interrupted, which later forces a fresh
		// playlist load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				loadMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingSetType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsReload = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// with the refresh action enabled, while a fixed playlist is built straight from the
		// resource arrays and shown at once. When the manager is already loading or expanding, its
		// broadcast will deliver the playlist, so this only sets the refresh action on a fresh
		// start and shows the spinner during an expansion.
		if(!Audio555076_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio555076_track_types, R.array.Audio555076_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 is used while the track info dialog or a pending lookup is being
				// restored; otherwise 86400000 ms.
				long expiresMS = (showingTrackInfo || loadMetadata) ? 0 : 86400000;  //  expires in 24 hours (24 * 60 * 60 * 1000)
				loadPlaylist(expiresMS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same name is used in expandPlaylist and as the asset folder fallback in
				// onPrepareDialog.
				String listKey = "Audio555076/playlist_997895_712412_555076";
				expander.name = listKey;
				expander = expander.fromResources(this, R.array.Audio555076_track_files, R.array.Audio555076_track_titles, R.array.Audio555076_track_descriptions, R.array.Audio555076_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio555076_track_types, R.array.Audio555076_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio555076_PlaylistManager.isExpanding(this))
			{
				startRefreshIndicator();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 makes applyControlColors take its colours from the toolbar theme.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 3 is the indeterminate progress dialog shown while track info loads,
		// id 2 the track info dialog itself; other ids go to the base class.
		switch (id)
		{
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and clears the pending
						// item; with no task running, the cancel only dismisses the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs each time a managed dialog is shown. For id 2 each artist, album, year, stream and
		// description section is shown only when its text is non-empty and hidden otherwise. For
		// id 3 it starts the lookup that later replaces this dialog.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track_has_no_title string.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
					if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
					if (shoutCastText != null)
					{
						shoutCastText.setText(trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
					if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
					if (shoutCastText != null) shoutCastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll waits until the dialog has laid out the new text;
							// before layout the content height is unknown and scrollTo could not
							// reach the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			if (pendingItem == null)
			{
				// The removal is posted rather than done here so it runs after showDialog has
				// finished showing the dialog.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// Live streams query stream info unless this URI is the one that failed last time; the
			// failed URI, or a null one, goes straight to the info dialog with empty metadata.
			if(pendingItem.type.isLiveStream())
			{
				if(isNewBadHtml(pendingItem.uri))
				{
					final AudioItem item = pendingItem;
					pendingItem = item;
					StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
					{
						public void onResult(StreamMetadata metadata)
						{
							trackInfoTask = null;
							pendingItem = null;
							showTrackInfo(item, metadata);
						}

						public void onError(String url, int code)
						{
							// Records the failing URI so a repeat request skips the query, then on
							// the main thread removes the progress dialog and names the track in
							// the error toast.
							trackInfoTask = null;
							pendingItem = null;
							lastBadHtml = item.uri;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio555076.this, getString(R.string.error_could_not_get_stream_info, new Object[]{item.title}), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{pendingItem.uri});
					return;
				}
				showTrackInfo(pendingItem, StreamMetadata.empty());
				return;
			}
			final AudioItem item = pendingItem;
			pendingItem = item;
			// Files and remote tracks: null metadata is turned into a failure, otherwise the
			// dialog fields are filled, using the item's own title when the file has none.
			MetadataCallback callback = new MetadataCallback()
			{
				public void onMetadata(TrackMetadata metadata)
				{
					if (metadata == null)
					{
						onTaskFailed(item);
					}
					else
					{
						onTaskComplete(item, metadata.title, metadata.album, metadata.artist, metadata.year);
					}
				}

				public void onTaskComplete(AudioItem audioItem, String title, String album, String artist, String year)
				{
					trackInfoTask = null;
					pendingItem = null;
					trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}

				public void onTaskFailed(AudioItem audioItem)
				{
					trackInfoTask = null;
					pendingItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio555076.this, getString(R.string.error_could_not_get_audio_file_info, new Object[]{item.title}), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			};
			// Asset tracks are opened from the app's assets, the name prefixed with the playlist
			// folder or the default folder when there is no playlist, e.g. uri "a.mp3" becomes
			// "<folder>/a.mp3". openFd throws IOException when the asset is missing or cannot be
			// opened as a descriptor, which is reported like any other failure.
			if(item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				trackInfoTask = assetTask;
				try
				{
					String assetName = item.uri;
					String folder = playlist != null ? playlist.folder : "Audio555076/playlist_997895_712412_555076";
					if(folder != null && !"".equals(folder))
					{
						assetName = folder + "/" + assetName;
					}
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					this.pendingItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio555076.this, getString(R.string.error_could_not_get_audio_file_info, new Object[]{item.title}), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			else
			{
				// Anything else is read as a remote URI by RemoteTrackInfoTask.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri});
			}
		}
	}

	private boolean isNewBadHtml(String html)
	{
		// True for a non-null URI that differs from lastBadHtml; null gives false, so a stream
		// without a URI is never queried.
		if(html != null)
		{
			return !html.equals(lastBadHtml);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item, when enabled, is placed in the action bar (2 is SHOW_AS_ACTION_ALWAYS)
		// with its icon. The refresh item is kept only when needRefreshAction is set, and a
		// spinner requested before the menu existed starts here.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(2);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup so its callback does not act on a destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves OK and Cancel; it tells them apart by the which value, -1
		// for positive and -2 for negative.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void checkStoragePermission(int setType, int itemIndex)
	{
		// Second step of setting a sound, after write-settings access. The request is stored first
		// so the permission callbacks can finish it. A check result other than 0
		// (PERMISSION_GRANTED) means storage writing is not yet allowed, and setType doubles as
		// the permission request code that onRequestPermissionsResult maps back to a sound type.
		pendingSetType = setType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When the system asks for an explanation, a confirm dialog comes before the request;
			// Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case -1:
								ActivityCompat.requestPermissions(Audio555076.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSetType);
								return;
							case -2:
							default:
								pendingSetType = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSetType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setType);
			return;
		}
		// Maps the context menu codes to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
		// TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
		switch (setType)
		{
			case 1:
				setAsSound(itemIndex, 1);
				break;
			case 2:
				setAsSound(itemIndex, 2);
				break;
			case 3:
				setAsSound(itemIndex, 4);
				break;
			default:
				break;
		}
		pendingSetType = -1;
		pendingItemIndex = -1;
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens unless the service is bound and a new list was given; if the service
		// holds no playlist the new one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				// When the service list does not match the current local playlist, the new list is
				// handed over only if isSameAs says it is the same list as the service's;
				// otherwise the method returns and the service keeps its own.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// The service list's own index is used only while it still points at the item
					// the service is playing; otherwise that item is searched in the new list by
					// object, then by URI. E.g. if the playing track sits at position 5 of the new
					// list, 5 becomes current; an index isValidIndex rejects leaves the selection
					// as it was.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so rows show the right playing or paused
				// marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position;
		// onContextItemSelected reads both back. Download entries appear only for cacheable items
		// that are not live streams, pause and stop only on the current row of the playlist the
		// service is playing.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a device with telephony, as hasPhone reports.
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
        // The repeat entries act only when a playlist is loaded. The shuffle entries change the
        // mode but leave handled false, so the item also reaches the base class.
        if(id == R.id.repeat_mode_all)
        {
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if(id == R.id.repeat_mode_single)
        {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
		else if(id == R.id.repeat_mode_off)
		{
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if(id == R.id.shuffle_mode_off)
		{
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return true;
		}
		else
		{
			if(id == R.id.refresh)
			{
				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio555076_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio555076");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
			}
			else if(id == R.id.goto_current_track)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			else if(id == R.id.share)
			{
				// Share text is the service's now-playing text plus the URI of a remote current
				// item; failing that, describeItem on the local current track; if both are empty,
				// a listening_to message with a label from TrackLabels.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, new Object[] {title});
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, themeIndex)}) : text;
				Intent messageIntent = new Intent("android.intent.action.SEND");
				messageIntent.setType("text/plain");
				messageIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(messageIntent);
				handled = true;
			}
		}

		if(handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; OFF or any other repeat mode checks repeat_mode_off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll and track position each time the activity leaves the foreground.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type passed by checkStoragePermission. grantResults[0]
		// equal to 0 means granted; an empty array, seen when the request is interrupted, counts
		// as denied. The pending request is cleared on every path, including codes handled by the
		// base class.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart()
	{
		super.onRestart();
		// On return from the background an expandable playlist is refreshed: an EXPANDED status
		// triggers a new expansion, SAVED a reload from file with a 24 hour max age; other
		// statuses do nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio555076_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long expiresMS = 86400000;
				loadPlaylist(expiresMS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept through a configuration change; onPause resets the
		// flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRingtoneType", pendingSetType);
		outState.putInt("PendingRingtoneTrack", pendingItemIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, once per start, with serviceBinding stopping a second
		// onStart before the connection from binding again.
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when null, and onStop unregisters and nulls it, so each
		// start registers one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter soundFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
			soundFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
			soundFilter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, soundFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter plFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, plFilter);
			}
		}

		// The service is usually not connected yet here, so the controls show the idle state;
		// onServiceConnected refreshes them with live data.
		refreshPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio555076_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Copied before the flags are reset because the cache service was bound in the same
		// onStart call as the audio service, so a pending audio bind also means a pending cache
		// bind.
		boolean cacheBinding = serviceBinding;
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these views stops progressUpdater, which returns when seekBar is null, and
		// makes the next lookups fetch fresh views.
		trackTitleView = null;
		seekBar = null;
		resetTrackInfoBlink();
		stopRefreshIndicator();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void startRefreshIndicator()
	{
		boolean startProgressLater;
		// Shows the spinner in the refresh action when the menu item exists; otherwise records the
		// request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressLater = false;
		}
		else
		{
			startProgressLater = true;
		}
		startProgressWhenReady = startProgressLater;
	}

	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist()
	{
		Intent listIntent = new Intent("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555076_PlaylistManager.class);
		// Builds a playlist with the same name, modes and owner but no resource arrays, registers
		// it as the manager's current playlist, and asks the manager to fill it from the four
		// arrays and save it to Audio555076_playlist.json. Completion arrives as
		// PLAYLIST_EXPANDED, which stops the spinner started here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String listKey = "Audio555076/playlist_997895_712412_555076";
		expander.name = listKey;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist currentPlaylist = expander.build();
		Audio555076_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555076_track_files);
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555076_track_titles);
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555076_track_descriptions);
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555076_track_types);
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555076_playlist.json");
		listIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(listIntent);
		startRefreshIndicator();
	}

	/**
	 * The description is the title with any of artist, album and year in parentheses, followed by
	 * the URL when the item shows it. For example, "Song", "A" and "B" give "Song (A, B)". A
	 * non-empty description is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String trackDesc = "";
		if (item != null)
		{
			String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                trackDesc = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Only the non-empty parts are joined with ", ", e.g. no artist, album "B" and
                    // year "1999" give "Song (B, 1999)".
                    trackDesc = trackDesc + " (";
                    if (hasArtist)
                    {
                        trackDesc = trackDesc + artist;
                        if (hasAlbum)
                        {
                            trackDesc = trackDesc + ", " + album;
                        }
                        if (hasYear)
                        {
                            trackDesc = trackDesc + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackDesc = trackDesc + album;
                        if (hasYear)
                        {
                            trackDesc = trackDesc + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackDesc = trackDesc + year;
                    }
                    trackDesc = trackDesc + ")";
                }
                // Remote items append their URI after a space.
                if (item.isRemote())
                {
                    if (trackDesc.length() > 0)
                    {
                        trackDesc = trackDesc + " ";
                    }
                    trackDesc = trackDesc + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // With no title the bare URI is used without parentheses; an item with neither
                // gives an empty string, returned unwrapped.
                trackDesc = item.uri;
            }
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : trackDesc;
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.action.SAVE", null, this, Audio555076_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555076_playlist.json");
		// The playlist is registered with the manager before the intent is sent, since the intent
		// carries only the file name.
		Audio555076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshPlaybackState()
	{
		// Rebuilds the seek bar, times, title and buttons from the service. They show live data
		// only when this activity's playlist is the one in the service; otherwise everything
		// resets to 0:00 and the no_track title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar max is the track duration and its progress the position, both
					// from the service; -1 for either shows "0:00".
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when the title view has not
					// been looked up, no title is stored, or it still reads no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String curTimeStr;
					if (position != -1)
					{
						seekBar.setProgress(position);
						curTimeStr = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						curTimeStr = "0:00";
					}
					setCurrentTimeText(curTimeStr);
					int duration = audioService.getDuration();
					String durTimeStr;
					if (duration != -1)
					{
						durTimeStr = TimeFormatter.format(duration);
					}
					else
					{
						durTimeStr = "0:00";
					}
					setTotalTimeText(durTimeStr);
					if (audioService.isPlaying())
					{
						// While playing, progressUpdater runs after one second and then re-posts
						// itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is in the service;
						// the time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTrackInfoBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Shows one of the two buttons and hides the other; pause appears only when the service
		// reports playing and the playlist is this activity's.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible (-1), in the
			// activity's own preferences along with the playlist's player state and current track.
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1)
			{
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", scrollPosition);
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
		// stored row.
		if(adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555076));
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if(adapter!= null)
			{
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int resumePosition = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(resumePosition);
		}

		if(playlist != null && audioService != null)
		{
			boolean isSamePlaylist = true;
			// A pending start plays only when the service is stopped, or paused on a different
			// playlist; e.g. autoPlayTrack 3 with the service paused on this same list leaves
			// playback alone, yet the request is still cleared.
			if (autoPlayTrack >= 0)
			{
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsReload = false;
			}
			else if (needsReload)
			{
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
				needsReload = false;
			}
		}
	}

	private void resetTrackInfoBlink()
	{
		// Stops blinking and leaves the current time visible, once the time view has been looked
		// up.
		if(blinkTimer != null)
		{
			if(currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void playTrack(int position)
	{
		// Selects the position in the playlist and, if the adapter returns an item there, hands
		// the playlist to the service and sends the play action.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the title view makes refreshPlaybackState treat the title as unset and
				// replace it with the new now-playing text.
				trackTitleView = null;
				// When the service is not connected it binds again with the play intent, and the
				// connection callback refreshes the UI.
				if (!serviceConnected)
				{
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackState();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) return;

		playTrack(position);
		getEventName();
		getString(R.string.Audio555076_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555076");

	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		// The view is looked up once and cached; the text is stored so it can be saved and
		// compared later.
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null) totalTimeView =(TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) totalTimeView.setText(time);
	}

	private void applyControlColors(int color)
	{
		// With -1 the accent comes from the toolbar theme's foreground colour; if the theme
		// attribute is missing, the previous accent stays.
		if(color == -1)
		{
			int backgroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(backgroundAttr != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, backgroundAttr);
				accentColor = ThemeUtils.getForegroundColor(toolbarContext);
			}
		}
		else
		{
			accentColor = color;
		}

		// The tint is a secondary colour derived from the accent in the toolbar theme, or the
		// accent itself without that theme. The accent goes on the play, pause, previous and next
		// buttons and the texts, the tint on the shuffle and repeat icons until their update
		// methods recolour an active mode.
		tintColor = accentColor;

		int backgroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(backgroundAttr != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, backgroundAttr);
			tintColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);

		if(icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if(pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null) title.setTextColor(accentColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) currentTime.setTextColor(accentColor);

		ImageView indicator = (ImageView) findViewById(R.id.prev);
		if(indicator != null) indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView) findViewById(R.id.next);
		if(indicator != null) indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(indicator != null) indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null) indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView time = (TextView) findViewById(R.id.time_total);
		if(time != null) time.setTextColor(accentColor);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu and the group id selects
		// the action. Sound entries first ensure write-settings access, then storage permission.
		// Most branches return true even when nothing could be done, so the selection counts as
		// handled.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId())
		{
		case 1:
			if (ringtoneEnabled)
			{
				if(canWriteSettings())
				{
					checkStoragePermission(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if(!canWriteSettings())
				{
					requestWriteSettings(2, position);
				}
				else
				{
					checkStoragePermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if(canWriteSettings())
				{
					checkStoragePermission(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
				return true;
			}
			break;
		case 4:
			if ( shareContextEnabled)
			{
				String trackDesc;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						trackDesc = describeItem(audioItem);
						if (trackDesc.length() == 0)
						{
							trackDesc = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, themeIndex)});
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", trackDesc);
					}
					else
					{
						intent = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					intent = null;
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			// Sets the pending item and shows the progress dialog; onPrepareDialog for id 3 then
			// starts the lookup.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		case 11:
			// Download then play: a pending play intent for AudioService carries the position,
			// playlist id, manager prefix, title and a pending intent that reloads
			// Audio555076_playlist.json, so the service can play once the download ends. Each
			// pending intent takes its own code from RequestCodes.next().
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555076_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
					}
					Intent loadIntent = Audio555076_PlaylistManager.createLoadIntent(this, "Audio555076_playlist.json");
					playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// Uses the bound cache service when available; otherwise sends the same
					// request as a DOWNLOAD intent with AUTOPLAY set.
					if (cacheService != null)
					{
						cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getString(R.string.Audio555076_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio555076");
					return true;
				}
			}
			return true;
		case 12:
			// Plain download through the bound cache service, or a DOWNLOAD intent with AUTOPLAY
			// false; non-cacheable items and live streams are skipped.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getString(R.string.Audio555076_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio555076");
			return true;
		case 16:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		case 18:
			// Rewind seeks the current track of the playing list to 0 and resets its cached
			// progress; for any other row it only resets the cached progress, and only when the
			// cache service is bound. The list is redrawn only if something changed.
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.updateProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void setAsSound(int position, int soundType)
	{
		AudioItem item;
		Intent intent;
		// Requires external storage in the "mounted" state, a valid position and an item that is
		// not a live stream; a ringtone (type 1) also needs a phone. Each failure shows its own
		// toast. The item, playlist folder and RingtoneManager type go to SetRingtoneService.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasPhone() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType)
	{
		// Callers pass only 1, 2 or 4; any other value throws IllegalArgumentException.
		switch (soundType)
		{
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	private boolean isCachedFileAvailable(String path)
	{
		// True when the cache service is bound and a file exists at its cache path for the
		// non-empty name.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Runs on a background thread, reading the activity's playlist and services through the outer
	 * reference, and brings each entry's cache record in line with the files on disk and the
	 * service's playback. It returns whether any record changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio555076 activity = Audio555076.this;

		@Override
		final protected Object doInBackground(Object[] paramArrayOfParams)
		{
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// When NetworkState.isAvailable() is false, fileExists stays false below, so every
				// downloaded entry is marked not downloaded.
				boolean cacheEnabled = NetworkState.isAvailable();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlaylistPlaying = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
					// When another playlist is playing, AudioItem.empty() is the value each item
					// is compared with for isCurrent.
					AudioItem current = isPlaylistPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for(int i = 0; i < size; i++)
					{
						// Cancellation is checked before each item so onStop's cancel ends the
						// loop early.
						if(isCancelled()) break;
						AudioItem item = (AudioItem) activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean isCurrent = AudioItem.areSame(item, current);
							if(activity.cacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An entry flagged downloaded loses the flag when its file is
								// gone; one in state DOWNLOADED without the flag gains it if the
								// file exists, else drops to NONE.
								if(cacheItem.downloaded)
								{
									boolean fileExists = false;
									if(cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
									{
										fileExists = true;
									}

									if(!fileExists)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if(cacheEnabled && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists())
									{
										fileExists = true;
									}
									if(fileExists)
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading when downloads are allowed; a
								// PLAYING or STREAMING mark on anything but the current track of
								// the playing list becomes STOPPED.
								if(downloadEnabled && itemState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								{
									if(!isPlaylistPlaying || !isCurrent)
									{
										activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if(isPlaylistPlaying)
							{
								// The current track's state comes from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (isCurrent)
								{
									if(activity.audioService.isPlaying())
									{
										activity.cacheService.updateStatus(url, activity.audioService.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}

						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playback states are left
					// unchanged.
					changed = false;
					int size = activity.playlist.size();
					for(int i =0; i < size; i++)
					{
						if(isCancelled()) break;
						AudioItem item = (AudioItem) activity.playlist.getItem(i);
						if(item == null) continue;
						String url = item.uri;
						if(activity.cacheService.hasEntry(url))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if(cacheItem.downloaded)
							{
								if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(url, true);
								}
								else
								{
									activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();
			// Redraws only when not cancelled and something changed.
			if ((!isCancelled()) && changed)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored shuffle
	 * and repeat modes, sync the service and redraw. LOADED also saves the list and refreshes the
	 * controls; EXPANDED stops the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isSamePlaylist;
			Playlist currentList;
			RepeatMode repeat;
			ShuffleMode shuffle;
			if ("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: true when the service is bound
				// and holds no playlist or one matching the old local list, in which case the
				// service is pointed at the new list after the sync.
				isSamePlaylist = Audio555076.this.audioService != null && (Audio555076.this.audioService.getPlaylist() == null || Audio555076.this.audioService.getPlaylist().isSameAs(Audio555076.this.playlist));
				repeat = Audio555076.this.getRepeatMode();
				shuffle = Audio555076.this.getShuffleMode();
				currentList = Audio555076_PlaylistManager.getCurrentPlaylist();
				if (currentList != null)
				{
					Audio555076.this.playlist = currentList;
					Audio555076.this.playlist.repeatMode = repeat;
					Audio555076.this.playlist.shuffleMode = shuffle;
					Audio555076.this.syncServicePlaylist(Audio555076.this.playlist);
					Audio555076.this.refreshList();
					Audio555076.this.updateShuffleIndicator(Audio555076.this.getShuffleMode());
					Audio555076.this.updateRepeatIndicator(Audio555076.this.getRepeatMode());
					Audio555076.this.savePlaylist();
					if (isSamePlaylist)
					{
						Audio555076.this.audioService.setPlaylist(Audio555076.this.playlist);
						Audio555076.this.audioService.retryCount = 0;
					}
					refreshPlaybackState();

					// A paused track of this playlist starts the time display blinking.
					if (Audio555076.this.audioService != null && isCurrentPlaylistPlaying() && Audio555076.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
				return;
			}
			else if ("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			else if ("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isSamePlaylist = Audio555076.this.audioService != null && (Audio555076.this.audioService.getPlaylist() == null || Audio555076.this.audioService.getPlaylist().isSameAs(Audio555076.this.playlist));
				repeat = Audio555076.this.getRepeatMode();
				shuffle = Audio555076.this.getShuffleMode();
				currentList = Audio555076_PlaylistManager.getCurrentPlaylist();
				if (currentList != null)
				{
					Audio555076.this.playlist = currentList;
					Audio555076.this.playlist.repeatMode = repeat;
					Audio555076.this.playlist.shuffleMode = shuffle;
					Audio555076.this.syncServicePlaylist(Audio555076.this.playlist);
					Audio555076.this.refreshList();
					Audio555076.this.updateShuffleIndicator(Audio555076.this.getShuffleMode());
					Audio555076.this.updateRepeatIndicator(Audio555076.this.getRepeatMode());
					if (isSamePlaylist)
					{
						Audio555076.this.audioService.setPlaylist(Audio555076.this.playlist);
						Audio555076.this.audioService.retryCount = 0;
					}
				}
				stopRefreshIndicator();
				return;
			}
			else if ("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if("com.mivorio.dev712412.app997895.Audio555076.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// PlaylistStatus.valueOf throws on a name outside the enum. Only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					switch (PlaylistStatus.valueOf(statusStr))
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							return;
						default:
							return;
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int seekPosition;
			String action = intent.getAction();

			// Every broadcast is ignored unless this activity's playlist is the one in the
			// service.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, an unknown name
				// IllegalArgumentException. Paused starts the time blink, Preparing shows the new
				// title and resets the position, Playing rebuilds the controls, Stopped resets
				// them and blanks the title unless it reads no_track. Each state change redraws
				// the list.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null) blinkTimer.start();
						break;
					case Preparing:
						if (Audio555076.this.audioService != null)
						{
							setTrackTitle(Audio555076.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTrackInfoBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						resetTrackInfoBlink();
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTrackInfoBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while the seek bar reference is null, e.g. after
				// onStop.
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String npText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a title other than no_track is
				// blanked instead.
				if (npText == null || npText.length() == 0)
				{
					npText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						npText = "";
					}
				}
				setTrackTitle(npText);
				return;
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
			if("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) no special grant is needed, so the result there is always
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettings(int settingType, int position)
	{
		// Stores the request, then offers to open the system screen where the user can let this
		// package write settings. OK starts it with request code 50 for onActivityResult; Cancel
		// or dismissal clears the request.
		pendingSetType = settingType;
		pendingItemIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesNoClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case -1:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
						startActivityForResult(settingsIntent, 50);
						break;
					case -2:
					default:
						pendingSetType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener noClick = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSetType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, yesNoClick, noClick);
	}

	private boolean hasPhone()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means there is none.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// Takes the service from the binder's reference and refreshes the controls at once.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceConnected = true;
			refreshPlaybackState();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no or an empty playlist receives the local one; one holding the
				// same list passes its own instance to the activity and adapter, so both work on
				// one object.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending autoplay or reload starts here without the stopped or paused checks
				// that refreshList applies.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsReload = false;
				}
				else if (needsReload)
				{
					playTrack(0);
					needsReload = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// setCurrentFile is called with audio_cache.dat before mergeCacheFile receives this
			// activity's own cache file name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio555076_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// INVISIBLE keeps the view's space so the layout does not shift. trackInfoToggle
				// starts false, so the first tick hides the time and each later tick flips it.
				currentTimeView.setVisibility(trackInfoToggle ? View.VISIBLE : View.INVISIBLE);
				trackInfoToggle = !trackInfoToggle;
			}
		}
	});

	private boolean trackInfoToggle = false;

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every second while the service reports playing; it stops when the
			// service is unbound, the seek bar reference was cleared, or playback stops. A -1
			// position shows "0:00", and the seek bar clamps the -1 progress to its minimum.
			if(audioService == null || seekBar == null) return;
			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if(audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Created during construction on the main thread, so work posted from lookup callbacks runs
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set from the display rotation in onCreate; -1 until then.
	 */
	private int rotation = -1;

}
