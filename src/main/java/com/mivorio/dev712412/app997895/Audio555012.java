/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and offers per-track
 * info, sharing, cache downloads and setting a track as ringtone, notification or alarm sound.
 * onCreate builds the playlist from resource arrays or asks Audio555012_PlaylistManager to load or
 * expand it. onStart binds the player and cache services and registers three local receivers,
 * which onStop releases. PlaylistManagerReceiver adopts delivered playlists and hands them to the
 * player, while AudioServiceReceiver mirrors player state into the controls. isPlaybackActive,
 * true only while the player holds the activity's playlist, gates that mirroring, and shuffle and
 * repeat modes persist in shared preferences.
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
 * Receives taps on the control buttons through onClick, and row taps and context menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu. It also overrides
 * MivorioActivity hooks such as getActivityTitle, setContentLayout and applyColors.
 */
public class Audio555012 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;

    /**
     * One gate shared by every instance of this activity; isAdEnabled asks it whether ads are on.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * updatePlaybackUi and the receivers compare it with the no_track string to decide whether to
     * overwrite it, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and set to null in onDestroy, not on disconnect, so it
     * can outlive the binding; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null before connection. While it is null, the download and delete
     * actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation stops with the activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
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
     * Item whose info is being fetched while GET_TRACK_INFO_DIALOG is up. onPrepareDialog starts
     * the fetch from it, and it is cleared when the result is shown or the dialog is cancelled. It
     * is saved as a parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page was rejected in onError. It is written from
     * the task callback, hence volatile, and read by isNewBadHtml to skip fetching that stream
     * again.
     */
    volatile String lastBad7Html;

    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built straight from the resource arrays. It decides whether onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, track 0 is played once the playlist and the
     * service are both ready; it is cleared as soon as it is acted on.
     */
    private boolean expandOnResume;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item captured in onCreateOptionsMenu, or null when the menu is not built or
     * has no refresh item; updateRefreshAction and clearRefreshAction swap its progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a progress spinner was asked for before the menu item existed; onCreateOptionsMenu
     * applies it, and the flag is saved across recreation. needsRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. It selects whether
     * onPrepareDialog fills the dialog, and it makes onCreate load the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingWork pendingAudioCache;

    /**
     * Volume keys adjust the music stream while this activity is in front, set in onCreate.
     */
    private static final int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel as the last fallback when no share text can be built.
     */
    int nowPlayingId = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound-setting flow.
     */
    private final static int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Pending sound type (1 ringtone, 2 notification, 3 alarm, -1 none) and the track it applies
     * to. The type doubles as the permission request code, so onRequestPermissionsResult maps its
     * request code back to the sound type. Both are saved with the instance state and reset to -1
     * once the flow ends or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Progress dialog id shown while track info is fetched; id 2 is the dialog that displays the
     * result.
     */
    private final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and reused by showToast, so successive messages share one Toast object
     * with its text replaced.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors runs in onCreate. accentColor tints the playback controls,
     * and indicatorColor the shuffle and repeat icons while those modes are off.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound follows the player connection callbacks, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all on here; they decide which context-menu entries are offered and
     * whether the share action item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the blinking elapsed time while paused.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * the playlist and the service are both ready, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service from the binder, redraws the controls and reconciles
     * playlists. An empty service receives the activity's playlist, a service already holding the
     * same playlist becomes the source of the shared instance, and a service playing some other
     * playlist is left alone, which keeps isPlaybackActive false.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() may return null, which is why the steps below check audioService
            // again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Blinking marks a paused track; it starts here only when the paused player holds this
            // activity's playlist.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means the activity, the adapter and the
                    // player work on one object, so index and order changes are seen by all three.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested autoplay wins over expandOnResume; both are consumed here so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandOnResume = false;
                } else if (expandOnResume) {
                    playTrack(0);
                    expandOnResume = false;
                }
            }
            // Icons are redrawn from the stored modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at its common data file first, then the entries of this
            // activity's own cache file are merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555012_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAudioCache = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It runs while paused,
     * and stopTitleBlink leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the player and reposts itself every 1000 ms
     * while the player is playing. A position of -1 means the player has none, and the text then
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // The loop ends once playback stops; updatePlaybackUi, called again on a Playing
            // broadcast, starts it anew. Posting through seekBar ties it to that view, and after
            // onStop clears seekBar a pending run returns early.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Example: title "Song", artist "A", no album, genre "G" gives "Song (A, G)". URL items get
     * the uri appended after a space. With no title the uri alone is used. The text is wrapped
     * in the listening_to string, or empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Parts are joined with ", " only between parts that are present. Example: no
                // artist, album "B" and genre "G" gives "Song (B, G)"; only album "B" gives "Song
                // (B)"; none of the three leaves the title bare.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasGenre) title += ", " + genre;
                        } else {
                            if (hasGenre) title += ", " + genre;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasGenre) title += ", " + genre;
                        } else {
                            if (hasGenre) title += genre;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
     * milliseconds for it to judge the saved copy. The answer arrives as PLAYLIST_LOADED, which
     * adopts the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.LOAD", null, this, Audio555012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555012_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Runs on task callback threads. The task and pending item are cleared at once, and the UI
     * work is posted to the main thread, where it removes the progress dialog, fills the dialog
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // Compared by reference with StreamMetadata.empty(), which stands for no
                    // metadata and leaves only the title and description.
                    if (info != null && info != StreamMetadata.empty()) {
                        String n = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title gives "Radio" alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + n + n + info.getSongTitle() : item.title;
                        // A non-zero status selects the online text; listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += n + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += n + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += n + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += n + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for results shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // The label depends on whether the item's uri differs from lastBad7Html at the
                    // moment the result is shown.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the indicator color, SHUFFLE keeps the drawable and
     * uses the accent color, and any other value falls back to the plain drawable in the indicator
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn == null) return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling each when the
     * mode is SHUFFLE. The service list is not shuffled again when hasSameOrder reports it already
     * matches the activity's list, as when both share one instance, so the two orders stay
     * aligned. A toast follows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE, where getShuffleMode reads it back. commit writes
        // synchronously, so a following read, such as in onPrepareOptionsMenu, sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent color; other values fall back to the plain
     * icon in the indicator color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv == null) return;

        int color;
        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, redraws the icon and stores
     * it under REPEAT_MODE, where getRepeatMode reads it back. The options-menu paths pass a null
     * message, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; dismissing
     * with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button appears only when asked for and the player holds this playlist; otherwise
     * the play button shows. Exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlaybackActive();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the cache service's path for that name is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the one onError last recorded, false for null. Example:
     * after a status-page failure for "u", isNewBadHtml("u") is false, so onPrepareDialog shows
     * empty metadata for that stream without fetching again.
     */
    private boolean isNewBadHtml(String streamUrl) {
        return (streamUrl != null && !streamUrl.equals(lastBad7Html));
    }

    /**
     * Stores the pending type and track, then either goes straight on to setAudioAsSound when
     * storage write permission is held, or asks for it. The answer to a request comes back through
     * onRequestPermissionsResult with the type as request code.
     */
    private void checkStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Without the permission the method returns after starting the request or the rationale
        // dialog, leaving the pending values for the answer to use.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType at
                                        // tap time rather than from the method's argument.
                                        ActivityCompat.requestPermissions(Audio555012.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK drops the pending request, as
                                        // cancelling does.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
            return;
        }

        // 0 matches none of the three RingtoneManager types used here, so a type outside 1 to 3
        // does nothing besides clearing the pending values.
        int type = 0;
        switch (permissionType) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                break;
        }
        if (type != 0) setAudioAsSound(pendingTrackIndex, type);
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API level 23 this access is granted at install; from 23 the user must allow it in
     * system settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True when no TelephonyManager is returned or it reports a phone type other than
     * PHONE_TYPE_NONE. The context menu offers the ringtone entry, and setAudioAsSound accepts a
     * ringtone, only when this is true.
     */
    private boolean isPhoneUnavailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending type and track and asks the user. OK opens the system write-settings
     * screen for this package with REQUEST_CHANGE_SETTINGS, and onActivityResult continues to
     * checkStoragePermission if access was granted there.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Puts the progress layout on the refresh item. When the menu is not built yet,
     * refreshInProgress is set instead so onCreateOptionsMenu applies the spinner later.
     */
    private void updateRefreshAction() {
        refreshInProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner, as on PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * A color of -1 means derive the accent from the toolbar theme's foreground; if that attribute
     * does not resolve, the previous accent stays. The indicator color is the theme's secondary
     * color for that accent, or the accent itself when the attribute is missing. Play, pause,
     * previous, next, title and both times get the accent; shuffle and repeat get the indicator
     * color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attrId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        indicatorColor = accentColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(accentColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(accentColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(accentColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that isPhoneUnavailable is true, showing
     * a toast and stopping at the first failure. The item, folder and type then go to
     * SetRingtoneService, which reports through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for types other than ringtone, notification and alarm; the
            // callers here pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones are refused this way; notification and alarm sounds pass whatever the
        // phone type.
        if (!isPhoneUnavailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The seek bar is looked up on each call, since onStop clears it. With no service or another
     * playlist in the player, the controls are reset to zero with the no_track title and the list
     * is redrawn. Otherwise the bar is enabled, sized to the track duration and set to the current
     * position, and the one-second progress loop starts if the player is playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlaybackActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view has not been looked up (playTrack clears it
            // to force this), no text is set yet, or the text is still no_track; other texts set
            // by broadcasts stay.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }

        // Replaced on every call. A drag by the user seeks only while the player holds this
        // playlist, but the elapsed time text follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaybackActive()) audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The current index is set on the activity's playlist before the checks, so it moves even when
     * the item or service is missing. The play action goes through startService so the player
     * keeps running apart from the binding, and the service is bound here if no connection exists
     * yet; otherwise the controls are redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next updatePlaybackUi rewrite the title with
        // the new track's text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even without a view, so the text reaches the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeStringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeStringId);
    }

    /**
     * Yields "audio_event", lowercasing with the default locale.
     */
    private static String getLogEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell carrying the stored shuffle and repeat modes and this class
     * as owner, publishes it as the manager's current playlist, then sends EXPAND with the
     * resource array ids and file name and asks for a save afterwards. The intent carries no
     * playlist, so the shell is published before it is sent. The spinner started here clears on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555012_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555012/playlist_997895_712412_555012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio555012_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555012_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555012_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555012_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555012_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555012_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, scrolls to the row
     * savePosition stored, then handles a pending autoplay. Playback starts only when the player
     * is stopped, or paused on a different playlist, so a paused session of this playlist is not
     * restarted; the request is dropped either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        //Create the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555012));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        //Restore position of the list
        SharedPreferences prefs = getPreferences(0);
        // getPreferences(0) opens this activity's own private preferences file, separate from the
        // named file of getPrefs; savePosition writes listIndex there.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        //Restore current track and autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                expandOnResume = false;
            } else if (expandOnResume) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                expandOnResume = false;
            }
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; every read and write of those modes in
     * this class goes through it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read first, defaulting to OFF when the key is absent; a stored value that
     * is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same pattern as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is (for example an empty list), along
     * with the playlist's player state name and current index. Called from onPause and before a
     * manual refresh.
     */
    private void savePosition() {
        if (layoutManager == null) return;

        // Save the current position of the list
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs == null) return;

        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;

        ed.putInt("listIndex", listIndex);

        // Save the state of the service
        if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        ed.commit();
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE, since the intent only
     * names the file. The receiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.action.SAVE", null, this, Audio555012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555012_playlist.json");
        Audio555012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the player service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match the activity's current one, the new list is
            // handed over only if isSameAs ties it to the service's list; otherwise the service
            // keeps its own. The playing position is then found in the new list: the service's
            // index is kept if its item is the service's current item, else the current item is
            // searched with indexOf and then indexOfUri. An index that fails isValidIndex leaves
            // the new list's own current index.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player's state is copied so the handed-over list reflects whether the player is
            // playing, paused or stopped.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * True only when the service and the activity's playlist both exist and isSameAs holds between
     * it and the service's list. It gates the receivers, seeking, the pause button and the prev
     * and next actions.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs only when the time view is known; forcing it visible undoes a blink phase that hid it.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 leaves the controls' background untouched; the accent is passed on, where
     * -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int bgColor, int accentColor) {
        if (bgColor != -1) {
            musicControlsColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(musicControlsColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Download entries appear only for cacheable, non-live
     * items, and pause and stop only for the current track of the playlist the player holds. The
     * ringtone entry needs isPhoneUnavailable to be true, matching setAudioAsSound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneUnavailable()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        menu.add(15, index, 0, R.string.audio_context_menu_play_from_here);
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    }

    /**
     * Class names come from a string array resource.
     */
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
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;
        playTrack(position);
        getLogEventName();
        getString(R.string.Audio555012_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555012");
    }

    //Configuration
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555012_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        // After the base reload, the content ad slot inside this layout is loaded as well.
        super.reloadAds();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    //Standard methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the flow continues with the storage permission
        // step only when writing is now allowed and both pending values are set; otherwise the
        // pending request is dropped. Every result also reaches the base class.
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Previous and next go through the service when it holds this playlist; otherwise
     * they only move the playlist's current index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService == null) return;
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);
                getLogEventName();
                getString(R.string.Audio555012_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555012");
                break;
            case R.id.pause:
                if (audioService == null) return;
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService == null) return;
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with its own toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Check if valid item ID. If not allow fragment to override the processing
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        //The group ID tells us which item was selected
        switch (item.getGroupId()) {
            // Only the pending item is stored and the progress dialog shown; onPrepareDialog then
            // starts the fetch for that item.
            case 6: //Get info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Each sound type checks write-settings access first, then storage permission.
            // Example: group 2 on row 5 with writing allowed calls checkStoragePermission(2, 5),
            // which calls setAudioAsSound(5, TYPE_NOTIFICATION) when storage access is already
            // held.
            case 1: //Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2: //Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3: //Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // The share text comes from buildNowPlayingText, or from TrackLabels when that is
            // empty; a missing playlist or item shows a toast and nothing is shared.
            case 4: //Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Builds a PendingIntent that will start AudioService with PLAY for this track, the
            // playlist id, the manager's action prefix, the title if any, and a nested
            // PendingIntent that reloads the saved playlist. It goes to the cache service with the
            // download so playback can start once the file is ready. Two values from
            // RequestCodes.next() keep the two PendingIntents distinct.
            case 11: //Download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;
                    int requestCode = RequestCodes.next();

                    Playlist pl = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    if (pl != null) playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", pl.id);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555012_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);

                    Intent loadIntent = Audio555012_PlaylistManager.createLoadIntent(this, "Audio555012_playlist.json");
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with the autoplay flag and intent attached.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }
                    getLogEventName();
                    getString(R.string.Audio555012_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555012");
                }
                return true;
            // Same checks as above, downloading without autoplay.
            case 12: //Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) return true;

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13: //Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) return true;

                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Play and play-from-here both start at the chosen index.
            case 14: //Play
            case 15:
                playTrack(trackIndex);
                getLogEventName();
                getString(R.string.Audio555012_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555012");
                return true;
            // Pause and stop are checked again, since the player may have moved on between opening
            // the menu and choosing the entry.
            case 16: //Pause
                if (audioService == null) return true;
                if (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) return true;
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            case 17: //Stop
                if (audioService == null) return true;
                if (playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) return true;
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            // For the current track of the playlist the player holds, it seeks to 0 and resets the
            // stored progress; for any other track only the stored progress is reset, which needs
            // a bound cache service. The list is redrawn only when something changed.
            case 18: //Restart from the beginning
                if (audioService == null || playlist == null) return true;
                boolean updated = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: //Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) return true;

                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains or requests the
     * playlist; binding and receiver registration happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555012_activity_title);

        // The controls live in a stub that is inflated here; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Later methods call recyclerView.getAdapter() without checking recyclerView, relying on
        // this assignment.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Check if configuration/status changed
        boolean restoringTrackInfo;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time counts as showing track info, so an expandable
            // playlist is loaded below with a max age of 0.
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before the service reconnects and may replace it.
            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Consumed by onServiceConnected or refreshList once both the playlist and the service
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        expandOnResume = false;

        // With the manager idle, an expandable playlist is loaded from the saved file with its
        // refresh item enabled, and any other playlist is built straight from the resource arrays
        // and shown. With the manager busy, the flags are recomputed only on a fresh start and the
        // spinner is shown while expanding; the result arrives later by broadcast.
        if (!Audio555012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555012_track_types, R.array.Audio555012_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Saved playlist may be up to one day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                //No track info needed. The music files will define the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555012/playlist_997895_712412_555012";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio555012_track_files,
                        R.array.Audio555012_track_titles,
                        R.array.Audio555012_track_descriptions,
                        R.array.Audio555012_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // Built synchronously, so the list can be shown right away without the manager.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555012_track_types, R.array.Audio555012_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio555012_PlaylistManager.isExpanding(this)) updateRefreshAction();
        }

        setVolumeControlStream(AUDIO_STREAM_TYPE);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The current rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it each time;
     * OK and cancel clear showingTrackInfo. Cancelling the progress dialog stops the running fetch
     * and removes the dialog, so the next request creates it afresh; without a running task the
     * cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: //Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case GET_TRACK_INFO_DIALOG: //Get track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced onto the action bar or removed. The refresh item is kept only when
     * needsRefreshAction is set, picking up a spinner requested earlier, and dropped otherwise so
     * refreshMenuItem stays null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) updateRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The fetch is cancelled and references dropped; the service connections were released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not handled here go to the base class, including repeat choices while there is no
     * playlist and both shuffle choices, which are applied first and then still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getLogEventName();
                getString(R.string.Audio555012_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555012");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the player's now-playing text, skipped when it is no_track, plus the uri for
            // remote items; without a track in the player it builds the text from the playlist's
            // current item, and as a last resort uses the TrackLabels label. Example: player text
            // "Song" for a remote item with uri "u" gives the listening_to text for "Song", a
            // space, then "u".
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and five optional sections; a section with empty text has its
     * heading, divider and text hidden. GET_TRACK_INFO_DIALOG starts the fetch for
     * pendingTrackItem and records the task so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: //Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll offset is restored after layout by posting, and only when
                            // a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch a status page unless the uri is the last one that failed,
                    // in which case the dialog opens with empty metadata. Other items read tags,
                    // from an asset file descriptor for assets or from the uri otherwise.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // This remembers the failing stream, so the next info request
                                    // for the same uri skips the fetch. The task then hands over
                                    // the empty metadata.
                                    if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE) lastBad7Html = url;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public final void onMetadata(TrackMetadata metadata) {
                            // Null metadata means the tags could not be read.
                            if (metadata != null) {
                                // A non-null result still opens the dialog with
                                // StreamMetadata.empty(), so only the item's title and description
                                // appear.
                                showTrackInfo(item, StreamMetadata.empty());
                                return;
                            }
                            // Failure only removes the progress dialog, posted to the main thread.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio555012/playlist_997895_712412_555012";
                            // Example: folder "F" and file "a.mp3" give "F/a.mp3"; a null or empty
                            // folder uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item the progress dialog is removed and the failure recorded.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermission and map to ringtone, notification
     * and alarm; a grant applies that sound to the pending track. The pending values are cleared
     * for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
     * status reloads the file with a max age of 86400000 ms, that is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio555012_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that state is being retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the values onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the track info dialog is shown; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingPermissionType);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    /**
     * The player and cache services are bound together under one bindRequested flag, and each
     * receiver is created and registered once until onStop clears it. The final updatePlaybackUi
     * shows the reset state until playerConnection reports the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //Connect to and start the player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            // 0 matches the PLAYER_TYPE value this class sends with its play requests.
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Register for and process broadcasts from the player service
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        //Register for and process broadcasts from the service that sets ringtones
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        //Register for and process broadcasts from the playlist manager's background tasks
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, and any cache
     * reconciliation is cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio555012_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //Unbind from the player service
        boolean cacheRequested = bindRequested;
        // cacheRequested, taken just above before bindRequested is reset, decides whether the
        // cache connection is unbound, since onStart binds both services under the same flag.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //Stop processing broadcasts from the player service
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

        // Views are dropped so the next start looks them up again, and a pending progress update
        // returns early because seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        clearRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Reacts to the playlist manager's results. A loaded list replaces the activity's playlist
     * with the stored UI modes, is handed to the service and saved; an expanded list is adopted
     * the same way but not saved here, since the expand request already asked for a save. A failed
     * load triggers an expansion, and an error clears the spinner only when raised while
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when a service exists and either
                // has no playlist or holds the same playlist as the activity's old one. After the
                // replacement the comparison would be against the new list.
                boolean keepCurrentTrack = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                //Repeat and shuffle modes indicate what the user sees
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio555012_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    //Set UI modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (keepCurrentTrack) {
                        // Makes the player hold the new instance even when syncServicePlaylist
                        // returned without handing it over.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentItemIsActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                //Repeat and shuffle modes indicate what the user sees
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio555012_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    //Set UI modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentItemIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is cleared even when no playlist was published.
                clearRefreshAction();
            } else if (!"com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app997895.Audio555012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast while the player does not hold this activity's playlist, so playback
     * of another playlist leaves these controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;

            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button with the time reset; Stopped
                // resets time and buttons and blanks the title unless it is no_track; Playing runs
                // a full redraw, which restarts the progress loop; Paused shows play and starts
                // blinking. The list is redrawn afterwards so row indicators follow the state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known, that is after
                // updatePlaybackUi found it and before onStop clears it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the player is stopped and a real title is
                // shown, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                // The player's error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist item with the files on disk and with
     * the player's state on a background thread, and asks for a list redraw when anything changed.
     * activity must be set before execute, since doInBackground reads its fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555012 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isDirty = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A downloaded mark is kept only when the network check passes and the file
                // exists; queued items start downloading only when downloads are allowed.
                boolean allowCaching = NetworkState.isAvailable();
                boolean wifiConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean hasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, currentItem);
                        // Example: an entry marked downloaded whose file is gone loses the mark;
                        // an entry in state DOWNLOADED without the mark gains it if the file
                        // exists and drops to NONE if not.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    isDirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isDirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Entries left PLAYING or STREAMING for anything but the player's
                            // current item are set to STOPPED.
                            if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!hasPlaylist || !isCurrent)) {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                isDirty = true;
                            }
                        }
                        // The current item gets STREAMING, PLAYING or PAUSED from the player; a
                        // player in any other state leaves it unchanged.
                        if (hasPlaylist && isCurrent) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.updateStatus(uri, playState);
                            isDirty = true;
                        }
                    }
                } else {
                    // Without a player only the downloaded marks are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasEntry(uri)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) continue;
                            activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        isDirty = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // True whenever any entry was changed; onPostExecute uses it.
            return new Boolean(isDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list when entries changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
