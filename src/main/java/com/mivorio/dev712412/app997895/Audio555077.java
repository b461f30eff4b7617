/*
 * Runs an audio playlist screen: a track list, a transport bar with seek bar and times, and the
 * controls that drive an AudioService for playback and an AudioCacheService for downloads. Both
 * services are bound in onStart and unbound in onStop, and their results reach the screen through
 * ServiceConnection callbacks and local broadcasts. The playlist is either built directly from
 * resource arrays or, when expandable, loaded and expanded by Audio555077_PlaylistManager, whose
 * results arrive at PlaylistManagerReceiver. Shuffle and repeat modes live in a SharedPreferences
 * file and are pushed to both the screen's playlist and the service's playlist. Per-track context
 * menus lead to playback, download, share, track-info dialogs and the permission flow for setting
 * ringtones, notification sounds and alarm sounds.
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
 * Activity that is also the click listener for the transport buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistView. Row taps therefore land
 * in onItemClick and long presses in onCreateItemContextMenu, while the matching selections come
 * back through onContextItemSelected.
 */
public class Audio555077 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean useDefaults = true;
    /**
     * Static, so every instance of this activity shares the one gate consulted by
     * isAdEnabled.
     */
    private static MivorioActivity.AdGate configGate = new MivorioActivity.AdGate();

    /*******************************************************************************
     Variables
     *******************************************************************************/

    private static final String STR_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * This key and STR_PLAYLIST_MODE above name the repeat and shuffle entries in the getPrefs
     * file. The stored values are enum constant names that getRepeatMode and getShuffleMode parse
     * back with valueOf, so renaming a constant makes valueOf throw on values saved earlier.
     */
    private static final String STR_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The keys from here to STR_STATUS_TEXT are the Bundle entries written in onSaveInstanceState
     * and read back in onCreate. Both sides must use the same constants, or the track-info dialog,
     * the refresh spinner and the title text lose their state when the activity is recreated.
     */
    private static final String STR_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STR_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STR_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STR_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STR_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STR_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STR_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STR_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STR_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STR_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STR_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STR_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STR_STATUS_TEXT = "StatusText";

    /**
     * Bundle key for lastBadHtml, the stream location whose metadata fetch last reported an error.
     * It is kept so that isNewHtml still skips that location after the activity is recreated.
     */
    private static final String STR_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Intent extra that names a playlist index to play once the player service connects or
     * refreshPlaylistView runs with a bound service. onCreate reads it with a default of -1, which
     * means no autoplay.
     */
    private static final String STR_ARG_AUTOPLAY_TRACK = "AutoPlayTrack";

    private static final String STR_FROM_NOTIFICATION = "fromNotification";

    /**
     * Used as the SharedPreferences file name in getPrefs. Every instance of this screen therefore
     * reads and writes the same shuffle and repeat settings.
     */
    private static final String PLAYLIST_ID = "com.mivorio.dev712412.app997895.AudioActivity";
    /**
     * File name that Audio555077_PlaylistManager uses for load, save and expand requests. The two
     * cache names below are given to the cache service when it connects: the data file is merged
     * in and audioFilename becomes its current file.
     */
    private static final String playlistFilename = "Audio555077_playlist.json";
    private static final String cacheFilename = "Audio555077_cache.dat";
    private static final String audioFilename = "audio_cache.dat";

    /**
     * Last background colour that applyColors put on the music_controls bar. A white argument
     * leaves it unchanged.
     */
    private int barColor;
    /**
     * Tint for enabled controls. applyThemeColors overwrites it from its argument or from the
     * toolbar theme, and then derives inactiveColor from it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The list that this screen shows and edits. When the player service connects holding a
     * non-empty copy of the same list, this field is pointed at the service's own Playlist object,
     * so index and mode changes made here are seen by the service directly.
     */
    private Playlist playlist;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. The bind result arrives
     * asynchronously after onStart, which is why almost every method checks this field for null
     * first.
     */
    private AudioService playerService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress is set before bindService
     * so that onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Set once cacheConnection connects. Until then, downloads and deletes are sent as
     * start-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass that reconciles cache entries with files on disk and with the player state.
     * onStop cancels it and clears the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * These switches decide which context-menu entries are added and which selections are acted
     * on. All of them start true, and nothing in this class clears them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Visibility phase for the blinking current-time text. It is flipped on each titleBlinker
     * tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Main-thread handler. It posts dialog removal and the track-info dialog from the fetch
     * callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Ringtone request waiting for a permission answer. pendingPermissionType holds 1 for
     * ringtone, 2 for notification or 3 for alarm, and pendingPermissionTrack holds the track
     * index; -1 in both means nothing is pending. Both are saved in the Bundle, so the request
     * survives a trip to the system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo fields below, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so preparing dialog 3 after recreation starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for dialog 3. It is cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last stream whose metadata fetch called onError. isNewHtml compares against
     * it to decide whether a new fetch is worth starting.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must go through Audio555077_PlaylistManager instead of a
     * direct build. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean needsReload;
    private boolean retainingInstance;

    /**
     * Refresh menu item captured in onCreateOptionsMenu. It is null until the menu is built and
     * also when refresh is not offered, which is why startRefreshAction sometimes can only record
     * a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu item existed. needRefresh, on the next
     * line, decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshActionPending;
    private boolean needRefresh;

    /**
     * True while dialog 2 is on screen. Its OK and cancel handlers clear it, and it is saved so
     * that onCreate can choose the playlist's maximum age after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Index given to TrackLabels when the share text cannot be built from a track. Nothing in this
     * class changes it from -1.
     */
    int selectedIndex = -1;

    private PendingWork pendingCacheTask;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast. Consecutive shuffle and repeat messages update this one
     * toast's text instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Copy of the text last written to the title view by setTrackTitle. It is saved in the Bundle
     * and compared against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Blinks the current-time text while playback is paused: each run toggles its visibility using
     * titleBlinkOn. showTitleFlash stops the timer and forces the text back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Walks every playlist entry off the main thread. It corrects download flags against the files
     * that exist, starts downloads that were waiting, and sets each entry's status from what the
     * player is doing. doInBackground returns whether anything changed, so that onPostExecute
     * redraws the list only in that case.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Screen that the background pass reads. It must be set before execute, because every
         * access in doInBackground and onPostExecute dereferences it.
         */
        Audio555077 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Records whether any cache entry was modified. It becomes the result that decides the
            // list refresh.
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {

                // onWifi gates the on-disk file checks below: when it is false, every
                // downloadExists test is false, so downloaded entries are marked as not
                // downloaded. onNetwork gates starting queued downloads.
                boolean onWifi = NetworkState.isAvailable();
                boolean onNetwork = NetworkState.isDownloadAllowed();
                // With a bound player, the pass also marks the entry the service is on. The else
                // branch further down does only the file reconciliation.
                if (activity.playerService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.empty(), so
                    // no entry here counts as the current track.
                    boolean samePlaylist = activity.playlist.isSameAs(this.activity.playerService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            this.activity.playerService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            boolean sameTrack = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.hasEntry(location)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(location);

                                // A downloaded entry whose file name is null or empty, or whose
                                // file is not found under getCachePath, is flipped back to not
                                // downloaded and counts as a change.
                                if (item.downloaded) {
                                    boolean downloadExists = onWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(item.fileName)).exists();
                                    if (!downloadExists) {
                                        this.activity.cacheService.setDownloaded(location, false);
                                        changed = true;
                                    }
                                } else {
                                    // The reverse case: the state says DOWNLOADED but the flag
                                    // does not. If the file exists the flag is set, otherwise the
                                    // state is reset to NONE; either way the row counts as
                                    // changed.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadExists = onWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(item.fileName)).exists();
                                        if (downloadExists) {
                                            this.activity.cacheService.setDownloaded(location, true);
                                        } else {
                                            this.activity.cacheService.updateStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the track is cacheable and not a live stream. An
                                // entry still marked PLAYING or STREAMING that is not the
                                // service's current track on this playlist is set to STOPPED.
                                CacheItem.CacheState s = item.state;
                                if (onNetwork && s == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        this.activity.cacheService.updateStatus(location, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the service's current track, the status follows the service:
                            // STREAMING or PLAYING while playing and PAUSED when paused. This runs
                            // whether or not the entry had a cache record.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.updateStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.updateStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.updateStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-file reconciliation runs. No
                    // downloads are started and no play states are touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            if (activity.cacheService.hasEntry(location)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(location);

                                if (item.downloaded) {
                                    boolean downloadExists = onWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(item.fileName)).exists();
                                    if (!downloadExists) {
                                        this.activity.cacheService.setDownloaded(location, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadExists = onWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(item.fileName)).exists();
                                        if (downloadExists) {
                                            this.activity.cacheService.setDownloaded(location, true);
                                        } else {
                                            this.activity.cacheService.updateStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground. A cancelled pass or an unchanged
            // result leaves the adapter alone, so notifyDataSetChanged follows only real edits.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and the current-time text, then reposts itself
     * every 1000 ms while the service reports playing. The loop ends on the first run that finds
     * the service or seekBar null, or finds playback stopped. onStop clears seekBar, so it ends
     * the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (playerService == null) return;

            if (seekBar == null) return;

            int currentTime = playerService.getCurrentPosition();
            // A position of -1 is shown as the text 0:00.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }

            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /*******************************************************************************
     MivorioActivity implementation
     *******************************************************************************/

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared static configGate with this activity and the key "none"; the gate holds
        // the decision logic.
        return configGate.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555077_activity_title);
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the content ad into contentAdLayout again after the base reload, using the same
        // call as the end of onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        // 0xFFFFFFFF (opaque white) means that no colour was given, both here and in
        // applyThemeColors. A white background leaves the bar unchanged, and a white control
        // colour makes applyThemeColors take the toolbar theme colour instead.
        if (backgroundColor != 0xFFFFFFFF) {
            barColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /*******************************************************************************
     PlaylistAdapter.ItemClickListener implementation
     *******************************************************************************/

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are dropped before playTrack, which would otherwise set them as the
        // playlist's current index.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Analytics.trackEvent("Audio", "Play", "Audio555077");
    }

    /*******************************************************************************
     PlaylistAdapter.ContextMenuListener implementation
     *******************************************************************************/

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes the action, and its item id carries the track index.
        // onContextItemSelected switches on the group: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 info, 11, 12, 13 and 19 cache actions, and 14 to 18 playback. The two methods
        // must change together.
        if(playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasTelephony reports a phone radio, or when there is no
        // TelephonyManager at all.
        if(ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Download, cancel and delete entries appear only for cacheable tracks that are not live
        // streams. onContextItemSelected repeats this check for groups 11 and 12.
        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        menu.add(15, index, 0, R.string.audio_context_menu_play_from_here);
        // Pause and stop are offered only for the row the service is on within this same playlist.
        // Rewind, added next, is always offered.
        if(playerService != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    }

    /*******************************************************************************
     View.OnClickListener implementation
     *******************************************************************************/

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and resets its retry count. It then sends the
        // play action for the playlist's current index, or 0 when there is no playlist, with
        // player type 0.
        if(id == R.id.play) {
            if(playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent playTrackIntent = new Intent(playerService.getPlayAction(),
                        null,
                        Audio555077.this,
                        playerService.getClass());
                playTrackIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playTrackIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(playTrackIntent);

                Analytics.trackEvent("Audio", "Play", "Audio555077");
            }
        } else if(id == R.id.pause) {
            if(playerService != null) {
                Intent pauseIntent = new Intent(playerService.getPauseAction(),
                        null,
                        Audio555077.this,
                        playerService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if(playerService != null) {
                Intent stopIntent = new Intent(playerService.getStopAction(),
                        null,
                        Audio555077.this,
                        playerService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                // If playing this playlist, update the track in the player service.
                Intent previousIntent = new Intent(playerService.getPreviousAction(),
                        null,
                        Audio555077.this,
                        playerService.getClass());
                startService(previousIntent);
            } else {
                // If not playing this playlist, just update the current position in the playlist,
                // which will later be used to update the player service.
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio555077.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                // If playing this playlist, update the track in the player service.
                Intent nextIntent = new Intent(playerService.getNextAction(),
                        null,
                        Audio555077.this,
                        playerService.getClass());
                startService(nextIntent);
            } else {
                // If not playing this playlist, just update the current position in the playlist,
                // which will later be used to update the player service.
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio555077.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes: SEQUENTIAL switches to SHUFFLE, and any other
            // mode switches to SEQUENTIAL. A toast names the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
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

    /*******************************************************************************
     Activity overrides
     *******************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores dialog, refresh and permission state from the Bundle, and
        // then obtains the playlist. An expandable playlist is requested from
        // Audio555077_PlaylistManager and arrives later by broadcast; a plain one is built here
        // from resource arrays. The services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555077_activity_title);

        // Inflates the music_controls layout into the stub. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility on every state change.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. trackList is used without a null check here and
        // in playTrack, onClick, the receivers and refreshPlaybackUi.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A saved pendingTrackItem means a track-info fetch was under way. It also counts as
        // restoring track info, which makes the playlist load below pass 0 as its maximum age.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STR_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STR_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STR_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STR_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STR_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STR_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STR_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STR_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STR_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STR_TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is shown at once, before any service state is known.
            // refreshPlaybackUi may replace it later.
            statusText = savedInstanceState.getString(STR_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshActionPending = savedInstanceState.getBoolean(STR_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STR_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STR_PLAYLIST_IS_EXPANDABLE);
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is used either when the player service connects or when
            // refreshPlaylistView runs with a bound service, whichever comes first. Both reset it
            // to -1.
            autoPlayTrack = intent.getIntExtra(STR_ARG_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(STR_FROM_NOTIFICATION, false);
        }

        needsReload = false;

        // While the playlist manager is already loading, no new load is started; that job's
        // PLAYLIST_LOADED broadcast will deliver the list. In that case only a fresh start
        // recomputes playlistExpandable, because a restored value came from the Bundle.
        boolean isLoading = Audio555077_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555077_track_types,
                    R.array.Audio555077_track_files);

            // An expandable playlist goes through the manager with a maximum age of 86400000, or 0
            // when track info is shown or being restored. The outcome arrives as PLAYLIST_LOADED,
            // or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
            if(playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays.
                // Shuffle and repeat come from the saved preferences, and the list is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555077/playlist_997895_712412_555077";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio555077_track_files,
                        R.array.Audio555077_track_titles,
                        R.array.Audio555077_track_descriptions,
                        R.array.Audio555077_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555077_track_types,
                        R.array.Audio555077_track_files);
                needRefresh = playlistExpandable;
            }

            // If an expansion is already running, the refresh spinner is started, or marked as
            // pending until the menu exists.
            if(Audio555077_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // White means that no control colour was given, so applyThemeColors resolves one from the
        // toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the ringtone type (1, 2 or 3) that setRingtoneWithPermission passed
        // in, and it is mapped here to the RingtoneManager type. A denied or empty result does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes handed to super, so one
        // answer never triggers a second ringtone change.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // Its result code is ignored: canWriteSettings is checked again, and if writing is now
        // allowed, the stored request continues into the storage-permission step.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // No write permission; drop the pending request.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track-info dialog. Each section (artist, album, year, stream info and
        // description) shows its heading, divider and text only when the text is non-empty, and
        // hides all three otherwise. This runs every time the dialog is shown, so it always
        // reflects the latest trackInfo fields.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after layout.
                        // trackInfoScrollY is 0 for a new dialog and holds the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the fetch for
            // pendingTrackItem. Every successful path ends in showTrackInfo, which closes this
            // dialog and opens dialog 2. With no pending item, the dialog is removed on a later
            // main-loop turn.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream fetches stream metadata unless isNewHtml reports that this
                // location already failed. A location that failed goes straight to the dialog with
                // empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener completed = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                StreamMetadata metadata = StreamMetadata.empty();
                                // A null or unexpected result falls back to empty metadata, so
                                // showTrackInfo still opens the dialog.
                                if (result instanceof StreamMetadata) {
                                    metadata = (StreamMetadata) result;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the location makes later info requests for this stream
                                // skip the fetch and open the dialog with empty metadata.
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(completed);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                MetadataCallback completed = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata result) {
                        // Non-live tracks pass null; showTrackInfo treats null like empty
                        // metadata.
                        showTrackInfo(item, null);
                    }
                };

                // Asset tracks are read through an AssetFileDescriptor. Other tracks that are not
                // live streams are fetched by RemoteTrackInfoTask from their location.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(completed);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        // Asset paths are prefixed with the playlist folder when it is set. For
                        // example, folder "music" and location "a.mp3" open "music/a.mp3". While
                        // the playlist is still loading, the folder is the playlist's name.
                        String folder = playlist != null ? playlist.folder : "Audio555077/playlist_997895_712412_555077";
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(completed);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once. The system then keeps it, calls onPrepareDialog on every
        // showDialog, and discards it only on removeDialog. Both the OK button and cancel on
        // dialog 2 clear showingTrackInfo.
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending track, so
                // onSaveInstanceState will not save it for a restart.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify share menu item.
        if(shareMenuAllowed) {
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

        // Modify refresh menu item based on playlist.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshActionPending) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // The share text prefers the service's now-playing text, skipping the placeholder
            // no_track string, plus the location for remote tracks. Without a service track it
            // describes this playlist's current item. If both give nothing, it falls back to the
            // TrackLabels label.
            case R.id.share:
                String shareText = "";
                if(playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                if(playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(),
                            null,
                            Audio555077.this,
                            playerService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio555077.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            // The shuffle entries and the repeat entries with no playlist leave handled false, so
            // super.onOptionsItemSelected also receives them and its answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Refresh first stores the scroll position and playback state, then rebuilds the
            // playlist through the manager with the spinner showing.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio555077");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. -1 marks an item that did
        // not come from there, and it goes to super.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // Each ringtone group first needs the system write-settings permission. Without it,
            // the user is sent to settings, and the choice resumes in onActivityResult under code
            // 50.
            case 1:
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds the text from the long-pressed row's item. A missing playlist or item
            // becomes an error toast instead.
            case 4:
                if(shareAllowed) {
                    Intent sharingIntent = null;
                    int messageId = 0;

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    if(sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    } else {
                        Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            // The track is remembered and the progress dialog shown; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play builds a PendingIntent that starts AudioService
                        // playing this index of this playlist. It carries the playlist id, the
                        // manager's action prefix and the title, plus a second PendingIntent for
                        // the manager's load intent. Each PendingIntent takes its own
                        // RequestCodes.next() value.
                        int requestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555077_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }

                        Intent prepareIntent = Audio555077_PlaylistManager.buildLoadIntent(this, playlistFilename);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), prepareIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, the download starts directly with the
                        // autoplay intent. Otherwise the same request goes out as a DOWNLOAD
                        // start-service intent carrying it.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        Analytics.trackEvent("Audio", "Play", "Audio555077");
                        return true;
                    }
                }
                break;
            // Plain download: same eligibility check as group 11, but no autoplay intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the selection falls
            // through to the final return true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Play and play-from-here both select the index and play it.
            case 14:
            case 15:
                playTrack(index);

                Analytics.trackEvent("Audio", "Play", "Audio555077");
                return true;
            // Pause and stop act only when this row is the service's current track on this
            // playlist. Retries and autostart are reset first.
            case 16:
                if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.retryCount = 0;
                    playerService.setAutoStart(false);
                    Intent pauseIntent = new Intent(playerService.getPauseAction(),
                            null,
                            Audio555077.this,
                            playerService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.retryCount = 0;
                    playerService.setAutoStart(false);
                    Intent stopIntent = new Intent(playerService.getStopAction(),
                            null,
                            Audio555077.this,
                            playerService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewind seeks the service to 0 when this row is its current track. The stored cache
            // progress for the row is reset whenever the cache service is bound, and the list is
            // redrawn to show it.
            case 18:
                if (playerService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.retryCount = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete removes the cached file directly when the cache service is bound, and
            // otherwise through a DELETE start-service intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // A group that reaches this point without acting still reports the item as handled.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when there is neither a binding in progress nor a
        // connection. The player bind intent carries the START action and player type 0.
        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent bindIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

            bindService(bindIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts (state, now-playing text, position, track change and error) are
        // registered once here and unregistered in onStop.
        if(serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results go to PlaylistManagerReceiver, which adopts loaded or expanded
        // lists and stops the refresh spinner.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the disabled no-track state; onServiceConnected
        // calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if(playlistExpandable && !Audio555077_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // bindingInProgress is read before the flags are cleared, so the cache connection is also
        // unbound when its callback has not arrived yet.
        boolean wasBinding = bindingInProgress;
        if(serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if(cacheBound || wasBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view and seek bar ends the progressRunnable loop. It also
        // makes the next refreshPlaybackUi look both up again and rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        showTitleFlash();
        stopRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, the player state and the current index through
        // savePlaybackState.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is written, and onCreate restores 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(STR_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STR_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STR_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STR_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STR_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STR_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STR_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STR_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STR_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STR_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STR_START_PROGRESS_WHEN_ACTION_READY, refreshActionPending);
        outState.putBoolean(STR_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STR_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STR_STATUS_TEXT, statusText);
        outState.putInt("PendingRingtoneType", pendingPermissionType);
        outState.putInt("PendingRingtoneTrack", pendingPermissionTrack);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides what happens:
        // EXPANDED triggers a fresh expansion, SAVED reloads the file with the 86400000 age limit,
        // and any other status does nothing.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio555077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so that its callbacks do not open dialogs for a
        // destroyed screen.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true when the system retains state across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;

        // On each menu display, the submenu entries matching the shuffle and repeat modes from
        // preferences are checked. An unexpected repeat mode checks the off entry.
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if(subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if(subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*******************************************************************************
     Service connections and receivers
     *******************************************************************************/

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder holds a reference to the service. If get() returns null, playerService
            // stays null and the playlist hand-over below is skipped.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that is already paused on this playlist starts the time blink at once.
            if((playerService != null) && isPlayingThisPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service already holds a non-empty copy of this playlist, the screen adopts
            // the service's object so both share one current index. If the service's list is null
            // or empty, this one is handed to it. A different non-empty list is left alone.
            if(playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        playerService.retryCount = 0;
                        playerService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio555077.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoStart(false);
                }
                // A pending autoplay index wins over needsReload, and each is used once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                } else if(needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // On connect, the cache service is pointed at this screen's audio cache file and
            // merges the entries from the cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(audioFilename);
            cacheService.mergeCacheFile(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // On disconnect, the screen clears the bound flag and drops any pending cache work.
            pendingCacheTask = null;
        }
    };

    /**
     * Handles player broadcasts only while the service is on this playlist. Broadcasts about
     * another list are ignored, so they do not change this screen's bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(event)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState constant name; Enum.valueOf throws on a null
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch(state) {
                    // Preparing shows the pause button, resets the seek bar and time, and takes
                    // the title from the service.
                    case Preparing:
                        if(playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleFlash();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar again when needed, because onStop clears it.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleFlash();
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleFlash();
                        break;
                    // Paused shows the play button and starts the time blink; every other state
                    // stops the blink through showTitleFlash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(event)) {
                // Position updates are shown only while a seek bar is cached.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title is not already no_track, which matches the Stopped case
                // above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if(playerService != null) {
                        if (playerService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if(!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(event)
                    && "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(event)) {
                // An error message, when present, replaces the title text.
                String error = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
     * list and is synced to the service; a failed load falls back to expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis is true when the service has no playlist or the same one. It stays
                // false when no service is bound.
                boolean playingThis = false;
                if (playerService != null) {
                    Playlist serviceList = playerService.getPlaylist();
                    if (serviceList != null && !serviceList.isSameAs(playlist)) {
                        playingThis = false;
                    } else {
                        playingThis = true;
                    }
                }
                // The loaded list takes the shuffle and repeat modes from preferences, is synced
                // to the service, shown, and saved back through the manager.
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playerShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio555077_PlaylistManager.getLoadedPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = playerShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // playerService is non-null here, because playingThis can be true only when it
                    // was bound.
                    if(playingThis) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if((playerService != null) && isPlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, one is built again from the resources.
                expandPlaylist();
            } else if("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded results follow the same steps without saving here, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops whether or not a list arrived.
                boolean playingThis = false;
                if(playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if(servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        playingThis = false;
                    } else {
                       playingThis = true;
                    }
                }
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playerShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio555077_PlaylistManager.getLoadedPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = playerShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playingThis) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }

                stopRefreshAction();
            } else if(!"com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR status extra names a PlaylistStatus constant; valueOf throws on an
                // unknown name. Only ERROR_EXPANDING changes anything: it stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*******************************************************************************
     Private methods
     *******************************************************************************/

    // Hands the given playlist to the player service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist target) {
        if (playerService != null && target != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service is on a different list, nothing is handed over.
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }
                    // The service's current index is kept when its item matches the service's
                    // current item. Otherwise the current item is searched for in target, first as
                    // an item and then by location. Example: if getCurrentIndex returns -1 and the
                    // item's location sits at position 4 of target, target's current index becomes
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // Target also takes the service's playback state, which savePlaybackState later
                // writes to preferences.
                target.playerState = playerService.getState();
            }
            // Also reached when the service has no playlist at all, which gives it target
            // directly.
            playerService.setPlaylist(target);
            playerService.retryCount = 0;
        }
    }

    /**
     * Selects index in the playlist. When the adapter has an item there and the service is bound,
     * it hands the playlist to the service and sends the play action for that index. Without a
     * service, only the selection changes.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoStart(false);
            Intent playTrackIntent = new Intent(playerService.getPlayAction(),
                    null,
                    Audio555077.this,
                    playerService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(playTrackIntent);

            // Nulling trackTitleView makes refreshPlaybackUi take the title from the service again
            // instead of keeping the current text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the bar when it arrives.
            if(!serviceBound) {
                bindingInProgress = true;
                bindService(playTrackIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the playback bar from the service. The seek bar is looked up on every call, which
     * restores it after onStop cleared it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        // When the service is absent or on another list, the bar is disabled, reset to 0:00 and
        // no_track, and the list is redrawn.
        if(playerService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTitleFlash();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // With a track, the seek bar's maximum is the duration, and the times are formatted from
        // position and duration, each shown as 0:00 when -1. The one-second progress loop starts
        // while playing.
        if(playerService.hasTrack()) {
            seekBar.setMax(playerService.getDuration());

            // The title is replaced only when no title view is cached, no status text is set, or
            // the text is no_track. An error or other status already shown is kept.
            if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }

            int currentTime = playerService.getCurrentPosition();
            String currentTimeText;
            if(currentTime != -1) {
                seekBar.setProgress(currentTime);
                currentTimeText = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            int totalTime = playerService.getDuration();
            String totalTimeText = totalTime != -1
                    ? TimeFormatter.format(totalTime)
                    : "0:00";
            setTotalTimeText(totalTimeText);

            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is attached on every refresh. Only user drags seek, and only while this
        // playlist is playing; the time text follows the drag whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (playerService != null) {
                        if (isPlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Play and pause visibility is set last from the service's current playing state.
        boolean isPlaying = playerService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void updatePlayPauseButtons(boolean withButton) {
        // Pause replaces play only when the caller asks for it and this playlist is the one
        // playing. The two buttons are never visible at the same time.
        boolean playing = withButton && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the pause blink and leaves the time text visible. It is used for every state except
     * Paused.
     */
    private void showTitleFlash() {
        if((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons against
        // no_track still see the latest title.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, stores it under
     * STR_PLAYLIST_MODE, and shows the message if there is one. Switching to SHUFFLE reorders this
     * playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playerPlaylist;
        if(playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if(playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The service list is shuffled only when hasSameOrder reports that it differs from
            // this list. When both fields refer to one object (see onServiceConnected), it is
            // shuffled once, not twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playerPlaylist.hasSameOrder(this.playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STR_PLAYLIST_MODE, mode.name());
                // commit writes before returning, so getShuffleMode reads the new value on its
                // next call.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while this playlist's field is set
     * directly. Preferences store it under STR_REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STR_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge as the limit in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.action.LOAD", null, this, Audio555077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.action.SAVE", null, this, Audio555077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", playlistFilename);
        // The list goes to the manager through its static setLoadedPlaylist before the SAVE intent
        // starts, because the intent carries only the file name.
        Audio555077_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander-built playlist that carries this screen's name, source,
     * modes and owner class. It then passes the resource array ids and the file name, asks for a
     * save when done, and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app997895.Audio555077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555077_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555077/playlist_997895_712412_555077";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio555077_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555077_track_files);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555077_track_titles);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555077_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555077_track_types);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", playlistFilename);
        playlistIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or swaps the
     * playlist into the existing adapter. Then it restores the scroll position saved by
     * savePlaybackState.
     */
    private void refreshPlaylistView() {
        if(this.trackList == null) {
            return;
        }
        if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this,
                    Audio555077.this,
                    Audio555077.this,
                    playlist,
                    R.layout.audio_list_row_audio555077));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay interrupts only when the service is stopped, or paused on another playlist; in
        // every case the index is then discarded. Without an autoplay or reload request, the
        // method returns before touching needsReload.
        if(playlist != null && playerService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(needsReload) {
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsReload = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none) as listIndex, plus the playlist's
     * player state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Shows the spinner when the refresh item exists. Otherwise refreshActionPending stays true,
     * so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAction() {
        refreshActionPending = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshActionPending = false;
        }
    }

    /**
     * Always clears the pending flag, so a refresh that finishes before the menu is built never
     * shows a spinner.
     */
    private void stopRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActionPending = false;
    }

    /**
     * False whenever the service or the playlist is missing. It gates UI updates, button states
     * and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        boolean this_playlist = playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
        return this_playlist;
    }

    /**
     * One preferences file per PLAYLIST_ID holds both modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_ID, MODE_PRIVATE);
    }

    /**
     * Preferences win: the stored name, or OFF when none is stored, is parsed with valueOf, which
     * throws on an unknown name. The playlist, service and OFF fallbacks run only if getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STR_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name or SEQUENTIAL from preferences, then the
     * playlist, the service and SEQUENTIAL only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(STR_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffle on keeps the current drawable and tints it active. SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            switch(mode) {
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Last step of the ringtone flow. It needs mounted external storage, a playlist, a valid index
     * and a track that is not a live stream, and for TYPE_RINGTONE a telephony device; otherwise
     * it shows a toast with the reason.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        final String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                    // broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony =
                telephonyManager == null || telephonyManager.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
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

    /**
     * Records the request and then needs WRITE_EXTERNAL_STORAGE. Example: type 2 for track 5 with
     * the permission granted calls setRingtoneFromItem(5, TYPE_NOTIFICATION) and clears the
     * request.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, a confirm dialog explains first.
            // OK requests the permission with the stored type as its request code, and any other
            // answer clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio555077.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                    }
                                    break;
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can map it
                // back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the request, then asks whether to open the system write-settings screen for this
     * package with request code 50. Negative, any other button, or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                request.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(request, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Both buttons share one listener, which tells them apart by the whichButton value; the
     * separate cancel listener covers dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Takes activeColor from the argument, or from the toolbar theme's foreground when the
     * argument is white. With white and no toolbar_theme attribute, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int pc) {
        if (pc == 0xFFFFFFFF) {
            int colorResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorResource != 0) {
                pc = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorResource));
                activeColor = pc;
            }
        } else {
            activeColor = pc;
        }
        // inactiveColor equals activeColor unless a toolbar theme exists, in which case it becomes
        // that theme's secondary colour for activeColor. The shuffle and repeat indicators use it;
        // the other controls use activeColor.
        inactiveColor = activeColor;

        int colorResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorResource), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created on first use with empty text
     * and then only gets its text replaced.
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

    private String getNowPlayingText(AudioItem item) {
        String message = "";

        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A space
        // and the location are appended when hasUrl() is true. Without a title the location alone
        // is used. A non-empty result is wrapped in listening_to.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    message = title + " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An empty result is returned as is, so callers can detect it and use their own fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    /**
     * A null location never counts as new, so no fetch starts for a track without one.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Called from the fetch callbacks. It clears the running task and pending item at once, then
     * on the main thread closes progress dialog 3, fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Metadata is compared by reference with StreamMetadata.empty(). When present,
                    // the stream's song title is appended after two line separators; for example,
                    // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();

                        trackInfoTitle = streamTitle.length() > 0
                                ? (item.title + lineSeparator + lineSeparator + streamTitle)
                                : item.title;

                        // Status 0 selects the offline text and any other value the online text,
                        // followed by the listener counts and bitrate on separate lines.
                        shoutcastInfo = getString((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label repeats the isNewHtml check on the item's location at
                    // the time the dialog opens.
                    Analytics.trackEvent("Audio", "Show Track Info",  isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

}
