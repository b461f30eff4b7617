/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService and playlist loading,
 * expanding and saving handled by Audio555067_PlaylistManager. onCreate either builds the playlist
 * from resource arrays or asks the manager for it, and onStart binds both services and registers
 * three local broadcast receivers. The player connection callback hands the playlist to the
 * service and runs any pending autoplay. Buttons, list clicks and menus send intents to the
 * service, whose broadcasts update the seek bar, title and buttons. onStop saves the playlist,
 * unbinds and unregisters.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev712412.app997895.AudioService.PlaybackState;
import com.mivorio.dev712412.app997895.CacheItem.CacheState;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter. updateRecyclerView passes `this` for those adapter roles,
 * and onCreate registers it on each button it finds.
 */
public class Audio555067
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * One static AdGate is shared by every instance of this activity, so its state outlives a
     * single activity object. isAdEnabled queries it with the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when an item yields no
     * now-playing text.
     */
    int selectedIndex = -1;
    /**
     * This is the activity's own playlist. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list. When the service already plays an equal list, onServiceConnected
     * swaps in the service's instance so both refer to one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingItemIndex, this remembers a ringtone request that waits on a
     * permission: the sound type code (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position. -1 in either field means nothing is pending. Both values are written to the
     * instance state, so the request survives recreation while the user is in the system settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses one Toast so that repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values. applyColors(-1) in onCreate replaces them from the toolbar theme, and
     * updateShuffleIndicator and updateRepeatIndicator read them later.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blinker tick. Starting from false, the first tick hides the current-time
     * view, the second shows it, and so on, which makes the time blink while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // when the first tick arrives.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created when the activity object is built. Task callbacks post their dialog and field
     * updates through it so that those updates run on this handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while the service reports isPlaying, so it stops on
     * its own after a pause or stop. updatePlaybackUi and nothing else starts it again. A position
     * of -1 means the service has no position: the bar is given -1 and the time text reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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
        }
    };
    /**
     * Binding completes here. The UI is refreshed first, a paused track on this list restarts the
     * blink, the playlist is reconciled with the service, and then any autoplay waiting from the
     * launch intent runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The null checks on audioService
            // below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // There are three cases. If the service has no playlist or an empty one, it gets ours.
            // If it holds a list that isSameAs ours, we adopt its instance and give that to the
            // adapter, so the current index and order are shared. In any other case the service
            // keeps the list it is playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset and autoStart is turned off each time a playlist is
                    // handed over or adopted, the same as every other hand-off in this class.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra. It is
                // cleared after use so a later reconnection does not play it again.
                // refreshPending, when set, plays track 0 instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Shuffle and repeat state is read from the activity's preferences, not from the
            // service, so the indicators match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Root view of the track info dialog (id 2). onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These strings are the text of the track info dialog. They are saved and restored with the
     * instance state, so the dialog can be shown again after a rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (id 3) is up.
     * onCreate treats a restored non-null value as a fetch in progress and loads the playlist with
     * a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by every result path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL that StreamInfoTask last reported as not having, or having a bad, status
     * page. isNewBadUrl returns false for it, so onPrepareDialog shows empty metadata instead of
     * fetching from it again.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand, rather
     * than one that can be built directly. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the playlist and the service are both available. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * The refresh action in the options menu, or null when the menu is not built yet or has no
     * refresh action. startRefreshAnimation and stopRefreshAnimation act through it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is wanted before refreshItem exists. onCreateOptionsMenu starts
     * the spinner once the item is found. The value is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it, and
     * onPrepareDialog fills dialog 2 only when it is set.
     */
    boolean showingTrackInfo;
    private PendingWork bindingTask;
    /**
     * On connect, the cache service is pointed at "audio_cache.dat" first and then asked to merge
     * the older per-activity cache file. Merging before setting the file would target a different
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            String oldFile = "Audio555067_cache.dat";
            audioCacheService.mergeCacheFile(oldFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindingTask = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Audio555067.CacheSyncTask cacheSyncTask;
    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The track to play once the service connects or the playlist arrives. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * A backgroundColor of -1 leaves the controls background as it is. The accent is always passed
     * on, and -1 there means "derive it from the theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * With -1, the accent comes from the foreground color of the theme in R.attr.toolbar_theme. If
     * that attribute does not resolve (id 0), the previous accent stays. The inactive color starts
     * equal to the accent and is replaced by the theme's secondary color when the theme resolves.
     * Play, pause, prev, next and the three texts use the accent. Shuffle and repeat start
     * inactive; their update methods switch them to the accent when the mode is on.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int secondaryThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (secondaryThemeResId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, secondaryThemeResId));
            }
        } else {
            this.accentColor = accentColor;
        }
        this.inactiveColor = this.accentColor;
        int secondaryThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryThemeResId),
                    this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint, so each icon is
            // drawn in a solid color.
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the string array resource activity_000_classes.
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    @Override
    protected final String getActivityType() {
        String activityPrefix = "Audio";
        return activityPrefix;
    }

    @Override
    protected final String getActivityTitle() {
        String activityTitle = getString(R.string.Audio555067_activity_title);
        return activityTitle;
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared AdGate with the key "none" and returns its answer.
        boolean adBlocked = adGate.isEnabled(this, "none");
        return adBlocked;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The superclass reload runs first, then the content ad is loaded into contentAdLayout the
     * same way onCreate loads it.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission passes to startActivityForResult
     * for the system write-settings screen. The permission is checked again with canWriteSettings
     * instead of reading responseCode. When it is granted and a request is pending, the ringtone
     * flow continues. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or at 0 when there is no playlist. PLAYER_TYPE is fixed at 0 here and in every other
            // play or start intent in this class.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio555067_activity_title);
                    // Analytics events use the type "Audio", the action and this activity's name
                    // as the label.
                    Analytics.trackEvent("Audio", "Play", "Audio555067");
                }
            } else if (buttonId == R.id.pause) {
                // Pause and stop do nothing until the service is bound, because the action name
                // comes from the service instance.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service plays this list, prev and next go through the service.
                // Otherwise only the local current index moves and the list redraws, so the
                // highlighted row changes without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // A two-way toggle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The toast text reports the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
                // For example, from ONE_TRACK a tap sets ALL_TRACKS and shows repeating_all_songs.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, which onCreateItemContextMenu passes as the id. An
        // id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Groups 1-4 and 6 are the ones onCreateItemContextMenu adds. All other groups are handled in
            // the switch further down.
            if (groupId == 6) {
                // Track info shows the progress dialog (id 3). Its onPrepareDialog starts the
                // fetch for trackInfoItem and later replaces the dialog with the info dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            } else if (groupId == 1) {
                // The group numbers 1, 2 and 3 double as the sound type codes that
                // setRingtoneAfterPermission and onRequestPermissionsResult map to RingtoneManager
                // types. WRITE_SETTINGS is checked first, then WRITE_EXTERNAL_STORAGE inside
                // setRingtoneAfterPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            } else if (groupId == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            } else if (groupId == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            } else if (groupId == 4) {
                // Share uses the item's now-playing text. If that comes back empty, it falls back
                // to listening_to with a TrackLabels label. The chooser is started only when an
                // intent was built; after an error toast the method still returns true at the end.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
            } else {
                switch (groupId) {
                    // "Play" and "Play from here" both set the current index and start the service
                    // at that position.
                    case 14:
                    case 15:
                        playTrack(index);
                        getAnalyticsEventName();
                        getString(R.string.Audio555067_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio555067");
                        break;
                    case 16:
                        // Pause and stop are sent only when the service plays this list and the
                        // chosen row is its current track. Otherwise the case breaks, and the
                        // method still returns true.
                        if (audioService != null) {
                            boolean isPlaying = false;
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index)) {
                                        isPlaying = true;
                                    }
                                }
                                if (isPlaying) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null) {
                            boolean isPlaying = false;
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index)) {
                                        isPlaying = true;
                                    }
                                }
                                if (isPlaying) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        break;
                    // For the current playing track, rewind seeks the service to 0 and also resets
                    // the stored progress in the cache service. For any other track, only the
                    // stored progress is reset, and only when the cache service is bound. The list
                    // redraws so its rows show the reset.
                    case 18:
                        if (audioService != null) {
                            boolean refreshAdapter = false;
                            if (playlist != null) {
                                boolean isPlaying = false;
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index)) {
                                        isPlaying = true;
                                    }
                                }
                                if (isPlaying) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                                    }
                                    refreshAdapter = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(index), 0);
                                    refreshAdapter = true;
                                }
                                if (refreshAdapter) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    // Download-and-play wraps a PLAY intent for AudioService in a PendingIntent.
                    // The intent carries the index, the playlist id, the manager's action prefix,
                    // the title, and a second PendingIntent that loads the saved playlist file.
                    // That PLAY intent goes to the cache service along with the download request.
                    // Separate RequestCodes.next values keep the two PendingIntents distinct.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String audioTitle = audioItem.title;
                                String expandPlaylistRelativePath = "Audio555067_playlist.json";
                                Intent msgIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null,
                                        this, AudioService.class);
                                msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
                                msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio555067_PlaylistManager.getActionPrefix());
                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", audioTitle);
                                }
                                Intent loadIntent = Audio555067_PlaylistManager.createLoadIntent(this,
                                        expandPlaylistRelativePath);
                                int loadCode = RequestCodes.next();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                                msgIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, msgIntent, 0);
                                // Flags 0 means no PendingIntent flags are set. When the cache
                                // service is not bound, the same request goes to it as a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent attached.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        this.startService(cacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    getString(R.string.Audio555067_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio555067");
                                } else {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                        break;
                    // Download only has the same binding fallback as download-and-play, but sends
                    // AUTOPLAY false and no PendingIntent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    String cacheUri = audioItem.uri;
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheUri);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", cacheUri);
                                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                    }
                                    return true;
                                }
                            }
                        }
                        break;
                    // Delete removes the cached file directly when the cache service is bound, or
                    // sends a DELETE intent for the uri otherwise. Unlike download, it runs for
                    // any item, not just cacheable ones.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String cacheUri = audioItem.uri;
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(cacheUri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", cacheUri);
                                    this.startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    // Cancel works only while the cache service is bound. There is no intent
                    // fallback, so when it is unbound the case breaks and the method returns true.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String cacheUri = audioItem.uri;
                                audioCacheService.cancelDownload(cacheUri);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager is fetched here because onStart and onStop use it to register
        // and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555067_activity_title);
        // Here R.id.music_controls names the stub. With NO_ID, the inflated root keeps the id from
        // its own layout, and applyColors later looks that up as a LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility on every state change. The other buttons only need their click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needScrollToCurrentTrack = false;
        // Restores the track info dialog text, the refresh-spinner flags and any pending ringtone
        // request. A restored trackInfoItem means a fetch was in progress, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needScrollToCurrentTrack = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, so the controls do not flash empty text before
            // the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no autoplay. It is consumed in
            // onServiceConnected or updateRecyclerView, whichever has both the playlist and the
            // service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is requested from its
        // saved file, and any other playlist is built right away from the resource arrays with the
        // stored modes. If the manager is busy, only the flags are set and, while it expands, the
        // spinner starts. The result then arrives through PlaylistManagerReceiver.
        if (!Audio555067_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555067_track_types,
                    R.array.Audio555067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day (DateUtils.DAY_IN_MILLIS). It is 0 when the track info
                // dialog or a fetch is being restored.
                boolean immediateLoad = showingTrackInfo || needScrollToCurrentTrack;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (immediateLoad) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio555067/playlist_997895_712412_555067";
                Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Audio555067_track_files,
                        R.array.Audio555067_track_titles,
                        R.array.Audio555067_track_descriptions,
                        R.array.Audio555067_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = this.getClass().getName();
                playlist = tracks.build();
                updateRecyclerView();
            }
        } else {
            // Without saved state these flags have not been restored, so they are computed here.
            // With saved state, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555067_track_types,
                        R.array.Audio555067_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio555067_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adsView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsView);
        // The display rotation is read from the default display. It stays -1 if no display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        if (dis != null) {
            displayRotation = dis.getRotation();
        }
        // Passing -1 makes applyColors take the accent from the toolbar theme, after the control
        // views exist.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated once and kept in trackInfoView. Both OK and cancel
     * clear showingTrackInfo so it is not shown again after recreation. Dialog 3 is an
     * indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflator = LayoutInflater.from(this);
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String progressMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch, forgets the item and removes the
                                // dialog, so the next showDialog(3) builds a new one and
                                // onPrepareDialog runs again. All of this happens only when a task
                                // is running.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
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

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callbacks do not post dialog work after
        // destroy. The service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll position and player state go to the activity's private preferences each time
        // the activity leaves the foreground. updateRecyclerView scrolls back to the saved
        // position.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action stays in the bar with its icon when sharing is enabled, and is removed
        // otherwise. The refresh action is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshItem has been
            // found.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts as true. Cases that set it to false also reach the superclass, including
        // both shuffle items after their mode is applied.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio555067_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555067");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                Intent sendIntent = null;
                String shareText = "";
                // Share text comes from one of two sources. If the service has a track, it uses
                // the service's now-playing text (unless that is no_track) and appends the stream
                // uri for remote items. Otherwise it uses the local current item. If both give
                // nothing, the TrackLabels fallback is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (shareText.length() > 0) {
                            // A space separates the listening_to text from the uri. With no
                            // now-playing text, the uri alone is shared.
                            shareText += " ";
                        }
                        shareText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, selectedIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                ShuffleMode shuffleModeOff = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleModeOff, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                ShuffleMode shuffleModeOn = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleModeOn, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat radio items are applied only when a playlist exists. Otherwise they
                // pass to the superclass.
                if (playlist != null) {
                    RepeatMode repeatModeOff = RepeatMode.OFF;
                    setRepeatMode(repeatModeOff, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatModeSingle = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatModeSingle, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatModeAll = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatModeAll, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, shoutcast and
        // description shows its heading, line and text only when the value is non-empty, and is
        // GONE otherwise. Dialog 3 starts the fetch that later replaces it.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows track_has_no_title instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(R.string.track_has_no_title);
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text. Scrolling right away would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // Live streams fetch status metadata unless their uri is the last one reported
                    // bad; in that case the dialog opens with empty metadata. Other items read
                    // tags from an asset file descriptor or from a remote URI through a
                    // MetadataCallback.
                    boolean isStreaming = infoItem.type.isLiveStream();
                    if (isStreaming) {
                        if (isNewBadUrl(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            // An error is followed by the empty metadata, so every fetch ends in
                            // showTrackInfo and the progress dialog is always replaced.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata data) {
                                    showTrackInfo(infoItem, (StreamMetadata) data);
                                }

                                // A page that holds no status is recorded as bad, so it is not
                                // asked for again. Other errors may pass.
                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.BAD_STATUS_PAGE) {
                                        lastBadTrackInfoUrl = url;
                                    }
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            String streamUri = infoItem.uri;
                            streamInfoTask.execute(new String[]{streamUri});
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        MetadataCallback infoCallback = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata data) {
                                // Null tags mean the file could not be read.
                                if (data == null) {
                                    onError();
                                    return;
                                }
                                // The task and item are cleared before the UI update is posted, so
                                // a save in between does not treat the fetch as still running.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The dialog shows this item, with the file's tags.
                                            trackInfoTitle = infoItem.title;
                                            trackInfoArtist = data.artist;
                                            trackInfoAlbum = data.album;
                                            trackInfoYear = data.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            private void onError() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_could_not_get_selected_item);
                                            Toast.makeText(Audio555067.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetManager assetManager = Audio555067.this.getAssets();
                                Playlist playlist = Audio555067.this.playlist;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3". An empty or
                                // null folder leaves the uri unchanged, and without a playlist the
                                // fixed default folder is used.
                                String baseAssetPath = playlist != null ? playlist.folder : "Audio555067/playlist_997895_712412_555067";
                                String assetPath = infoItem.uri;
                                if (baseAssetPath != null && !"".equals(baseAssetPath)) {
                                    assetPath = baseAssetPath + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = assetManager.openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_could_not_get_selected_item);
                                            Toast.makeText(Audio555067.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // Reached when dialog 3 is shown with no item, for example after a cancel
                    // cleared trackInfoItem. The dialog is removed with an error toast and an
                    // analytics event.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio555067.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the radio item that matches the stored mode each
        // time the menu opens. A repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItem = R.id.shuffle_mode_off;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleItem = R.id.shuffle_mode_off;
                } else {
                    shuffleItem = R.id.shuffle_mode_on;
                }
                MenuItem submItem = sub.findItem(shuffleItem);
                if (submItem != null) {
                    submItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submItem = sub.findItem(repeatItem);
                if (submItem != null) {
                    submItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // setRingtoneAfterPermission uses the sound type (1, 2 or 3) as the request code, so each
        // case here maps back to a RingtoneManager type for pendingItemIndex. The pending fields
        // are cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio555067_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change, and cleared again
        // in onPause.
        retainingConfig = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is saved only while a fetch runs, and onCreate reads its presence as
        // "fetch in progress". The scroll offset is read from the live dialog only while it is
        // showing; otherwise the key is left out and restores as 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, and only once per start/stop cycle. The START action
        // with BIND_AUTO_CREATE creates the audio service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering. This pairs each registration with exactly one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects as well, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it. PlaylistManagerReceiver
        // also saves after a load.
        if (playlistExpandable && !Audio555067_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is checked too, because a bind may have been requested without a
        // connection yet, and that binding still has to be released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        bindRequested = false;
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
        // The view references are dropped so the next lookups find them again. A null
        // trackTitleView also makes updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's group encodes the action and its item id encodes the position, which
     * onContextItemSelected decodes. The ringtone entry needs telephony. The cache entries need a
     * cacheable, non-live item. Pause and stop appear only for the current track of the list the
     * service plays.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0,
                        R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0,
                        R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Builds the share text, for example title "Song", album "Live" and artist "Band" giving "Song
     * (Live, Band)". Missing parts and their commas are left out, and URL items get the uri
     * appended after a space. A non-empty result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        // Example without album: title "Song", artist "Band" and year "1999" give "Song (Band,
        // 1999)". With only a year, the result is "Song (1999)". The final text is then wrapped as
        // listening_to.
        String text = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    String streamTitle = item.uri;
                    text += streamTitle;
                }
            } else {
                // Without a title the uri alone is used. With neither, the text stays empty.
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, which adapters use for "no position", are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getString(R.string.Audio555067_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555067");
    }

    private SharedPreferences getAudioPreferences() {
        // This named file holds REPEAT_MODE and PLAYLIST_MODE. The list position and player state
        // go to getPreferences, which is a separate file private to this activity.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set first so the list highlights the row even if the service is
            // not bound yet. Playback needs both an adapter item at that index and a bound
            // service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title with the
            // new track's text. If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Example: "Audio".toLowerCase() gives "audio", so the method returns "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    private void expandPlaylist() {
        // The manager receives a playlist descriptor with the name, modes and owner class through
        // setCurrentPlaylist, plus the resource ids of the four track arrays. It is asked to save
        // to the JSON file after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR,
        // and both stop the spinner started here.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio555067_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio555067/playlist_997895_712412_555067";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        Class cls = this.getClass();
        pe.ownerClass = cls.getName();
        Audio555067_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555067_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555067_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555067_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555067_track_types);
        String expandPlaylistRelativePath = "Audio555067_playlist.json";
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", expandPlaylistRelativePath);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
        // triggers expandPlaylist. maxAge goes to the manager in milliseconds.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.action.LOAD", null,
                this, Audio555067_PlaylistManager.class);
        String expandPlaylistRelativePath = "Audio555067_playlist.json";
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", expandPlaylistRelativePath);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.action.SAVE", null,
                this, Audio555067_PlaylistManager.class);
        String expandPlaylistRelativePath = "Audio555067_playlist.json";
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", expandPlaylistRelativePath);
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts, so the service finds it when the intent arrives.
        Audio555067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as listener. Later calls only swap its
        // playlist, which keeps the adapter instance across reloads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio555067);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The list scrolls back to the first fully visible row saved by saveListPosition, or
            // to 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different list,
                // so a track that is already playing or paused here is not restarted. The request
                // is cleared in either case.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        RepeatMode mode = null;
        if (prefs != null) {
            // valueOf needs the stored text to be a RepeatMode constant name, which is the form
            // setRepeatMode writes. The fallback to the playlist's or service's mode runs only
            // when there are no preferences.
            String stored = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(stored);
        }
        if (mode == null) {
            mode = RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule as getRepeatMode: the stored name must be a ShuffleMode constant, and it
            // defaults to SEQUENTIAL.
            String stored =
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(stored);
        }
        if (shuffleMode == null) {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible (for example an empty list), is
            // saved as 0.
            if (saveIndex == RecyclerView.NO_POSITION) {
                saveIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences, in that
     * order. The toast appears only for a non-empty message, so the menu path passes null and
     * shows none.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setPlaylistMode(ShuffleMode mode, String msg) {
        // Switching to SHUFFLE reshuffles the local list each time. Switching to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports that it
                    // differs from the local list. Without a local list it is always reshuffled.
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and reused, so each new message replaces
            // the previous one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Returns true only when the service is bound and its playlist isSameAs the local one. It
        // does not check whether anything is playing; callers ask isPlaying separately.
        if (audioService != null) {
            if (playlist != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                return isPlaying;
            }
        }
        return false;
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service list matches the old local list, the new list keeps its own
                // index. Otherwise the new list must be the same as the service's, and the
                // service's current index is used if its item is the one playing. Failing that,
                // the playing item is searched for in the new list, first by item and then by uri.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over, so
                // saveListPosition records the right playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL resets
            // the plain shuffle icon and tints it with the inactive color. Any other mode resets
            // the icon, tints it inactive and returns.
            int colorId = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleButton != null) {
            int colorId = inactiveColor;
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat
            // icon, told apart by the inactive versus accent tint applied at the end.
            switch (mode) {
                case OFF:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                case ALL_TRACKS:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    shuffleButton.setColorFilter(primaryColor);
                    colorId = accentColor;
                    break;
                default:
                    shuffleButton
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this
        // false, which hides the ringtone entry and blocks setting a ringtone.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // WRITE_SETTINGS became a special permission in API 23. Below that, the method returns
        // true without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The pending request is stored before the dialog opens, because the answer arrives later
        // in onActivityResult. OK opens the system write-settings screen for this package with
        // request code 50. Cancel, the negative button or dismissing clears the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void setRingtoneAfterPermission(int soundType, int itemIndex) {
        // The request is recorded first so the permission callbacks can finish it. With
        // WRITE_EXTERNAL_STORAGE granted, codes 1, 2 and 3 map to RINGTONE, NOTIFICATION and
        // ALARM; any other code does nothing. The request is cleared right away.
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;
        int result = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            int ringtoneType = RingtoneManager.TYPE_ALARM;
            switch (soundType) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(itemIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(itemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(itemIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When the system advises a rationale, a confirm dialog explains it first, and OK then
            // requests the permission with pendingRequestCode as the request code. Otherwise the
            // permission is requested at once with soundType, and onRequestPermissionsResult maps
            // it back.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio555067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
    }

    private void showConfirmDialog(String status, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancellistener) {
        // One listener serves both buttons, and it tells them apart through the `which` argument.
        // Dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(status)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancellistener)
                .create()
                .show();
    }

    private void setTrackAsSound(int itemIndex, int soundType) {
        // Checks run in this order: external storage mounted, a playlist, a valid index, a
        // non-live item, and telephony when the type is RINGTONE. Each failure shows its own
        // toast. On success, SetRingtoneService receives the item, the playlist folder and the
        // type, and reports back through the RINGTONE_SET or ERROR broadcast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        String msgTrack = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(Audio555067.this, msgTrack, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio555067.this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio555067.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String unableMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(Audio555067.this, unableMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String typeName = getString(id);
        return typeName;
    }

    void showTrackInfo(final AudioItem result, final StreamMetadata metadata) {
        // The task and item are cleared at once. The dialog swap is posted to the handler because
        // StreamInfoTask's listener calls this from its result callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // With metadata, the song title goes under the item title after a blank line.
                    // For example, "Radio" and song "Tune" give "Radio", an empty line, then
                    // "Tune". The shoutcast text lists online or offline status, current and
                    // unique listeners, peak, max and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        StreamMetadata shoutcastMetadata = metadata;
                        String streamTitle = shoutcastMetadata.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = result.title + newLine + newLine + shoutcastMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = result.title;
                        }
                        String mountStatus = getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                shoutcastMetadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                shoutcastMetadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                shoutcastMetadata.bitrate);
                        shoutcast = mountStatus + newLine;
                        shoutcast += currentListeners + newLine;
                        shoutcast += peakListeners + newLine;
                        shoutcast += maxListeners + newLine;
                        shoutcast += bitrate;
                    } else {
                        trackInfoTitle = result.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no tags, so artist, album and year are emptied. This
                    // stops values from an earlier file lookup from showing in the stream dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = result.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadUrl(result.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadUrl(String url) {
        // Returns true for any non-null URL except the one last recorded as bad.
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadTrackInfoUrl)) {
            return false;
        }
        return true;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again each call because onStop drops it. When the service
        // plays this list, the bar gets the duration as its max and the current position, and the
        // title is rewritten only when no title view is cached or it shows no_track. The progress
        // updater starts only while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean noTrackTitle = (statusText == null) || statusText.equals(getString(R.string.no_track));
                    if (trackTitleView == null || noTrackTitle) {
                        String titleStr = audioService.getNowPlayingText();
                        setTrackTitle(titleStr);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String formattedPosition = "0:00";
                    // A position or duration of -1 means the service has none and is shown as
                    // "0:00". For example, 65000 ms goes through TimeFormatter.format for the
                    // text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedPosition = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formattedPosition);
                    int duration = audioService.getDuration();
                    formattedPosition = "0:00";
                    if (duration != -1) {
                        formattedPosition = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(formattedPosition);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. User drags seek the service only
                // while it plays this list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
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
                // audioService is non-null here because this branch requires it.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Without a service, or with the service playing another list, everything resets
                // to the no-track state and the list redraws so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even if the view is missing, because onSaveInstanceState saves it and
        // later checks compare it to no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service plays and is on this list. In every other case play
        // is shown, so exactly one of the two is visible.
        boolean isMyPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Blinking stops only once the time view has been found. The view is then left visible,
        // whatever phase the blink was in.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item, startProgressWhenReady records the request so onCreateOptionsMenu
        // can start the spinner later. With the item, the spinner is set now and the flag cleared.
        boolean needColorize = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needColorize = false;
        }
        startProgressWhenReady = needColorize;
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the refresh icon, and the pending request is dropped
        // as well.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives the service's broadcasts but ignores them all unless the service plays this list.
     * The state name must be a PlaybackState constant. Preparing resets the progress and shows
     * pause, Playing does a full refresh (which restarts the updater), Paused starts the blink,
     * and Stopped resets everything. Each state change then redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isMyPlaylistPlaying = isPlayingCurrentPlaylist();
            if (!isMyPlaylistPlaying) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already reads no_track, so the
                        // stopped track's text does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the time text together, for seeks that the
                // progress updater would otherwise only catch on its next tick.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, a new text blanks it instead, which matches the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Stopped) {
                            boolean noTrackTitle = (statusText == null)
                                    || statusText.equals(getString(R.string.no_track));
                            if (!noTrackTitle) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A broadcast without a message leaves
                // the title as it is.
                String errorMsg = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's list, keep the stored modes, sync it with the service and redisplay it.
     * NOT_LOADED falls back to expanding. Among errors, only an expanding error needs handling
     * here, to stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out against the old local list, before it is replaced. It is
                // true when the service has no list or has that one, and in that case the service
                // gets the new list below.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode currentRepeat = getRepeatMode();
                ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio555067_PlaylistManager.getCurrentPlaylist();
                // Without a loaded list, the broadcast is ignored and the current playlist stays.
                if (loadedPlaylist == null) {
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = currentRepeat;
                playlist.shuffleMode = currentShuffle;
                syncWithServicePlaylist(playlist);
                updateRecyclerView();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // A loaded list is saved back at once. After an expansion this is not done, since
                // that request already asked the manager to save.
                savePlaylist();
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
                updatePlaybackUi();
                // A paused track on this list restarts the blink after the reload, as
                // onServiceConnected does.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode currentRepeat = getRepeatMode();
                ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio555067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncWithServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no list came back, so a failed expansion does not
                // leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app997895.Audio555067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name. Save and load
                    // errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Reconciles cache entries with the files on disk and with playback. An entry marked
     * downloaded whose file is missing is unmarked. An entry in DOWNLOADED state that is not
     * marked is marked if its file exists, or reset to NONE if not. Queued items are downloaded
     * when allowed. Stale PLAYING or STREAMING entries become STOPPED, and the current item takes
     * the service's state. The result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio555067 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean modified = false;
            boolean isCurrentPlaylist = false;
            if (playlist != null && audioCacheService != null) {
                boolean cachingEnabled = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean matchItem = false;
                    int size = playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (AudioItem.areSame(item, currentItem)) {
                                matchItem = true;
                            } else {
                                matchItem = false;
                            }
                            if (audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                boolean fileFound = true;
                                // When NetworkState.isAvailable is false, fileFound stays false. A
                                // downloaded entry is then unmarked without checking its file.
                                if (cacheItem.downloaded) {
                                    fileFound = false;
                                    if (cachingEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String complete = audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(complete);
                                            fileFound = file.exists();
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state that is not flagged gets the
                                    // same file check, and modified is set on either outcome.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        fileFound = false;
                                        if (cachingEnabled && audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String complete = audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(complete);
                                                fileFound = file.exists();
                                            }
                                        }
                                        if (fileFound) {
                                            audioCacheService.setDownloaded(key, true);
                                        } else {
                                            audioCacheService.updateStatus(key, CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start a download only when NetworkState allows it
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !matchItem)) {
                                    audioCacheService.updateStatus(key, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the entry as it is.
                            if (isCurrentPlaylist) {
                                if (matchItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.updateStatus(key, CacheState.STREAMING);
                                        } else {
                                            audioCacheService.updateStatus(key, CacheState.PLAYING);
                                        }
                                        modified = true;
                                    } else {
                                        if (audioService.isPaused()) {
                                            audioCacheService.updateStatus(key, CacheState.PAUSED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the file reconciliation runs. Playback states
                    // are left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.hasEntry(key)) {
                                boolean fileFound = true;
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    fileFound = false;
                                    if (cachingEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String complete = audioCacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(complete);
                                            fileFound = file.exists();
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        fileFound = false;
                                        if (cachingEnabled && audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String complete = audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(complete);
                                                fileFound = file.exists();
                                            }
                                        }
                                        if (fileFound) {
                                            audioCacheService.setDownloaded(key, true);
                                        } else {
                                            audioCacheService.updateStatus(key, CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Boolean result = new Boolean(modified);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean modified = result.booleanValue();
            // The list redraws only when the scan changed something and the task was not
            // cancelled, which avoids a needless full rebind.
            if (!isCancelled() && modified) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
