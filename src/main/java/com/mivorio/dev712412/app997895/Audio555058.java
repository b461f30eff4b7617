/*
 * Shows a playlist in a RecyclerView, plays it through a bound AudioService and offers per-track
 * caching, sharing, an info dialog and setting a track as ringtone, notification or alarm sound.
 * The playlist comes straight from resource arrays or, when those are expandable, from
 * Audio555058_PlaylistManager via LOAD, EXPAND and SAVE intents, answered by local broadcasts and
 * the manager's static current-playlist slot. onStart binds the audio and cache services and
 * registers receivers; the audio connection callback adopts or hands over the playlist and runs
 * pending auto-play; onStop saves, unbinds and unregisters. Dialog, title and pending ringtone
 * state survive recreation through the bundle.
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
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps (onItemClick) and row context menus (onCreateItemContextMenu). Menu choices come back
 * through onContextItemSelected, where the group id picks the action and the item id is the track
 * index.
 */
public class Audio555058 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Created in onCreate. The layout manager's first fully visible position is what
     * savePlaybackState stores under listIndex and what refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable, and
     * carried through the bundle as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It selects the
     * manager-service path (load or expand, save on stop, reload on restart) instead of building
     * the playlist directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set when a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * When true, refreshPlaylistView and the service connection start track 0 once both the
     * playlist and the service are present, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The activity's playlist. Manager broadcasts replace it, and when the service already holds a
     * playlist that isSameAs this one, the activity swaps to the service's instance so both sides
     * share one object.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private CacheSyncTask cacheTask;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the bind completes, which is why the control paths check it before sending an intent.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindPending covers the gap between bindService and onServiceConnected. onStart binds only
     * when both flags are false, and onStop unbinds when either is set, so a bind that has not
     * completed is still released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * accentColor tints the transport buttons, time texts and active mode icons. toolbarColor is
     * derived from it through the theme and tints the shuffle and repeat icons when those modes
     * are off.
     */
    private int controlsColor;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * These request codes double as the requestCode of requestPermissions, so
     * onRequestPermissionsResult switches on the same values. They are not RingtoneManager types:
     * requestRingtone maps them, for example alarm code 3 to TYPE_ALARM, which is 4.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;
    private final static int REQUEST_CODE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_ALARM = 3;
    private final static int REQUEST_CODE_UNKNOWN = -1;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises the return by it.
     */
    private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Looked up lazily and then kept; updatePlayButtons shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility that the blink runnable applies next to the current-time text; it is flipped
     * after each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * These view references are dropped in onStop and found again on demand by setTrackTitle and
     * the time setters. titleView is also cleared in playTrack so the next refreshPlaybackUi takes
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingWork refreshTask;
    /**
     * Set while the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The three receivers are created and registered on the local broadcast manager in onStart,
     * then unregistered and nulled in onStop, so they listen only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The pending ringtone request, a request code from 1 to 3 plus a track index, carried across
     * the rationale dialog, the permission prompt, the write-settings screen and recreation
     * through the bundle. Each outcome ends by resetting both to -1.
     */
    private int permissionRequestCode = REQUEST_CODE_UNKNOWN;
    private int pendingItemIndex = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, so onCreate can
     * restore it from the bundle.
     */
    private String statusText;
    private TextView totalTimeView;
    private static boolean firstRun = true;
    /**
     * One gate shared by all instances of the activity; isAdEnabled asks it.
     */
    private static MivorioActivity.AdGate gateHelper = new MivorioActivity.AdGate();
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAITING = 3;
    /**
     * A single Toast reused by showToast, so repeated mode toggles replace the visible message
     * instead of queueing new ones.
     */
    private Toast toast = null;
    int currentIndex = -1;
    /**
     * The metadata task in flight for pendingItem. It is cancelled when the waiting dialog is
     * cancelled and in onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and its presence after
     * recreation counts as pending track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Content view of the track info dialog, read again by onPrepareDialog and by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Written by MetadataListener.onError and compared by isNewBadHtml; it survives recreation
     * under the bundle key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, and they are restored from the
     * bundle so a recreated dialog shows the same text and scroll offset; the dialog's OK and
     * cancel clear showingTrackInfo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Bound to the thread that creates the activity. showTrackInfo and the asset error path post
     * their dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 if it could not be read.
     */
    private int displayRotation = -1;

    /**
     * The layout set here is what onCreate searches for the controls stub, the list and the ad
     * container.
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: controls and listeners come first, then the list, then bundle and intent
     * state, then the playlist source, because the direct-build branch calls refreshPlaylistView,
     * which needs recyclerView and layoutManager to exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555058_activity_title);
        // The controls come from a ViewStub. NO_ID leaves the inflated root with whatever id its
        // own layout gives it; applyColors later looks the controls up by R.id.music_controls.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the layout has it, so a layout that lacks some buttons
        // still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was in flight.
        // In that case the expandable branch below loads the saved playlist with age 0 instead of
        // one day.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The title is restored before any service connects, so the last status shows
            // immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // Missing keys default to -1, which means no pending ringtone request.
            permissionRequestCode = bundle.getInt("PendingRingtoneType", -1);
            pendingItemIndex = bundle.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, the playlist is either loaded from its saved file
        // (expandable case) or built synchronously from the resource arrays. If it is loading, for
        // example after recreation, the result is awaited through PLAYLIST_LOADED. Expandability
        // is recomputed only without a bundle, since the bundle already restored it.
        if (!Audio555058_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555058_track_types,
                    R.array.Audio555058_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Builds the playlist directly from four parallel arrays: files, titles,
                // descriptions and types. Shuffle and repeat come from preferences, and the owner
                // is this class's name.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555058/playlist_997895_712412_555058";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio555058_track_files,
                        R.array.Audio555058_track_titles,
                        R.array.Audio555058_track_descriptions,
                        R.array.Audio555058_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                // Runs before any service is bound, so its sync step is skipped here and auto-play
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555058_track_types, R.array.Audio555058_track_files);
            }
            // Shows the spinner again when an expansion that started earlier is still running.
            if (Audio555058_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * For the controls background, -1 means no change. The accent is passed through to
     * applyThemeColors, where -1 means take the accent from the theme.
     */
    @Override
    protected void applyColors(int controlsColor, int accentColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves accentColor (the given value, or the foreground of the toolbar theme) and
     * toolbarColor (the theme's secondary colour for that accent, or the accent itself when no
     * toolbar theme resolves), then tints each control. Because -1 is the int value of opaque
     * white, that colour cannot be passed as a literal accent.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        // Without a toolbar theme attribute, both colours stay equal.
        this.toolbarColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.accentColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode icons take toolbarColor here; updateRepeatIcon and updateShuffleIcon switch them to
        // accentColor when a mode is on.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Reloads the content ad alongside the base reload, because the content ad slot belongs to
     * this screen's layout.
     */
    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio555058_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Asks the shared gate, using the key none.
     */
    @Override
    protected boolean isAdEnabled() {
        return gateHelper.isEnabled(this, "none");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Produces audio_event: the type name lowercased, with _event appended.
     */
    private static String getAnalyticsEvent() {
        return String.format("%s_event", "Audio".toLowerCase());
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted and anything else throws, so callers must pass
     * the type, not the 1-to-3 request code.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE):
                nameResId = R.string.ringtone;
                break;

            case (RingtoneManager.TYPE_NOTIFICATION):
                nameResId = R.string.notification_sound;
                break;

            case (RingtoneManager.TYPE_ALARM):
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(getString(nameResId));
    }

    /**
     * Starts a full expansion in the manager service and shows the refresh spinner, which
     * PLAYLIST_EXPANDED or ERROR_EXPANDING later stops. The builder registered first carries only
     * name, source, modes and owner. The track arrays travel as resource ids in the intent, and
     * the service is asked to save the result to Audio555058_playlist.json.
     */
    private void expandPlaylist() {
        // Expand playlist using the Playlist Manager background service.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555058_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555058/playlist_997895_712412_555058";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The manager's static current playlist is set before the service starts, and the playlist
        // receiver reads the result back from that same slot.
        Audio555058_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555058_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555058_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555058_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555058_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555058_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis.
     * PLAYLIST_LOADED delivers it; PLAYLIST_NOT_LOADED makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist using the Playlist Manager background service.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.LOAD",
                null, this, Audio555058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555058_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list, scrolls to the saved position and, once both
     * playlist and service exist, runs any pending auto-play. The first call creates the adapter;
     * later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555058);
            this.recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaybackState in onPause and before a refresh, and defaults
        // to 0 when it was never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int state = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(state);
            }
        }
        // Sync with the audio service.
        if (playlist != null && audioService != null) {
            // Auto-play only takes over a service that is stopped, or one paused on a different
            // playlist. Example: AutoPlayTrack 3 while the service is paused on this same playlist
            // leaves it paused, and autoPlayTrack is still reset to -1, so it does not fire later.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to sync.
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes (PLAYLIST_MODE, REPEAT_MODE). It is
     * separate from the activity-private preferences that hold listIndex and the player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, and it defaults to OFF when the key is absent. A stored name that is
     * not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the playlist's mode, then the service's, then OFF.
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return(rm);
    }

    /**
     * Follows the same rules as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default;
     * the fallback chain is playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(sm);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * returns -1), plus the playlist's player state name and current index. commit writes
     * synchronously, so the values are stored before this method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int position = listIndex == -1 ? 0 : listIndex;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write
     * Audio555058_playlist.json. Completion arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistToFile() {
        // Save the playlist to file.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.action.SAVE",
                null, this, Audio555058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555058_playlist.json");
        Audio555058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The info task is cancelled and its item dropped before the base teardown. audioService is
     * nulled so the activity no longer refers to the service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's last status: EXPANDED starts a new expansion, and SAVED reloads the file if it
     * is under a day old. Other statuses leave the playlist as is, and AdManager.refresh is called
     * only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio555058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to one day old.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Tears down in the opposite direction of onStart. It saves the expandable playlist unless the
     * manager is already saving, cancels the cache task, unbinds both services, unregisters the
     * receivers, drops view references, and stops the blinker and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio555058_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is copied first because it is cleared just below. onStart issues the audio
        // and cache binds together, so a pending audio bind means the cache bind needs releasing
        // too.
        boolean cachePending = bindPending;
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cachePending) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping seekBar also ends the progress loop, which reschedules itself only while
        // seekBar is non-null.
        titleView = null;
        seekBar = null;
        // Despite its name, this stops the blinker and leaves the current-time text visible.
        startTitleBlink();
        stopRefreshSpinner();
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the activity's, whatever
     * the playback state. prev, next, the seek bar, the play buttons and the service receiver all
     * check it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs the user-granted access that
     * Settings.System.canWrite reports. Earlier versions have no such runtime check here, so true
     * is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available. PHONE_TYPE_NONE marks devices without
     * telephony, where the ringtone entry is not offered and setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Replaces the refresh item's action view with the progress layout. If the menu does not exist
     * yet, refreshSpinning records the request so onCreateOptionsMenu can start it;
     * refreshSpinning is true only in that deferred case.
     */
    private void startRefreshSpinner() {
        boolean didStart = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            didStart = true;
        }
        refreshSpinning = !didStart;
    }

    /**
     * Clears the action view and also any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Transport buttons talk to the service through start intents. prev and next move the service
     * only when it holds this playlist; otherwise they move the activity's own selection and
     * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the index in the
                // intent refers to it; retryCount is reset for the new start.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio555058_activity_title);
                // Each play started from this screen is logged with category Audio and action
                // Play.
                Analytics.trackEvent("Audio", "Play", "Audio555058");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without the service on this playlist, previous only changes the selection,
                    // which the redrawn list then shows.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Any other enum value leaves the mode unchanged.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If access was granted and a request is
     * pending, requestRingtone runs again and now checks the storage permission; if access was
     * refused, the pending request is dropped. The base class sees every result afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtone(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = REQUEST_CODE_UNKNOWN;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of a ringtone request, after write-settings access. It records the pending
     * pair, then makes sure WRITE_EXTERNAL_STORAGE is granted, explaining first when the system
     * suggests a rationale. If the permission is already held, it maps the request code to a
     * RingtoneManager type, calls setAsRingtone and clears the pending pair; otherwise the work
     * continues in onRequestPermissionsResult.
     */
    private void requestRingtone(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // permissionRequestCode is read when the user confirms,
                                        // not when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio555058.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = REQUEST_CODE_UNKNOWN;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    default:
                                        permissionRequestCode = REQUEST_CODE_UNKNOWN;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = REQUEST_CODE_UNKNOWN;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the ringtone code itself, so onRequestPermissionsResult
                // knows which type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: request code 3 from the alarm menu entry becomes
            // RingtoneManager.TYPE_ALARM.
            switch (type) {
                case REQUEST_CODE_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = REQUEST_CODE_UNKNOWN;
            pendingItemIndex = -1;
        }
    }

    /**
     * Context menu entries carry the track index as item id and the action as group id, as set in
     * onCreateItemContextMenu; for example, group 12 with id 5 downloads track 5. Skipped actions
     * still return true, so the event counts as consumed, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int selectedItemIndex = item.getItemId();
        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int selectedGroupId = item.getGroupId();
        switch (selectedGroupId) {
            // Download and play, offered only for cacheable items that are not live streams. A
            // PLAY intent for AudioService carries the index, playlist id, manager key prefix,
            // title and a pending LOAD intent for the saved playlist. It is wrapped in a
            // PendingIntent and attached to the download, either through the bound cache service
            // or through a DOWNLOAD start intent with AUTOPLAY set.
            case (11): {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps Android from matching
                        // it to an earlier one. Extras do not count in PendingIntent matching, so
                        // a matched earlier one would keep its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent receiver = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                        receiver.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", selectedItemIndex);
                        receiver.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            receiver.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", playlist.id);
                        }
                        receiver.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio555058_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            receiver.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio555058_PlaylistManager.createLoadIntent(this, "Audio555058_playlist.json");
                        final PendingIntent loadPending = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        receiver.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, receiver, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio555058_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio555058");
                        } else {
                            // Without a PendingIntent nothing would start playback after the
                            // download, so the user is told and no download is requested.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            // The ringtone, notification and alarm entries share one path. Without write-settings
            // access, requestWriteSettings asks for it first and onActivityResult resumes; with
            // access, requestRingtone handles the storage permission and the setting.
            case (1): {
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtone(REQUEST_CODE_RINGTONE, selectedItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, selectedItemIndex);
                    }
                } else {
                    return true;
                }
                break;
            }
            case (2): {
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtone(REQUEST_CODE_NOTIFICATION, selectedItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, selectedItemIndex);
                    }
                } else {
                    return true;
                }
                break;
            }
            case (3): {
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtone(REQUEST_CODE_ALARM, selectedItemIndex);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, selectedItemIndex);
                    }
                } else {
                    return true;
                }
                break;
            }
            // Share sends the item's text from buildTrackText, or listening_to with a label for
            // currentIndex when that text is empty. A missing playlist or item shows an error
            // toast, and nothing is sent.
            case (4): {
                if (shareEnabled) {
                    int errorMsgId = -1;
                    Intent shareIt = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(selectedItemIndex);
                        if (ai != null) {
                            String prefix = buildTrackText(ai);
                            if (prefix.length() == 0) {
                                prefix = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            shareIt = new Intent(Intent.ACTION_SEND);
                            shareIt.setType("text/plain");
                            shareIt.putExtra(Intent.EXTRA_TEXT, prefix);
                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsgId = R.string.error_no_playlist;
                    }
                    if (errorMsgId != -1) {
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIt != null) {
                        startActivity(shareIt);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            // Track info records the item and shows the waiting dialog; onPrepareDialog for
            // DIALOG_WAITING then starts the fetch that ends in showTrackInfo.
            case (6): {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAITING);
                    }
                }
                break;
            }
            // Download without playing, for the same cacheable non-live items; the intent fallback
            // sets AUTOPLAY to false.
            case (12): {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            // Cancelling needs the bound cache service. There is no start-intent fallback, so
            // nothing happens while the service is unbound.
            case (13): {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            // Play and play-from-here both call playTrack at the chosen index.
            case (14): {
                // Intentionally fall through
            }
            case (15): {
                playTrack(selectedItemIndex);
                getAnalyticsEvent();
                getString(R.string.Audio555058_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555058");
                break;
            }
            // Pause and stop act only when this row is the service's current track on this same
            // playlist, which is also the condition under which the menu offers them. Before the
            // intent is sent, retryCount is reset and setAutoStart(false) is called.
            case (16): {
                if (audioService != null && playlist != null) {
                    final boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Audio555058.this, audioService.getClass());
                        startService(intent);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            case (17): {
                if (audioService != null && playlist != null) {
                    final boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, Audio555058.this, audioService.getClass());
                        startService(intent);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            // Rewind seeks the current track to 0 and resets its cached progress. Any other track
            // only has its stored progress reset, which needs the bound cache service. The list is
            // redrawn when something changed.
            case (18): {
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemIndex);
                    boolean progressChanged = false;
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(selectedItemIndex), 0);
                        }
                        progressChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(selectedItemIndex), 0);
                            progressChanged = true;
                        }
                    }
                    if (progressChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } else {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
                break;
            }
            // Deletes the cached file for the item, directly or through a DELETE start intent when
            // the cache service is not bound.
            case (19): {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: if lastBadHtml holds
     * a station URI and that same URI is asked again, the result is false, so onPrepareDialog
     * shows empty info instead of querying. A null value also gives false.
     */
    private boolean isNewBadHtml(final String value) {
        boolean isNew = value != null ? !value.equals(lastBadHtml) : false;
        return isNew;
    }

    /**
     * True when the cache service is bound and the service's path for this file name exists on
     * disk; null or empty names count as missing.
     */
    private boolean cachePathExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Playing counts only when the service holds this playlist, so playback of another playlist
     * shows the play button here. The buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Stops the blinker and makes the current-time text visible again; it does nothing while
     * either of them is missing.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible, which gives the blinking
     * shown while paused; the timing belongs to BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Rebuilds the controls from the service, and does nothing when the layout has no seek bar.
     * With this playlist in the service, the seek bar is enabled, ranged to the duration and set
     * to the position, and the times are shown (0:00 when the service reports -1). The title is
     * taken from the service when none is shown, user drags seek, and a once-a-second update
     * starts if playing. Otherwise the controls are reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track, only the position is reset.
                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is no title view,
                    // no status, or the status is the no_track text, so an error message set by a
                    // broadcast stays in place.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this code, so only
                        // drags seek. The time text follows the thumb even when the service holds
                        // another playlist, in which case no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service, or a service on another playlist, the seek bar is disabled, the
                // times read 0:00, the title reads no_track, the blinker stops and the list is
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value is saved and compared
     * even when the view is missing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up once and caches it; it does nothing when the layout has none.
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the seek bar and the current time once per second while the service plays. It stops
     * rescheduling when playback stops, when the service is gone, or when onStop has dropped
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects trackIndex in the playlist and confirms the adapter has an item there, then gives
     * the service this playlist and sends a play intent for that index. If the activity is not
     * bound yet, it binds with the same intent and the UI refresh happens in onServiceConnected;
     * otherwise the UI refreshes at once. Without an adapter item, only the playlist index
     * changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the title from the service even when
            // an older title is still shown.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. It checks, in order, that
     * external storage is mounted, a playlist exists, the index is valid, the item is not a live
     * stream and, for ringtones, the device is a phone. Each failed check shows a toast and stops.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the icon and the
     * REPEAT_MODE preference. A null or empty toast text means no toast, which the options menu
     * uses.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * OFF uses the plain icon in toolbarColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the plain icon in accentColor, so OFF and ALL_TRACKS differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch(repeatMode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it whenever SHUFFLE is
     * applied, then to the service's playlist; it then persists PLAYLIST_MODE, updates the icon
     * and optionally shows a toast. The service's playlist is shuffled only when hasSameOrder
     * against the activity's playlist is false, or when the activity has none.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist below is the activity's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * For SHUFFLE only the tint changes; the drawable is left as it was.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Creates the Toast on first use and afterwards only changes its text; empty text is ignored.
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. A row's adapter
     * position is used directly as the track index.
     */
    @Override
    public void onItemClick(final int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        final int positionInTracks = adapterPosition;
        final int trackIndex = positionInTracks;
        playTrack(trackIndex);
        getAnalyticsEvent();
        getString(R.string.Audio555058_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555058");
    }

    /**
     * Runs when the audio bind completes. It stores the service, refreshes the controls and starts
     * the blinker if this playlist is paused there. It then reconciles the playlists, runs any
     * pending auto-play and finally shows the current mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs this one, the activity
                // adopts the service's instance so both share one current index and state. A
                // different non-empty playlist is left in place; an empty or missing one is
                // replaced by the activity's playlist.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared once
                // played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, sets audio_cache.dat as its current file, then calls
     * mergeCacheFile for this screen's Audio555058_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555058_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            refreshTask = null;
        }
    };

    /**
     * Builds an OK/Cancel dialog with one listener for both buttons, which tells them apart by the
     * which argument; dismissing by back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                DialogInterface.OnClickListener buttonClickListener,
                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First stage of a ringtone request on devices that need write-settings access. It records the
     * pending pair, explains, and on OK opens the system write-settings screen with
     * PERMISSION_REQUEST_WRITE_SETTINGS, which onActivityResult handles. Cancel or dismissal drops
     * the pending pair.
     */
    private void requestWriteSettings(int requestCode, int pendingItemIndex) {
        permissionRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI narrows the settings screen to this application's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                Audio555058.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio555058.this.permissionRequestCode = REQUEST_CODE_UNKNOWN;
                                Audio555058.this.pendingItemIndex = -1;
                                break;
                            }
                            default:
                                Audio555058.this.permissionRequestCode = REQUEST_CODE_UNKNOWN;
                                Audio555058.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio555058.this.permissionRequestCode = REQUEST_CODE_UNKNOWN;
                        Audio555058.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Result of the storage permission that requestRingtone asked for. The request code selects
     * the RingtoneManager type, and pendingItemIndex, possibly restored from the bundle after
     * recreation, selects the track. The pending pair is cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = REQUEST_CODE_UNKNOWN;
        pendingItemIndex = -1;
    }

    /**
     * Builds the per-row menu with the group ids that onContextItemSelected switches on and the
     * row index as item id. Track info needs an item; ringtone needs its flag and a phone;
     * notification, alarm and share need their flags. Cache entries need a cacheable non-live
     * item; pause and stop need this row to be the service's current track on this playlist. Play,
     * play-from-here and rewind are always added.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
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
     * Fills the track info fields from the item and the metadata, then shows the dialog. Callers
     * include the task listener, so the dialog work is posted to handler. Artist, album and year
     * are always cleared, which keeps those sections hidden, and the description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);
                    String shoutcastInfo;

                    // Metadata counts as present when it is neither null nor the
                    // StreamMetadata.empty() value, compared by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: an item titled Radio One with song title Evening Song gives
                        // Radio One, a blank line, then Evening Song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status is shown as online.
                        String serverStatus = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcastInfo =
                                serverStatus +
                                        eol +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(metadata.currentListeners),
                                                Integer.valueOf(metadata.uniqueListeners)) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                                        eol +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                                        eol +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    String valStatus = isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", valStatus);
                }
            });
        }
    }

    /**
     * Passes results from the info tasks back to the activity. Stream results and file metadata
     * open the dialog through showTrackInfo, and errors about status pages are remembered.
     */
    final class MetadataListener implements StreamInfoTask.ResultListener, MetadataCallback {
        Audio555058 activity;
        AudioItem item;

        MetadataListener(Audio555058 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(final StreamMetadata metadata) {
            if (activity == null) {
                return;
            }
            activity.showTrackInfo(item, metadata);
        }

        /**
         * A page that holds no status is kept in lastBadHtml, so it is not asked for again.
         */
        @Override
        public void onError(final String url, final int code) {
            if (activity == null) {
                return;
            }
            if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE) {
                activity.lastBadHtml = url;
            }
        }

        /**
         * The dialog shows no tags, so a file's info is the empty stream metadata.
         */
        @Override
        public void onMetadata(final TrackMetadata metadata) {
            if (activity == null) {
                return;
            }
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, and onPrepareDialog
     * fills them before each display; the waiting dialog is removed after use, so it is rebuilt
     * each time. The info dialog's OK and cancel clear showingTrackInfo so it is not restored
     * after recreation, and cancelling the waiting dialog cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final LayoutInflater inflater;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(Audio555058.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio555058.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            case DIALOG_WAITING: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and the dialog removed; without one,
                        // the cancel just closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                return(dlg);
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs just before display. In track info, each section (artist, album, year,
     * stream info, description) shows with its heading and divider only when its text is
     * non-empty. For the waiting dialog it picks the fetch: a live stream queries stream info
     * unless its URI equals lastBadHtml, an asset reads the packaged file, and anything else goes
     * to RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out; trackInfoScrollY comes from onSaveInstanceState
                                // or is 0 for fresh info.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_WAITING: {
                // A null pendingItem only closes the waiting dialog, through a posted runnable,
                // and logs an error event.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // isLiveStream decides between a stream status query and reading file
                    // metadata.
                    boolean offline = audioItem.type.isLiveStream();
                    if (offline) {
                        // For a URI equal to lastBadHtml, no task is started and showTrackInfo
                        // runs at once with empty metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final MetadataListener streamListener = new MetadataListener(this, audioItem);
                            final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final MetadataListener metadataListener = new MetadataListener(this, audioItem);
                        // Packaged assets are read through an asset file descriptor that is handed
                        // to AssetInfoTask.
                        final boolean local = audioItem.isAsset();
                        if (local) {
                            final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            infoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                // The asset path is folder/uri, or the uri alone when the folder
                                // is empty. Example: folder music and uri a.mp3 open music/a.mp3.
                                // Without a playlist the fixed folder name is used.
                                String albumName = playlist != null ? playlist.folder : "Audio555058/playlist_997895_712412_555058";
                                if (albumName == null || "".equals(albumName)) {
                                    albumName = uri;
                                } else {
                                    albumName = albumName + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(albumName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read remotely
                            // from its URI.
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NullItemRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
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
     * Posted when an asset cannot be opened: it closes the waiting dialog, then shows the info
     * dialog with empty metadata.
     */
    final class AssetErrorRunnable implements Runnable {
        AudioItem item;
        Audio555058 activity;
        AssetErrorRunnable(Audio555058 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_WAITING);
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Posted when no item is pending; it only closes the waiting dialog.
     */
    final class NullItemRunnable implements Runnable {
        Audio555058 activity;
        NullItemRunnable(Audio555058 activity) {
            super();
            this.activity = activity;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_WAITING);
        }
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise no offset is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
        state.putInt("PendingRingtoneType", permissionRequestCode);
        state.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner that was requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns what the base class's createOptionsMenu reports for this inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeActionItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeActionItem != null) {
            final SubMenu sub = shuffleModeActionItem.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleItem = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeActionItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeActionItem != null) {
            final SubMenu sub = repeatModeActionItem.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatItem = sub.findItem(subItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu actions. Entries that leave handled false, including the shuffle
     * choices, also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case (R.id.goto_current_track): {
                // This screen always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds the share text. When the service has a track, the text is listening_to with
            // its title, plus the URI after a space for remote items; otherwise it is the
            // playlist's current item through buildTrackText. If both give nothing, the text is
            // listening_to with a label for currentIndex.
            case (R.id.share): {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        nowPlayingText = buildTrackText(ai);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Refresh saves the list position, then re-expands the playlist, which shows the
            // spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            case (R.id.refresh): {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio555058_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555058");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case (R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case (R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat choices are handled only when a playlist exists; without one they fall
            // through to the base class.
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case (R.id.stop): {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the two ringtone results from SetRingtoneService; both are left without action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Mirrors service state into the controls, and ignores every broadcast while the service holds
     * a different playlist. STATE_CHANGED updates buttons, seek bar, blinker and title by
     * PlaybackState, then redraws the list. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or unknown
                // names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing reruns the refresh, which also schedules the per-second progress
                        // updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        // The title is blanked after a stop unless there is no title or it already
                        // reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Preparing already shows the pause button, takes the title from the service
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while no seek bar is cached.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio and cache services once, registers the three local
     * receivers once, then refreshes the controls. Until the bind completes, that refresh shows
     * the no-track state, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache bind is made only together with the audio bind, which onStop relies on
            // when it releases a pending bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when absent, so a second onStart without an onStop does
        // not register it twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service's playlist does not match the activity's and is not the same playlist as the new
     * one, nothing is handed over. Otherwise the new playlist takes the service's current index
     * (looked up again when that index no longer points at the service's current item) and the
     * service's player state, and is set into the service. With no service playlist, it is handed
     * over directly.
     */
    private void syncServicePlaylist(final Playlist futurePlaylist) {
        if (audioService != null && futurePlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(futurePlaylist)) {
                        return;
                    }
                    // Keep the current selection if the service is playing from the same playlist.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but item 4 is no longer its current
                    // item. The current item is searched for in the new list, by item and then by
                    // URI, and found at 6, so index 6 is selected. If it is not found, the result
                    // is -1 and the new playlist keeps its own index.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            trackIndex = futurePlaylist.indexOf(ai);
                            if (trackIndex == -1) {
                                trackIndex = futurePlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (futurePlaylist.isValidIndex(trackIndex)) {
                        futurePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                futurePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(futurePlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reacts to the manager. LOADED and EXPANDED install the playlist from the manager's static
     * slot with the stored modes, sync it into the service, and refresh the list and icons.
     * NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the spinner only for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // playlist or was on the old one; only then is the new playlist pushed into the
                // service again below.
                boolean playedBefore = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist futurePlaylist = Audio555058_PlaylistManager.getCurrentPlaylist();
                if (futurePlaylist != null) {
                    playlist = futurePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back through the manager right away.
                    savePlaylistToFile();
                    if (playedBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the playlist the same way as LOADED, without the save-back and the
                // controls refresh. The spinner stops whether or not a playlist arrived.
                boolean playedBefore = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist futurePlaylist = Audio555058_PlaylistManager.getCurrentPlaylist();
                if (futurePlaylist != null) {
                    playlist = futurePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playedBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev712412.app997895.Audio555058.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            // Ignore
                            break;
                        }
                        case ERROR_LOADING: {
                            // Ignore
                            break;
                        }
                        // Expansion is what the spinner tracks, so only its failure stops it.
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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
     * Background pass over the playlist that reconciles cache entries with files on disk, queued
     * downloads and the service's playback. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless cancelled. The activity field must be set before
     * execute, since it is read without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio555058 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When NetworkState.isAvailable is false, every file check below counts as
                // missing, so downloaded entries are marked as not downloaded in this pass.
                boolean networkStorageAvailable = NetworkState.isAvailable();
                boolean networkQueueAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service bound, playing states are reconciled as well; the branch
                    // without a service only corrects file states.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() makes isCurrentItem false for every
                    // row.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.playlist.size();
                    task:
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked before each item, so a cancel stops the loop
                        // between items.
                        if (isCancelled()) {
                            break task;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);
                            boolean hasKey = activity.audioCacheService.hasEntry(key);
                            // Per entry: a set downloaded flag with the file missing clears the
                            // flag; a clear flag with state DOWNLOADED sets the flag if the file
                            // exists, else resets the state to NONE. QUEUED cacheable non-live
                            // items start downloading when downloads are allowed, and PLAYING or
                            // STREAMING on any item other than the service's current one becomes
                            // STOPPED.
                            if (hasKey) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);
                                boolean externalStorage = cacheItem.downloaded;
                                if (externalStorage) {
                                    boolean fileExists =
                                            networkStorageAvailable &&
                                                    activity.cachePathExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                                networkStorageAvailable &&
                                                        activity.cachePathExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(key, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkQueueAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentItem || !isCurrentPlaylist) {
                                        activity.audioCacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // untouched through continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    final boolean streaming = activity.audioService.isStreaming();
                                    cacheState = streaming ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                } else if (activity.audioService.isPaused()) {
                                    cacheState =
                                            CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.updateStatus(key, cacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file rules apply; queue and playing states are
                    // left as they are.
                    int n = activity.playlist.size();
                    task:
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break task;
                        }
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean hasKey = activity.audioCacheService.hasEntry(key);
                            if (hasKey) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);
                                boolean externalStorage = cacheItem.downloaded;
                                if (externalStorage) {
                                    boolean fileExists =
                                            networkStorageAvailable &&
                                                    activity.cachePathExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                                networkStorageAvailable &&
                                                        activity.cachePathExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(key, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            // Runs on the main thread after the pass; only a change triggers a full list redraw.
            Boolean dataChanged = (Boolean)resultObj;
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the share text for an item: the title, with album, artist and year in brackets,
     * followed by the URI when isRemote allows, all wrapped in the listening_to string unless empty.
     * Example: "Song" with album "Best" and year "1999" gives "Song (Best, 1999)". Without a
     * title, the URI alone is used whatever isRemote says, or an empty text if there is no
     * URI.
     */
    private String buildTrackText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String label = audioItem.title;
            if (label != null && label.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The bracket order is album, artist, year, separated by commas. Example: no
                // album, artist Band and year 2001 give Song (Band, 2001).
                if (showAlbum || showArtist || showYear) {
                    label += " (";
                    if (showAlbum) {
                        label += album;
                        if (showArtist) {
                            label += ", " + artist;
                        }
                        if (showYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            label += artist;
                            if (showYear) {
                                label += ", " + year;
                            }
                        } else if (showYear) {
                            label += year;
                        }
                    }
                    label += ")";
                }
                // For remote items the URI follows after a space, inside the listening_to text.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
            text = label;
        }
        // An empty result stays empty, so callers can supply their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }
}
