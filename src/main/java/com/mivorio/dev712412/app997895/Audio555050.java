/*
 * Runs one audio playlist screen: it shows the playlist in a RecyclerView and mirrors a bound
 * playback service in a seek bar, time labels, title, play/pause buttons and shuffle/repeat icons.
 * The playlist comes from a playlist-manager service that loads, expands and saves it and replies
 * by local broadcast, or it is built straight from resource arrays. Commands reach the playback
 * service as started intents. Its state, position, title and error broadcasts are ignored unless
 * it plays this screen's playlist. Bindings and receivers live from onStart to onStop, and row
 * context menus set sounds, share, show info and manage cached downloads.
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

import com.mivorio.dev712412.app997895.AudioService.PlaybackState;
import com.mivorio.dev712412.app997895.CacheItem.CacheState;
import com.mivorio.dev712412.app997895.Playlist.AdvanceReason;
import com.mivorio.dev712412.app997895.Playlist.PlaylistSource;
import com.mivorio.dev712412.app997895.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;
import com.mivorio.dev712412.app997895.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev712412.app997895.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

public class Audio555050 extends MivorioActivity implements View.OnClickListener, ContextMenuListener, ItemClickListener {
    /**
     * Static, so every instance of this screen asks the same gate; isAdEnabled queries it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet. Several
     * handlers compare it with the no_track string to decide whether to replace or blank the
     * title, and it is saved and restored across recreation under "StatusText".
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when the item or the
     * now-playing text gives no label; it starts at -1.
     */
    int playIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects, so no status from a dead connection is kept.
     */
    private PendingWork cacheStatus;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so its
     * result cannot repaint a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart
     * does not bind a second time. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private Toast toast = null;
    /**
     * When true, track 0 is played once both the service and the playlist are ready, and the flag
     * is then cleared so this happens at most once. onCreate resets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Whether the track resources must be expanded by the playlist manager instead of being read
     * directly. It selects load versus direct build in onCreate, enables saving in onStop and
     * reloading in onRestart, and is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Track index waiting for a permission before it is set as a sound. It is paired with
     * permissionRequestCode, and -1 in both means nothing is pending. Every path that finishes or
     * abandons the request resets the two together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Menu code of the sound being set (1 ringtone, 2 notification, 3 alarm). It is also used as
     * the runtime permission request code, so onRequestPermissionsResult can map it back.
     */
    private int permissionRequestCode = -1;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist is expandable.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can start the spinner later. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once the service
     * and the playlist are both available and is then reset to -1. It takes precedence over
     * playFirstOnLoad.
     */
    private int autoPlayTrack = -1;
    /**
     * Background color last applied to the music controls by applyColors.
     */
    private int musicControlsColor;
    /**
     * Tint for the play, pause, prev and next icons, the title and the time labels.
     * applyThemeColors replaces this start value from onCreate.
     */
    private int primaryTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is derived from
     * primaryTint in applyThemeColors.
     */
    private int secondaryTint = -536870913;

    /**
     * These feature switches gate both the context menu entries and their handlers in
     * onContextItemSelected. shareMenuEnabled decides whether the toolbar share item is shown as
     * an action or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick. The runnable applies it and then flips it, so
     * the current-time label alternates between shown and hidden while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main looper. Task callbacks use it to touch
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Started on the Paused state and stopped on every other state. stopTimeBlink also forces the
     * label visible so it cannot stay hidden after a blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The track info fields hold the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog shows and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", so after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose page was reported as not a usable status page. isNewBadHtml
     * compares against it so that URL is not fetched again. Only one URL is remembered, and it is
     * persisted as "LastBad7Html".
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True from showDialog(2) until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated info layout, created in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying is
     * true, so the polling ends by itself after a pause or stop and has to be posted again by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none: the bar gets -1 and the label shows
            // "0:00" instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrentText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrentText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder exposes the service through serviceRef; the UI is refreshed immediately so
        // the controls match the service's state.
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        serviceBound = true;
        refreshPlaybackUi();

        // A service that is already paused on this playlist restarts the blinking time label that
        // onStop turned off.
        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
          startTimeBlink();

        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // The service's playlist is taken over only when it is non-empty and isSameAs reports
          // the same list. Both then share one instance, so the index and mode changes made here
          // reach the service directly. A different non-empty playlist in the service is left
          // alone.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSameAs(servicePlaylist)) {
              // Use the service's playlist
              playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoStart(false); // Make sure we won't keep playing after this

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          } else {
            // An empty or missing service playlist is replaced by this screen's playlist, with the
            // retry count reset and auto start off.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false); // Make sure we won't keep playing after this
          }

          // Auto-play requests wait until this point because playTrack returns early without a
          // service. An explicit track wins over playing from the start, and both flags are
          // cleared so the play happens only once.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnLoad = false;
          } else if (playFirstOnLoad) {
            playTrack(0);
            playFirstOnLoad = false;
          }
        }

        // The icons are read from preferences, which getShuffleMode and getRepeatMode consult
        // first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }
    };

    /**
     * Applies playback broadcasts from the audio service to the controls. Each one is dropped
     * first when the service is not playing this screen's playlist, so another screen's playback
     * never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!isPlayingCurrentPlaylist())
          return;

        if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
          String playbackStateString = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
          intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

          // valueOf throws when the state extra is missing or is not a PlaybackState name.
          PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);
          switch (playbackState) {
            case Stopped:
              // onStop nulls the cached seek bar, so it is looked up again before being reset.
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setTimeCurrentText("0:00");
              updatePlayPauseButtons(false);
              stopTimeBlink();
              // A title that already reads no_track is kept; any other title is blanked when
              // playback stops.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              // While the service prepares, the pause button is shown so the user can stop the
              // pending start.
              updatePlayPauseButtons(true);
              stopTimeBlink();
              if (seekBar != null)
                seekBar.setProgress(0);
              setTimeCurrentText("0:00");
              break;

            case Playing:
              refreshPlaybackUi();
              updatePlayPauseButtons(true);
              stopTimeBlink();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startTimeBlink();
              break;

            default:
              break;
          }

          // Rows show per-track play state, so the whole list is repainted after any state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
          // No seek bar means the views were released in onStop, so the position is dropped.
          if (seekBar == null)
            return;
          int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrentText(TimeFormatter.format(position));
        } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track string. A non-empty text arriving while the service
          // is stopped is blanked, unless the title already shows no_track or is null.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
          // A missing message leaves the current title unchanged.
          if (errorMessage != null)
              setTrackTitle(errorMessage);
        }
      }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {

        }
      }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
    }

    /**
     * Receives the cache service from the binder, points it at "audio_cache.dat" and then asks it
     * to merge "Audio555050_cache.dat"; the current file is set before the merge is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheServiceBound = true;
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeCacheFile("Audio555050_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        // cacheStatus belongs to the lost connection, so it is dropped with it.
        cacheStatus = null;
      }
    };

    /**
     * Reconciles cache entries with the files on disk and with playback state off the UI thread,
     * returning a Boolean that says whether any entry changed. With a playback service it also
     * queues downloads and marks the service's current item as streaming, playing or paused.
     * onPostExecute repaints the list only on change.
     */
    final class CacheSyncTask extends AsyncTask {
      Audio555050 activity;

      @Override
      protected Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to compare, so the result is "no
        // change".
        if (activity.playlist == null || activity.cacheService == null)
          return new Boolean(changed);
        boolean online = NetworkState.isAvailable();
        boolean allowDownload = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is used so no row here counts
          // as current.
          AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled())
              break;
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null)
              continue;
            String playlistPath = playlistItem.uri;
            boolean isCurrent = AudioItem.areSame(playlistItem, currentItem);
            if (activity.cacheService.hasEntry(playlistPath)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(playlistPath);
              if (cacheItem.downloaded) {
                // A downloaded flag survives only when the device is online and the cached file
                // exists; for example, offline the flag is cleared even if the file is still on
                // disk.
                if (!(online && activity.isFileCached(cacheItem.fileName))) {
                  activity.cacheService.setDownloaded(playlistPath, false);
                  changed = true;
                }
              } else {
                // An entry in the DOWNLOADED state whose flag is off gets the flag back when
                // online with the file present; otherwise its state is reset to NONE.
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  // File is cached, but not marked as cached
                  if (online && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(playlistPath, true);
                  } else {
                    activity.cacheService.updateStatus(playlistPath, CacheState.NONE);
                  }
                  changed = true;
                }
              }
              CacheState status = cacheItem.state;
              // Queued entries start downloading only when downloads are allowed and the item is
              // cacheable and not a live stream.
              if (allowDownload && status == CacheState.QUEUED) {
                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                  activity.cacheService.download(playlistItem.uri);
                }
              } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                if (!playingPlaylist || !isCurrent) {
                  activity.cacheService.updateStatus(playlistPath, CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The current track's marker follows the service even when the track has no cache
            // entry yet. A service that is neither playing nor paused leaves the marker unchanged.
            if (playingPlaylist && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.updateStatus(playlistPath, CacheState.STREAMING);
                } else
                  activity.cacheService.updateStatus(playlistPath, CacheState.PLAYING);
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.updateStatus(playlistPath, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the file-presence checks run; no downloads are started
          // and no play markers are touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled())
              break;
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null)
              continue;
            String playlistPath = playlistItem.uri;
            if (activity.cacheService.hasEntry(playlistPath)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(playlistPath);
              if (cacheItem.downloaded) {
                if (!(online && activity.isFileCached(cacheItem.fileName))) {
                  activity.cacheService.setDownloaded(playlistPath, false);
                  changed = true;
                }
              } else {
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  // File is cached, but not marked as cached
                  if (online && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(playlistPath, true);
                  } else {
                    activity.cacheService.updateStatus(playlistPath, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
        return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        // A task cancelled in onStop must not touch the list, and an unchanged result saves a full
        // repaint.
        if (!isCancelled() && changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }

      @Override
      protected void onCancelled() {

      }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, gets the saved shuffle and repeat modes, and is pushed to the service when the service
     * has none or holds this same list. A missing saved playlist starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Evaluated against the old playlist before it is replaced. The result is true when a
          // service exists and either has no playlist or isSameAs the current one; for example, a
          // service playing another screen's list gives false, so loading here does not take over
          // that playback.
          boolean updateService = !(audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

          // Modes are read from preferences before the swap, so the user's saved choice overrides
          // whatever the loaded file carried.
          RepeatMode repeatMode = getRepeatMode();
          ShuffleMode shuffleMode = getShuffleMode();
          // The playlist comes through the manager's static holder, not through the broadcast's
          // extras.
          Playlist loadedPlaylist = Audio555050_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            applyLoadedPlaylist(playlist);
            refreshPlaylistView();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // Only the load branch saves here; the expand request already asks the manager to save
            // after expanding.
            savePlaylist();

            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.retryCount = 0;
            }

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
              startTimeBlink();
          }
        } else if ("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
          expandPlaylist();
        } else if ("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean updateService = !(audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

          RepeatMode repeatMode = getRepeatMode();
          ShuffleMode shuffleMode = getShuffleMode();
          Playlist expandedPlaylist = Audio555050_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            applyLoadedPlaylist(playlist);
            refreshPlaylistView();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.retryCount = 0;
            }
          }
          // The spinner stops even when the manager returned no playlist.
          stopRefreshSpinner();
        } else if ("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusString = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
          if (statusString != null) {
            // valueOf throws on a status name it does not know; only ERROR_EXPANDING changes the
            // UI.
            switch (PlaylistStatus.valueOf(statusString)) {
              case ERROR_EXPANDING:
                stopRefreshSpinner();
                break;
              default:
                break;
            }
          }
        }
      }
    }

  private static String getEventName() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager service to load "Audio555050_playlist.json". The manager decides from
   * maxAgeMillis whether the file is usable, and the outcome returns as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.LOAD", null, this,
            Audio555050_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555050_playlist.json");
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Takes RingtoneManager types, where ringtone, notification and alarm are 1, 2 and 4, and not
   * the menu codes 1, 2 and 3. Any other value throws IllegalArgumentException, so callers must
   * map menu codes first.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  private boolean canWriteSettings() {
    // Before API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check is
    // needed.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
      return Settings.System.canWrite(this);
    } else
      return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
    // device without a phone radio.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean isPlayingCurrentPlaylist() {
    // Used as the gate for nearly every playback update, so a service busy with another playlist
    // leaves this screen's controls idle.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isFileCached(String fileName) {
    // A null or empty file name counts as not cached, without touching the file system.
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Preferences win over the playlist and the service. Because getString falls back to OFF's name
   * and valueOf never returns null, the fallback chain runs only when getPrefs returns null. A
   * stored name that is not a RepeatMode makes valueOf throw.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the
   * default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    // A named file shared by name, separate from the activity's own getPreferences file that holds
    // the list scroll position and player state.
    return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the icon, then persists it with
   * commit, which writes synchronously. A null or empty message, as passed from the options menu,
   * shows no toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reorders the local playlist at once.
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The service's playlist gets its own shuffle only when no local playlist exists or
        // hasSameOrder reports a different order. A service list that already matches the freshly
        // shuffled local one is not shuffled a second time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OFF uses the plain icon in the secondary tint, ONE_TRACK uses the repeat-one icon in the
   * primary tint, and ALL_TRACKS uses the plain icon in the primary tint. The default branch tints
   * and returns itself because iconColor has no value there.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon == null)
      return;
    int iconColor;
    switch (repeatMode) {
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iconColor = secondaryTint;
        break;

      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        iconColor = primaryTint;
        break;

      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        iconColor = primaryTint;
        break;

      default:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        return;
    }
    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon == null)
      return;
    int iconColor;
    // SHUFFLE keeps whatever drawable is already set and only changes the tint; SEQUENTIAL resets
    // the drawable and uses the secondary tint.
    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iconColor = secondaryTint;
        break;

      case SHUFFLE:
        iconColor = primaryTint;
        break;

      default:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        return;
    }
    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  private void updatePlayPauseButtons(boolean playVisible) {
    // The pause button appears only when the caller asks for it and the service is playing this
    // screen's playlist. For example, playVisible true with a service on another playlist still
    // shows play.
    boolean playingCurrentPlaylist = playVisible && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      if (playingCurrentPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      if (playingCurrentPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  private void showConfirmDialog(
          String message,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons and tells them apart by the which argument, while the
    // cancel listener covers back presses and touches outside the dialog.
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  private void showToast(String message) {
    // Empty messages are ignored. One Toast is reused, so rapid messages update a single toast
    // instead of stacking several.
    if (message == null || message.length() == 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.SAVE", null, this,
            Audio555050_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555050_playlist.json");
    // The intent carries only the file name, so the playlist is handed over through the manager's
    // static holder before the service is started.
    Audio555050_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void savePlaybackState() {
    if (layoutManager == null)
      return;

    // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
    // refreshPlaylistView scrolls back to it.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
      listIndex = 0;

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * statusText is updated even when the view cannot be found yet. The view is looked up lazily
   * because onStop and playTrack null the cached reference.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (this.trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private void setTimeCurrentText(String currentTime) {
    if (this.timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(currentTime);
    }
  }

    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private void stopTimeBlink() {
        // Returns without touching the timer when the time view has not been found, because ending
        // the blink must also force the label visible.
        if (timeBlinker == null || timeCurrentView == null)
            return;

        timeBlinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void setTimeTotalText(String totalTime) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(totalTime);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When the service is
     * not playing this playlist, every control is reset to an idle "no track" state and the method
     * returns before any listener is attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
        if (!playingCurrentPlaylist) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrentText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int position;
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it was never set, shows no_track, or the view was
            // released. A live status text such as an error message is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            position = audioService.getCurrentPosition();
            // -1 from the service means no position or duration, shown as 0 progress and "0:00".
            seekBar.setProgress(position == -1 ? 0 : position);
            setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");
            int duration = audioService.getDuration();
            setTimeTotalText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // Starts the once-a-second poll; progressUpdater stops rescheduling itself once
            // playback ends.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is attached on each refresh. A user drag seeks the service only while it
        // plays this playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setTimeCurrentText(TimeFormatter.format(progress));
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

    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, so even without a service the list remembers the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is checked through the adapter; an index it cannot resolve, or a missing
        // service, stops here after only the index change.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false); // Make sure we won't keep playing after this

        // The play intent carries the index so the service starts the right track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null; // Make sure we get rid of any "no track" text
        // When not yet bound, the same play intent is used to bind, and onServiceConnected
        // refreshes the controls. Otherwise they are refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshPlaybackUi();
    }

    // Takes over the selection of the service's playlist and hands the loaded playlist to the service
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service's playlist does not match the screen's playlist, the loaded one
            // replaces it only when isSameAs reports the same list; otherwise the method returns
            // and leaves the service alone.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                    return;
                // The service's current index is trusted only when it points at the service's
                // current item. Otherwise the item is searched in the loaded list, first as an
                // item and then by URI, with -1 when nothing is found.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                    } else
                        index = -1;
                }
                // An invalid index, including -1, leaves the loaded playlist's own current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(index))
                    loadedPlaylist.setCurrentIndex(index);
            }
            // The loaded playlist inherits the service's playback state, so its rows show the
            // right status.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll row. It then consumes a
     * pending auto-play, but starts playback only when the service is stopped, or paused on a
     * different playlist, so a track the user paused here is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity acts as context, context-menu listener and click listener of the
            // adapter.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555050));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                  playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else
                return;
            playFirstOnLoad = false;
        }
    }

      /**
       * Replaces the refresh item with a progress view. When the menu does not exist yet, the
       * request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
       */
      private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
          MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
          refreshSpinning = false;
        } else
          refreshSpinning = true;
      }

      private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
          MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinning = false;
      }

      /**
       * Stores an empty playlist skeleton with the name, modes and owner in the manager's static
       * holder, then sends the resource array ids so the manager can fill it. The manager is asked
       * to save the result to "Audio555050_playlist.json". The reply arrives as PLAYLIST_EXPANDED,
       * or as ERROR with ERROR_EXPANDING, and either stops the spinner started below.
       */
      private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio555050_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Audio555050/playlist_997895_712412_555050";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio555050_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555050_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555050_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555050_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555050_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555050_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
      }

      /**
       * Builds share text from an item. A title gets album, artist and year in brackets when any
       * of them is present; for example title "Song", no album, artist "Band" and year "1999" give
       * "Song (Band, 1999)". Remote items append their URI after a space, and a missing title
       * falls back to the URI. A non-empty result is wrapped in listening_to, and an empty result
       * stays empty so callers can substitute another label.
       */
      private String describeItem(AudioItem item) {
        String labelText = "";
        if (item != null) {
          String title = item.title;
          if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // We only show extra information if we have at least one
            if (hasAlbum || hasArtist || hasYear) {
              String sep = ", ";
              String infoText = title + " (";
              if (hasAlbum) {
                infoText += album;
                if (hasArtist)
                  infoText += sep + artist;
                if (hasYear)
                  infoText += sep + year;
              } else if (hasArtist) {
                infoText += artist;
                if (hasYear)
                  infoText += sep + year;
              } else if (hasYear) {
                infoText += year;
              }
              title = infoText + ")";
            }

            if (item.isRemote())
              labelText = (title.length() > 0 ? title + " " : title) + item.uri;
            else
              labelText = title;
          } else {
            String path = item.uri;
            if (path != null && path.length() > 0)
              labelText = item.uri;
          }
        }
        return labelText.length() > 0 ? getString(R.string.listening_to, labelText) : labelText;
      }

      @Override
      protected String getActivityTitle() {
        return getString(R.string.Audio555050_activity_title);
      }

      @Override
      protected void setContentLayout() {
        setContentView(R.layout.audio_main);
      }

      @Override
      protected void applyColors(int layoutColor, int toolbarTheme) {
        // -1 means no layout color was given, so the controls keep their current background.
        if (layoutColor != -1) {
          musicControlsColor = layoutColor;

          LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
          if (musicControls != null)
            musicControls.setBackgroundColor(musicControlsColor);
        }

        applyThemeColors(toolbarTheme);
      }

      private void applyThemeColors(int toolbarTheme) {
        // With -1 the primary tint is the foreground color of the resolved toolbar theme. If no
        // toolbar theme resolves, primaryTint keeps its previous value.
        if (toolbarTheme == -1) {
          int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
          if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            int v = ThemeUtils.getForegroundColor(themed);
            primaryTint = v;
          }
        } else
          primaryTint = toolbarTheme;
        // The secondary tint starts equal to the primary one and is replaced by the theme's
        // secondary color when a toolbar theme resolves.
        secondaryTint = primaryTint;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
          Context v = ThemeUtils.getThemedContext(this, theme);
          secondaryTint = ThemeUtils.getSecondaryColor(v, primaryTint);
        }

        // Primary tint goes to the play, pause, prev and next icons, the title and both time
        // labels; secondary tint goes to the shuffle and repeat indicators.
        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
          controlIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
          controlIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
          trackTitle.setTextColor(primaryTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
          timeCurrent.setTextColor(primaryTint);
        }

        controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
          controlIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
          controlIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
          controlIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
          controlIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
          timeTotal.setTextColor(primaryTint);
      }

      /**
       * Called from the info tasks' callbacks. It drops the task references at once, then on the
       * UI thread removes progress dialog 3, fills the info fields and shows dialog 2.
       */
      void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);

              // Without stream metadata only the item title is shown, and the stream section is
              // emptied so onPrepareDialog hides it.
              if (metadata == null || metadata == StreamMetadata.empty()) {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              } else {
                String newLineText = System.getProperty("line.separator");

                // A non-empty song title is appended after a blank line, using the platform line
                // separator.
                trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLineText + newLineText + metadata.getSongTitle() : item.title;

                // A non-zero status is shown as online; the listener counts and bitrate follow,
                // one per line.
                String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLineText;

                trackInfoShoutcast = status +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLineText +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLineText +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLineText +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
              }
              // Artist, year and album are always emptied here, so those sections stay hidden in
              // the dialog.
              trackInfoArtist = "";
              trackInfoYear = "";
              trackInfoAlbum = "";
              trackInfoDescription = item.description;

              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              Analytics.trackEvent(
                      "Audio",
                      "Show Track Info",
                      isNewBadHtml(item.uri) ?
                              "Valid 7.html" :
                              "Invalid 7.html");
            }
          });
        }
      }

      private boolean isNewBadHtml(String path) {
        // True for any non-null path other than the single remembered URL.
        return path != null && !path.equals(lastBadHtml);
      }

      private void requestStorageForSound(int soundType, int trackIndex) {
        // Records the pending request first, so the rationale dialog and the permission result can
        // still find it.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          // Storage is already granted, so the menu code is mapped to its RingtoneManager type at
          // once. Alarm code 3 becomes TYPE_ALARM, which is 4.
          switch (soundType) {
            case 1:
              setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
              break;
            default:
              break;
          }
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        } else {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When a rationale should be shown, the user confirms first. The positive button
            // requests the permission with the recorded code, and every other outcome clears the
            // pending pair.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                          case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio555050.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                          default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                      }
                    },
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                      }
                    });
          } else {
            // The menu code doubles as the request code; onRequestPermissionsResult maps it back
            // to a sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
          }
        }
      }

      private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // The pair is recorded so that onActivityResult can continue with the storage step after
        // the settings screen returns.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page for this package's modify-settings permission.
                        // Request code 50 routes the return to onActivityResult, and the pending
                        // pair is kept meanwhile.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                        startActivityForResult(intent, 50);
                        // Wait for permissions
                        break;
                      default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }

      /**
       * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
       * and, for ringtones only, telephony, with a toast for each failure. It then hands the item,
       * the playlist folder and the RingtoneManager type to SetRingtoneService.
       */
      private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return;
        }

        if (playlist == null) {
          Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
          return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
          return;
        }

        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return;
        }

        boolean hasTelephony = hasTelephony();
        if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", soundType);   // 1 = ringtone, 2 = notification sound, 4 = alarm sound
        startService(intent);
      }

  @Override
  protected boolean isAdEnabled() {
      return adGate.isEnabled(this, "none");
  }

  @Override
  public void reloadAds() {
    super.reloadAds();
    // The content ad is loaded again into the layout slot after the base class reloads its own
    // ads.
    AdManager.loadContentAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // The result code is ignored; canWriteSettings is checked again because the settings screen
      // reports no grant. When granted, the pending sound continues to the storage step, otherwise
      // the pair is cleared.
      if (requestCode == 50) {
        // Handle settings permission results...
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackIndex != -1)
            requestStorageForSound(permissionRequestCode, pendingTrackIndex);
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
      super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
      if (view == null)
        return;

      int id = view.getId();

      // Play needs a bound service. It hands over the playlist and starts its current index, or 0
      // when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getString(R.string.Audio555050_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio555050");
        }
      } else if (id == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (id == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (id == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service. Otherwise only
        // the local playlist cursor moves and the list is repainted, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        ShuffleMode current = getShuffleMode();
        if (current == ShuffleMode.SEQUENTIAL)
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        RepeatMode repeat = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeat) {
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

/**
 * The item id is the track index and the group id is the action. Groups 1–4 and 6 come from
 * onCreateItemContextMenu. Ringtone, notification and alarm need WRITE_SETTINGS first, then storage
 * permission.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
  // The item id carries the row index; -1 means the item did not come from the row menu.
  int index = item.getItemId();
  if (index == -1)
    return super.onContextItemSelected(item);

  Intent intent = null;
  AudioItem selectedItem;
  switch (item.getGroupId()) {
    case 1:
      if (ringtoneEnabled) {
        // Without WRITE_SETTINGS the system settings screen comes first; the storage permission is
        // requested afterwards from onActivityResult.
        if (canWriteSettings()) {
          requestStorageForSound(1, index);
        } else
          requestWriteSettingsPermission(1, index);
      }
      break;

    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestStorageForSound(2, index);
        } else
          requestWriteSettingsPermission(2, index);
      }
      break;

    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestStorageForSound(3, index);
        } else
          requestWriteSettingsPermission(3, index);
      }
      break;

    case 4:
      if (shareEnabled) {
        if (playlist == null) {
          Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        } else {
          AudioItem sharedItem = playlist.getItem(index);
          if (sharedItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
          } else {
            String labelText = describeItem(sharedItem);
            // An item that yields no label falls back to a generic label built from playIndex.
            if (labelText.length() == 0)
              labelText = getString(R.string.listening_to, TrackLabels.getLabel(this, playIndex));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, labelText);
          }
        }
        if (intent != null)
          startActivity(intent);
      }
      break;

    case 6:
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          // The fetch itself starts in onPrepareDialog for progress dialog 3, which reads this
          // field.
          pendingInfoItem = trackItem;
          showDialog(3);
        }
      }
      break;

    case 11:
      if (playlist == null)
        break;

      selectedItem = playlist.getItem(index);
      // Download-and-play applies only to cacheable, non-live items, the same rule that decides
      // whether the menu entry is offered.
      if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream())
        break;

      // Each PendingIntent gets its own request code from RequestCodes.next. With flag 0 an
      // existing PendingIntent for an equal intent would otherwise be reused with its old extras.
      int playRequestCode = RequestCodes.next();
      Playlist sourcePlaylist = playlist;
      String title = selectedItem.title;
      Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
      playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
      if (sourcePlaylist != null)
        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", sourcePlaylist.id);
      playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555050_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
      }
      // Add a PendingIntent to tell the PlaylistManager how to reload the playlist...
      Intent loadIntent = Audio555050_PlaylistManager.createLoadIntent(this, "Audio555050_playlist.json");
      playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
      PendingIntent onStartIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
      if (onStartIntent == null) {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        break;
      }
      // A bound cache service downloads directly and fires onStartIntent to start playback.
      // Without one, the same request goes through a DOWNLOAD intent with AUTOPLAY set.
      if (cacheService != null) {
        cacheService.startDownload(selectedItem.uri, false, true, onStartIntent);
      } else {
        intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", onStartIntent);
        startService(intent);
      }

      getEventName();
      getString(R.string.Audio555050_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio555050");
      break;

    case 12:
      if (playlist == null)
        break;

      selectedItem = playlist.getItem(index);
      if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream())
        break;

      // A plain download: the bound service is called directly, otherwise a DOWNLOAD intent is
      // sent with AUTOPLAY false.
      if (cacheService != null) {
        cacheService.download(selectedItem.uri);
      } else {
        intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;

    case 13:
      // Cancelling needs a bound cache service; without one the selection is ignored.
      if (playlist == null || cacheService == null)
        break;

      selectedItem = playlist.getItem(index);
      if (selectedItem == null)
        break;

      cacheService.cancelDownload(selectedItem.uri);
      break;

    case 14:
    // "Play" and "play from here" both start the selected index; the service continues from there.
    case 15:
      playTrack(index);

      getEventName();
      getString(R.string.Audio555050_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio555050");
      break;

    case 16:
      if (audioService == null || playlist == null)
        break;

      // Pause applies only to the row that is the service's current track in this playlist; other
      // rows are ignored.
      if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
        break;

      audioService.retryCount = 0;
      audioService.setAutoStart(false); // Make sure we won't keep playing...
      intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
      break;

    case 17:
      if (audioService == null || playlist == null)
        break;

      if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
        break;

      audioService.retryCount = 0;
      audioService.setAutoStart(false); // Make sure we won't keep playing...
      intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
      break;

    case 18:
      if (audioService == null || playlist == null)
        break;

      boolean needsRefresh = false;
      // On the current track rewinding seeks the service to 0 and resets the cached progress. On
      // any other row only the cached progress is reset, which needs a bound cache service.
      if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.retryCount = 0;
        audioService.setAutoStart(false); // Make sure we won't keep playing...
        audioService.seekTo(0);
        if (cacheService != null)
          cacheService.updateProgress(playlist.getUri(index), 0);
        needsRefresh = true;
      } else if (cacheService != null) {
        cacheService.updateProgress(playlist.getUri(index), 0);
        needsRefresh = true;
      }
      if (needsRefresh) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      break;

    case 19:
      if (playlist == null)
        break;

      selectedItem = playlist.getItem(index);
      if (selectedItem == null)
        break;

      // A bound cache service deletes the file directly; otherwise a DELETE intent is sent to
      // start it.
      if (cacheService != null) {
        cacheService.deleteCachedFile(selectedItem.uri);
      } else {
        intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
        startService(intent);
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

    setupToolbar(R.string.Audio555050_activity_title);

    // The music controls come from a ViewStub. With NO_ID the inflated root keeps the id from its
    // own layout, which applyColors later finds as music_controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The list view is used unchecked from here on, so the layout must provide R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Local flags shadow the fields and decide below whether a track info dialog or fetch was
    // active. Such a state forces a playlist load with a max age of 0.
    boolean showingTrackInfo = false;
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        this.showingTrackInfo = showingTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        // A saved pending item means a fetch was in progress when the activity was recreated.
        pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        gettingTrackInfo = pendingInfoItem != null;

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, before any service update arrives.
      if (statusText != null)
        setTrackTitle(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // A permission request that was pending before recreation keeps its menu code and track.
      permissionRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnLoad = false;
    // When the manager is not already loading or expanding, an expandable playlist is loaded from
    // its saved file. A non-expandable one is built straight from the resource arrays and shown at
    // once.
    if (!Audio555050_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio555050_track_types, R.array.Audio555050_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        boolean trackInfoActive = (showingTrackInfo || gettingTrackInfo);
        // Playlists older than one day are expanded again
        loadPlaylist(trackInfoActive ? 0L : 86400000L);
      } else {
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Audio555050/playlist_997895_712412_555050";
        PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio555050_track_files, R.array.Audio555050_track_titles, R.array.Audio555050_track_descriptions, R.array.Audio555050_track_types);
        resourceBuilder.source = PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null)
        refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555050_track_types, R.array.Audio555050_track_files);
      if (Audio555050_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 takes the tints from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Dialog 2 is the track info dialog. Its view is kept in trackInfoView for onPrepareDialog
      // and onSaveInstanceState, and both OK and cancel end the showing state.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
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
                })
                .create();
      // Dialog 3 is an indeterminate wait shown while info is fetched. Cancelling it stops the
      // running task and removes the dialog, so it is rebuilt fresh next time.
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is shown as an action with its own icon; otherwise it
    // is removed from the menu.
    if (shareMenuEnabled) {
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
    // The refresh item stays only for expandable playlists, and a spinner requested before the
    // menu existed is started now.
    if (refreshPending) {
        refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        startRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy() {
    // The fetch is cancelled so its callback does not post dialogs for a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    String labelText;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The shuffle items leave handled false, so the superclass also receives them after the mode
      // changes.
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat items are handled only with a playlist; otherwise they fall through to the
        // superclass.
        if (playlist != null)
          setRepeatMode(RepeatMode.OFF, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.share:
        labelText = "";
        // While the service has a track, the share text is its now-playing text, unless that reads
        // no_track, plus the URI of a remote item. Otherwise the playlist's current item is
        // described.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            labelText = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (labelText.length() > 0)
              labelText += " ";
            labelText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          labelText = describeItem(playlist.getCurrentItem());
        }

        if (labelText.length() == 0)
          labelText = getString(R.string.listening_to, TrackLabels.getLabel(this, playIndex));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, labelText);
        startActivity(intent);
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so the rebuilt list scrolls back to it.
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getString(R.string.Audio555050_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio555050");
        Analytics.trackEvent("Audio", "Refresh", null);
        break;
      default:
        handled = false;
        break;
    }
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The visible row and the player state are saved each time the screen leaves the foreground.
    savePlaybackState();

    retainedForConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View headingView;
    View lineView;

    switch (id) {
      case 2:
        // The dialog is filled only while showingTrackInfo is set. Each section with an empty or
        // null value has its heading, divider and text hidden.
        if (showingTrackInfo && trackInfoView != null) {
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                final ScrollView scroll = scrollView;
                // The scroll is posted so it runs after the new text has been laid out; otherwise
                // the offset could exceed the current content height.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;
      case 3: {
        // Preparing the progress dialog starts the fetch for the pending item. A missing item
        // removes the dialog through a post, so the removal happens after preparation finishes.
        final AudioItem item = pendingInfoItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
          Analytics.trackEvent(
                  "Audio",
                  "Show Track Info",
                  "Error (AudioItem null)");
          break;
        }

        // Live streams query their status page unless the URL last failed as one, in which case
        // the dialog opens with empty stream info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingInfoItem = item;
            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
              // A page that holds no status is kept in lastBadHtml, so it is not asked for again.
              @Override
              public void onError(String url, int code) {
                if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE)
                  lastBadHtml = url;
              }

              @Override
              public void onResult(StreamMetadata newInfo) {
                showTrackInfo(item, newInfo == null ? StreamMetadata.empty() : newInfo);
              }
            };

            StreamInfoTask newTask = new StreamInfoTask(callback);
            trackInfoTask = newTask;
            newTask.execute(new String[]{item.uri});
          } else
            showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        pendingInfoItem = item;
        MetadataCallback progressCallback = new MetadataCallback() {
          // The dialog shows no tags, so a file's info is the empty stream metadata.
          @Override
          public void onMetadata(TrackMetadata newInfo) {
            showTrackInfo(item, StreamMetadata.empty());
          }
        };
        // Assets are opened from the playlist folder, or from the default folder name when there
        // is no playlist. An empty folder uses the bare URI.
        if (item.isAsset()) {
          AssetInfoTask newTask = new AssetInfoTask(progressCallback);
          trackInfoTask = newTask;
          try {
            String fileName = item.uri;
            String audioFolder = playlist != null ? playlist.folder : "Audio555050/playlist_997895_712412_555050";
            if (audioFolder != null && !"".equals(audioFolder))
              fileName = audioFolder + '/' + fileName;
            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            newTask.execute(new AssetFileDescriptor[]{descriptor});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
        } else {
          // Any other item is fetched from its URI.
          RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(progressCallback);
          trackInfoTask = newTask;
          newTask.execute(new String[]{item.uri});
        }
        return;
      }
    }
  }

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    int id;
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMode = item.getSubMenu();
      if (shuffleMode != null) {
        // The checked submenu entries follow the saved modes; any repeat mode other than ONE_TRACK
        // and ALL_TRACKS checks the off entry.
        id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = shuffleMode.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatMode = item.getSubMenu();
      if (repeatMode != null) {
        RepeatMode repeat = getRepeatMode();

        id = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = repeatMode.findItem(id);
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
      // Request codes 1 to 3 are the menu codes used by requestStorageForSound, mapped here to
      // RingtoneManager types. A denial, or an empty result from an interrupted request, sets
      // nothing.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared after every result, including codes handled by the superclass.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists the ads refresh, and a playlist the manager last expanded is
    // expanded again. A saved one is reloaded with a one-day max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio555050_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while it is showing; otherwise the last stored
    // value is kept in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    outState.putInt("PendingRingtoneType", permissionRequestCode);
    outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
  }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on each start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once per start. bindRequested prevents a second bind
        // before the audio connection callback arrives.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if absent; onStop unregisters and nulls them, so start
        // and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The controls are reset or filled at once, even before the service connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio555050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache binding was made together with the audio binding, so its state is captured
        // before bindRequested is cleared below.
        boolean cacheRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound || cacheRequested) {
            unbindService(cacheConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later updates look them up again, and the blink and
        // spinner are stopped.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();

        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Group ids encode the action and item ids the row, as onContextItemSelected expects. The
     * ringtone entry needs telephony, the cache entries need a cacheable non-live item, and pause
     * and stop appear only on the service's current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, selectedItem, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, selectedItem, 0, R.string.audio_context_menu_download);
                menu.add(13, selectedItem, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, selectedItem, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, selectedItem, 0, R.string.audio_context_menu_play);
            menu.add(15, selectedItem, 0, R.string.audio_context_menu_play_from_here);
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                menu.add(16, selectedItem, 0, R.string.audio_context_menu_pause);
                menu.add(17, selectedItem, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public void onItemClick(int selectedItem) {
        // Negative positions, such as a click without a row, are ignored.
        if (selectedItem < 0)
            return;

        playTrack(selectedItem);

        getEventName();
        getString(R.string.Audio555050_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555050");
    }

    @Override
    public String[] getActivityClasses() {
        // The class list comes from the activity_000_classes string array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        return classes;
    }

    @Override
    protected String getActivityType() {
      return "Audio";
    }
}
