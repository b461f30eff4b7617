/*
 * Runs a music-player screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to a bound AudioService as
 * Intents, while a second binding to AudioCacheService handles downloads. Binding starts in
 * onStart and ends in onStop. The audioConnection callback reconciles the activity's playlist with
 * the service's, and three local broadcast receivers registered in onStart keep the seek bar,
 * title and list in step with the player and the playlist manager. Shuffle and repeat choices live
 * in shared preferences and are pushed to both playlist copies. Setting a track as a ringtone,
 * notification or alarm sound first passes a write-settings and storage permission handshake,
 * which parks the request in pendingType and pendingItemIndex until the answer comes back.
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

/**
 * Implements the click listener for the player buttons and the adapter's context-menu and
 * item-click interfaces, so row taps and per-row menus come back to this activity; refreshList
 * hands this activity to the PlaylistAdapter constructor three times.
 */
public class Audio555015 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation and compared
     * with the no_track string to decide whether an incoming title may overwrite it.
     */
    private String statusText;
    /**
     * Becomes true only when audioConnection reports the connection. bindPending is set as soon as
     * bindService is called and stays set until onStop, so onStart does not bind twice and onStop
     * still unbinds a binding whose connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef. It is null before the connection arrives and again after
     * onDestroy, which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Download, delete, cancel and rewind actions use it directly when
     * present and fall back to sending Intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * dialog, and onPrepareDialog applies it after layout; each newly filled dialog resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The six track fields hold the text the track-info dialog (id 2) shows. fillTrackInfo or the
     * metadata callback fills them, and they are saved with the instance state, so a recreated
     * dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and saved as a parcelable so a recreated activity knows
     * a fetch was in progress; callbacks clear it when the result arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog and onDestroy can
     * cancel it with cancel(true).
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info fetch reported an error. isNewUrl compares against
     * it, so asking again for that URL opens the dialog with empty metadata and makes no new
     * request. Being volatile, a write from the task callback is visible to any thread that reads
     * it next.
     */
    volatile String lastInvalidUrl;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager service. The playlist is then loaded, saved and re-expanded through that
     * service instead of being built in place, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. While it is true, a service connection or refreshList starts
     * track 0 and clears it, unless an autoPlayTrack request takes precedence.
     */
    private boolean refreshPending;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingWork connectionHelper;
    /**
     * Static, so one gate instance is shared by every instance of this activity; isAdEnabled asks
     * it with the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Background color of the controls panel, stored by applyColors whenever it is given a value
     * other than -1.
     */
    private int controlsColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, onClick and the broadcast receivers call
     * getAdapter on it without a null check, so they depend on onCreate having run.
     */
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefresh;

    /**
     * Starts at -1. It is passed to TrackLabels.getLabel to build the share text fallback when no
     * description or now-playing text is available.
     */
    int savedIndex = -1;

    /**
     * The set-sound request waiting on a permission: a type code (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. -1 in both means nothing is pending. Both are saved with the
     * instance state because the settings screen or permission dialog can outlive this activity
     * instance.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast toast = null;

    /**
     * Both colors start from the same fixed value; applyTheme replaces them, and the shuffle and
     * repeat icons switch between them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;


    /**
     * Feature switches that gate context-menu entries and their handlers; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The refresh menu item. It is null until the menu is built and stays null when needRefresh
     * removed the item; startRefreshSpinner falls back to progressActive while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it. It is saved with the instance state so a recreated activity keeps showing progress.
     */
    private boolean progressActive;
    /**
     * The activity's playlist. After audioConnection adopts the service's matching playlist, both
     * may refer to the same object, so changes made through either show up in the other.
     */
    private Playlist playlist;
    /**
     * Phase of the blink: the label is shown on one tick and hidden on the next.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * audioConnection and refreshList can act on it first consumes it and resets it to -1, so it
     * starts playback at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be open. onPrepareDialog fills the dialog only
     * when it is set, and onCreate restores it.
     */
    boolean showingTrackInfo;

    /**
     * Callback for the AudioService binding. On connect it stores the service, refreshes the
     * now-playing views, and reconciles playlists so that both sides refer to one list before any
     * queued auto-play request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds the service through serviceRef. If that returns null, audioService
            // stays null and every guarded step below is skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // With the service available, the seek bar, times and title can show real values
            // instead of the disconnected state.
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()) {
                Playlist.PlaybackStateHolder.class.getClass();
            }
            // A service that is paused on this playlist starts the time label blinking, the same
            // effect the Paused broadcast produces.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: the service has a non-empty playlist that isSameAs ours, and we adopt
            // its instance; the service has no or an empty playlist, and ours is handed over; the
            // service holds a different non-empty playlist, and neither side changes here.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSameAs(serviceList)) {
                            // Adopting the service's instance keeps its current index and state,
                            // and the adapter is pointed at it so the rows show the same object.
                            playlist = serviceList;

                            // The same pair, retryCount 0 and autoStart false, is applied wherever
                            // this class hands a playlist to the service or issues a per-track
                            // command.
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                    }
                    // A pending auto-play index wins over refreshPending, and both are cleared so
                    // the start happens once. Example: launched with AutoPlayTrack 3, playTrack(3)
                    // runs here and autoPlayTrack returns to -1, so a later refreshList does not
                    // start it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // The icons follow the modes stored in preferences, not the modes the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        // Only the flag changes; audioService keeps its last reference, and onStop still unbinds
        // because bindPending remains set.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Callback for the AudioCacheService binding; on connect it points the service at its working
     * cache file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Two fixed file names: the first becomes the service's current file, then the second
            // is merged in.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555015_cache.dat");
        }

        // The cacheService reference is kept; only the bound flag and the helper are cleared.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            connectionHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so the time of a
     * paused track flashes. stopBlinking stops the timer and forces the label visible again,
     * whichever phase it was in.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once, writes it to the seek bar and the time label, and reposts
     * itself 1000 ms later only while the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00 instead of a
                    // formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread; once
                        // onStop has nulled seekBar, a tick that is still queued does nothing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then a parenthesised list of the non-empty
     * artist, album and year, then the URI for remote items, all wrapped in the listening_to
     * string. Without a title the bare URI is wrapped. With neither, it returns the empty string
     * unwrapped, and callers test for that to pick a fallback.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of the three fields is present, with
                // commas between the present fields in artist, album, year order. Example: title
                // Song, no artist, album B, year 2001 gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also get their URI after a space. Example: "Song (A, 1999)" with
                // URI u becomes "Song (A, 1999) u".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result is returned as is, not turned into a bare listening_to sentence, so
        // callers can detect it and use their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed
     * as its age limit. onCreate passes 0 when a track-info fetch or dialog is being restored and
     * 86,400,000 ms (24 hours) otherwise. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.LOAD", null, this, Audio555015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555015_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gets two line breaks
     * and the current song appended, and the stream block lists status, listeners, peak, maximum
     * and bitrate on separate lines. With null, or the exact instance StreamMetadata.empty()
     * returns (the check compares references), only the item title shows and the stream block is
     * empty. Artist, album and year are cleared in every case, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            // livePrefix is reused: first it holds the title text, then the stream block.
            String livePrefix;
            // An empty song title leaves the title as the item's own, with no blank lines
            // appended.
            if (metadata.getSongTitle().length() > 0) {
                livePrefix = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                livePrefix = item.title;
            }

            trackTitle = livePrefix;

            // Any non-zero status selects the online string; 0 selects offline.
            int statusStringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(statusStringId);
            String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
            // Lines are joined with the platform line separator read above, giving five lines:
            // status, current/unique listeners, peak, maximum, bitrate.
            livePrefix = status + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;

            trackShoutcast = livePrefix;
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Result path for live-stream info. It clears the task and pending item first, so an instance
     * save before the post runs no longer records a fetch in progress. Then, on the main thread,
     * it replaces the progress dialog (id 3) with the info dialog (id 2). The analytics label
     * records whether the URL differs from the last one that failed.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike dismiss, drops the managed dialog, so onCreateDialog
                    // builds a fresh progress dialog the next time id 3 is shown.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new dialog starts scrolled to the top; the saved offset is only meant to
                    // carry the same dialog across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with accentColor; SEQUENTIAL and any other mode reset the
     * drawable to the shuffle icon and tint it with iconColor. Without the shuffle view in the
     * layout, nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }

    }

    /**
     * Applies a shuffle mode to both playlist copies, updates the icon, stores the mode name under
     * PLAYLIST_MODE and toasts the prompt if one is given. The activity's copy reshuffles on every
     * SHUFFLE; choosing SEQUENTIAL only changes the field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Shuffle the playlist if shuffle is on
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no activity playlist or
                // hasSameOrder reports a different order from it; when the service holds the very
                // object the activity adopted, this check decides whether that object is shuffled
                // a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes to disk before returning, and getShuffleMode reads this value back the
        // next time the shuffle button or options menu asks for it.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode without a toast.
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in iconColor; ALL_TRACKS shows the same
     * icon in accentColor; ONE_TRACK switches to the repeat-one icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its setRepeatMode method rather than a
     * field on its playlist. The activity's playlist field is then set, followed by the icon, the
     * REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Both buttons report to actionSelected, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling the dialog with back goes to
     * actionCancelled instead. Every caller clears the pending request on both negative and
     * cancel.
     */
    private void showConfirmDialog(String actionDescription, DialogInterface.OnClickListener actionSelected, DialogInterface.OnCancelListener actionCancelled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog actionDialog = builder.setMessage(actionDescription)
            .setPositiveButton(android.R.string.ok, actionSelected)
            .setNegativeButton(android.R.string.cancel, actionSelected)
            .setOnCancelListener(actionCancelled)
            .create();
        actionDialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this screen's playlist, so audio from another playlist leaves the play button
     * visible. The button views are looked up on first use and cached.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True for any non-null URL other than the last one that failed; a null URL counts as not new,
     * so a live item without a URL goes straight to an empty-metadata dialog.
     */
    private boolean isNewUrl(String text) {
        return text != null && !text.equals(lastInvalidUrl);
    }

    /**
     * Second step of the set-sound flow, reached once write-settings is allowed. It records the
     * request, then checks WRITE_EXTERNAL_STORAGE. Without that permission it shows a rationale
     * dialog or requests the permission directly, using the type code as request code so the
     * result handler knows which sound to set. With the permission it sets the sound now and
     * clears the pending pair.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one is due; otherwise the
            // permission prompt comes up straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type code, which
                                    // onRequestPermissionsResult maps back: 1 to ringtone, 2 to
                                    // notification, 3 to alarm.
                                    ActivityCompat.requestPermissions(Audio555015.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the request, so a later
                                    // permission result has nothing stale to act on.
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns without clearing the pending pair, because the permission result handler
            // reads pendingItemIndex and clears both itself.
            return;
        }

        // Maps the type code to a RingtoneManager constant. Example: type 2 calls setAsSound with
        // TYPE_NOTIFICATION; a code outside 1 to 3 sets nothing and only clears the pair.
        switch (type) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The Toast is created once and its text swapped on each call, so rapid prompts replace each
     * other instead of piling up; a null or empty message shows nothing.
     */
    private void showToast(String message) {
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
     * First step for sounds when write-settings is missing. After the user confirms, it opens the
     * system write-settings screen for this package with request code 50; onActivityResult
     * re-checks the permission for that code and continues with the stored pair. Declining or
     * cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI tells the settings screen which app the permission
                            // toggle is for.
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * The view is looked up on first use and then reused; a missing view makes the call a no-op.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * A newColor of -1 means no theme color was given: the accent is then the toolbar theme's
     * foreground color if that attribute resolves, and otherwise stays as it was. iconColor comes
     * from getSecondaryColor of the toolbar context and the accent when that attribute exists, and
     * otherwise equals the accent.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                int inverseColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                newColor = inverseColor;
                accentColor = inverseColor;
            }
        } else {
            accentColor = newColor;
        }

        // Default that holds when the toolbar theme attribute is absent.
        iconColor = accentColor;

        final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
        }

        // Buttons, title and both time labels take the accent color; each view is looked up fresh,
        // so a missing one is skipped.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in iconColor; updateShuffleIcon and updateRepeatIcon switch
        // them to the accent when their mode is active.
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and for ringtones that canSetRingtone allows it. Only then
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type. Each failed check shows its own long toast.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName turns the RingtoneManager type into the word used in
                        // the message, so type must be one of the three constants here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use and cached; onStop does not clear this view reference, unlike
     * titleView and seekBar.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Marks the index current on the activity playlist. Then, only if the adapter has an item
     * there and the service is known, it hands the playlist to the service and sends the service's
     * play action with the TRACK_INDEX extra. It needs listView from onCreate. When the binding
     * flag is down it binds again with the same Intent; otherwise it refreshes the now-playing
     * views at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        // When there is no adapter or it returns null for the index, nothing is sent and the only
        // effect is the changed current index.
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            // The action and class both come from the running service object, so the Intent
            // targets the service that is already bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // bindPending is raised first, so onStart does not bind a second time and onStop
            // unbinds this binding even if it never connects.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state and the
     * no_track comparisons see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for anything else, including the 1 to 3 codes used for pendingType.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Lower-cases the fixed word, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from an expander without the fromResources step used in onCreate, passing
     * this screen's name, owner class and stored modes. It places that playlist in the manager's
     * static slot and sends the four resource array ids so the service expands them and saves the
     * result. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555015_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555015" + "/playlist_997895_712412_555015";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist expandedPlaylist = expander.build();

        // The playlist goes through the manager's static slot before the service starts, rather
        // than as an extra.
        Audio555015_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555015_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555015_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555015_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555015_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555015_playlist.json");
        // Asks for a save after expansion; this is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one. It then scrolls to the row saved by saveListPosition and acts on a pending auto-play or
     * refresh start. The start happens only when the service is stopped, or paused on a different
     * playlist, so coming back to a screen whose playlist is already playing or paused does not
     * restart it.
     */
    private void refreshList() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555015);
            listView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private preference file, separate from getAppPrefs,
        // which holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If a track was requested for auto-play
            if (autoPlayTrack >= 0) {
                // Compared against the service's playlist at this moment, since another screen may
                // have changed it.
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so a request that was turned down is
                // not retried on the next refresh.
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Shared file for the REPEAT_MODE and PLAYLIST_MODE keys; setShuffleMode and setRepeatMode
     * write it and the getters read it.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when the key is absent. Because valueOf returns a constant or
     * throws IllegalArgumentException, the fallbacks below run only when getAppPrefs returns null:
     * the activity playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the
     * fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Stores the first fully visible row, or 0 when RecyclerView.NO_POSITION says none is,
     * together with the playlist's player state and current index in this activity's own
     * preferences. It runs from onPause and before a refresh, and refreshList reads listIndex
     * back. Nothing is written before a layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);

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
     * False when either side is missing; otherwise whether the service's playlist isSameAs this
     * one. Most view updates and all broadcast handling are gated on it, so playback started from
     * another playlist does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so this returns
     * true; from M onward the user must enable it on the system screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as true.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it matches.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. When the service has no playlist yet,
        // the new one is handed over directly, with no index or state carried.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current copy, the
                // position is carried over only if it isSameAs the new playlist; a different
                // playlist returns early, and the service keeps its own list untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only if its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the service is at index
                    // 4 but plays an item found at index 6 of the new list, so oldIndex becomes 6.
                    int oldIndex = audioServicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state so saved playlist state matches what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The content layout supplies the stub, recycler, seek bar and time views that onCreate and
     * the update methods look up.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base ads, then the content ad into contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared static gate.
     */
    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * The class list comes from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555015_activity_title);
    }

    /**
     * Fixed type string passed to the base activity.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, which include RecyclerView.NO_POSITION (-1), are ignored; otherwise the
     * tapped row plays and an analytics Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String label = getString(R.string.Audio555015_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555015");
    }

    /**
     * Every entry uses the row position as its item id and the group id as its action, and
     * onContextItemSelected switches on the group: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 11 to 13 and 19 download actions for cacheable non-live items, 14 and 15 play, 16 and
     * 17 pause and stop, 18 rewind. Without a playlist or a valid position, the menu is left
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the menu gets a generic header and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires canSetRingtone, matching the check setAsSound makes
            // later.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop appear only on the row the service is currently playing from this
            // playlist; the handlers re-check the same condition.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Acts only once the time view has been looked up; it stops the timer and leaves the label
     * visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls background unchanged; themeColor goes to
     * applyTheme, where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(themeColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
     * screen's resultCode is not used; the permission is checked again, and if granted, the stored
     * request goes on to the storage-permission step, otherwise it is dropped. The base class is
     * called for every code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop need a connected service;
     * prev and next fall back to moving the local playlist; shuffle and repeat toggle the stored
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist, with player type 0. Before the service connects, a tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String label = getString(R.string.Audio555015_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555015");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise they only move the activity playlist's current index and redraw the
                // list, so the next play starts from there.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist this advance came from the user, not from a track
                    // ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles against the stored mode, not the playlist field, so the button and the
                // options menu stay in agreement.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode nextMode = getRepeatMode();

                switch (nextMode) {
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
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. A disabled or failed action breaks out of the switch and still
     * returns true at the end; only unknown groups and an item id of -1 reach the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
            // then starts the fetch that pendingItem names.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {
                case 1:
                    // Write-settings is checked first. If it is missing, the request is parked and
                    // the settings screen flow resumes it through onActivityResult; otherwise it
                    // moves on to the storage check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // Uses describeItem, falling back to the listening_to string with
                                // a TrackLabels label when the item has neither title nor URI.
                                String description = describeItem(selectedItem);
                                String subject = description.length() != 0
                                    ? description
                                    : getString(R.string.listening_to, TrackLabels.getLabel(this, savedIndex));

                                // A plain-text SEND Intent lets the user choose the app that
                                // receives the text.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download and play builds a PendingIntent that starts AudioService's PLAY action
                // for this track, carrying the playlist id, the manager prefix, the title and a
                // second PendingIntent that reloads the saved playlist. The cache service fires it
                // after the download. Without a bound cache service, the same request goes out as
                // a DOWNLOAD Intent with AUTOPLAY true.
                case 11:
                {
                    boolean playingPlaylist = false;
                    AudioItem selectedItem;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                    } else {
                        selectedItem = null;
                    }

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // With flags 0, getService returns an existing matching PendingIntent
                        // unchanged, extras included, so a reused code could hand back an earlier
                        // track's request.
                        int playIntentRequest = RequestCodes.next();
                        Playlist activePlaylist = playlist;
                        String titleParam = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                        if (activePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", activePlaylist.id);
                        }

                        // The manager prefix and load PendingIntent let the service recover this
                        // playlist when it has to play without the activity.
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555015_PlaylistManager.getPrefsName());

                        if (titleParam != null && !titleParam.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", titleParam);
                        }

                        Intent loadPlaylistIntent = Audio555015_PlaylistManager.createLoadIntent(this, "Audio555015_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent autoPlay = PendingIntent.getService(this, playIntentRequest, playIntent, 0);
                        if (autoPlay != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }

                            playingPlaylist = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Only a started download logs the Play event; an unsuitable item or a null
                    // PendingIntent returns true without it.
                    if (!playingPlaylist) {
                        return true;
                    }

                    String eventName = getEventName();
                    String label = getString(R.string.Audio555015_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555015");
                    return true;
                }
                // Play and play-from-here both go through playTrack here.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);

                    String eventName = getEventName();
                    String label = getString(R.string.Audio555015_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555015");
                    return true;
                }
                // Download without playback, restricted to the same cacheable, non-live items as
                // the menu.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Delete works on any item with a URI here, unlike the download actions, which
                // check cacheability.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Stop applies only when the row is the current track of the playlist the service
                // is playing; otherwise it breaks out and still returns true.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Pause has the same guard as stop.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // For the track the service is on, rewind seeks to 0 and resets the stored cache
                // progress; for any other row only the stored progress is reset, which needs the
                // cache service. The list is redrawn when either happened, and nothing changes
                // without a service and playlist.
                case 18:
                {
                    boolean handled = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }

                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service; there is no Intent fallback as download
                // and delete have.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores saved state, then obtains the playlist in one of three ways: an
     * async load for expandable playlists, an immediate build from resources, or waiting for a
     * load already in progress. The service binding and receivers come later, in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555015_activity_title);

        // The controls panel is a ViewStub inflated from music_controls. setInflatedId(-1), which
        // is View.NO_ID, leaves the inflated root with its own id from the layout.
        ViewStub panelStub = (ViewStub)findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelStub.setLayoutResource(R.layout.music_controls);
            panelStub.setInflatedId(-1);
            View controlsView = panelStub.inflate();
            if (controlsView == null) {
                panelStub.setVisibility(View.GONE);
            }
        }

        // The player buttons are cached or looked up and all report to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        listView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list itself,
        // so it can skip a full layout pass.
        listView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state, the failed URL, the status text, the spinner
            // and refresh flags, and the pending set-sound request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            // If track info was being fetched
            if ((pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                // A restored pendingItem makes the playlist load use a zero age limit below.
                getTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once; setTrackTitle stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no request was pending when the state was saved.
            pendingType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read on every creation, including recreation from saved
            // state.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh refreshPending flag means only an explicit autoPlayTrack starts playback on
        // connect.
        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded asynchronously
        // and a fixed one is built now from the four resource arrays and shown. While a load is
        // running, only the expandable flag (on a fresh start) and the spinner are set up, and the
        // outcome arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio555015_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555015_track_types, R.array.Audio555015_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is used when a track-info fetch
                // or dialog is being restored.
                loadPlaylist(getTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555015" + "/playlist_997895_712412_555015";
                // fromResources returns the expander that is used from here on, so its result is
                // assigned back before the remaining fields are set.
                expander = expander.fromResources(this, R.array.Audio555015_track_files, R.array.Audio555015_track_titles, R.array.Audio555015_track_descriptions, R.array.Audio555015_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555015_track_types, R.array.Audio555015_track_files);
                needRefresh = playlistExpandable;
            }

            // Reflects an expansion already running, for example one started before a rotation.
            if (Audio555015_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow the volume controls to adjust the music volume even if the player is not running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current rotation; it is -1 when no display is available.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme for the toolbar-derived accent, since no theme color is known yet.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown
     * while its data is fetched. onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancelling clears the flag, so onPrepareDialog
                            // and onSaveInstanceState stop treating the dialog as open.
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
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog so it is rebuilt next time; with no task running,
                // the cancel changes nothing else.
                case 3:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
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

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only when needRefresh is set, and a spinner request made before the menu existed is applied
     * now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through its own createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running metadata fetch with cancel(true), which may interrupt its worker thread,
     * and drops the pending item and service reference before the base teardown.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Handled items return true. Items that leave handled false, including the shuffle choices,
     * also go to the base class, and its answer decides the return value.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The list position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String label = getString(R.string.Audio555015_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555015");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // Prefers the service's now-playing text when it has a track, skipping empty text and
            // the no_track placeholder, and appends the URI for remote items. Without a track, it
            // describes the activity playlist's current item. If both give nothing, it falls back
            // to the listening_to string with a label.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    String description = describeItem(selectedItem);
                    listeningTo = description;
                }

                String subject = listeningTo.length() != 0
                    ? listeningTo
                    : getString(R.string.listening_to, TrackLabels.getLabel(this, savedIndex));

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", subject);

                startActivity(intent);

                handled = true;
                break;
            // The shuffle choices change the mode without a toast and leave handled false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices require a playlist; without one the item goes to the base class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Saves the scroll position every time the screen leaves the foreground, so refreshList can
     * restore it.
     */
    @Override protected void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * For id 2 it fills the track-info sections from the stored fields. For id 3 it starts the
     * fetch for pendingItem: a local metadata task for files and assets, or StreamInfoTask for
     * live streams. Every result ends by removing dialog 3 and showing dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of artist, album, year, stream info and description shows its heading,
                // divider and text only when the value is non-empty, and all three are hidden
                // otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The stream section has content only after fillTrackInfo received real
                    // metadata; file and asset results set it empty, which hides it.
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);

                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout. Before layout the
                                // content has no height, and ScrollView clamps any offset to 0.
                                // The offset is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local so the callbacks keep it after pendingItem
                // is cleared.
                final AudioItem itemToGet = pendingItem;
                if (itemToGet != null) {
                    if (!itemToGet.type.isLiveStream()) {
                        pendingItem = itemToGet;
                        final MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public final void onMetadata(final TrackMetadata metadata) {
                                // Null metadata leaves every fetched value null.
                                final String title = metadata != null ? metadata.title : null;
                                // The values are copied before posting, so the runnable does not
                                // depend on the metadata object later.
                                final String album = metadata != null ? metadata.album : null;
                                final String artist = metadata != null ? metadata.artist : null;
                                final String year = metadata != null ? metadata.year : null;
                                // Cleared before posting, so an instance save in the meantime does
                                // not record a fetch as still running.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty or null fetched title falls back to the
                                            // item's title; the description is the item's own.
                                            // Album, artist and year are stored as returned, and
                                            // an empty value hides that section.
                                            trackTitle = title != null && title.length() > 0 ? title : itemToGet.title;
                                            // Empty or null values hide their section in the
                                            // dialog.
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = itemToGet.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened from the app's assets under the playlist folder, or
                        // under the fixed default folder when there is no playlist; an empty
                        // folder leaves the bare URI. Example: folder F and URI a.mp3 open
                        // F/a.mp3.
                        if (itemToGet.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            String asset = null;
                            try {
                                asset = itemToGet.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Audio555015/playlist_997895_712412_555015";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    asset = assetFolder + "/" + asset;
                                }

                                // openFd throws an IOException for a missing asset or one stored
                                // compressed; the catch then shows the dialog with the item's own
                                // title and description only.
                                assetInfoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(itemToGet, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items other than assets are read by RemoteTrackInfoTask from their
                            // URI.
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[] {itemToGet.uri});
                        }
                    } else {
                        // A URL that failed last time skips the network and opens the dialog with
                        // empty metadata. Otherwise StreamInfoTask fetches it, and onResult opens
                        // the dialog through showTrackInfo.
                        String url = itemToGet.uri;
                        if (isNewUrl(url)) {
                            pendingItem = itemToGet;
                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(final StreamMetadata metadata) {
                                    showTrackInfo(itemToGet, metadata);
                                }

                                @Override
                                public final void onError(final String url, final int code) {
                                    // Records the failed URL, so the next request for it takes the
                                    // no-network branch.
                                    lastInvalidUrl = itemToGet.uri;
                                }
                            };

                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[] {itemToGet.uri});
                        } else {
                            showTrackInfo(itemToGet, StreamMetadata.empty());
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch: the progress dialog is removed on
                    // the main thread and the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, since they can change through the buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int modeResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(modeResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the type codes from setSoundWithPermission. A grant sets that sound
     * for the stored index, and a denial or empty result sets nothing. The pending pair is cleared
     * for every request code, including those passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning from the stopped state re-syncs with the manager's
     * stored status: EXPANDED re-expands, SAVED reloads with a one-day age limit, and any other
     * status does nothing here.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio555015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch is in progress, so its presence in onCreate means a
     * fetch has to be resumed. The scroll offset is read from the live dialog while it shows;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        final View trackInfoView = this.trackInfoView;
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRingtoneType", pendingType);
        savedInstanceState.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done. The
     * audio bind uses a START Intent with player type 0, and the cache bind is made in the same
     * block, so both are requested together. onStop undoes each step and nulls the receivers, so
     * every start and stop pair registers once.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent attachIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            attachIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(attachIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player service broadcasts
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver reacts to them only while the service plays this playlist.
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

        // Attach to the SetRingtoneService
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Attach to PlaylistManager
        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before the connection arrives; with no service yet it shows the disabled
        // no_track state, which the connection callback then replaces.
        updateNowPlaying();
    }

    /**
     * Looks the seek bar up on every call, since onStop nulls it. When the service plays this
     * playlist and has a track, it sets the maximum to the duration, fills the title if none is
     * shown, writes position and total through TimeFormatter (-1 becomes 0:00), and starts the
     * progress loop while playing. Otherwise it disables the bar, zeroes the times, shows
     * no_track, stops blinking and redraws the list.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the current title if none is displayed yet
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Only replaces an absent or placeholder title, so an error text set by a
                        // broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String curTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int totalTime = audioService.getDuration();
                    String totalDisplay = "0:00";
                    if (totalTime != -1) {
                        totalDisplay = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalDisplay);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Re-checks isPlayingPlaylist when the user drags, since the service may have
                // switched playlists after the listener was set. The time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The play and pause buttons follow the service's actual playing flag.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist unless a save is already running, cancels the cache task, unbinds both
     * services, unregisters the receivers, and drops the view references that updateNowPlaying and
     * setTrackTitle look up again.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio555015_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach from service
        boolean cachePending = bindPending;
        // bindPending is copied before it is cleared because the cache bind was made together with
        // the audio bind in onStart, so a cache connection that never arrived is still unbound
        // through the copy.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cachePending) {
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

        // Nulled so the next start looks these views up again.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshSpinner();
    }

    /**
     * The playlist passes through the manager's static slot, and the Intent carries only the file
     * name; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.action.SAVE", null, this, Audio555015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555015_playlist.json");
        Audio555015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override protected void onUserLeaveHint() {

    }

    /**
     * With the refresh item available, its view is replaced by the progress layout and the
     * deferred flag cleared; otherwise the request is remembered in progressActive for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the item's normal view and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressActive = false;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * what the service is playing. It returns Boolean true when anything changed, so onPostExecute
     * redraws the list. It dereferences the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555015 activity;

        @Override protected final Object doInBackground(Object[] objArr) {
            boolean needRefresh = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // File checks run only when NetworkState.isAvailable() is true; when it is false,
                // each existence test below yields false.
                boolean isForeground = NetworkState.isAvailable();
                // Queued downloads are started only when NetworkState.isDownloadAllowed() is true.
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The comparison target is the service's current item only when it plays this
                    // playlist; otherwise it is AudioItem.empty().
                    AudioItem audioItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean itemMatch = AudioItem.areSame(item, audioItem);

                            if (activity.cacheService.hasEntry(str)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(str);
                                // An entry flagged as downloaded whose file cannot be confirmed
                                // loses the flag and triggers a redraw.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (isForeground && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(str, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (isForeground && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }

                                    if (exists) {
                                        activity.cacheService.setDownloaded(str, true);
                                    } else {
                                        activity.cacheService.updateStatus(str, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued, cacheable, non-live item starts downloading; PLAYING
                                // or STREAMING entries that are not the service's current item
                                // become STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!onPlaylist || !itemMatch) {
                                        activity.cacheService.updateStatus(str, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED when paused, which redraws the list on every pass where the
                            // service plays this playlist.
                            if (onPlaylist && itemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.updateStatus(str, state);
                                    needRefresh = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                        activity.cacheService.updateStatus(str, state);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only files are reconciled; continue skips the redraw flag
                    // for entries that needed no change.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            if (activity.cacheService.hasEntry(str)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(str);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    if (isForeground && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(str, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (isForeground && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }

                                    if (exists) {
                                        activity.cacheService.setDownloaded(str, true);
                                    } else {
                                        activity.cacheService.updateStatus(str, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override protected final void onCancelled() {

        }

        /**
         * Runs on the main thread and redraws the list only for a changed, uncancelled pass while
         * the list exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                    int playerTypeValue = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant for valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the new title, the pause button and a zero position
                        // before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows play and starts blinking the time; the position stays as it
                        // was.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // Stopped zeroes the bar and time and blanks the title unless it already
                        // shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so per-row state follows the player.
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label directly instead of waiting for the
                    // polling loop.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While stopped with a real title shown, incoming
                    // text is replaced by an empty string, matching the Stopped branch that blanks
                    // the title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches both ringtone result actions but acts on neither.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
     * copy, a failed load triggers expansion, and errors only stop the spinner for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or one that
                // isSameAs the old copy, so the new copy replaces it in the service below.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSameAs(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist takes the stored modes, so preferences win over whatever was
                // saved in the file.
                Playlist loadedPlaylist = Audio555015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved back at once so the file records the modes and state just applied.
                    savePlaylist();

                    if (playingPlaylist) {
                        // audioService is non-null here because playingPlaylist is set only when
                        // it is.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlaying();
                    // Same blink start as on connect, for a service paused on the new playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one past its age limit, falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without the save, since expansion was asked to
                // save itself, and the spinner stops whether or not a playlist arrived.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSameAs(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio555015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.Audio555015.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // stopping the spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
}
