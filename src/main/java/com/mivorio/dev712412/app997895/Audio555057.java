/*
 * An activity that lists a playlist and drives playback through a bound AudioService, while a
 * bound AudioCacheService downloads, cancels and deletes cached copies of single tracks. The
 * playlist is built straight from string-array resources, or, when Playlist.isExpandable says so,
 * it is loaded, expanded and saved by the Audio555057_PlaylistManager service. That service
 * reports back through local broadcasts that PlaylistManagerReceiver handles. Playback commands go
 * out as startService intents built from the service's action names, and AudioServiceReceiver
 * writes state, position and now-playing text back into the seek bar, time labels, title and
 * play/pause buttons. onStart binds both services and registers three receivers, and onStop undoes
 * both, so service calls check audioService and cacheService for null. Shuffle and repeat modes
 * live in a private SharedPreferences file and are copied onto both this activity's playlist and
 * the service's.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev712412.app997895.AudioService.PlaybackState;
import com.mivorio.dev712412.app997895.CacheItem.CacheState;
import com.mivorio.dev712412.app997895.Playlist.AdvanceReason;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;

/**
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's context-menu and
 * item-click listener, so rows call back into onCreateItemContextMenu, onContextItemSelected and
 * onItemClick here.
 */
public class Audio555057 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Keys in the getPrefs() file rather than in the state bundle; the stored values are
     * ShuffleMode and RepeatMode enum names, read back with valueOf in getShuffleMode and
     * getRepeatMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog,
     * the title text and the refresh spinner request survive recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for lastBadPage, so a stream URL that failed once is not queried again after
     * rotation.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    // Keys for state bundle.
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Intent extras read in onCreate; the auto-play value is a track index, and -1 (the default)
     * means no auto-play.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so every instance shares one gate; isAdEnabled asks it whether ads are shown.
     */
    private static AdGate adHelper;

    static {
        adHelper = new MivorioActivity.AdGate();
    }

    /**
     * Created with the activity, so its runnables run on the UI thread; task callbacks use it to
     * post dialog changes there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    // Service we're bound to.
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart checks both so it never binds twice, and onStop unbinds if
     * either is set, even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingWork cacheMonitor;

    /**
     * Cancelled and dropped in onStop, so no background pass outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    private String statusText;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track description
     * can be made.
     */
    int selectedTrack = -1;

    // For storing track info in the dialog.
    private View trackInfoView;
    /**
     * Contents of the DIALOG_TRACK_INFO dialog, filled by the metadata callbacks and by
     * showTrackInfo, read in onPrepareDialog and saved to the bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; it is captured in onSaveInstanceState and
     * applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog should be showing; the dialog's OK button and cancel listener set
     * it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is parcelled into the bundle, so after recreation
     * onCreate sees a pending fetch and onPrepareDialog for the progress dialog can start a new
     * one.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream URL whose status page failed; isNewBadPage compares against it. Declared
     * volatile, so a write from any thread is seen by later reads.
     */
    volatile String lastBadPage;

    /**
     * Options menu item whose action view becomes the spinner; null until onCreateOptionsMenu
     * runs, and null when the refresh action is removed from the menu.
     */
    private MenuItem refreshItem;
    private int musicControlsColor;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList that has both a playlist and a service
     * starts track 0, then clears it.
     */
    private boolean needsReload;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retained;

    /**
     * Ringtone request (one of the REQUEST_CODE_AS_* values) and track index, kept while the
     * permission dialogs or the system settings screen are up; -1 means none. Both are saved in
     * the bundle so they survive recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the write-settings screen opened with startActivityForResult; it differs
     * from 1 to 3, which are used for runtime permission requests.
     */
    private static final int REQUEST_CODE_PREVIOUS_PERMISSIONS = 50;

    /**
     * Each code is both the runtime permission request code and the selector for the
     * RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_AS_RINGTONE = 1;
    private static final int REQUEST_CODE_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_AS_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog on each
     * showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once the playlist and the service are both ready; whichever of
     * onServiceConnected or refreshList uses it resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused, so quick mode toggles replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Defaults that applyThemeColors replaces; primary tints the main controls and secondary the
     * shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Feature switches checked when building the item context menu, when handling its choices, and
     * in onCreateOptionsMenu for the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets lifecycle code tell a configuration-change teardown from a real stop; onPause
        // resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the "listening to" text. The title is followed by artist, album and year in
     * parentheses, joined by ", " and skipping empty ones. For example title T, artist A, year Y
     * gives "T (A, Y)". A remote track also gets a space and its URI. With no title, the URI alone
     * is used. The result is passed through listening_to, or left empty when the text is empty.
     */
    private String describeTrack(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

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

                // The first field present opens the list, so no leading comma appears; with only
                // album B and year Y the text is "T (B, Y)", and with only year Y it is "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // An empty result stays empty instead of becoming a bare "listening to" sentence; callers
        // test length() == 0 to fall back to TrackLabels.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Binding to AudioService; on connect it reconciles the two playlists and carries out any
     * pending auto-play or reload.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef; the null checks below cover
            // serviceRef.get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Redraws the controls from the service before the playlists are reconciled, so a
            // track already playing shows at once.
            refreshPlaybackUi();

            // A service paused on this playlist restarts the blinking of the current time that a
            // paused state shows.
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets ours without starting
                // playback; retryCount is reset and autoStart turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet; copy ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Use the service playlist if it is the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested track takes precedence over a reload from track 0; both flags are
                // cleared so neither fires again on a later connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrack(0);

                    needsReload = false;
                }
            }
            // Icons follow the stored preferences, not the service, so they are right even when no
            // playlist reached the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; on connect it selects the cache data file and merges a second
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();

            cacheBound = true;

            String cacheFile = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFile);
            cacheFile = "Audio555057_cache.dat";
            // Runs after setCurrentFile, so the merge goes into the file just selected.
            cacheService.mergeCacheFile(cacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared; cacheService itself is kept, so later calls through it
            // still reach the old reference.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // The service gets our playlist before the play intent, so the TRACK_INDEX
                    // extra indexes into this list; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String playback = getEventName();
                    String label = getString(R.string.Audio555057_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555057");
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                // When the service is not on this playlist, prev only moves the local selection
                // and redraws the list. The else branch needs no null check, since
                // isPlayingThisPlaylist is true only while audioService is non-null.
                boolean playlistIsPlaying = isPlayingThisPlaylist();
                if (!playlistIsPlaying) {
                    // Select and show the previous track in the list, but don't play it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }

            } else if (id == R.id.next) {

                // Same split as prev: advance the selection locally with a MANUAL reason, or send
                // the next action when the service plays this playlist.
                boolean playlistIsPlaying = isPlayingThisPlaylist();
                if (!playlistIsPlaying) {
                    // Select and show the next track in the list, but don't play it.
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between the two modes; any mode other than SEQUENTIAL, read from
                // preferences, turns shuffle off.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                // time; setRepeatMode stores the choice.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {

        // Start the Playlist Manager to expand the playlist.
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555057_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555057/playlist_997895_712412_555057";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The stub built from name, source and current modes goes through the manager's static
        // slot; it is set before startService.
        Audio555057_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids, not data: the arrays of files, titles, descriptions
        // and track types, plus the JSON file name used for load and save.
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555057_track_files);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555057_track_titles);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555057_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555057_track_types);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555057_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the track index and the group id picks the action (see
        // onCreateItemContextMenu). An id of -1 has no track and goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int group = item.getGroupId();
            // Group ids match those added in onCreateItemContextMenu: 1 ringtone, 2 notification
            // sound, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
            // download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete download.
            switch (group) {
                case 1: {
                    // Setting a sound takes two steps: without WRITE_SETTINGS the system settings
                    // screen comes first, and onActivityResult then continues to the storage
                    // permission, which ends in setAsTrack.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_AS_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_AS_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_AS_NOTIFICATION_SOUND,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_AS_NOTIFICATION_SOUND,
                                    trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_AS_ALARM_SOUND,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_AS_ALARM_SOUND,
                                    trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String description = describeTrack(selectedItem);
                                // With no title or URI to describe, the share text falls back to
                                // the label for selectedTrack.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, selectedTrack));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only records the item and shows the progress dialog; the fetch
                            // itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Download-and-play builds a play intent for this track and wraps it in a
                        // PendingIntent that the cache service fires when the download completes.
                        // A second PendingIntent, for the manager's load intent, rides along in
                        // its extras.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A new request code per request, if RequestCodes.next() returns a
                            // fresh value, keeps this PendingIntent distinct. Intents that differ
                            // only in extras count as equal, so a reused code with flags 0 would
                            // return an earlier PendingIntent that carries the old track index.
                            final int intentRequestCode = RequestCodes.next();
                            final String ID_PROPERTY = "com.mivorio.dev712412.app997895.extra.PLAYLIST_ID";
                            final String PM_PREFS_PROPERTY =
                                    "com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX";
                            final String TITLE_PROPERTY =
                                    "com.mivorio.dev712412.app997895.extra.TITLE";
                            final String LOAD_INTENT_PROPERTY =
                                    "com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT";
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent promiseIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null,
                                    this, AudioService.class);
                            promiseIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                            promiseIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                promiseIntent.putExtra(ID_PROPERTY, playlist.id);
                            }
                            String pmPrefString = Audio555057_PlaylistManager.getPrefsName();
                            promiseIntent.putExtra(PM_PREFS_PROPERTY, pmPrefString);
                            if (title != null && title.isEmpty() == false) {
                                promiseIntent.putExtra(TITLE_PROPERTY, title);
                            }

                            Intent loadIntent = Audio555057_PlaylistManager.createLoadIntent(
                                    this, "Audio555057_playlist.json");

                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            promiseIntent.putExtra(LOAD_INTENT_PROPERTY, loadPendingIntent);

                            PendingIntent promiseReceiptIntent = PendingIntent.getService(this,
                                    intentRequestCode, promiseIntent, 0);
                            if (promiseReceiptIntent != null) {
                                if (cacheService != null) {
                                    // The cache service sends the intent once the download completes.
                                    cacheService.startDownload(audioItem.uri, false, true,
                                            promiseReceiptIntent);
                                } else {
                                    // When the cache service is not bound, the same request goes
                                    // as a DOWNLOAD intent with AUTOPLAY set, and the
                                    // PendingIntent is passed as the extra to fire.
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                            promiseReceiptIntent);

                                    startService(cacheIntent);
                                }

                                String playback = getEventName();
                                String label = getString(R.string.Audio555057_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio555057");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Plain download: autoplay is off, and nothing is played when the
                            // download ends.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound service; unlike download and delete, there is
                        // no intent fallback.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Both play entries start the chosen track through playTrack and log the same
                // analytics event.
                case 14:
                case 15: {
                    playTrack(trackIndex);

                    String playback = getEventName();
                    String label = getString(R.string.Audio555057_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555057");

                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track, the same test onCreateItemContextMenu
                        // uses to offer them.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewind seeks the service to 0 when the row is the service's current track.
                    // In every case where the cache service is bound, it also resets the stored
                    // progress for that URI; refresh then redraws the list to show the reset.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            refresh = true;
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound service, or otherwise through a
                                // DELETE intent carrying the URI.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555057_activity_title);

        // setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id from their own
        // layout; the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need the click listener.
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

        ImageButton btn = null;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore persisted state.

        boolean showingOrGettingTrackInfo = false;
        // Restores the dialog and status state. showingOrGettingTrackInfo becomes true when the
        // info dialog was open or a fetch was pending, and that later sets the playlist load's age
        // limit to 0 instead of 86400000 ms (24 hours).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingOrGettingTrackInfo = showingTrackInfo;
            lastBadPage = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Restores a ringtone request that was waiting on the settings screen or a permission
            // dialog when the activity was destroyed.
            pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // Figure out what we're supposed to do, if anything.

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean startedFromNotification =
                    intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        needsReload = false;

        // When the manager is already loading, typically after recreation during a load, no second
        // load starts. Expandability is only recomputed on a fresh start, and the spinner resumes
        // if an expansion is under way.
        if (Audio555057_PlaylistManager.isLoading(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555057_track_types,
                        R.array.Audio555057_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio555057_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {

            // Expandable playlists come from the manager through loadPlaylist, and the
            // PLAYLIST_LOADED broadcast delivers them. Others are built here from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555057_track_types,
                    R.array.Audio555057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !showingOrGettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555057/playlist_997895_712412_555057";
                expander = expander.fromResources(this,
                        R.array.Audio555057_track_files,
                        R.array.Audio555057_track_titles,
                        R.array.Audio555057_track_descriptions,
                        R.array.Audio555057_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            final int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 tells applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // REMINDER:  Do not do anything time-consuming here.
                //            This method runs on the UI thread.

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // REMINDER:  Do not do anything time-consuming here.
                //            This method runs on the UI thread.

                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a fresh one; nothing happens when no task is
                // pending.
                pdialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        if (pendingTask != null) {
                                            pendingTask.cancel(true);
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                }
                        );

                dialog = pdialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog. For the info dialog it writes the stored
        // fields into the view, and each section's heading, divider and text are hidden when its
        // value is null or empty.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = null;
                View divider = null;
                View heading = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = null;
                    // A missing or empty title shows the track_has_no_title string, so the title
                    // line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s = trackInfoTitle;
                    } else {
                        s = getString(R.string.track_has_no_title);
                    }
                    textView.setText(s);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would have no content height to scroll within.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the metadata source: live streams query their status page through
            // StreamInfoTask, asset tracks read tags from the asset file, and all other tracks use
            // RemoteTrackInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A URL equal to lastBadPage skips the query; for example, once U has failed,
                    // a second request for U shows the dialog at once with empty stream metadata.
                    if (isNewBadPage(url)) {
                        pendingItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                showTrackInfo(item, (StreamMetadata) result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A page that holds no status is kept in lastBadPage, so it is
                                // not asked for again. Other errors may pass.
                                if (code == StreamInfoTask.NOT_A_STATUS_PAGE
                                        || code == StreamInfoTask.BAD_STATUS_PAGE) {
                                    lastBadPage = url;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{url});
                    } else {
                        // This page failed before, so show the item without stream metadata.
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    pendingItem = item;

                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata result) {
                            // Without tags (a null result) artist, album and year fall back to the
                            // item as it appears in the playlist.
                            AudioItem info = item;
                            pendingTask = null;
                            pendingItem = null;

                            // The progress dialog is removed before the info dialog is shown, so
                            // the two are never up together.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = info.title;
                            trackInfoArtist = result != null ? result.artist : info.artist;
                            trackInfoAlbum = result != null ? result.album : info.album;
                            trackInfoYear = result != null ? result.year : info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = info.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        // Get data from the file.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            AssetManager am = getAssets();
                            String filePath = item.uri;
                            // The asset path is the playlist folder plus the item's URI; for
                            // example folder F and URI a.mp3 give F/a.mp3. An empty or null folder
                            // leaves the URI as it is.
                            String folder = playlist != null ? playlist.folder : "Audio555057/playlist_997895_712412_555057";
                            if (folder != null && "".equals(folder) == false) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = am.openFd(filePath);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get metadata from a remote source.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as when a progress dialog is restored with nothing to
                // fetch, a posted runnable removes it when showingTrackInfo is set.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showingTrackInfo) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showingTrackInfo = false;
                            }
                        }
                    });
                }
                String label = "Error (AudioItem null)";
                Analytics.trackEvent("Audio", "Show Track Info", label);
            }
        }
    }

    /**
     * Called from the stream task's result path and from the bad-page shortcut. It clears the
     * pending fetch at once and posts the dialog update through handler, so it reaches the UI
     * thread from either caller.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata
    ) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Real stream metadata puts the song title under the item title after a blank
                    // line, such as "Station" then "Song", and fills the stream section with
                    // status, listener counts and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {

                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 shows the offline string, and any other value shows the
                        // online string.
                        int resId = metadata.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online;
                        shoutcastInfo = getString(resId) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether item.uri now equals lastBadPage,
                    // checked when the runnable runs.
                    String loadResult = "Invalid 7.html";
                    if (isNewBadPage(item.uri)) {
                        loadResult = "Valid 7.html";
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", loadResult);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it primary; SEQUENTIAL resets the
     * shuffle drawable and tints it secondary.
     */
    private void updateShuffleIcon(ShuffleMode mode) {

        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist, shuffling it when shuffle is turned on, then to the
     * service's playlist, then stores it and shows the toast. The service copy is shuffled only
     * when we have no playlist or its order differs from ours.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {

        final Playlist playlist = this.playlist;
        if (playlist != null) {

            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each mode gets its drawable and tint: the repeat-one icon for ONE_TRACK and the plain repeat
     * icon otherwise, tinted primary when repeat is on and secondary when off.
     */
    private void updateRepeatIcon(RepeatMode mode) {

        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so the next track change follows the new mode; then our
     * playlist, the icon and the stored preference follow.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener covers back and outside taps, which call neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist; then pause replaces play in
        // the same spot, and exactly one of the two is visible.
        final boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadPage; with lastBadPage null, any non-null
     * url gives true.
     */
    private boolean isNewBadPage(String url) {
        boolean result = false;
        if (url != null && url.equals(lastBadPage) == false) {
            result = true;
        }
        return result;
    }

    /**
     * Checks the disk through the cache service's path for the name; false while the service is
     * unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending code and index are stored before asking, because the answer arrives later in
        // onRequestPermissionsResult or through the rationale dialog, both of which read these
        // fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is sent as the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Audio555057.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Permission already held: act at once and clear the pending request.
            switch (requestCode) {
                case REQUEST_CODE_AS_RINGTONE:
                    setAsTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_AS_ALARM_SOUND:
                    setAsTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_CODE_AS_NOTIFICATION_SOUND:
                    setAsTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to skip the toast.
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
     * Sends the user to the system write-settings screen for this package. The return is handled
     * in onActivityResult under REQUEST_CODE_PREVIOUS_PERMISSIONS, which reads the pending fields
     * set here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(intent, REQUEST_CODE_PREVIOUS_PERMISSIONS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String totalTime) {
        // The label is looked up lazily and cached; onStop does not clear this field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void applyThemeColors(int color) {

        // -1 means no explicit color: the toolbar theme's foreground color is used when a toolbar
        // theme exists, and otherwise primaryColor keeps its current value.
        if (color == -1) {

            // Use the toolbar theme's color, if there is a toolbar theme.
            final int NO_THEME = 0;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != NO_THEME) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            // The music color is set; use it regardless of the toolbar color.
            this.primaryColor = color;
        }

        // Secondary starts equal to primary and is only made distinct when a toolbar theme exists.
        this.secondaryColor = primaryColor;

        final int NO_THEME = 0;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != NO_THEME) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Primary tints the transport buttons and the time and title text; secondary tints the
        // shuffle and repeat indicators.
        ImageView view = null;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setAsTrack(int trackIndex, int type) {
        final String storageState = Environment.getExternalStorageState();

        // Refuses early, with a toast, when external storage is not mounted, the index is invalid,
        // the track is a live stream, or a ringtone is requested on a device without phone
        // service. Otherwise SetRingtoneService receives the item, the folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {

                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasPhoneService treats a missing TelephonyManager as having phone service,
                    // so only devices that report PHONE_TYPE_NONE are refused here.
                    if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setAsIntent = new Intent(this, SetRingtoneService.class);
                    setAsIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", track);
                    setAsIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setAsIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setAsIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Moves the selection, hands the playlist to the service and sends a play intent for the
     * index. Without an adapter row or a bound service only the selection moves. When unbound, it
     * binds with the same intent, and onServiceConnected finishes the redraw.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the titleView == null test in refreshPlaybackUi true, so
            // the title is rewritten from the service's now-playing text.
            titleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                int bindFlags = Context.BIND_AUTO_CREATE;
                bindService(playIntent, playerConnection, bindFlags);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the label so onSaveInstanceState can restore it and receivers can
        // compare against no_track.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsTrack are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so scroll state and
        // listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio555057));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePosition; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. While the service plays anything, the
                // request is dropped, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request or a reload there is nothing to start, and the
                // method returns before touching needsReload.
                if (!needsReload) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            needsReload = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding the shuffle and repeat modes; savePosition uses
        // getPreferences instead, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode;
        if (prefs != null) {
            // A missing key gives the OFF name. The null fallbacks below run only if getPrefs
            // returns null, and then the playlist's mode wins over the service's.
            mode = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode;
        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
            mode = ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not ours and is not the same as the new one, the
                // service is playing something else and is left alone.
                if (oldPlaylist.matches(playlist) == false) {
                    if (oldPlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    // The service's current index in its old playlist is kept only if the item
                    // there is still the service's current item. Otherwise the new playlist is
                    // searched for that item, first by equality and then by URI; -1 leaves the new
                    // playlist's index as it was.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()) == false) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes on the service's playback state before it replaces the
                // old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces ours, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // wasPlaying stays true unless the service is unbound or holds a different
                // playlist; a service with a null playlist counts as true, so it later receives
                // the loaded one.
                boolean wasPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's stored choice rather than what the manager saved.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio555057_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is updated before the list refresh, so refreshList's auto-play
                    // test sees the new playlist in the service.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // wasPlaying can only be true with audioService non-null, so no null check is
                    // needed here.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            PlaybackState state = audioService.getState();
                            if (state == PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Nothing saved to load, so the playlist is built again from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean wasPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio555057_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager's slot holds no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.ERROR".equals(action)) {

                String extra = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // The status name is parsed with valueOf; of the handled statuses only
                    // ERROR_EXPANDING has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                    }
                }
            }
        }
    }

    /**
     * Call sites pass 86400000 ms (24 hours), or 0 from onCreate when the info dialog was open or
     * a fetch was pending; the manager decides what the age limit means.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Start the Playlist Manager to load the saved playlist.
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.LOAD",
                null, this, Audio555057_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555057_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences; refreshList reads
     * listIndex back.
     */
    private void savePosition() {
        int firstVisiblePosition = -1;

        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True only when the service holds a playlist that isSameAs ours; false while unbound or
     * with no playlist.
     */
    private boolean isPlayingThisPlaylist() {

        // Comparing our playlist with the service's also covers a null service playlist, leaving
        // the result to isSameAs.
        boolean audioIsPlaying = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            audioIsPlaying = playlist.isSameAs(servicePlaylist);
        }

        return audioIsPlaying;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Devices with no phone radio report PHONE_TYPE_NONE; a missing TelephonyManager counts as
        // having service.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 the write-settings permission is granted at install, so the check
        // only runs on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Saves through the manager by placing the playlist in its static slot, then starting the SAVE
     * action with the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.action.SAVE",
                null, this, Audio555057_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
                "Audio555057_playlist.json");

        Audio555057_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService's local broadcasts and updates the controls; anything arriving while
     * the service is on another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                // Ignore broadcasts about other playlists.
                return;
            }

            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");

                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play, stops the blink
                    // and clears the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTimeBlink();
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing redraws everything through refreshPlaybackUi, which also starts
                        // the once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTimeBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts blinking the current time.
                        updatePlayButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only once seekBar has been looked up; after onStop it
                // stays null until refreshPlaybackUi finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // Current time is also updated by the timer, but the timer isn't always on.
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // no_track; an empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Stopped &&
                                statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                // Errors take the title slot; a null message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the files on disk and with what the service
     * is playing, on a background thread. owner has to be set before execute. The Boolean result
     * says whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555057 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = owner.playlist;
            boolean madeChanges = false;

            if (playlist != null && owner.cacheService != null) {

                // useCachedFiles comes from network availability, and a downloaded entry counts as
                // present only when it is true and the file exists, so with it false every
                // downloaded flag is cleared.
                boolean useCachedFiles = NetworkState.isAvailable();
                boolean allowNewDownloads = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean serviceIsPlayingThisPlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is not on this playlist, tracks are compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem serviceItem = serviceIsPlayingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int end = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < end && !isCancelled(); ++trackIndex) {
                        AudioItem track = owner.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isServiceTrack = AudioItem.areSame(track, serviceItem);
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Flag set but file gone: the flag is cleared so the row stops
                                // showing a local copy.
                                if (cacheItem.downloaded) {
                                    if (!(useCachedFiles && owner.hasCachedFile(cacheItem.fileName))) {
                                        // The file was stored locally, but it isn't there any more.
                                        owner.cacheService.setDownloaded(uri, false);

                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // Verify that the file actually exists.
                                    if (useCachedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.updateStatus(uri, CacheState.NONE);
                                    }

                                    madeChanges = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading once downloads are allowed,
                                // limited to cacheable tracks that are not live streams.
                                if (allowNewDownloads && cacheState == CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING)
                                        && (!serviceIsPlayingThisPlaylist || !isServiceTrack)) {
                                    owner.cacheService.updateStatus(uri, CacheState.STOPPED);

                                    madeChanges = true;
                                }
                            }

                            // The service's own track is marked STREAMING, PLAYING or PAUSED from
                            // the live service state; in any other state, continue skips the
                            // madeChanges update.
                            if (serviceIsPlayingThisPlaylist && isServiceTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.updateStatus(uri, CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.updateStatus(uri, CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.updateStatus(uri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run, and no download or
                    // playback states change.
                    final int end = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < end && !isCancelled(); ++trackIndex) {

                        AudioItem track = owner.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;

                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (useCachedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file was stored locally, but it isn't there any more.
                                    owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Verify that the file actually exists.
                                    if (useCachedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.updateStatus(uri, CacheState.NONE);
                                    }
                                }

                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            Boolean result = new Boolean(madeChanges);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean madeChanges = (Boolean) result;
            // A cancelled task does not touch the list.
            if (!isCancelled() && madeChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With the menu item in place the spinner starts now; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        boolean wait = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            wait = false;
        }
        startProgressWhenReady = wait;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {

        // Looked up on each call, because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The seek bar is active only when the service plays this playlist; otherwise every
            // control resets to zero and no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unknown or showing no_track, so text set by
                    // other paths, such as an error message, stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String current;
                    // A position of -1 shows as 0 and 0:00; a duration of -1 shows as 0:00 as
                    // well.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);

                    int total = audioService.getDuration();
                    String duration = "0:00";
                    if (total != -1) {
                        duration = TimeFormatter.format(total);
                    }
                    setTotalTime(duration);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the progressUpdater loop, which reposts itself every second while
                        // the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this playlist; the time
                // label follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // Nothing to do here.
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void applyColors(int controlColor, int accentColor) {
        // controlColor -1 leaves the control bar background unchanged; accentColor goes to
        // applyThemeColors, where -1 means the toolbar theme color.
        if (controlColor != -1) {
            this.musicControlsColor = controlColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Builds one item per available action, with the group id naming the action and the item id
     * carrying the track index; onContextItemSelected decodes both. Invalid indices get no menu
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service; notification and alarm need only their
            // switches.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The download entries are offered only for cacheable tracks that are not live
            // streams.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop appear only for the service's current track on this playlist;
            // playlist is non-null here because of the outer check.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            String playback = getEventName();
            String label = getString(R.string.Audio555057_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio555057");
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
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555057_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the shared static gate.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission now granted, the pending
        // request goes on to the storage permission step; without it, the request is dropped.
        // super still sees every result.
        if (requestCode == REQUEST_CODE_PREVIOUS_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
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

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {

        // Cancelling the fetch keeps its callbacks from opening dialogs after destruction.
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

        // Shuffle items leave handled false, so they also reach super; repeat items count as
        // handled only when a playlist exists.
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
        } else if (id == R.id.share) {
            String description = "";

            // Share text prefers the service's now-playing text, adds the URI for remote tracks,
            // and otherwise describes our current item; if both give nothing, it falls back to the
            // TrackLabels label.
            if (audioService != null && audioService.hasTrack()) {

                String status = audioService.getNowPlayingText();
                if (status != null && status.length() > 0 &&
                        status.equals(getString(R.string.no_track)) == false) {
                    description = getString(R.string.listening_to, status);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                description = describeTrack(audioItem);
            }

            if (description.length() == 0) {
                description = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrack));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.refresh) {

            // Refresh saves the scroll position first, so refreshList can restore it after the
            // expansion arrives.
            savePosition();
            expandPlaylist();

            String playback = getEventName();
            String label = getString(R.string.Audio555057_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio555057");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Checks the submenu entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks the on entry, and any repeat mode not listed checks the off entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_AS_RINGTONE: {
                // Only the first grant result is checked, since each request asks for one
                // permission; the track comes from pendingTrackIndex, which survives recreation
                // through the bundle.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_AS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case REQUEST_CODE_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared for every code, granted or not, including codes passed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        savePosition();

        retained = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Returning to an expandable playlist reloads it according to the manager's last status:
        // EXPANDED expands again, and SAVED loads with a 24-hour age limit.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio555057_PlaylistManager.readStatus(this);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadPage);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt("PendingRingtoneType", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player and cache services together once; bindRequested stops a second bind
        // before the first connects, and onStop clears it.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from what is known now; onServiceConnected redraws them once the
        // binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable) {
            if (Audio555057_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache bind was requested together with the player bind in onStart, so its flag is
        // captured before bindRequested is reset below.
        boolean cacheRequested = bindRequested;
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start; seekBar is
        // null until refreshPlaybackUi finds it.
        titleView = null;
        seekBar = null;
        startTimeBlink();

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick shows or hides the current-time label and flips timeVisible; ticks before the
     * label is looked up do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Stops the blinker and leaves the time label visible; does nothing before currentTimeView has
     * been looked up.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the seek bar and time once per run and reposts itself after 1000 ms while the
     * service plays; the loop ends on pause or stop, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The SeekBar clamps -1 into its range, so the bar shows 0 while the time
                        // reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
