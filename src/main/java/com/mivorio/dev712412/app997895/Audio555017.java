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

public class Audio555017 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    //region Member variables
    private static boolean sAutoRefresh = true;
    /**
     * Static, so one gate is shared by every instance of this activity; isAdEnabled asks it
     * whether ads may show, passing this activity and the key "none".
     */
    private static MivorioActivity.AdGate sAdGate = new MivorioActivity.AdGate();
    /**
     * Background color last passed to applyColors other than -1; it is applied to the
     * music_controls layout whenever that view can be found.
     */
    private int layoutBackgroundColor;

    /**
     * Row position passed to TrackLabels.getLabel to build the fallback share text when neither
     * the service nor describeItem yields any text for the track.
     */
    int scrollToItem = -1;

    /**
     * The three receivers double as registration flags: onStart creates and registers a receiver
     * while its field is null, and onStop unregisters it and sets the field back to null, so each
     * start registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request code of a ringtone action waiting on a permission step (1 ringtone, 2 notification
     * sound, 3 alarm), or -1 when none; it survives the write-settings screen through
     * onActivityResult and is saved under "PendingRingtoneType".
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that pairs with pendingPermissionRequest, or -1 when nothing is pending; it is
     * saved under "PendingRingtoneTrack" and passed to setAsRingtone as the selected item.
     */
    private int pendingPermissionType = -1;


    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    /**
     * The time_current TextView, looked up lazily by setCurrentTimeText; titleBlinker toggles its
     * visibility while playback is paused.
     */
    private TextView titleBlinkView;
    /**
     * Flipped on each blink tick, so the view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the current options menu, or null before the menu is created or when
     * the action was removed; startRefreshAnimation can swap in the progress view only while this
     * is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found. Saved under
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable,
     * since that playlist is loaded and expanded through Audio555017_PlaylistManager.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that Audio555017_PlaylistManager must
     * expand; it decides between loading and building directly in onCreate, and gates the save in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks for track 0 to start once both a playlist and the service are present; consumed by
     * onServiceConnected or refreshList, which clear it after starting.
     */
    private boolean pendingPlaylistPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes priority over
     * pendingPlaylistPlay and is reset to -1 after the first attempt to start it.
     */
    private int autoPlayTrack = -1;
    /**
     * One reused Toast, so a new shuffle or repeat message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the time and title texts, and active
     * shuffle and repeat indicators; the start value stands until applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors first copies primaryColor
     * and then uses the theme's secondary color when a toolbar theme is defined.
     */
    private int secondaryColor = -536870913;
    /**
     * Playlist shown by the adapter. It can be swapped for the service's own playlist object when
     * the two are the same list, so the current index and player state are then shared with the
     * service.
     */
    private Playlist playlist;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * dialog work triggered by metadata callbacks is posted through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Switches for the context-menu ringtone, notification, alarm and share entries and for the
     * share action in the options menu; all start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Looked up again by refreshSeekBar and resetSeekBar and set to null in onStop, so each start
     * finds the view anew.
     */
    private SeekBar seekBar;
    //endregion

    //region Service connections and bindings
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * again; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Service instance taken from the binder; it is left in place on disconnect and in onStop and
     * set to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService: on connect it reconciles this activity's playlist with the
     * service's and starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service from the binder's serviceRef; the null checks below cover a null
            // result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar now that there is a service to read position, duration and
            // state from.
            refreshSeekBar();
            // Playback paused on this activity's playlist resumes the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlayingQueue()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            // Reconciles playlists: a service with no playlist or an empty one receives ours; one
            // holding the same list keeps its own object, which this activity and the adapter then
            // adopt so index and player state stay shared. Either way retries are reset and
            // autostart turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    // Replace the playlist object used by the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority over pendingPlaylistPlay; both are cleared after
                // one start, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistPlay = false;
                }
                else if (pendingPlaylistPlay) {
                    playTrack(0);
                    pendingPlaylistPlay = false;
                }
            }
            // The indicators follow the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set true right after bindService in onStart rather than in the callback, so onStop unbinds
     * even when the connection has not arrived yet.
     */
    private boolean cacheServiceBound;
    private PendingWork pendingWork;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same unwrapping as for the player service; this field is read directly by the
            // context menu and CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Sets the service's current cache file before merging this activity's own cache file,
            // in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops pending work; audioCacheService and cacheServiceBound stay as they were.
            pendingWork = null;
        }
    };
    //endregion

    //region Current time blinker
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so successive ticks alternate
        // visible and invisible; stopTimeBlink forces the view back to visible.
        @Override
        public void run() {
            if (titleBlinkView != null) {
                titleBlinkView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    //endregion

    //region Track info dialog support
    int trackInfoScrollY;
    /**
     * Track info fields filled by fillStreamTrackInfo, shown by onPrepareDialog for dialog 2, and
     * carried through the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info dialog is being fetched; saved under "GettingTrackInfo", and a restored
     * non-null value makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isDifferentFromLastBad: a live stream equal to it skips the stream query and
     * shows empty info. Declared volatile so a write from another thread is seen by those reads.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 should show track info; onPrepareDialog fills the dialog only when it is
     * set, and a restored true makes onCreate pass 0 as the playlist max age.
     */
    boolean showingTrackInfo;
    //endregion

    //region Listening to / repeat / shuffle descriptions
    private String describeItem(AudioItem item) {
        // Builds share text from an item: the title followed by the non-empty parts of album,
        // artist and year in parentheses, then the uri for remote items; with no title, the uri
        // alone. Example: title "Song", album "Best", empty artist, year "2001" gives "Song (Best,
        // 2001)".
        String title = item != null ? item.title : null;
        String album = item != null ? item.album : null;
        String artist = item != null ? item.artist : null;
        String year = item != null ? item.year : null;
        String s = "";
        if (title == null || title.length() <= 0) {
            String url = item != null ? item.uri : null;
            if (url != null && url.length() > 0) {
                // A non-null url means item is non-null here, so item.uri can be read.
                s = item.uri;
            }
        }
        else {
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                // Parts are joined with ", " in album, artist, year order, and the parentheses
                // appear only when at least one part is present.
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // item is non-null on this branch because title came from it. A remote item gets its
            // uri after a space, so title "Song" with uri u becomes "Song u".
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            s = title;
        }
        // The result is wrapped in the listening_to string, or empty when there is no text.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }
    //endregion

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555017_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared gate with this activity and the key "none".
        return sAdGate.isEnabled(this, "none");
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // -1 means no background override; the text color goes to applyThemeColors either way,
        // where -1 means derive it from the toolbar theme.
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        // Keeps the base class reload and adds the content ad in contentAdLayout.
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Activity callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555017_activity_title);

        // Inflates the music controls into the stub; NO_ID keeps whatever id the inflated layout's
        // root declares instead of assigning the stub's inflated id.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; every control routes its clicks to
        // onClick on this activity.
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

        // One local is reused for prev, next, shuffle and repeat, each wired only if present in
        // the layout.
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

        // recyclerView is dereferenced right away, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Kept in a field so savePlaybackState can read the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stopAutoRefresh = false;
        // Restores the keys written by onSaveInstanceState; a saved StatusText is pushed back to
        // the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight when the state was saved suppresses the 24-hour max age used
            // below.
            if (pendingTrackInfoItem != null) {
                stopAutoRefresh = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The two pending permission values come back under the keys used when saving; -1 in
            // either means no ringtone action is pending.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent i = getIntent();
        if (i != null) {
            // -1 when the extra is missing, which leaves autoplay off.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // No playlist-wide autoplay is requested at creation; only autoPlayTrack can start a track
        // from the intent.
        pendingPlaylistPlay = false;

        // While the manager is busy loading, no second load or build is started; the playlist
        // receiver registered in onStart handles the manager's broadcasts.
        if (!Audio555017_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555017_track_types,
                    R.array.Audio555017_track_files);
            // An expandable playlist is loaded from "Audio555017_playlist.json"; the max age is 0
            // when track info was showing or being fetched, otherwise 24 * 60 * 60 * 1000 =
            // 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || stopAutoRefresh ? 0L : 24 * 60 * 60 * 1000L);
            }
            else {
                // A fixed playlist is built in place from the four resource arrays, with modes
                // from preferences and this class name as owner, and shown at once through
                // refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555017/playlist_997895_712412_555017";
                expander = expander.fromResources(
                        this,
                        R.array.Audio555017_track_files,
                        R.array.Audio555017_track_titles,
                        R.array.Audio555017_track_descriptions,
                        R.array.Audio555017_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // With saved state the restored playlistExpandable and needRefreshAction stand; on a
            // fresh start both are recomputed from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555017_track_types,
                        R.array.Audio555017_track_files);
            }

            // An expansion already under way is shown as a spinning refresh action; before the
            // menu exists this only sets refreshAnimating.
            if (Audio555017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int textColor) {
        // With -1, the toolbar theme's foreground color becomes primaryColor; when the theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color, derived from primaryColor, when a toolbar theme is defined.
        secondaryColor = primaryColor;

        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next and the time and title texts get primaryColor; the shuffle and
        // repeat indicators get secondaryColor until updateShuffleIcon or updateRepeatIcon tint an
        // active mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so preference changes made elsewhere apply to the next playback.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player service and the cache service once per start; bindPending blocks a
        // second bind before onServiceConnected sets serviceBound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and a PLAYER_TYPE extra of 0 travel with the bind intent.
            Intent startIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            // cacheServiceBound is raised here, before the callback, so onStop's unbind matches
            // this bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            // Five player broadcasts in the default category; local broadcasts are delivered only
            // within this app's process.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // The ringtone service's success and error broadcasts.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
               localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's loaded, not loaded, saved, expanded and error broadcasts;
            // PlaylistManagerReceiver has no branch for PLAYLIST_SAVED.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
               localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws from whatever service reference is held; onServiceConnected redraws once the
        // binding completes.
        refreshSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on each pause so refreshList can scroll back
        // later.
        savePlaybackState();
        // Reset here; onRetainCustomNonConfigurationInstance raises it again when an instance is
        // retained.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts to the manager's status: EXPANDED triggers a new
        // expansion, SAVED a reload with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio555017_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio555017_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the services it reads are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed or pending connection, and clears bindPending so onStart binds
        // again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unbound independently of the player connection, using its own flag.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistering and nulling lets onStart register fresh receivers on the next start.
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

        // Cached views are dropped so setTrackTitle and the seek bar helpers look them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh action view and stops the paused-time blinker, leaving the time
        // visible.
        stopRefreshAnimation();
        stopTimeBlink();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch, then drops the pending item and the service reference before
        // the base class finishes.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate uses its presence to lower the playlist
        // max age to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is saved so onPrepareDialog can scroll back to it; when the
        // dialog is not showing the key is not written and restores as 0.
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

        // refreshAnimating lets a spinner requested before the menu existed restart after
        // recreation; the other flags restore the menu and playlist mode.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingPermissionRequest);
        outState.putInt("PendingRingtoneTrack", pendingPermissionType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; the base implementation still
        // produces the returned object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen opened by
        // ensureWriteSettingsPermission. If writing is now allowed and an action is pending, the
        // flow continues to the storage permission step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm actions; the first
        // grant result decides, and pendingPermissionType holds the track index to use.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not and for unknown codes too, so a later request
        // starts clean.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }
    //endregion

    //region Options menu support
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with the share icon when enabled, otherwise
        // removed from the menu.
        if (showShareMenuItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps and remembers the refresh item when needed; if an animation was requested earlier,
        // it starts now that refreshMenuItem exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry matching the stored mode: SEQUENTIAL checks
        // shuffle_mode_off, any other mode shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Off is the default entry; ONE_TRACK and ALL_TRACKS select their own entries
                // instead.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // Saves playback state before expanding, so refreshList can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio555017_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555017");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // handled becomes false for shuffle so the item also reaches
            // super.onOptionsItemSelected through the return below.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat choices apply only with a playlist; without one the item falls through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            // Share text: with a service track, the now-playing text (unless it is the no_track
            // string) plus the uri of a remote item; else the playlist's current item through
            // describeItem; if still empty, the label for scrollToItem.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    s = describeItem(currentItem);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, TrackLabels.getLabel(this, scrollToItem));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
            }
            break;

            // Sends the service's stop action through startService rather than calling the service
            // directly.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class sees the item only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Context menu support
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the row position, which
        // onContextItemSelected reads back as the track index. Invalid positions get no menu at
        // all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A known item titles the menu and offers track info (group 6); a null item gets
                // the generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone service; notification, alarm and share depend
            // only on their switches.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Download-and-play, download, cancel and delete (groups 11, 12, 13, 19) appear for
            // cacheable items that are not live streams.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0,
                        R.string.audio_context_menu_download);
                menu.add(13, position, 0,
                        R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0,
                        R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop appear only for the row that is current in the playlist the service
            // is playing.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
        playTrack(position);
        getEventName();
        getString(R.string.Audio555017_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555017");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu.
        int index = item.getItemId();
        Intent intent = null;

        // -1 cannot be a row index, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When settings can be
            // written the storage permission is checked next; otherwise the write-settings dialog
            // comes first and onActivityResult resumes the flow.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    }
                    else {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    }
                    else {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    }
                    else {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                // Shares the describeItem text, or the scrollToItem label when it is empty,
                // through an ACTION_SEND intent; a missing item or playlist shows an error toast
                // instead.
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String s = describeItem(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, TrackLabels.getLabel(this, scrollToItem));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: the row must still be cacheable and not a live stream, checked
            // again here because the playlist may have changed since the menu was built.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem track = playlist.getItem(index);
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) {
                    break;
                }

                // Intent that starts the player with the current playlist and this item selected
                int requestCode = RequestCodes.next();

                final Playlist currentPlaylist = playlist;

                String channelName = track.title;
                Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null,
                        this, AudioService.class);
                // The play intent carries the track index, player type 0, playlist id, the
                // manager's action prefix and the title when there is one.
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio555017_PlaylistManager.actionPrefix());
                if (channelName != null && !channelName.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", channelName);
                }
                // The load intent for "Audio555017_playlist.json" travels inside the play intent
                // as a PendingIntent with its own request code.
                Intent loadIntent = Audio555017_PlaylistManager.createLoadIntent(this,
                        "Audio555017_playlist.json");
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // Invoked by the cache service once the item has been cached
                PendingIntent p = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent the user is told the service could not start and the
                // event is not tracked.
                if (p != null) {
                    // A bound cache service starts the download directly; otherwise the DOWNLOAD
                    // action is started with AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, p);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", p);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                    return true;
                }

                getEventName();
                getString(R.string.Audio555017_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555017");
            }
            break;

            // Plain download: the same checks as group 11, with AUTOPLAY false and no play intent.
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem track = playlist.getItem(index);
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(track.uri);
                }
                else {
                    intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);

                    startService(intent);
                }
            }
            break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Play and play-from-here start the same way at the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio555017_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555017");
                break;

            case 16:
                // Pause and stop act only when this row is the service's current track of this
                // playlist; retries are reset and autostart switched off before the action is
                // sent.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Rewind: the current track seeks to 0 and its cached progress is reset; another
                // row only has its cached progress reset, which needs the bound cache service. The
                // list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file directly when bound, otherwise through the DELETE
                // action.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true.
        return true;
    }
    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            // Dialog 2 shows track info in an inflated view kept in trackInfoView; OK and cancel
            // both clear showingTrackInfo, so the flag is false once the dialog is dismissed.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dlg = builder.create();
            }
            break;

            // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds and prepares it anew; with no task running the
                        // listener does nothing else.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dlg = super.onCreateDialog(id);
                break;

        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown with its text when the field is non-empty and hidden with
        // View.GONE otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // the offset is restored only when a description is shown.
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
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch each time it is prepared, choosing the task by the kind of
            // item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams whose uri equals lastBadHtml skip the stream query and show empty
                // stream info straight away.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoListener listener = new StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener(this, item);
                    // Assets are opened from the playlist folder, or the default folder name when
                    // there is no playlist: uri "a.mp3" in folder "f" opens "f/a.mp3"; an empty
                    // folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio555017/playlist_997895_712412_555017";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new AssetOpenFailedRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other items are read remotely from their uri.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // A null item posts a no-item notice and records an analytics error.
                if (mainHandler != null) {
                    mainHandler.post(new NoItemRunnable(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String info;
        // Metadata counts as present when non-null and not the object returned by
        // StreamMetadata.empty(), compared by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title follows the item title after a blank line: "Radio" and "Tune" give
            // "Radio", an empty line, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Five lines: online or offline (a non-zero status means online), current and unique
            // listeners, peak, max and bitrate, separated by the system line separator.
            info = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            info = "";
        }
        // Artist, album and year are emptied so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fetch state is cleared at once; the dialog swap is posted to the main handler, where the
        // progress dialog is removed before dialog 2 is filled, scrolled to the top and shown.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so it is treated like the last bad one.
        return url != null && !url.equals(lastBadHtml);
    }
//endregion

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPreferences() {
        // Private preferences file holding the shuffle and repeat modes; it is separate from the
        // activity preferences used by savePlaybackState and refreshList.
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, becomes listIndex for
            // refreshList; the player state name and current track go with it, and commit writes
            // synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            String s = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        // Fallback when no preferences are returned: the playlist's mode, else the service's, else
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = audioService != null ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Sets the mode on this playlist and shuffles it when turning shuffle on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode and is shuffled only when playlist is null or
        // hasSameOrder reports a different order.
        Playlist int_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (int_playlist != null) {
            int_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !int_playlist.hasSameOrder(playlist))) {
                int_playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The new mode is persisted so getShuffleMode returns it on later reads and after
        // restarts.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Messages come from the shuffle indicator; the menu passes null and shows none.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current
            // drawable and tints it primaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // Same scheme as getShuffleMode with OFF as the default; an unknown stored name
            // throws.
            String s = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = audioService != null ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Applies the mode to the service and the playlist, redraws the indicator, persists it and
        // shows the optional message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
            // primaryColor, ALL_TRACKS the repeat icon in primaryColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once with empty text, then retargeted with setText for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //region Playlist manager integration
    private void loadPlaylist(long ageAfterWhichToRequestUpdate) {
        // Starts the manager's LOAD action for "Audio555017_playlist.json" with the given max age
        // in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.action.LOAD", null,
                this, Audio555017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555017_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageAfterWhichToRequestUpdate);
        startService(intent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.action.SAVE", null,
                this, Audio555017_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555017_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE service starts.
        Audio555017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio555017_PlaylistManager.class);
        // The expander carries only name, source, modes and owner; the track arrays go as resource
        // ids in the extras, and SAVE_AFTER_EXPANDING asks the manager to save the result.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555017/playlist_997895_712412_555017";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio555017_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555017_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555017_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555017_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555017_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555017_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Nothing is drawn before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio555017));
        }
        else {
            // Replace the playlist object used by the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePlaybackState, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int wantedItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(wantedItem);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // a service paused on this playlist keeps its position. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request nothing more happens; with one, track 0 starts under
                // the same conditions.
                if (!pendingPlaylistPlay) {
                    return;
                }
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingPlaylistPlay = false;
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service onto newPlaylist while keeping its place. If the service's list does
        // not match the current playlist field and is not the same list as newPlaylist, the
        // service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in newPlaylist, first as an item and
                    // then by uri, giving -1 when there is no item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies playlist manager results to the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        //region BroadcastReceiver override
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as playing this list
                // when it has no playlist or holds one that is the same as the old playlist.
                boolean playing =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio555017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override those in the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back straight away through savePlaylist.
                    savePlaylist();
                    // A service that was on the old list, or on none, is handed the new one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshSeekBar();
                    if (audioService != null && isPlayingQueue()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing to load, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load without the extra save, since the expansion request asked the
                // manager to save; the spinner stops even when no playlist came back.
                boolean playing =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio555017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev712412.app997895.Audio555017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; ERROR_EXPANDING is the one case with
                // a visible effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        //endregion
    }
    //endregion

    //region Cache integration
    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the path is empty; otherwise checks the
        // file at the service's cache path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache entries of the playlist's items with files on disk
     * and with the player's state; doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it immediately.
         */
        Audio555017 activity;

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Update playlist item cache states
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once for the whole pass.
                boolean allowStreaming = NetworkState.isAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty()
                    // instead of the service's item, and rows are compared against that.
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentItem = AudioItem.areSame(audioItem, currentTrack);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // An entry marked downloaded keeps the mark only while streaming
                                // is allowed and the cache file exists.
                                if (ci.downloaded) {
                                    if (!(allowStreaming && activity.cacheFileExists(ci.fileName))) {
                                        // Marked as downloaded but its file is missing
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!activePlaylist || !currentItem)) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (activePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file checks run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.downloaded) {
                                    if (!(allowStreaming && activity.cacheFileExists(ci.fileName))) {
                                        // Marked as downloaded but its file is missing
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; the list is redrawn only for a pass that
            // finished uncancelled and changed something.
            if (!isCancelled() && (Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region UI helpers
    private void setCurrentTimeText(String time) {
        // Looks up time_current on first use and caches it.
        if (titleBlinkView == null) {
            titleBlinkView = (TextView) findViewById(R.id.time_current);
        }

        if (titleBlinkView != null) {
            titleBlinkView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Same lazy lookup for time_total.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startRefreshAnimation() {
        // With a menu item the progress view replaces the icon and refreshAnimating becomes false;
        // without one refreshAnimating becomes true so onCreateOptionsMenu starts the animation
        // later.
        boolean scheduleAnimation = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            scheduleAnimation = true;
        }
        refreshAnimating = scheduleAnimation;
    }

    private void stopRefreshAnimation() {
        // Restores the plain action and cancels any deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    //region Seek bar user support
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once per second while the service is playing: a position of -1 shows "0:00",
            // otherwise the formatted position; it stops rescheduling itself once playback stops.
            if (audioService != null && seekBar != null) {
                final int MSEC_PER_SEC = 1000;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, MSEC_PER_SEC);
                }
            }
        }
    };

    private void resetSeekBar() {
        // Clears progress and the current time text without touching the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void refreshSeekBar() {
        // The seek bar is enabled only when the service plays this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                // With a track, max becomes the duration, and the title is refreshed from the
                // service when the title view was dropped, no status is known, or the status is
                // still no_track.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String formattedTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formattedTime);

                    // A duration of -1 shows "0:00" as the total time.
                    int totalDuration = audioService.getDuration();
                    String totalTime;
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-per-second progressUpdater.
                    if (audioService.isPlaying()) {
                        final int MSEC_PER_SEC = 1000;
                        seekBar.postDelayed(progressUpdater, MSEC_PER_SEC);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist;
                // programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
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
            }
            else {
                // Without an active service playlist the controls go idle: bar disabled, times
                // "0:00", title no_track, blinker stopped and list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; otherwise the phone type must not
        // be PHONE_TYPE_NONE.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Blinks the current time while playback is paused
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stops only when the view is known and leaves it visible, so a stop between ticks cannot
        // leave the time hidden.
        if (titleBlinker != null && titleBlinkView != null) {
            titleBlinker.stop();
            titleBlinkView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // holds this playlist.
        boolean showPause = playing && isPlayingQueue();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!showPause ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio555017_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555017");
                }
            }
            else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (vId == R.id.prev) {
                // When the service plays this playlist the previous action is sent; otherwise only
                // the local cursor moves back and the list is redrawn, without playing anything.
                if (isPlayingQueue()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vId == R.id.next) {
                // Same split for next, moving the local cursor with AdvanceReason.MANUAL.
                if (isPlayingQueue()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    private boolean isPlayingQueue() {
        // True when both exist and the service's playlist is the same list as this one; receivers
        // and controls use it to ignore playback of other lists.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    //endregion

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set OK
            }
            else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone
            }
        }
    }

    //region Control/context menu ringtone actions
    private String ringtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        int nameId = 0;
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

    private void setAsRingtone(int selectedItem, int ringtoneType) {
        // Requires mounted external storage; then the index must be valid, the item must not be a
        // live stream, and a ringtone needs a phone service. Each refusal shows a toast explaining
        // it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist curPlaylist = playlist;
            if (curPlaylist != null) {
                if (curPlaylist.isValidIndex(selectedItem)) {
                    item = curPlaylist.getItem(selectedItem);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneName = ringtoneTypeName(ringtoneType);
                        String errMsg = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Without a phone service the device-wide ringtone cannot be set
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
                                curPlaylist.folder);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneName = ringtoneTypeName(ringtoneType);
            String errMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void ensureWriteSettingsPermission(final int requestCode, final int selectedTrack) {
        // Records the pending action, then asks for confirmation; OK opens the write-settings
        // screen for this package with request 50, while cancel or dismissal drops the pending
        // action.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = selectedTrack;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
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
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                l,
                c);
    }

    private void ensureStoragePermission(final int requestCode, final int selectedItem) {
        // Records the pending action. Without storage permission it either explains first (OK then
        // requests with pendingPermissionRequest as the code) or requests right away, and
        // onRequestPermissionsResult finishes; with permission it sets the sound now and clears
        // the pending action.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = selectedItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555017.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        l,
                        c);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    //endregion

    private void playTrack(int index) {
        // The chosen index becomes current even without a service; the item is taken from the
        // adapter, and playback starts only with both an item and a service.
        Playlist curPlaylist = playlist;
        if (curPlaylist != null) {
            curPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this playlist with retries reset and autostart off, then the PLAY
            // action with the index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);

            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null; // reset track title text

            // If the service is not bound yet the same intent binds it; otherwise the seek bar is
            // redrawn.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Updates the controls from player broadcasts; broadcasts are ignored while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue()) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: title from the service, pause button shown, blinker stopped and
                    // position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: position reset, play button shown, and a real title cleared while
                    // the no_track text is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts progress updates through refreshSeekBar.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position moves both the bar and the time text; nothing happens before the
                    // seek bar has been found.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; a stopped service with a real title shows an empty
                // title instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it is.
                String errMsg = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
