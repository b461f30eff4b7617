/*
 * Runs a playlist screen. It lists tracks in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors their state in a seek bar, play and pause
 * buttons, a track title and shuffle and repeat indicators. Commands go to the services as intents
 * through startService. State comes back as local broadcasts handled by the inner receivers. The
 * playlist is built straight from resource arrays or, when expandable, is loaded, expanded and
 * saved through Audio555035_PlaylistManager, which returns it through its static loaded playlist
 * and a broadcast. Shuffle and repeat modes are kept in shared preferences and copied onto the
 * playlists of both the activity and the service.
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
 * The activity is its own click listener for the control buttons and also its own item-click and
 * context-menu listener for the adapter, which is why refreshList passes this three times to
 * PlaylistAdapter.
 */
public class Audio555035 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean initialized = true;
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
    
	// Broadcast receiver to handle events broadcast by the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string picks one of the branches below; an action matched by none of them
            // falls through and does nothing.
            String action = intent.getAction();
            
            // Any broadcast is dropped unless the service is connected and its playlist is the one
            // shown here, so playback started from another screen never moves these controls.
            if (!isPlayingThisPlaylist())
            	return;
            
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action))
            {
                // PlaybackState.valueOf throws for a missing or unknown name, so every
                // STATE_CHANGED sender must include a valid state name in this extra.
                String playbackStateString = intent.getStringExtra
                	("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(playbackStateString);
                
                switch (ps)
                {
                	// A new track is starting: the title is taken from the service, the buttons
                	// show pause, blinking stops, and the position is reset to zero before the
                	// first POSITION_CHANGED arrives.
                	case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
                		break;
	                case Stopped:
	                	// onStop clears seekBar, so it may need to be looked up again before being
	                	// reset.
	                	if (seekBar == null)
	                		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                	if (seekBar != null)
	                		seekBar.setProgress(0);
	                	setCurrentTime("0:00");
	                	updatePlayPauseButtons(false);
	                	stopBlinking();
	                	// After a stop the title becomes empty unless it already shows the
	                	// no_track text, which is left in place; a null statusText leaves the
	                	// title untouched.
	                	if (statusText != null &&
	                		!statusText.equals(getString(R.string.no_track)))
	                		setTrackTitle("");
	                	break;
                	case Playing:
						// updateNowPlayingUi reloads the seek bar maximum, position and title, and
						// schedules the one-second progress poll while the service reports
						// playing.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
	                case Paused:
	                	updatePlayPauseButtons(false);
						// A paused track is shown by making the current-time label blink; Playing,
						// Preparing and Stopped each stop it again.
						startBlinking();
	                	break;
	                default:
	                	break;
                }
                
				// The adapter is told to rebind every row after each state change, so row contents
				// that depend on playback state are redrawn; recyclerView is set in onCreate and
				// assumed present.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                	// The position uses the same unit as getDuration, which sets the seek bar
                	// maximum in updateNowPlayingUi, so progress and maximum stay comparable.
                	int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra
                						("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track label. A real text is blanked
                // while the service is stopped and the title does not show no_track, which keeps
                // this branch consistent with the Stopped case above.
                if (nowPlayingText  == null || nowPlayingText.length() == 0)
                	nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                		 audioService.getState() == AudioService.PlaybackState.Stopped &&
                		 statusText != null &&
                		 !statusText.equals(getString(R.string.no_track)))
                	nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line; a broadcast without a message leaves the
				// current title unchanged.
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

			if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }
    
    /**
     * Receives results from the playlist manager. LOADED and EXPANDED both swap in the manager's
     * static loaded playlist, reapply the stored modes, sync it with the service and redraw the
     * list. NOT_LOADED falls back to expanding from resources. An expand error only clears the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist loadedPlaylist;
			boolean playing;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			
			if ("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // This is computed before playlist is replaced below, since isSameAs
                // compares against the old instance. It is also true when the service holds no
                // playlist yet.
                playing = (audioService != null) &&
                		((audioService.getPlaylist() == null) ||
                		 audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences, not from the loaded playlist, so the user's
                // current choice overrides whatever the saved file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                
                // The manager hands over its result through a static field rather than the intent;
                // a null result leaves the current playlist in place and skips every update in
                // this branch.
                loadedPlaylist = Audio555035_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null)
                {
        			playlist = loadedPlaylist;
       			
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			
        			// The sync runs before refreshList so the service's current index and state
        			// are already on the new playlist when the adapter rebinds its rows.
        			syncServicePlaylist(playlist);
					
                    refreshList();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());

        			// Saving writes the playlist back with the modes just applied; savePlaylist
        			// also points the manager's loaded playlist at this instance.
        			savePlaylist();
        			
        			if (playing)
        			{
        				// Hand the reloaded playlist to the service.
    					audioService.setPlaylist(playlist);
    					// Each hand-off of a playlist to the service in this class is followed by
    					// zeroing retryCount.
    					audioService.retryCount = 0;
        			}
        			
					updateNowPlayingUi();
					
					// Blinking is restarted after the UI refresh, so a paused track keeps its
					// blinking time label once the reloaded playlist is in place.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
                }
			}
			else if ("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that nothing was loaded, a new playlist is expanded
				// from the resource arrays and the refresh spinner is shown.
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // This branch mirrors PLAYLIST_LOADED, but it does not save (expandPlaylist
                // already asked the manager to save after expanding) and it does not restart
                // blinking.
                playing = (audioService != null) &&
                		((audioService.getPlaylist() == null) ||
                		 audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                
                loadedPlaylist = Audio555035_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
        			playlist = loadedPlaylist;
        			
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        		
        			syncServicePlaylist(playlist);
					
                    refreshList();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());

        			if (playing)
        			{
        				// Hand the expanded playlist to the service.
    					audioService.setPlaylist(playlist);
    					audioService.retryCount = 0;
        			}
                }
			
				// The spinner is cleared even when no playlist came back, so a finished expansion
				// always ends the refresh progress started by expandPlaylist.
				hideRefreshing();
			}
			else if ("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Ignore this.
			}
			else if ("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra uses the PlaylistManager prefix, not the Audio555035 action
				// prefix. PlaylistStatus.valueOf throws for a name it does not know.
				String statusString = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
				PlaylistStatus ps;
				
				if (statusString != null)
				{
					ps = PlaylistStatus.valueOf(statusString);
					
					switch (ps)
					{
						// Only an expansion failure changes the UI here; load and save failures
						// are received and otherwise ignored.
						case ERROR_EXPANDING:
							hideRefreshing();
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
    
	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread, then redraws the list in onPostExecute if anything changed.
	 * It reads the activity's fields directly through activity, which has to be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object>
	{
		Audio555035 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// With cacheEnabled false, every entry flagged as downloaded is marked not
				// downloaded, because the check at the downloaded flag requires both cacheEnabled
				// and a present file.
				boolean cacheEnabled = NetworkState.isAvailable();
				boolean wifiOnly = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					// playing means the service holds this playlist; otherwise AudioItem.empty()
					// is compared as the current item, so no row is treated as the playing one.
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playing ?
							 activity.audioService.getCurrentItem() :
							 AudioItem.empty();
					int count = activity.playlist.size();
					
					// The loop stops early once the task is cancelled; items that come back null
					// are skipped.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						// The cache is keyed by the item's location.
						String fromUri = item.uri;
						boolean isCurrentItem = AudioItem.areSame(item, currentItem);
						
						if (activity.audioCacheService.hasEntry(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							
							// The downloaded flag and the DOWNLOADED state are reconciled. A
							// flagged entry loses its flag when its file is gone. A DOWNLOADED
							// entry without the flag gains it if the file exists, and otherwise
							// drops back to NONE. Example: state DOWNLOADED, flag false, file
							// present gives setDownloaded(uri, true).
							if (cacheItem.downloaded)
							{
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUri, true);
								else
									activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// When isDownloadAllowed is true, a QUEUED entry is started here, but
							// only for cacheable items that are not live streams.
							if (wifiOnly && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!playing || !isCurrentItem)
								{
									activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// The service's current track then gets the live state. This also runs for
						// items without a cache entry. A service that is neither playing nor
						// paused leaves the mark unchanged.
						if (playing && isCurrentItem)
						{
							// This is the track the service is currently playing.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded reconciliation runs; no
					// playback marks are set.
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						
						if (activity.audioCacheService.hasEntry(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							
							if (cacheItem.downloaded)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUri, true);
								else
									activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			// The result is boxed so onPostExecute can unbox it and decide whether to redraw.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();
			
			// A cancelled task never touches the adapter; onStop cancels the task when the screen
			// stops.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
			
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * refer to the service after an unbind.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart does not bind again while a connection is
	 * still pending.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService audioCacheService;
	/**
	 * True while the cache service connection is up; onStop uses it, together with bindRequested,
	 * to decide whether to unbind.
	 */
	private boolean cacheBound;
	
	private CacheSyncTask cacheSyncTask;
	
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	private View trackInfoView;	
	/**
	 * The track-info dialog's content and scroll offset; all of it is written to and read back
	 * from the instance-state bundle so the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null means the progress dialog should be
	 * restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch; cancelled from the progress dialog and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last location that did not give a usable status page; hasNewHtml skips another fetch for
	 * the same location.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe an expandable playlist; such a playlist is loaded,
	 * expanded and saved through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 and then clear it.
	 */
	private boolean expandPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private android.view.MenuItem refreshItem;
	/**
	 * Records a refresh spinner that was requested before the menu item existed;
	 * onCreateOptionsMenu shows it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel for the share text when no other text could be built.
     */
    int currentIndex = -1;
    
    /**
     * The sound type and track that a permission prompt was for, kept because the answer arrives
     * later in onRequestPermissionsResult or onActivityResult; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * These three values serve both as sound types and as the request codes given to
     * requestPermissions, so the result callback can switch on them.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * The request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
	private PendingWork cacheHelper;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills it.
	 */
	private static final int DIALOG_NOW_PLAYING_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int controlsBackgroundColor;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls before any indicator is tinted.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * The last text given to setTrackTitle. It is saved across restarts and compared with no_track
	 * to decide whether a title may be replaced.
	 */
	private String statusText;
	
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on each blink tick to decide the label's next visibility.
	 */
	private boolean titleBlinkVisible = false;
	
    private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * A track index from the launching intent; it is played once the service and the playlist are
	 * both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect, the activity either adopts the service's instance of the same playlist or pushes
	 * its own playlist to the service, then plays any pending track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			
			// The UI refresh runs before the playlist reconciliation below, so it compares against
			// the activity's current playlist instance.
			updateNowPlayingUi();

			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with tracks that isSameAs reports as equal replaces the
				// activity's own, so both sides share one current index and one order. An
				// unrelated service playlist is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Switch to the service's instance of the same playlist.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Copy playlist from the activity to the service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				
				// A track requested by the launching intent takes precedence over a pending
				// expansion; both flags are cleared so the track plays only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				}
				else if (expandPending)
				{
					playTrack(0);
					expandPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	// Only the flag is cleared here; audioService keeps its last reference until
        	// onDestroy.
        	serviceBound = false;
        }

	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
			// The binder is expected to be a ServiceBinder; a different binder type fails the
			// cast.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			
			// Points the cache service at the shared cache file first, then merges this screen's
			// own cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio555035_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	cacheBound = false;
        	cacheHelper = null;
        }

	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking leaves it
	 * visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility
					(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while it plays. The runnable re-posts itself only
	 * while isPlaying is true, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)	
				return;
			
			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				
				// A position of -1 means the service has no position to report; the label then
				// reads 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
			}
			else
				return;
			
			// seekBar is non-null here because the earlier branch returned when it was missing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};
	
	/**
	 * A primary color of -1 keeps the controls' current background; the accent color, including
	 * -1, is always passed on to applyThemeColors.
	 */
	@Override
	protected final void applyColors(int colorPrimary, int colorAccent)
	{
		if (colorPrimary != -1)
		{
			controlsBackgroundColor = colorPrimary;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
		
		applyThemeColors(colorAccent);
	}
		
    /**
     * With an accent of -1, themeColor comes from the toolbar theme's foreground, and stays
     * unchanged if no toolbar theme is set. accentColor is then derived from themeColor through
     * the theme's secondary color. Buttons, title and times use themeColor; the shuffle and repeat
     * indicators start with accentColor until their update methods retint them.
     */
    private void applyThemeColors(int colorAccent)
    {
		if (colorAccent == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int defaultColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				themeColor = defaultColor;
			}
		}
		else
		{
			themeColor = colorAccent;
		}
		
		accentColor = themeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(themeColor);
	}
    
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if (position < 0)
			return;
		
		playTrack(position);
		
		getAnalyticsEvent();
		getString(R.string.Audio555035_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio555035");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio555035_activity_title);
	}
	
	@Override
	protected final boolean isAdEnabled()
	{
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The view is looked up lazily and cached; a layout without the view makes the call a no-op.
	 */
	private void setCurrentTime(final String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	
	private void setTotalTime(final String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling with
	 * the back key goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Records the request first, so the result callbacks know which sound type and track to use.
	 * If the permission is already held, the sound is set at once and the record is cleared.
	 * Otherwise the user is asked, with the rationale dialog first when the platform calls for
	 * one.
	 */
	private void requestStoragePermission(final int permissionType, final int item)
	{
		pendingPermissionType = permissionType;
		pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                        switch (which)
	                        {
	                            case DialogInterface.BUTTON_POSITIVE:
	                               // The request code is the pending type read when the button is
	                               // tapped, so onRequestPermissionsResult receives the sound type
	                               // as its request code.
	                               ActivityCompat.requestPermissions(
	                                   Audio555035.this,
	                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                   pendingPermissionType);
	                                break;
	
	                            case DialogInterface.BUTTON_NEGATIVE:
	                            default:
	                             // The permission is denied.
		                         pendingPermissionType = -1;
		                         pendingPermissionItem = -1;
	                              break;
	                        }
	                    }
                    },
                   	new DialogInterface.OnCancelListener()
           			{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
           			}
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        }
        else
        {
			switch (permissionType)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
       		pendingPermissionType = -1;
       		pendingPermissionItem = -1;
        }
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package after a confirmation.
	 * The answer returns in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
	 * the storage step.
	 */
	private void requestSettingsPermission(final int permissionType, final int item)
	{
		pendingPermissionType = permissionType;
		pendingPermissionItem = item;
		
       	showConfirmDialog(getString(R.string.write_settings_permission_request),
       		new DialogInterface.OnClickListener()
       		{
       	   		@Override
       	   		public void onClick(DialogInterface dialog, int which)
       	   		{
       	   			switch (which)
       	   			{
       	   				case DialogInterface.BUTTON_POSITIVE:
       	   					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
       	   					intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
       	   					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
       	   					break;
	
       	   				case DialogInterface.BUTTON_NEGATIVE:
       	   				default:
       	   					// The permission is denied.
       	   					pendingPermissionType = -1;
       	   					pendingPermissionItem = -1;
       	   					break;
       	   			}
       	   		}
       		},
       		new DialogInterface.OnCancelListener()
       		{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
       		}
       	);
	}

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

        return true;
    }
    
	/**
	 * When write-settings access came back granted and a request is pending, the flow continues
	 * with the storage step; otherwise the pending request is dropped. Example: ringtone chosen
	 * for track 3 records type 1 and item 3; once access is granted this calls
	 * requestStoragePermission(1, 3), which ends in setRingtone(3, TYPE_RINGTONE).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionItem != -1)
						requestStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected decodes. The group numbers here must stay in step with the switch
     * there.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        
        AudioItem item = playlist.getItem(position);
        
        if (item != null)
        {
	        menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
        if (ringtoneEnabled && canSetRingtone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		// Download entries appear only for cacheable items that are not live streams.
		if (item != null && item.isCacheable() && !item.type.isLiveStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
		// Pause and stop are offered only for the row that is the service's current track in this
		// playlist.
		if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	}
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	Intent intent = null;
		// The item id is the track position set in onCreateItemContextMenu; -1 is handed to the
		// superclass.
		int itemId = item.getItemId();
    	
    	if (itemId == -1)
    		return super.onContextItemSelected(item);

    	switch (item.getGroupId())
		{
	        case 1:
	        {
	            if (ringtoneEnabled)
	            {
					// On API 23 and later, without write-settings access, the settings step comes
					// first and leads into the storage step through onActivityResult; otherwise
					// the storage step starts at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
					{
						requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
					else
					{
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
	            }
				
				return true;
	        }

	        case 2:
	        {
	            if (notificationEnabled)
	            {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
					{
						requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					}
	            }

				return true;
	        }

	        case 3:
	        {
	            if (alarmEnabled)
	            {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
					{
						requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					}
					else
					{
						requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					}
	            }
				
				return true;
	        }
			
			case 4:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String trackInfo = buildNowPlayingText(audioItem);
							// An item without title or location gives an empty text, so a generic
							// label is shared instead.
							if (trackInfo.length() == 0)
								trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				
				return true;
			}

	        case 6:
	        {
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(itemId);
	                if (audioItem != null)
	                {
	                	audioItem.type.isLiveStream();
	                	trackInfoItem = audioItem;
	                	// Showing the progress dialog triggers onPrepareDialog, which starts the
	                	// metadata fetch for trackInfoItem.
	                	showDialog(DIALOG_GETTING_TRACK_INFO);
	                }
	            }
	            
	            return true;
	        }
			
			case 11:  // Download and play
			{
		        if (playlist != null)
		        {
		            AudioItem audioItem = playlist.getItem(itemId);
		            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
		            {
		            	// Each PendingIntent gets its own request code, because PendingIntents
		            	// that differ only in extras would otherwise be treated as the same one
		            	// and replace each other.
		            	int requestCode = RequestCodes.next();
		            	
		            	Playlist playlistToPlay = playlist;
		            	String title = audioItem.title;
		            	
		                // Build a playback intent that can be invoked by the audio cache service.
		            	Intent playbackIntent;
		            	// Builds a PLAY intent for AudioService carrying the track index, player
		            	// type, playlist id, manager prefix and title. It is wrapped in a
		            	// PendingIntent and handed to the cache service as the auto-play intent,
		            	// together with a second PendingIntent that asks the playlist manager to
		            	// load this screen's saved playlist file.
		            	playbackIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null,
		            							   this, AudioService.class);
		            	playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemId);
		            	playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
		            	if (playlistToPlay != null)
		            	{
		            		playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
		    										playlistToPlay.id);
		            	}
						playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
												Audio555035_PlaylistManager.getActionPrefix());
		            	if (title != null && !title.isEmpty())
		            	{
		            		playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
		            	}
		        		
						Intent loadIntent = Audio555035_PlaylistManager.buildLoadIntent
											(Audio555035.this, "Audio555035_playlist.json");
						PendingIntent loadPending = PendingIntent.getService
													(Audio555035.this, RequestCodes.next(),
													 loadIntent, 0);
						
		            	playbackIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", loadPending);
		            	
						PendingIntent autoPlay = PendingIntent.getService
												 (Audio555035.this, requestCode, playbackIntent, 0);
						// getService with flags 0 creates the PendingIntent if needed; a null
						// result aborts with a toast before any download starts.
						if (autoPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null)
							audioCacheService.startDownload
								(audioItem.uri, false, true, autoPlay);
						else
						{
			       	        Intent downloadIntent;
	    	    			downloadIntent = new Intent
		    					("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
		    					 null, getApplicationContext(),
		    					 AudioCacheService.class);
			    	    	downloadIntent.putExtra
			    	    		       ("com.mivorio.dev712412.app997895.extra.FROM_URI",
			    	    		        audioItem.uri);
			    	    	downloadIntent.putExtra
			       	    		   	   ("com.mivorio.dev712412.app997895.extra.AUTOPLAY",
			       	    		        true);
				    	    downloadIntent.putExtra
			       	    		   	   ("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
			       	    		        autoPlay);
			       	    	
			       	    	startService(downloadIntent);
						}
						
						getAnalyticsEvent();
						getString(R.string.Audio555035_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio555035");
		            }
		        }
		        
		        return true;
			}

			case 12:  // Download with no auto play
			{
		        if (playlist != null)
		        {
		            AudioItem audioItem = playlist.getItem(itemId);
		            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
		            {
		            	if (audioCacheService != null)
		            		audioCacheService.download(audioItem.uri);
		            	else
		            	{
		       	        	Intent downloadIntent;
	    	    			downloadIntent = new Intent
		    					("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
		    					 null, getApplicationContext(),
		    					 AudioCacheService.class);
			    	    	downloadIntent.putExtra
			    	    		       ("com.mivorio.dev712412.app997895.extra.FROM_URI",
			    	    		        audioItem.uri);
			       	    	downloadIntent.putExtra
			       	    		   	   ("com.mivorio.dev712412.app997895.extra.AUTOPLAY",
			       	    		        false);
			       	    	
			       	    	startService(downloadIntent);
		            	}
		            }
		        }
		        
		        return true;
			}

			case 13:  // Cancel download
			{
		        // Cancelling needs a bound cache service; without one the choice does nothing.
		        if (playlist != null && audioCacheService != null)
		        {
		            AudioItem audioItem = playlist.getItem(itemId);
		            if (audioItem != null)
		            {
		            	audioCacheService.cancelDownload(audioItem.uri);
		            }
		        }
		        
		        return true;
			}

			// Both entries call playTrack with the row's index, so they behave the same here.
			case 14:  // Resume play stream
			case 15:  // Play stream from beginning
			{
				playTrack(itemId);
					
				getAnalyticsEvent();
				getString(R.string.Audio555035_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio555035");
						
				return true;
			}
					
			case 16:  // Pause
			{
				// The current-track check is repeated because the service may have moved on while
				// the menu was open.
				if (audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
												   null, this, audioService.getClass());
					startService(pauseIntent);
				}
				
				return true;
			}
			
			case 17:  // Stop
			{
				if (audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
												   null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				return true;
			}
			
			case 18:  // Reset playback position
			{
				// For the service's current track the service seeks to 0 and the cached progress
				// is zeroed. For another track only the cached progress is zeroed. Without a cache
				// service that second case changes nothing and the list is not redrawn. Without an
				// audio service nothing happens at all.
				boolean do_notify = false;
				
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						do_notify = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						do_notify = true;
					}

					if (do_notify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			}

			case 19:  // Delete cached file
			{
		        if (playlist != null)
		        {
		            AudioItem audioItem = playlist.getItem(itemId);
		            if (audioItem != null)
		            {
		            	if (audioCacheService != null)
		            		audioCacheService.deleteCachedFile(audioItem.uri);
		            	else
		            	{
		            		Intent deleteIntent;

		    	    		deleteIntent = new Intent
		    					("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
		    					 null, getApplicationContext(),
		    					 AudioCacheService.class);
		    		    	deleteIntent.putExtra
		    		    		       ("com.mivorio.dev712412.app997895.extra.FROM_URI",
		    		    		        audioItem.uri);
		    		       	
		    		       	startService(deleteIntent);
		            	}
		            }
		        }
		        
		        return true;
			}
			
    		default:
    		{
	            break;
    		}
		}
    	
       	return super.onContextItemSelected(item);
   }

    /**
     * Builds the share text. The title comes first, then artist, album and year in brackets, comma
     * separated, with only the ones present; a web location is appended. Example: title Song,
     * artist A, album B gives Song (A, B). Without a title only the location is used, and a null
     * item gives an empty text. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
		StringBuilder builder = new StringBuilder();
		
		if (item != null)
		{
			String title = item.title;
        	
			if (title != null && title.length() > 0)
			{
            	String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
			    
				builder.append(title);

				// Example with a title and year only: T and 1999 give T (1999); without artist,
				// album or year no brackets are added.
				if (hasArtist || hasAlbum || hasYear)
			    {
					builder.append(" (");
						
					if (hasArtist)
				    {
						builder.append(artist);
				    	if (hasAlbum)
				    	{
				    		builder.append(", ");
				    		builder.append(album);
				    	}
				    	
				    	if (hasYear)
				    	{
				    		builder.append(", ");
				    		builder.append(year);
				    	}
				    }
				    else if (hasAlbum)
				    {
				    	builder.append(album);
				    	if (hasYear)
				    	{
				    		builder.append(", ");
				    		builder.append(year);
				    	}
				    }
				    else if (hasYear)
				    {
				    	builder.append(year);
				    }
			    
				    builder.append(")");
			    }
				
				// A remote item's location is appended after a space, so a title with a web
				// location gives Song (A, B) followed by the location.
				if (item.isRemote())
				{
					if (builder.length() > 0)
						builder.append(" ");
					builder.append(item.uri);
				}
			}
			else
			{
				String location = item.uri;
				
				if (location != null && location.length() > 0)
					builder.append(item.uri);
			}
		}
		
		return builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
    }
    
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands the activity's playlist to the service, even if the service
				// held another one, and starts at the playlist's current index, or 0 with no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(),
											   null, this, audioService.getClass());
				intent.putExtra
					("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
					 (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAnalyticsEvent();
				getString(R.string.Audio555035_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio555035");
			}
			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
											   null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.prev)
		{
			// With this playlist playing, prev and next are sent to the service; otherwise only
			// the local current index moves and the list is redrawn, with nothing played.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
											   null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
											   null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next
					(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between two modes, and the toast text tells the user which one is
			// now active.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}

		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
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
			
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		boolean needTrackInfo = false;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setupToolbar(R.string.Audio555035_activity_title);

		// The controls are inflated from a stub; with NO_ID the inflated view keeps the id from
		// its own layout instead of taking the stub's id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// recyclerView is not null-checked here, and later code uses it freely, so the layout must
		// contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
	    layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The saved bundle restores the track-info dialog, the title, the refresh flags and any
		// pending permission request.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingPermissionItem = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// A requested track is played later, once the service and playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		expandPending = false;
		
		// When the manager is not busy, an expandable playlist is loaded from its saved file and a
		// plain one is built at once from the resource arrays with the current modes, with no
		// manager round trip.
		if (!Audio555035_PlaylistManager.isLoading(this))
		{
			// Figure out if we may need to expand the playlist.
    		playlistExpandable = Playlist.isExpandable
    			(this, R.array.Audio555035_track_types, R.array.Audio555035_track_files);
    			
    		if (playlistExpandable)
    		{
				needRefreshAction = true;

				// Load the saved playlist unless it is more than 24 hours old.
	        	loadPlaylist((needTrackInfo || showingTrackInfo) ? 0L : 24 * 60 * 60 * 1000);
    		}
    		else
    		{
	        	Playlist.PlaylistExpander expander;
	        	Playlist newPlaylist;

	        	expander = new Playlist.PlaylistExpander(this);
	        	expander.name = "Audio555035/playlist_997895_712412_555035";
	        	expander = expander.fromResources
	                       	(this,
	                       	R.array.Audio555035_track_files,
	                       	R.array.Audio555035_track_titles,
	                       	R.array.Audio555035_track_descriptions,
	                       	R.array.Audio555035_track_types);

	        	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();

	        	newPlaylist = expander.build();

	        	playlist = newPlaylist;
	        	refreshList();
        	}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the expandable flags; a restored
			// start keeps the ones from the bundle. The spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
						(this, R.array.Audio555035_track_types, R.array.Audio555035_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio555035_PlaylistManager.isExpanding(this))
				showRefreshing();
		}
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Tints the controls with the toolbar theme's colors until applyColors supplies others.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK and
			// cancel clear showingTrackInfo so the dialog is not restored later.
			case DIALOG_NOW_PLAYING_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton
						(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
						(new DialogInterface.OnCancelListener()
						 {
							 @Override
							 public void onCancel(DialogInterface dialog)
							 {
								 showingTrackInfo = false;
							 }
						 }
					)
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the running fetch. removeDialog
						// discards the dialog, so the next showDialog builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set up share action
		if (shareMenuEnabled)
		{
			android.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Set up refresh action
		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable playlists; a spinner requested earlier
			// is shown now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshing();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		// This is the only place audioService is cleared.
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		int itemId = item.getItemId();

		boolean handled = false;
		
		switch (itemId)
		{
			case R.id.share:
			{
				Intent intent;
				
				String trackInfo = "";
				// Sharing prefers the service's now-playing text, skipping the no_track label and
				// adding a web location for remote items. It then falls back to the playlist's
				// current item, and finally to a generic track label.
				if (audioService != null &&
					audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					trackInfo = buildNowPlayingText(currentItem);
				}
				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);
				
				handled = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}
			
			// The shuffle items leave handled false, so the superclass also receives them; the
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
				
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
					
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
					
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				savePosition();
				expandPlaylist();

				getAnalyticsEvent();
				getString(R.string.Audio555035_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio555035");
				
		        Analytics.trackEvent("Audio", "Refresh", null);
				
				handled = true;
				break;
			}
				
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			default:
				break;
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the list position, player state and current track each time the screen is paused.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView textView;
		View header, line;
		
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_NOW_PLAYING_INFO)
		{
			// Each section (artist, album, year, status, description) shows its heading, divider
			// and text only when its value is non-empty. showTrackInfo sets artist, album and year
			// to empty, so those sections are hidden for items it fills.
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText
						((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				
			    header = trackInfoView.findViewById(R.id.artist_heading);
			    line = trackInfoView.findViewById(R.id.artist_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			    {
			    	if (header != null)
			    		header.setVisibility(View.VISIBLE);
			    	if (line != null)
			    		line.setVisibility(View.VISIBLE);
			    	if (textView != null)
			    	{
			    		textView.setText(trackInfoArtist);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (header != null)
			    		header.setVisibility(View.GONE);
			    	if (line != null)
			    		line.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
			    
			    header = trackInfoView.findViewById(R.id.album_heading);
			    line = trackInfoView.findViewById(R.id.album_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			    {
			    	if (header != null)
			    		header.setVisibility(View.VISIBLE);
			    	if (line != null)
			    		line.setVisibility(View.VISIBLE);
			    	if (textView != null)
			    	{
			    		textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (header != null)
			    		header.setVisibility(View.GONE);
			    	if (line != null)
			    		line.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
			    
			    header = trackInfoView.findViewById(R.id.year_heading);
			    line = trackInfoView.findViewById(R.id.year_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0)
			    {
			    	if (header != null)
			    		header.setVisibility(View.VISIBLE);
			    	if (line != null)
			    		line.setVisibility(View.VISIBLE);
			    	if (textView != null)
			    	{
			    		textView.setText(trackInfoYear);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (header != null)
			    		header.setVisibility(View.GONE);
			    	if (line != null)
			    		line.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
			    
			    header = trackInfoView.findViewById(R.id.shoutcast_heading);
			    line = trackInfoView.findViewById(R.id.shoutcast_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			    {
			    	if (header != null)
			    		header.setVisibility(View.VISIBLE);
			    	if (line != null)
			    		line.setVisibility(View.VISIBLE);
			    	if (textView != null)
			    	{
			    		textView.setText(trackInfoShoutcast);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else
			    {
			    	if (header != null)
			    		header.setVisibility(View.GONE);
			    	if (line != null)
			    		line.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
			    
			    header = trackInfoView.findViewById(R.id.description_heading);
			    line = trackInfoView.findViewById(R.id.description_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			    {
			    	if (header != null)
			    		header.setVisibility(View.VISIBLE);
			    	if (line != null)
			    		line.setVisibility(View.VISIBLE);
			    	if (textView != null)
			    	{
			    		textView.setText(trackInfoDescription);
			    		textView.setVisibility(View.VISIBLE);
			    		
			    		// Restore the saved scroll position of the info view.
			    		final ScrollView verticalScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if (verticalScrollView != null)
			    			verticalScrollView.post(new Runnable()
			    					{
			    						@Override
			    						public void run()
			    						{
			    							verticalScrollView.scrollTo(0, trackInfoScrollY);
			    						}
			    					}
			    				);
			    	}
			    }
			    else
			    {
			    	if (header != null)
			    		header.setVisibility(View.GONE);
			    	if (line != null)
			    		line.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream's status is fetched unless its location last failed as a
					// status page; in that case the dialog shows only the item's own data.
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask loader = new StreamInfoTask
						(
							new StreamInfoTask.ResultListener()
							{
            					@Override
            					public void onResult(StreamMetadata trackInfo)
            					{
            						showTrackInfo(item, trackInfo);
            					}

            					@Override
            					public void onError(String location, int code)
            					{
            						// Only a page that holds no status keeps the location in lastBadHtml.
            						if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE)
            							lastBadHtml = location;
            					}
							}
						);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
						return;
					}
					
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				
				trackInfoItem = item;
				MetadataCallback listener = new MetadataCallback()
				{
            		@Override
            		public void onMetadata(TrackMetadata trackInfo)
            		{
            			// The dialog shows the item's own title and description; tags are not shown.
            			showTrackInfo(item, StreamMetadata.empty());
            		}
				};
	
				// Assets are read from the playlist's folder, or from the default folder name
				// without a playlist. Example: folder music and location a.mp3 give music/a.mp3;
				// an empty folder leaves the location unchanged.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String fromLocation = item.uri;
						String locationPrefix = playlist != null ? playlist.folder : "Audio555035/playlist_997895_712412_555035";
						if (locationPrefix != null && !"".equals(locationPrefix))
							fromLocation = locationPrefix + "/" + fromLocation;
		            
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor; the dialog then shows the item's own data.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromLocation)});
						return;
					}
					catch (IOException e)
		            {
		            	e.printStackTrace();
		            	
		            	trackInfoTask = null;
		            	trackInfoItem = null;
			            if (handler != null)
			            	handler.post(new Runnable()
			            	{
			            		@Override
			            		public void run()
			            		{
			            			showTrackInfo(item, StreamMetadata.empty());
				            	}
			            	});
			            return;
		            }
				}
				
				RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			
			// With no item to look up, the progress dialog is removed in a posted runnable rather
			// than directly inside onPrepareDialog.
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		android.view.MenuItem shuffleMenuItem, repeatMenuItem;
		SubMenu subMenu;
		
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The checked submenu entries mirror the stored modes; any repeat mode other than
				// ONE_TRACK or ALL_TRACKS checks the off entry.
				int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleMenuItem = subMenu.findItem(shuffleItemId);
				if (shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				repeatMenuItem = subMenu.findItem(repeatItemId);
				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type; on a grant the remembered track is set as that
		// sound.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending record is cleared after every result, including a denial and an unknown
		// request code.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// An expandable playlist is re-synced with the manager on restart: EXPANDED triggers
		// another expansion, SAVED reloads the file if it is under 24 hours old, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio555035_PlaylistManager.readStatus(Audio555035.this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Save the track info dialog state so it can be restored after a configuration change.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved, and onCreate reads back 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View verticalScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (verticalScrollView != null)
			{
				trackInfoScrollY = verticalScrollView.getScrollY();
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
		outState.putInt("PendingRingtoneType", pendingPermissionType);
		outState.putInt("PendingRingtoneTrack", pendingPermissionItem);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
    	// The services are bound once per start; bindRequested blocks a second bind while a
    	// connection is pending.
    	if (!serviceBound && !bindRequested)
    	{
			bindRequested = true;

    		Intent intent;
    		
		    intent = new Intent
		    	("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
        	// BIND_AUTO_CREATE creates each service if it is not running. The audio bind intent
        	// carries the START action and player type, while the cache service is bound with a
        	// plain intent.
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
        // Each receiver is registered with the local broadcast manager only if it is not already
        // registered; onStop unregisters it and sets the field to null.
        if (audioServiceReceiver == null)
        {
	        IntentFilter intentFilter;
	        
	        intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
	        	broadcastManager.registerReceiver
	        		(audioServiceReceiver, intentFilter);
	        }
        }
                
        if (setRingtoneReceiver == null)
        {
        	IntentFilter intentFilter;
        	
        	intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null)
        	{
        		broadcastManager.registerReceiver
        			(setRingtoneReceiver, intentFilter);
        	}
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter intentFilter;
        	
        	intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
            	broadcastManager.registerReceiver
            		(playlistManagerReceiver, intentFilter);
            }
        }
	    
	    // Before the service connects, audioService is still null on a first start, so this shows
	    // the no-track state until onServiceConnected refreshes the UI.
	    updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop, unless the manager is already saving.
		if (playlistExpandable &&
			!Audio555035_PlaylistManager.isSaving(this))
				savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// The cache bind was requested alongside the audio bind in onStart, so bindRequested is
		// copied before it is reset and used to decide whether to unbind the cache too.
		boolean cacheRequested = bindRequested;
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
        	bindRequested = false;
		}
		if (cacheBound || cacheRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
        if (audioServiceReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
		if (setRingtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        
        hideRefreshing();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.action.SAVE",
									   null, this,
									   Audio555035_PlaylistManager.class);
		intent.putExtra
			("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
			 "Audio555035_playlist.json");
		// The intent carries only the file name, so the manager's loaded playlist must be set to
		// this instance before the service starts.
		Audio555035_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void savePosition()
	{
		if (layoutManager == null)
			return;
		
		// The first fully visible row is saved, or 0 when none is fully visible; refreshList
		// scrolls back to it. commit writes synchronously.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	private void showRefreshing()
	{
		// Without a refresh item yet, remember to show progress once the menu is created.
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;
		startProgressWhenReady = pending;
	}
	
	private void hideRefreshing()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}
	
	/**
	 * Asks the playlist manager to fill a playlist from the resource arrays and save it when done.
	 * The expander here is given no resource arrays, unlike onCreate's; the arrays go to the
	 * manager as resource ids, and the built playlist is placed as the manager's loaded playlist
	 * first.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.action.EXPAND",
									   null,
									   getApplicationContext(),
									   Audio555035_PlaylistManager.class);
		Playlist.PlaylistExpander expander;
		Playlist newPlaylist;

		expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Audio555035/playlist_997895_712412_555035";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		
		newPlaylist = expander.build();
    	Audio555035_PlaylistManager.setLoadedPlaylist(newPlaylist);
		
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio555035_track_files);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio555035_track_titles);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio555035_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio555035_track_types);
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
						"Audio555035_playlist.json");
		
		intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		showRefreshing();
	}
	
	/**
	 * Creates the adapter once and swaps the playlist into it on later calls, then restores the
	 * saved scroll position.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio555035));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// A pending track plays only when the service is stopped, or paused on another playlist;
		// the precedence is isStopped or (isPaused and not playingThis). Example: a service paused
		// on this playlist plays nothing, but the request is still cleared.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending track or expansion the method returns here; expandPending is
				// already false in that case.
				if (!expandPending)
					return;
				
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThis)
					playTrack(0);
			}
			expandPending = false;
		}
	}
	
	// Carries the service's current track and state over to a new instance of its playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				// Both callers set playlist to newPlaylist before calling, so this checks whether
				// the service already holds the new instance. If it does, only the playback state
				// is copied. Otherwise the new playlist must pass isSameAs, or the service
				// is left untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// If the service's own index no longer points at its current item, that item
					// is looked up in the new playlist, first as an item and then by location.
					// Example: the current item at old index 4 but at index 6 in the new list
					// gives 6.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							currentTrack = newPlaylist.indexOf(trackItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(trackItem.uri);
						}
						else
							currentTrack = -1;
					}
					
					// Don't set index to -1
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				
				// The service's playback state is copied even when the service already holds the
				// new instance.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist is handed to the service even when the service had no playlist
			// before.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateNowPlayingUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					String currentTime;
			        
			        seekBar.setMax(audioService.getDuration());
					
			        // The title is replaced only when the view is not cached yet, nothing has been
			        // shown, or no_track is shown, so an error message set by a broadcast stays
			        // visible.
			        if (trackTitleView == null ||
			        	statusText == null ||
			        	statusText.equals(getString(R.string.no_track)))
			        {
						setTrackTitle(audioService.getNowPlayingText());
			        }
			        
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);
	
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					else
						totalTime = "0:00";
					
					setTotalTime(totalTime);
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				
		        // A fresh listener is set on each refresh. A user drag seeks the service only
		        // while this playlist is playing, but the time label follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		        {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		        });
		        
		        updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Neither disconnected nor playing another playlist: every control is reset to the
				// no-track state and the list is redrawn.
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Modes live in a named preferences file, separate from the per-activity preferences that
	 * savePosition uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * valueOf throws for an unknown stored name; a missing key falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString
					("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * As with shuffle, valueOf throws for an unknown stored name; a missing key gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString
					("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * The local current index is set first; the service is only told to play when both the
	 * adapter's item and the service exist. If the service is not bound, it is bound with the same
	 * play intent, and the UI is refreshed from onServiceConnected instead.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		
        if (item != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
		    audioService.retryCount = 0;
			audioService.setAutoStart(false);
		  
			Intent intent = new Intent(
				  audioService.getPlayAction(), null,
				  this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
			startService(intent);

		    // Clearing the cached title view makes the next setTrackTitle look it up again.
		    trackTitleView = null;
						
			if (!serviceBound)
			{
				bindRequested = true;
				bindService
					(intent, audioConnection,
					 Context.BIND_AUTO_CREATE);
				return;
			}
			
			updateNowPlayingUi();
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compares playlists only; the result does not depend on whether the service is playing or
		// paused.
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True only for a non-empty name whose path inside the cache service's folder exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist, and the service's playlist only
	 * when its order differs from the activity's, so a single shared instance is not shuffled
	 * twice. SEQUENTIAL only sets the mode; no reordering happens here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyMessage)
	{
	    if (playlist != null)
	    {
	        playlist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
	            playlist.shuffle();
	    }
	    
	    Playlist servicePlaylist = null;
	    
	    if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        
	    if (servicePlaylist != null)
        {
	        servicePlaylist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
        }
	    
	    updateShuffleIndicator(shuffleMode);
	    SharedPreferences pref = getPrefs();
	    if (pref != null)
	    {
	        SharedPreferences.Editor ed = pref.edit();
	        if (ed != null)
	        {
	            ed.putString("PLAYLIST_MODE", shuffleMode.name());
	            ed.commit();
	        }
	    }
	    
		if (notifyMessage != null && notifyMessage.length() > 0)
		    showToast(notifyMessage);
	}
    
	/**
	 * SEQUENTIAL, and any unlisted mode, resets the icon and uses the accent color; SHUFFLE keeps
	 * the icon and uses the theme color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
	    ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (iv != null)
	    {
	    	int colorFilter;
	    	switch (shuffleMode)
	    	{
	    		default:
	    		case SEQUENTIAL:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                colorFilter = accentColor;
	    			break;
	    		case SHUFFLE:
	                colorFilter = themeColor;
	    			break;
	    	}
    	
	    	iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	    }
	}
	
	/**
	 * The service receives the mode directly, the local playlist keeps a copy, and the choice is
	 * saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
	    if (playlist != null)
	        playlist.repeatMode = repeatMode;
	    updateRepeatIndicator(repeatMode);
	    SharedPreferences pref = getPrefs();
	    if (pref != null)
	    {
	        SharedPreferences.Editor ed = pref.edit();
	        if (ed != null)
	        {
	            ed.putString("REPEAT_MODE", repeatMode.name());
	            ed.commit();
	        }
	    }
	    
	    if (notifyMessage != null && notifyMessage.length() > 0)
	        showToast(notifyMessage);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
	    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
	    if (iv != null)
	    {
	    	int colorFilter;
	    	switch (repeatMode)
	    	{
	    		default:
	    		case OFF:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                colorFilter = accentColor;
	    			break;
	    		// Each mode sets its own icon and tint; any unlisted mode is drawn the same way as
	    		// OFF.
	    		case ONE_TRACK:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                colorFilter = themeColor;
	    			break;
	    		case ALL_TRACKS:
	                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	                colorFilter = themeColor;
	    			break;
	    	}
	    	
	    	iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	    }
	}
	
	private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        
        // One Toast object is reused, so rapid taps replace the text instead of queueing several
        // toasts.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
        Intent intent;

    	// Reload the saved playlist if it isn't too old
    	intent = new Intent
    		("com.mivorio.dev712412.app997895.Audio555035.PlaylistManager.action.LOAD", null, Audio555035.this, Audio555035_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
    					"Audio555035_playlist.json");
    	intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					maxAgeMilliseconds);
    	startService(intent);
	}
	
	private void setRingtone(int index, int type)
    {
        // Setting a sound needs mounted external storage, a valid index, a non-live item, and
        // telephony for the ringtone type. The item, its folder and the type go to
        // SetRingtoneService, which reports back through SetRingtoneReceiver's actions.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
				if (item.type.isLiveStream())
				{
					 Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					 return;
				 }
				 else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
				 {
					 Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					 return;
				 }
				 
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
        	    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager sounds throws; the callers in this class only
     * pass those three.
     */
    private String getRingtoneTypeLabel(int type)
    {
    	int labelId;
    	
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            	labelId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
            	labelId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
            	labelId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(labelId);
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// Pause is shown only while this playlist is the one playing; in every other case play is
    	// shown.
    	boolean myTrack = playing && isPlayingThisPlaylist();
    	
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (myTrack)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (myTrack)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }

	private void startBlinking()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}
	
	private void stopBlinking()
	{
		// The label is left visible after stopping, so a stop mid-blink cannot leave it hidden;
		// before the label has been looked up this does nothing.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTrackTitle(String trackTitle)
    {
    	// statusText is updated even when the view is missing, so the saved state still holds the
    	// latest title.
    	statusText = trackTitle;
    	
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(trackTitle);
    }

	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * Clears the task fields, then removes the progress dialog and opens the info dialog on the
     * handler's thread. For stream metadata the title gets the song on a second paragraph, and the
     * status block lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo)
    {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				
					String shoutcastInfo;
					// The comparison is by identity, so only the exact instance returned by
					// StreamMetadata.empty() counts as having no stream data.
					if (trackInfo != null && trackInfo != StreamMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
								item.title + separator + separator + trackInfo.getSongTitle() :
								item.title;
						shoutcastInfo = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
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
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_NOW_PLAYING_INFO);
					Analytics.trackEvent("Audio", "Show Track Info", hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
    }
    
    private boolean hasNewHtml(String location)
    {
    	// A null location counts as already failed; any other location is fetched unless it equals
    	// the last failed one.
    	return location != null && !location.equals(lastBadHtml);
    }
	
	// Ringtones can be set only on devices with telephony.
	private boolean canSetRingtone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as able to set ringtones; otherwise the phone type
		// must be something other than none.
		return telephonyManager == null ||
			   (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
}
