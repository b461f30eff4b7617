/*
 * Shows one audio playlist in a list, drives a bound AudioService to play it, and offers per-track
 * actions for tones, sharing, caching and track info. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. serviceConnection then
 * reconciles the activity's playlist with the service's and runs any pending autoplay, and onStop
 * saves, unbinds and unregisters. The playlist is either built straight from resource arrays or
 * loaded and expanded by Audio555027_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in a named preferences file and are
 * pushed to both the activity's and the service's playlist.
 */
package com.mivorio.dev712412.app997895;

import android.Manifest.permission;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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

public class Audio555027 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isAdEnabled asks it with the key "none".
     */
    private static MivorioActivity.AdGate themeHelper = new MivorioActivity.AdGate();

    /**
     * True from cacheConnection's onServiceConnected until onStop or a disconnect. onStop uses it,
     * together with the binding flag, to decide whether to unbind cacheConnection.
     */
    private boolean cacheBound;

    /**
     * The bound cache service, or null before connection. The context menu's download and delete
     * actions fall back to startService intents to AudioCacheService when it is null; cancel and
     * the rewind progress reset need it bound.
     */
    private AudioCacheService cacheService;
    /**
     * Passed to TrackLabels.getLabel when a share message needs a fallback title; -1 until something
     * sets it.
     */
    int selectedIndex = -1;
    /**
     * A set-as request (context menu group 1, 2 or 3) and its list position. They are held across
     * the rationale dialog, the system permission prompt and the write-settings screen. Both
     * survive recreation through the instance state and return to -1 once the request is done or
     * dropped.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the one still
     * on screen instead of queueing another toast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background colour last given to applyColors and painted onto the music_controls layout.
     */
    private int accentColor;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing.
     * It is saved as "StatusText", and comparing it with the no_track string decides whether
     * service updates may overwrite the title.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated once in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo sets them and onPrepareDialog reads them.
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be filled
     * again; null or empty sections are hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request reported an error. Dialog 3 skips the network
     * request for that uri and shows title-only info. Declared volatile, so a write from the
     * stream task's error callback is visible to the next read.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * goes through the manager's load, expand and save cycle: onStop saves it, onRestart reloads
     * it, and the refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. It is consumed by
     * onServiceConnected or refreshList, whichever finds both present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Refresh action item from the options menu, or null when the menu has no refresh entry or is
     * not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshSpin runs before refreshItem exists; onCreateOptionsMenu then starts
     * the spinner. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is meant to be showing. Its OK and cancel handlers clear it,
     * it is saved across recreation, and a true value makes onCreate load the playlist with
     * maximum age 0.
     */
    boolean showingTrackInfo;

    private PendingWork cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for the transport controls and labels. 0xdfffffff is white with alpha 0xdf until
     * applyThemeColors replaces it.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from primaryColor through the toolbar theme.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * Bound AudioService, taken from the binder in serviceConnection and nulled in onDestroy.
     * Playback actions check it for null and either do nothing or fall back to another path when
     * it is missing.
     */
    private AudioService service;
    /**
     * serviceBound is true once connected. serviceBinding is true from a bindService call until
     * onStop, so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist playlist;

    /**
     * Local broadcast receivers. Each is registered in onStart only when null and is unregistered
     * and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Gates for the set-as and share actions, checked both when the context menu is built and in
     * onContextItemSelected; all start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareButton = true;

    /**
     * Current phase of the blink toggle: each blinker tick applies it to the current-time label
     * and then flips it.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track to play on start, from the launching intent's "AutoPlayTrack" extra; -1 means none. It
     * is consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection for AudioService. It adopts the service's playlist when it is the same list and
     * gives the service ours when it has none. A service that plays another list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef refers to an AudioService; any
            // other binder fails the cast.
            Audio555027.this.service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Drawn first, so the seek bar and title reflect the service before the playlist
            // reconciliation below.
            refreshPlaybackUi();

            // A paused service on this playlist gets the same blinker.stop() call as the Paused
            // state broadcast.
            if (service != null && isPlayingThisPlaylist()
                && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // An empty service list is replaced by ours, with retryCount reset and auto-start
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same playlist the activity switches to the service's instance.
                    // Current index and player state are then read from the object the service
                    // updates, and the adapter is pointed at it too.
                    playlist = servicePlaylist;
                    service.retryCount = 0;
                    service.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay index wins over the generic request for track 0. Both are
                // cleared afterwards, so a later reconnect does not play again. If the playlist is
                // still null here, the request waits for refreshList.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy, so later
            // calls may still reach it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Sets the cache service's current file, then calls mergeCacheFile with this
            // activity's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the label to the current phase and flips it, giving VISIBLE and
            // INVISIBLE on alternate ticks. Nothing happens before the label has been looked up.
            if (currentTimeView != null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Self-scheduling progress tick. It copies the service position into the seek bar and label,
     * then posts itself again in 1000 ms only while the service is playing, so the chain ends on
     * the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year
     * "2001", and a uri "u" give "Song (A, 2001) u", wrapped in R.string.listening_to. An empty
     * title falls back to the uri alone. The result goes through the listening_to format, or is
     * empty when the inner text is empty.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";

        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length()>0);
                boolean hasAlbum = (album != null && album.length()>0);
                boolean hasYear = (year != null && year.length()>0);
                // Details are joined in the order artist, album, year, with each present one
                // separated by ", ". Example: no artist, album "B", year "1999" gives "Song (B,
                // 1999)". With none of the three, the parentheses are omitted.
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) title += ", " + album;
                        if ( hasYear ) title += ", " + year;
                    } else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) title += ", " + year;
                    } else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get their uri appended, after a space; other items are
                // described by their tags alone.
                if ( item.isRemote() ) {
                    if ( title.length() > 0 )
                        title += " ";
                    title += item.uri;
                }
                msg = title;
            } else if ( item.uri != null && item.uri.length() > 0 ) {
                // Without a title the raw uri is used, remote or not, and no tag details are
                // added.
                msg = item.uri;
            }
        }
        // Callers test the result for length() == 0 and substitute their own fallback text.
        msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
        return msg;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMilli is passed
     * through as an extra: onCreate sends one day, or 0 when track info was on screen. The outcome
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expansion from resources.
     */
    private void requestPlaylistLoad(long maxAgeMilli) {

        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.LOAD",
                null, this, Audio555027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555027_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * Final step of the track info flow, called from the fetch callbacks. The task fields are
     * cleared at once. The dialog work is posted to the activity's handler, which fills the
     * trackInfo fields and swaps progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Removing rather than dismissing makes onCreateDialog build dialog 3
                        // afresh the next time info is requested.
                        removeDialog(3);

                        String stats;
                        // StreamMetadata.empty() is compared by reference. Both a null result and the
                        // shared empty value give a title-only dialog with no stream statistics.
                        if (info == null || info == StreamMetadata.empty()) {
                            trackInfoTitle = item.title;
                            stats = "";
                        } else {
                            String sep = System.getProperty("line.separator");
                            // A non-empty stream song title is appended after a blank line.
                            // Example: item "Radio X" and song "Tune" give "Radio X", two
                            // separators, then "Tune".
                            if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                            else trackInfoTitle = item.title;
                            // The stats are five lines joined by the platform line separator. They
                            // are online or offline from status, then current and unique
                            // listeners, peak, maximum and bitrate, each formatted through its
                            // string resource.
                            stats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            stats += sep;
                            stats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            stats += sep;
                            stats += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            stats += sep;
                            stats += getString(R.string.metadata_max_listeners, info.maxListeners);
                            stats += sep;
                            stats += getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        trackInfoShoutcast = stats;
                        // Artist, album and year are emptied on every call, so onPrepareDialog
                        // hides those three sections for both live and non-live items.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // A fresh result starts at the top; only a restored dialog uses a saved
                        // offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        // The analytics label records whether this uri differs from the last one
                        // whose info request failed.
                        Analytics.trackEvent("Audio", "Show Track Info",
                                isDifferentFromLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                });
        }
    }

    /**
     * SEQUENTIAL, and any other mode except SHUFFLE, shows the shuffle icon in indicatorColor.
     * SHUFFLE keeps the current drawable and tints it with primaryColor, so the two states differ
     * only by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist and the saved
     * preferences. It then updates the indicator and shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when hasSameOrder says it differs from
                    // the activity's list, which was just shuffled above.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored as its enum name under PLAYLIST_MODE, and getSavedShuffleMode reads
        // it back with valueOf. commit() writes synchronously before the toast.
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Icon and tint per repeat mode: OFF uses the repeat icon in indicatorColor, ALL_TRACKS the
     * repeat icon in primaryColor, and ONE_TRACK the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint left in place is primaryColor from the next call, which replaces
                    // this colorPrimary filter.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, the indicator and the
     * REPEAT_MODE preference. The service copy is set even when the activity has no playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (service != null) service.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share listener l, which tells them apart by its which argument; cl handles
     * cancellation by back or by a touch outside.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and it is playing this activity's playlist. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when title is non-null and either no failure is recorded or it differs from the failed
     * uri. Example: last failure "u1" and title "u1" give false, so dialog 3 skips the network
     * request. A null title also gives false.
     */
    private boolean isDifferentFromLastBadHtml(String title) {
        boolean different = false;
        String oldHtml = lastBadTrackInfoHtml;
        if (title != null && (oldHtml == null || !title.equals(oldHtml))) {
            different = true;
        }
        return different;
    }

    /**
     * Second gate of the set-as flow, reached once write-settings consent is in place. With
     * storage permission granted, it maps the menu group to a sound type (1 to 1, 2 to 2, 3 to 4)
     * and sets the tone at once. Otherwise it asks the system, after a rationale dialog if the
     * platform wants one, using the group as request code so onRequestPermissionsResult can map it
     * back.
     */
    private void checkPermissionThenSetAs(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio555027.this,
                                             new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                }
                            default: {
                                    // Declining drops the stored request.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
            case 1:
                setAsRingtoneOrSound(index, 1);
                break;
            case 2:
                setAsRingtoneOrSound(index, 2);
                break;
            case 3:
                setAsRingtoneOrSound(index, 4);
                break;
            }
            // Cleared after a direct set, so no stored request outlives it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Keeps the service playlist and its position in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field first, so matches() below compares the
        // service list with newPlaylist itself.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            // A service without a list goes straight to setPlaylist below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays an unrelated playlist; it is left untouched, and
                    // newPlaylist keeps its own index.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item and then by uri. Example: the service index is -1 but it is
                    // playing item U, which sits at 2 in newPlaylist, so the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            int i = newPlaylist.indexOf(item);
                            if (i == -1) i = newPlaylist.indexOfUri(item.uri);
                            index = i;
                        }
                    }
                    // An item that is not found gives -1, which leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it has a list, so the new
                // list's playerState matches real playback.
                newPlaylist.playerState = service.getState();
            }
            // The service is given newPlaylist unless the early return above fired.
            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * First gate of the set-as flow on devices where writing system settings needs user consent.
     * OK opens the system write-settings screen with request code 50. onActivityResult then
     * rechecks canWriteSettings and continues with checkPermissionThenSetAs.
     */
    private void requestWriteSettingsThenSetAs(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Looks up the total-time label lazily and caches it.
     */
    private void setTotalTimeText(String timestr) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timestr);
        }
    }

    /**
     * Sets primaryColor and indicatorColor and tints the controls. color == -1 means take the
     * toolbar theme's foreground colour; if that theme does not resolve, primaryColor keeps its
     * earlier value (initially 0xdfffffff). indicatorColor is the theme's secondary colour for
     * primaryColor, or primaryColor itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getForegroundColor(context);
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeResId);
            indicatorColor = ThemeUtils.getSecondaryColor(context, primaryColor);
        }

        // These locals shadow the cached view fields, so the fields are not filled here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    /**
     * type is a sound type (1 ringtone, 2 notification, 4 alarm), not a menu group. The checks run
     * in order: external storage mounted, playlist present, index valid, item not a live stream,
     * and telephony for ringtones; the first failure shows a toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // getSoundTypeName throws for types other than 1, 2 and 4, so these error toasts
                // depend on callers passing one of those.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timestr) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timestr);
        }
    }

    /**
     * Makes index current in the activity's playlist, hands the playlist to the service, and
     * starts it with the play action and TRACK_INDEX. The item is fetched through the adapter, so
     * nothing is sent when the adapter is absent, the index yields no item, or there is no
     * service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoStart(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Reached when the service object is known but the connection was lost. Binding again
            // with the same play intent restores serviceBound and reruns onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state still holds
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts; any other value throws
     * IllegalArgumentException. Example: menu group 3 arrives here as 4 and gives the alarm_sound
     * string.
     */
    private String getSoundTypeName(int type) {
        int titleId;
        switch (type) {
        case 1:
            titleId = R.string.ringtone;
            break;
        case 2:
            titleId = R.string.notification_sound;
            break;
        case 4:
            titleId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads are on or off according to the shared gate, queried with the key "none".
     */
    @Override
    protected final boolean isAdEnabled() {
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555027_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A backgroundColor of -1 leaves the controls' background as it is. foregroundColor goes to
     * applyThemeColors, where -1 means use the toolbar theme's foreground.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(accentColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The base class reloads its own ads first; the content ad in contentAdLayout is then loaded
     * again.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. An empty
     * named playlist carrying the saved modes and this class's name is installed as the manager's
     * current playlist before the EXPAND intent goes out. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops the spinner started here.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio555027_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio555027/playlist_997895_712412_555027";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio555027_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio555027_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio555027_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio555027_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio555027_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555027_playlist.json");
        // Asks the manager to save after expanding. Unlike the PLAYLIST_LOADED handler, the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the menu is not built yet, this only sets refreshPending.
        startRefreshSpin();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and re-pointing it
     * afterwards. The list scrolls back to the "listIndex" row saved by savePlaybackState. A
     * pending autoplay request is honoured only if the service is stopped, or paused on a
     * different playlist, so active playback of this list is not restarted; the request is
     * consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preference file, separate from the named file used
        // for shuffle and repeat.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && service != null) {
            // Example: autoPlayIndex 3 with the service paused on another playlist plays track 3.
            // The same index with the service playing plays nothing, and the index is still reset
            // to -1.
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; valueOf throws for a stored name that is
     * not a RepeatMode. The playlist and service fallbacks are used only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                                                 Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's playerState name and current track. It runs in onPause and before a refresh.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = 0;
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible != RecyclerView.NO_POSITION)
                index = firstCompletelyVisible;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * The test that decides whether service updates concern this screen: the service and the
     * playlist must both be present and isSameAs must agree.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null &&
            playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Write-settings consent is checked at runtime only from API 23; older releases report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone action and blocks setting ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout. If the item does not
     * exist yet, it records refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the action view and clears the pending flag, so a spin requested before the menu
     * existed is dropped as well.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. With the service
     * on this playlist and a track loaded, the bar spans the duration and the progress ticks start
     * while playing. Otherwise everything resets to 0:00 and the no_track title. The seek bar is
     * looked up anew on each call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service's now-playing text replaces the title only when no title is set
                    // or it still reads no_track, so other text already shown, such as an error
                    // message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getCurrentPosition();
                    String timestr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timestr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timestr = "0:00";
                    }
                    setCurrentTimeText(timestr);
                    int duration = service.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist is playing; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && service != null) {
                                if (isPlayingThisPlaylist()) {
                                    Audio555027.this.service.seekTo(progress);
                                }
                                String timestr = TimeFormatter.format(progress);
                                setCurrentTimeText(timestr);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager, then sends SAVE with the playlist file name. The
     * manager's PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.action.SAVE",
                                   null, this, Audio555027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555027_playlist.json");
        Audio555027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinker and sets the label visible; nothing happens until the label has been
     * looked up.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position;
     * onContextItemSelected decodes both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 11, 12, 13 and 19 cache actions, 14 and 15 play, 16 and 17 pause and stop, 18 rewind.
     * Positions outside the playlist get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
            if (allowRingtone && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (allowNotificationSound) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Cache actions are offered only for cacheable items that are not live streams.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop appear only for the service's current track of this same playlist.
            if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio555027_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555027");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened by requestWriteSettingsThenSetAs. If consent
        // is now given, the stored request continues to the storage-permission step; without
        // consent it is dropped. The result code is not used; canWriteSettings decides.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    checkPermissionThenSetAs(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service only when it plays this playlist; otherwise they just
     * move the local cursor and redraw the list. Shuffle and repeat advance from the saved mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if ( id == R.id.play) {
                if (service != null) {
                    // The activity's playlist replaces the service's, and playback starts at its
                    // current index, or at 0 without a playlist.
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this,
                                               service.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio555027_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555027");
                }
            } else if ( id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this,
                                               service.getClass());
                    startService(intent);
                }
            } else if ( id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this,
                                               service.getClass());
                    startService(intent);
                }
            } else if ( id == R.id.prev) {
                // When the service is not playing this playlist, the cursor moves locally and
                // nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this,
                                               service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this,
                                               service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
                case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
                case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes entries from onCreateItemContextMenu: getItemId is the list position and getGroupId
     * the action. Handled cases return true, and so do cases that break out of the switch. Unknown
     * groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Set-as groups 1 to 3 first need write-settings consent, then storage permission.
            // Either gate may pause the flow in a dialog, carrying the group and position in
            // pendingType and pendingIndex.
            case 1: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(1, index);
                        } else {
                            requestWriteSettingsThenSetAs(1, index);
                        }
                    }
                    break;
                }

            case 2: {
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(2, index);
                        } else {
                            requestWriteSettingsThenSetAs(2, index);
                        }
                    }
                    break;
                }

            case 3: {
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAs(3, index);
                        } else {
                            requestWriteSettingsThenSetAs(3, index);
                        }
                    }
                    break;
                }

            case 4: {
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sendItem = playlist.getItem(index);
                            if (sendItem != null) {
                                String msg = describeTrack(sendItem);
                                // Without a usable title or uri, the share text names the label
                                // that TrackLabels gives for selectedIndex.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }

            case 14:
            case 15: {
                    // Play and play-from-here both start playback at the chosen position.
                    playTrackAt(index);
                    getEventName();
                    getString(R.string.Audio555027_activity_title);
                    Analytics.trackEvent("Audio", "Play",
                                         "Audio555027");
                    return true;
                }

            case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service takes the uri directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY false starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
            // Download-then-play. A PLAY intent for AudioService carries the track index, player
            // type 0, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads the playlist file. It is wrapped in a PendingIntent and handed to the cache
            // service along with the download request.
            case 11: {
                    if (playlist != null) {
                        boolean bad = true;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            bad = false;
                            // Fresh request codes from RequestCodes.next() keep these
                            // PendingIntents separate; PendingIntents whose intents differ only in
                            // their extras would otherwise be treated as the same one.
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
                                                               null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
                                                    index);
                            autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                            autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio555027_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                            Intent playlistLoadIntent = Audio555027_PlaylistManager.createLoadIntent(this, "Audio555027_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                    audioItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                                    autoplayPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                // A null PendingIntent is reported as a failure to start the audio
                                // service, and the menu event still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        if (!bad) {
                            getEventName();
                            getString(R.string.Audio555027_activity_title);
                            Analytics.trackEvent("Audio", "Play",
                                                 "Audio555027");
                            return true;
                        }
                    }
                    break;
                }
            case 13: {
                    // Cancelling needs the bound cache service. Without it the case breaks out and
                    // returns true having done nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

            case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
            // Only stores the item and shows progress dialog 3; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
            case 16: {
                    if (service != null && playlist != null) {
                        // Pause and stop act only if the item is still the service's current track
                        // of this playlist; the check is repeated because playback can change
                        // while the menu is open.
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            service.retryCount = 0;
                            service.setAutoStart(false);
                            Intent intent = new Intent(service.getPauseAction(), null, this,
                                                       service.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

            case 17: {
                    if (service != null && playlist != null) {
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            service.retryCount = 0;
                            service.setAutoStart(false);
                            Intent intent = new Intent(service.getStopAction(), null, this,
                                                       service.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

            // Rewind: the current track seeks to 0 and its cached progress is zeroed. Any other
            // track only has its cached progress zeroed, which needs the cache service. The list
            // is redrawn when something changed.
            case 18: {
                    if (service != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            service.retryCount = 0;
                            service.setAutoStart(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
            default:
                return super.onContextItemSelected(item);
            }
            // Known groups that break out of the switch still count as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order: inflate the control stub, wire the buttons and list, restore instance state, read the
     * autoplay extra, then choose the playlist source. If the manager is not already loading, an
     * expandable playlist is loaded from the saved file, with a one-day age limit or 0 when track
     * info was on screen. A plain playlist is built from resources and shown immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555027_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated root keeps the id from the music_controls
            // layout, which applyColors later looks up.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide R.id.recycler, since later code uses recyclerView without null
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean viewingStats = false;
        if (savedInstanceState != null) {
            viewingStats = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = viewingStats;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfoItem = item;
            // A fetch that was in progress counts as track info on screen, which forces a fresh
            // load below.
            if (item != null) {
                viewingStats = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Consumed later by onServiceConnected or refreshList.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio555027_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555027_track_types,
                                                       R.array.Audio555027_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || viewingStats) {
                    maxPlaylistAge = 0;
                }
                requestPlaylistLoad(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio555027/playlist_997895_712412_555027";
                builder = builder.fromResources(this, R.array.Audio555027_track_files,
                                                R.array.Audio555027_track_titles,
                                                R.array.Audio555027_track_descriptions,
                                                R.array.Audio555027_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so results arrive through the receiver. A fresh
            // start only recomputes whether refresh is needed, and an expansion in progress
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555027_track_types,
                                                           R.array.Audio555027_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio555027_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog while info is fetched.
     * Each is built once and reused until removeDialog drops it; its contents are set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {

        case 2: { // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

        case 3: { // progress dialog while track info is loaded
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog; it does nothing if no
                // task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }

        default:
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar. The refresh item is kept only when refreshNeeded is set,
     * and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareButton) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        if (!refreshNeeded) {
            menu.removeItem(R.id.refresh);
            refreshItem = null;
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        service = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text plus the uri of a remote item,
     * else from describeTrack of the playlist's current item, else from the TrackLabels fallback.
     * The shuffle items leave handled false, so they are also passed to the base class. The repeat
     * items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Shows the no_current_track message and does nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
             handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list.
            savePlaybackState();
            startPlaylistExpand();
             getEventName();
             getString(R.string.Audio555027_activity_title);
             handled = true;
             Analytics.trackEvent("Audio", "Refresh",
                                 "Audio555027");
             Analytics.trackEvent("Audio", "Refresh", null);
        } else if (id == R.id.share) {
            String msg = "";
             if (service != null && service.hasTrack()) {
                 String trackTitle = service.getNowPlayingText();
                 if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                      msg = getString(R.string.listening_to, trackTitle);
                  }
                 AudioItem audioItem = service.getCurrentItem();
                 if (audioItem != null && audioItem.isRemote()) {
                      if (msg.length() > 0) {
                          msg += " ";
                      }
                      msg += audioItem.uri;
                  }
             } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  msg = describeTrack(playlist.getCurrentItem());
             }
             if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
             }
             Intent sendIntent = new Intent(Intent.ACTION_SEND);
             sendIntent.setType("text/plain");
             sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
             startActivity(sendIntent);
             handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
             setShuffleMode(newShuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
             setShuffleMode(newShuffleMode, null);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                 newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                 setRepeatMode(newRepeatMode, null);
                 handled = true;
              } else handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                 newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                 setRepeatMode(newRepeatMode, null);
                 handled = true;
              } else handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                 newRepeatMode = Playlist.RepeatMode.OFF;
                 setRepeatMode(newRepeatMode, null);
                 handled = true;
              } else handled = false;
        } else if (id == R.id.stop) {
            if (service != null) {
                 Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                 startService(intent);
              }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each optional section (artist, album, year, stream stats, description) is shown
     * with its heading and divider when its text is non-empty and hidden otherwise. Dialog 3:
     * starts the fetch for pendingTrackInfoItem, choosing a stream, asset or remote reader.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headerView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (headerView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    headerView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post, and only
                        // when a description is shown.
                        final ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScrollView != null) {
                            infoScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        infoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) { /* Getting track info */
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams query the stream server unless this uri failed last time, in which
                // case the dialog shows title-only info at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Records the failing uri; the task then still shows the
                                    // dialog with title-only info.
                                    lastBadTrackInfoHtml = item.uri;
                                }
                            };
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackMetadata info) {
                                // Null metadata means the tags could not be read. The dialog
                                // shows the item's own title and description; tags are not shown.
                                if (info != null) {
                                    showTrackInfo(item, StreamMetadata.empty());
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                }
                            }
                        };
                    // Asset items open a file descriptor for folder + "/" + uri. The folder is the
                    // playlist's, or the literal default when there is no playlist, and it is
                    // skipped when empty. Example: folder "F" and uri "a.mp3" open "F/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Audio555027/playlist_997895_712412_555027";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            assetTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to inspect, the progress dialog is removed and the case is logged.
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

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem selected = shuffleModeSubmenu.findItem(
                                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                                        );
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selected = repeatModeSubmenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the set-as menu groups from checkPermissionThenSetAs: 1 and 2 map to the
     * same sound types, and 3 maps to the alarm type 4. Nothing is set when the permission is
     * denied. The stored request is cleared for every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, 1);
                }
                break;
            }
        case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, 2);
                }
                break;
            }
        case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, 4);
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * Only expandable playlists are refreshed on return. Status EXPANDED triggers a new expansion,
     * SAVED triggers a load with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio555027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    requestPlaylistLoad(maxAge);
                }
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

    /**
     * Everything onCreate reads back is written here. The info dialog's scroll offset is captured
     * and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingType);
        outState.putInt("PendingRingtoneTrack", pendingIndex);
    }

    /**
     * Binds AudioService (START action, player type 0) and AudioCacheService once per start,
     * registers the local receivers, and draws the playback UI. Until the service connects,
     * refreshPlaybackUi shows the no-track state, and onServiceConnected redraws it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Bound together with AudioService under the same serviceBinding guard; onStop relies
            // on that pairing.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync task, unbinds both services, unregisters the receivers and drops the
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio555027_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is captured before it is cleared below, because the cache binding was
        // started under the same flag in onStart. Either flag then means cacheConnection must be
        // unbound.
        boolean cacheBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The nulled views are looked up again on the next refresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service plays this activity's
     * playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing: {
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        // updatePlayPauseButtons(true) still shows pause only if this playlist is
                        // playing.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        break;
                    }

                case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // A stopped track blanks the title, unless it already shows no_track.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                default:
                    break;
                }

                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                String titleText;
                // Empty text shows no_track. While the service is stopped, new text is replaced by
                // a blank unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    titleText = text;
                    if (service != null) {
                        if (service.getState() == AudioService.PlaybackState.Stopped) {
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's playlist,
     * take the saved modes, and are synced into the service and shown. A failed load falls back to
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no list or has the same list as the activity. Example: a service on
                // another playlist gives false, and that list stays in the service.
                boolean serviceActive = service != null && !(service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio555027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The list is written back after the modes have been applied.
                    savePlaylist();
                    if (serviceActive) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (service != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = service.getState();
                        if (playbackState ==  AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }

                }
            } else if ( "com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceActive = service != null && !(service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio555027_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (serviceActive) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpin();
            } else if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.Audio555027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    // Only expansion errors change the UI, by stopping the spinner; load and save
                    // errors are ignored.
                    case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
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

    /**
     * Reconciles cache entries with files on disk and with playback state, in the background. All
     * state is read through the activity field, which must be set before execute. The result is a
     * Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555027 activity;


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // autoDownloadAllowed holds NetworkState.isAvailable(), and autoQueueAllowed
                // holds NetworkState.isDownloadAllowed().
                boolean autoDownloadAllowed = NetworkState.isAvailable();
                boolean autoQueueAllowed = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    // A per-track playback status is derived only when the service plays this same
                    // playlist; otherwise currentItem is AudioItem.empty().
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;

                        boolean sameTrack = AudioItem.areSame(item, currentItem);

                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A downloaded flag is cleared when the file name is empty or the file
                            // is gone, and also whenever NetworkState.isAvailable() is false.
                            // Example: an entry marked downloaded whose file was deleted has its
                            // flag cleared, and the list is redrawn.
                            if (cacheItem.downloaded) {
                                if (!autoDownloadAllowed || activity.cacheService == null || cacheItem.fileName == null
                                    || cacheItem.fileName.length() == 0
                                    || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {

                                    activity.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;

                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag gets the flag back if the
                                // file exists; otherwise the entry drops back to NONE.
                                if (autoDownloadAllowed && activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() != 0
                                    && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {

                                    activity.cacheService.setDownloaded(uri, true);

                                } else {

                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);

                                }
                                needUpdate = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when
                            // NetworkState.isDownloadAllowed() is true, provided the item is still
                            // cacheable and not live.
                            if (autoQueueAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {

                                    activity.cacheService.download(item.uri);

                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any track that is not the
                                // service's current track of this playlist becomes STOPPED.
                                if (!currentPlaylist || !sameTrack) {

                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;

                                }
                            }
                        }

                        if (currentPlaylist) {
                            if (sameTrack) {
                                // The current track is marked STREAMING or PLAYING according to
                                // the service's isStreaming, or PAUSED. When the service is
                                // neither playing nor paused, the mark stays unchanged.
                                if (activity.service.isPlaying()) {
                                    CacheItem.CacheState newState = !activity.service.isStreaming() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                    activity.cacheService.updateStatus(uri, newState);
                                    needUpdate = true;
                                } else if (activity.service.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.updateStatus(uri, newState);
                                    needUpdate = true;
                                }
                            }
                        }
                    }


                } else {

                    // Without a service, only the disk checks run and no status is derived from
                    // playback.
                    for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;

                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!autoDownloadAllowed || activity.cacheService == null || cacheItem.fileName == null
                                    || cacheItem.fileName.length() == 0
                                    || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {

                                    activity.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;

                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoDownloadAllowed && activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() != 0
                                    && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {

                                    activity.cacheService.setDownloaded(uri, true);

                                } else {

                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);

                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            Boolean needUpdate = (Boolean) result;

            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
