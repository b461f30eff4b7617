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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Row positions arrive as adapter positions,
 * which are also used as playlist indexes throughout.
 */
public class Audio555036 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  private static boolean initialFlag = true;
  /**
   * Static, so one gate instance serves every instance of this screen; isAdEnabled asks it with
   * the key "none".
   */
  private static MivorioActivity.AdGate gate = new MivorioActivity.AdGate();

  /**
   * Codes 1 to 3 double as runtime-permission request codes and as tags for the pending sound
   * type, mapped to RingtoneManager types in requestStoragePermissionAndSet and
   * onRequestPermissionsResult. Code 50 only marks the return from the system write-settings
   * screen in onActivityResult.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION = 2;
  private static final int REQUEST_CODE_ALARM = 3;
  private static final int REQUEST_CODE_SETTINGS = 50;

  private int controlsColor;
  private String statusText;

  /**
   * Set in playerConnection.onServiceConnected from the binder and cleared only in onDestroy, so
   * it can still point at the service after an unbind in onStop.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection's connect and disconnect callbacks, and reset by onStop
   * after unbinding.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a running sync does not outlive the bound cache service it
   * reads.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated once by onCreateDialog for dialog 2 and then read by onPrepareDialog to fill fields
   * and by onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved across recreation and reapplied after the
   * description text is laid out; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * These strings are filled by loadTrackInfo, shown by onPrepareDialog for dialog 2 and written
   * to and read back from the saved instance state under the TrackInfo keys.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
   * parcelable, and a restored non-null value makes onCreate load the playlist with a zero max
   * age.
   */
  AudioItem pendingItem;
  /**
   * The running info task, cancelled when dialog 3 is cancelled or the activity is destroyed, and
   * cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last stream page that gave no usable status; isNewHtml compares against it so that
   * page is not fetched again. Volatile so a write from a task callback is seen by later reads.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource tracks have to go through the playlist manager; it decides whether
   * onStop saves, whether onRestart reloads, and is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once the service and playlist are both ready; onCreate sets it to
   * false, and refreshList and onServiceConnected clear it after use.
   */
  private boolean autoPlayFirst;
  /**
   * Set while the instance is being retained across a configuration change and reset in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu is not built yet or has no refresh action;
   * startRefreshSpinner defers to startProgressWhenReady in that case.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
   * saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; only set true when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it, and
   * it is saved so the dialog state survives recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PendingWork cacheStatusTask;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Fallback track number passed to TrackLabels.getLabel when no share text can be built from the
   * item or the service.
   */
  int nowPlayingIndex = -1;
  /**
   * Request code and track index of a ringtone, notification or alarm request that waits on a
   * dialog, the settings screen or a permission result; -1 in both means nothing is pending. Both
   * are saved in the instance state.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new shuffle or repeat message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * -1 is 0xFFFFFFFF and clearing bit 29 gives 0xDFFFFFFF, a value that differs from -1, which
   * applyThemeColor and applyColors treat as "no color given".
   */
  private int primaryColor = -1 & ~(1 << 29);
  private int secondaryColor = -1 & ~(1 << 29);

  /**
   * serviceBinding is set before bindService returns and serviceBound once the connection arrives;
   * onStart binds only when both are false, and onStop unbinds when either is true, so a bind is
   * never repeated or leaked across one start/stop cycle.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context-menu items and the share
   * action, and each matching handler checks its flag again.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Visibility to apply on the next blink tick; flipped after every tick.
   */
  private boolean titleBlinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation read during onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Track index taken from the launching intent's AutoPlayTrack extra; consumed once by
   * onServiceConnected or refreshList, whichever runs with both the service and the playlist
   * present.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The service arrives through a reference held by the binder, so audioService can still be
      // null after this and the code below checks it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // The blinking time label lives in this activity, so it is restarted here when the screen
      // reconnects to a player that is paused on this playlist.
      if (audioService != null
          && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
      // When the service already holds a non-empty playlist that is the same as ours, its instance
      // is adopted so both sides share one current index and state; when its playlist is empty or
      // missing, ours is handed over. A different non-empty playlist in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null
            && currentPlaylist.size() != 0) {
          if (playlist.isSameAs(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          // Auto start is turned off and retries reset so the handover itself does not start
          // playback.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        }
        // An explicit track from the launching intent wins over autoPlayFirst, and both requests
        // are cleared so a later reconnect does not replay them.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // The indicators are redrawn from the stored modes because the service may have been reached
      // after the views were first drawn.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService still holds the last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // As with the player, the service comes out of the binder's reference; the calls below
      // assume it is non-null.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // Set cache file names.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Audio555036_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Dropping the task keeps it from running against a service that has gone.
      cacheStatusTask = null;
    }
  };

  // Toggles the current time label on and off while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick shows or hides the current-time label and flips the flag, so the label
      // alternates between visible and hidden; nothing happens before the label has been found.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service and posts itself again after 1000 ms
   * only while the service reports playing, so the chain ends by itself on pause or stop. A
   * position of -1 means the service has no position and the label shows 0:00.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int position = audioService.getCurrentPosition();
              if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(
                    TimeFormatter.format(position));
              } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(
                    progressUpdater,
                    1000L);
              }
            }
          }
        }
      };

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", empty album, year
   * "1999" gives "Song (A, 1999)". A remote item adds a space and its uri. Without a title the uri
   * alone is used, and a null item gives an empty name. A non-empty result is wrapped in
   * listening_to.
   */
  private String describeTrack(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example with no artist: album "Live" and year "2001" give "Song (Live, 2001)"; with only
        // a year, "Song (2001)". The parentheses are added only when at least one of the three
        // parts is non-empty.
        if (hasArtist || hasAlbum || hasYear) {
          trackTitle += " (";
          if (hasArtist) {
            trackTitle += artist;
            if (hasAlbum) {
              trackTitle += ", " + album;
            }
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasAlbum) {
            trackTitle += album;
            if (hasYear) {
              trackTitle += ", " + year;
            }
          } else if (hasYear) {
            trackTitle += year;
          }
          trackTitle += ")";
        }
        // A remote item also carries its uri, so the shared text includes where the track can be
        // found.
        if (audioItem.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += audioItem.uri;
        }
        nowPlaying = trackTitle;
      } else if (audioItem.uri != null
          && audioItem.uri.length() > 0) {
        nowPlaying = audioItem.uri;
      }
    }
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
  }

  /**
   * Always returns "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager service to load the playlist saved in Audio555036_playlist.json; the
   * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours) or 0 as the maximum age.
   */
  private void loadPlaylist(long maxStatusAgeMs) {
    Intent intent = new Intent(
        "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.LOAD",
        null, this, Audio555036_PlaylistManager.class);

    intent.putExtra(
        "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
        "Audio555036_playlist.json");
    intent.putExtra(
        "com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxStatusAgeMs);
    startService(intent);
  }

  /**
   * Asks the manager to build the full playlist from the track resource arrays and save it
   * afterwards, and starts the refresh spinner; a PLAYLIST_EXPANDED broadcast or an
   * ERROR_EXPANDING status stops it again.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio555036_PlaylistManager.class);

    // The expander carries the playlist name, owner class and the stored shuffle and repeat modes,
    // so the expanded playlist starts with the user's current settings.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio555036/playlist_997895_712412_555036";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    // The skeleton playlist is published to the manager before the service is started, so the
    // EXPAND request has a playlist to work on when it runs.
    Audio555036_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio555036_track_files);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio555036_track_titles);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio555036_track_descriptions);
    intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio555036_track_types);
    intent.putExtra(
        "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
        "Audio555036_playlist.json");
    intent.putExtra(
        "com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Writes the current playlist to Audio555036_playlist.json through the manager; the playlist is
   * published first because the SAVE intent names only the file.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.action.SAVE",
        null, this, Audio555036_PlaylistManager.class);

    intent.putExtra(
        "com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
        "Audio555036_playlist.json");
    Audio555036_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use or hands the current playlist to the existing one, restores
   * the saved scroll position, then runs any pending auto-play. Returns early when the list view
   * is not there yet.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio555036));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the scroll position.
    SharedPreferences prefs =
        getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // The index comes from savePosition, so the list reopens at the first row that was fully
      // visible when the screen was last paused; 0 when nothing was saved.
      int listIndex = prefs.getInt(
          "listIndex",
          0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play only starts when the service is stopped, or paused on a different playlist, so a
      // track already playing or paused on this playlist is not interrupted. Example: service
      // paused on this playlist with autoPlayTrack 4 means no playback, and the request is still
      // cleared.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
            && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayFirst) {
        // Nothing is pending, so autoPlayFirst is already false and there is nothing more to do.
        return;
      } else {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
            && !samePlaylist)) {
          playTrack(0);
        }
      }
      // Cleared after either branch so the first track is not started a second time by a later
      // refresh.
      autoPlayFirst = false;
    }
  }

  /**
   * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
   * preferences used for the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as default, so a missing key gives OFF. Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and service
   * fallbacks are only reached when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences settings = getPlayerPreferences();
    Playlist.RepeatMode repeat = settings != null
        ? Playlist.RepeatMode.valueOf(settings.getString(
        "REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()))
        : null;
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Applies the mode to the service and the local playlist, redraws the indicator, stores it with
   * a synchronous commit so the next getRepeatMode sees it, then shows the message if one is
   * given; menu callers pass null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
                             String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences settings =
        getPlayerPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor =
          settings.edit();
      if (editor != null) {
        editor.putString(
            "REPEAT_MODE",
            mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Creates the shared Toast on first use and replaces its text, so rapid toggles show only the
   * latest message. Null or empty messages show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * statusText keeps the last title even when the view is missing; updatePlayerUi and the
   * broadcast handlers compare it with the no_track string, and it is saved across recreation.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      // Looked up lazily because onStop and playTrack set the cached view to null to force a fresh
      // lookup.
      trackTitleView = (TextView)
          findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Looked up lazily; only the text is set here, visibility is left to the blink logic.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)
          findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)
          findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
   * primary color, ALL_TRACKS the plain icon in the primary color. The final filter at the end of
   * the method decides the color for those three.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)
        findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(
              this,
              R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(
              secondaryColor,
              PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(
          color,
          PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SEQUENTIAL resets the shuffle icon and uses the secondary color; SHUFFLE keeps the current
   * drawable and only switches to the primary color. Does nothing when the indicator is not in the
   * layout.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(
              secondaryColor,
              PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(
          color,
          PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Playing is forced to false unless the service is on this playlist, so another screen's
   * playback never shows the pause button here. Exactly one of play and pause is visible
   * afterwards.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing
        && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)
          findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(
          playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)
          findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(
          playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise checks the file at
   * the path the cache service gives for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * False for a null uri and for the uri stored in lastBadHtml; true for any other.
   */
  private boolean isNewHtml(String filename) {
    return filename != null && !filename.equals(lastBadHtml);
  }

  /**
   * Redraws the player controls. With the service on this playlist the seek bar is enabled, scaled
   * to the track duration and driven by progressUpdater while playing; otherwise the controls are
   * reset to zero times, the no_track title and a stopped blink.
   */
  private void updatePlayerUi() {
    // The seek bar is looked up on every call because onStop sets the field to null.
    seekBar = (SeekBar)
        findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null
          && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when there is no cached view,
          // no status yet, or the status is no_track, so texts set by broadcasts such as error
          // messages are kept.
          if (trackTitleView == null
              || statusText == null
              || statusText.equals(
                  getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String currentTimeText;
          if (position != -1) {
            seekBar.setProgress(position);
            currentTimeText =
                TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTimeText = "0:00";
          }
          setCurrentTimeText(currentTimeText);

          // A duration of -1 means none is known; the label then shows 0:00.
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1
              ? TimeFormatter.format(duration)
              : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(
                progressUpdater,
                1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on every call; it reads the fields at event time, so
        // replacing it loses no state.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                // Only user drags seek; the programmatic setProgress calls from progressUpdater
                // and the broadcast handler also raise this callback with fromUser false.
                if (fromUser
                    && audioService != null) {
                  // When another playlist is playing, dragging only moves the label and the bar
                  // and never seeks that other track.
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(
                      TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {
              }
            }
        );

        // Only reached when audioService is known to be non-null.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      // The rows are redrawn so markers for a track that no longer plays here are cleared.
      RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * After stopping the timer the label is forced visible, because blinking may have stopped on a
   * hidden tick. Does nothing when the label was never found.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null
        && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the playlist's current index, then, if the adapter has an item at that position and the
   * service is known, hands the playlist to the service and sends a PLAY intent with TRACK_INDEX.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)
        recyclerView.getAdapter();
    AudioItem item = adapter != null
        ? (AudioItem) adapter.getItem(position)
        : null;
    // Nothing is sent when the service reference is null, so a tap before the first connection
    // does not play.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra(
          "com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
          position);
      startService(intent);

      // Dropping the cached title view makes the check in updatePlayerUi true, so the title is
      // replaced by the new now-playing text.
      trackTitleView = null;
      // If the connection has gone, the same intent is used to bind again and the UI is refreshed
      // by onServiceConnected instead of here.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(
            intent,
            playerConnection,
            Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that the item exists, that it is not a
   * live stream, and that a ringtone is only set on a device with phone service, with a long toast
   * for each failure. Then it asks SetRingtoneService to do the work with the item, the playlist
   * folder and the RingtoneManager type. The type must be one of the three RingtoneManager types,
   * since ringtoneTypeName throws for others.
   */
  private void setTrackAsSound(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(
          this,
          getString(
              R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(type)),
          Toast.LENGTH_LONG
      ).show();
      return;
    }

    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(
              this,
              getString(
                  R.string.unable_to_set_live_stream,
                  ringtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        }

        if (!hasCellularService()
            && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(
            this,
            SetRingtoneService.class);
        intent.putExtra(
            "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM",
            audioItem);
        intent.putExtra(
            "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(intent);
      } else {
        Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          this, R.string.error_no_playlist, Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * A color of -1 means: take the foreground color of the toolbar theme, or keep the current
   * primary color when no toolbar theme is set (0xDFFFFFFF at start). The secondary color is
   * derived from the primary through the same theme and equals it when there is none.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(
          this,
          R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getForegroundColor(
            ThemeUtils.getThemedContext(this, themeId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;

    int themeId = ThemeUtils.resolveResourceId(
        this,
        R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, themeId),
          primaryColor);
    }

    // Play, pause, previous, next and the time and title labels get the primary color; the shuffle
    // and repeat indicators get the secondary color until the indicator updates recolor them by
    // mode.
    ImageView playArrow = (ImageView)
        findViewById(R.id.play);
    if (playArrow != null) {
      playArrow.setColorFilter(
          primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    playArrow = (ImageView)
        findViewById(R.id.pause);
    if (playArrow != null) {
      playArrow.setColorFilter(
          primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)
        findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
    text = (TextView)
        findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
    playArrow = (ImageView)
        findViewById(R.id.prev);
    if (playArrow != null) {
      playArrow.setColorFilter(
          primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    playArrow = (ImageView)
        findViewById(R.id.next);
    if (playArrow != null) {
      playArrow.setColorFilter(
          primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    playArrow = (ImageView)
        findViewById(R.id.indicator_shuffle);
    if (playArrow != null) {
      playArrow.setColorFilter(
          secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    playArrow = (ImageView)
        findViewById(R.id.indicator_repeat);
    if (playArrow != null) {
      playArrow.setColorFilter(
          secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)
        findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(
      int ringtoneType) {
    int typeId;
    switch (ringtoneType) {
      default:
        throw new IllegalArgumentException(
            "Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_RINGTONE:
        typeId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = R.string.alarm_sound;
        break;
    }
    return getString(typeId);
  }

  /**
   * Stores the pending request, then asks to open the system screen that grants this package
   * write-settings access. The answer arrives in onActivityResult under REQUEST_CODE_SETTINGS.
   * Negative, any other button and cancel all clear the pending request.
   */
  private void requestSettingsPermission(
      int forRequestCode,
      int forTrackIndex) {
    pendingRequestCode = forRequestCode;
    pendingTrackIndex = forTrackIndex;

    showConfirmDialog(
        getString(
            R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog,
                                    int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse(
                    "package:com.mivorio.dev712412.app997895"));
                startActivityForResult(
                    intent,
                    REQUEST_CODE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Stores the pending request and, without storage permission, either shows a rationale dialog or
   * asks for the permission directly, with forRequestCode as the request code so
   * onRequestPermissionsResult can tell the sound type. With the permission already granted it
   * sets the sound at once and clears the pending fields.
   */
  private void requestStoragePermissionAndSet(
      int forRequestCode,
      int forTrackIndex) {
    pendingRequestCode = forRequestCode;
    pendingTrackIndex = forTrackIndex;

    if (ContextCompat
        .checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      boolean showRationale = ActivityCompat
          .shouldShowRequestPermissionRationale(
              this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showRationale) {
        showConfirmDialog(
            getString(
                R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog,
                                        int which) {
                switch (which) {
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request uses the stored pendingRequestCode, which is the forRequestCode
                    // given to this call unless it was changed while the dialog was open.
                    ActivityCompat.requestPermissions(
                        Audio555036.this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
            forRequestCode);
      }
    } else {
      int ringtoneType;
      // Example: REQUEST_CODE_NOTIFICATION (2) maps to TYPE_NOTIFICATION; an unknown code gives -1
      // and nothing is set.
      switch (forRequestCode) {
        default:
          ringtoneType = -1;
          break;
        case REQUEST_CODE_RINGTONE:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          break;
        case REQUEST_CODE_NOTIFICATION:
          ringtoneType =
              RingtoneManager.TYPE_NOTIFICATION;
          break;
        case REQUEST_CODE_ALARM:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          break;
      }
      if (ringtoneType != -1) {
        setTrackAsSound(forTrackIndex, ringtoneType);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Before API 23 apps need no per-app grant to write system settings, so this returns true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT
        >= Build.VERSION_CODES.M
        ? Settings.System.canWrite(this)
        : true;
  }

  /**
   * Treats a missing telephony service as having phone service; only a device that reports
   * PHONE_TYPE_NONE counts as having none.
   */
  private boolean hasCellularService() {
    TelephonyManager manager =
        (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

    return manager == null
        || manager.getPhoneType()
        != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu is not built yet the request is remembered in startProgressWhenReady, which
   * onCreateOptionsMenu acts on.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Removes the spinner and any deferred request, so a spinner asked for before the menu existed
   * will not appear later.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(
          refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * The service counts as playing this screen's playlist only when both exist and isSameAs
   * matches; most player controls and broadcasts are gated on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(
        audioService.getPlaylist());
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible, reported as -1), plus the
   * playlist's player state and current index, in the per-activity preferences; refreshList reads
   * listIndex back.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int listIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs =
          getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor =
            prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString(
                "playerState",
                playlist.playerState.name());
            editor.putInt(
                "currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hands a freshly loaded playlist to the service, keeping the track the service is on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.prepare runs before the comparisons below.
        Playlist.prepare();
        // When the service still matches the old playlist, its index is not searched. Otherwise
        // the new playlist is handed over only if it is the same as the service's, with the
        // service's track looked up first by item and then by uri. Example: service index 3 no
        // longer holds the playing item, which sits at 5 in the new list, so the new playlist's
        // index becomes 5.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so the UI and a later save reflect
        // what is really happening.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached when the service has no playlist or the index step above finished; the early
      // return skips the handover when the service plays an unrelated playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * A background of -1 leaves the control bar color unchanged; the foreground color goes to
   * applyThemeColor, where -1 means derive it from the theme.
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      controlsColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColor(foregroundColor);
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
  protected final String getActivityTitle() {
    return getString(R.string.Audio555036_activity_title);
  }

  /**
   * Ads depend only on the shared static gate with the fixed key "none".
   */
  @Override
  protected final boolean isAdEnabled() {
    return gate.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * After the base class reloads its ads, the content ad slot in this layout is filled again.
   */
  @Override
  public final void reloadAds() {
    super.reloadAds();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    String name = eventName();
    String arg = getString(
        R.string.Audio555036_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio555036");
  }

  /**
   * Builds the context menu for one row. The group id names the action and the item id carries the
   * row position, which onContextItemSelected decodes. Nothing is added when there is no playlist
   * or the position is out of range.
   */
  @Override
  public final void onCreateItemContextMenu(
      ContextMenu menu,
      int position) {
    if (playlist != null
        && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
            6,
            position,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(
            R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service, which setTrackAsSound checks again.
      if (ringtoneEnabled
          && hasCellularService()) {
        menu.add(
            1,
            position,
            0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(
            2,
            position,
            0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(
            3,
            position,
            0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(
            4,
            position,
            0,
            R.string.audio_context_menu_share);
      }
      // Download actions appear only for cacheable items that are not live streams.
      if (item != null
          && item.isCacheable()
          && !item.type.isLiveStream()) {
        menu.add(
            11,
            position,
            0,
            R.string.audio_context_menu_download_and_play);
        menu.add(
            12,
            position,
            0,
            R.string.audio_context_menu_download);
        menu.add(
            13,
            position,
            0,
            R.string.audio_context_menu_cancel_download);
        menu.add(
            19,
            position,
            0,
            R.string.audio_context_menu_delete_download);
      }
      menu.add(14, position, 0, R.string.audio_context_menu_play);
      menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
      // Pause and stop only appear on the row that is the current track of the playlist the
      // service is playing.
      if (audioService != null
          && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(position)) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }
  }

  /**
   * Reads the row position from the item id and the action from the group id; an id of -1 is not
   * one of this screen's rows, so the base class handles it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only records the item and shows progress dialog 3; onPrepareDialog starts the fetch
    // for pendingItem.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem =
            playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    Intent shareIntent = null;
    int stringId;
    String name;
    String arg;
    switch (groupId) {
      case 1:
        // When the app may write system settings the flow goes straight to the storage permission
        // step; otherwise it goes to the settings screen first, and onActivityResult continues
        // with the storage step for the same code and row.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_CODE_RINGTONE, position);
          } else {
            requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
          }
          return true;
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_CODE_NOTIFICATION, position);
          } else {
            requestSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
          }
          return true;
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_CODE_ALARM, position);
          } else {
            requestSettingsPermission(REQUEST_CODE_ALARM, position);
          }
          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null) {
              String trackInfo =
                  describeTrack(audioItem);
              // describeTrack gives an empty string when the item has neither title nor uri; the
              // text then falls back to a label for nowPlayingIndex.
              if (trackInfo.length() == 0) {
                trackInfo = getString(
                    R.string.listening_to,
                    TrackLabels.getLabel(
                        this,
                        nowPlayingIndex));
              }
              shareIntent = new Intent(
                  Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(
                  Intent.EXTRA_TEXT,
                  trackInfo);
            } else {
              stringId =
                  R.string.error_could_not_get_selected_item;
              Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
          } else {
            stringId = R.string.error_no_playlist;
            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(position);
          if (audioItem != null
              && audioItem.isCacheable()
              && !audioItem.type.isLiveStream()) {
            // Every PendingIntent here gets a fresh request code, so intents built for different
            // tracks stay distinct instead of replacing one another.
            int requestCode = RequestCodes.next();
            Playlist auPlaylist = playlist;
            String auTitle = audioItem.title;
            // The play intent names the track, player type 0, the playlist id and the manager's
            // key prefix, so the player can start this track once the download finishes.
            Intent playIntent = new Intent(
                "com.mivorio.dev712412.app997895.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            playIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
                position);
            playIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE",
                0);
            if (auPlaylist != null) {
              playIntent.putExtra(
                  "com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                  auPlaylist.id);
            }
            playIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                Audio555036_PlaylistManager.getKeyPrefix());
            if (auTitle != null && !auTitle.isEmpty()) {
              playIntent.putExtra(
                  "com.mivorio.dev712412.app997895.extra.TITLE", auTitle);
            }
            // The player also gets a PendingIntent that reloads Audio555036_playlist.json through
            // the manager.
            Intent loadIntent =
                Audio555036_PlaylistManager.createLoadIntent(
                    this, "Audio555036_playlist.json");
            playIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service is called directly; otherwise the same download and autoplay
              // request is sent as a DOWNLOAD intent, which also starts the service.
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                    audioItem.uri,
                    false,
                    true,
                    autoplayIntent);
              } else {
                Intent cacheIntent = new Intent(
                    "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra(
                    "com.mivorio.dev712412.app997895.extra.FROM_URI",
                    audioItem.uri);
                cacheIntent.putExtra(
                    "com.mivorio.dev712412.app997895.extra.AUTOPLAY",
                    true);
                cacheIntent.putExtra(
                    "com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
                startService(cacheIntent);
              }
              name = eventName();
              arg = getString(
                  R.string.Audio555036_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio555036");
              return true;
            }
            // Reached only when no PendingIntent could be made.
            stringId = R.string.error_unable_to_start_audio_service;
            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(position);
          if (audioItem != null
              && audioItem.isCacheable()
              && !audioItem.type.isLiveStream()) {
            // Plain download without autoplay, sent directly when the cache service is bound and
            // by intent otherwise.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
              return true;
            }
            Intent cacheIntent = new Intent(
                "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            cacheIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.FROM_URI",
                audioItem.uri);
            cacheIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      case 13:
        // Cancel needs the bound cache service; without it the menu item falls through and still
        // reports handled.
        if (playlist != null
            && audioCacheService != null) {
          AudioItem audioItem =
              playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(
                audioItem.uri);
            return true;
          }
        }
        break;
      // Both entries start playback at this row through playTrack.
      case 14:
      case 15:
        playTrack(position);
        name = eventName();
        arg = getString(
            R.string.Audio555036_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555036");
        return true;
      case 16:
        // The conditions are checked again because the service may have moved on since the menu
        // was built.
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          startService(new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          startService(new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
          return true;
        }
        break;
      case 18:
        // On the row that is currently playing here the player seeks to 0 and the saved progress
        // is reset; on other rows only the saved progress in the cache service is reset. The list
        // is redrawn so the progress shown per row updates.
        if (audioService != null
            && playlist != null) {
          boolean updated = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(
                  playlist.getUri(position),
                  0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(
                playlist.getUri(position),
                0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Deletes the cached copy directly when the cache service is bound, otherwise with a
        // DELETE intent.
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(
                  audioItem.uri);
              return true;
            }
            Intent cacheIntent = new Intent(
                "com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            cacheIntent.putExtra(
                "com.mivorio.dev712412.app997895.extra.FROM_URI",
                audioItem.uri);
            startService(cacheIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Known groups that end with break still count as handled; only unknown groups reach the base
    // class.
    return true;
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    Intent intent;
    // Play hands this playlist to the service and starts its current index, or 0 without a
    // playlist, so play always plays this screen's list even when another was active.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        intent.putExtra(
            "com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(
            "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE",
            0);
        startService(intent);

        String name = eventName();
        String arg = getString(
            R.string.Audio555036_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555036");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(
            audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(
            audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(
            audioService.getNextAction(),
            null,
            this,
            audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(
              Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
      Playlist.ShuffleMode shuffleMode =
          getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(
                R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(
                R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode =
          getRepeatMode();
      switch (repeatMode) {
        default:
          break;
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(
                  R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(
                  R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(
                  R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager =
        LocalBroadcastManager.getInstance(this);

    setupToolbar(R.string.Audio555036_activity_title);

    // The control bar is inflated before the buttons are looked up, since they live in that
    // layout. An inflated id of -1 is View.NO_ID, which leaves the inflated root with its own
    // layout id.
    ViewStub controlBar = (ViewStub)
        findViewById(R.id.music_controls);
    if (controlBar != null) {
      controlBar.setLayoutResource(
          R.layout.music_controls);
      controlBar.setInflatedId(-1);
      View inflated = controlBar.inflate();
      if (inflated == null) {
        controlBar.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)
          findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)
          findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)
        findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)
        findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)
        findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The list view and its layout manager must exist before refreshList, which returns early
    // without them.
    recyclerView = (RecyclerView)
        findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean skipPlaylistExpansion = false;
    // Restores the fields that onSaveInstanceState wrote; the keys must stay identical in both
    // methods.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState
          .getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState
          .getParcelable("GettingTrackInfo");
      // A pending info fetch makes the playlist load with a zero max age.
      skipPlaylistExpansion = pendingItem != null;
      trackTitle = savedInstanceState
          .getString("TrackInfoTitle");
      trackAlbum = savedInstanceState
          .getString("TrackInfoAlbum");
      trackArtist = savedInstanceState
          .getString("TrackInfoArtist");
      trackYear = savedInstanceState
          .getString("TrackInfoYear");
      trackShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState
          .getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState
          .getString("StatusText");
      // The title view may not be set up yet; setTrackTitle still keeps statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
      pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
    }

    // A non-negative AutoPlayTrack extra asks for that track to play once the service and the
    // playlist are ready.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(
          "AutoPlayTrack",
          -1);
      boolean fromNotification = intent
          .getBooleanExtra(
              "fromNotification",
              false);
    }
    autoPlayFirst = false;

    // When the manager is idle, a playlist that needs no expansion is built here from the resource
    // arrays and shown at once; otherwise it is loaded, fresh (max age 0) if a track info dialog
    // is involved, else with 24 hours (86400000 ms).
    if (!Audio555036_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist
          .isExpandable(
              this,
              R.array.Audio555036_track_types,
              R.array.Audio555036_track_files);
      if (!playlistExpandable) {
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio555036/playlist_997895_712412_555036";
        Playlist.PlaylistExpander withTracks = expander.fromResources(
            this,
            R.array.Audio555036_track_files,
            R.array.Audio555036_track_titles,
            R.array.Audio555036_track_descriptions,
            R.array.Audio555036_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClass = getClass().getName();
        playlist = withTracks.build();
        refreshList();
      } else {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo
                || skipPlaylistExpansion
            ? 0L
            : 86400000L);
      }
    } else {
      // When the manager is already busy its result will arrive by broadcast, so only the
      // expandable flag is set on a fresh start, and the spinner is shown if it is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist
            .isExpandable(
                this,
                R.array.Audio555036_track_types,
                R.array.Audio555036_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio555036_PlaylistManager
          .isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(
        AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Colors are derived from the toolbar theme after the control bar is inflated, so the tints
    // reach the buttons.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows the track info view, whose fields onPrepareDialog fills each time it is
    // shown. Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
    // and removes the dialog so the next request builds a new one.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onRestoreInstanceState(
      Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Inflates the options menu and pins the share action to the bar. The refresh item is kept only
   * when needRefreshAction is set, and a spinner requested before the menu existed is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(
      Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(
        R.menu.audio_list_options_menu,
        menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(
          R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * On return to the screen, for an expandable playlist, ads refresh and the manager's stored
   * status decides what happens: EXPANDED rebuilds the playlist, SAVED reloads it with a 24-hour
   * max age, any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus =
          Audio555036_PlaylistManager.readStatus(this);
      if (playlistStatus
          == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus
          == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the player with a START intent for player type 0, BIND_AUTO_CREATE creating it if
   * needed, and binds the cache service in the same step. Both binds hang off the player flags,
   * which onStop mirrors when it decides whether to unbind the cache.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(
          "com.mivorio.dev712412.app997895.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra(
          "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE",
          0);
      bindService(
          intent,
          playerConnection,
          Context.BIND_AUTO_CREATE);
      bindService(
          new Intent(this, AudioCacheService.class),
          cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Register the audio service receiver.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.broadcast.ERROR");
      intentFilter.addCategory(
          Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver,
            intentFilter);
      }
    }

    // Register the ringtone receiver.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
      intentFilter.addCategory(
          Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,
            intentFilter);
      }
    }

    // Register the playlist manager receiver.
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(
          Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver,
            intentFilter);
      }
    }
    // Runs before the connection arrives, so a screen with no service yet first shows the reset
    // controls.
    updatePlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the cache
   * sync, unbinds both services, unregisters the three receivers and drops cached views so the
   * next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable
        && !Audio555036_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // The binding flag is read before it is cleared, because the cache service was bound in the
    // same onStart step as the player.
    boolean cacheBinding = serviceBinding;
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(
          audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(
          ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(
          playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopTitleBlink();
    stopRefreshSpinner();
  }

  /**
   * Handles the options menu; share builds its text from the service's now-playing text (plus the
   * uri for a remote item), else from the playlist's current item, else from the fallback label.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(
            this,
            R.string.no_current_track,
            Toast.LENGTH_LONG
        ).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before the refresh rebuilds the playlist, so refreshList can
        // scroll back to it.
        savePosition();
        expandPlaylist();
        String name = eventName();
        String arg = getString(R.string.Audio555036_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio555036");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat items only act when a playlist exists and change modes without a toast.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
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
      case R.id.share:
        String trackInfo = "";
        if (audioService != null
            && audioService.hasTrack()) {
          String track =
              audioService.getNowPlayingText();
          // The no_track placeholder is not shared as if it were a track.
          if (track != null
              && track.length() > 0
              && !track.equals(
              getString(R.string.no_track))) {
            trackInfo = getString(
                R.string.listening_to,
                track);
          }

          AudioItem audioItem =
              audioService.getCurrentItem();
          if (audioItem != null
              && audioItem.isRemote()) {
            if (trackInfo.length() > 0) {
              trackInfo += " ";
            }
            trackInfo += audioItem.uri;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          trackInfo = describeTrack(playlist.getCurrentItem());
        }

        if (trackInfo.length() == 0) {
          trackInfo = getString(
              R.string.listening_to,
              TrackLabels.getLabel(
                  this,
                  nowPlayingIndex));
        }
        Intent shareIntent = new Intent(
            Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            trackInfo);
        startActivity(shareIntent);

        handled = true;
        break;
      // The shuffle items leave handled false, so the item is still passed to the base class.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    // True when handled here, otherwise whatever the base class returns.
    return handled
        ? true
        : super.onOptionsItemSelected(item)
            ? true
            : false;
  }

  /**
   * Checks the radio item in each submenu that matches the stored shuffle and repeat modes before
   * the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem =
        menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        MenuItem item = shuffleModeMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on
        );
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    shuffleModeMenuItem =
        menu.findItem(R.id.repeat_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.RepeatMode repeatMode =
            getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          default:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = shuffleModeMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The list position is stored whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The info task is cancelled and references cleared before the base class tears the activity
   * down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves the dialog, track info, menu and pending-ringtone state under the keys that onCreate
   * reads back.
   */
  @Override
  public void onSaveInstanceState(
      Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable(
          "GettingTrackInfo",
          pendingItem);
    }
    savedInstanceState.putString(
        "LastBad7Html",
        lastBadHtml);
    savedInstanceState.putBoolean(
        "ShowingTrackInfo",
        showingTrackInfo);
    // The scroll offset is only read from the live dialog while it is showing; otherwise the key
    // is not written and onCreate restores 0.
    if (showingTrackInfo
        && trackInfoView != null) {
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView
            .getScrollY();
        savedInstanceState.putInt(
            "TrackInfoScrollY",
            trackInfoScrollY);
      }
    }
    savedInstanceState.putString(
        "TrackInfoTitle",
        trackTitle);
    savedInstanceState.putString(
        "TrackInfoAlbum",
        trackAlbum);
    savedInstanceState.putString(
        "TrackInfoArtist",
        trackArtist);
    savedInstanceState.putString(
        "TrackInfoYear",
        trackYear);
    savedInstanceState.putString(
        "TrackInfoShoutcast",
        trackShoutcast);
    savedInstanceState.putString(
        "TrackInfoDescription",
        trackDescription);
    savedInstanceState.putBoolean(
        "StartProgressWhenActionReady",
        startProgressWhenReady);
    savedInstanceState.putBoolean(
        "NeedRefreshAction",
        needRefreshAction);
    savedInstanceState.putBoolean(
        "PlaylistIsExpandable",
        playlistExpandable);
    savedInstanceState.putString(
        "StatusText",
        statusText);
    savedInstanceState.putInt("PendingRingtoneType", pendingRequestCode);
    savedInstanceState.putInt("PendingRingtoneTrack", pendingTrackIndex);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Sets the mode on both the local and the service's playlist and reshuffles on SHUFFLE. The
   * service's playlist is reshuffled only when hasSameOrder says its order differs from ours. The
   * mode is then stored as PLAYLIST_MODE and an optional toast is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode,
                              String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null
        ? audioService.getPlaylist()
        : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null
          || !serviceList.hasSameOrder(
          playlist))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences settings =
        getPlayerPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor =
          settings.edit();
      if (editor != null) {
        editor.putString(
            "PLAYLIST_MODE",
            mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as default. Enum.valueOf throws IllegalArgumentException
   * for an unknown stored name. The playlist and service fallbacks apply only when the preferences
   * object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences settings =
        getPlayerPreferences();
    Playlist.ShuffleMode result =
        settings != null
            ? Playlist.ShuffleMode.valueOf(
            settings.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onPositive,
                                 DialogInterface.OnCancelListener onCancel) {
    // Both buttons share one listener, so callers tell them apart by the which argument;
    // cancelling outside the buttons goes to onCancel.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onPositive)
        .setNegativeButton(android.R.string.cancel, onPositive)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  /**
   * For codes 1 to 3 a granted permission sets the pending track as that sound type; an empty
   * result array means the request was interrupted and nothing is set. The pending fields are
   * cleared afterwards for every code.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults);
        break;
      case REQUEST_CODE_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(
              pendingTrackIndex,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(
              pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_ALARM:
        if (grantResults.length > 0
            && grantResults[0]
            == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(
              pendingTrackIndex,
              RingtoneManager.TYPE_ALARM);
        }
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data) {
    // On return from the settings screen, if writing is now allowed and a request is pending, the
    // flow goes on to the storage permission step; otherwise the pending request is dropped.
    switch (requestCode) {
      case REQUEST_CODE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1
              && pendingTrackIndex != -1) {
            requestStoragePermissionAndSet(
                pendingRequestCode,
                pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(
        requestCode,
        resultCode,
        data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPrepareDialog(int id,
                                 Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each section (artist, album, year, stream status, description) shows its heading, line and
      // text only when its value is non-empty and hides all three otherwise, so empty fields leave
      // no blank rows.
      case 2:
        if (showingTrackInfo
            && trackInfoView != null) {
          TextView tv = (TextView)
              trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(
                trackTitle != null
                    && trackTitle.length() > 0
                    ? trackTitle
                    : getString(
                    R.string.track_has_no_title)
            );
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)
              trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null
              && trackArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackArtist);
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
          tv = (TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null
              && trackAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackAlbum);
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
          tv = (TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackYear);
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
          tv = (TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackShoutcast);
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
          tv = (TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved offset is applied in a posted runnable, after the new text has been
                // laid out and can be scrolled.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(
                        0,
                        trackInfoScrollY);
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
        break;
      case 3:
        // Copied to a final local so the callbacks below keep this item even after pendingItem
        // changes.
        final AudioItem page = pendingItem;
        if (page != null) {
          // A live stream's status page is fetched unless its uri is the one recorded as bad, in
          // which case the dialog opens at once with empty metadata.
          if (page.type.isLiveStream()) {
            if (isNewHtml(page.uri)) {
              pendingItem = page;
              StreamInfoTask.ResultListener streamCallback =
                  new StreamInfoTask.ResultListener() {
                    @Override
                    public void onResult(
                        StreamMetadata metadata) {
                      showTrackInfo(
                          page,
                          metadata);
                    }

                    // A page that holds no status is kept in lastBadHtml, so it is not asked for
                    // again; other errors may pass.
                    @Override
                    public void onError(
                        String url,
                        int code) {
                      if (code == StreamInfoTask.NOT_A_STATUS_PAGE
                          || code == StreamInfoTask.BAD_STATUS_PAGE) {
                        lastBadHtml = url;
                      }
                    }
                  };
              StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(
                  new String[]{page.uri});
              return;
            }
            showTrackInfo(page,
                StreamMetadata.empty());
            return;
          }
          pendingItem = page;
          // Local and remote files both go through this callback, which shows the item with empty
          // stream metadata, so only the item's title and description appear.
          MetadataCallback callback =
              new MetadataCallback() {
                @Override
                public void onMetadata(
                    TrackMetadata metadata) {
                  showTrackInfo(
                      page,
                      StreamMetadata.empty());
                }
              };

          // An asset is read from the app's assets through a file descriptor; any other item goes
          // to the remote info task.
          if (page.isAsset()) {
            AssetInfoTask task =
                new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String file = page.uri;
              // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
              // folder leaves "a.mp3". While the playlist is still loading, the folder is its name.
              String basePath = playlist != null
                  ? playlist.folder
                  : "Audio555036/playlist_997895_712412_555036";
              String path = basePath != null
                  && !"".equals(basePath)
                  ? basePath + "/" + file
                  : file;
              // If the asset cannot be opened, the catch below shows the info dialog with the
              // item's own fields instead.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              // The dialog swap is posted to run after this onPrepareDialog call returns rather
              // than inside it.
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        removeDialog(3);
                        loadTrackInfo(page, StreamMetadata.empty());
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                      }
                    });
              }
              return;
            }
          }
          RemoteTrackInfoTask remoteTrackInfoTask =
              new RemoteTrackInfoTask(callback);
          trackInfoTask = remoteTrackInfoTask;
          remoteTrackInfoTask.execute(
              new String[]{page.uri});
          return;
        }
        // No pending item means there is nothing to fetch, so the progress dialog is closed and
        // the case is logged.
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
  }

  // Fills the track info fields from the item and, if present, its stream metadata.
  private void loadTrackInfo(
      AudioItem item,
      StreamMetadata metadata) {
    String host;
    // The check compares references, so only the exact object returned by StreamMetadata.empty()
    // counts as no metadata. Example: item title "Station" with song title "Tune" gives "Station",
    // two line separators, then "Tune".
    if (metadata != null
        && metadata != StreamMetadata.empty()) {
      String separator = System
          .getProperty("line.separator");
      trackTitle = metadata.getSongTitle().length() > 0
          ? item.title
          + separator
          + separator
          + metadata.getSongTitle()
          : item.title;
      // The stream section lists online or offline status, current and unique listeners, peak
      // listeners, maximum listeners and bitrate, one per line.
      host = getString(
          metadata.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
          + separator
          + getString(
          R.string.metadata_current_listeners,
          metadata.currentListeners,
          metadata.uniqueListeners)
          + separator
          + getString(
          R.string.metadata_peak_listeners,
          metadata.peakListeners)
          + separator
          + getString(
          R.string.metadata_max_listeners,
          metadata.maxListeners)
          + separator
          + getString(
          R.string.metadata_bitrate,
          metadata.bitrate);
    } else {
      trackTitle = item.title;
      host = "";
    }
    trackShoutcast = host;
    // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Called from the info task callbacks; it clears the task and pending item at once and posts the
   * dialog switch through the handler. The handler was created with the activity, so the dialog
   * work runs on that thread's looper.
   */
  void showTrackInfo(
      AudioItem item,
      StreamMetadata metadata) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      final StreamMetadata m = metadata;
      final AudioItem i = item;
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          loadTrackInfo(i, m);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          // The label reflects isNewHtml at the time the runnable runs.
          Analytics.trackEvent(
              "Audio",
              "Show Track Info",
              isNewHtml(i.uri)
                  ? "Valid 7.html"
                  : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the local one,
   * NOT_LOADED triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      boolean replay;
      Playlist currentPlaylist;
      String action = intent.getAction();
      if ("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before the playlist is replaced, because it compares the service's playlist with
        // the old local one: true when the service has none or is on the old one.
        replay = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        // The stored modes are read before the swap and put back on the new playlist, so a loaded
        // or expanded list keeps the user's current shuffle and repeat settings.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        currentPlaylist =
            Audio555036_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved again with the restored modes.
          savePlaylist();
          if (replay) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          if (audioService != null
              && isPlayingCurrentPlaylist()
              && audioService.getState()
              == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is built from resources instead.
        expandPlaylist();
      } else if ("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        replay = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        currentPlaylist =
            Audio555036_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Unlike the loaded case no save is sent here, since the expand request asked the
          // manager to save after expanding.
          if (replay) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
      } else if ("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev712412.app997895.Audio555036.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString = intent.getStringExtra(
            "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws if the STATUS extra holds an unknown name; only ERROR_EXPANDING
          // changes the screen, by stopping the spinner.
          PlaylistStatus type =
              PlaylistStatus.valueOf(statusString);
          switch (type) {
            default:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
    }
  }

  /**
   * Updates the player controls from the audio service's broadcasts. Every broadcast is ignored
   * unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(
          action)) {
        String state = intent.getStringExtra(
            "com.mivorio.dev712412.app997895.extra.STATE");
        intent.getIntExtra(
            "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE",
            0);
        // The STATE extra must be a PlaybackState name, since valueOf is called on it without a
        // check.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new track's text and the pause button and resets progress to zero
          // while the track loads.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets progress and clears the title, except when it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)
                  findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            if (statusText != null
                && !statusText.equals(
                getString(
                    R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing runs the full UI refresh, which also restarts the progress chain, and stops
          // any blinking.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused shows the play button and starts blinking the time label.
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // The rows are redrawn after every state change so the markers of the current row follow
        // the player.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is null between onStop and the next updatePlayerUi, and then position
        // updates are skipped.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(
              TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra(
            "com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while the player is stopped, any other text is blanked to
        // match the Stopped handling, unless no_track is already shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState()
            == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(
            getString(
                R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra(
            "com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
        // Error messages are shown in the title line; a broadcast without a message leaves it
        // unchanged.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground reads the playlist and services through it
     * without a null check.
     */
    Audio555036 activity;

    @Override
    protected final Object doInBackground(
        Object[] params) {
      // Needs both the playlist and the bound cache service; without either nothing is checked and
      // false is returned.
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkState.isAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean currentPlaylist = activity.playlist
              .isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, active is also guarded by currentPlaylist below, so
          // no row here is marked as playing.
          AudioItem currentTrack = currentPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int numTracks = activity.playlist.size();
          // The loop stops early once the task is cancelled, and onPostExecute then skips the
          // redraw.
          for (int i = 0;
               i < numTracks && !isCancelled();
               i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String filename = audioItem.uri;
              boolean active =
                  AudioItem.areSame(audioItem, currentTrack);

              if (activity.audioCacheService.hasEntry(filename)) {
                CacheItem cacheItem = activity.audioCacheService
                    .getCacheItem(filename);
                // An entry marked downloaded whose file is gone, or while storageAvailable is
                // false, is marked not downloaded. An entry in state DOWNLOADED but not flagged is
                // flagged if its file exists and reset to NONE otherwise. Example: flagged entry,
                // file deleted, becomes not downloaded and changed is set.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable
                      && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(
                        filename,
                        false);
                    changed = true;
                  }
                } else if (cacheItem.state
                    == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable
                      && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(
                        filename,
                        true);
                  } else {
                    activity.audioCacheService.updateStatus(
                        filename,
                        CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state =
                    cacheItem.state;
                // Queued entries are started only when downloadAllowed is true and the item is
                // cacheable and not a live stream.
                if (downloadAllowed
                    && state
                    == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable()
                      && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(
                        audioItem.uri);
                  }
                } else if ((state
                    == CacheItem.CacheState.PLAYING
                    || state
                    == CacheItem.CacheState.STREAMING)
                    && (!currentPlaylist
                    || !active)) {
                  activity.audioCacheService.updateStatus(
                      filename,
                      CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The active row gets STREAMING or PLAYING while the player runs, PAUSED while
              // paused, and is left as is when the player is neither.
              if (currentPlaylist && active) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  playState = activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.updateStatus(
                    filename,
                    playState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the downloaded flags are brought in line with the files; play
          // states are left untouched.
          int numTracks = activity.playlist.size();
          for (int i = 0;
               i < numTracks && !isCancelled();
               i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String filename = audioItem.uri;
              if (activity.audioCacheService.hasEntry(filename)) {
                CacheItem cacheItem = activity.audioCacheService
                    .getCacheItem(filename);
                // A flagged entry whose file still exists is skipped, and entries in any state
                // other than DOWNLOADED are skipped too; every other entry is updated and counts
                // as a change.
                if (cacheItem.downloaded) {
                  if (storageAvailable
                      && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(
                      filename,
                      false);
                } else {
                  if (cacheItem.state
                      != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable
                      && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(
                        filename,
                        true);
                  } else {
                    activity.audioCacheService.updateStatus(
                        filename,
                        CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService =
            activity.audioCacheService;
      }
      // True when any cache entry was updated, which tells onPostExecute to redraw the list.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only for a finished, uncancelled run that changed something, and only
      // while the activity's list view exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
