package com.mivorio.dev712412.app997895;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Registers itself as the click listener for the control buttons in onCreate. refreshList passes
 * it to PlaylistAdapter as both the context menu listener and the item click listener.
 */
public class Audio555048 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Reconciles the cache entries of the playlist with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Every step of the task reads through this reference, including private fields of the
         * outer instance, so it must be assigned before execute is called.
         */
        Audio555048 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null)
            {
                // A downloaded entry counts as valid only while this flag holds and the cached
                // file exists. Otherwise its downloaded flag is cleared below.
                boolean cacheReadable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a playback service bound, the pass below also aligns playing and streaming
                // marks with the service. The else branch only reconciles downloaded flags.
                if(activity.audioService != null)
                {
                    // sameAsServicePlaylist holds only when the service plays this same playlist.
                    // Otherwise the comparison item is AudioItem.empty(), and isCurrentItem is never
                    // acted on without sameAsServicePlaylist anyway.
                    boolean sameAsServicePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so cancel(true) from onStop ends
                    // the scan between items.
                    for(int i = 0; i < j && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            // Items with no cache entry skip the reconciliation and only reach the
                            // playback-state step further down.
                            if(activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheitem.downloaded)
                                {
                                    // Example: an entry marked downloaded whose file was deleted
                                    // fails isFileCached, so setDownloaded(uri, false) runs and
                                    // the list is marked changed.
                                    if(!(cacheReadable && activity.isFileCached(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheReadable && activity.isFileCached(cacheitem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued entries are handed to the cache service only while
                                // downloads are allowed and the item is cacheable and not a live
                                // stream. Such a hand-off does not count as a change.
                                if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!sameAsServicePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is stamped with the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if(sameAsServicePlaylist && isCurrentItem)
                            {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState playbackState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // Neither playing nor paused: continue moves to the next row,
                                    // so nothing is stamped and changed is not set for this row.
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    audiocacheservice = activity.audioCacheService;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.updateStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Same downloaded-flag reconciliation as the branch above, written with
                    // continue so changed is set only after an actual update.
                    int l = activity.currentPlaylist.size();
                    changed = false;
                    for(int k = 0; k < l && !isCancelled(); k++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(k);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheitem.downloaded)
                                {
                                    if(cacheReadable && activity.isFileCached(cacheitem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheReadable && activity.isFileCached(cacheitem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.currentPlaylist != null)
            {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            // Boxed so it fits AsyncTask's Object result. onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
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

    /**
     * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
     * actions. The playlist itself is taken from the manager's static holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handToService = true;
            // A loaded playlist replaces currentPlaylist, keeps the stored repeat and shuffle
            // modes, is redrawn and saved back, and goes to the service under the handToService
            // rule.
            if("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // handToService is cleared when no service is bound, or when the service holds a
                // non-null playlist that does not match this one. The loaded list is then handed to
                // the service only if it already plays this playlist or has none, and the null check
                // on audioService protects the setPlaylist call below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
                    handToService = false;
                // The modes are read before currentPlaylist is replaced. If getPrefs returned
                // null, the fallback would therefore read them from the old playlist.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist = Audio555048_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    // syncPlaylist already aligns the index with the service and hands the list
                    // over when the service holds the same list. The later setPlaylist repeats the
                    // hand-over only under handToService.
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves. The EXPANDED branch relies on the manager,
                    // which expandPlaylist asks to save after expanding.
                    savePlaylist();
                    if(handToService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // Redraws the controls for the new list. A paused service on this playlist
                    // stops the blinking so the time label stays put.
                    updatePlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                        titleBlinker.stop();
                }
                return;
            }
            // Nothing could be loaded, so the list is rebuilt from resources. The outcome arrives
            // later as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
            if("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Handled like LOADED, but without saving or redrawing the controls. stopRefreshAction
            // runs even when the manager holds no playlist, so the spinner started by
            // expandPlaylist always ends.
            if("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist))
                    handToService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist = Audio555048_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(handToService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
                return;
            }
            // Only the ERROR action reaches the status check. PLAYLIST_SAVED and any other action
            // fall through with no effect.
            if(!"com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException when the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    // Save and load errors change nothing on screen. Only an expansion error needs
                    // the refresh spinner cleared.
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service plays this activity's playlist,
            // so events from another list never touch these controls.
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action))
            {
                // The sender must supply the state extra: Enum.valueOf throws on a null or unknown
                // name.
                String state = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // While a track loads, the service's text becomes the title, the pause button
                // shows, blinking restarts and the position resets to 0:00.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    startBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // seekBar is cleared in onStop, so it may need to be found again before it is
                    // reset.
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startBlink();
                    // A stopped player blanks the title unless it already reads no_track, so the
                    // no-track message survives a stop.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // updatePlaybackUi reloads duration, position and title and restarts
                    // progressRunnable for the new playback.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Pausing stops the blink timer, so the time label no longer toggles while
                    // playback is held.
                    if(titleBlinker != null)
                        titleBlinker.stop();
                    break;

                default:
                    break;
                }
                // Each state change redraws every row, whatever the state was.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // drives both the bar and the time label.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A real text while the service is stopped
                // and the title shows something other than no_track becomes an empty title
                // instead.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            // Only ERROR shows anything: its message, when present, replaces the title.
            // TRACK_CHANGED is received but does nothing here.
            if(!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
        }
    }

    private static boolean ready = true;
    /**
     * Shared by every instance. isAdEnabled asks it with this activity and the key "none".
     */
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
    private int primaryColor;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays set after onStop and is null
     * until the first binding completes, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection arrives. CacheSyncTask, isFileCached and the download menu
     * items fall back or skip when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running scan ends with the activity's visible life.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved and restored with the state, reset to 0
     * for each new info, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. populateTrackInfo fills them, onSaveInstanceState
     * saves them and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * populateTrackInfo sets artist, album and year to empty strings, so onPrepareDialog hides
     * those sections for the info it fills.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null marks a lookup in progress; it is parcelled on
     * save so onCreate treats the recreated activity as having pending track info.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Status page url that last failed as not a status page or a bad one. isNewTrackInfoUrl skips
     * it so it is not fetched again, and volatile makes each write visible to reads on any thread.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * Whether the resource playlist must go through the manager. It drives the save in onStop and
     * the reload in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, playback starts at track 0 as soon as both the service and a playlist exist. It
     * is cleared after one attempt.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu applies it,
     * and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK and cancel clear it, and onCreate restores it
     * to decide whether a fresh playlist load is forced.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private PendingWork cacheHelper;
    /**
     * Found again on each updatePlaybackUi and cleared in onStop, so every user checks for null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel for share text when no track text is available.
     */
    int labelIndex = -1;
    /**
     * Menu group (1, 2 or 3) of a sound-setting request in progress; the row is in
     * pendingItemIndex. -1 in both means none. The pair survives the system permission screens and
     * recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the shown one instead of
     * stacking.
     */
    private Toast toast = null;
    /**
     * Starting values until applyTheme in onCreate replaces them. Icon updates use these two
     * colors for active and inactive states.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag enables one group of context menu items. shareInMenu decides whether the share
     * action stays in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Built when the activity is constructed, on the main thread, so posted runnables run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
     * refreshList first has both service and playlist plays it and resets this to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // Takes the service from the binder's reference, marks the binding complete, then
            // redraws the controls for whatever the service is doing.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                titleBlinker.stop();
            if(currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // A non-empty service list equal to this one is adopted, so activity and service
                // share one object and one index. A different non-empty list is left alone, and an
                // empty or missing one receives currentPlaylist.
                if(playlist != null && playlist.size() != 0)
                {
                    if(currentPlaylist.isSameAs(playlist))
                    {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        // Auto-start is turned off on each hand-over, so only the explicit
                        // playTrack calls below start playback.
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(playlist);
                    }
                } else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // A requested row wins over autoPlayFirst, and both are cleared so a later
                // reconnection does not play again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are redrawn on each connection because the modes may fall back to the
            // service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }

    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // On each connection the service is pointed at its cache file, and this activity's own
            // cache file is merged into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555048_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // cacheHelper is also dropped. onStop relies on cacheBound to decide whether to
            // unbind.
            cacheBound = false;
            cacheHelper = null;
        }

    };
    /**
     * Each tick flips the current time label. blinkOn true shows it and false hides it, then the
     * flag is inverted, so successive ticks alternate.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if(timeCurrentView != null)
            {
                TextView textview;
                int visibility;
                if(blinkOn)
                {
                    textview = timeCurrentView;
                    visibility = View.VISIBLE;
                } else
                {
                    textview = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                textview.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }

    });
    /**
     * Refreshes position and time label, then queues itself 1000 ms later while the service still
     * plays, so the loop ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 while the bar receives the raw value.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    /**
     * Applies the mode to the service and to currentPlaylist, redraws the icon and stores the
     * mode's name under REPEAT_MODE in the getPrefs file. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(currentPlaylist != null)
            currentPlaylist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right away.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores the mode on both playlists and under PLAYLIST_MODE, and redraws the icon. Choosing
     * SEQUENTIAL does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist playlist = null;
        if(audioService != null)
            playlist = audioService.getPlaylist();
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // The service's list is shuffled only when its order differs from the freshly shuffled
            // currentPlaylist, so a shared list shuffled above is not shuffled again.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)))
                playlist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Worked example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
     * Live)". File-based items get a space and the path appended. Without a title, only the path
     * is used. A non-empty text is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in artist, album and year order, skipping missing
                // ones. Example: artist Band and year 1999 without album give "Song (Band, 1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String withDetails = title + " (";
                    if(hasArtist)
                    {
                        withDetails = withDetails + artist;
                        if(hasAlbum)
                            withDetails = withDetails + ", " + album;
                        if(hasYear)
                            withDetails = withDetails + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        withDetails = withDetails + album;
                        if(hasYear)
                            withDetails = withDetails + ", " + year;
                    } else
                    if(hasYear)
                    {
                        withDetails = withDetails + year;
                    }
                    title = withDetails + ")";
                }
                // The uri is appended after a space only when isRemote is true. Otherwise the
                // title alone is used.
                text = audioitem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        // An empty result stays empty, so callers can fall back to another text, as the share
        // actions do with TrackLabels.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * maxAgeMillis is a maximum age in milliseconds passed to the playlist manager. 86400000 is
     * 24 × 60 × 60 × 1000, one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.action.LOAD", null, this, Audio555048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555048_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With stream metadata, the title gains the stream's song title after a blank line, and the
     * shoutcast text lists status, listeners, peak, maximum and bitrate, one per line. Without
     * metadata only the item title and description are kept.
     */
    private void populateTrackInfo(AudioItem audioitem, StreamMetadata trackinfo)
    {
        String shoutcastInfo;
        if(trackinfo != null && trackinfo != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            if(trackinfo.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.title + separator + separator + trackinfo.getSongTitle();
            else
                trackInfoTitle = audioitem.title;
            // A status of 0 selects the offline string and any other value the online one.
            shoutcastInfo = getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackinfo.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackinfo.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackinfo.bitrate));
        } else
        {
            trackInfoTitle = audioitem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Called from lookup callbacks. It clears the lookup state, then posts to the main handler so
     * the dialog calls run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Removes progress dialog 3 before building info dialog 2 from fresh fields,
                    // scrolled to the top.
                    removeDialog(3);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri differs from the last rejected
                    // status page.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored. The Toast is created once and only its text changes
        // afterwards.
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable with the active tint, and any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. The other modes use the plain repeat
     * drawable, active for ALL_TRACKS and inactive otherwise. The setColorFilter after the switch
     * sets the tint that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; exactly one of
     * play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        // Buttons are found on first use and kept. A missing view leaves that button unchanged.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a cache service or a file name. Otherwise it checks for a file at the path the
     * service builds for the name.
     */
    private boolean isFileCached(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the request, then either asks for storage permission or, when it is already granted,
     * runs setAsSound at once and clears the pending pair.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage writing is allowed.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the system advises an explanation, a dialog comes first. OK (BUTTON_POSITIVE,
            // -1) starts the request with the stored code, and Cancel (-2), any other button or a
            // back press clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        case -2:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Audio555048.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            return;

                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }

                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }

                };
                showPermissionDialog(message, onclicklistener, oncancellistener);
                return;
            }
            // The answer comes back through onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to sound types 1 (ringtone), 2 (notification) and 4
        // (alarm), as getSoundTypeName reads them.
        switch(requestCode)
        {
        case 1:
            setAsSound(position, 1);
            break;

        case 2:
            setAsSound(position, 2);
            break;

        case 3:
            setAsSound(position, 4);
            break;

        default:
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to open the system screen that lets this app change system settings. The
     * pending pair carries the request until onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case -2:
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The data uri names this app's package, so the settings screen opens on its
                    // own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                    // Request code 50 is the one onActivityResult waits for before continuing with
                    // requestStoragePermission.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    return;
                }
            }

        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }

        };
        showPermissionDialog(message, onclicklistener, oncancellistener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        // One listener serves both buttons and tells them apart by its which argument. The cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Hands playlist to the service unless the service holds a different playlist, in which case
     * nothing changes. When the service holds an equal list, the index is kept. When it holds a
     * matching but unequal list, the index is re-pointed at the service's current item.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // Index repair runs only when the service's list does not match currentPlaylist
                // but isSameAs playlist. A different list ends the method before anything is
                // handed over.
                if(!servicePlaylist.matches((Object)currentPlaylist))
                {
                    if(!servicePlaylist.isSameAs(playlist))
                        return;
                    // The service's stored index is reused if it still holds the same track as the
                    // service's current item. Otherwise the item is looked up in playlist, first
                    // as an item and then by its path. A result of -1 fails isValidIndex and
                    // leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = playlist.indexOf(audioitem);
                            if(index == -1)
                                index = playlist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service holds a list, whether or not the
                // index changed.
                playlist.playerState = audioService.getState();
            }
            // The list reaches the service whenever the service holds no list, holds a matching
            // one, or passed the isSameAs check, and the retry count restarts.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the progress view on the refresh item. Without the item, refreshPending is set so
     * onCreateOptionsMenu can show it later.
     */
    private void updateRefreshAction()
    {
        boolean flag = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            flag = false;
        }
        refreshPending = flag;
    }

    /**
     * Clears the progress view and any pending request for it. It is called when expansion ends
     * and in onStop.
     */
    private void stopRefreshAction()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshPending = false;
    }

    private boolean isNewTrackInfoUrl(String url)
    {
        // False for a null url or the one stored as the last bad status page. With nothing stored,
        // any non-null url passes.
        return url != null && !url.equals(lastBadTrackInfoUrl);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.action.SAVE", null, this, Audio555048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555048_playlist.json");
        // The playlist reaches the manager through its static holder, set before the service
        // starts, and not through the intent.
        Audio555048_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current index in this
     * activity's private preferences (getPreferences(0)). refreshList scrolls back to the stored
     * row.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int row = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible. It is stored as 0 so a later scroll stays in
            // range.
            if(row == -1)
                row = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", row);
                    if(currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555048_PlaylistManager.class);
        // An empty automatic playlist with the current modes becomes the manager's current
        // playlist. The manager fills it from the four resource arrays named below.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Audio555048/playlist_997895_712412_555048";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClass = getClass().getName();
        Audio555048_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555048_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555048_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555048_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555048_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555048_playlist.json");
        // Asks the manager to save the expanded list, which is why the EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop ends it.
        updateRefreshAction();
    }

    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // First call creates the adapter with this activity as its three listeners. Later
            // calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio555048));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(currentPlaylist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // Scrolls to the row stored by savePlaybackState, or 0 when none was stored.
            int row = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(row);
        }
        if(currentPlaylist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameAsServicePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or paused on
                // another list. Example: autoPlayTrack 3 while the service is paused on this list
                // plays nothing, yet the request is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With no requested row and no autoPlayFirst, it returns before autoPlayFirst is
                // cleared.
                if(!autoPlayFirst)
                    return;
                boolean sameAsServicePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed named file, separate from getPreferences(0), which holds list position and
        // player state.
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        // The playlist and service fallbacks are reached only when getPrefs returned null.
        if(repeatmode == null)
        {
            if(currentPlaylist != null)
                return currentPlaylist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(currentPlaylist != null)
                return currentPlaylist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a bound service whose list isSameAs currentPlaylist. This gate decides
        // whether controls send commands to the service or move the local index.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime check for writing system settings, so true is returned.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A phone type of 0 (PHONE_TYPE_NONE) means no telephony. A missing TelephonyManager is
        // treated as having a phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private void updatePlaybackUi()
    {
        // Found again on each call because onStop drops the cached bar. Without it nothing on the
        // controls is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is unset or reads no_track, so text from a
                // NOW_PLAYING broadcast is kept.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String timeText;
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // progressRunnable keeps the bar moving while playback runs, starting one second
                // from now.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every call. Only moves made by the user seek, and the
            // service seeks only while it still plays this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Not playing this playlist: the bar is disabled and reset, times read 0:00, the title
        // shows no_track, blinking starts and all rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so later comparisons and state
        // saving still see the latest title.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void startBlink()
    {
        // Blinking starts only when the time label exists, and the label is made visible as it
        // starts.
        if(titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private String getSoundTypeName(int type)
    {
        int resId;
        // Types are 1 ringtone, 2 notification sound and 4 alarm sound. Any other value throws
        // IllegalArgumentException.
        switch(type)
        {
        case 1:
            resId = R.string.ringtone;
            break;

        case 2:
            resId = R.string.notification_sound;
            break;

        case 4:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setAsSound(int position, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and a phone for ringtones. Each failure shows a long toast and returns.
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(currentPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem;
        if(currentPlaylist.isValidIndex(position))
            audioitem = currentPlaylist.getItem(position);
        else
            audioitem = null;
        if(audioitem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioitem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasPhone() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the type. Its RINGTONE_SET
        // and ERROR broadcasts are the ones SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The index is set on the activity's playlist even when no item is found. The service is only
     * started when the adapter yields an item for index and a service is bound.
     */
    private void playTrack(int index)
    {
        if(currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        // The adapter's item decides whether playback may start. The local index was already set
        // above in any case.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            // The play action and the class come from the service itself, and the extra picks the
            // row to start at.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind. onServiceConnected then
            // redraws the controls, so updatePlaybackUi is skipped here.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * -1 for controlsBackground leaves the controls background unchanged.
     */
    @Override
    protected final void applyColors(int controlsBackground, int accent)
    {
        if(controlsBackground != -1)
        {
            primaryColor = controlsBackground;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(primaryColor);
        }
        applyTheme(accent);
    }

    private void applyTheme(int accent)
    {
        // An accent of -1 takes the toolbar theme's foreground color. When the theme attribute is
        // missing, activeColor keeps its previous value.
        if(accent == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                accent = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = accent;
            }
        } else
        {
            activeColor = accent;
        }
        // inactiveColor derives from activeColor through the toolbar theme's secondary color, or
        // equals it when there is no toolbar theme.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        // Play, pause, previous, next and both time labels take the active color. Shuffle and
        // repeat start with the inactive tint until their update methods run.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null)
            trackTitleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        // Group ids carry the action and item ids the row, and onContextItemSelected reads both
        // back. 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 13 and 19
        // caching, 14 and 15 play, 16 pause, 17 stop, 18 rewind.
        if(currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem audioitem = currentPlaylist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if(ringtoneEnabled && hasPhone())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            // Caching actions are offered only for cacheable items that are not live streams, as
            // CacheSyncTask requires for downloads.
            if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
            {
                contextmenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextmenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            contextmenu.add(14, position, 0, R.string.audio_context_menu_play);
            contextmenu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop are offered only for the row the service is currently playing from
            // this list.
            if(audioService != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
            {
                contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio555048_activity_title);
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio555048_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555048");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        // Play hands currentPlaylist to the service and starts at its current index, or at 0 when
        // there is no playlist.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio555048_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555048");
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // While the service plays this list, previous and next move the service. Otherwise
            // only the local index moves and the rows are redrawn.
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves what onCreate restores under the same keys: track info dialog state, refresh
        // flags, expandability, status text and the pending permission pair.
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadTrackInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the last stored offset is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRingtoneType", pendingPermissionRequest);
        bundle.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is read again on each start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);
        // Guarded so repeated onStart calls do not bind twice. Both services are bound with
        // BIND_AUTO_CREATE (1), and the cache service is bound in the same step.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so start and stop pair up.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555048.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Draws the controls before the service connects. onServiceConnected draws them again once
        // it does.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache scan and unbinds. unbindService is called only after bindService, because
     * unbinding an unbound connection throws. The cached views are dropped so they are looked up
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio555048_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Copied before serviceBinding is cleared, because the cache bind was requested together
        // with the audio bind in onStart.
        boolean cacheBinding = serviceBinding;
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return from the stopped state an expandable list is refreshed according to the
        // manager's status: EXPANDED expands again and SAVED reloads with a one-day maximum age.
        // Other statuses leave the list as it is.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio555048_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here covers every exit path, since onPause runs before the activity stops or is
        // destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Code 50 comes from the write-settings screen. The permission is checked again with
     * canWriteSettings, and resultCode is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            // Storage permission is requested next with the stored group and row. If the user did
            // not grant write settings, the pending pair is dropped.
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
            } else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 run setAsSound for the stored row when the first result is granted (0),
        // with types 1, 2 and 4. The pending pair is cleared whatever the outcome.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsSound(pendingItemIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the row set in onCreateItemContextMenu. -1 marks items that did not come
        // from that menu and goes to the superclass.
        int position = menuitem.getItemId();
        if(position == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId != 6)
        {
            Intent intent = null;
            boolean progressReset = false;
            groupSwitch:
            switch(groupId)
            {
            // Ringtone, notification and alarm need write-settings permission first. Without it
            // the settings screen opens, and storage permission follows through onActivityResult.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(position);
                        if(audioitem != null)
                        {
                            String text = nowPlayingText(audioitem);
                            // Share sends the item's now-playing text, or a listening_to line
                            // built from TrackLabels when that text is empty.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                switch(groupId)
                {
                // Download and play: a PendingIntent that plays this row through AudioService
                // waits until the download completes. It carries the playlist id, the manager
                // prefix, the title and another PendingIntent that reloads the playlist file.
                case 11:
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(position);
                        if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents are matched without comparing extras. Flag 0
                            // would otherwise return an earlier one with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                            if(playlist != null)
                                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555048_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                            Intent loadIntent = Audio555048_PlaylistManager.createLoadIntent(this, "Audio555048_playlist.json");
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingintent != null)
                            {
                                // With the cache service bound the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with the autoplay
                                // PendingIntent.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioitem.uri, false, true, pendingintent);
                                    // break leaves only the inner switch and reaches the shared
                                    // analytics and return true. break groupSwitch leaves both
                                    // switches and returns true without analytics.
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groupSwitch;

                case 12:
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(position);
                        if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                        {
                            // Plain download, through the bound service or a DOWNLOAD intent with
                            // autoplay off.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break groupSwitch;

                case 13:
                    // Cancelling needs the bound cache service. Without it the menu action does
                    // nothing beyond returning true.
                    if(currentPlaylist != null && audioCacheService != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(position);
                        if(audioitem != null)
                        {
                            audioCacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    break groupSwitch;

                // Play and play-from-here both call playTrack for the row, then record the play
                // event.
                case 14:
                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause and stop act only on the row the service plays from this list.
                    // retryCount and auto-start are reset first so the service does not restart by
                    // itself.
                    if(audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groupSwitch;

                case 17:
                    if(audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groupSwitch;

                // On the row being played, the service seeks to 0 and the cached progress is
                // zeroed. On any other row only the cached progress is zeroed. Rows are redrawn
                // only when something was reset.
                case 18:
                    if(audioService != null && currentPlaylist != null)
                    {
                        if(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);
                            progressReset = true;
                        } else
                        if(audioCacheService != null)
                        {
                            audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);
                            progressReset = true;
                        }
                        if(progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groupSwitch;

                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when unbound.
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(position);
                        if(audioitem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break groupSwitch;

                default:
                    return super.onContextItemSelected(menuitem);
                }
                getEventName();
                getString(R.string.Audio555048_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555048");
                return true;
            }
        } else
        if(currentPlaylist != null)
        {
            // Track info: the item becomes pendingItem and progress dialog 3 is shown.
            // onPrepareDialog(3) starts the lookup.
            AudioItem audioitem = currentPlaylist.getItem(position);
            if(audioitem != null)
            {
                audioitem.type.isLiveStream();
                pendingItem = audioitem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset. OK and cancel both clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            // Indeterminate progress shown while the info lookup runs. Cancelling it cancels the
            // task and forgets the item.
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        // removeDialog drops the cached dialog instance, so the next showDialog(3)
                        // builds a new one.
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu the share item is always shown as an action (2, SHOW_AS_ACTION_ALWAYS)
        // with the share icon. Otherwise it is removed.
        if(shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending)
                updateRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        // Always shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // List position is saved before expanding, so refreshList scrolls back to it once the
            // expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio555048_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio555048");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;

        // Repeat choices apply only with a playlist. Without one, the item falls through to the
        // superclass.
        case R.id.repeat_mode_all:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // Share text comes from the service when it has a track, with the uri appended for
            // remote items. Otherwise it comes from the playlist's current item, and TrackLabels
            // fills in when both are empty.
            String text = "";
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else
            if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                text = nowPlayingText(currentPlaylist.getCurrentItem());
            String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        // The shuffle choices apply the mode but leave handled false, so the superclass also
        // receives these items.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled and the service reference dropped, so nothing calls back into
        // this instance after it is destroyed.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Order matters: broadcastManager must exist before onStart registers receivers, and the
        // views below must be found before the list and the controls are wired.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555048_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) lets the inflated layout keep its own id, which applyColors later
            // finds as R.id.music_controls.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // trackInfoPending is true when the track-info dialog was showing or a lookup was pending
        // before recreation. The playlist is then requested with a maximum age of 0 instead of one
        // day.
        if(bundle != null)
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadTrackInfoUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = bundle.getInt("PendingRingtoneType", -1);
            pendingItemIndex = bundle.getInt("PendingRingtoneTrack", -1);
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack picks a row to play once service and playlist are ready. -1 means no
            // row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not loading, expandable playlists are requested from it and others
        // are built right here from the four resource arrays and shown.
        if(!Audio555048_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555048_track_types, R.array.Audio555048_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 0 is used when track info was showing or pending before
                // recreation.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Audio555048/playlist_997895_712412_555048";
                Playlist.PlaylistExpander expanded = playlistexpander.fromResources(this, R.array.Audio555048_track_files, R.array.Audio555048_track_titles, R.array.Audio555048_track_descriptions, R.array.Audio555048_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClass = getClass().getName();
                currentPlaylist = expanded.build();
                refreshList();
            }
        } else
        {
            // While the manager is still loading, the result arrives by broadcast. A fresh start
            // computes the flags here, and a running expansion shows the spinner.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555048_track_types, R.array.Audio555048_track_files);
            if(Audio555048_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume while this
        // activity is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // -1 takes the accent from the toolbar theme's foreground color.
        applyTheme(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each section (artist, album, year, shoutcast, description) shows its heading, line
            // and text only when its text is non-empty. A missing title shows track_has_no_title.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the saved offset applies after the dialog is laid out.
                        // Returning here skips nothing, since the description section is the last
                        // one.
                        if(scrollView != null)
                        {
                            // Restore the scroll position after layout.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            final AudioItem item = this.pendingItem;
            if(item != null)
            {
                // Live streams are looked up with StreamInfoTask unless their uri was the last bad
                // status page. In that case the info shows at once without stream metadata.
                if(item.type.isLiveStream())
                {
                    if(isNewTrackInfoUrl(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(StreamMetadata info)
                            {
                                showTrackInfo(item, info);
                            }

                            // A page that holds no status is kept in lastBadTrackInfoUrl, so it
                            // is not fetched again; other errors may pass.
                            @Override
                            public void onError(String url, int code)
                            {
                                if(code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE)
                                    lastBadTrackInfoUrl = url;
                            }

                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // Asset and remote lookups both end with StreamMetadata.empty(), so their dialogs
                // show only the item's title and description.
                MetadataCallback callback = new MetadataCallback() {

                    @Override
                    public void onMetadata(TrackMetadata info)
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                };
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String path = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio555048/playlist_997895_712412_555048";
                        // Example: folder Music and uri a.mp3 give Music/a.mp3. A null or empty
                        // folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // When the asset cannot be opened, the task is dropped and the info is
                        // shown without metadata. It is posted so it runs after onPrepareDialog
                        // returns.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                            });
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No item to look up: the progress dialog is removed on the next main-loop pass, and
            // the failure is recorded.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat choices that match the current modes, read through
        // getShuffleMode and getRepeatMode, each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int choiceId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    choiceId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    choiceId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(choiceId);
                if(repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
