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
 * The activity passes itself three times as listener arguments to PlaylistAdapter in refreshList,
 * and onItemClick and onCreateItemContextMenu are its side of those adapter interfaces. Most of
 * its state is plain fields shared between lifecycle methods, receivers and service callbacks, all
 * of which run on the main thread except CacheSyncTask.doInBackground.
 */
public class Audio555010 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Context-menu group ids for the sound and share actions; the values 1 to 3 line up with the
     * sound types below, but the two sets are separate constants and are converted explicitly in
     * onContextItemSelected.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;
    /**
     * Though named as item ids, these values go into the group argument of menu.add in
     * onCreateItemContextMenu and are matched against getGroupId in onContextItemSelected; the
     * item id slot is taken by the playlist position.
     */
    private static final int PLAY_AFTER_DOWNLOAD_ITEM_ID = 11;
    private static final int CACHE_ITEM_DOWNLOAD_ID = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_ID = 13;
    private static final int SELECT_PLAY_ID = 14;
    private static final int SKIP_PLAY_ID = 15;
    private static final int SKIP_PAUSE_ID = 16;
    private static final int SKIP_STOP_ID = 17;
    private static final int SKIP_CLEAR_DOWNLOAD_ID = 18;
    private static final int CACHE_ITEM_DELETE_ID = 19;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the managed dialog framework keys
     * dialogs by these numbers only.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Sound kinds kept in pendingRingtoneType and also passed as the request code to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult switches on these values;
     * they are mapped to RingtoneManager types only when setAudioAs is called.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set in onCreate and then used without null checks by AudioServiceReceiver, playTrack,
     * updateSeekBar and the context-menu handlers, so none of those may run before onCreate has
     * assigned it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null means not registered: onStart creates and registers each receiver only while its field
     * is null, and onStop unregisters it and nulls the field, so every start is matched by one
     * registration and every stop by one removal.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons and then reused; they stay bound to
     * the views of the current content layout.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView totalTimeView;
    /**
     * Last controls background colour passed to applyColors; a value of -1 there leaves this field
     * unchanged.
     */
    private int controlsColor;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindPending is set just before
     * bindService and is cleared only in onStop, so after a connection both can be true at once
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder's serviceRef on connection and nulled in onDestroy; callers check it
     * for null first, or reach it only through isPlaylistActive, which checks it.
     */
    private AudioService audioService;
    /**
     * Set from the cache binder; the context-menu actions call it directly when it is set and fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel to build share text when no other label
     * is available.
     */
    int currentTrackIndex = -1;
    private TextView trackTitleView;
    /**
     * Text last given to setTrackTitle; it is saved and restored with the instance state, and
     * several broadcasts compare it with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    private static boolean keepScreenOn = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so every instance of this screen shares one gate; isAdEnabled asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private boolean retainedForConfig;
    /**
     * The screen's own playlist; isPlaylistActive compares it with the service's playlist through
     * isSameAs, and onServiceConnected swaps in the service's instance when the two are the same.
     */
    private Playlist playlist;
    /**
     * Refresh action item from the options menu; null before the menu is created or when the
     * refresh entry was removed, in which case the animation methods only update
     * actionProgressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu checks it to start the animation late, and it is saved in instance
     * state.
     */
    private boolean actionProgressActive;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept; it is set when the
     * playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides between loading a saved file and building the playlist in place, and
     * whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available, in onServiceConnected or refreshList, whichever gets there first; both clear it
     * after use.
     */
    private boolean refreshPending;
    /**
     * Ringtone request waiting for a permission step; -1 in both means nothing pending. They are
     * saved in instance state so the request survives the trip to the system settings screen, and
     * every refusal, cancellation or completion resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Placeholders until applyThemeColors runs; primary tints the buttons, texts and active
     * indicators, secondary tints indicators in their off state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Created on the main thread with the activity, so runnables posted to it from the track-info
     * callbacks run on the main thread where dialogs and fields may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it; saved
     * in state so onCreate treats the playlist file age as irrelevant while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private PendingWork statusTask;
    private CacheSyncTask cacheTask;
    /**
     * Vertical scroll of the info dialog's text; captured in onSaveInstanceState from the live
     * view and reapplied in onPrepareDialog, and reset to 0 for each new track shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; an empty or null value hides the matching heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a Parcelable so that onCreate marks a fetch as in
     * progress after recreation, and cleared when the result arrives, the fetch fails or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task currently fetching track info; cancelled when the progress dialog is
     * cancelled and in onDestroy, and set to null once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml and stored in the saved state; being volatile, a write made on any
     * thread is seen by the next read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Switches for the ringtone, notification, alarm and share entries; they decide both which
     * entries onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blink tick so the time view alternates; for example a tick while it is
     * false hides the view and the next tick shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking of the current-time view while playback is paused; startBlinking stops
     * it and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is filled only by setCurrentTimeText, so until some time text has
            // been set the ticks change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra of the starting intent; -1 means none. It is
     * consumed once by onServiceConnected or refreshList, whichever has both the service and the
     * playlist first.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshes the seek bar and current time from the service once a second; it posts itself
     * again only while the service reports playing, so pausing or stopping ends the loop after one
     * more run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int newPos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; setProgress clamps it to 0, so the
                // bar shows empty alongside the 0:00 text.
                if (newPos != -1) {
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    seekBar.setProgress(newPos);
                    setCurrentTimeText("0:00");
                }

                // postDelayed on the seek bar ties the next run to that view's message queue;
                // after onStop nulls the field the next run returns without doing anything.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of LOAD and EXPAND requests sent to the playlist manager and installs
     * the resulting playlist into the list, the service and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Make sure everything is set up correctly for a new playlist.
                boolean service_uses_current_playlist =
                        audioService != null && (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Save the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes are read from preferences rather than taken from the loaded playlist, so
                // the user's last choice overrides whatever was stored in the playlist file.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Get the new playlist from the Audio Playlist Manager.
                Playlist newPlaylist = Audio555010_PlaylistManager.getCurrentPlaylist();
                // service_uses_current_playlist is computed above, before the field is replaced,
                // because after the assignment the comparison would be against the new playlist; a
                // null result from getCurrentPlaylist leaves everything unchanged.
                if (newPlaylist != null) {
                    // Set up the new playlist.
                    playlist = newPlaylist;
                    // Restore the saved playlist settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs after the field holds the new playlist, so inside
                    // it the field and the argument are the same object.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the freshly loaded playlist back through the manager right away, with
                    // the restored modes applied.
                    savePlaylist();
                    // Only a service that had no playlist or was playing the old version of this
                    // one is switched over; a service playing another screen's playlist is left
                    // alone.
                    if (service_uses_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this playlist the time display resumes
                    // blinking, because loading the list reset the seek bar through updateSeekBar.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved playlist could not be used, the list is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh animation, which the EXPANDED or
                // ERROR broadcast later stops.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Make sure everything is set up correctly for a new playlist.
                boolean service_uses_current_playlist =
                        audioService != null && (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Save the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Get the new playlist from the Audio Playlist Manager.
                Playlist newPlaylist = Audio555010_PlaylistManager.getCurrentPlaylist();
                // Same installation as for a loaded playlist, except that no save is sent here
                // because expandPlaylist asked the manager to save after expanding, and the seek
                // bar is not refreshed.
                if (newPlaylist != null) {
                    // Set up the new playlist.
                    playlist = newPlaylist;
                    // Restore the saved playlist settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (service_uses_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist was published, so the refresh animation never keeps
                // spinning after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must hold the name of a PlaylistStatus constant; valueOf throws
                // for any other name, and a missing extra skips the whole branch.
                String status_str = intent.getStringExtra(
                        "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (status_str != null) {
                    // Only a failed expansion needs a reaction here, to stop the animation started
                    // by expandPlaylist; failed saves and loads are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_str);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Broadcast receiver that receives AudioService intents */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started from another screen never changes these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String state_str = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw inside onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_str);
                switch (state) {
                    // Preparing shows the pause button and resets the time to 0:00 before any
                    // position arrives, and stops blinking so the time stays visible.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The title is blanked only when it shows real track text; a title that
                        // already reads no_track is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reloads duration and position and restarts progressUpdater,
                    // which stopped posting itself when playback paused.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time; no seek-bar
                    // update is needed because the position is frozen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so that rows depending on playback state are
                // drawn again; recyclerView is assumed set since onCreate has run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar progress and is
                    // formatted with TimeFormatter for the time text.
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track_label = intent.getStringExtra(
                        "com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // An empty label shows no_track; a real label is replaced by an empty title when
                // the service is stopped and the title currently shows track text, matching what
                // the Stopped state does.
                if (track_label == null || track_label.length() == 0) {
                    track_label = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            track_label = "";
                        }
                    }
                }
                setTrackTitle(track_label);
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection to AudioService; it copies the service reference, refreshes the controls,
     * reconciles playlists and then performs any pending auto-play, in that order, so the play
     * request sees the reconciled playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Set up the seek bar.
            updateSeekBar();
            // A service that was paused before the screen came back gets the blinking time display
            // immediately, since no Paused broadcast will arrive for it.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Verify that the service has the current playlist and track.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist receives ours with autostart off; the same
                // playlist is adopted from the service so both sides share one object with its
                // index and state; a different playlist is left untouched.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // The adapter is pointed at the service's instance as well, so the rows
                    // reflect the index the service advances.
                    playlist = svcPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending auto-play track takes precedence over a pending refresh, and both
                // flags are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure the button state is correct.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBindPending keeps its value, so onStart will
            // not bind again until onStop has reset it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connection it names the cache file the service uses and
     * then passes the screen's own cache file name to mergeCacheFile.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555010_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // statusTask is dropped together with the binding.
            statusTask = null;
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased is "audio", followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555010_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared static gate whether ads are enabled for this activity with the key
        // "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        // After the base class reloads its ads, the content ad is reloaded into contentAdLayout,
        // the same call that onCreate makes.
        super.reloadAds();

        // Initialize the ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected final void applyColors(int controlsColor, int themeColor) {
        // -1 means keep the current controls colour; the theme colour is always forwarded, where
        // -1 means derive it from the toolbar theme.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; canWriteSettings is asked again,
        // since only the actual permission state matters.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // With write access granted, the stored request moves on to the storage permission
                // step; a return without any pending request does nothing.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // Refused write access discards the pending request so a later permission result
                // cannot act on it.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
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
            int viewId = view.getId();

            // Play hands the screen's playlist to the service first, so the play intent's track
            // index refers to this playlist; with no playlist index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startService = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startService.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
                            (playlist != null ?
                                    playlist.getCurrentIndex() : 0));
                    startService.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    // startService rather than a direct call keeps the service running as a
                    // started service after this screen unbinds in onStop.
                    startService(startService);
                    getEventName();
                    this.getActivityTitle();
                    Analytics.trackEvent("Audio", "Play", "Audio555010");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startService = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startService);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startService = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startService);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local selection moves and the rows are redrawn, and with no playlist a toast
                // explains why nothing happened.
                if (isPlaylistActive()) {
                    Intent startService = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(startService);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent startService = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(startService);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the playlist's field, so the
                // indicator, menu and toggle all follow the same source.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Get the index from the menu ID.
        int index = aItem.getItemId();

        // An item id of -1 cannot be a playlist position, so such items go to the base class.
        if (index != -1) {
            int groupId = aItem.getGroupId();
            // The item id of every context-menu entry is the playlist position (see
            // onCreateItemContextMenu); the group id selects the action. Group 6 opens track info. Groups
            // 1–4 are handled here, and ids 11–19 go to the inner switch. Dialog ids share numbers
            // with group ids but live in a separate id space.
            if (groupId != TRACK_INFO_CONTEXT_MENU_ID) {
                // Handle the context menu.
                menuGroups:
                switch (groupId) {
                    case RINGTONE_GROUP_ID:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(RINGTONE_TYPE, index);
                            } else {
                                requestWriteSettingsPermission(RINGTONE_TYPE, index);
                            }
                            return true;
                        }
                        // A disabled entry breaks out of the outer switch and still reaches the
                        // final return true, so the selection is consumed even though nothing
                        // happens.
                        break;
                    case NOTIFICATION_SOUND_GROUP_ID:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(NOTIFICATION_SOUND_TYPE, index);
                            } else {
                                requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, index);
                            }
                            return true;
                        }
                        break;
                    case ALARM_SOUND_GROUP_ID:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(ALARM_SOUND_TYPE, index);
                            } else {
                                requestWriteSettingsPermission(ALARM_SOUND_TYPE, index);
                            }
                            return true;
                        }
                        break;
                    case SHARE_GROUP_ID:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(index);
                                if (shareItem != null) {
                                    // buildTrackLabel already wraps the label in listening_to;
                                    // only when it returns empty is the fallback built from
                                    // currentTrackIndex.
                                    String label = buildTrackLabel(shareItem);
                                    String title = label.length() == 0
                                            ? getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, currentTrackIndex))
                                            : label;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                    default:
                        switch (groupId) {
                            case PLAY_AFTER_DOWNLOAD_ITEM_ID:
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(index);
                                    if (cacheItem != null && cacheItem.isCacheable()
                                            && !cacheItem.type.isLiveStream()) {
                                        // Both PendingIntents get fresh request codes from
                                        // RequestCodes.next, because PendingIntents that differ
                                        // only in extras would otherwise be treated as the same
                                        // one and reuse the first one's extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist copyPlaylist = playlist;
                                        String title = cacheItem.title;
                                        Intent playIntent = new Intent(
                                                "com.mivorio.dev712412.app997895.audio.action.PLAY",
                                                null, this,
                                                AudioService.class);
                                        playIntent.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
                                                index);
                                        playIntent.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE",
                                                0);
                                        if (copyPlaylist != null) {
                                            playIntent.putExtra(
                                                    "com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                                                    copyPlaylist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio555010_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra(
                                                    "com.mivorio.dev712412.app997895.extra.TITLE", title);
                                        }
                                        // The nested load intent lets whatever later fires the
                                        // play intent reload the saved playlist file before the
                                        // track index is used.
                                        Intent loadIntent =
                                                Audio555010_PlaylistManager.createLoadIntent(this,
                                                        "Audio555010_playlist.json");
                                        playIntent.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                        RequestCodes.next(),
                                                        loadIntent, 0));
                                        // With flags 0 the PendingIntent starts AudioService with
                                        // the play action, index, playlist id and optional title
                                        // once fired.
                                        PendingIntent playAfterDownload =
                                                PendingIntent.getService(this,
                                                        requestCode,
                                                        playIntent, 0);
                                        if (playAfterDownload != null) {
                                            // A bound cache service gets the download request
                                            // directly; otherwise a DOWNLOAD intent carries the
                                            // URI, the autoplay flag and the play intent; both
                                            // paths break the inner switch so the Play event is
                                            // logged.
                                            if (cacheService != null) {
                                                cacheService.startDownload(cacheItem.uri, false,
                                                        true,
                                                        playAfterDownload);
                                                break;
                                            }
                                            Intent startService = new Intent(
                                                    "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            startService.putExtra(
                                                    "com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                    cacheItem.uri);
                                            startService.putExtra(
                                                    "com.mivorio.dev712412.app997895.extra.AUTOPLAY",
                                                    true);
                                            startService.putExtra(
                                                    "com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                                    playAfterDownload);
                                            startService(startService);
                                            break;
                                        }
                                        // Reached only when no PendingIntent could be created; the
                                        // selection is consumed without logging.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Labelled breaks skip the Play event logging below and fall
                                // through to the final return true.
                                break menuGroups;
                            case CACHE_ITEM_DOWNLOAD_ID:
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(index);
                                    if (cacheItem != null && cacheItem.isCacheable()
                                            && !cacheItem.type.isLiveStream()) {
                                        // Plain download without autoplay: direct call when bound,
                                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                                        if (cacheService != null) {
                                            cacheService.download(cacheItem.uri);
                                            return true;
                                        }
                                        Intent startService = new Intent(
                                                "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        startService.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                cacheItem.uri);
                                        startService.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.AUTOPLAY",
                                                false);
                                        startService(startService);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case CANCEL_DOWNLOAD_ITEM_ID:
                                // Cancelling needs the bound service; when it is not bound nothing
                                // is sent, but the selection is still consumed.
                                if (playlist != null && cacheService != null) {
                                    AudioItem cacheItem = playlist.getItem(index);
                                    if (cacheItem != null) {
                                        cacheService.cancelDownload(cacheItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both entries start the chosen track through playTrack and then fall
                            // to the Play event logging after the inner switch.
                            case SELECT_PLAY_ID:
                            case SKIP_PLAY_ID:
                                playTrack(index);
                                break;
                            case SKIP_PAUSE_ID:
                                // Pause and stop act only on the row that is the service's current
                                // track of this playlist; retries and autostart are reset first so
                                // the service does not restart the track by itself.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case SKIP_STOP_ID:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(
                                            audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            case SKIP_CLEAR_DOWNLOAD_ID: {
                                boolean updatePlaylist = false;
                                // Rewind seeks to 0 only for the track playing in the service; for
                                // any other row, and for the playing one, the cached progress for
                                // that URI is set to 0 when the cache service is bound.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(index), 0);
                                        }

                                        updatePlaylist = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(index), 0);

                                        updatePlaylist = true;
                                    }
                                    // Rows are redrawn only when something was changed, and the
                                    // selection counts as handled only when the adapter exists;
                                    // otherwise control reaches the final return true anyway.
                                    if (updatePlaylist) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            case CACHE_ITEM_DELETE_ID:
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(index);
                                    if (cacheItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(cacheItem.uri);
                                            return true;
                                        }
                                        Intent startDelete = new Intent(
                                                "com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        startDelete.putExtra(
                                                "com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                cacheItem.uri);
                                        startService(startDelete);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group ids not produced by this screen's context menu go to the base
                            // class.
                            default:
                                return super.onContextItemSelected(aItem);
                        }
                        // Only the paths that broke the inner switch without a label get here: a
                        // started play-after-download and the two play entries.
                        getEventName();
                        this.getActivityTitle();
                        Analytics.trackEvent("Audio", "Play", "Audio555010");
                        return true;
                }
            } else if (playlist != null) {
                // The item is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the fetch that matches the item's kind.
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        return super.onContextItemSelected(aItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555010_activity_title);

        // Set up the bottom toolbar for the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(
                R.id.music_controls);
        // The controls are inflated from a stub, so when the stub is missing the later lookups
        // simply find no buttons and each listener step is skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout root instead of taking
            // the stub's id. applyColors looks up R.id.music_controls, so the root of
            // R.layout.music_controls must carry that id itself.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View music_controls = musicControlsStub.inflate();
            if (music_controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh instance, so these lookups always run here; the
        // null checks only keep them from replacing an already cached view.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip measuring itself when the adapter content
        // changes, since the list's size does not depend on its rows.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fetchAudioInfo;

        // Check the saved instance for settings.
        if (savedInstanceState != null) {
            // fetchAudioInfo becomes true when the info dialog was open or an info fetch was in
            // progress, which later sets the playlist file age limit to 0.
            fetchAudioInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetchAudioInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // AudioItem must be Parcelable for this to restore the item whose info was being
            // fetched.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fetchAudioInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is applied at once so the controls show it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            actionProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The pending ringtone request comes back so that a result from the settings or
            // permission screens still finds its type and position.
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            fetchAudioInfo = false;
        }

        // Initialize the auto play track from the intent.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack selects a track to start once the service and playlist are ready; -1
            // means no auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist.
        refreshPending = false;
        // While the manager is loading, no new request is sent; the playlist then arrives through
        // the receiver registered in onStart.
        if (!Audio555010_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio555010_track_types,
                            R.array.Audio555010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Set the max age for a loaded playlist to one day, or to 0 to ignore the file
                // age while track information is being shown or fetched.
                long maxAge = (!showingTrackInfo && !fetchAudioInfo) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown immediately, with the stored modes applied.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio555010/playlist_997895_712412_555010";
                Playlist.PlaylistExpander expander =
                        playlistExpander.fromResources(this,
                                R.array.Audio555010_track_files,
                                R.array.Audio555010_track_titles,
                                R.array.Audio555010_track_descriptions,
                                R.array.Audio555010_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start during a load still works out whether the refresh entry is needed;
            // after recreation that value was restored from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio555010_track_types,
                                R.array.Audio555010_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its refresh animation back, which startRefreshAnimation
            // defers until the menu exists.
            if (Audio555010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Set the last rotation.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded; getDefaultDisplay can return null, in which case
        // lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Use the default primary color for now.
        applyThemeColors(-1);
    }

    /**
     * Each managed dialog is created once per id until removeDialog; onPrepareDialog runs before
     * every showing and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field so that onPrepareDialog and onSaveInstanceState
                // can reach the dialog's views after creation.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo so that saved
                                        // state no longer asks to reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();
            }
            // Indeterminate progress shown while track info is fetched; the fetch itself starts in
            // onPrepareDialog.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog creates it again and onPrepareDialog starts a new fetch; with
                        // no task set nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share entry always shows as an action icon; otherwise it is
        // removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set or cleared here, which decides whether the animation methods can
        // show the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that the refresh item is
            // available.
            if (actionProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu is handed to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run before onDestroy, so clearing the item here does not
        // lose it from the saved state.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text; for example text S with a
                // remote item at URI U gives listening_to applied to S, then a space and U.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the label of the playlist's current item is used,
                    // which buildTrackLabel already wraps in listening_to.
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
            // The shuffle entries leave handled false, so after changing the mode the result comes
            // from the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startService = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startService);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshList can
                // scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                this.getActivityTitle();
                Analytics.trackEvent("Audio", "Refresh", "Audio555010");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the base class, and its answer decides between false and true.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row, the player state and the current track are stored each time
        // the screen leaves the foreground.
        savePosition();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Content for the info dialog is filled only while showingTrackInfo is set and the view
        // was inflated; each section is shown or hidden as a whole.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow the same rule:
                // heading, divider and text appear together when the value is non-empty and are
                // all hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout; before
                            // layout the scroll view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The progress dialog is being shown, so the fetch suited to the pending item starts
            // here.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query the stream for metadata only when the URI differs from
                // lastBadHtml; for the same URI the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(
                                this, item);
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback =
                            new TrackInfoCallback(this, item);
                    // Assets are opened through a file descriptor; the name is prefixed with the
                    // playlist folder or the fixed folder, for example folder F and uri a.mp3 give
                    // F/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio555010/playlist_997895_712412_555010";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(filename);
                            assetInfoTask.execute(fd);
                        } catch (IOException ex) {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // error callback is posted to run after this method returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorCallback(this, item));
                            }
                        }
                    } else {
                        // Anything neither live nor an asset is fetched remotely by URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item an error callback is posted and the failure is logged to
                // analytics.
                if (handler != null) {
                    handler.post(new NoItemCallback(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Figure out what the correct shuffle and repeat mode menu items should be.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The checked entries are recomputed from the stored modes each time the menu
                // opens, so they follow changes made with the control buttons.
                int menuResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(menuResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuResId;
                // Any unrecognised repeat mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by requestStoragePermissionAndSet, and the track
     * always comes from pendingItemIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                // grantResults can be empty when the request was interrupted, so the length check
                // comes before reading the first result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The item comes from pendingItemIndex, not from the permission result.
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including codes handed to the
        // base class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's stored status decides the refresh: an
        // expanded playlist is expanded again, and a saved one is reloaded if no older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio555010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        // The item is saved only while a fetch is pending; onCreate treats its presence as a fetch
        // in progress.
        if (pendingTrackItem != null) {
            toSave.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        toSave.putString("LastBad7Html", lastBadHtml);

        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);

        toSave.putBoolean("StartProgressWhenActionReady", actionProgressActive);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);

        toSave.putString("StatusText", statusText);
        // The pending ringtone request is saved with its -1 markers, so a restored screen still
        // knows whether anything is waiting.
        toSave.putInt("PendingRingtoneType", pendingRingtoneType);
        toSave.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read on every start.
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // Start the audio service.
        if (!serviceBound && !serviceBindPending) {
            // serviceBindPending stops a second bind between bindService and the connection
            // callback. onStop clears it.
            serviceBindPending = true;
            Intent startService = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null,
                    this, AudioService.class);
            startService.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the bind intent carries
            // the START action and player type. The cache service is bound under the same pending
            // flag, which is why onStop uses that flag for both.
            bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create the intent filter and register the broadcast listener.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, so a repeated
            // onStart without onStop does not register a second copy.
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

        // Create the intent filter and register the broadcast listener.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the intent filter and register the broadcast listener.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed from whatever service reference is held now; onServiceConnected
        // refreshes them again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable &&
                !Audio555010_PlaylistManager.isBusySaving(this)) {
            // The playlist is saved only if it comes from the manager and no save is already
            // running.
            savePlaylist();
        }

        // A running cache sync is cancelled so its result does not touch the list while the screen
        // is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The pending flag is copied before it is cleared, because the cache service was bound
        // under the same flag and must be unbound even when its callback never arrived.
        boolean cacheBindPending = serviceBindPending;
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Receivers are unregistered in step with the service unbinding, so no broadcast reaches
        // the screen while it is stopped.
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
        // Dropping these view references makes the next setTrackTitle and updateSeekBar look the
        // views up again.
        trackTitleView = null;
        seekBar = null;
        // Stops the blinking and the refresh animation so neither keeps running while the screen
        // is not visible.
        startBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means derive the primary colour from the toolbar theme; when the theme attribute cannot
     * be resolved the previous primaryColor is kept.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int typeIndex = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (typeIndex != 0) {
                primaryColor = ThemeUtils
                        .getForegroundColor(ThemeUtils.getThemedContext(this, typeIndex));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary colour when the toolbar theme resolves.
        secondaryColor = this.primaryColor;
        int typeIndex = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (typeIndex != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.getThemedContext(this, typeIndex), this.primaryColor);
        }

        // Set the play button color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Buttons are tinted with SRC_IN, so the icon shape stays and all its visible pixels take
        // the primary colour.
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the pause button color.
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the title color.
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }

        // Set the time font color.
        TextView tt = (TextView) findViewById(R.id.time_current);
        if (tt != null) {
            tt.setTextColor(this.primaryColor);
        }

        // Set the previous button color.
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the next button color.
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle indicator color.
        ImageView shuffleIndicator = (ImageView) findViewById(
                R.id.indicator_shuffle);
        // Both indicators start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary colour for active modes.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat indicator color.
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the total time font color.
        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(this.primaryColor);
        }
    }

    /**
     * Changes the shuffle mode of the local playlist and of the service's playlist, updates the
     * indicator and stores the mode for later sessions; a null message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Change the shuffle mode for the current playlist.
        if (playlist != null) {
            // Turning shuffle on reorders the playlist now; turning it off only changes the mode
            // field here.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled separately only when its order differs from ours, for
        // example when both fields refer to one object the local shuffle has already reordered it.
        Playlist svcPlaylist =
                audioService != null ?
                        audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // Save the shuffle mode setting so it's preserved across sessions.
        SharedPreferences preferences = getPrefs();
        // commit writes synchronously, so loadShuffleMode sees the new value at once.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * If the refresh item exists the spinner is shown at once and the flag ends false; otherwise
     * the flag becomes true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean noAction = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            noAction = false;
        }
        actionProgressActive = noAction;
    }

    /**
     * Removes the spinner and clears the deferred request in all cases.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        actionProgressActive = false;
    }

    /**
     * Caches the time view on first use; the cached view also serves the blink timer.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the seek bar, times, title and play state from the service; the seek bar is looked
     * up anew every time because onStop nulls the field, and when the view is missing nothing
     * changes at all.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Only a service playing this playlist enables the bar; any other state falls to the
            // reset below.
            if (audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when it is missing or shows
                    // no_track, so an error message set earlier stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position or duration; 0:00 is shown then.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the once-a-second updater while playing, since it stops posting
                    // itself when playback pauses.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set each time the bar is enabled; a fresh instance replaces the
                // previous one.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist; the time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Update the current time field.
                                    setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }

            // Without an active service the bar is disabled, everything reads 0:00 and no_track,
            // blinking stops and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is reported and the service plays this playlist; for
        // example a service playing another screen's list leaves the play button visible.
        boolean is_active = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the local playlist first so the playlist handed to the service
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing is played until refreshList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                (adapter != null ?
                        (AudioItem) adapter.getItem(index) : null);
        // Without an item or a service nothing is sent, so a click before the connection is
        // ignored.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent startService = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startService.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(startService);
            // Clearing the cached title view makes the next title update look it up again.
            trackTitleView = null;
            // When the binding is marked down, it is redone with the same intent so
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        // The type and position are stored before the dialog, because the settings screen returns
        // through onActivityResult with no other record of them.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where the user can allow this package to
                                // modify system settings; the result arrives with
                                // WRITE_SETTINGS_REQUEST_CODE.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the dialog discards the pending request.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted and then sets the sound; the type doubles as
     * the permission request code so onRequestPermissionsResult can tell the three sound kinds
     * apart.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        // A granted permission skips all dialogs; otherwise the user is asked, with an explanation
        // first when the platform says one should be shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user; the permission is requested again
                // once the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                // The explanation dialog requests the permission only on OK, using
                // pendingRingtoneType as the code because the dialog outlives this call.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions = {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        };
                                        ActivityCompat.requestPermissions(Audio555010.this,
                                                permissions,
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                };
                // Direct request; the answer arrives in onRequestPermissionsResult with type as
                // its request code.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the screen's sound kinds to RingtoneManager types; an unknown type sets
                // nothing.
                case RINGTONE_TYPE:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending markers are reset.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Builds the long-press menu for one row; every entry uses its action as the group and the row
     * position as the item id, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set the title.
                menu.setHeaderTitle(item.title);

                // Add the info menu item.
                menu.add(TRACK_INFO_CONTEXT_MENU_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone service, matching the refusal
            // in setAudioAs.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable items that are not live streams, the same
            // test the handlers repeat.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(PLAY_AFTER_DOWNLOAD_ITEM_ID, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CACHE_ITEM_DOWNLOAD_ID, position, 0,
                        R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD_ITEM_ID, position, 0,
                        R.string.audio_context_menu_cancel_download);
                menu.add(CACHE_ITEM_DELETE_ID, position, 0,
                        R.string.audio_context_menu_delete_download);
            }
            // Both play entries are always present and lead to the same playTrack call.
            menu.add(SELECT_PLAY_ID, position, 0, R.string.audio_context_menu_play);
            menu.add(SKIP_PLAY_ID, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop appear only for the row that is the service's current track in this
            // playlist.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                menu.add(SKIP_PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
                menu.add(SKIP_STOP_ID, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is always offered; its handler decides whether to seek or only reset the
            // cached progress.
            menu.add(SKIP_CLEAR_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        this.getActivityTitle();
        Analytics.trackEvent("Audio", "Play", "Audio555010");
    }

    private void setAudioAs(int position, int ringtoneType) {
        // External storage must be mounted before a sound can be set; otherwise a toast names the
        // sound kind.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no file to use as a sound, so the request is refused with
                    // a toast naming the kind.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this,
                                msg, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Ringtones need phone service; notification and alarm sounds are set on
                        // any device.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder for
                            // locating its file, and the RingtoneManager type.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra(
                                    "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra(
                                    "com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            msgIntent.putExtra(
                                    "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this,
                    msg, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // Callers pass only the three RingtoneManager types above; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent(
                "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio555010_PlaylistManager.class);
        // A playlist with only the name, source, modes and owner set is published before the
        // request, so the manager's shared slot already holds this screen's settings.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio555010/playlist_997895_712412_555010";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio555010_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());
        // The arrays are passed as resource ids, not contents, so the manager reads the resources
        // itself.
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555010_track_files);
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555010_track_titles);
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555010_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555010_track_types);
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555010_playlist.json");
        msgIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // The animation is stopped by the EXPANDED or ERROR broadcast.
        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) system-settings write access is granted at install, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter and listeners.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio555010);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by savePosition in this activity's private preferences, row 0
        // when none was saved.
        SharedPreferences localPreferences = getPreferences(Context.MODE_PRIVATE);
        if (localPreferences != null) {
            int listIndex = localPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending auto-play or refresh starts only if the service is stopped, or paused on a
        // different playlist; for example with the service playing, the request is dropped without
        // playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True only when the service exists and holds this screen's playlist by isSameAs; every
     * control that talks to the service about this list depends on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewBadHtml(String uri) {
        boolean is_new_bad_html = false;

        if (uri == null) {
            return false;
        }

        // The uri is new if it differs from the last bad html.
        if (lastBadHtml == null || !uri.equals(lastBadHtml)) {
            // A null uri is never new; otherwise the uri is new unless it equals lastBadHtml, so
            // with lastBadHtml null any non-null uri counts as new.
            is_new_bad_html = true;
        }

        return is_new_bad_html;
    }

    private void loadPlaylist(long maxFileAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.LOAD",
                null, this, Audio555010_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555010_playlist.json");
        // The manager reports PLAYLIST_LOADED when the file is usable within maxFileAge and
        // PLAYLIST_NOT_LOADED otherwise, which this screen answers with an expansion.
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev712412.app997895.Audio555010.PlaylistManager.action.SAVE",
                null, this, Audio555010_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555010_playlist.json");
        // The intent carries only the file name, so the playlist is published to the manager's
        // shared slot before the request is sent.
        Audio555010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Named preferences shared with every user of that name hold the shuffle and repeat modes,
     * unlike the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences localPreferences = getPrefs();
        if (localPreferences != null) {
            // The stored name must be a ShuffleMode constant; valueOf throws for any other string,
            // and SEQUENTIAL is the default when nothing was stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(localPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The fallbacks run only when getPrefs gives null, because valueOf never returns null.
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
     * Same as loadShuffleMode for the repeat mode, with OFF as the default and the same fallbacks.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences localPreferences = getPrefs();
        if (localPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(localPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle keeps the current icon and only tints it with the primary colour;
                // sequential and any other mode reset the icon and use the secondary colour.
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (indicator != null) {
            int iconResId;
            // colorResId receives a colour value, not a resource id; it goes straight to
            // setColorFilter.
            int colorResId;
            switch (repeatMode) {
                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    colorResId = primaryColor;
                    break;
                // All tracks returns after tinting with the primary colour; the final SRC_IN
                // filter replaces the one set just before.
                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconResId));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    // Treat an unsupported mode as if off.
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    colorResId = secondaryColor;
                    break;
            }
            indicator.setImageDrawable(getResources().getDrawable(iconResId));
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // The mode goes to the service and the local playlist separately, since they may be
        // different objects.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save the repeat mode setting so it's preserved across sessions.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePosition() {
        int listIndex = -1;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences localPreferences = getPreferences(Context.MODE_PRIVATE);
            if (localPreferences != null) {
                SharedPreferences.Editor editor = localPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are saved only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink timer and makes the time visible; with no time view looked up yet it does
     * nothing.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for share text from both the context menu and the options menu.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        // Example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)"; title and year
        // only gives "T (Y)". A web link adds " " and the URI. With no title the URI alone is
        // used. The result is wrapped in the listening_to string, or empty when there is no text.
        if (item != null && item.title != null && item.title.length() > 0) {
            label = item.title;
            boolean showAlbum = item.album != null &&
                    item.album.length() > 0;
            boolean showArtist = item.artist != null &&
                    item.artist.length() > 0;
            boolean showYear = item.year != null &&
                    item.year.length() > 0;
            if (showAlbum || showArtist || showYear) {
                label += " (";
                if (showAlbum) {
                    label += item.album;
                    if (showArtist) {
                        label += ", " + item.artist;
                    }
                    if (showYear) {
                        label += ", " + item.year;
                    }
                } else if (showArtist) {
                    label += item.artist;
                    if (showYear) {
                        label += ", " + item.year;
                    }
                } else if (showYear) {
                    label += item.year;
                }
                label += ")";
            }
            if (item.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            label = item.uri;
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and pending item first means a later cancel of the progress dialog
        // finds no task and does nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted to the main-thread handler because the callbacks that call this method may
            // run elsewhere, and dialogs and fields must be changed on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Set the title and stream status fields.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // metadata is compared by reference, so only the exact object from
                        // StreamMetadata.empty() counts as no metadata; with a song title T and
                        // item title A the title becomes A, two line separators, then T.
                        trackInfoTitle =
                                metadata.getSongTitle().length() > 0 ?
                                        (item.title + separator +
                                                separator + metadata.getSongTitle()) :
                                        item.title;
                        // The stream status reads online for any non-zero status, then listener
                        // counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear the additional track information so nothing stale is shown.
                    trackInfoArtist = "";
                    // Artist, album and year are cleared so values from an earlier track cannot
                    // appear.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Get the description.
                    trackInfoDescription = item.description;

                    // Show the dialog.
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // content only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // Log the event for analytics.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ?
                                    "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone service; PHONE_TYPE_NONE, as on devices
        // without telephony, counts as none.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or
        // touching outside reaches the cancel listener instead.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, actionListener)
                        .setNegativeButton(android.R.string.cancel, actionListener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every message.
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
     * Hands the new playlist to the audio service, keeping the service's current track
     * selected when the service is already playing the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one; the callers assign the field
        // before calling, so playlist and newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match, the new playlist is used only if it
                // is the same list as the service's; otherwise the service keeps what it has.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The playlist has changed, so make sure the track is valid.
                    int newIndex = currentPlaylist.getCurrentIndex();

                    // Check to see if the current item index is valid.
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // When the service's index is -1 or points at a different item than the
                        // one playing, the playing item is searched in the new playlist by item
                        // and then by URI; for example an item found at position 4 sets index 4.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current track does not match the current item index.
                            // Try to find a match.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playback state before being handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the files on disk and
     * with the service's playback, then redraws the rows on the main thread when anything changed;
     * it works on the activity held in its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555010 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever an entry's flag or state changes, and returned so onPostExecute can
            // decide whether to redraw.
            boolean updateAdapter = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network availability feeds the keep test below, and download permission decides
                // whether queued entries start.
                boolean permitNetwork = NetworkState.isAvailable();
                boolean shouldStart = NetworkState.isDownloadAllowed();

                // With a service, the current item is known and playback states are updated too;
                // without one only the downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean serviceIsActive = activity.playlist.isSameAs(activity
                            .audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in so no row
                    // matches the current track.
                    AudioItem currentItem =
                            serviceIsActive ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every step so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = AudioItem.areSame(item, currentItem);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // isKeep is true only when the network is available and the
                                    // cached file exists; for example with no network a downloaded
                                    // entry is marked not downloaded.
                                    boolean isKeep = permitNetwork &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService
                                                            .getCachePath(
                                                                    cacheItem.fileName))
                                                    .exists();
                                    if (!isKeep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // when its file is kept, and is reset to NONE otherwise.
                                    boolean isKeep = permitNetwork &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService
                                                            .getCachePath(
                                                                    cacheItem.fileName))
                                                    .exists();
                                    if (isKeep) {
                                        activity.cacheService.setDownloaded(
                                                uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (shouldStart &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceIsActive || !isSameTrack)) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    activity.cacheService.updateStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current track's entry follows the service: streaming or playing
                            // while playing, paused while paused, and left unchanged otherwise.
                            if (serviceIsActive && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.updateStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and the DOWNLOADED state are
                    // reconciled with the files, using the same keep test.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean isKeep = permitNetwork &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                activity.cacheService.getCachePath(
                                                        cacheItem.fileName))
                                                .exists();
                                // A kept downloaded entry needs no change; anything not flagged
                                // and not in DOWNLOADED state is skipped.
                                if (cacheItem.downloaded) {
                                    if (isKeep) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isKeep) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean) result;
            // A cancelled task never redraws; otherwise rows are redrawn only when the background
            // pass reported a change.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
