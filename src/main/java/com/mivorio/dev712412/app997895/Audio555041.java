/*
 * Shows one playlist in a RecyclerView and drives its playback through a bound AudioService, and
 * its downloads through a bound AudioCacheService. onStart binds both services and registers local
 * broadcast receivers; onStop saves state, unbinds and unregisters them. Service callbacks and
 * broadcasts (state, position, now-playing text, playlist loaded or expanded) keep the seek bar,
 * time labels, title and play/pause buttons current. The playlist is built straight from resource
 * arrays, or it comes back by broadcast from a playlist manager service that loads, expands and
 * saves a JSON file. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the local and the service playlist, while context-menu items set ringtones after permission
 * checks, share, show track info through background tasks and control downloads.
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev712412.app997895.AudioService.PlaybackState;
import com.mivorio.dev712412.app997895.CacheItem.CacheState;
import com.mivorio.dev712412.app997895.Playlist.AdvanceReason;
import com.mivorio.dev712412.app997895.Playlist.PlaylistSource;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Each of these routes ends either in playTrack, which changes the local
 * playlist index, or in an intent sent to the audio or cache service.
 */
public class Audio555041 extends MivorioActivity 
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Its adapter is a PlaylistAdapter created once in refreshList; later playlist changes go
	 * through setPlaylist on that same adapter rather than a new one.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one gate; isAdEnabled asks it whether ads
	 * are enabled.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

	private int accentColor;
	/**
	 * The list this screen shows. When the service already holds an equal list (isSameAs),
	 * onServiceConnected swaps this field to the service's own instance, so index and player state
	 * then come straight from the service.
	 */
	private Playlist playlist;
	/**
	 * Item whose info dialog (id 3) is in progress. It is kept in the saved bundle so the request
	 * survives recreation, and cleared when results arrive, on cancel or in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching info for pendingItem; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata request failed; isNewHtml compares against it so
	 * that stream's info is shown without another request. Being volatile, a write on one thread
	 * is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved in the bundle to restore the
	 * title.
	 */
	private String statusText;
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev712412.app997895.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE";
	
	/**
	 * Preference file read by getPreferences4 for the shuffle and repeat modes; the list scroll
	 * index and current track go to the activity's own getPreferences file instead.
	 */
	private static final String PREF_NAME = "com.mivorio.dev712412.app997895.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Only read when building the fallback share text through TrackLabels.getLabel.
	 */
	int currentTrackIndex = -1;
	/**
	 * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. Kept
	 * in the saved bundle so it survives the round trip through the system settings screen.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist position for the pending ringtone request; -1 when none is waiting.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True while the track info dialog (id 2) is meant to be showing. When restored as true in
	 * onCreate, the playlist load is given a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	private boolean cacheServiceBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;

	/**
	 * Feature switches: the first four gate the matching context-menu entries, and
	 * shareActionEnabled decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Captured from the default display in onCreate.
	 */
	private int displayRotation = -1;

	private CacheSyncTask cacheSyncTask;
	/**
	 * True from onServiceConnected until disconnect or unbind; together with serviceBinding it
	 * keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, in onStart or in playTrack, and cleared only in onStop, so a
	 * bind still in flight also counts as bound.
	 */
	private boolean serviceBinding = false;
	
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service, and the result may be null; every
			// later use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist hand-off so the seek bar, times and title reflect what the
			// service is already playing.
			refreshPlaybackUi();
	        
			if (audioService != null) {
				// The service is paused on our list, so the time label blinks again after
				// reconnecting.
				if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			Playlist pl = null;
			if (playlist != null && audioService != null) {
				// A non-empty service playlist equal to ours is adopted as-is, so the service's
				// current index and state win over the freshly built local copy; an empty or
				// missing one receives our list instead.
				pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.isSameAs(pl)) {
						
						playlist = pl;
						
						// The retry counter and auto start are reset whenever this activity takes
						// over the service's playlist.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						// Update our UI.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio555041.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					// We need to give the service our list.
					audioService.setPlaylist(playlist);
					
					// Same reset after handing over our own list, so no earlier retry count or
					// auto start carries over.
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
	
				// Play the track requested by the launching intent.
				if (autoPlayTrackIndex >= 0) {
					// autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra. It
					// is consumed once and reset to -1, so a later reconnect does not restart the
					// track.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Without a requested index, a pending auto play starts from the first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are painted from the saved preferences, not from the service, so they
			// match what the menu shows.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Binding for the download cache service, started alongside the audio service binding in
	 * onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it, so the merge lands in audio_cache.dat.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio555041_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			adHelper = null;
		}
	};
	
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so each start registers a fresh one exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Inflated when dialog 2 is created and filled in onPrepareDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below hold the dialog's content. They are saved in and restored from
	 * the bundle, so dialog 2 can be refilled after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the audio service's local broadcasts. Every broadcast is dropped unless the service
	 * is playing this screen's list, so another screen's playback never alters these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				// Not our list.
				return;
			}
			
			int position;
			// State broadcasts carry the PlaybackState name; valueOf throws if the extra is
			// missing or is not a constant name.
			if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (PlaybackState.valueOf(state)) {
				// A new track is being prepared: the title takes the service's now-playing text,
				// the controls show the playing state, and position restarts at 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// startTitleBlink stops the blink timer and leaves the time label visible.
					startTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);					
					}
					setCurrentTimeText("0:00");
					break;
	
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
	
				// Pausing is the only state that starts the blink, so the time label flashes while
				// playback is paused.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
	
				case Stopped:
					// onStop sets seekBar to null, so a stop broadcast arriving later looks the
					// view up again.
					if (seekBar == null) {
						seekBar = (SeekBar) Audio555041.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startTitleBlink();
					// The title is cleared unless it already reads no_track, so the placeholder
					// text stays while any other title is wiped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
	                break;

				default:
					break;
				}

				// Update our UI.
				RecyclerView.Adapter adapter = Audio555041.this.recyclerView.getAdapter();
				// The rows are redrawn after every state change so the adapter can show the new
				// state of the current row.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			
			} else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress and the label use the same value that refreshPlaybackUi set as the
				// bar's maximum (the service duration), so they stay in one scale.
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes no_track. While the service is stopped, any other
				// title is replaced by an empty string, matching the Stopped case above.
				String s = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT"); 
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
				}
				setTrackTitle(s);
				
			} else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
				// Only a message that is present replaces the title; an error broadcast without
				// one leaves the title as it was.
				String errorMsg = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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
	
    /**
     * When true, connecting to the service or refreshing the list starts the first track. onCreate
     * sets it to false, and every path that acts on it clears it.
     */
    private boolean autoPlayPending;
	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the local one
	 * and, if the service is playing our list or no list, the service's one too.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist is loaded. If we are playing the old list,
				// switch to the loaded list.
				boolean playing = false;
				// playing is true when the service has no playlist or holds one equal to ours; it
				// is only ever set inside this null check, so a true value implies audioService is
				// set.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSameAs(playlist)) {
						playing = true; 
					}
				}
				// The saved modes are read before replacing the list, because the loaded list's
				// own shuffle and repeat values are overwritten with them.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode mode = getSavedShuffleMode();

				// Get the new playlist.
				Playlist pl = Audio555041_PlaylistManager.getCurrentPlaylist();
				
				// Store it.
				if (pl != null) {
					// The new list becomes the local playlist and is passed to
					// applyLoadedPlaylist, which also hands it to the service when one is bound.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					applyLoadedPlaylist(playlist);
					
					// Refresh UI.
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Save it. 
					savePlaylistFile();

					// Safe to dereference: playing can only be true after audioService was found
					// non-null above.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// After a load, the controls are redrawn and the pause blink is restored as in
					// onServiceConnected.
					refreshPlaybackUi();
					
					if (audioService != null) {
						if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
				
			} else if ("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Our playlist was not loaded. Let's get the expander going.
				startPlaylistExpand();
				
			} else if ("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist is expanded. If we are still playing the old list,
				// switch to the expanded list.
				boolean playing = false;
				// Same hand-over as for a loaded list, but without saving a file here:
				// startPlaylistExpand asks the manager to save after expanding.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSameAs(playlist)) {
						playing = true; 
					}
				}
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode mode = getSavedShuffleMode();

				// Get the new playlist.
				Playlist pl = Audio555041_PlaylistManager.getCurrentPlaylist();
				
				// Store it.
				if (pl != null) {
					// The expanded list replaces the local one with the saved modes applied before
					// any service hand-over.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					applyLoadedPlaylist(playlist);
					
					// Refresh UI.
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}				
				
				// Let's stop the refresh animation.
				stopRefreshProgress();
				
			} else if ("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Something went wrong. Do we need to stop the refresh icon?
				String s = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				// The status name is mapped with valueOf, which throws on an unknown name; only an
				// expand error stops the refresh spinner, since only expansion starts it.
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}

		/**
		 * Hands the given playlist to the audio service, keeping the service's current track
		 * and playback state when the service is playing the same list.
		 * @param newPlaylist the playlist to hand over.
		 */
		private void applyLoadedPlaylist(Playlist newPlaylist) {
			// Callers assign the playlist field before calling, so newPlaylist and playlist are
			// the same object here and matches compares the service list with the new one.
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// When the service list differs from the new one but is the same list by
					// isSameAs, the service's current track is carried into the new list; a
					// different list returns without any hand-over.
					if (!servicePlaylist.matches((Object) playlist)) {
						if (!servicePlaylist.isSameAs(newPlaylist)) {
							// Not a reload of the service's playlist. Nothing to do.
							return;
						}
						// The service list's own index is trusted only if the item at that index
						// is the item the service is actually playing. Otherwise the playing item
						// is searched in the new list, first by item and then by uri.
						int track = servicePlaylist.getCurrentIndex();
						if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
							// Find the active (playing) item in the new playlist.
							AudioItem activeItem = audioService.getCurrentItem();
							if (activeItem != null) {
								// Try to find it by track.
								track = newPlaylist.indexOf(activeItem);
								if (track == -1) {
									// Try to find it by file name.
									track = newPlaylist.indexOfUri(activeItem.uri);
								}
							} else {
								track = -1;
							}
						}
						// An index that was not found (-1) or is out of range leaves the new
						// list's own current index untouched.
						if (newPlaylist.isValidIndex(track)) {
							newPlaylist.setCurrentIndex(track);
						}
					}
					// Synchronize the playback state from the service playlist.
					newPlaylist.playerState = audioService.getState();
				}
				// Reached whenever a service is bound, including when it had no playlist; only the
				// early return above skips the hand-over.
				audioService.setPlaylist(newPlaylist);
				audioService.retryCount = 0;
			}
		}
	}
	
	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks run on
	 * the main thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible, giving the blink shown
	 * while paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			if (Audio555041.this.currentTimeView != null) {
				if (progressVisible) {
					Audio555041.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio555041.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible =  !progressVisible;
			}
		}
	});
	
	private boolean progressVisible = false;
	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so polling ends on pause or stop. A position of -1 shows 0:00.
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
						seekBar.postDelayed(this, 1000L);            
					}
				}
			}
		}
	};

	/**
	 * True when the track resource arrays need expanding by the playlist manager; it selects the
	 * load or expand path in onCreate and onRestart and decides whether onStop saves the list.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

    /**
     * The toolbar refresh item; null when the item was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshInProgress;
    
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;

	private PendingWork adHelper;

	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.accentColor = primaryColor;
	    	LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
	    	if (layout != null) {
				layout.setBackgroundColor(this.accentColor);
			}
    	}
    	applyThemeColors(accentColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry is offered only on devices with a phone radio, as reported by
				// isPhoneAvailable.
				if (isPhoneAvailable()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Download entries are offered only for cacheable items that are not live streams.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
			contextMenu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
			// Pause and stop are only offered for the row that is the current track of the list
			// the service is playing.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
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

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		// Start or resume Playing.
		playTrack(position);
		getEventName();
		getString(R.string.Audio555041_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555041");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio555041_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		// The same static gate is asked for every instance of this activity.
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
	            // Play first hands our list to the service, then starts it at the list's current
	            // index, or at 0 when there is no list.
	            if (audioService != null) {
	            	// Tell play service we want our list.
	                audioService.setPlaylist(playlist);

	                audioService.retryCount = 0;
	            	
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                // Start at the current playlist position.  
	                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
	                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
	                startService(intent);
	                getEventName();
	                getString(R.string.Audio555041_activity_title);
	        		Analytics.trackEvent("Audio", "Play", "Audio555041");
	        	}
				
			} else if (id == R.id.pause) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
				
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
				
			} else if (id == R.id.prev) {
				// isPlaylistPlaying guarantees audioService is non-null before its actions are
				// read.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, starting from the saved one, and shows a
				// toast naming the new state.
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// saved mode.
				RepeatMode mode = getSavedRepeatMode();
		    	switch (mode) {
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
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
        	return super.onContextItemSelected(item);
        }
        
    	int position = itemId;
		int groupId = item.getGroupId();
		switch (groupId) {
		
    	// Setting a sound needs two grants: write settings first, then external storage in
    	// setRingtoneWithPermission. A missing first grant routes through the system settings
    	// screen.
    	case 1:
        	if (ringtoneEnabled) {
	    		if (canWriteSettings()) {
	    			setRingtoneWithPermission(1, position);
	    		} else {
	    			requestWriteSettingsPermission(1, position);
	    		}
        	}
    		return true;
    		
    	case 2:
        	if (notificationEnabled) {
	    		if (canWriteSettings()) {
	    			setRingtoneWithPermission(2, position);
	    		} else {
	    			requestWriteSettingsPermission(2, position);
	    		}
        	}
    		return true;
    		
    	case 3:
        	if (alarmEnabled) {
	    		if (canWriteSettings()) {
	    			setRingtoneWithPermission(3, position);
	    		} else {
	    			requestWriteSettingsPermission(3, position);
	    		}
        	}
    		return true;
    		
    	// Share text comes from buildNowPlayingText. An empty result, which happens when the item
    	// has neither title nor uri, falls back to the listening_to string with the track label.
    	case 4:
        	if (shareEnabled) {
        		Intent sendIntent = null;

				if (playlist != null) {
					AudioItem clicked = playlist.getItem(position);
					if (clicked != null) {
						String trackTitle = buildNowPlayingText(clicked);
						if (trackTitle.length() == 0) {
							trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
						}
	
						sendIntent = new Intent();
			            sendIntent.setAction(Intent.ACTION_SEND);
			            sendIntent.setType("text/plain");
			            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
	            if (sendIntent != null) {
	    	        startActivity(sendIntent);
	            }
        	}
    		return true;
    		
    	// The item is remembered and progress dialog 3 is shown; onPrepareDialog then starts the
    	// background info task for pendingItem.
    	case 6:
    		if (playlist != null) {
				AudioItem clicked = playlist.getItem(position);
				if (clicked != null) {
					clicked.type.isLiveStream();
					pendingItem = clicked;
					showDialog(3);
				}
			}
			return true;
    		
    	default:
    		// Control playback of selected track. 
            switch (groupId) {
            
        	// Download and play: builds a PendingIntent for the audio service's PLAY action
        	// carrying track index, playlist id, manager prefix, title and a nested PendingIntent
        	// that reloads the playlist JSON, then hands it to the cache service as its autoplay
        	// intent.
        	case 11:
        		if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the PLAY intent and the nested load intent stay separate instead of
						// being matched to an earlier one.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = audioItem.title;
					    Intent toPlaylist = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
					    toPlaylist.putExtra(EXTRA_TRACK_INDEX, position);
						toPlaylist.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (pl != null) {
							toPlaylist.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", pl.id);
						}
						toPlaylist.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555041_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							toPlaylist.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
						}
						Intent loadPlaylist = Audio555041_PlaylistManager.createLoadIntent(this, "Audio555041_playlist.json");
						toPlaylist.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
	  	       		    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, toPlaylist, 0);
					    if (pendingIntent != null) {
					    	// If the AudioCacheService is already running, we can call Download directly.
					    	if (audioCacheService != null) {
							    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);							    
					    	} else {
							    // The cache service is not running yet. Start it with the download request.
							    Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
							    this.startService(intent);
					    	}
					    } else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
					    }
		                getEventName();
		                getString(R.string.Audio555041_activity_title);
		        		Analytics.trackEvent("Audio", "Play", "Audio555041");
    				}
    			}
                return true;
                
        	// Download only: the same route as above with autoplay false and no PendingIntent;
        	// items that cannot be cached are ignored.
        	case 12:
        		if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
    					// Cannot be cached.
    				} else {
    					if (audioCacheService != null) {
    						audioCacheService.download(audioItem.uri);
    					} else {
					        // The cache service is not running yet. Start it with the download request.
					        Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
    						intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
					        startService(intent);
    					}
    				}
        		}
                return true;
                
        	// Cancelling needs a bound cache service; nothing is started to deliver it when the
        	// service is not bound.
        	case 13:
        		if (playlist != null && audioCacheService != null) {
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null) {
    					audioCacheService.cancelDownload(audioItem.uri);
    				}
        		}
                return true;
                
        	// Play and play-from-here both select the row and start it through playTrack.
        	case 14:
        	case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio555041_activity_title);
        		Analytics.trackEvent("Audio", "Play", "Audio555041");
                return true;
                
        	// Pause acts only on the row that is current in the list the service is playing; other
        	// rows fall through to return true with no effect.
        	case 16:
            	if (audioService != null && playlist != null 
        				&& playlist.isSameAs(audioService.getPlaylist())) {
            		boolean resume = playlist.isCurrentIndex(position);
            		if (resume) {           			
        				audioService.retryCount = 0;
        				audioService.setAutoStart(false);
            			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        			startService(intent);
	        			return true;
        			}
        		}
            	return true;
            	
        	case 17:
            	if (audioService != null && playlist != null 
        				&& playlist.isSameAs(audioService.getPlaylist())) {
            		boolean stop = playlist.isCurrentIndex(position);
            		if (stop) {           			
        				audioService.retryCount = 0;
        				audioService.setAutoStart(false);
            			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        			startService(intent);
	        			return true;
        			}
        		}
            	return true;
            	
        	// Rewind: for the track playing now, the service seeks to 0 and the cached progress is
        	// reset; for any other row only its cache entry's progress is reset, which needs the
        	// cache service. Rows are redrawn only when something was reset.
        	case 18:
            	if (audioService != null && playlist != null) {
            		boolean progressReset = false;
        			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        				audioService.retryCount = 0;
        				audioService.setAutoStart(false);
        				
        				// The track is the current one; set its progress back to 0.
	        			audioService.seekTo(0);
	       				if (audioCacheService != null) {
	       					audioCacheService.updateProgress(playlist.getUri(position), 0);
	        			}
	       				progressReset = true;
        			} else if (audioCacheService != null) {
        				// Not the current track; reset the progress of its cache item.
       					audioCacheService.updateProgress(playlist.getUri(position), 0);
       					progressReset = true;
        			}
            		if (progressReset) {
        				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.notifyDataSetChanged();
        				}
            		}
        		}
            	return true;
            	
        	// Delete goes straight to a bound cache service, or starts it with a DELETE intent
        	// carrying the uri.
        	case 19:
        		if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null) {
				        if (audioCacheService != null) {
				    		// The cache service is running. Tell it to delete the file immediately.
				    		audioCacheService.deleteCachedFile(audioItem.uri);
				        } else {
					        // The cache service is not running. Start it with the delete request.
				    		Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
				    		startService(intent);
				        }
    				}
    			}
				return true;

        	default:
        		break;
        	}
        }
        return super.onContextItemSelected(item);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	    
		setupToolbar(R.string.Audio555041_activity_title);

		// The inflated controls keep the id of their own layout root because the inflated id is
		// set to NO_ID; a failed inflation hides the stub.
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
            	viewStub.setVisibility(View.GONE);
            }
		}
		if (playButton == null) {
    		playButton = (ImageButton) this.findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton) this.findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		ImageButton imgButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        boolean haveCheckpoint = false;
		// Restores the info dialog fields, the title, refresh flags and any ringtone request
		// waiting on a permission; a restored pendingItem marks an info request that was in
		// progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveCheckpoint = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}
	    
        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra is played once the service connects or the list
            // is refreshed.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		autoPlayPending = false;

		// When the manager is not already loading: an expandable list is loaded from the saved
		// JSON, otherwise the list is built right here from the resource arrays with the saved
		// modes.
		if (!Audio555041_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio555041_track_types, 
					R.array.Audio555041_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 while an info
				// dialog is showing or an info request is being restored.
				if (!showingTrackInfo && !haveCheckpoint) {
					maxAge = 24 * 60L * 60L * 1000L;
				} else {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.name = "Audio555041/" + "playlist" + "_997895_712412_555041";
		    	Playlist.PlaylistExpander resources = expander.fromResources(
	    			this, 
	    			R.array.Audio555041_track_files, 
	    			R.array.Audio555041_track_titles, 
	    			R.array.Audio555041_track_descriptions,
	    			R.array.Audio555041_track_types
	    		);
		    	resources.source = PlaylistSource.AUTOMATIC;
		    	resources.shuffleMode = getSavedShuffleMode();
		    	resources.repeatMode = getSavedRepeatMode();
		    	resources.ownerClass = getClass().getName();
	        	playlist = resources.build();
	        	refreshList();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list; expandability is only
			// recomputed on a fresh start because the bundle already holds it otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio555041_track_types, 
						R.array.Audio555041_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expansion still running after recreation shows the spinner again.
			if (Audio555041_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		
    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
            displayRotation = display.getRotation();
    	}
    	// -1 makes applyThemeColors take its tint from the toolbar theme.
    	applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
    	ProgressDialog progress;
        switch (id) {
        
        case 2:
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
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
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
                .create();
        
        case 3:
	    	progress = new ProgressDialog(this);
	    	progress.setMessage(getString(R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
	        return progress;
	    	
        default:
        	return super.onCreateDialog(id);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	// With sharing on, the share item is always shown as an action with the share icon;
    	// otherwise it is removed.
    	if (shareActionEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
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
        
    	// The refresh item is kept only when a refresh is needed, and a spinner requested before
    	// the menu existed is started now.
    	if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
            	startRefreshProgress();
            }
    	} else {
            refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
    	}

        return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		RepeatMode mode;
        ShuffleMode shuffleMode;
        int id = item.getItemId();
        String shareContent;
		switch (id) {
		case R.id.shuffle_mode_on:
    		shuffleMode = ShuffleMode.SHUFFLE;
    		setShuffleMode(shuffleMode, null);
            handled = false;
			break;
			
		case R.id.shuffle_mode_off:
    		shuffleMode = ShuffleMode.SEQUENTIAL;
    		setShuffleMode(shuffleMode, null);
            handled = false;
			break;
    			
		case R.id.repeat_mode_off:
            if (playlist != null) {
        		mode = RepeatMode.OFF;
        		setRepeatMode(mode, null);
                handled = true;
            }
			break;
			
		case R.id.repeat_mode_single:
            if (playlist != null) {
                mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
			break;
			
		case R.id.repeat_mode_all:
            if (playlist != null) {
            	mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
			break;
	    	
		// Share prefers the service's now-playing text, adding the uri for remote items, for
		// example "listening_to(Intro) uri". Without a service track it uses the local current
		// item, and last the label-based fallback.
		case R.id.share:
			shareContent = "";
			if (audioService != null &&  audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareContent = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareContent.length() > 0) {
						shareContent += " ";
					}
					shareContent += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareContent = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareContent.length() == 0) {
				shareContent = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
			}
			Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(sendIntent);
            handled = true;
			break;
    			
    	// The scroll position and player state are saved before expansion replaces the list.
    	case R.id.refresh:
    		savePlaylistState();

    		handled = true;                        

    		startPlaylistExpand();
            
            getEventName();
            getString(R.string.Audio555041_activity_title);
        	Analytics.trackEvent("Audio", "Refresh", "Audio555041");
        	Analytics.trackEvent("Audio", "Refresh", null);
        	break;
    		
	    case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
	    	handled = true;
	    	break;
	    	
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;

	    default:
	    	break;
		}

		if (!handled) {
        	if (super.onOptionsItemSelected(item)) {
	        	return true;
	        } else {
	        	return false;
	        }
		}
		return true;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    savePlaylistState();
	    retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
		    		if (line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackInfoArtist);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
		    			line.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
		    		if (line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackInfoAlbum);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
		    			line.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
		    		if (line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackInfoYear);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
		    			line.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
		    		if (line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackInfoShoutcast);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
		    			line.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
		    		if (line != null) {
		    			line.setVisibility(View.VISIBLE);
		    		}
	    			if (tv != null) {
	    				tv.setText(trackInfoDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				
	    				final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (sv != null) {
		    				// Posted so the scroll runs after layout, when the description has its
		    				// height and the saved position can be reached.
		    				sv.post(new Runnable() {
		    					
		    			        @Override
		    			        public final void run() {    	
		    			            sv.scrollTo(0, Audio555041.this.trackInfoScrollY);
		    			        }
		    				});
	    				}
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
		    			line.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
	    		}	    		
			}
		} else if (id == 3) {					
			// Live streams fetch server metadata unless this uri failed last time; assets are read
			// from an asset file descriptor; any other item is read remotely. Each task reports to
			// a listener that posts the dialog change.
			final AudioItem clicked = pendingItem;
			if (clicked != null) {
				if (clicked.type.isLiveStream()) {
					// Live stream. We need to get the metadata from the server.
					if (isNewHtml(clicked.uri)) {
						pendingItem = clicked;
						StreamInfoTask.ResultListener listener = new StreamMetadataReceivedListener(clicked);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
				        task.execute(new String[]{clicked.uri});
					} else {
						showTrackInfo(clicked, StreamMetadata.empty());
					}
				} else {
					pendingItem = clicked;
					MetadataCallback listener = new LocalMetadataReceivedListener(clicked);
					if (clicked.isAsset()) {

						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String filename = clicked.uri;
							// The asset path is the playlist folder plus "/" plus the item uri;
							// without a playlist a fixed folder name is used, and an empty folder
							// leaves the uri alone.
							String audioFolder = playlist != null ? playlist.folder : "Audio555041/playlist_997895_712412_555041";
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							task.execute(
								getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										
									@Override
									public final void run() {
										removeDialog(3);
										setTrackTitle(clicked.title);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{clicked.uri});
					}
				}
			} else {
				// No pending item, for example when dialog 3 is prepared again after recreation
				// without one, so the dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
							
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
	    		id = (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    		item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);	
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getSavedRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
	    		item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		// Continue to set the ringtone
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
		}
		
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus plStatus = Audio555041_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
	            startPlaylistExpand();
			} else if (plStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60L * 60L * 1000L);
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
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRingtoneType", pendingRequestType);
		outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
	        IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
		// Before the service connects this shows the idle state: no_track, 0:00 and a disabled
		// seek bar.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
	    if (playlistExpandable) {
	    	if (!Audio555041_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylistFile();
	    	}
	    }
	    
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The audio service's binding flag is copied before it is cleared, because the cache
		// service was bound under that same flag in onStart.
		boolean cacheBinding = serviceBinding;
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheBinding) {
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
        
		// Views are dropped so they are looked up again after the next start.
		titleView = null;

        seekBar = null;
        startTitleBlink();
        stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * -1 takes the foreground color of the toolbar theme as tint; a secondary tint is derived from
     * it through the same theme, or equals the tint when no theme resolves. Main controls and time
     * labels get the tint, while the shuffle and repeat indicators get the secondary tint.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = secondaryColor;
            }
        } else {
            tintColor = secondaryColor;
        }
        secondaryTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView iconView;

        iconView = (ImageView) this.findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        iconView = (ImageView) this.findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses as far as
	 * present, for example "Intro (Album, Band)" or "Intro (Band)". The uri is appended for remote
	 * audio, and an empty title gives the uri alone. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem clicked) {
		// Example: title "Intro", no album, artist "Band", year "1999" gives "Intro (Band, 1999)";
		// with only a year it gives "Intro (1999)".
		String trackTitle = "";
		if (clicked != null) {
			String label = clicked.title;
			if (label != null && label.length() > 0) {
				String album = clicked.album;
				String artist = clicked.artist;
				String year = clicked.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + year;
						}					
					} else {
						if (hasYear) {
							label += year;
						}
					}
					label += ")";
				}
				if (clicked.isRemote()) {
					// This is remote audio. Add the URL.
					if (label.length() > 0) {
						label += " ";
					}
					label += clicked.uri;
				}
				trackTitle = label;
			} else if (clicked.uri != null && clicked.uri.length() > 0) {
				trackTitle = clicked.uri;
			}
		}
		// An empty result stays empty so each caller can choose its own fallback.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so it
		// counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    /**
     * Second permission step: with external storage access the sound is set at once and the
     * request cleared. Without it, either a rationale dialog or a direct request follows, using
     * the request type as request code so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
    	pendingRequestType = requestType;
    	pendingTrackIndex = trackIndex;
    	if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    		!= PackageManager.PERMISSION_GRANTED) {

    	    // We do not have this permission. Check whether we
    		// should show rationale (prompt) for giving permission
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    	            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener() {
            			
						@Override
						public final void onClick(DialogInterface dialog, final int which) {
		                    switch (which){
		                    case DialogInterface.BUTTON_POSITIVE:
		                		// Launch prompt to give us permission.
		        	            ActivityCompat.requestPermissions(Audio555041.this,
		        	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        	                    pendingRequestType);
		        	            break;
		        	            
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
		    	    	    	pendingRequestType = -1;
		    	    	    	pendingTrackIndex = -1;
		        	            break;
		                    }
						}
					}, new DialogInterface.OnCancelListener() {
						
						@Override
						public final void onCancel(DialogInterface dialog) {
	    	    	    	pendingRequestType = -1;
	    	    	    	pendingTrackIndex = -1;
						}
					});

    		} else {

    	        // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestType);
    		}
    	} else {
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
        	this.pendingRequestType = -1;
        	this.pendingTrackIndex = -1;
    	}
    }

    /**
     * Records the request, then asks the user to open the system screen that grants this package
     * write-settings access; its result arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    	pendingRequestType = requestType;
    	pendingTrackIndex = trackIndex;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen for granting the write settings permission.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
						Audio555041.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
    }

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * so the SAVE action finds it.
	 */
	private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.SAVE", null, 
            this, Audio555041_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", 
			"Audio555041_playlist.json");
		Audio555041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A missing telephony manager counts as a phone being available; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * The central guard: true only when the service is bound and holds a list equal to ours.
     */
    private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewHtml(String clickedUrl) {
		return clickedUrl != null && !clickedUrl.equals(lastBadHtml);
    }

	/**
	 * Requires a bound cache service and a non-empty name, then checks the file at the cache
	 * service's path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private SharedPreferences getPreferences4() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

	/**
	 * Seeds the manager with a list built by the expander, carrying the saved modes and owner
	 * class, and passes the resource array ids with a request to save after expanding. The refresh
	 * spinner starts here and stops on the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void startPlaylistExpand() {
		Intent startPlaylist = new Intent("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.EXPAND", null,
			Audio555041.this.getApplicationContext(), Audio555041_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Audio555041/" + "playlist" + "_997895_712412_555041";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio555041_PlaylistManager.setCurrentPlaylist(
				expander.build());
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio555041_track_files);
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio555041_track_titles);
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio555041_track_descriptions);
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio555041_track_types);
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", 
                "Audio555041_playlist.json");
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
		startService(startPlaylist);
		startRefreshProgress();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
	 * expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent startPlaylist = new Intent("com.mivorio.dev712412.app997895.Audio555041.PlaylistManager.action.LOAD", null,
				this, Audio555041_PlaylistManager.class);
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", 
				"Audio555041_playlist.json");
		startPlaylist.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
		startService(startPlaylist);
	}
		   
	/**
	 * Creates the adapter once, restores the saved scroll position and then handles any pending
	 * auto play.
	 */
	private void refreshList() {
        if (recyclerView == null) {
        	return;
        }
        
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        		playlist, R.layout.audio_list_row_audio555041));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// Update the adapter with a new playlist.
				adapter.setPlaylist(playlist);
			}
        }
        
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int position = sp.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto play only starts when the service is stopped, or paused on another list (&&
				// binds tighter than ||); paused on our own list it does not restart. The
				// requested index is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylistState() {
        if (layoutManager != null) {
        	// NO_POSITION, when no row is fully visible, is stored as 0.
        	int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        		firstVisiblePosition = 0;
        	}
        	SharedPreferences sp = getPreferences(MODE_PRIVATE);
        	if (sp != null) {
	        	Editor editor = sp.edit();
	        	if (editor != null) {
	        		editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
	        		if (playlist != null) {
	        			editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
	        			editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
	        		}
	        		// commit writes synchronously, so the values are on disk before onPause
	        		// returns.
	        		editor.commit();
	        	}
        	}
        }
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) Audio555041.this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) Audio555041.this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text can be restored later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) Audio555041.this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
	 * toasts; empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The local index is set first, even when no service is bound. The service is told only when
	 * the adapter has an item at the position, and it is bound here if it was not, while a bound
	 * service gets an immediate redraw.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
	    
			// Tell play service we want our list.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
	    
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi replace the title with the
            // new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
	}

	/**
	 * Looks the seek bar up again each time. With our list playing, the bar is enabled and gets
	 * the duration as maximum, the current position and the poll; otherwise everything resets to
	 * no_track and 0:00.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) Audio555041.this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text replaces the title only when no title view is cached,
					// no status is known, or the placeholder is showing, so an error message
					// already shown stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);            
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Only drags by the user seek, and only while the service plays our list; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
		                    if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
		                    }
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the SetRingtoneService to set the specified track as a ringtone, notification sound or alarm tone.
	 * @param trackIndex the index of the track.
	 * @param ringtoneType the RingtoneManager type to set.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Needs mounted external storage. Live streams are refused, and a ringtone is refused on
		// devices without a phone radio; otherwise the item, folder and type go to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(trackIndex)) {
	        		item = playlist.getItem(trackIndex);
	        	}
	            if (item != null) {
		            if (item.type.isLiveStream()) {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		                return;
		            }
		            
		            if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                return;
		            }
	            	
		            Intent intent = new Intent(this, SetRingtoneService.class);
		            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
		            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		            startService(intent);
		            
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Applies the mode to the service, the local list and the indicator, then persists its name; a
	 * null or empty text shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences sp = getPreferences4();
		if (sp != null) {
        	Editor editor = sp.edit();
        	if (editor != null) {
        		editor.putString(
        			PREF_REPEAT_MODE, mode.name());
        		editor.commit();
        	}
    	}
    	if (text != null && text.length() > 0) {
			showToast(text);
    	}
	}

	/**
	 * The local list is shuffled when turning shuffle on. The service list is shuffled only if its
	 * order now differs from ours, so when the service holds the same instance it is not shuffled
	 * a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
        	playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
            }
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
        	pl.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist))) {
		        pl.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences sp = getPreferences4();
		if (sp != null) {
        	Editor editor = sp.edit();
        	if (editor != null) {
        		editor.putString(
        			PREF_PLAYLIST_MODE, mode.name());
        		editor.commit();
        	}
    	}
    	if (text != null && text.length() > 0) {
			showToast(text);
    	}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state, and
	 * returns whether the rows need redrawing. The activity field must be set before execute,
	 * since doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio555041 activity;
		
		@Override
		protected final void onPostExecute(final Object result) {
			boolean invalidate = ((Boolean) result).booleanValue();
			if (!isCancelled() && invalidate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] array) {
			boolean invalidate = false;
			Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null) {
				// A playlist is active.
				boolean storageAvailable = NetworkState.isAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// The audio service is running.
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// activeItem is the service's current item only when our list is the active
					// one; otherwise AudioItem.empty() is compared.
					AudioItem activeItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.uri;
							boolean matchesCachedItem = AudioItem.areSame(item, activeItem);
							if (activity.audioCacheService.hasEntry(url)) {
								// We have a cache entry for this item.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A downloaded flag whose file is gone is cleared. An entry in
								// state DOWNLOADED without the flag gets the flag back if the file
								// exists, or is reset to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										// The file doesn't exist.
										activity.audioCacheService.setDownloaded(url, false);
										invalidate = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// Let's see if the downloaded file still exists.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										// It doesn't exist. Set the status to NONE.
										activity.audioCacheService.updateStatus(url, CacheState.NONE);
									}
									invalidate = true;
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed.
								if (autoDownload 
										&& state == CacheState.QUEUED) {
									// The item is queued for download. Start the download.
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheState.PLAYING 
										|| state == CacheState.STREAMING)
										&& (!isActivePlaylist || !matchesCachedItem)) {
									// The item is not the one playing, but the status is PLAYING or STREAMING.
									activity.audioCacheService.updateStatus(url, CacheState.STOPPED);
									invalidate = true;
								}
							}
							// The current item of the active list mirrors the service: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (isActivePlaylist && matchesCachedItem) {
								// This is the current item of the active playlist. 
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.updateStatus(url, 
											(activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
									invalidate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.updateStatus(url, CacheState.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; rows whose flag and
					// file agree are skipped with continue.
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.updateStatus(url, CacheState.NONE);
									}
								}
								invalidate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// There is a playlist, but the cache is not available.
				AudioCacheService cache = activity.audioCacheService;
			}
			return new Boolean(invalidate);
		}
		
		@Override
		protected final void onCancelled() {
		}		
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE colors the indicator with the tint; SEQUENTIAL restores the shuffle icon with the
	 * secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) Audio555041.this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryTintColor;
				break;
			case SHUFFLE:
				color = tintColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, and
	 * OFF alone gets the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) Audio555041.this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryTintColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = tintColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stops the blink and leaves the time label visible; it does nothing until the label view has
	 * been found by setCurrentTimeText.
	 */
	private void startTitleBlink() {
		if (blinkTask != null) {						
			if (currentTimeView != null) {
    			blinkTask.stop();
    			currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * An absent key gives SEQUENTIAL; a stored name that is not a constant makes valueOf throw.
	 * The playlist, service and default fallbacks only apply when there are no preferences.
	 */
	private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
		SharedPreferences sp = getPreferences4();
		if (sp != null) {
			mode = ShuffleMode.valueOf(
				sp.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup for repeat: an absent key gives OFF, and the fallbacks only apply without
	 * preferences.
	 */
	private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
		SharedPreferences sp = getPreferences4();
		if (sp != null) {
			mode = RepeatMode.valueOf(
				sp.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * With the menu item present, the spinner is shown and the flag cleared; otherwise the flag
	 * stays set and onCreateOptionsMenu shows the spinner later.
	 */
	private void startRefreshProgress() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Exactly one of play and pause is visible, and "playing" counts only while the service plays
	 * our list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();
    	if (playButton == null) {
    		playButton = (ImageButton) Audio555041.this.findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playing) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) Audio555041.this.findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playing) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

	private int autoPlayTrackIndex = -1;

	/**
	 * Clears the pending request and posts the dialog switch to the main thread. With metadata,
	 * the title gets the stream's song title two line breaks below it, and the stream field lists
	 * status (non-zero is online), listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem clicked, final StreamMetadata metaData) {
		pendingTask = null;
        pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					removeDialog(3);							
					if (metaData != null && metaData != StreamMetadata.empty()) {
						String endl = System.getProperty("line.separator");
						StringBuilder sb = new StringBuilder();
						sb.append(clicked.title);
						if (metaData.getSongTitle().length() > 0) {
							sb.append(endl).append(endl);
							sb.append(metaData.getSongTitle());
						}
						trackInfoTitle = sb.toString();
						
						sb = new StringBuilder();
						sb.append(getString((metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(endl);
						sb.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).append(endl);
						sb.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(endl);
						sb.append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(endl);
						sb.append(getString(R.string.metadata_bitrate, metaData.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = clicked.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = clicked.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(2);

					Analytics.trackEvent("Audio", "Show Track Info", (isNewHtml(clicked.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}	
    }

	/**
	 * Receives tags read from an asset or remote file and fills the info dialog from them.
	 */
	class LocalMetadataReceivedListener implements MetadataCallback {

		private final AudioItem clicked;
		
		public LocalMetadataReceivedListener(final AudioItem item) {
			super();
			this.clicked = item;
		}

		// Null metadata means the tags could not be read.
		@Override
		public void onMetadata(TrackMetadata metadata) {
			if (metadata == null) {
				onError(0);
			} else {
				onMetadataReceived(metadata.title, metadata.album, metadata.artist, metadata.year);
			}
		}
		
		public void onError(int errorCode) {
		    Audio555041.this.pendingTask = null;
		    Audio555041.this.pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}

		/**
		 * An empty or missing tag title falls back to the item's own title; the description always
		 * comes from the item.
		 */
		public void onMetadataReceived(final String title, final String album, final String artist, final String year) {
		    Audio555041.this.pendingTask = null;
		    Audio555041.this.pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public final void run() {
						removeDialog(3);
						trackInfoTitle = (title != null && title.length() > 0 ? title : clicked.title);
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = clicked.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}
	
	/**
	 * Receives stream metadata for a live stream item. An error records the uri so isNewHtml skips
	 * that stream's metadata request next time.
	 */
	class StreamMetadataReceivedListener implements StreamInfoTask.ResultListener {

		private final AudioItem clicked;

		public StreamMetadataReceivedListener(AudioItem item) {
			this.clicked = item;
		}
		
		@Override
		public void onError(String url, int responseCode) {
			lastBadHtml = clicked.uri;
        	// The task then hands over empty metadata, so the basic track info shows anyway.
		}

		@Override
		public void onResult(StreamMetadata metaData) {
			showTrackInfo(clicked, metaData);
		}
	}
}
