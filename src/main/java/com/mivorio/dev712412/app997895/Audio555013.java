/*
 * Runs a track list screen with play, pause, previous, next, shuffle and repeat controls, and
 * drives AudioService with action intents while bound to it and to AudioCacheService. The playlist
 * is built from resource arrays or is loaded and expanded by Audio555013_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver handles. AudioServiceReceiver keeps the seek bar, title
 * and buttons in step with playback. Bindings and receivers live from onStart to onStop, and
 * playerConnection reconciles this screen's playlist with the service's. Row context menus lead to
 * track info dialogs, ringtone setting behind a permission chain, sharing and downloads.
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

import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Acts as click listener for the control buttons and as the adapter's row-click and context-menu
 * callback, so taps on rows and on the control bar both end up in playTrack or in an intent sent
 * to AudioService.
 */
public class Audio555013 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this screen because it is static; isAdEnabled asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private AudioService audioService;
    /**
     * Read here only as the argument to TrackLabels.getLabel when share text would otherwise be
     * empty; it starts at -1.
     */
    int currentTrackIndex = -1;
    private Playlist playlist;
    private PendingWork pendingLoader;
    private int controlsBackgroundColor;
    private SeekBar seekBar;
    private String statusText;

    /**
     * Together with pendingItemIndex this remembers which ringtone request (REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION or REQUEST_ALARM) and which row are waiting on a permission dialog or
     * the system settings screen. -1 means nothing is pending; both are saved and restored across
     * recreation under "PendingRingtoneType" and "PendingRingtoneTrack".
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Defaults used until applyThemeColors resolves the toolbar theme; activeColor tints play,
     * pause, previous, next and the time texts, inactiveColor tints the shuffle and repeat
     * indicators in their off state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in playerConnection.onServiceConnected, while bindRequested
     * is set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the matching context menu entries and actions, and the share item in the options menu.
     * All start true and, being private, are not reassigned anywhere in the class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Phase of the blink cycle; each BlinkTimer tick shows the time text when true and hides it
     * when false, then flips.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructs the activity; track info callbacks use it to get back
     * onto that thread before touching dialogs.
     */
    private final Handler handler = new Handler();

    // Toggles the current time text on each tick while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that arrives
            // before the first time update does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection for AudioCacheService, bound in onStart next to the player connection. On connect
     * it takes the service from the binder's serviceRef and points it at its cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before merging, so merged entries from the second name
            // are added to the file just made current.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and pendingLoader are cleared; cacheService keeps its old reference,
            // so code that tests cacheService for null still sees it as present.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Group ids of the row context menu. onCreateItemContextMenu stores the command in the group
     * and the track index in the item id, and onContextItemSelected switches on the group and
     * reads the index back from getItemId.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_ITEM_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FROM_HERE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * These codes serve as the pendingRequestCode values and as the request codes of the storage
     * permission request, so onRequestPermissionsResult can map them back to a RingtoneManager
     * type. REQUEST_SETTINGS (50) is kept apart for the write-settings screen result.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Builds the text shared for a row. A title with details gives, for example, "Song (Artist,
     * 1999)" when artist and year are set and album is empty. A remote item also gets its uri
     * appended after a space. With no title the uri alone is used, and no uri is appended a second
     * time.
     */
    private String describeTrack(AudioItem item) {

        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            // A null or empty title falls back to the uri; when that is empty too, trackInfo stays
            // "" and the caller gets an empty string back.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                trackInfo = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title such as "Song" gets no "()" suffix.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += album;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackInfo += album;
                            if (hasYear) {
                                trackInfo += ", ";
                                trackInfo += year;
                            }
                        } else {
                            if (hasYear) {
                                trackInfo += year;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // Remote tracks carry their uri so the receiver of the shared text can open it;
                // local or asset tracks only get the descriptive part.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format string. An empty result is
        // returned as is, so callers can test its length and pick a fallback.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty Playlist
     * carrying the screen's name, source, owner and current shuffle and repeat modes is handed to
     * the manager through its static setter. The EXPAND intent then passes the ids of the files,
     * titles, descriptions and types arrays and the JSON file to save into. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555013_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555013/playlist_997895_712412_555013";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The template playlist is set on the manager before startService sends the EXPAND intent.
        Audio555013_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555013_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555013_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555013_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555013_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555013_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner in the refresh menu item; the receiver hides it on PLAYLIST_EXPANDED
        // or on ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and may start
     * playback. The adapter is created on the first call and afterwards only given the new
     * playlist. Auto play needs both a playlist and a bound service; without them the pending
     * autoPlayTrack and needsRefresh values stay as they are, so playerConnection can act on them
     * later.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555013));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the activity's own preferences under "listIndex", written by
        // saveListPosition in onPause and before a refresh; it defaults to 0 (top) on first run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int newPosition = prefs.getInt(KEY_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Starts the requested track only when the service is idle, or paused on some
                // other playlist. Example: the service is paused on this same playlist, so
                // isSameAs is true and the paused track is left where it is. The request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto play it returns here, so needsRefresh is left unchanged.
                return;
            }
            needsRefresh = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It differs from
     * getPreferences(MODE_PRIVATE), which is per activity class and holds the list position and
     * player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf returns a constant or throws for an
     * unknown or null name, so the fallback chain below is reached only when getPrefs returns
     * null. In that case the playlist's mode, then the service's mode, then OFF is used.
     */
    private RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;  // default
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL. A stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;   // default
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row so refreshTrackList can scroll back to it. It also
     * stores the playlist's player state name and current index. commit writes synchronously, so
     * the values are on disk when onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // NO_POSITION comes back when no row is fully visible, for example with an empty
                // list; 0 then restores to the top.
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_POSITION, position);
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
     * Below API 23 (M) the write-settings right is granted at install time, so it counts as held.
     * From M on the user must allow it in system settings, which requestWriteSettingsPermission
     * opens.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's playlist. Playback state
     * is not checked, so a paused or stopped service on this playlist also counts. Receivers and
     * the controls use it to ignore a service that is busy with another list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Restores visibility after stopping, because the timer may have stopped during the hidden
     * phase. When currentTimeView is still null the timer is not stopped here.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used when the service reports Stopped; the seek bar is looked up again if onStop dropped the
     * reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is stored even when the view cannot be found, since it is saved in instance state
     * and compared against the no_track string by updateSeekBarAndControls and the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a manager that reports
        // PHONE_TYPE_NONE makes this false, and that hides and blocks the ringtone option.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated shuffle or repeat taps update
     * the message on screen instead of queueing several toasts. Null or empty text shows nothing.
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
     * Resolves the cache file name to a path through the bound cache service and checks the file
     * system. It is false when the service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Starts the given row in the service. The local playlist cursor moves first so the service
     * receives a playlist already pointing at the track. The row is fetched through the adapter,
     * and a missing item ends the call before anything is sent. recyclerView must already be set,
     * which onCreate does.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            // The action and target class come from the bound service itself; TRACK_INDEX tells it
            // which row to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio555013.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping titleView makes the next updateSeekBarAndControls call rewrite the title
            // with the service's now-playing text instead of keeping the old one.
            titleView = null;
            // If the binding has not connected yet the play intent is also used to bind, and
            // playerConnection refreshes the controls once it arrives; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog content. It is filled by fillTrackInfo or the metadata callback, saved
     * under the KEY_TRACKINFO_* keys and restored in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so recreation during a fetch starts the fetch again, and it is cleared when a
     * result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewInvalidHtml; when a live stream's uri equals it, no stream metadata is
     * fetched. It is saved and restored with the instance state.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the resource arrays describe a playlist that has to be loaded or expanded through
     * the manager service. It gates saving in onStop and the reload in onRestart, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    static private final String KEY_PLAYLIST_POSITION = "listIndex";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshing records that the spinner was requested while the refresh menu item did not exist
     * yet. needRefreshAction keeps the refresh item in the options menu. Both are saved across
     * recreation.
     */
    private boolean refreshing;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed by
     * refreshTrackList or playerConnection, whichever first runs with both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    static private final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    static private final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    static private final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    static private final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    static private final String KEY_INFO_SHOWING = "ShowingTrackInfo";
    static private final String KEY_STATUS_TEXT = "StatusText";
    static private final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Fills the dialog fields for a live stream. With real metadata the title becomes the item
     * title, two line breaks and the current song. A block of lines gives online status, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are blanked because
     * only the stream block applies. metadata is compared by reference with
     * StreamMetadata.empty().
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the finished stream info. The task and pending item are cleared at once, so a save
     * during the hand-off does not start the fetch again. The dialog work is posted to the handler
     * because the callback may not arrive on the thread the activity was built on.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the activity stops
                    // managing it and will not show it again on recreation.
                    removeDialog(KEY_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(KEY_TRACKINFO_DIALOG);
                    // The analytics label uses isNewInvalidHtml on the item uri: a uri differing
                    // from lastInvalidHtml is reported as "Valid 7.html".
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewInvalidHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.action.LOAD", null, this, Audio555013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555013_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Updates the shuffle indicator. SEQUENTIAL resets the icon and uses the inactive tint, and
     * SHUFFLE keeps the current drawable with the active tint. The default branch tints inactive
     * and returns before the shared setColorFilter below.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, stores the mode and shows an
     * optional toast. The local playlist is shuffled first. The service's playlist is shuffled
     * only when its order now differs from the local one. Example: after playerConnection adopted
     * the service's object the two are the same list, hasSameOrder is true, and the list is not
     * shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is updated before the mode is stored, and the stored value is what
        // getShuffleMode later reads for menus and toggles.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat indicator. ONE_TRACK swaps in the repeat-one icon, OFF and ALL_TRACKS use
     * the plain repeat icon, and the final color filter is inactive for OFF and active for the
     * other two.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the mode to the service before changing the local playlist, then updates the icon and
     * stores the name under REPEAT_MODE for getRepeatMode and the options menu.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE proceeds and anything else clears the pending request. Back or an outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports the
     * player as active and the service is on this screen's playlist, so a service playing some
     * other list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean isPlaying = playerActive && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastInvalidHtml. Example: lastInvalidHtml is
     * null and the uri is "a", so the result is true and stream metadata is fetched. The same uri
     * as lastInvalidHtml gives false, and empty metadata is shown instead.
     */
    private boolean isNewInvalidHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastInvalidHtml);
    }

    /**
     * Installs a freshly loaded playlist in the service while keeping its current track. Both
     * callers assign the new list to playlist before calling, so the matches test also compares
     * against the new list. If the service's list neither matches nor isSameAs the new one, the
     * service is left alone. If it isSameAs without matching, the current index is carried over as
     * shown below.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its row still holds the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. Example: the service is on row 3 but
                    // now plays an item found at row 5 of the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list records whether the service was
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Second step of the ringtone chain: write access to external storage. The request is
     * remembered in the pending fields first. Without the permission it either explains and asks,
     * or asks directly, and the answer arrives in onRequestPermissionsResult. With the permission
     * held the ringtone type is applied at once. The pending values are cleared afterwards, also
     * for an unknown request code.
     */
    private void requestRingtonePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter, so the
                                        // code that comes back in onRequestPermissionsResult is
                                        // the one stored when this request began.
                                        ActivityCompat.requestPermissions(Audio555013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private static final int REQUEST_SETTINGS = 50;

    /**
     * First step of the ringtone chain on API 23 and later. After the user agrees, the system
     * screen for write-settings access opens for this package, and the return lands in
     * onActivityResult with REQUEST_SETTINGS. The pending request and row are stored before the
     * dialog so they survive the trip to settings.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen the right is checked again. If granted, the chain goes on
        // to the storage permission with the stored request and row. Example: pending
        // REQUEST_ALARM (3) and row 4 lead to requestRingtonePermission(3, 4), then
        // setAsRingtoneOrSound(4, TYPE_ALARM) once storage access is held. If refused, the pending
        // values are dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works out the two control colors and tints the controls. A toolbarColor of -1 takes the
     * foreground color of the theme's toolbar_theme. When that attribute resolves to 0,
     * activeColor keeps its previous value. inactiveColor is the toolbar theme's secondary color
     * derived from activeColor, or activeColor itself without that theme.
     */
    private void applyThemeColors(int toolbarColor) {

        int primaryColor = toolbarColor;
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive tint here whatever their mode;
        // updateShuffleIcon and updateRepeatIcon apply the mode's tint when they next run.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Called by the base class. A statusBarColor of -1 leaves the controls background alone; any
     * other value becomes the background of the music_controls bar. The toolbar color is then
     * passed on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            controlsBackgroundColor = statusBarColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Types other than
     * ringtone, notification and alarm throw; its only caller, setAsRingtoneOrSound, receives just
     * those three from its callers.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Final step of the ringtone chain. It checks that external storage is mounted, that a
     * playlist exists, that the row index is valid and that the track is not a live stream. A
     * ringtone additionally needs telephony. Passing all checks starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failure shows a long toast and sends nothing.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds go ahead
                // on devices without phone support.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Row tap callback from the adapter. Negative indexes such as -1 are ignored; any other index
     * goes straight to playTrack and an analytics event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Analytics.trackEvent("Audio", "Play", "Audio555013");
    }

    /**
     * Builds the long-press menu for one row, with the track index stored as each entry's item id.
     * Track info needs a non-null item. Download entries need a cacheable item that is not a live
     * stream. Pause and Stop appear only when the service is on this playlist and this row is its
     * current index. Nothing is added for an invalid index or with no playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ITEM_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_PLAY_FROM_HERE, trackIndex, 0, R.string.audio_context_menu_play_from_here);
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Runs the command chosen in a row's context menu; the group id picks the command and the item
     * id is the track index. Cases that break without acting still end at the final return true,
     * so the event counts as handled. Only an item id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;

        switch (menuItem.getGroupId()) {
            case GROUP_ITEM_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting pendingItem before showDialog is required: onPrepareDialog for
                        // the progress dialog reads it to choose and start the fetch task.
                        pendingItem = item;
                        showDialog(KEY_PROGRESS_DIALOG);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // On API 23 and later write-settings access comes first, then storage access;
                    // without it the chain starts at the storage step. The menu event is consumed
                    // even though the result comes later through dialogs and callbacks.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestRingtonePermission(REQUEST_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
                    } else {
                        requestRingtonePermission(REQUEST_NOTIFICATION, itemIndex);
                    }
                    return true;
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemIndex);
                    } else {
                        requestRingtonePermission(REQUEST_ALARM, itemIndex);
                    }
                    return true;
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // describeTrack is tried first; it gives an empty string only when the
                            // item has neither a title nor a uri.
                            String shareText = describeTrack(item);
                            // Share text is wrapped in the listening_to string. When it is empty,
                            // a label for currentTrackIndex is used instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads the track and plays it once the download finishes. A play intent for
            // AudioService carries the row, player type 0, playlist id, manager prefix, title and
            // a PendingIntent that reloads the playlist file. The play intent is then wrapped in
            // its own PendingIntent and handed to the cache service, either directly when bound or
            // through a DOWNLOAD intent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next() keep the PendingIntents of
                        // different downloads apart, since intents that differ only in extras
                        // would otherwise map to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555013_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }
                        // The load intent lets the service reload this screen's saved playlist
                        // before playing the row.
                        Intent loadIntent = Audio555013_PlaylistManager.createLoadIntent(this, "Audio555013_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio555013");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A direct call when the cache service is bound; otherwise a DOWNLOAD
                        // intent starts the service with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case GROUP_DOWNLOAD_CANCEL:
                // Cancelling needs the bound cache service; without it the case does nothing but
                // the event is still consumed.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case GROUP_PLAY:
            // Both entries do the same thing: set the cursor to the row and start it through
            // playTrack.
            case GROUP_PLAY_FROM_HERE:
                playTrack(itemIndex);
                Analytics.trackEvent("Audio", "Play", "Audio555013");
                return true;

            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Rechecks that the row is still the service's current track, since playback
                    // may have moved on after the menu was built. Only then is the pause action
                    // sent.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio555013.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio555013.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    // Local flag, separate from the needsRefresh field. The current track is
                    // sought to 0 and its stored cache progress reset. Another row only has its
                    // stored progress reset, and only when the cache service is bound. Either way
                    // the list is refreshed so the row's progress redraws.
                    boolean needsRefresh = false;
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when not bound, through a
            // DELETE intent to AudioCacheService.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive takes no action for any intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results for this screen's playlist. LOADED and EXPANDED install the
     * new list, and NOT_LOADED starts an expansion. ERROR with status ERROR_EXPANDING only hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it says whether the service was
                // following the old list. Example: a bound service with no playlist gives true,
                // while an unbound service or one on another list gives false.
                boolean sameAsService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio555013_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Stored shuffle and repeat choices override the modes saved in the file, so
                    // the user's last toggles win.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, with modes applied, is written straight back through the
                    // manager.
                    savePlaylist();
                    if (sameAsService) {
                        // sameAsService can only be true with a non-null audioService, so these
                        // calls are covered by that test.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarAndControls();
                    // A paused service on this list makes the time text blink, as playerConnection
                    // also does on connect.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install path as LOADED. No save follows, because the expand intent already
                // asked the manager to save. The controls are not updated here either.
                boolean sameAsService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio555013_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for status text that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            // No special handling
                            break;
                        case ERROR_LOADING:
                            // No special handling
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the outcome broadcasts of SetRingtoneService; both actions are
     * received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Created and registered with the LocalBroadcastManager in onStart, then unregistered and set
     * back to null in onStop. The null checks keep a second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555013_activity_title);

        // Inflates the control bar into the stub. NO_ID lets the inflated root keep the id from
        // its own layout, which applyColors later looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        // This lookup has no null check: the layout set by setContentLayout must contain
        // R.id.recycler, because the adapter code and playTrack use recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;
        // Restores the state of the track info dialogs. getTrackInfo becomes true when the info
        // dialog was open or a fetch was in progress; it then selects a zero maximum age for the
        // playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_INFO_SHOWING);
            getTrackInfo = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra gives -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // A load already running in the manager is not started again; its result arrives through
        // the receiver registered in onStart. Otherwise an expandable list is loaded from its
        // saved JSON, and a plain list is built at once from the resource arrays and shown.
        if (!Audio555013_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555013_track_types,
                    R.array.Audio555013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead while the track
                // info dialog is open or being fetched.
                long maxAgeMillis = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555013/playlist_997895_712412_555013";
                // fromResources returns the expander to configure, and its modes come from
                // preferences so the list starts in the stored state.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio555013_track_files,
                        R.array.Audio555013_track_titles,
                        R.array.Audio555013_track_descriptions,
                        R.array.Audio555013_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start during a running load, the expandable flag is worked out here. On
            // recreation it was already restored from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555013_track_types,
                        R.array.Audio555013_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio555013_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Reads the player type preference and binds to both services once per start. Both bindings
     * hang on bindRequested, so the cache service is bound and unbound together with the player.
     * Then the three receivers are registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding uses the START action intent with player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, Audio555013.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(Audio555013.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null, so this shows the disabled no-track state
        // until playerConnection calls it again. After a restart audioService still holds the
        // reference kept from before onStop.
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters all receivers and drops cached views. The refresh spinner
     * is hidden as well.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio555013_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is read before it is cleared, because both services were bound together.
        // The cache connection is therefore also unbound when its onServiceConnected has not yet
        // run.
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

        // Dropping the cached views forces a fresh lookup on the next update; a null titleView
        // also makes updateSeekBarAndControls rewrite the title.
        titleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshAction();
    }

    /**
     * Cancels a running track info fetch and drops the service and pending item references before
     * the activity goes away.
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
     * The playlist is handed to the manager through its static setter, then the SAVE intent names
     * the JSON file; the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555013.PlaylistManager.action.SAVE", null, this, Audio555013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555013_playlist.json");
        Audio555013_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the track info dialog state, the refresh flags, the status text and the pending
     * ringtone request. The scroll offset is read from the live dialog view only while the info
     * dialog is showing. Otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastInvalidHtml);
        outState.putBoolean(KEY_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt("PendingRingtoneType", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position each time the screen leaves the foreground, so refreshTrackList can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On coming back from the stopped state, an expandable list is refreshed according to the
     * manager's last status. EXPANDED expands again, SAVED reloads with a one-day age limit, and
     * other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio555013_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int and widens to long for
                // loadPlaylist.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog.
     */
    private static final int KEY_TRACKINFO_DIALOG = 2;
    private static final int KEY_PROGRESS_DIALOG = 3;

    /**
     * Creates the managed dialogs once; onPrepareDialog fills them on every show. The info
     * dialog's view is kept in trackInfoView, and both OK and cancel clear showingTrackInfo so a
     * later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case KEY_TRACKINFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog =
                        new AlertDialog.Builder(this).
                                setTitle(R.string.audio_context_menu_track_info).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                create();
                return dialog;
            case KEY_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and clears pendingItem.
                // When no task is running the cancel has no further effect here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(KEY_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the re-show after recreation. For the info dialog it
     * fills each section from the trackInfo fields, and an empty value hides that section's
     * heading, separator line and text. For the progress dialog it starts the fetch that matches
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == KEY_TRACKINFO_DIALOG) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post, so it runs after the
                    // ScrollView has laid out its text. It is applied only when a description is
                    // present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == KEY_PROGRESS_DIALOG) {
            // Picks the fetch for the pending row. A live stream with a uri that passes
            // isNewInvalidHtml gets a StreamInfoTask. Other live streams show empty metadata at
            // once. An asset gets an AssetInfoTask and a remote file a RemoteTrackInfoTask. With
            // no pending item an error toast appears.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewInvalidHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final StreamMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String message, int code) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(KEY_PROGRESS_DIALOG);
                                            Toast.makeText(Audio555013.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                Analytics.trackEvent("Audio", "Show Track Info", "Error (" + message + ")");
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        // The task is stored before execute, so cancelling the progress dialog can
                        // reach it.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(final TrackMetadata info) {
                            // The result callback clears the task and item at once; dialog changes
                            // are posted to the handler.
                            trackInfoTask = null;
                            pendingItem = null;
                            // Null metadata means the tags could not be read.
                            if (info == null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(KEY_PROGRESS_DIALOG);
                                            Toast.makeText(Audio555013.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(KEY_PROGRESS_DIALOG);
                                        // Title and description come from the playlist item, and
                                        // artist, album and year from the read tags. The stream
                                        // block is blanked because this is not a live stream.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(KEY_TRACKINFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            // Asset path is the playlist folder plus the uri. Example: folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the uri alone. Without a playlist a fixed folder name is
                            // used.
                            String assetFolder = playlist != null ? playlist.folder : "Audio555013/playlist_997895_712412_555013";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then closes the progress dialog and shows the
                            // error toast.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(KEY_PROGRESS_DIALOG);
                                        Toast.makeText(Audio555013.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(KEY_PROGRESS_DIALOG);
                            Toast.makeText(Audio555013.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Inflates the options menu. With sharing enabled the share item is pinned to the action bar
     * with its icon, otherwise it is removed. The refresh item stays only when needRefreshAction
     * is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshing was set by showRefreshAction while the menu item did not exist yet;
            // showing it now clears the flag.
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so changes
     * made through the indicator buttons show up. Repeat defaults to the off item unless the mode
     * is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItemMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleItemMenu != null) {
            SubMenu shuffleMenu = shuffleItemMenu.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItemMenu = menu.findItem(R.id.repeat_mode);
        if (repeatItemMenu != null) {
            SubMenu repeatMenu = repeatItemMenu.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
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
                MenuItem subItem = repeatMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Shuffle items set the mode and then still pass the item to the base
     * class. Repeat items do so only when no playlist exists. Unknown items always go to the base
     * class. Stop returns true directly, even without a bound service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio555013");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the uri for a remote track. Without a track in the service it
                // describes this playlist's current item. If all of that is empty, a label for
                // currentTrackIndex is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;

                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio555013.this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            default:
                handled = false;
        }

        if (handled == false) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Handles the control bar. Play hands this screen's playlist to the service and starts its
     * current index, or 0 without a playlist. Previous and next go through the service only when
     * it is on this playlist; otherwise they just move the local cursor and redraw the list
     * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio555013.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio555013");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio555013.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio555013.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio555013.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moving the local cursor does not start playback; the next play tap starts
                    // from the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio555013.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The answer to a storage permission request. On grant the stored row is applied with the type
     * matching the request code. A denial or an empty result (a cancelled request) does nothing
     * more. The pending values are cleared in every case, including codes that go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Puts a spinner into the refresh item. If the options menu has not been built yet, refreshing
     * is set so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a menu built later will not show
     * one.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call. When the service is on this playlist the bar is enabled, sized to
     * the duration and set to the current position, and a one-second poll starts while playing.
     * Otherwise everything is reset to the no-track state and the list is redrawn.
     */
    private void updateSeekBarAndControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text when the view was
                    // dropped, nothing was recorded yet, or the no_track placeholder is showing; a
                    // title set by a broadcast is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with an empty bar, and a duration of -1
                    // shows 0:00 as total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second only while the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only when the service is on this
                // playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Supplies the activity class list from the activity_000_classes resource array to the base
     * class.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555013_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ad display for this screen is decided by the shared static gate.
     */
    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * Called by the base class to set the content view; audio_main must provide the views this
     * class looks up, among them R.id.recycler.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Background reconciliation of the playlist's cache entries with the files on disk and with
     * the service's playback state. The activity field must be assigned before execute, since
     * doInBackground dereferences it. The result is a Boolean saying whether any entry changed,
     * and onPostExecute redraws the list in that case. onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555013 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return new Boolean(false);
            }

            boolean anythingUpdated = false;

            boolean networkConnected = NetworkState.isAvailable();
            boolean mobileDownloadEnabled = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another playlist AudioItem.empty() is used, so no row
                // counts as the service's track.
                AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String trackUrl = item.uri;
                    boolean isServiceTrack = AudioItem.areSame(item, currentAudioItem);

                    if (activity.cacheService.hasEntry(trackUrl)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

                        if (cacheItem.downloaded) {
                            // A file counts as present only when the network is also available and
                            // the cached file exists. Failing either, an entry marked downloaded
                            // loses that mark.
                            boolean isDownloaded = networkConnected && activity.cachedFileExists(cacheItem.fileName);

                            if (!isDownloaded) {
                                activity.cacheService.setDownloaded(trackUrl, false);
                                anythingUpdated = true;
                            }
                        } else {
                            // An entry in the DOWNLOADED state without the downloaded mark gets
                            // the mark when its file is present; otherwise its state falls back to
                            // NONE.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = networkConnected && activity.cachedFileExists(cacheItem.fileName);
                                if (isDownloaded) {
                                    activity.cacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.cacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                anythingUpdated = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when downloads are allowed. Entries
                        // still marked PLAYING or STREAMING that are not the service's current
                        // track are set to STOPPED.
                        if (mobileDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!samePlaylist || !isServiceTrack) {
                                activity.cacheService.updateStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                anythingUpdated = true;
                            }
                        }
                    }

                    // The service's current track is marked STREAMING or PLAYING while playing and
                    // PAUSED while paused. This counts as a change on every pass.
                    if (samePlaylist && isServiceTrack) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.updateStatus(trackUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            anythingUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.updateStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            anythingUpdated = true;
                        }
                    }
                }
            } else {
                // With no bound player only the downloaded marks are reconciled; playback states
                // are left as stored.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String trackUrl = item.uri;

                    if (activity.cacheService.hasEntry(trackUrl)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

                        boolean needsUpdate = false;
                        if (cacheItem.downloaded) {
                            boolean isDownloaded = networkConnected && activity.cachedFileExists(cacheItem.fileName);
                            if (!isDownloaded) {
                                activity.cacheService.setDownloaded(trackUrl, false);
                                needsUpdate = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = networkConnected && activity.cachedFileExists(cacheItem.fileName);
                                if (isDownloaded) {
                                    activity.cacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.cacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }

                        if (needsUpdate) {
                            anythingUpdated = true;
                        }
                    }
                }
            }

            return new Boolean(anythingUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean anythingUpdated = (Boolean) result;

            // A cancelled task leaves the list alone even when entries changed.
            if (!isCancelled()) {
                if (anythingUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection for AudioService. On connect it stores the service and refreshes the controls,
     * and a paused service on this list makes the time blink. The two playlists are then
     * reconciled. An empty service gets this screen's playlist. A service on the same list has its
     * object adopted here. A service on another list is left alone. A pending auto play or refresh
     * then runs, and the icons are updated.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // We've bound to the AudioService; get it
                    audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                    serviceBound = true;
                    updateSeekBarAndControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                        // Set the playlist service to playlist
                        Playlist playlistService = audioService.getPlaylist();

                        if (playlistService == null || playlistService.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                        } else {
                            boolean samePlaylist = playlist.isSameAs(playlistService);
                            if (samePlaylist) {
                                // Adopting the service's object means the list shows the service's
                                // order and cursor, and later changes here affect what the service
                                // plays.
                                playlist = playlistService;
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlistService);
                                }
                            }
                        }
                        // Unlike refreshTrackList, this starts the requested row without checking
                        // whether the service is stopped or paused.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            needsRefresh = false;
                        } else if (needsRefresh) {
                            playTrack(0);
                            needsRefresh = false;
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the flag is cleared; audioService keeps the old reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Polls the position once a second while playing. Rescheduling stops once the service no
     * longer reports playing, or once seekBar is null after onStop. A position of -1 is passed to
     * setProgress, which clamps it to the bar's range, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies playback broadcasts from AudioService. Every broadcast is ignored while the service
     * is unbound or busy with another playlist. State changes update title, buttons, blinking and
     * progress, and then redraw the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, and the no_track placeholder is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extra gives position 0.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text arriving while the service is
                // stopped and a real title is showing blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (error != null) {
                    // An error message replaces the title; the title keeps it until the next
                    // now-playing or state broadcast changes it.
                    setTrackTitle(error);
                }
            }
        }
    }
}
