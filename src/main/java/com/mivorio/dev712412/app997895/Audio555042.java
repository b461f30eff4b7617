/*
 * Runs a player screen for one fixed playlist whose tracks are defined by resource arrays. It
 * either builds the Playlist directly from those arrays or, when the arrays mark it as expandable,
 * asks Audio555042_PlaylistManager to load, expand and save it as JSON. It shows the playlist in a
 * RecyclerView and drives playback by sending action intents to AudioService, which it binds in
 * onStart together with AudioCacheService and unbinds in onStop. Local broadcasts from the audio
 * service, the ringtone service and the playlist manager come back through inner receivers that
 * update the controls and the shared playlist field. Shuffle and repeat modes persist in
 * SharedPreferences, and any change is also pushed to the service's playlist.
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
import android.content.res.Resources;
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
 * Implements the playlist adapter's two listener interfaces, so a tap on a row arrives in
 * onItemClick and a long press builds its menu in onCreateItemContextMenu; the transport buttons
 * report to onClick.
 */
public class Audio555042 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * Static, so all instances of this activity share one gate. isAdEnabled checks it with
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Background colour last applied to the music_controls container. applyColors sets it only
     * when it is given a value other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the text last passed to setTrackTitleText, kept even when the title view is
     * missing. It is saved in instance state and compared with the R.string.no_track text to
     * decide whether the service's now-playing text may overwrite the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a successful cache-service connection and its disconnection or onStop; together
     * with bindPending it decides whether onStop must unbind cacheConnection.
     */
    private boolean cacheBound;
	private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used to register all three receivers in onStart and unregister them
     * in onStop, so these events are delivered only inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background task that reconciles cache entries with files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog and refilled by
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * This scroll offset and the trackInfo strings below hold the content of the track-info
     * dialog. showTrackInfo or the metadata callback fills them before showDialog is called, and
     * they are written to the saved state so the dialog can be rebuilt with the same text after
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
     * Item whose details are being fetched while the progress dialog is up. A non-null value
     * restored in onCreate counts as pending track info, and the cancel listener, the callbacks
     * and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the track-info dialog. It is kept so that cancelling the progress dialog
     * or destroying the activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page could not be read. isNewInvalidHtml compares
     * against it so the same URL is not fetched again. Being volatile, a write from the task
     * listener is seen by the next read on any thread.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * selects the load, expand and save path through the manager instead of building the playlist
     * in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next point at which both the playlist and the service are ready plays track 0
     * and then clears the flag; onCreate starts it as false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has no refresh action or
     * has not been created yet. startRefreshSpinner and stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner when this is true, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. Both dialog buttons and cancel clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It may be replaced by the service's own instance when both
     * describe the same list, or by the one the playlist manager loads or expands.
     */
    private Playlist playlist;
    private PendingWork pendingWork;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to TrackLabels.getLabel when a share would otherwise have no text.
     */
    int currentTrackIndex = -1;
    
    /**
     * Request code of a sound assignment that is waiting for a settings or storage grant: 1 for
     * ringtone, 2 for notification sound, 3 for alarm sound, and -1 when none is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the playlist index of the track waiting to be set as a sound (requestStoragePermission
     * and requestWriteSettingsPermission store their trackIndex here); -1 when none is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast; each new message replaces its text and shows it again,
     * so quick mode changes do not stack several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyThemeColors, which onCreate calls, replaces both before they are
     * used for tinting.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, and bindPending is set as soon as
     * bindService is called. Together they stop onStart from binding twice and let onStop unbind a
     * connection that has not reported back yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context-menu and action-bar entries; each menu item is added only while its
     * flag is true, and onContextItemSelected checks it again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * State for the blinker runnable: whether the next tick shows or hides the current-time label.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so every runnable
     * posted to it by the dialog callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList first sees it with the service ready consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles this
     * screen's playlist with the one the service holds and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's serviceRef; the checks below allow for
            // get() returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // update the UI
            updateNowPlaying();

            // When the service is paused on this same playlist, the blinking of the time label is
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.stop();
                }
            }

            // Three cases: if the service has no playlist or an empty one, it is given this one
            // with auto start off; if it holds the same list, this screen adopts the service's
            // instance so both share one current index and state, and the adapter is rebound to
            // it; if the service plays a different list, it is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null ||
                    currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track requested by the launching intent takes priority over a pending refresh;
                // after either one plays, both markers are cleared so a reconnection does not
                // replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh)
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * Connection to AudioCacheService. On connect it selects "audio_cache.dat" as the service's
	 * current file and calls mergeCacheFile with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555042_cache.dat");
		}

        @Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
            // Work that depended on the cache service is dropped when the connection is lost.
            pendingWork = null;
		}
	};

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The view becomes visible when titleVisible is true and the flag is then flipped,
                // so successive ticks alternate; INVISIBLE rather than GONE keeps its space so the
                // other controls do not shift.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then reposts itself one second later
     * only while the service still reports playing, so the loop ends by itself on pause or stop.
     * updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service knows none, and the label then reads 0:00
                // instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Posting on the seek bar runs the next tick on the UI thread; once seekBar is
                    // set to null in onStop the runnable stops at its null check.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * A background of -1 leaves the controls background unchanged. controlsColor is passed on to
     * applyThemeColors, where -1 means take the colour from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int controlsColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(controlsColor);
    }

	/**
	 * Returns the class-name array from resources, as requested by the base activity.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

    @Override
	protected final String getActivityTitle()
	{
        Resources resources = getResources();
        int id = R.string.Audio555042_activity_title;
		return resources.getString(id);
	}

    /**
     * Delegates to the static gate shared by every instance of this screen.
     */
    @Override
	protected final boolean isAdEnabled()
	{
		return adGate.isEnabled(this, "none");
	}

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class reloads its ads, the content ad in contentAdLayout is loaded again.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        AdManager.loadContentAd(Audio555042.this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then chooses the
     * playlist path. If the manager is busy, the screen waits for its broadcasts; if the playlist
     * is expandable, a saved copy is requested; otherwise the playlist is built at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555042_activity_title);

        // The stub is replaced by the music_controls layout. With -1 as the inflated id, the new
        // root keeps the id from that layout; applyColors relies on this when it looks up
        // R.id.music_controls as a LinearLayout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up once here, and updatePlayPauseButtons looks them up
        // again if they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the following calls use it without a null
        // check. Fixed size means adapter changes never resize the RecyclerView itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows the track-info dialog open or a fetch in
        // progress; it changes the maximum age asked for when the playlist is loaded.
        boolean trackInfoPending;
        if (bundle != null)
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved also counts as pending, even if
            // the dialog flag was false.
            if (pendingTrackInfoItem != null)
            {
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
            // The saved title is put back on screen straight away, before the service connects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // Key names are paired as in onSaveInstanceState: "PendingRingtoneType" carries the
            // request code and "PendingRingtoneTrack" carries the track index, so a permission
            // flow survives recreation.
            pendingRequestCode = bundle.getInt("PendingRingtoneType", -1);
            pendingRingtoneType = bundle.getInt("PendingRingtoneTrack", -1);
        }
        else
        {
            trackInfoPending = false;
        }

        // A track index from the launching intent is remembered until both the service and the
        // playlist are ready.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;

        // When the manager is not loading, this screen starts the work itself; when it is loading,
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast will follow.
        if (!Audio555042_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio555042_track_types,
                R.array.Audio555042_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours. It drops to 0 when the saved
                // state shows the track-info dialog open or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable case: the playlist comes straight from the four resource arrays
                // and takes the stored shuffle and repeat modes. The name string is the same one
                // used as the asset folder fallback when track info is read.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio555042/playlist_997895_712412_555042";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio555042_track_files,
                    R.array.Audio555042_track_titles,
                    R.array.Audio555042_track_descriptions,
                    R.array.Audio555042_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                // refreshList creates the adapter for the new playlist and may start an autoplay
                // if the service is already bound.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Expandability is computed here only on a fresh start; after recreation it was
            // already restored from the bundle.
            if (bundle == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio555042_track_types, R.array.Audio555042_track_files);
            }
            // If the manager is already expanding, the refresh spinner is requested so it matches
            // the work in progress.
            if (Audio555042_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a sound assignment is
     * pending, the flow goes on to the storage-permission step; otherwise the pending request is
     * dropped. The base class always receives the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm, and a grant sets the stored track
     * as that sound. An empty grant array, such as from an interrupted request, is treated as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class, so a later grant cannot act on old data.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's saved status decides the
     * step: EXPANDED runs the expansion again, SAVED loads the saved copy with a 24-hour maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio555042_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance and returns whatever the base
     * class retains; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangeRetained = true;
        Object instanceData = super.onRetainCustomNonConfigurationInstance();

        return instanceData;
    }

    /**
     * Saves the dialog contents, the permission flow and the menu and spinner flags so onCreate
     * can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The pending item is written only when present, so a restore reads null when no fetch was
        // running.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastInvalidHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction",
            needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable",
            playlistIsExpandable);

        bundle.putString("StatusText",
            statusText);
        // The request code goes under "PendingRingtoneType" and the track index under
        // "PendingRingtoneTrack", the same pairing onCreate reads back.
        bundle.putInt("PendingRingtoneType", pendingRequestCode);
        bundle.putInt("PendingRingtoneTrack", pendingRingtoneType);
    }

    /**
     * Reads the player type, binds both services once, registers the three receivers if needed,
     * and refreshes the controls. The service usually connects later, so this first refresh tends
     * to show the idle state until onServiceConnected runs.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings are made inside this one guarded block, so bindPending also tells onStop
        // that cacheConnection must be unbound.
        if (serviceBound == false && bindPending == false)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            // The START intent carries player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so registration happens once per start and is
        // matched by one unregistration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state right away; the service may not be bound yet.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters all receivers and drops cached views, in that order.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is already saving avoids queuing a second save of
        // the same file.
        if (playlistIsExpandable && !Audio555042_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // cancel(true) may interrupt the background loop, which also checks isCancelled between
        // items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is copied before it is cleared, so the cache connection is still unbound
        // when it was requested but never reported connected.
        boolean cachePending = bindPending;
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cachePending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart; updateNowPlaying finds the seek bar
        // afresh each time.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Saves the list scroll position and the playlist's current track and state on every pause,
     * and clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        configChangeRetained = false;
    }

    /**
     * Stops any running track-info fetch and clears the service reference before the base class
     * tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		// With the reference gone, any late callback that checks audioService sees no service.
		audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown while the
     * information loads. The system creates each once and reuses it, so its content is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info dialog
            case 2:
                // Inflated without a parent because AlertDialog.setView supplies the container;
                // the field keeps it so onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears the flag, so a later save of
                                // the instance state does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            // Progress dialog while the track info is loaded
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // removes the managed dialog so it is not restored after recreation. If no task is
                // running, nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields. Case 3 starts the background fetch,
     * so showDialog(3) both shows the spinner and begins loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Without the flag or the inflated view the dialog is shown as it was last filled.
                if (showingTrackInfo == false || trackInfoView == null)
                {
                    return;
                }
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the "no title" string instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream status, description) shows its
                // heading, divider and text only when the value is non-empty, and hides all three
                // with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; the offset is 0 for a freshly loaded dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            // Starts loading info for pendingTrackInfoItem; the result arrives in showTrackInfo or
            // in the metadata callback below, and either one replaces this dialog with dialog 2.
            case 3:
            {
                // With no item, the dialog is removed through a posted runnable so the removal
                // happens after the current showDialog call returns.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                // Live streams: a URL equal to the last one that failed as a status page is not
                // fetched again and is shown at once with empty metadata; a null URL is handled
                // the same way.
                if (item.type.isLiveStream())
                {
                    if (isNewInvalidHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                // A page that holds no status is kept in lastInvalidHtml, so it
                                // is not fetched again; other errors may pass.
                                @Override
                                public void onError(String url, int code)
                                {
                                    if (code == StreamInfoTask.NOT_A_STATUS_PAGE
                                        || code == StreamInfoTask.BAD_STATUS_PAGE)
                                    {
                                        lastInvalidHtml = url;
                                    }
                                }
                            };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        String[] uris = new String[] { item.uri };
                        task.execute(uris);
                    }
                    else
                    {
                        // Empty metadata makes showTrackInfo use only the item's title and
                        // description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Files and assets: tags are read into TrackMetadata and the dialog fields are
                    // filled on the handler thread. An empty tag title falls back to the item
                    // title, the stream-status text is empty, and the description always comes
                    // from the item.
                    MetadataCallback listener = new MetadataCallback()
                        {
                            @Override
                            public void onMetadata(TrackMetadata metadata)
                            {
                                // Null metadata means the file's tags could not be read.
                                final String title = metadata != null ? metadata.title : null;
                                final String album = metadata != null ? metadata.album : null;
                                final String artist = metadata != null ? metadata.artist : null;
                                final String year = metadata != null ? metadata.year : null;
                                // Clearing these first means a later cancel of the progress dialog
                                // finds no task and does nothing.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                // Example: a tag title of "" with an item title
                                                // "Intro" shows "Intro".
                                                trackInfoTitle = title != null && title.length() > 0 ?
                                                    title : item.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        };
                    // Bundled assets are opened as a file descriptor, while other items are read
                    // from their URI by RemoteTrackInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetName = item.uri;
                            // The asset path is the playlist folder joined with the item URI; with
                            // folder "music" and URI "one.mp3" it opens "music/one.mp3". A null or
                            // empty folder leaves the URI unchanged, and a missing playlist uses
                            // the built-in folder name.
                            String folder = playlist != null ? playlist.folder : "Audio555042/playlist_997895_712412_555042";
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                            descriptors[0] = getAssets().openFd(assetName);
                            task.execute(descriptors);
                        }
                        catch(IOException ioe)
                        {
                            // An asset that cannot be opened as a descriptor still gets a dialog,
                            // built from the item's own title and description.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        // The URI is passed as the single parameter to the task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        String[] uris = new String[] { item.uri };
                        task.execute(uris);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each entry's group id encodes the action and its item id is the playlist index, which
     * onContextItemSelected reads back. An invalid index or a missing playlist gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist == null || playlist.isValidIndex(index) == false)
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, Menu.NONE,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that hasTelephony accepts.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            contextMenu.add(1, index, Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            contextMenu.add(2, index, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            contextMenu.add(3, index, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            contextMenu.add(4, index, Menu.NONE,
                R.string.audio_context_menu_share);
        }
        // The download, cancel and delete entries appear only for cacheable items that are not
        // live streams.
        if (item != null && item.isCacheable() && !item.type.isLiveStream())
        {
            contextMenu.add(11, index, Menu.NONE,
                R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, index, Menu.NONE,
                R.string.audio_context_menu_download);
            contextMenu.add(13, index, Menu.NONE,
                R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, index, Menu.NONE,
                R.string.audio_context_menu_delete_download);
        }
        // Play and play-from-here are always offered; pause and stop only for the row that the
        // service is currently on within this playlist.
        contextMenu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        contextMenu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_from_here);
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
            contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
    }

    /**
     * playlistChanged doubles as the "handled" result: any case that leaves it false passes the
     * item on to the base class, whose answer is returned.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
        boolean playlistChanged = false;
        final int id = menuItem.getItemId();
        switch (id)
        {
            // Current track
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                playlistChanged = true;
                break;
            // Refresh records the scroll position, asks the manager to rebuild the playlist from
            // resources and logs two analytics events.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio555042_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555042");
                Analytics.trackEvent("Audio", "Refresh", null);
                playlistChanged = true;
                break;

            // Share
            case R.id.share:
            {
                // The shared text comes from the service's now-playing text (ignored when it is
                // the "no track" text) with a remote item's URI appended after a space; otherwise
                // from the playlist's current item; otherwise from a TrackLabels label.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String music = audioService.getNowPlayingText();
                    if (music != null && music.length() > 0 &&
                        music.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlaying = getString(R.string.listening_to, music);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item);
                }
                // If every source gave empty text, a generic label is used so the share never
                // sends an empty message.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);

                playlistChanged = true;
                break;
            }
            // Stop shuffling
            case R.id.shuffle_mode_off:
                // Shuffle changes leave playlistChanged false, so the base class also receives the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Shuffle
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat off
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists and are then reported as
                // handled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    playlistChanged = true;
                }
                break;
            // Repeat all songs
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    playlistChanged = true;
                }
                break;
            // Repeat single song
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    playlistChanged = true;
                }
                break;
            // Stop
            case R.id.stop:
                // Stop goes to the service as an intent naming its own stop action and class, and
                // is reported as handled even without a service.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                playlistChanged = true;
                break;
            // Unknown option
            default:
                break;
        }
        if (playlistChanged == false)
        {
            boolean result = super.onOptionsItemSelected(menuItem);
            if (result)
            {
                playlistChanged = true;
            }
        }
        return playlistChanged;
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id selects the action set in onCreateItemContextMenu and the item id is the
     * playlist index; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int id = menuItem.getItemId();
        // Item id -1 carries no playlist index, so the base class handles it.
        if (id == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Track info
            case 6:
                // Showing dialog 3 is what starts the fetch, because onPrepareDialog launches it
                // for the pending item.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone
            case 1:
                // Ringtone, notification and alarm share one two-step flow: the write-settings
                // permission first (only asked when missing), then the storage permission, both
                // using request codes 1, 2 and 3.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            // Notification sound
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            // Alarm sound
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Share
            case 4:
                // Shares the chosen row's text; a missing playlist or item shows an error toast
                // and nothing is sent.
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download and play when cached
            case 11:
                // Builds a PLAY intent for AudioService carrying the index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved playlist, wraps it in a
                // PendingIntent and gives it to the cache service with the download.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play intent and the load intent do not match each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio555042_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }
                        // The load intent names the same JSON file that savePlaylist writes.
                        Intent loadIntent = Audio555042_PlaylistManager.createLoadIntent(this,
                            "Audio555042_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(item.uri, false, true,
                                startPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                item.uri);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                startPendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio555042_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio555042");
                    }
                }
                break;
            // Download
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else // Service not bound, so send an intent
                        {
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                item.uri);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play
            case 14:
            // Both play entries start the chosen index through playTrack.
            case 15:
                playTrack(id);
                getEventName();
                getString(R.string.Audio555042_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555042");
                break;
            // Pause
            case 16:
                // Pause acts only when the service is on this row within this playlist; retries
                // and auto start are reset before the pause action is sent.
                if (audioService != null && playlist != null)
                {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    if (playingThis)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    if (playingThis)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset playback position
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    if (playingThis)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    // Redrawing lets the rows show the reset progress.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete cached file
            case 19:
                // Deletes the cached file either directly through the bound service or through a
                // DELETE intent.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else // Service not bound, so send an intent
                        {
                            Intent intent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                item.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shows share as a permanent action when enabled and removes it otherwise. Refresh is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping the menu item lets the spinner methods replace its icon with the progress layout
        // later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Transport and mode buttons. Play gives the service this playlist and plays its current
     * index, or index 0 when there is no playlist. Previous and next go through the service only
     * while it plays this playlist; otherwise they move this playlist's cursor and redraw the
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // The play path expects the service to be bound; without it the click does nothing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio555042_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555042");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist guarantees audioService is non-null before it is used here.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Says only that the service holds this same playlist, not that it is playing; callers combine
     * it with a state check when they need one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Example: after onError records URL U, isNewInvalidHtml(U) is false, so the next request for
     * U shows the dialog without fetching; a null URL also gives false.
     */
    private boolean isNewInvalidHtml(String html)
    {
        return html != null && html.equals(lastInvalidHtml) == false;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Clears the fetch state at once, then on the handler thread closes the progress dialog, fills
     * the dialog fields from the item and stream metadata and shows dialog 2. Artist, album and
     * year are set empty, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Null metadata or the shared empty instance, compared by reference, gives
                    // only the item title and an empty stream-status block.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                    	String newline = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators, for example "Radio", a blank line, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + newline + newline + metadata.getSongTitle() :
                            item.title;
                        // One line each: online status, current listeners with the unique ones,
                        // peak, max listeners, and bitrate.
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status reads as online; the remaining lines are current
                        // with unique listeners, peak, maximum and bitrate.
                        builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on whether the item's URI equals lastInvalidHtml at the
                    // moment the dialog is shown.
                    String analyticsLabel = isNewInvalidHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", analyticsLabel);
                }
            });
    }

    /**
     * Builds share text such as "Title (Artist, Album, Year)", omitting missing parts, wrapped in
     * the listening_to string. An empty result is returned unwrapped, so callers can test its
     * length and fall back.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String trackTitle = item.title;
            // With no title, the URI alone becomes the text and is not appended a second time
            // below.
            if (trackTitle == null || trackTitle.length() == 0)
            {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0)
                {
                    result = item.uri;
                }
            }
            else
            {
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "T", no artist, album "B" and year "Y" gives "T (B, Y)"; with
                // none of the three the title stands alone.
                if (hasArtist || hasAlbum || hasYear)
                {
                    result = trackTitle + " (";
                    if (hasArtist)
                    {
                        result += artistName;
                        if (hasAlbum)
                        {
                            result += ", " + albumTitle;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += albumTitle;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }
                else
                {
                    result = trackTitle;
                }
                // Remote items get their URI appended after a space, so the recipient can reach
                // the stream.
                if (item.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        // The result is wrapped only when non-empty.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Sends EXPAND to the playlist manager with the four resource-array ids and the JSON file
     * name, asking it to save after expanding, and starts the spinner. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio555042_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio555042/playlist_997895_712412_555042";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The builder has no tracks from resources; it hands the manager the name, source, modes
        // and owner class for the playlist it will build.
        Audio555042_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio555042_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio555042_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio555042_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio555042_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
            "Audio555042_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
        startRefreshSpinner();
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // This path runs when the service's list does not match the current playlist but is
            // the same list as the new one; the current index is then carried over.
            if (!servicePlaylist.matches((Object)playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // The service's index is kept if it still points at the item the service is on;
                // otherwise that item is searched in the new list by identity, then by URI.
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service is on index 3 with item X. If index 3 still holds X, 3 is
                // used; if X moved to 5 in the new list, 5 is used; if X is absent, -1 results and
                // the index is not applied.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied whenever the service already had a playlist.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then runs any pending autoplay without interrupting what
     * the service is doing.
     */
    private void refreshList()
    {
        Playlist currentPlaylist = playlist;

        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio555042);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Reads the first visible row saved by savePlaylistPosition; with no saved value the list
        // starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the bound service; otherwise the requests stay
        // pending for onServiceConnected.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so
                // current playback of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingPlaylistRefresh)
            {
                boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending the method returns here.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws for a stored name that
     * matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            repeatMode = playlist != null ?
                playlist.repeatMode : audioService != null ? audioService.getRepeatMode() :
                Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, retints the indicator, stores it, then
     * shows the message; menu callers pass null, so they get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a following getRepeatMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Retints both indicators from the stored modes, used after the service connects and after a
     * new playlist arrives.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the current image with the primary colour; every other mode restores the
     * shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary colour,
     * while OFF and any other value use the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (mode)
            {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffles when turning shuffle
     * on, retints, stores the mode under PLAYLIST_MODE, then shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when its order differs from this
                // playlist's, so a shared instance is not shuffled twice; with no local playlist
                // it is always shuffled.
                boolean differentOrder = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (differentOrder)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as with the repeat mode, an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            mode = playlist != null ?
                playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
        {
            return;
        }
        // The toast is created once with empty text and its text replaced on each call.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in the
     * activity-private preferences; refreshList reads listIndex back.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // NO_POSITION, as for an empty list, is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
        {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState",
                        playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * The same click listener serves both buttons; each listener tests which, so only
     * BUTTON_POSITIVE goes ahead. Back or an outside touch reaches the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, whose result arrives in onActivityResult. Any
     * other choice clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Stores the pending request, then sets the sound at once if storage permission is already
     * granted. Otherwise it asks, first through a rationale dialog when the system suggests one,
     * and onRequestPermissionsResult finishes the flow with the same code.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog runs only when the system reports that the user has already
            // declined once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code, which equals requestCode
                                    // unless another request replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Audio555042.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; the pending request is
            // then cleared.
            switch (requestCode)
            {
            case 1:
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone type; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid item exist, that the
     * item is not a live stream and that a ringtone is set only with telephony; then starts
     * SetRingtoneService with the item, folder and sound type. Each failed check shows a toast
     * instead.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams cannot become sounds; the toast names the sound type.
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch (soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Replaces the refresh icon with the progress layout, or records the request when the menu
     * does not exist yet so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and also drops any request that was waiting for the menu.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves this playlist to the index, then has the service play that index. Nothing is sent when
     * the adapter is missing, has no item there, or the service is not bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter lookup doubles as a check that the index holds an item.
        AudioItem selectedItem = adapter != null ?
            (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;

        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is looked up again on the next title update.
            trackTitleView = null;
            // If the service has not connected yet, it is bound with the same play intent;
            // onServiceConnected then refreshes the controls.
            if (serviceBound == false)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays and is logged as a play event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio555042_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555042");
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge as the maximum age in
     * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.action.LOAD",
            null, this, Audio555042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
            "Audio555042_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }

    /**
     * Looks up the seek bar again, then shows either the idle state or the service's track,
     * position and duration. It starts the one-second updater while playing and installs a seek
     * listener.
     */
    private void updateNowPlaying()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // With no service, or a service playing another list, the controls reset to zero, the
        // title reads "no track", blinking starts and the list is redrawn.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // A service with no track leaves the bar at 0 and skips the time labels.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when the view is not cached, no text is
            // recorded, or the title reads "no track", so a message set by the receiver stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String currentTime = "0:00";
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentTime);

            int duration = audioService.getDuration();
            String trackDuration = "0:00";
            if (duration != -1)
            {
                trackDuration = TimeFormatter.format(duration);
            }
            setTotalTimeText(trackDuration);

            // The updater keeps itself going from here while the service reports playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // Only user drags act: they seek the service when it plays this playlist and always update
        // the time label. Changes made in code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser || audioService == null)
                    {
                        return; // Ignore programmatic progress change
                    }
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file that
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.action.SAVE",
            null, this, Audio555042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME",
            "Audio555042_playlist.json");
        // The manager takes the playlist from this static slot rather than from the intent.
        Audio555042_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Picks the primary colour (given, or the toolbar theme's foreground colour when -1), derives
     * the accent from the theme's secondary colour, then tints the controls.
     */
    private void applyThemeColors(int textColor)
    {
        // If the toolbar theme attribute does not resolve, primaryColor keeps its previous value.
        if (textColor == -1)
        {
            int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolvedId != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resolvedId));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Without a toolbar theme the accent equals the primary colour; the mode indicators use
        // the accent.
        accentColor = primaryColor;
        int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolvedId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolvedId), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts blinking the current-time label and makes it visible to begin with. Nothing happens
     * until setCurrentTimeText has cached the view.
     */
    private void startTitleBlink()
    {
        if (titleBlinker == null)
        {
            return;
        }
        // currentTimeView is set only by setCurrentTimeText, so blinking begins after the first
        // time update.
        if (currentTimeView == null)
        {
            return;
        }
        titleBlinker.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the label up once and caches it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the text is saved and compared later even
     * while the view is missing.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("Audio".toLowerCase());
		buffer.append("_event");
		return buffer.toString();
	}

	/**
	 * Background pass over the playlist that brings the cache service's entries in line with files
	 * on disk and with the service's playback state. It returns whether any entry changed, and
	 * onPostExecute redraws the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the background thread reads its playlist and services.
		 */
		Audio555042 owner;

		@Override
		protected void onCancelled()
		{
		}

        @Override
		protected Object doInBackground(Object[] ignored)
		{
            boolean result = false;
		    // Without a playlist or a bound cache service the pass changes nothing and reports
		    // false.
		    if (owner.playlist == null || owner.cacheService == null)
		    {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
		    }
            else
            {
                // When the network check fails, every file is treated as missing, so downloaded
                // entries are marked not downloaded.
                boolean cacheAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // Playback state is written only when the service holds this playlist;
                    // otherwise the empty item matches no row.
                    boolean is_service_item =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem service_item = is_service_item ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isServiceItem = AudioItem.areSame(item, service_item);
                        // A downloaded flag whose file is missing is cleared; a DOWNLOADED state
                        // without the flag gets the flag if the file exists and otherwise returns
                        // to NONE.
                        if (owner.cacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // Example: an entry flagged downloaded with fileName "a.mp3" whose
                            // cache path does not exist is set back to not downloaded and the pass
                            // reports a change.
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = cacheAllowed && owner.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    owner.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Both outcomes count as a change because the flag or the state is
                                // rewritten.
                                boolean fileExists = cacheAllowed && owner.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // Queued entries start downloading when downloads are allowed, for
                            // cacheable non-live items; a PLAYING or STREAMING entry that is not
                            // the service's current item becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    owner.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                // An entry is the service's item only if the service holds this
                                // playlist and the item matches its current one.
                                if (!is_service_item || !isServiceItem)
                                {
                                    owner.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Only the service's current item goes on to the playback-state update.
                        if (!is_service_item || !isServiceItem)
                        {
                            continue;
                        }
                        // Playing maps to STREAMING or PLAYING, paused maps to PAUSED, and any
                        // other state, such as stopped, leaves the entry unchanged.
                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                owner.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                owner.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (!owner.audioService.isPaused())
                        {
                            continue;
                        }
                        else
                        {
                            owner.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                        }

                        result = true;
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; no playback state is
                    // written.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.cacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = cacheAllowed && owner.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists == false)
                                {
                                    owner.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = cacheAllowed && owner.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
		}

		/**
		 * Redraws the list only when the pass finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object changed)
		{
			if (!isCancelled() &&
                ((Boolean)changed).booleanValue() &&
                owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Ignores every broadcast unless the service holds this playlist, then maps playback state,
     * position, now-playing text and errors onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked before the action, so events from another playlist never change this screen.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            // The state name is turned into the enum. Preparing shows pause and resets the
            // position, Paused shows play and stops blinking, Playing refreshes everything, and
            // Stopped resets the bar and blanks the title unless it reads "no track".
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again here.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is blanked only when it is not already the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates set both the bar and the label from SEEK_POSITION, which
                // defaults to 0.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; when the service is stopped and the title is not
                // "no track", the text is blanked, as the Stopped state does.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    newText = "";
                }
                setTrackTitleText(newText);
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this one, a failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the old one: true when the service has none or holds the same list.
                boolean needReload = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap and reapplied, so a loaded playlist
                // cannot override the user's choice.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio555042_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    // The loaded list is written back to the JSON file at once.
                    savePlaylist();

                    // A service that had no list, or the old version of this one, receives the new
                    // list with retries reset.
                    if (needReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be loaded is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, but with no extra save, since the EXPAND intent asked the
                // manager to save after expanding.
                boolean needReload = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio555042_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    if (needReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no expanded playlist is available.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev712412.app997895.Audio555042.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into the enum; only ERROR_EXPANDING has an effect,
                // which is stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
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
