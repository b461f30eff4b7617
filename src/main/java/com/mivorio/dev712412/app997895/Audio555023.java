/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar. It does not play audio itself: it sends intents to a bound
 * AudioService and mirrors that service's state on screen. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes those
 * bindings and registrations. Between those two calls, the service connection, the audio receiver
 * and the playlist manager receiver keep the playlist field, seek bar, times, title and play/pause
 * buttons in step with the service. The playlist is either built directly from four resource
 * arrays or, when expandable, loaded or expanded by Audio555023_PlaylistManager, which reports
 * back by broadcast. A long press on a row opens a context menu for track info, sharing, cache
 * downloads, playback actions and setting the track as a system sound, which first passes through
 * the write-settings and storage permission flows.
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

/**
 * Implements the PlaylistAdapter listener interfaces, so the adapter created in refreshList (which
 * receives this activity twice, as item and context-menu listener) reports row taps to onItemClick
 * and long presses to onCreateItemContextMenu.
 */
public class Audio555023 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean shouldRestoreOnStart = true;

    // MivorioActivity interface methods.
    @Override
    protected final boolean isAdEnabled()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio555023_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of 0xffffffff (opaque white, -1 as an int) is treated as no colour:
     * controlsColor and the controls background stay as they were. Any other value is stored and
     * painted onto the music_controls layout if it exists. The foreground colour goes to
     * applyThemeColors in both cases, where the same 0xffffffff value means take the colour from
     * the toolbar theme.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor)
    {
        if (bgColor != 0xffffffff)
        {
            controlsColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    public final void onItemClick(int itemIndex)
    {
        // A negative index does not name a track, so nothing is played and no analytics event is
        // sent.
        if (itemIndex < 0) return;

        playTrack(itemIndex);
        getEventName();
        getString(R.string.Audio555023_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555023");
    }

    /**
     * After the superclass reload, the content ad is loaded again into contentAdLayout, the same
     * call onCreate makes.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one gate is shared by every instance of this activity and survives recreation on
     * rotation.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Background color of the music controls.
     */
    private int controlsColor;

    int playingIndex = -1;

    /**
     * Stored permission request code and track index while a permission is requested.
     */
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no request is pending. onActivityResult resumes only
     * when both are set. The completion, denial and cancel paths of both permission flows reset
     * the pair to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The text shown as the track title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused afterwards, so a new shuffle or repeat message
     * replaces the text of a toast still on screen instead of queuing a second one.
     */
    private Toast toast = null;

    /**
     * Other settings.
     */
    private int accentColor = 0xdfffffff;
    /**
     * accentColor and iconColor start at 0xdfffffff and are replaced by applyThemeColors at the
     * end of onCreate. accentColor tints active controls and mode indicators; iconColor tints
     * inactive mode indicators.
     */
    private int iconColor = 0xdfffffff;
    /**
     * These four flags gate the matching context menu entries in onCreateItemContextMenu and are
     * checked again in onContextItemSelected before acting on a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false, the share item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * The blink tick applies the current value and then flips it, so successive ticks alternate
     * the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * A handler that is used to post UI work to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Control the blinking of the 'current' time when a track is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The current time view is looked up lazily by setCurrentTimeText, so blink ticks do
            // nothing until that method has run once.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Handler for progressing the seekbar and current time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the service's position and mirrors it on the seek bar and the current time
            // label. A position of -1 means the service reports none, so the label falls back to
            // 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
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
                        // Reschedules itself one second later only while the service is playing.
                        // The loop therefore ends by itself once playback pauses or stops, and
                        // refreshPlaybackUi posts it again when playback is found running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Current playlist for this activity.
    private Playlist playlist;

    /**
     * The track to start playing when the activity was opened with one.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * True if the binding process is in progress.
     */
    private boolean bindingInProgress = false;

    private PendingWork cacheWatcher;

    /**
     * Manage connection to service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service)
        {
            // The binder carries a reference to the service object. The cast requires a
            // ServiceBinder whose serviceRef holds an AudioService. The null checks below cover a
            // reference that yields null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Only serviceBound is set here. bindingInProgress stays true until onStop clears it,
            // which is why onStop also unbinds when just that flag is set.
            serviceBound = true;

            // The service is known from this point, so the seek bar, times, title and buttons are
            // redrawn from its current state.
            refreshPlaybackUi();

            // A paused track belonging to this list restarts the blinking current time, which a
            // newly created activity would otherwise show as steady.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this activity's list is adopted, so
                // the activity, the adapter and the service share one object. A non-empty list of
                // a different playlist is left alone so its playback continues. A missing or empty
                // service playlist is replaced by this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Continue with the list the service is already using.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the AutoPlayTrack intent extra starts now that the service
                // exists; otherwise autoPlayPending starts track 0. Both requests are cleared so
                // neither runs a second time from refreshList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The intent filter associated with a service receiver.
     */
    private final static String AUDIO_RECEIVER_FILTER = "com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED";

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives broadcasts from an AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore state changes if we're playing another playlist.
            if (!isPlayingCurrentPlaylist()) return;

            if (AUDIO_RECEIVER_FILTER.equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading. The title shows its text, the pause button appears,
                    // blinking stops, and the position resets to 0 before the first position
                    // update arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it is not already the no_track
                        // placeholder, so the placeholder shown when nothing is loaded survives a
                        // stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // refreshPlaybackUi sets the new duration as the seek bar maximum and
                        // posts the one-second progress loop again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                    {
                        // The progress loop ends by itself once the service stops playing; the
                        // blinking current time marks the pause instead.
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;

                    default:
                        break;
                }

                // Update current item indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action))
            {
                // A seek reported by the service moves the bar and label at once instead of
                // waiting for the next progress tick. A missing extra reads as position 0.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. When the service is
                // stopped and a real title is still on screen, the title is blanked instead, which
                // matches what the Stopped case does.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    status = "";
                }

                setTrackTitle(status);
            }
            else if (!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered in onStart but matches none of these branches. An
                // ERROR broadcast with a non-null message shows that message in the title field
                // until the next title update replaces it.
                final String error = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The receiver used to update the list from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The intent filter associated with a ringtone service setter.
     */
    private final static String SET_RINGTONE_SERVICE_FILTER =
        "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET";

    /**
     * Receive broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!SET_RINGTONE_SERVICE_FILTER.equals(action))
            {
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop together with the audio and playlist
     * receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The intent filter associated with a playlist manager receiver.
     */
    private final static String PLAYLIST_MANAGER_FILTER =
        "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * True if the playlist is expandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. Whichever of the
     * service connection and refreshList sees both first consumes the request.
     */
    private boolean autoPlayPending;

    /**
     * Receive broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_FILTER.equals(action))
            {
                // Sampled before the playlist field is replaced. The service should follow the new
                // list only if it has no list or holds the one about to be swapped out; otherwise
                // it is playing a different playlist.
                final boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from the preferences, not from the loaded file, so the user's
                // current shuffle and repeat choice overrides whatever was saved with the list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through its static current-playlist
                // holder, not through the broadcast intent.
                final Playlist savedPlaylist = Audio555023_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state into the new list and
                    // hands the list to the service before the adapter shows it.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The list is written back straight away, so the file holds the merged modes
                    // and current index.
                    savePlaylist();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so expandPlaylist asks the manager to rebuild it
                // from the resource arrays and starts the refresh spinner. The EXPANDED and ERROR
                // branches below stop that spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as in the loaded case but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist savedPlaylist = Audio555023_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list arrived, so the spinner started by expandPlaylist always
                // ends on this broadcast.
                stopRefreshAction();
            }
            else if (!"com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Save and load errors are
                // ignored here; an expansion error ends the refresh spinner, as a successful
                // expansion would.
                final String status = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Merge the state of the service's playlist into a newly loaded playlist and hand it to the service.
     */
    private void mergeServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list. If the service holds no playlist,
        // the merge steps are skipped and the new list is handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When the service list matches this activity's current list, the index search is
                // skipped and only the player state is copied. When it does not match and also
                // describes a different playlist from the new one, the method returns without
                // handing the new list to the service.
                if (!serviceList.matches((Object)playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current item in the new list.
                    int index = serviceList.getCurrentIndex();
                    // The service list's own current index is used only if the item there is the
                    // service's current item. Otherwise the service's current item is searched for
                    // in the new list, first as an item and then by uri. With no current item at
                    // all the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a list, so savePlaybackState
                // later records the state the service is actually in.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no list, so a freshly loaded list is handed to an
            // idle service in every case that gets this far.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Trap context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index, as set by menu.add in onCreateItemContextMenu. An
        // id of -1 is not a track and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Every handled group returns true; unknown groups go to
        // the superclass.
        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null)
                    {
                        infoItem.type.isLiveStream();
                        // The item is parked in pendingItem. onPrepareDialog for the progress
                        // dialog reads it and starts the metadata lookup, so this field must be
                        // set before showDialog.
                        pendingItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                // Writing a system sound needs the write-settings permission first. If it is
                // granted, handleWritePermission goes on to the storage check. If not, the user is
                // sent to the system settings screen, and onActivityResult resumes the same
                // request and track. The notification and alarm cases below follow the same path.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleWritePermission(RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleWritePermission(NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleWritePermission(ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM, position);
                    }
                }
                return true;

            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // buildNowPlayingText already wraps non-empty text in listening_to. An
                            // item with neither title nor uri gives empty text and falls back to a
                            // track label for playingIndex.
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText =
                                        getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD_PLAY:
                if (playlist != null)
                {
                    final AudioItem downloadItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded;
                    // onCreateItemContextMenu offers the download entries under the same test.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                    {
                        // A fresh request code per download keeps this PendingIntent distinct from
                        // one made for another track, since PendingIntents whose intents differ
                        // only in extras and share a request code are treated as the same.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = downloadItem.title;

                        // The intent that starts playback once the download is complete.
                        final Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio555023_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }

                        // Build a load intent for the selected playlist.
                        final Intent loadIntent =
                                Audio555023_PlaylistManager.createLoadIntent(this, "Audio555023_playlist.json");
                        // A PendingIntent for loading the saved Audio555023_playlist.json travels
                        // inside the play intent, with its own request code for the same reason.
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download starts through a direct call.
                        // Otherwise an explicit DOWNLOAD intent starts AudioCacheService with the
                        // item uri, AUTOPLAY true and the play PendingIntent as extras.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio555023_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio555023");
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD_LATER:
                if (playlist != null)
                {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                    {
                        // Same two routes as Download and play, but with no play intent and with
                        // AUTOPLAY set to false.
                        if (cacheService != null)
                        {
                            cacheService.download(downloadItem.uri);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling works only through the bound cache service; without it the selection
                // is consumed with no effect.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null)
                    {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT:
                // Both Play and Play from here start the chosen index through playTrack, then send
                // the Play analytics event.
                playTrack(position);

                getEventName();
                getString(R.string.Audio555023_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555023");
                return true;

            case MENU_GROUP_PAUSE:
            {
                // Acts only when the selected row is the current track of the list the service
                // holds. This is the same test that decides whether the menu offered Pause and
                // Stop at all.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case MENU_GROUP_REWIND:
            {
                // For the service's current track, the service seeks to 0 and the cached progress
                // is reset if the cache service is bound. For any other track, only the cached
                // progress is reset, which needs the cache service. The list is redrawn only when
                // one of these happened.
                boolean updated = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null)
                    {
                        // Deletes the cached file through the bound service or, when it is
                        // unbound, through a DELETE intent to AudioCacheService with the item uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(downloadItem.uri);
                        }
                        else
                        {
                            final Intent deleteIntent =
                                    new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", downloadItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Create a context menu in response to a long click event.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry carries its action as the group id and the track index as the item id, which
        // onContextItemSelected reads back. An invalid index or a missing playlist adds no entries
        // at all.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasPhoneService is true; setAsRingtone checks
            // the same condition again before acting.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                menu.add(MENU_GROUP_DOWNLOAD_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD_LATER, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_DELETE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(MENU_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            menu.add(MENU_GROUP_SELECT, trackIndex, 0, R.string.audio_context_menu_play_from_here);
            // Pause and Stop are offered only for the current track of the list the service holds.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Context menu groups.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD_LATER = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the showDialog and onCreateDialog dialog mechanism. Preparing the progress dialog
     * starts the lookup that later replaces it with DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its fields, and onSaveInstanceState reads
     * its scroll offset while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * Reconciles the cache service's entries for every playlist track with the files on disk and
     * with the service's playback state, off the UI thread, and returns whether any entry changed.
     * The activity field must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio555023 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean dirty = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Walk the list of tracks in the playlist and sync up the cache.
                final boolean connected = NetworkState.isAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // isPlaying means the service holds this list. In that case the service's
                    // current item is compared with each row; otherwise each row is compared with
                    // AudioItem.empty().
                    final boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem serviceItem =
                            isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        final String fromUri = item.uri;
                        final boolean isCurrentTrack = AudioItem.areSame(item, serviceItem);

                        if (activity.cacheService.hasEntry(fromUri))
                        {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            // A downloaded flag is kept only when the network is available and the
                            // file exists. When offline, or when the file is gone, the flag is
                            // cleared and the entry counts as changed.
                            if (cacheItem.downloaded)
                            {
                                // Be sure a downloaded file is real.
                                if (!(connected && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the downloaded flag is promoted to
                                // downloaded when the file is there; otherwise it is reset to
                                // NONE. Either way the entry counts as changed.
                                if (connected && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                                else
                                {
                                    // Not downloaded after all.
                                    activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are started only when downloads are allowed, and only
                            // cacheable items that are not live streams. A PLAYING or STREAMING
                            // mark on a track that is not the service's current one becomes
                            // STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                 cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack))
                            {
                                activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // Update the state based on the service's.
                        if (isPlaying && isCurrentTrack)
                        {
                            // For the service's current track, the state then follows the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused,
                            // overriding the steps above.
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.updateStatus(
                                        fromUri,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);

                                dirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);

                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service, only the file checks run. The continue statements
                    // skip entries that need no change, so dirty is set only when something was
                    // written.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        final String fromUri = item.uri;

                        if (activity.cacheService.hasEntry(fromUri))
                        {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            if (cacheItem.downloaded)
                            {
                                if (connected && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (connected && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                                else
                                {
                                    activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object dirty)
        {
            // The redraw is skipped for a cancelled task, a false result or a missing list view.
            if (!isCancelled() && ((Boolean)dirty) && activity.recyclerView != null)
            {
                // Update the UI if there is at least one dirty entry.
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Checks the file on disk under the cache service's path. It is false when the service is
     * unbound or the name is null or empty, which the sync treats the same as a missing file.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Schedule a song to play.
     *
     * @param track the track to play.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            // The list's current index moves even when no service is bound yet, so a later press
            // of the Play button, which plays the current index, starts this track.
            playlist.setCurrentIndex(track);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        // The item is taken from the adapter. If the adapter returns null for this index, or the
        // service is not bound, no intent is sent.
        final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(track) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            // Starting the service, not only binding to it, keeps it running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again, and makes
            // refreshPlaybackUi replace the title with the service's now-playing text.
            titleView = null;

            // If it wasn't already bound, then bind now.
            if (!serviceBound)
            {
                bindingInProgress = true;
                // The play intent also serves as the bind intent; bindingInProgress makes onStop
                // unbind even if the connection never completes.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service holds this activity's list, so another list playing leaves the play button
     * visible. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean userPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility((userPlaying ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility((userPlaying ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * SHUFFLE tints the drawable already on the button with the accent colour. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with the icon colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case SHUFFLE:
            {
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            default:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each. The
     * service list is reshuffled only if its order differs from the freshly shuffled activity
     * list. When both fields point to one object, hasSameOrder is true and that object is shuffled
     * once, not twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String explanation)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no activity playlist there is nothing to compare against, so the service
                // list is shuffled.
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save properties for the next run
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the toolbar indicator passes a message, which
        // is shown as a toast.
        if (explanation != null && explanation.length() > 0)
        {
            showToast(explanation);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted with the accent colour. OFF and any other mode use the plain icon tinted with the
     * icon colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) return;

        switch (repeatMode)
        {
            case OFF:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ONE_TRACK:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ALL_TRACKS:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            default:
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist. The activity's list and the REPEAT_MODE preference are then updated, and
     * getRepeatMode reads that preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String explanation)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save properties for the next run
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (explanation != null && explanation.length() > 0)
        {
            showToast(explanation);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Maps the three RingtoneManager types to display names for the failure toasts in
     * setAsRingtone. Any other value throws IllegalArgumentException, so callers must pass one of
     * the three constants.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        final int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Returns audio_event, built from the activity type string.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Installs a list built only from the name, source, current modes and owner class as the
     * manager's current playlist. It then asks Audio555023_PlaylistManager to expand the four
     * resource arrays and save the result to Audio555023_playlist.json. The result arrives through
     * PLAYLIST_EXPANDED or ERROR in the playlist receiver.
     */
    private void expandPlaylist()
    {
        final Intent intent =
                new Intent("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio555023_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio555023/playlist_997895_712412_555023";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The builder's list is placed in the manager's static holder before startService, so it
        // is there when the expand request is handled.
        Audio555023_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555023_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555023_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555023_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555023_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555023_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or records that it should start once the options menu exists.
        updateRefreshAction();
    }

    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * With the refresh item present, the spinner layout replaces its action view and the deferred
     * flag is cleared. Before onCreateOptionsMenu has run, refreshInProgress records the request,
     * and the menu starts the spinner when it is built.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            // Started once the menu item exists.
            refreshInProgress = true;
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon. The deferred flag is cleared
     * even when no menu exists yet, so a later menu does not start a spinner.
     */
    private void stopRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * True when the menu should offer a refresh action, which is the case for expandable
     * playlists. When false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefresh;

    /**
     * When the activity returns from the background, an expandable list whose last status was
     * EXPANDED is expanded again. If the status was SAVED, the saved file is reloaded, accepting a
     * copy up to a day old (24 × 60 × 60 × 1000 = 86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio555023_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager to load Audio555023_playlist.json. MAX_AGE_MILLISECS bounds the age of the
     * saved file; onCreate passes 0 while track info is being restored and one day otherwise. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long msecs)
    {
        Intent intent =
                new Intent("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.LOAD", null,
                        this, Audio555023_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555023_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", msecs);

        startService(intent);
    }

    /**
     * Redraws the playback controls from the service. When the service holds this list and has a
     * track, the bar gets the duration as its maximum and the current position, the title is
     * refreshed if none is shown, and the progress loop is posted while playing. Otherwise the
     * controls reset to 0:00 with the no_track title.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A real title already on screen is kept. Only a missing view, missing text or
                    // the no_track placeholder is replaced by the service's text.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. Only drags by the user seek,
                // and only while this list is in the service; otherwise only the label follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is sent, so it
     * is in place when the request is handled.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.action.SAVE", null,
                        this, Audio555023_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555023_playlist.json");
        Audio555023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state (the item being looked up, the displayed fields and the
     * scroll offset), the refresh flags, the title and the pending permission request. onCreate
     * restores each of them under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while the dialog is showing;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the base part of the view.
        setupToolbar(R.string.Audio555023_activity_title);

        // The music controls come from a ViewStub. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the root id from its own
            // layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The RecyclerView and its layout manager are set up before any call to refreshList, which
        // needs both of them.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info was being shown or fetched before the restart.
        boolean recreatingList;
        if (savedInstanceState != null)
        {
            recreatingList = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recreatingList;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running when the activity was destroyed also counts. Its
            // item is restored so that preparing the restored progress dialog starts the lookup
            // again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                recreatingList = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults leave the permission flow idle when nothing was saved.
            pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        else
        {
            recreatingList = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a track to start once both the list and the service are ready;
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built straight from the four resource arrays and shown at once. When the manager
        // is already loading or expanding, the list arrives later through the playlist receiver.
        if (!Audio555023_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555023_track_types, R.array.Audio555023_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Ignore the cached playlist's age when track info is being restored.
                requestPlaylistLoad(!showingTrackInfo && !recreatingList ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio555023/playlist_997895_712412_555023";
                final Playlist.PlaylistExpander trackBuilder =
                        builder.fromResources(this,
                                  R.array.Audio555023_track_files,
                                  R.array.Audio555023_track_titles,
                                  R.array.Audio555023_track_descriptions,
                                  R.array.Audio555023_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start during a manager job still needs to know whether the list is
            // expandable, so the refresh item appears. A recreation keeps the flags restored
            // above. An expansion already running shows its spinner.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio555023_track_types, R.array.Audio555023_track_files);
            }

            if (Audio555023_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing 0xffffffff makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Sets accentColor to the given colour or, for 0xffffffff, to the toolbar theme's foreground
     * colour. iconColor becomes the theme's secondary colour for that accent. If no toolbar theme
     * resolves, iconColor equals accentColor, and for 0xffffffff accentColor keeps its earlier
     * value. Play, pause, prev, next, the title and both times are then tinted with the accent
     * colour, and the two mode indicators with the icon colour.
     */
    private void applyThemeColors(int toolbarColor)
    {
        // -1 means the color comes from the toolbar theme.
        if (toolbarColor == 0xffffffff)
        {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = toolbarColor;
            }
        }
        else
        {
            accentColor = toolbarColor;
        }

        iconColor = accentColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Inflates the list menu, then pins or removes the share item. A reference to the refresh item
     * is kept only when needRefresh is set, and a refresh requested before the menu existed starts
     * its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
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

        // Without needRefresh the refresh item is removed and the reference cleared, so
        // updateRefreshAction only records requests.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * True while the track-info dialog is on screen. It is cleared by the dialog's OK button or by
     * cancelling it, and saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The values shown in the track-info dialog. They are filled by the metadata callback or by
     * fillStreamInfo before DIALOG_TRACK_INFO is shown, and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is cleared when a result is handled, when the
     * progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Builds share text for one item: the title, followed by album, artist and year in
     * parentheses, joined with commas when present, and the uri for remote items. An item with no
     * title uses its uri alone. For example, title Song, album Live and artist Band give Song
     * (Live, Band).
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String showText = item.title;
            if (showText != null && showText.length() > 0)
            {
                final String albumText = item.album;
                final String artistText = item.artist;
                final String yearText = item.year;
                final boolean hasAlbum = albumText != null && albumText.length() > 0;
                final boolean hasArtist = artistText != null && artistText.length() > 0;
                final boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = showText + " (";
                    if (hasAlbum)
                    {
                        details += albumText;
                        if (hasArtist)
                        {
                            details += ", " + artistText;
                        }
                        if (hasYear)
                        {
                            details += ", " + yearText;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artistText;
                        if (hasYear)
                        {
                            details += ", " + yearText;
                        }
                    }
                    else if (hasYear)
                    {
                        details += yearText;
                    }
                    showText = details + ")";
                }

                // Remote items get their uri appended after a space; local items use the title
                // text alone.
                nowPlayingText = item.isRemote()
                        ? (showText.length() > 0 ? showText + " " : showText) + item.uri
                        : showText;
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string, or empty when the text is empty.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * The uri of the last stream whose lookup returned no metadata; a match makes the next lookup
     * for that uri skip the network. It is volatile and is written by the stream lookup's result
     * callback.
     */
    volatile String lastBadHtml;

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. Then the cache sync is cancelled, both services are unbound, the three receivers
     * are unregistered, and the cached views are dropped so they are looked up again next time.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio555023_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still in progress must also be unbound, because bindService has already
        // registered the connection. The flag is read first because the block below clears it. The
        // cache binding is made in the same step of onStart, so the same flag also covers it.
        final boolean bindingsPending = bindingInProgress;
        if (serviceBound || bindingsPending)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound || bindingsPending)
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
        // refreshPlaybackUi looks up seekBar again, and setTrackTitle looks up titleView again.
        titleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAction();
    }

    /**
     * Cancels a running info lookup and drops the item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Set by cacheConnection. Callers test it for null and, where an intent route exists, fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Each connection sets audio_cache.dat as the service's current file and then passes
            // Audio555023_cache.dat to mergeCacheFile. cacheService stays null, and menu actions
            // use the intent routes, until this point.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555023_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * A missing TelephonyManager is treated as having phone service. Only a device that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Binds both services in one step, guarded by serviceBound and bindingInProgress so that a
     * second onStart before the connection arrives does not bind again. It then registers the
     * three local receivers with their action lists and redraws the controls from whatever service
     * reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Establish a connection with the audio service.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;

            final Intent intent =
                    new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created only when missing; onStop sets them back to null after
        // unregistering, so each start registers them once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter serviceFilter =
                new IntentFilter(AUDIO_RECEIVER_FILTER);
            serviceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter setterFilter =
                new IntentFilter(SET_RINGTONE_SERVICE_FILTER);
            setterFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            setterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, setterFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter(PLAYLIST_MANAGER_FILTER);
            filter.addAction("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and the playback state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences, where refreshList scrolls back to it. With a playlist, the player state
     * name and current index are stored as well.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Older versions have no runtime check for
     * this permission, so the result is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and asks the user to confirm. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult watches. Cancel or
     * dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The user may come back without granting the permission, so canWriteSettings is checked again
     * instead of reading resultCode. The stored request continues into the storage check only when
     * both pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    handleWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The storage request uses the sound type (RINGTONE, NOTIFICATION or ALARM) as its request
     * code, so the switch picks the type, and the track comes from pendingTrackIndex. A denial or
     * an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
            {
                // If request is canceled, the result array is empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Cleared after every result, including codes passed to the superclass, so a stale request
        // cannot run later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starting needs no view, but each tick skips its work until the current time view has been
     * looked up.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Nothing happens until setCurrentTimeText has looked up the current time view.
     */
    private void stopBlinking()
    {
        if (blinker == null || currentTimeView == null) return;

        blinker.stop();

        // Leave the current time visible once blinking stops.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText is updated even when no view exists yet, so it can be saved in the instance state
     * and compared with no_track before the controls are inflated.
     */
    private void setTrackTitle(final String status)
    {
        statusText = status;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * For DIALOG_TRACK_INFO, fills each section from the trackInfo fields and hides the heading,
     * rule and text of any empty section. For the progress dialog, it starts the lookup for
     * pendingItem. Because the lookup starts here, it also runs again when a recreated activity
     * restores the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text instead of hiding the
                        // section.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description follow the same pattern: a
                    // non-empty value shows its heading, rule and text, and an empty or null value
                    // sets all three to GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout has measured the
                                // new description; scrolling at once would have no content height
                                // to scroll through.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams are queried for stream metadata unless this uri is the last one
                    // that failed. In that case the dialog opens at once with the item's own title
                    // and description.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            final StreamInfoTask.ResultListener listener =
                                    new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onError(final String url, final int code)
                                {
                                    // The empty metadata that follows an error marks the uri.
                                }

                                @Override
                                public void onResult(final StreamMetadata streamMetadata)
                                {
                                    // Remember streams without metadata so they aren't queried again.
                                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showStreamInfo(item, streamMetadata);
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }

                        // Reached for the uri that last failed; no network lookup is made and the
                        // empty metadata yields the item's own details.
                        showStreamInfo(item, StreamMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    // For files and assets, the callback hands the dialog work to the UI handler,
                    // clears the lookup state, and swaps the progress dialog for the info dialog.
                    final MetadataCallback listener =
                            new MetadataCallback()
                    {
                        @Override
                        public void onMetadata(final TrackMetadata trackInfo)
                        {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        // The fetched title is used only when non-empty. Artist,
                                        // album and year are empty strings only when no metadata
                                        // arrived. The description always comes from the playlist
                                        // item.
                                        trackInfoTitle = trackInfo != null && trackInfo.title != null
                                                && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets under the playlist folder, or
                    // under the built-in folder name when there is no playlist. An empty or null
                    // folder means the uri alone is the path.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            final String filename = item.uri;
                            final String parentPath = playlist != null ? playlist.folder : "Audio555023/playlist_997895_712412_555023";
                            final String path = parentPath != null && !"".equals(parentPath)
                                    ? parentPath + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the info dialog still opens with the
                            // item's title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Show what is known about the track.
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        fillStreamInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other non-stream items are looked up by their uri.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed on the UI thread and
                    // the failure is recorded as an analytics event.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * False for a null uri or for the last uri that failed, and in both cases the stream lookup is
     * skipped.
     */
    private boolean isDifferentFromLastBad(final String lastResource)
    {
        return lastResource != null && !lastResource.equals(lastBadHtml);
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the current song
     * (when one is given), and the stream section lists status, listeners, peak, maximum and
     * bitrate, one per line. Otherwise only the item title is set and the stream section is empty.
     */
    private void fillStreamInfo(final AudioItem item, final StreamMetadata streamMetadata)
    {
        final String shoutcastInfo;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
        {
            final String linebreak = System.getProperty("line.separator");
            trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? item.title + linebreak + linebreak + streamMetadata.getSongTitle()
                    : item.title;

            // A non-zero status selects the online text and zero the offline text.
            shoutcastInfo = getString(streamMetadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + linebreak +
                    getString(R.string.metadata_current_listeners,
                            streamMetadata.currentListeners, streamMetadata.uniqueListeners) + linebreak +
                    getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + linebreak +
                    getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + linebreak +
                    getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        }
        else
        {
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
     * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
     * info dialog. The analytics label reads lastBadHtml, which onResult has already set for a
     * failed lookup.
     */
    void showStreamInfo(final AudioItem itemOfNote,
        final StreamMetadata streamMetadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamInfo(itemOfNote, streamMetadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Audio", "Show Track Info",
                        (isDifferentFromLastBad(itemOfNote.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that switches on the button pressed. Dismissing with back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated again each time the dialog is created, so trackInfoView always points
                // to the view of the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                // Handle ok button
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running lookup, clears pendingItem and removes the dialog.
                // With no lookup running, the cancel only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * True when the service is bound and holds a list that isSameAs this activity's. Broadcasts,
     * seeks and the play/pause buttons use it to ignore playback of another list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState and carries out a pending auto-play once the service is
     * bound.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio555023));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The row comes from the private preferences written in onPause, and row 0 is used when
        // nothing was saved.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final int lastIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        /*
         * In case the intent had a track to start, this is where it is done.
         */
        if (playlist != null && audioService != null)
        {
            // The requested track starts only if the service is stopped, or is paused on a
            // different list. A paused track of this same list is left for the user to resume. The
            // request is cleared in both cases.
            if (autoPlayTrack >= 0)
            {
                boolean sameSavedList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameSavedList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request, nothing more is done. With one, track 0 starts under
                // the same stopped-or-paused test.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean sameSavedList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameSavedList))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Routes the control buttons. Play hands the list to the service and plays its current index.
     * Previous and next go through the service when it holds this list; otherwise they only move
     * the list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        final int viewId = view.getId();

        // Controls
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // With no playlist, the index falls back to 0.
                final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio555023_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555023");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Without this list in the service, previous only moves the list's current index, and
            // with no list at all a toast reports it.
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                final Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                default:
                break;
            }
        }
    }

    /**
     * The modes live in a named preferences file, separate from the list position, which
     * savePlaybackState keeps in this activity's own preferences.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so when a preferences object is available the result comes
     * from it. The playlist and service fallbacks apply only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            repeatMode =
                    Playlist.RepeatMode.valueOf(preferences.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                repeatMode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(preferences.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                shuffleMode = (audioService != null ?
                        audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return shuffleMode;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem item = shuffleModeSubMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                    break;
                }

                final MenuItem item = repeatModeSubMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, including repeat choices made while there is no playlist, fall through to
     * the superclass. Shuffle choices are applied even without a playlist but leave handled false,
     * so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList returns to it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio555023_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555023");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share:
            {
                String nowPlayingText = "";
                // Uses the service's now-playing text, skipping the no_track placeholder, and
                // appends the uri of a remote current item. When the service has no track, the
                // list's current item is formatted instead.
                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing could be built, a track label for playingIndex fills in, so the
                // share text is never empty.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            default:
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Check the storage permission before setting a track as ringtone, notification or alarm sound.
     *
     * @param requestCode the permission request code (RINGTONE, NOTIFICATION or ALARM).
     * @param trackIndex the index of the track in the playlist.
     */
    private void handleWritePermission(final int requestCode, final int trackIndex)
    {
        // Stored first so that the rationale dialog and onRequestPermissionsResult can find the
        // request later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The storage check follows the write-settings check. When the permission is missing, the
        // user may first see an explanation; the request itself is then handled in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch(which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          // The request code is the stored sound type, which
                                          // onRequestPermissionsResult maps back to a
                                          // RingtoneManager type.
                                          ActivityCompat.requestPermissions(Audio555023.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              pendingRequestCode);
                                      }
                                      break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(final DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
                return;
            }

            // No explanation needed; request the permission immediately.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // The write external storage permission is already granted.
        switch (requestCode)
        {
            case RINGTONE:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case NOTIFICATION:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case ALARM:
            {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            break;
        }

        // The request has completed here, so the pending pair is cleared; the request paths above
        // return early and keep it for the result callback.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * These values serve as permission request codes and as the stored request type. They share
     * values 1 to 3 with the first menu group ids, but those are compared only against group ids.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Set the selected track as the ringtone, notification or alarm sound.
     *
     * @param index the song's index in the playlist.
     * @param ringtoneType the RingtoneManager type.
     */
    private void setAsRingtone(final int index, final int ringtoneType)
    {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid with an item, that the item is not a live stream and, for ringtones only,
        // that the device has phone service. A toast reports the first failure and the method
        // returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final CharSequence text =
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            final CharSequence text =
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Pass the selected audio item, its folder and the ringtone type to the service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
}
