/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The track list comes from Audio555030_PlaylistManager, which is started with
 * load, expand and save intents and answers with local broadcasts, or is built from string-array
 * resources when it cannot be expanded. The `playlist` field is the state shared by every path:
 * receivers replace it, menus and buttons read it, and it is handed to the service whenever
 * playback starts. onStart binds both services and registers three broadcast receivers, and onStop
 * saves the list, unbinds and unregisters them, so each visible period pairs one bind with one
 * unbind. Context-menu actions cover ringtone and alarm assignment behind a two-step permission
 * flow, sharing, caching and a track-info dialog filled by background metadata tasks.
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
import android.graphics.drawable.Drawable;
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
 * Row taps and row context menus come in from PlaylistAdapter through the two listener interfaces,
 * and every control button shares the single onClick below, which tells them apart by view id.
 */
public class Audio555030 extends MivorioActivity
        implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener,
        View.OnClickListener {

    /**
     * Static, so the same gate object is used by every instance of this activity; isAdEnabled asks
     * it with the fixed key "none".
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    private static boolean firstStart = true;
    /**
     * Remembers the last background color applied to the controls bar; it changes only when
     * applyColors gets a value other than -1.
     */
    private int controlsBackgroundColor;

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity class names comes straight from the activity_000_classes
        // string-array resource, so changing it needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Only cleared when the cache service disconnects; no path in this class sets it.
     */
    private PendingWork cacheLoadTask;

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row resolves to an item; a null item
                    // still gets a generic header title so the menu is not untitled.
                    contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs a phone radio. hasPhoneRadio returns true when no
                // TelephonyManager is returned, so such a device still sees the entry.
                if (ringtoneAllowed && hasPhoneRadio()) {
                    contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The four cache entries (download and play, download, cancel, delete) appear
                // together, and only for items that are cacheable and not live streams, matching
                // the checks repeated in the handlers for groups 11 and 12.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    contextMenu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    contextMenu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    contextMenu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                contextMenu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                contextMenu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play_from_here);
                // Pause and stop make sense only for the row that is the service's current track,
                // so they require that the service holds this same list and that the index is the
                // current one.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    contextMenu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    contextMenu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Rewind is always listed; the handler for group 18 decides whether it seeks the
                // live player or only resets saved cache progress.
                contextMenu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * Mirrors whatever setTrackTitle last wrote. Several branches compare it with the no_track
     * string to tell a real title from the placeholder, and it is saved across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Binding flags. audioConnecting is set when bindService is issued and audioConnected when the
     * connection arrives; onStart skips binding when either is set and onStop unbinds when either
     * is set, so bind and unbind stay paired.
     */
    private boolean audioConnected = false;
    private boolean audioConnecting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from metadata
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

@Override
protected final String getActivityType() {
    return "Audio";
}
/**
 * Passed to TrackLabels.getLabel to build a fallback share text when no title can be produced.
 */
int currentTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds a ringtone request (group 1 to 3) and its track while the settings screen or
     * permission dialog is open. -1 in either means nothing is pending; both are saved in the
     * instance state and cleared on every completion or cancel path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new shuffle or repeat message replaces the old one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // Values used while showing and updating Track Info
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog (id 3) is active,
     * and on restore it marks that a fetch was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose status page gave NOT_A_STATUS_PAGE or BAD_STATUS_PAGE. It is written
     * from the StreamInfoTask error callback and read by differsFromLastBadHtml, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Starting tints; applyThemeColors replaces them. Primary tints play, pause, previous, next,
     * title and both times, and the active shuffle or repeat state; secondary tints the indicators
     * when off.
     */
    private int primaryColor = -536870913,
            secondaryColor = -536870913;
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555030_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the static gate with the fixed key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final void reloadAds() {
        // After the superclass reload, the content ad in contentAdLayout is reloaded too, as
        // onCreate loads it once at start.
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * playlistExpandable is true when the track resources can be expanded by the playlist manager;
     * it decides whether the list is loaded, saved on stop, reloaded on restart and refreshed from
     * the menu.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or track-list refresh plays track 0 and clears it;
     * autoPlayTrack takes priority over it in both places.
     */
    private boolean pendingExpand;
    /**
     * Per-action switches read both when building the context menu and again when handling it;
     * optionsShareAllowed controls the share button in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;

    /**
     * Runs once per second while the service is playing: it copies the service position into the
     * seek bar and current time, then posts itself again only if still playing, so pausing ends
     * the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known, so the text falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the AudioService binding. On connect it syncs the controls and then reconciles the
     * service's list with this activity's list before any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; if get() yields null, refreshPlaybackUi
            // and the checks below treat it as no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioConnected = true;
            refreshPlaybackUi();
            // A paused service on our list resumes the blinking time display, as the Paused
            // broadcast would have done if the activity had been running.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist updatedList = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours replaces the local one, so the index
                // and state the service has moved to are what the rows show. An empty or absent
                // service list gets ours instead. A different non-empty list is left playing and
                // untouched.
                if (updatedList != null && updatedList.size() != 0) {
                    if (playlist.isSameAs(updatedList)) {
                        // We've reconnected to our playlist
                        playlist = updatedList;
                        audioService.retryCount = 0;
                        // retryCount is zeroed and autoplay turned off everywhere a list is handed
                        // to the service or a track is started. The same reset is kept here.
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the "AutoPlayTrack" launch extra; it is consumed once
                // here or in refreshTrackList, whichever first finds both list and service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            // Icons are drawn from the saved preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag changes; audioService keeps pointing at the old object until
            // onDestroy clears it.
            audioConnected = false;
        }
    };

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getString(R.string.Audio555030_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555030");
    }

    /**
     * Each run flips the current-time view between visible and hidden. blinkVisible starts false,
     * so the first run hides the time, the second shows it, and so on while blinkHelper is
     * running.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        private boolean blinkVisible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and forces the time visible, so stopping never leaves the time hidden
     * halfway through a blink.
     */
    private void startTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the primary tint: -1 means use the foreground color of the toolbar theme, and if the
     * theme attribute is absent the previous primary stays. The secondary tint is derived from the
     * toolbar theme and the primary, or equals the primary when there is no theme. Views missing
     * from the layout are skipped.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again each time because
     * onStop clears it. Controls are live only when the service holds this list; otherwise
     * everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached or the status is
                    // empty or the no_track placeholder, so a message such as an error set by a
                    // broadcast is not overwritten on every refresh.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    // Position and duration of -1 mean unknown and show as "0:00"; known values go
                    // through TimeFormatter and the seek bar max is set to the duration first so
                    // the progress fits the range.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    String total = "0:00";
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(total);
                    // Starts the once-per-second updater only while playing; progressUpdater keeps
                    // itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on every refresh. Only user drags seek, and only when this
                // list is playing; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // The play and pause buttons are synced here as well, because this path may run
                // before any state broadcast arrives.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, the bar is disabled and zeroed, the
                // title becomes the no_track placeholder, and rows are redrawn so no row still
                // looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens for the AudioService broadcasts registered in onStart. Every action is ignored
     * unless the service is playing this activity's list, so another list's events never touch
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // accepts only those names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and a zeroed position before audio starts,
                    // so the user sees the tap take effect.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing needs the full refresh to set the seek range, the position and
                        // the progress updater for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the time blink until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // The bar may have been cleared by onStop, so it is looked up again before
                        // zeroing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // A real title is blanked on stop, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which resets the bar to the
                    // start.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped with a real title
                // showing, new text is replaced by an empty string so a stopped player does not
                // show a stale track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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

    private void updatePlayPauseButtons(boolean playing) {
        // A true argument counts only when this list is the service's, so another list playing
        // never shows our pause button. Exactly one of play and pause is visible afterwards.
        playing = playing && isPlayingPlaylist();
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
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, not a live stream, and for ringtones a phone radio. Each failure shows its own long
     * toast. On success the item, the playlist folder and the type go to SetRingtoneService, which
     * does the work.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Don't allow ringtone on non-phone devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Returns true if the page to be shown is NOT the page with the same ID that encountered an error last time
    private boolean differsFromLastBadHtml(String theHtml) {
        // Null never counts as different. Example: with lastBadHtml "u1", "u2" gives true and "u1"
        // gives false.
        return theHtml != null && !theHtml.equals(lastBadHtml);
    }

    /**
     * Called from metadata callbacks with the item and the stream metadata, or
     * StreamMetadata.empty() for none. It clears the running task and item at once, then posts the
     * dialog work to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never overlap.
                    removeDialog(3);
                    String shoutcast = "";
                    // empty() is compared by identity, so only that shared instance counts as no
                    // metadata.
                    if (meta != null && meta != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (meta.getSongTitle().length() > 0) {
                            // With a song title the dialog title has the item title, a blank line,
                            // then the song, for example "Radio" and "Tune" give "Radio", newline,
                            // newline, "Tune".
                            trackInfoTitle = item.title + newLine + newLine + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status is reported as online.
                        int statusId = meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from a format string resource.
                        shoutcast = getString(statusId) + newLine
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;  // If empty, won't be shown
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill the view and is saved so the
                    // dialog comes back after rotation.
                    showingTrackInfo = true;
                    Audio555030.this.showDialog(2);

                    // The analytics label records whether the URI matched the last stream whose
                    // status page failed.
                    String label = differsFromLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(getActivityType(), "Show Track Info", label);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our list to the service and starts it at the list's current index, or
                // 0 with no list, using the service's own play action and class.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getString(R.string.Audio555030_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555030");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list. Otherwise only the
            // local cursor moves and rows are redrawn, so the choice is kept for the next play
            // tap.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the toast text states the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the track index set in onCreateItemContextMenu, and the group id picks the
     * action. An id of -1 goes to the superclass. Groups 1 to 3 also serve as the permission
     * request codes that map to ringtone, notification and alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored and progress dialog 3 is shown; its onPrepareDialog reads
        // trackInfoItem and starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set by the entries that start playback so one analytics event is sent after the switch.
        boolean played = false;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Each ringtone kind first needs the write-settings grant; without it the
                    // settings screen is opened and, on return, onActivityResult continues to the
                    // storage permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the listening_to string around a
                            // label from TrackLabels.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, getService hands back an existing equivalent PendingIntent
                        // and keeps its old extras. A fresh code keeps this track index and
                        // playlist id from being replaced by an earlier request's.
                        int requestCode = RequestCodes.next();
                        // The list is captured once so the extras below all describe the same
                        // playlist.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio555030_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for a LOAD of the saved
                        // playlist file, built with its own fresh request code so it is not merged
                        // with an earlier one.
                        Intent loadIntent = Audio555030_PlaylistManager.createLoadIntent(this,
                                "Audio555030_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly with the play
                            // PendingIntent; otherwise the same download is requested through a
                            // DOWNLOAD intent with autoplay extras, which also starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download repeats the cacheable and not-live checks, then downloads
                    // without autoplay, directly or through the DOWNLOAD intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; with none, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both entries run the same playTrack call from the chosen index.
            case 15:
                playTrack(itemId);
                played = true;
                break;
            case 16:
                // The current-track check is repeated because the menu may be stale by the time an
                // entry is picked; retry and autostart are reset before pausing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // On the service's current track, rewind seeks the player to 0 and zeroes the
                // cached progress. On any other track only the cached progress is zeroed, and only
                // when the cache service is bound. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Delete goes to the bound service or, if unbound, to a DELETE intent that
                    // starts it.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Analytics are sent only for the entries that set played, that is download-and-play, play
        // and play-from-here.
        if (played) {
            getAnalyticsEventName();
            getString(R.string.Audio555030_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio555030");
        }
        return true;
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and anything else
     * load the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            Drawable drawable = null;
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    color = secondaryColor;
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    color = secondaryColor;
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    break;
            }
            if (drawable != null) {
                shuffle.setImageDrawable(drawable);
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. The service list is reshuffled
     * only when its order differs from the freshly shuffled local list, so a shared list gets one
     * order. The mode is then saved under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the primary tint; OFF and anything else use the plain drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            Drawable drawable = null;
            int color;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = secondaryColor;
                    break;
            }
            if (drawable != null) {
                repeat.setImageDrawable(drawable);
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the local list, the icon and the REPEAT_MODE preference, in
     * that order, so getRepeatMode returns it from then on even with no list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; it tells them apart by the which argument. Back
        // or outside taps go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request first, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel, back or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Cancelling, so just clear things
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling, so just clear things
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Stores the pending request. Without storage permission it shows a rationale dialog when the
     * system asks for one, otherwise requests permission directly with the request code, and
     * onRequestPermissionsResult finishes the job. With permission already granted it applies the
     * sound at once and clears the pending values.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555030.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Cancelling, so just clear things
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, so just clear things
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Request ringtone permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // does nothing.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }

            // Clear values
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Text setters look their view up once and cache it; a missing view makes them do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so later comparisons and saved
        // state still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor first, then asks the adapter for the item. With no item or no service
     * only the cursor moves. Otherwise the list is handed over, retry and autostart are reset and
     * a play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // Without a connection the play intent also binds the service; the connection callback
            // then refreshes the controls.
            if (!audioConnected) {
                audioConnecting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateRefreshAction() {
        // refreshSpinning remembers a spinner that could not be shown because the refresh item did
        // not exist yet; onCreateOptionsMenu calls back here once it does. When the item exists
        // the progress view is set and the flag cleared.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    private void stopRefreshAction() {
        // Removes the progress view and clears any pending spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio; otherwise any phone type except NONE
        // does.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list goes to the manager through a static setter, not through the intent; the intent
     * carries only the action and the JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.action.SAVE",
                null, this, Audio555030_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555030_playlist.json");
        Audio555030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * cacheLimit is passed as the maximum age in milliseconds; callers pass 86400000, one day, or
     * 0.
     */
    private void loadPlaylist(long cacheLimit) {
        Intent loadIntent = new Intent("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.action.LOAD",
                null, this, Audio555030_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555030_playlist.json");
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLimit);
        startService(loadIntent);
    }

    /**
     * Prepares an empty named list carrying the current modes and owner class, passes it through
     * the static setter, and sends the four resource array ids so the manager fills it.
     * SAVE_AFTER_EXPANDING asks it to write the result too. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555030_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.name = "Audio555030/playlist_997895_712412_555030";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio555030_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555030_track_files);
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555030_track_titles);
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555030_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555030_track_types);
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555030_playlist.json");
        expandIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean canWriteSettings() {
        // From API 23 the system write-settings grant is checked; earlier versions count as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. With the grant, a complete
        // pending request moves on to the storage permission step; without it the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go ahead and ask for WRITE_EXTERNAL_STORAGE permission, if needed
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Need to cancel what was trying to be done here
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    boolean showingTrackInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555030_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from the music_controls layout, which
            // applyColors later finds.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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
        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(OUTSTATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(OUTSTATE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(OUTSTATE_TRACK_INFO_ITEM);
            // A saved trackInfoItem means a fetch was under way, which counts as pending track
            // info.
            if (trackInfoItem != null) {
                // A track was in process of getting info about
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(OUTSTATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(OUTSTATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(OUTSTATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(OUTSTATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(OUTSTATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(OUTSTATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(OUTSTATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(OUTSTATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(OUTSTATE_REFRESH_SPINNING);
            refreshNeeded = savedInstanceState.getBoolean(OUTSTATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(OUTSTATE_PLAYLIST_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A negative or absent AutoPlayTrack means no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingExpand = false;
        // If the manager is already loading, this activity waits for its broadcast instead of
        // starting another load.
        boolean hasSavedList = Audio555030_PlaylistManager.isLoading(this);
        if (!hasSavedList) {
            // An expandable list shows a refresh item and loads the saved file, limited to one day
            // old; while track info is shown or pending the limit passed is 0.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555030_track_types,
                    R.array.Audio555030_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Rescan our playlist if it's older than one day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {  // A fixed playlist
                // A fixed list is built right away from the four resource arrays and shown, with
                // no manager involved.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.name = "Audio555030/playlist_997895_712412_555030";
                Playlist.PlaylistExpander filled = builder.fromResources(this,
                        R.array.Audio555030_track_files,
                        R.array.Audio555030_track_titles,
                        R.array.Audio555030_track_descriptions,
                        R.array.Audio555030_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClass = getClass().getName();
                playlist = filled.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags came from the saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555030_track_types,
                        R.array.Audio555030_track_files);
            }
            if (Audio555030_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
            // else Playlist manager will put out a broadcast that will trigger
            // refreshTrackList()
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    private int autoPlayTrack = -1;
    private boolean retainingInstanceState;
    private boolean refreshSpinning;
    private boolean refreshNeeded;


    /**
     * Creates the adapter the first time and swaps the list on later calls, then scrolls to the
     * row saved as listIndex by savePlaybackPosition. With a list and a service, autoplay or
     * pendingExpand plays only if the service is stopped, or paused on another list, so a paused
     * track of this list is not restarted.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio555030);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int recyclerIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(recyclerIndex);
            }
        }
        // Check state of service
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            // Check for Autoplay
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is consumed even when playback was skipped, so it runs at most once.
            autoPlayTrack = -1;
        } else if (pendingExpand) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingExpand = false;
    }

    /**
     * The list this activity shows; replaced by PlaylistManagerReceiver, built in onCreate for
     * fixed lists, or adopted from the service on connect.
     */
    private Playlist playlist;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String OUTSTATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String OUTSTATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String OUTSTATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String OUTSTATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String OUTSTATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String OUTSTATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String OUTSTATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String OUTSTATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String OUTSTATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String OUTSTATE_REFRESH_SPINNING = "StartProgressWhenActionReady";

    private static final String OUTSTATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String OUTSTATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String OUTSTATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String OUTSTATE_STATUS_TEXT = "StatusText";
    private MenuItem refreshMenuItem;

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio555030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll row, player state and current index are saved each time the activity leaves
        // the front.
        super.onPause();
        savePlaybackPosition();
        retainingInstanceState = false;
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the item and service references dropped before
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause resets the flag.
        retainingInstanceState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareAllowed) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)". The
     * URI is appended after a space when the item has a link. Without a title only the URI is
     * used. The result is wrapped in listening_to, or empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis lists what exists, in order artist, album, year,
                // comma-separated. Example: title "Song", album "B", year "1999" and no artist
                // give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbumYear = title + " (";
                    if (hasArtist) {
                        artistAlbumYear = artistAlbumYear + artist;
                        if (hasAlbum) {
                            artistAlbumYear = artistAlbumYear + ", " + album;
                        }
                        if (hasYear) {
                            artistAlbumYear = artistAlbumYear + ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbumYear = artistAlbumYear + album;
                        if (hasYear) {
                            artistAlbumYear = artistAlbumYear + ", " + year;
                        }
                    } else if (hasYear) {
                        artistAlbumYear = artistAlbumYear + year;
                    }
                    title = artistAlbumYear + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    private boolean isPlayingPlaylist() {
       // True only when a service, a local list and isSameAs between the two all hold; most
       // controls and broadcasts are gated on this.
       return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(OUTSTATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(OUTSTATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(OUTSTATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(OUTSTATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(OUTSTATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(OUTSTATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(OUTSTATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(OUTSTATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(OUTSTATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(OUTSTATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(OUTSTATE_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(OUTSTATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(OUTSTATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(OUTSTATE_STATUS_TEXT, statusText);
        outState.putInt("PendingRingtoneType", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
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
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference wins and defaults to SEQUENTIAL, so the list and service fallbacks are
     * used only when no preferences object is returned. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file, separate from the activity's getPreferences file that holds
        // listIndex and the player state.
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // restored after rotation.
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so it is created afresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                break;
        }
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                            // Restore the scroll position, e.g. after device rotation
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have no content to move
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                break;
            }
            case 3: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    // Live streams fetch their status page unless the URL failed last time, in
                    // which case the dialog opens at once with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        // Request this stream's metadata unless it failed last time
                        if (differsFromLastBadHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            StreamInfoTask.ResultListener metaListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata meta) {
                                    Audio555030.this.showTrackInfo(trackItem, meta);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only a page that holds no status keeps the URL in lastBadHtml.
                                    if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(metaListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        // Assets and remote files share one callback, which opens the dialog with
                        // the item's own fields and empty stream metadata.
                        MetadataCallback metaListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata meta) {
                                // The dialog shows the item's own title and description; tags are not shown.
                                Audio555030.this.showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metaListener);
                            infoTask = assetInfoTask;
                            String assetUri;
                            try {
                                assetUri = trackItem.uri;
                                // The asset path is the playlist folder joined to the item URI,
                                // for example folder "Music" and URI "a.mp3" give "Music/a.mp3"; a
                                // null or empty folder leaves the URI alone.
                                String musicDir = playlist != null ? playlist.folder : "Audio555030/playlist_997895_712412_555030";
                                if (musicDir != null && !"".equals(musicDir)) {
                                    assetUri = musicDir + "/" + assetUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException fnfx) {
                                fnfx.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(metaListener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no item the progress dialog is removed at once and an analytics error
                    // event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio555030.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // The service's now-playing text is preferred when it has a track, ignoring the
                // no_track placeholder, with the URI appended for remote items. Otherwise the
                // local current item is used through buildNowPlayingText, and the TrackLabels
                // label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentAudioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by expandPlaylist.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio555030_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555030");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioConnected) {
            if (!audioConnecting) {
                audioConnecting = true;
                Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                // The cache bind is issued with the audio bind, so onStop uses audioConnecting to
                // know it must be undone even before the cache connection arrives.
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist/playback state
        if (playlistExpandable && !Audio555030_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Shut down our cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service since we'll be rebinding in onStart
        boolean cacheConnecting = audioConnecting;
        if (audioConnected || audioConnecting) {
            unbindService(audioConnection);
            audioConnected = false;
            audioConnecting = false;
        }
        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Views are looked up again after restart, since the layout may have been rebuilt.
        trackTitleView = null;
        seekBar = null;
        startTimeBlink();
        stopRefreshAction();
    }

    // Hands the loaded playlist to the audio service, carrying over the service's current
    // track and playback state when the service is playing the same content
    private void attachPlaylistToService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist currentAudioList = audioService.getPlaylist();
            if (currentAudioList != null) {
                // Playlist.prepare runs before the match checks below.
                Playlist.prepare();
                // If the service list does not match the current local list, it must be the same
                // as the loaded one or nothing is handed over. The service's index is kept when
                // its item is still the service's current item; otherwise the current item is
                // looked up by identity, then by URI, and the loaded list takes that index if
                // valid.
                if (!currentAudioList.matches(playlist)) {
                    if (!currentAudioList.isSameAs(loadedList)) {
                        return;
                    }
                    int currentTrackIndex = currentAudioList.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    currentAudioList.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrackIndex = loadedList.indexOf(currentAudioItem);
                            if (currentTrackIndex == -1) {
                                // Otherwise look for a track with the same URI
                                currentTrackIndex = loadedList.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(currentTrackIndex)) {
                        loadedList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list takes the service's playback state so rows show it before the
                // next broadcast.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to playlist-manager results: a loaded or expanded list becomes the shown list and
         * goes to the service; a missing saved list triggers an expansion; an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service list with the
                // old local list.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedList = Audio555030_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The saved modes override whatever the loaded list stored.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written back after loading so the saved file carries the current
                    // modes.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedList = Audio555030_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
            } else if ("com.mivorio.dev712412.app997895.Audio555030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    /**
     * True between the cache service's connect and disconnect callbacks; onStop uses it to unbind.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set first, then this activity's own cache file is merged
            // into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with the player, off the UI thread. The
     * activity field must be set before execute. Any change makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio555030 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A file counts as present only when NetworkState.isAvailable() is true, the entry
                // has a non-empty file name, and that cache path exists.
                boolean allowMobileDownloads = NetworkState.isAvailable();
                boolean allowMobileQueueing = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean currentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentlyPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, the empty item matches no row, so no row
                        // is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesCurrent = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Entries flagged downloaded whose file check fails lose the flag.
                                if (cacheItem.downloaded) {
                                    boolean audioFileOk = (allowMobileDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!audioFileOk) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean audioFileOk = (allowMobileDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (audioFileOk) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading when
                                // NetworkState.isDownloadAllowed() permits and the item is
                                // cacheable and not live.
                                if (allowMobileQueueing && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!currentlyPlaying || !matchesCurrent) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service, or
                            // PAUSED when paused; a stopped service changes nothing here.
                            if (currentlyPlaying && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run; play states are left as they are.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean audioFileOk = (allowMobileDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!audioFileOk) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean audioFileOk = (allowMobileDownloads &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (audioFileOk) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the list's player
     * state and current index, into the activity's own preferences; nothing is saved without a
     * layout manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompleteVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
