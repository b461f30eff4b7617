/*
 * Shows one audio playlist in a RecyclerView with a control strip (play, pause, previous, next,
 * shuffle, repeat, seek bar, times, title), plays it through a bound AudioService and downloads
 * tracks through a bound AudioCacheService. The list is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio555072_PlaylistManager, which answers
 * with local broadcasts to PlaylistManagerReceiver. Both services are bound and three receivers
 * registered in onStart, and all are released in onStop. AudioServiceReceiver keeps the strip in
 * step with playback, but only while isPlaybackActive finds the service holding this screen's
 * list. Shuffle and repeat modes are kept in shared preferences and copied onto both the local and
 * the service's Playlist, and a long press on a row opens a context menu of per-track actions.
 */
package com.mivorio.dev712412.app997895;

import android.Manifest;
import android.annotation.TargetApi;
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

import java.io.File;
import java.io.IOException;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. The track-info strings, the pending permission request and the
 * refresh-spinner flags are fields rather than locals because onSaveInstanceState writes them to
 * the bundle and onCreate reads them back after recreation.
 */
public class Audio555072 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Set only by applyColors, and only when the banner color it receives is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Item whose details are being fetched for the track-info dialog, or null when no fetch is
     * pending. It is saved as "GettingTrackInfo", so a fetch cut off by recreation is started
     * again when the restored progress dialog is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track-info dialog is meant to be open; its OK button and its cancel listener
     * both reset it. onPrepareDialog fills the views only while it is true, and onCreate also uses
     * it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Starting value only; applyThemeColors, called at the end of onCreate, replaces both this and
     * iconColor with theme-derived or supplied colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * The dialog shows these strings rather than reading the item, so that they survive recreation
     * through the bundle together with trackInfoScrollY.
     */
    String trackInfoTitle;
    String trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Running task that fetches track details. The progress dialog's cancel listener and onDestroy
     * cancel it, and every result path sets it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * When true, the next syncPlaylistWithService or refreshList plays index 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs and null again when the refresh item is removed, so
     * spinner requests made before then go through refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for while no menu item existed;
     * onCreateOptionsMenu applies it once the item is found, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Set to true when a non-configuration instance is retained and to false again in onPause.
     */
    private boolean retainingInstance;
    private static boolean isFirstRun = true;
    private boolean playlistExpandable;
    /**
     * Uri of the last live stream whose 7.html query gave no metadata; isNewHtml uses it to skip
     * querying that uri again. It is volatile, so a write made on another thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * The screen's list. It can be replaced by the service's own instance in
     * syncPlaylistWithService, or by the manager's current list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build share text when neither the service nor the playlist
     * gives any.
     */
    int currentIndex = -1;
    private SeekBar seekBar;
    /**
     * Static, so every instance of this screen asks the same gate in isAdEnabled.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connect; serviceBinding marks that bindService was called.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags are all initialised to true; onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu read them to decide which share, ringtone, notification and alarm
     * entries appear.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareMenuItem = true;
    private boolean showShareAction = true;


    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * it applies to; -1 in either means nothing is pending. Both are saved across recreation so
     * the permission chain can finish after the settings screen returns.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new status message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast statusToast = null;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily by the setters below. trackTitleView and seekBar are cleared in
     * onStop, and trackTitleView in playTrack, so the next use looks them up again.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView, timeTotalView;
    /**
     * Last text given to setTrackTitle. It is saved and restored, and it is compared with the
     * no_track string to decide whether a new title may overwrite the current one.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * Each receiver field is non-null only while its receiver is registered, which lets onStart
     * register once and onStop unregister once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound follows the cache connection; cacheBinding is set back to null when that
     * service disconnects.
     */
    private boolean cacheServiceBound;
    private PendingWork cacheBinding;
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled by titleBlinker on each tick to flip the visibility of the elapsed-time view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; showTrackInfo and the error paths use it to touch dialogs and toasts there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * syncPlaylistWithService or refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate, -1 if no display was found.
     */
    private int rotation = -1;

    /**
     * On connect it stores the service, marks it bound, redraws the strip, restarts the blink if
     * the service is paused on this list, and then reconciles playlists. The order matters:
     * syncPlaylistWithService may start an auto-play that needs audioService set, and the icons
     * are then redrawn from the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for a binder returned in this process; the service instance is
            // read through the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            syncPlaylistWithService();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service is pointed at "audio_cache.dat" and then given this
     * screen's own cache file name through mergeCacheFile.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            String cacheFileName = "Audio555072_cache.dat";

            audioCacheService.mergeCacheFile(cacheFileName);
        }

        // Clears the bound flag and drops cacheBinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started when
     * playback of this list is paused, and resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Order: inflate and wire the controls, set up the list, restore saved state, read the
     * auto-play extra, then either load or build the playlist. After that it picks the volume
     * stream, loads the content ad, reads the rotation and applies theme colors. Service binding
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555072_activity_title);
        boolean needStartProgress = false;

        // With an inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own
        // layout, which applyColors later finds as R.id.music_controls. If inflation returns null,
        // the stub itself is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after inflation, since they live in the inflated controls
        // layout; play and pause are cached for updatePlayPauseButtons.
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

        // Previous, next, shuffle and repeat all route to onClick, which switches on the view id.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler; the calls below would throw if it did
        // not.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // needStartProgress turns true when the info dialog was open or a fetch was still pending,
        // so a playlist load below is requested with a max age of 0 instead of a day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needStartProgress = showingTrackInfo;
            // Bundle keys here must match those written in onSaveInstanceState, for example
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needStartProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the default for both ringtone keys, meaning no permission request was pending.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, expandable lists are loaded through the manager
        // while plain lists are built here from the four resource arrays. When the manager is
        // loading, its broadcast will deliver the list later.
        if (!Audio555072_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555072_track_types, R.array.Audio555072_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
                // widening to long.
                long maxAge = 24 * 60 * 60 * 1000; // Maximum number of millisecs that list is considered fresh
                // With an info dialog open or pending the max age becomes 0, so by the comment
                // above no saved list counts as fresh.
                if (showingTrackInfo || needStartProgress) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays. Its
                // name and ownerClass must match those in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555072/" + "playlist_997895_712412_555072";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio555072_track_files, R.array.Audio555072_track_titles, R.array.Audio555072_track_descriptions, R.array.Audio555072_track_types);
                // The built list takes its shuffle and repeat modes from preferences, so a first
                // start already follows the user's last choice.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start both flags come from the resource arrays; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555072_track_types, R.array.Audio555072_track_files);
            }
            // If the manager is expanding, the refresh spinner is requested now; it is deferred
            // through refreshPending until the menu exists.
            if (Audio555072_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme instead of a given
        // color.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to LOAD "Audio555072_playlist.json" with the given freshness limit.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver answers NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.action.LOAD",
                null, this, Audio555072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555072_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata, then opens the info
     * dialog. Loader and item are cleared first so a late cancel of the progress dialog does
     * nothing. The dialog work is posted to mainHandler because callers include task callbacks.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // With no metadata only the item title is shown and the stream text is empty,
                    // which hides that section in onPrepareDialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 shows the offline string and any other value the online one,
                        // followed by current and unique listeners, peak, maximum and bitrate,
                        // each on its own line.
                        trackInfoShoutcast
                                = (metadata.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))
                                + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so their sections stay hidden, and the
                    // scroll is reset so the new dialog opens at the top.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label is computed after any update to lastBadHtml, so a stream that has
                    // just returned no metadata is counted as "Invalid 7.html".
                    Analytics.trackEvent(
                            "Audio"
                            , "Show Track Info"
                            , isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"
                    );
                }
            });
        }
    }

    /**
     * Gives "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids for managed dialogs opened with showDialog and closed with removeDialog.
     * DIALOG_TRACK_INFO is package-visible; DIALOG_GET_TRACK_INFO is private.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Runs only when a managed dialog is first needed or after removeDialog; later showDialog
     * calls reuse the instance and go through onPrepareDialog. The info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            .create()
                    ;
                break;
            // Indeterminate progress shown while details are fetched. Cancelling it stops the task
            // with interruption and removes the dialog, so the next request builds a fresh one.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a loader exists; once a result has arrived the loader is
                        // already null and cancelling changes nothing.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it after
     * recreation. That is why the fetch for DIALOG_GET_TRACK_INFO starts here and not where the
     * dialog is requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is set. An empty or null title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        tvTitle.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    // Artist, album, year, stream and description each follow the same rule:
                    // heading, divider and text are shown when the string is non-empty and set to
                    // GONE otherwise, so empty sections take no space.
                    View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.GONE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.GONE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setVisibility(View.GONE);
                        }
                    }
                    View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.GONE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.GONE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setVisibility(View.GONE);
                        }
                    }
                    View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYear != null) {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.GONE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.GONE);
                        }
                        if (tvYear != null) {
                            tvYear.setVisibility(View.GONE);
                        }
                    }
                    View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setText(trackInfoShoutcast);
                            tvShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setVisibility(View.GONE);
                        }
                    }
                    View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog is laid out; before
                            // layout the content height is unknown and scrollTo would be clamped.
                            // The offset comes from saved state or 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.GONE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the fetch by item kind. A live stream whose uri is not lastBadHtml is queried
            // with StreamInfoTask; one equal to lastBadHtml is shown at once without metadata.
            // Other items are read with AssetInfoTask when bundled as an asset, or with
            // RemoteTrackInfoTask by uri.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // trackInfoItem stays set while the task runs, so a save during the
                            // fetch stores the item and the new instance starts the fetch again.
                            trackInfoItem = item;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoLoader = null;
                                    trackInfoItem = null;
                                    // a stream whose 7.html gave no metadata is not queried again
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The TrackMetadata passed in is not read here; showTrackInfo gets the
                        // empty stream marker, so the dialog shows the item's title and
                        // description.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };

                        // Asset paths are made relative to the playlist folder. For example,
                        // folder "f" and uri "a.mp3" give "f/a.mp3"; with no playlist the fixed
                        // folder name below is used, and an empty folder leaves the uri unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio555072/playlist_997895_712412_555072";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = null;
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed, which leads to the catch below.
                                afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            removeDialog(DIALOG_TRACK_INFO);
                                            Toast.makeText(Audio555072.this
                                                    , getString(R.string.error_reading_file, item.uri)
                                                    , Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                removeDialog(DIALOG_TRACK_INFO);
                                Toast.makeText(Audio555072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * True for any non-null uri except the one last recorded as giving no metadata. For example,
     * after stream "s" came back empty, isNewHtml("s") is false while isNewHtml("t") is true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; getRepeatMode and
     * getShuffleMode treat it as the source of truth.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and to the local list, redraws the icon, persists the mode
     * name and shows a toast for any non-empty message. Persisting matters because getRepeatMode
     * reads preferences first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored name is on disk before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as the default. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name. The playlist and service fallbacks are reached
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
     * there is no local list or hasSameOrder says the two orders differ. Turning it off only
     * changes the mode fields; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService == null ? null : audioService.getPlaylist());
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE"; getShuffleMode reads the same
                // key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same
     * IllegalArgumentException for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted with accentColor. OFF and any other value show the plain drawable in iconColor, so
     * only the tint tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE tints the button with accentColor; SEQUENTIAL and the default also reset the
     * drawable and tint it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Cancels a running info fetch with interruption and drops the item and service references.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes every field that onCreate reads back, under the same keys. The scroll offset is
     * refreshed from the live view only while the info dialog is showing; otherwise no offset is
     * saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View tiscrollview = trackInfoView.findViewById(R.id.scrollview);
            if (tiscrollview != null) {
                trackInfoScrollY = tiscrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingPermissionRequest);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned as an always-visible action with its icon, or removed when disabled. The
     * refresh item is kept only for expandable lists, and a spinner requested earlier through
     * refreshPending is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the saved modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; all others go to the superclass, whose answer decides
     * the result. The shuffle entries leave handled false, so they reach the superclass too, and
     * the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first so the rebuilt list can return to it, then starts an
            // expansion, which also shows the refresh spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio555072_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555072");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, wrapped in
            // listening_to unless it equals the no_track string, and followed by a space and the
            // uri for a remote item. Otherwise it is built from the local current item, and if
            // still empty a label from TrackLabels is used.
            case R.id.share: {
                    String nowPlaying = "";
                    if (audioService != null && audioService.hasTrack()) {
                        nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null
                                && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlaying);
                        } else {
                            nowPlaying = "";
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // Asks the service to stop through its own stop action; the item counts as handled
            // even with no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For expandable lists, on coming back from stopped: refreshes ads, re-expands if the manager
     * last reported EXPANDED, or reloads with a one-day limit if it reported SAVED. Other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio555072_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds both services and registers three local receivers, each only once. It then redraws the
     * strip, which shows the no-track state until the audio service connects and
     * onServiceConnected redraws again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first connection is still pending; onStop
        // resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, which lets onStop use the audio
            // binding flags to decide whether to unbind it.
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service all go to one receiver.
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
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. The view references are then dropped,
     * the blink stopped and the refresh spinner cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio555072_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The pending-bind flag is copied before it is reset, so the cache connection, bound
        // together with the audio service in onStart, is unbound even when neither connection has
        // completed.
        boolean cacheServiceBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references lets the next refreshPlayerUi and setTrackTitle look the views
        // up again, and progressUpdater stops rescheduling because it checks seekBar.
        trackTitleView = null;
        seekBar = null;
        resetTitleBlink();

        stopRefreshAction();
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

    /**
     * The "none" argument is passed to the shared static gate.
     */
    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555072_activity_title);
    }

    /**
     * A banner color of -1 leaves the controls background as it is; the title color goes to
     * applyThemeColors, where -1 again means take it from the theme.
     */
    @Override
    protected final void applyColors(int bannerColor, int titleColor) {
        if (bannerColor != -1) {
            controlsBackgroundColor = bannerColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1). A row tap plays
     * that track and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        String eventName = getEventName();
        String eventData = getString(R.string.Audio555072_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555072");

    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected switches on the group. Groups: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete, 14 play, 15 play
     * from here, 16 pause, 17 stop, 18 rewind.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when isWifiOnly returns true.
        if (showRingtoneItem && isWifiOnly()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenuItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Download entries are offered only for cacheable items that are not live streams;
        // onContextItemSelected checks the same conditions again before acting.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
        // Pause and stop are offered only for the row the service is on within this same list.
        // playlist is known to be non-null here because of the early return above.
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    /**
     * The item id is the row position. Groups 1 to 3 first make sure settings can be written, then
     * go through the storage permission to setAsSound. An id of -1 or an unknown group goes to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenuItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                String nowPlaying = buildNowPlayingText(entry);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Storing the item and showing the progress dialog is enough: onPrepareDialog
                // starts the fetch that matches the item's kind.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean unsupported = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Builds the AudioService PLAY intent for this row, wrapped in a PendingIntent, so
                // the cache service can start playback once the download ends. It also carries a
                // PendingIntent for the manager's load intent, so the service can reload this
                // playlist. Without a bound cache service the same request goes out as a DOWNLOAD
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            boolean autoplay = true;
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555072_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio555072_PlaylistManager.createLoadIntent(this, "Audio555072_playlist.json");
                            // The load intent and the play intent each get their own
                            // RequestCodes.next() code, so the system keeps them as two separate
                            // PendingIntents rather than matching one to the other.
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, autoplay, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", autoplay);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio555072_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio555072");
                        }
                    }
                    break;
                // Same checks as group 11, but it only downloads; the fallback intent sets
                // AUTOPLAY to false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with none bound the selection does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // "Play" and "play from here" both start the row through playTrack and log the
                // same analytics event.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio555072_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555072");
                    break;
                // The conditions are checked again because playback may have moved on since the
                // menu was built. retryCount and autoStart are reset before the pause intent is
                // sent.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the row the service is on, playback seeks to 0 and the cached progress is
                // reset. For any other row only the stored progress is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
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
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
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
     * Hands the item, playlist folder and sound type to SetRingtoneService, after checking that
     * external storage is mounted, a playlist and item exist, and the item is not a live stream.
     * For the ringtone type it instead shows a toast when isWifiOnly returns false.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isWifiOnly() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
        Settings.System.canWrite exists from API 23 on; before that the permission
        to write settings is granted at install time.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Boolean canWriteSettings = Settings.System.canWrite(this);
            return canWriteSettings;
        }
        return true;
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isWifiOnly = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isWifiOnly;
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; the negative
     * button or a cancel clears the pending request.
     */
    @SuppressWarnings("ResourceType")
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * For code 50 the result code is not read; canWriteSettings is checked again instead. If
     * writing is now allowed and a request is still pending, the chain moves on to the storage
     * permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and index. If storage is already granted it sets the sound now and
     * clears them. Otherwise it asks for permission, with a confirmation first when a rationale
     * should be shown, using the sound type (1 to 3) as the request code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound for the pending index when the first result is a grant;
     * an empty results array counts as a denial. The pending values are cleared whatever the code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the local cursor, then has the service play that index from this list. The item is
     * looked up only to check that the row exists, and nothing is sent without a bound service.
     * retryCount 0 and autoStart false are set before the play intent, as everywhere else this
     * screen hands the service a list.
     */
    private void playTrack(int index) {
        // The cursor moves even when no service is bound, so the play button can later start from
        // this index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection is not up yet, the play intent is also used to bind, and
                // onServiceConnected redraws the strip; otherwise the strip is redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * When the service already holds a non-empty list that isSameAs the local one, the service's
     * instance is adopted and given to the adapter, so both share one current index and order. A
     * different list in the service is left alone, and an empty or missing one is replaced by the
     * local list. Auto-play then runs once, preferring the explicit track over index 0.
     */
    private void syncPlaylistWithService() {
        Playlist serviceList = null;
        if (playlist != null && audioService != null) {
            serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and holds this list, so another list playing elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();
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
     * The text setters look their views up lazily and do nothing when the view is absent.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * True only when a service is bound and its list isSameAs this screen's list; it says nothing
     * about whether audio is playing. The receivers, the seek bar and the previous and next
     * buttons use it to act only on this screen's own playback.
     */
    private boolean isPlaybackActive() {
        boolean isOurs = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isOurs;
    }

    /**
     * Updates the seek bar and elapsed time from the service once per 1000 ms while it plays. It
     * stops rescheduling when playback stops or pauses, or when onStop clears seekBar. A position
     * of -1 shows "0:00", and setProgress clamps the -1 into the bar's range.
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
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again and redraws from the service when this list is active: max and
     * position from the service, and a title only if none or no_track is showing. When the list is
     * not active the strip resets to zero, "0:00", no_track and play, the blink stops and the rows
     * are redrawn. A duration of -1 shows "0:00".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean amPlaying = audioService != null && isPlaybackActive();
            if (amPlaying) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing; a later state
                    // broadcast for Playing calls this method again and restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is active; the
                // elapsed-time label follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Does nothing unless both the blinker and the time view exist. It leaves the view visible so
     * a stop during the hidden phase does not hide the time.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play gives the service the local list and starts at its current index (0 with no playlist).
     * Previous and next go to the service when this list is active, otherwise they move the local
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF with a toast each time.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String eventName = getEventName();
                        String eventData = getString(R.string.Audio555072_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio555072");

                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                }
                break;
            }
        }
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
     * saved "listIndex". With a service bound, it may auto-play: the explicit track is used once
     * and reset even if it did not start, and index 0 is used when autoPlayPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(this, clickListener, contextMenuListener, playlist, R.layout.audio_list_row_audio555072);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike the named file used for the modes;
        // saveListPosition writes the same "listIndex" key.
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(serviceList);
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different list. Example: paused on this same list leaves playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Drops every broadcast unless the service holds this screen's list. A state name becomes a
     * PlaybackState through valueOf, which throws for a missing or unknown name. After any state
     * change the rows are redrawn so the playing marker moves.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
                switch (playbackState) {
                    // Playing redraws the whole strip, which also restarts the progress loop;
                    // Preparing shows the new title and zero progress; Paused starts the blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the bar and time and clears the title to an empty string,
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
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
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and a real title is already shown becomes "": for example, with "Song"
                // showing after a stop, a late "Song" update clears the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title in place of the track name.
                String error = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. One Toast instance is created lazily and reused, so a
     * second message replaces the first instead of waiting behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        int duration = Toast.LENGTH_SHORT;
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", duration);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Off the main thread, it reconciles the cache service's entries for each playlist item with
     * files on disk and with the service's playback state, and returns whether anything changed.
     * It reads the activity's fields through `activity`, stops early when cancelled, and
     * onPostExecute redraws the rows only after a change.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio555072 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When NetworkState.isAvailable is false every fileExists check below is false, so
                // entries marked downloaded are marked not downloaded.
                boolean cacheAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                boolean isSameList = false;
                if (activity.audioService != null) {
                    isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With a different list in the service, an empty item is used so that no row
                    // counts as current.
                    AudioItem currentItem = (isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            // An entry flagged downloaded without its file loses the flag. An
                            // entry in state DOWNLOADED without the flag gets it when the file
                            // exists and is reset to NONE otherwise.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheAllowed && activity.audioCacheService != null
                                                            && cacheItem.fileName != null
                                                            && cacheItem.fileName.length() > 0
                                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                boolean needReset = false;
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed.
                                // Otherwise PLAYING or STREAMING entries that are not the
                                // service's current item in this list are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    switch (state) {
                                        case PLAYING:
                                        case STREAMING:
                                            needReset = !isSameList || !isCurrent;
                                            break;
                                    }
                                }
                                if (needReset) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this list gets STREAMING, PLAYING or PAUSED from
                            // the service, whether or not it already had a cache entry.
                            if (isSameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback states are left as
                    // they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheAllowed && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only for a completed task that changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current list
     * with the saved modes, attach it to the service unless the service plays a different list,
     * and redraw. LOADED also saves the list and redraws the strip; EXPANDED stops the spinner;
     * NOT_LOADED starts an expansion; an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and either has
                // no list or has the old local list.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio555072_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
                    if (audioService != null && list != null) {
                        boolean attach = true;
                        if (serviceList != null) {
                            Playlist.prepare();
                            // When the service's list is the same playlist but no longer matches,
                            // the new list gets the service's current track. Example: if index 3
                            // no longer holds the service's current item, it is searched by item,
                            // then by uri, and a result of 5 sets index 5; -1 fails isValidIndex
                            // and the index is left as it was.
                            if (!serviceList.matches(playlist)) {
                                if (serviceList.isSameAs(list)) {
                                    int oldCurrentIndex = serviceList.getCurrentIndex();
                                    int currentIndex = oldCurrentIndex == -1 ? -1 : oldCurrentIndex;
                                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        currentIndex = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = list.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = list.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (list.isValidIndex(currentIndex)) {
                                        list.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    // the service plays another list; leave it alone
                                    attach = false;
                                }
                            }
                            if (attach) {
                                // The list takes the service's playback state whenever it is
                                // attached.
                                list.playerState = audioService.getState();
                            }
                        }
                        if (attach) {
                            audioService.setPlaylist(list);
                            audioService.retryCount = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight away through the manager.
                    savePlaylist();
                    // Uses the value captured before the swap, so a service that had no list or
                    // had the old local list receives the new one even when attach was false.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is built again from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio555072_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
                    if (audioService != null && list != null) {
                        boolean attach = true;
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.matches(playlist)) {
                                if (serviceList.isSameAs(list)) {
                                    int oldCurrentIndex = serviceList.getCurrentIndex();
                                    int currentIndex = oldCurrentIndex == -1 ? -1 : oldCurrentIndex;
                                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        currentIndex = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = list.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = list.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (list.isValidIndex(currentIndex)) {
                                        list.setCurrentIndex(currentIndex);
                                    }
                                } else {
                                    // the service plays another list; leave it alone
                                    attach = false;
                                }
                            }
                            if (attach) {
                                list.playerState = audioService.getState();
                            }
                        }
                        if (attach) {
                            audioService.setPlaylist(list);
                            audioService.retryCount = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
            } else if ("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name becomes a PlaylistStatus through valueOf, which throws on an
                // unknown name; only ERROR_EXPANDING changes anything here.
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_LOADING:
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
     * OK and Cancel share one listener, so callers switch on `which`; the cancel listener covers
     * dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Registers a new list with this screen's name, source, modes and owner as the manager's
     * current playlist. It then sends EXPAND with the four resource array ids, the file name and a
     * request to save afterwards. The answer arrives as PLAYLIST_EXPANDED, and the refresh spinner
     * is shown now or deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555072_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio555072/" + "playlist_997895_712412_555072";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio555072_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555072_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555072_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555072_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555072_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555072_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Hands the current list to the manager through its static setter before sending SAVE for
     * "Audio555072_playlist.json"; the matching PLAYLIST_SAVED broadcast is received but changes
     * nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555072.PlaylistManager.action.SAVE", null, this, Audio555072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555072_playlist.json");
        Audio555072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
     * remote item then gets a space and its uri. Without a title only the uri is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The present fields are joined with ", " in the order artist, album, year inside
                // one pair of parentheses; missing fields are skipped without leaving empty
                // commas.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying += item.uri;
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can test its length
        // and fall back to a TrackLabels label.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Swaps the refresh item for the refresh_progress action view when the item exists; otherwise
     * refreshPending remembers the request until onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner view if the item exists and clears any deferred request in every case.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * With -1 the accent comes from the toolbar theme's foreground (kept as before if the theme
     * attribute is 0); otherwise the given color is used. The icon color is the theme's secondary
     * color for that accent, or the accent itself. Play, pause, previous, next and the three texts
     * get the accent, while shuffle and repeat get the icon color, which updateShuffleIcon and
     * updateRepeatIcon reuse.
     */
    private void applyThemeColors(int dataControlsColor) {
        if (dataControlsColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = dataControlsColor;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

}
