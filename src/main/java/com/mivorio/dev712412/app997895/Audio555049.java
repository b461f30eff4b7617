/*
 * Runs a music-player screen that shows a playlist in a RecyclerView and passes play, pause, seek,
 * shuffle, repeat, download, share and ringtone requests to AudioService, AudioCacheService, the
 * playlist manager and SetRingtoneService. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes all of it. The binding callback and
 * the receivers lead into syncPlaybackUi, which redraws the seek bar, the times, the title and the
 * play/pause pair. The activity's list and the service's list are reconciled with isSameAs, and
 * shuffle and repeat modes are stored in shared preferences and reapplied whenever a list is built
 * or replaced. Track info is fetched in background tasks behind a progress dialog; the results
 * fill fields that a second dialog shows and that onSaveInstanceState keeps across recreation.
 */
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener. Row taps, long-press menus and button presses all end in methods of
 * this class, which then talk to the bound services or start them with intents.
 */
public class Audio555049 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    
    // Identifiers for dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Shown while track info is fetched: onPrepareDialog starts the fetch for pendingAudioItem,
     * and showTrackInfo removes this dialog before it opens TRACK_INFO_DIALOG with the results.
     */
    private static final int PROGRESS_DIALOG = 3;
    
    private static boolean enabledFlag = true;

    // Policy on when ads can be shown.
    //
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
    
    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    // Controller control color
    private int controlsColor;

    // Color to use for active icons (play/pause/previous/next, shuffle and repeat)
    private int activeColor = 0xdfffffff;
    
    // Color to use for inactive icons (shuffle and repeat icons when not active)
    private int inactiveColor = 0xdfffffff;

    // Status text shown as the track title
    private String statusText;
    
    // Connection to audio service
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so a non-null value means a registration is active.
     */
    private AudioServiceReceiver audioReceiver;
    
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    // Flag indicating when audio service is bound
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart checks it with serviceBound so no second
     * bind is requested while one is pending, playTrack sets it when it binds on its own, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    
    // The playlist shown by this activity
    private Playlist playlist;

    private PendingWork infoLoader;

    // Time progress indicator
    private SeekBar seekBar;
    
    // Time elapsed since start of track
    private TextView timeCurrentView;
    
    // Total playing time
    private TextView timeTotalView;
    
    // Track title
    private TextView trackTitleView;
    
    // Play button
    private ImageButton playButton;
    
    // Pause button
    private ImageButton pauseButton;

    /**
     * Passed to TrackLabels.getLabel to build the share text when neither the service nor the item
     * gives any text; it starts at -1.
     */
    int currentTrackIndex = -1;
    
    // Permission request pending (if any)
    private int pendingRequestType = -1;    // -1 == none
    
    // Index of track to set ringtone for when permission is received.
    private int pendingTrackIndex = -1;    // -1 == none
    
    // Player currently in use
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    
    /**
     * These four flags decide which entries onCreateItemContextMenu adds for groups 1 to 4 and
     * whether onContextItemSelected acts on them; the ringtone entry also needs hasTelephony to be
     * true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar with its
     * icon, and when false it is removed from the menu.
     */
    private boolean shareActionVisible = true;
    
    // Flag to synchronize the appearance/disappearance of the current
    // time view
    //
    private boolean titleBlinkVisible = false;
    
    // Rotation of display when activity was created, or -1 if not created
    private int displayRotation = -1;

    // Menu item for refresh button, if it's visible
    private MenuItem refreshMenuItem;

    // Flag that refresh needs to be started when refresh action is ready
    private boolean refreshSpinning;
    
    // Flag indicating refresh menu entry is needed
    private boolean needRefreshAction;
    
    // Track to start playing when the activity starts
    private int autoPlayTrack = -1;
    
    // Indicates we need to play the playlist when it becomes available
    private boolean playlistPending;
    
    // Flag indicating playlist can be updated remotely
    private boolean playlistExpandable;
    
    // Content of the track info dialog
    String trackInfoTitle;
    /**
     * showTrackInfo always sets artist, album and year to empty strings, so onPrepareDialog hides
     * those three sections; all six fields are written to the bundle in onSaveInstanceState and
     * read back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // The current audio item being viewed.  It is set before the
    // getting-track-info dialog is shown and cleared in showTrackInfo().
    //
    AudioItem pendingAudioItem;
    
    // Last known problem HTML item.
    volatile String lastBadHtml;
    
    // If in the middle of fetching track info, this is the hook that will
    // interrupt the process.
    TrackInfoTask infoTask;
    
    // Preserved scroll position for track info dialog
    int trackInfoScrollY;
    
    // Dialog is open, preserve so we can save and restore the scroll position
    boolean showingTrackInfo;
    
    // The recycler listing the tracks
    protected RecyclerView recyclerView;
    
    // The layout manager controlling the positions and content of the 
    // table rows
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    
    // Connection to cache service
    private AudioCacheService audioCacheService;
    
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected or the
     * unbind in onStop.
     */
    private boolean cacheBound;
    
    // Task for syncing with cache index 
    private CacheSyncTask cacheTask;
    
    /**
     * Has the same lifecycle as audioReceiver: registered in onStart while null, unregistered and
     * set to null in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    // Content for the track info dialog, so it can be refreshed
    private View trackInfoView;
    
    /**
     * Key for the parcelled pendingAudioItem. When onCreate finds it, the track info dialog counts
     * as showing, which makes the playlist load use a max age of 0 instead of 86400000.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    
    /**
     * Key for lastBadHtml, so a stream page already rejected as a status page is not requested
     * again after the activity is recreated.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Written only while the info dialog is showing; getInt falls back to 0 when the key is
     * absent.
     */
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    
    /**
     * Carries refreshSpinning across recreation, so a refresh that was spinning starts spinning
     * again once onCreateOptionsMenu has the refresh item.
     */
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    
    private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";
    
    // Listen for the audio service's binder
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when a bind succeeds. It takes the service from the binder's serviceRef and
        // redraws the controls, then reconciles lists. If the service holds a non-empty list that
        // isSameAs ours, the activity adopts the service's object so both share one list. If the
        // service holds none or an empty one, it gets ours. A pending autoplay runs last, after
        // the service has the right list.
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // When the service is paused on this playlist, the blink timer that may be running is
            // stopped.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTitleBlink();
            }
            
            if (playlist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();

                // A service list that is non-empty but not isSameAs ours is left alone, and the
                // activity keeps its own; isPlayingPlaylist then stays false and the receivers
                // ignore that service's broadcasts.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        // retryCount goes to 0 and auto-start goes off at every hand-over of a
                        // playlist to the service in this class.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                         
                        // Update the playlist used by the adapter
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.setPlaylist(playerPlaylist);
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                
                // autoPlayTrack, read from the launching intent in onCreate, takes priority over
                // playlistPending. Both are cleared after starting, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }   // playlist != null && audioService != null
            
            updateModeIcons();
        }
        
        // Only the flag is cleared here; the audioService reference itself is set to null only in
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder binder) {
            // Unlike the audio connection, nothing is redrawn here; the cache service is given its
            // current index file name and then the activity's own cache file is merged in.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555049_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoLoader = null;
        }
    };
    
    // Blinks the current time view while nothing is playing
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible and then inverts
            // the flag, so the next tick does the opposite. The null check covers ticks before
            // setTimeCurrent has looked the view up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    // Updates the seek bar and the current time once per second while
    // the player is playing.
    //
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends by itself on pause or stop, and syncPlaybackUi starts it again. It returns early
        // without rescheduling when the service is gone or onStop has set seekBar to null.
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            
            final int pos = audioService.getCurrentPosition();
            // A position of -1 means the player has none; it is still passed to the seek bar as is
            // while the label shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setTimeCurrent(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };
    
    /**
     * Builds the share text from the title plus whichever of artist, album and year exist. For
     * example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Items that
     * show their URI get it appended after a space. With no title, the URI alone is used. A
     * non-empty result is formatted through R.string.listening_to.
     */
    private String nowPlayingText(AudioItem ai) {
        String playing = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
    
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // Without an artist, the album opens the parentheses: album "LP" and year "2001"
                // give "Song (LP, 2001)", and a year alone gives "Song (2001)". With none of the
                // three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistString = title + " (";
                    if (hasArtist) {
                        artistString += artist;
                        if (hasAlbum) {
                            artistString += ", " + album;
                        }
                        if (hasYear) {
                            artistString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistString += album;
                        if (hasYear) {
                            artistString += ", " + year;
                        }
                    } else if (hasYear) {
                        artistString += year;
                    }
                    title = artistString + ")";
                }
                
                // Append some identifying information for the benefit of the "Share"
                // button.
                if (ai.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += ai.uri;
                }
                
                playing = title;
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    playing = ai.uri;
                }
            }
        }
        // An item with neither title nor URI, or a null item, gives the empty string, which the
        // share code takes as the sign to fall back to TrackLabels.
        return playing.length() > 0 ? getString(R.string.listening_to, playing) : playing;
    }
    
    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAge) {
        // The manager answers later with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. maxAge is passed through in milliseconds; the callers
        // here use 86400000, which is 24 hours, or 0.
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.LOAD",
                null, this, Audio555049_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555049_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    // Callback routine for a track info task.  Once the track information
    // is received, display it.
    //
    void showTrackInfo(final AudioItem ai, final StreamMetadata info) {
        // May be called from a task's result callback, so only plain fields are cleared here. The
        // dialog work is posted to handler, which was created with the activity on its thread's
        // looper.
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(PROGRESS_DIALOG) builds a new one through onCreateDialog.
                    removeDialog(PROGRESS_DIALOG);
                    
                    // Compared by reference with what StreamMetadata.empty() returns. Only another
                    // object fills in the listener lines.
                    if (info != null && info != StreamMetadata.empty()) {
                        final String newl = System.getProperty("line.separator");

                        // When the stream reports a song, the title is the item title, two line
                        // separators, then the song; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? ai.title + newl + newl + info.getSongTitle()
                                : ai.title;

                        // A status of 0 reads as offline and any other value as online. The lines
                        // follow in the order status, current and unique listeners, peak, maximum,
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + 
                                newl + 
                                getString(R.string.metadata_current_listeners, 
                                        info.currentListeners, info.uniqueListeners) + 
                                newl + 
                                getString(R.string.metadata_peak_listeners, 
                                        info.peakListeners) + 
                                newl + 
                                getString(R.string.metadata_max_listeners, 
                                        info.maxListeners) + 
                                newl + 
                                getString(R.string.metadata_bitrate, 
                                        info.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    // A freshly fetched dialog always opens scrolled to the top; a saved offset is
                    // restored only when the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(ai.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and any mode not listed get the plain shuffle icon tinted inactive.
            // SHUFFLE keeps whatever drawable is already set and only gets the active tint, which
            // is applied after the switch.
            switch (mode) {
            case SEQUENTIAL:
                // Deprecated in lollipop
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                // Deprecated in lollipop
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to both the activity's list and the service's list, redraws the icon,
     * stores the mode name under PLAYLIST_MODE and shows the message if one is given. commit
     * writes synchronously, so a getShuffleMode call right after sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        
            // Make sure tracks get re-shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be the same object as playlist, since onServiceConnected() can
        // adopt it. It is reshuffled only when this activity has no playlist or hasSameOrder() is
        // false, so a list already shuffled above is not shuffled twice.
        final Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            
            // Make sure tracks get re-shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        
        updateShuffleIcon(mode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF gets the plain repeat icon tinted inactive, ONE_TRACK gets the repeat-one icon and
     * ALL_TRACKS the plain icon. Both active modes end with the active tint set after the switch;
     * a mode not listed is tinted inactive and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
            case OFF:
                // Deprecated in lollipop
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                // Deprecated in lollipop
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                // Deprecated in lollipop
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                // Deprecated in lollipop
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode instead of by
     * editing its list. The mode is then copied onto the activity's list, drawn and stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OK and Cancel share one click listener, so it must branch on which; the callers treat
     * BUTTON_POSITIVE as consent and anything else as refusal. The cancel listener covers
     * back-press or touching outside, which never reach the click listener.
     */
    private void showConfirmDialog(String message,
        final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this activity's list, so playback of another list shows the play button here.
     * Both views are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    // True if the cached file at the given path exists
    private boolean isCachedFileAvailable(String path) {
        // The cache entry's file name is turned into a path by the cache service and checked on
        // disk. The result is false when the service is not bound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }
    
    /**
     * True for any non-null URI other than the last page that failed as a status page; a null URI
     * gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    // Check for the storage permission and set the ringtone once it has
    // been granted.
    //
    private void requestStoragePermission(int requestType, int index) {
        // The request is stored first, because the answer comes later in
        // onRequestPermissionsResult, or only after the user replies to the rationale dialog.
        // Types 1, 2 and 3 mean ringtone, notification and alarm, here and in
        // onRequestPermissionsResult.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType is used as the request code, so
                                    // onRequestPermissionsResult can branch on 1, 2 or 3 and read
                                    // pendingTrackIndex.
                                    ActivityCompat.requestPermissions(Audio555049.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        
        // Permission already granted
        switch (requestType) {
        case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    // Sync the player's playlist with a newly loaded one.
    //
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service, carrying over the position and state where it can. If
        // the service's list does not match the activity's list and is also not the same as the
        // new one, the method returns without touching the service. Otherwise the current index is
        // recovered and copied onto the new list, which then replaces the service's list with
        // retries reset.
        if (audioService != null && newPlaylist != null) {

            // See what the player is using
            final Playlist playerPlaylist = audioService.getPlaylist();

            // If the player isn't set up, don't bother to query it.
            if (playerPlaylist != null) {

                // Make sure the loaded items get dumped
                Playlist.prepare();
                
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The player's track index cannot be trusted, so
                    // use the player's current audio item to get the
                    // matching index on the new playlist.
                    int current = playerPlaylist.getCurrentIndex();
                    // The service list's index is kept if it still points at the item being
                    // played. Otherwise the played item is looked up in the new list, first with
                    // indexOf and then by URI. For example, if the service says 3 but its item
                    // sits at 5 in the new list, 5 is used. A result of -1 fails isValidIndex and
                    // leaves the new list's index unchanged.
                    if (current == -1 || !AudioItem.areSame(playerPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            current = newPlaylist.indexOf(ai);
                            if (current == -1) {
                                // Look for an item with the same URI
                                current = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                    
                // The service's state is copied even when the lists already match, so
                // savePlaylistState later stores the service's real state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever both the service and newPlaylist exist and the early return was not
            // taken, including when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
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

    // Ask the user to grant the write-settings permission.
    //
    private void requestSettingsPermission(int requestType, int index) {
        // Used when Settings.System.canWrite is false. On OK it opens the system write-settings
        // page for this package. The answer returns to onActivityResult with request code 50,
        // which checks canWriteSettings again and goes on to requestStoragePermission with the
        // stored type and index.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * A color of -1 means take the foreground color of the toolbar theme. If that theme attribute
     * is missing, activeColor keeps its earlier value, and since -1 is the sentinel, opaque white
     * cannot be passed as an explicit color. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary color when the toolbar theme exists. Shuffle and repeat start with the
     * inactive tint until updateModeIcons draws the real modes.
     */
    private void applyThemeColor(int color) {
        // If one isn't specified, derive it from the toolbar theme
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }
    
    // Hand the selected audio item to the ringtone setter service.
    //
    private void setRingtone(int position, int ringtoneType) {
        
        // Make sure we have external storage before accepting any actions
        if ("mounted".equals(Environment.getExternalStorageState())) {
            
            // Checks run in order: external storage is mounted, a playlist exists, the index is
            // valid, the item is not a live stream, and for TYPE_RINGTONE the device has
            // telephony. Each failure shows a long toast and stops. On success the item, the
            // playlist folder and the type go to SetRingtoneService as extras.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), 
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent service = new Intent(this, SetRingtoneService.class);

                    service.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(service);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, 
            getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), 
                Toast.LENGTH_LONG).show();
    }
    
    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    // Start play at the specified index.  Note that this may return
    // without playing anything if the track isn't in the list or the
    // service hasn't bound yet.
    //
    private void playTrack(int index) {
        
        // The index is set on the activity's list even when nothing is played. The item is taken
        // from the adapter, so a missing adapter, a null item or an unbound service means no
        // playback. Before playing, the service gets this list with retryCount 0 and auto-start
        // off, then a play intent carrying the index; startService creates the service if it is
        // not running.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = listAdapter != null ? (AudioItem)listAdapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);

            // This will create the service if it is not already running.
            startService(intent);
            
            // Ensure the status is up-to-date on the activity
            trackTitleView = null;
            
            // Make sure the service is bound
            if (!serviceBound) {
                // When the service is not yet bound, the same play intent is used to bind, and the
                // redraw then happens in onServiceConnected instead of here.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }
    
    /**
     * statusText is stored even when the view is missing, so it is saved in the bundle and
     * compared with R.string.no_track by syncPlaybackUi and the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types
     * this activity uses.
     */
    private String describeRingtoneType(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Returns "audio_event": the lower-cased activity type plus a fixed suffix.
     */
    private static String eventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }
    
    /**
     * Builds an expander with the fixed list name, the stored modes and this class as owner,
     * publishes it through the static setter, and asks the playlist manager to fill it from the
     * four resource arrays and save it to the JSON file. The answer is PLAYLIST_EXPANDED, whose
     * handler swaps in the list and calls stopRefreshing, or an ERROR with ERROR_EXPANDING, which
     * also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), Audio555049_PlaylistManager.class);
              
        // Set up the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555049/playlist_997895_712412_555049";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Preserve certain playlist properties
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        
        // Can't go through the intent, because there are
        // potentially multiple owners.
        Audio555049_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555049_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555049_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio555049_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio555049_track_types);
        
        // Tell the playlist manager we want it to save the
        // expanded playlist to the file for later loading.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555049_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshing();
    }
    
    /**
     * Creates the adapter the first time and otherwise gives it the current list, then scrolls to
     * the listIndex saved by savePlaylistState. When the service is bound, it also runs a deferred
     * autoplay: the requested track, or track 0 if playlistPending, starts only if the service is
     * stopped, or paused on a different list, so a paused session of this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555049));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        
        // If the playlist isn't playing and we want it to, set that up
        if (playlist != null && audioService != null) {
            // For example, autoPlayTrack 4 with the service paused on this same list starts
            // nothing and only clears autoPlayTrack.
            if (autoPlayTrack >= 0) {
                final boolean playerMatchesActivity = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerMatchesActivity)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playlistPending) {
                    return;
                }
                final boolean playerMatchesActivity = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerMatchesActivity)) {
                    playTrack(0);
                }
            }
            playlistPending = false;
        }
    }
    
    /**
     * A named preferences file that other activities using the same name share, unlike
     * getPreferences, which refreshList and savePlaylistState use and which belongs to this
     * activity class alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }
    
    /**
     * The stored preference wins; the fallbacks to the playlist, the service and OFF run only if
     * getPrefs returns null. valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        
        return repeatMode;
    }
    
    /**
     * Works like getRepeatMode: SEQUENTIAL is the default when nothing is stored, and an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First see what the settings say
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, together with the list's player state and current index. refreshList reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            
            // Save where we are on the list (in case we navigated away and back)
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) first = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void stopTitleBlink() {
        if (titleBlinkTask != null) {
            titleBlinkTask.stop();
        }
    }
    
    /**
     * True whenever the service holds a list that isSameAs this activity's, whatever the playback
     * state; paused or stopped playback of the same list still counts. The seek bar, the pause
     * button and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the menu does not exist yet, refreshSpinning records the request and onCreateOptionsMenu
     * calls back here once refreshMenuItem is set, which clears the flag again.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // The item isn't ready yet, so note this fact and start spinning from
            // onCreateOptionsMenu().
            refreshSpinning = true;
        }
    }
    
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * The flag is cleared even when the item is missing, so a spin requested before the menu
     * existed is dropped as well.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }
    
    // Sync the UI with the state of the audio service, the playlist
    // for the activity, and any associated activity state.
    //
    private void syncPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it. When the service holds
        // this list, the bar is enabled, sized, positioned, the times and title are filled,
        // progressUpdater is scheduled if playing, and the seek listener is attached again.
        // Otherwise all controls go to 0:00, the title becomes no_track, the time blinks and the
        // rows redraw. Nothing happens if the layout has no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                
                    // The title is replaced only when the view reference was dropped (playTrack
                    // and onStop drop it), no text was ever set, or it still shows no_track.
                    // Otherwise a title or error message from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // Update the seek bar
                    String timeCurrent;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeCurrent = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrent = "0:00";
                    }
                    setTimeCurrent(timeCurrent);
                    
                    // Show total track time
                    int dur = audioService.getDuration();
                    setTimeTotal(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    
                    if (audioService.isPlaying()) {
                        // The first update comes 1000 ms later, and progressUpdater reschedules
                        // itself from then on while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. A seek is sent only if the service still holds this
                        // list, while the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
        
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            // Clear the "Now Playing" notation in the list view if
            // playback stopped.
            //
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Publishes the activity's list through the static setter before starting the service, since
     * the intent carries only the file name; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.action.SAVE",
                null, this, Audio555049_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555049_playlist.json");
        Audio555049_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until setTimeCurrent has looked up timeCurrentView; the view is made visible as
     * the timer starts.
     */
    private void startTitleBlink() {
        if (titleBlinkTask != null && timeCurrentView != null) {
            titleBlinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A controlColor of -1 leaves the controls background as it is. headColor is passed on to
     * applyThemeColor, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int controlColor, int headColor) {
        if (controlColor != -1) {
            controlsColor = controlColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        
        applyThemeColor(headColor);
    }

    // Context menu for a playlist item.
    //
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Each entry's group id picks the action in onContextItemSelected, and its item id carries
        // the row position; long-pressing row 7 adds share as group 4, item 7. Track info needs a
        // non-null item, download entries need a cacheable non-live item, and pause and stop
        // appear only for the row the service is on within this list. Play, play-from-here and
        // rewind are always added.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        final AudioItem ai = playlist.getItem(position);

        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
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
    public final void onItemClick(int position) {
        // Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        
        // Analytics
        eventName();
        getString(R.string.Audio555049_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555049");
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555049_activity_title);
    }
    
    @Override
    protected final boolean isAdEnabled() {
        // adPolicy is static, so every instance of this activity shares one policy object.
        return adPolicy.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Request code 50 is the one requestSettingsPermission uses. If write access is now granted
     * and a request is still pending, it continues to the storage permission step; otherwise the
     * pending request is dropped. Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play gives this list to the service and starts at the list's current index, or 0 without a
     * list; it does nothing until the service is bound. Prev and next go through the service only
     * when it holds this list. Otherwise they only move the activity list's cursor and redraw the
     * rows, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                // Analytics
                eventName();
                getString(R.string.Audio555049_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555049");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the stored preference, not on the list, so it agrees with
            // what onPrepareOptionsMenu checks.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
            switch (getRepeatMode()) {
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
     * getItemId carries the row position set in onCreateItemContextMenu, and getGroupId the
     * action. Groups 1 to 3 first make sure write-settings access exists, then the storage
     * permission, and pass the group number as the request type. Every handled group returns true,
     * even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // Nothing is fetched here: the item is stored and PROGRESS_DIALOG is shown, and its
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    ai.type.isLiveStream();
                    pendingAudioItem = ai;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        
        switch (groupId) {
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestSettingsPermission(1, itemId);
                }
            }
            return true;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestSettingsPermission(2, itemId);
                }
            }
            return true;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestSettingsPermission(3, itemId);
                }
            }
            return true;
        // The text is nowPlayingText of the long-pressed row; when that is empty, the fallback
        // label uses currentTrackIndex, not the row.
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        String shareThis = nowPlayingText(ai);
                        if (shareThis.length() == 0) {
                            shareThis = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareThis);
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
            return true;
        // Two PendingIntents get fresh request codes from RequestCodes.next, so they stay distinct
        // from earlier ones. One reloads the saved playlist and rides inside the play intent; the
        // other starts playback of this row with player type 0. The bound cache service fires it
        // after downloading; when it is not bound, a DOWNLOAD intent with AUTOPLAY true goes
        // through startService instead.
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist list = playlist;
                    String title = ai.title;
                    Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio555049_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio555049_PlaylistManager.createLoadIntent(this, "Audio555049_playlist.json");
                    playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(ai.uri, false, true, service);
                    } else {
                        Intent download = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", ai.uri);
                        download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                        download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", service);
                        startService(download);
                    }
                    
                    // Analytics
                    eventName();
                    getString(R.string.Audio555049_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555049");
                }
            }
            return true;
        // Without a bound cache service, the same request goes through startService with AUTOPLAY
        // false.
        case 12:
            // Download
            if (playlist != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(ai.uri);
                        return true;
                    }
                    Intent download = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", ai.uri);
                    download.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                    startService(download);
                }
            }
            return true;
        // Cancelling works only through the bound cache service; this branch has no startService
        // route.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    audioCacheService.cancelDownload(ai.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(itemId);
            
            // Analytics
            eventName();
            getString(R.string.Audio555049_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio555049");
            return true;
        case 16:
            // Pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17:
            // Stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        // If the service is on this row of this list, it seeks to 0 and the cache's saved progress
        // for the row's URI is set to 0. For other rows only the saved progress is zeroed, and
        // only when the cache service is bound. The rows redraw only when something changed.
        case 18:
            // Restart from the beginning
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // With the cache service bound the file is deleted directly; otherwise a DELETE intent
        // carrying the URI goes through startService.
        case 19:
            // Delete the cached file
            if (playlist != null) {
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(ai.uri);
                        return true;
                    }
                    Intent delete = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", ai.uri);
                    startService(delete);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Inflates the controls stub, wires the buttons and the list, restores track-info and refresh
     * state from the bundle, then gets a playlist in one of three ways. An expandable list is
     * loaded from the saved JSON by the playlist manager, any other list is built straight from
     * the resource arrays, and when the manager is already loading or expanding, its broadcast is
     * awaited. Theme colors go last, after every control view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set up activity title from specification
        setupToolbar(R.string.Audio555049_activity_title);
        
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of giving it a
            // new one.
            vs.setInflatedId(ViewStub.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
       
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        
        ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Retrieve saved track info and status state
        boolean showingTrackInfo = false;
        // The local flag also becomes true when a fetch was in progress, while the field keeps
        // only the saved dialog flag; either one makes the load below use max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
            pendingRequestType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; refreshList or onServiceConnected start the track once both
            // the list and the service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        playlistPending = false;
        
        // Checking the manager first avoids starting a second load or expansion while one is
        // running, for example after a rotation.
        if (!Audio555049_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555049_track_types,
                    R.array.Audio555049_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted; while track
                // info is showing or being fetched, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555049/playlist_997895_712412_555049";

                Playlist.PlaylistExpander resources = expander.fromResources(
                        this,
                        R.array.Audio555049_track_files,
                        R.array.Audio555049_track_titles,
                        R.array.Audio555049_track_descriptions,
                        R.array.Audio555049_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClass = getClass().getName();
                // This path builds the list synchronously and calls refreshList at once, with no
                // broadcast round trip.
                playlist = resources.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Determine whether the playlist can be refreshed.  Only need to do this if the user
                // hasn't rotated the screen, since the values are preserved in the saved state bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555049_track_types,
                        R.array.Audio555049_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If the playlist is loading, start the animation
            if (Audio555049_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        applyThemeColor(-1);
    }
    
    /**
     * Both dialogs are managed: each is created once per id until removeDialog, and
     * onPrepareDialog fills it before every show. Closing the info dialog with OK or by cancelling
     * clears showingTrackInfo, so it is not reopened after recreation. Cancelling the progress
     * dialog cancels a running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            
        case PROGRESS_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingAudioItem = null;

                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            
            return pd;
            
        default:
            return super.onCreateDialog(id);
        }
    }
    
    /**
     * The share item is pinned or removed according to shareActionVisible, and the refresh item is
     * kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is set before startRefreshing is called, so a spin requested earlier can
        // now attach its progress view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    /**
     * Cancels a track-info fetch still running and clears the references to the pending item and
     * the service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingAudioItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Refresh saves the scroll position first and then expands the list again. The shuffle entries
     * leave handled false, so they also reach the superclass. The repeat entries are handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            
            // Analytics
            eventName();
            getString(R.string.Audio555049_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio555049");
            Analytics.trackEvent("Audio", "Refresh", null);
            
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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
        // The service's now-playing text, if it is not no_track, is wrapped in listening_to, and a
        // remote item's URI is appended after a space: "Song" with remote URI u gives the
        // listening_to text for "Song", a space, then u. Without a track, nowPlayingText of the
        // list's current item is used, and the TrackLabels label is the last fallback.
        case R.id.share:
            String shareThis = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareThis = getString(R.string.listening_to, trackTitle);
                }
                
                // Append some identifying information for the benefit of the "Share"
                // button.
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    if (shareThis.length() > 0) shareThis += " ";
                    shareThis += ai.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    shareThis = nowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareThis.length() == 0) {
                shareThis = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
            }
            
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareThis);
            startActivity(i);

            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                startService(service);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause keeps the stored list position current whenever the activity is left
     * or recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaylistState();
        retainingInstance = false;
    }
    
    /**
     * For TRACK_INFO_DIALOG, each section's heading, divider and text are shown only when its
     * field is non-empty, and the title falls back to track_has_no_title. For PROGRESS_DIALOG it
     * starts the fetch for pendingAudioItem: a live stream's status page unless it is lastBadHtml,
     * an asset through its file descriptor, or any other URI remotely. Each path ends in
     * showTrackInfo, directly or through a callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
    
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
               
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
                        // Restore the scroll position of the text area
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; before the text is
                        // measured the scroll view has no range to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            
            break;
            
        case PROGRESS_DIALOG:
            final AudioItem ai = pendingAudioItem;
            if (ai != null) {
            
                // A stream whose URI equals lastBadHtml skips the network and shows only the title
                // and description.
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        // Kept so it goes into the bundle if the activity is recreated during the
                        // fetch.
                        pendingAudioItem = ai;
                        
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final StreamMetadata data) {
                                showTrackInfo(ai, data);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A page that holds no status is kept in lastBadHtml, so it is
                                // not asked for again. Other errors may pass.
                                if (code == StreamInfoTask.NOT_A_STATUS_PAGE
                                        || code == StreamInfoTask.BAD_STATUS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        
                        StreamInfoTask loader = new StreamInfoTask(listener);
                        infoTask = loader;
                        loader.execute(new String[]{ai.uri});
                        return;
                    }
                    
                    // Show a dialog with blank metadata.
                    showTrackInfo(ai, StreamMetadata.empty());
                    return;
                }
                
                pendingAudioItem = ai;
                
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(final TrackMetadata data) {
                        // The dialog shows no tags, so a file's info is the blank stream metadata.
                        showTrackInfo(ai, StreamMetadata.empty());
                    }
                };
                
                // Assets are read locally through getAssets().openFd; other files go to
                // RemoteTrackInfoTask with their URI.
                if (ai.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = ai.uri;
                        // The asset path is folder plus "/" plus URI: folder
                        // "Audio555049/playlist_997895_712412_555049" and URI "a.mp3" give
                        // "Audio555049/playlist_997895_712412_555049/a.mp3". A null or empty
                        // folder leaves the bare URI.
                        String folder = playlist != null ? playlist.folder : "Audio555049/playlist_997895_712412_555049";
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // Something went wrong.  Can't compute track info
                        e.printStackTrace();
                        // When the asset cannot be opened, the error is logged and the dialog is
                        // still replaced, through the handler, with a title and description view.
                        infoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(ai, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                
                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{ai.uri});
                return;
            }
            
            // The item went missing
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
            
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            break;
        default:
            break;
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = sm.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = sm.findItem(R.id.shuffle_mode_on);
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    mi = sm.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    mi = sm.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    mi = sm.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the sound types passed from requestStoragePermission. A grant sets
     * that type for pendingTrackIndex and a denial does nothing. The pending fields are cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }       
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Acts only for expandable lists. If the manager's last status is EXPANDED, the list is
     * expanded again, and if it is SAVED, the saved file is reloaded with the 24-hour limit. Any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus ps = Audio555049_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Only records that the instance is being retained, and returns the superclass's object
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the dialog contents, the refresh flags, the status text and a
     * pending ringtone request, so onCreate can restore each of them.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        
        // Save the audio item whose track info is being fetched, if any.
        if (pendingAudioItem != null) {
            state.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        
        state.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // Save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while it shows; otherwise
            // the key is not written and onCreate falls back to 0.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(BUNDLE_START_PROGRESS, refreshSpinning);
        state.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
        state.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);

        state.putString(BUNDLE_STATUS_TEXT, statusText);
        state.putInt("PendingRingtoneType", pendingRequestType);
        state.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }
    
    // Arrange for connection to the player service and receiving
    // its status updates.
    //
    @Override
    protected void onStart() {
        // Both services are bound only when the audio service is neither bound nor binding, so the
        // cache bind follows the same guard. The START intent with player type 0 binds with
        // auto-create, so the service exists while this activity is started. Receivers are
        // registered only while null, matching onStop, and syncPlaybackUi runs at once; before the
        // first connection it shows the stopped state.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Make sure that we're bound to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before onServiceConnected does not bind
            // again.
            serviceBinding = true;
            
            final Intent intent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", 
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        syncPlaybackUi();
    }
    
    // Unregister the broadcast receivers and disconnect from the
    // player service even if the player continues to run.
    //
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds, unregisters, and drops the seek bar and title views so the next
        // syncPlaybackUi looks them up again.
        super.onStop();
        
        // Do a final save
        if (playlistExpandable && !Audio555049_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // The cache connection is unbound when it is bound or when the audio bind was still
        // pending, because onStart starts both binds together.
        boolean cacheBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    // Receiver for ringtone setter service messages
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        /**
         * Tells the success action from the error action, but takes no further step on either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    // Receiver for playlist manager messages
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        /**
         * On PLAYLIST_LOADED it first notes whether the service was on the old list, then swaps in
         * the manager's list with the stored modes, syncs the service, redraws, saves a copy and
         * redraws the controls. PLAYLIST_NOT_LOADED starts an expansion from resources.
         * PLAYLIST_EXPANDED swaps the list the same way but without saving, and stops the spinner;
         * ERROR_EXPANDING stops it as well.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
                // See if the local playlist is the same as the player's.
                // If we don't have a player, it isn't.
                //
                final boolean isSamePlaylist;
                // A bound service with no list counts as the same list, and a service on a
                // different list does not. For example, a service bound but never given a list
                // gives true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }
            
                // The shuffle and repeat modes are kept in the preferences.
                //
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio555049_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    // Replace the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    
                    syncPlayerPlaylist(playlist);

                    refreshList();
                    
                    updateModeIcons();

                    // Save a copy for next time
                    savePlaylist();

                    // When the service was using the old list, it is pointed at the new instance
                    // so both share one object. As at every hand-over in this class, retryCount
                    // goes back to 0.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    syncPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
                
            } else if ("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist -- it just needs a refresh
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
                // See if the local playlist is the same as the player's.
                // If we don't have a player, it isn't.
                //
                final boolean isSamePlaylist;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }
            
                // The shuffle and repeat modes are kept in the preferences.
                //
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio555049_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    // Replace the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    
                    syncPlayerPlaylist(playlist);

                    refreshList();
                    
                    updateModeIcons();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                stopRefreshing();
                
            } else if ("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything
            } else if ("com.mivorio.dev712412.app997895.Audio555049.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant; ERROR_SAVING and ERROR_LOADING are recognised but
                    // need no action.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    // Receiver for cache service messages
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Receives status update broadcasts from the player service.  The receiver
    // registers itself in onStart() and unregisters in the
    // onStop() method.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * Every broadcast is dropped unless the service holds this activity's list. Position,
         * now-playing text and error broadcasts update the seek bar and title directly, and track
         * changes are skipped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) return;
            
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            
                // Preparing shows the new title with pause visible and progress at 0. Stopped
                // resets the progress and blanks a real track name. Playing resyncs everything.
                // Paused shows play and stops the blink. The rows redraw after each state change.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);
                switch (s) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");

                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);

                    startTitleBlink();
                    
                    // A title holding a track name is blanked, while no_track is left in place, so
                    // a stopped player shows no track name.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    
                    break;
                default:
                    break;
                }
                
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is replaced by an empty title, unless no_track is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
                // Skip this
            } else if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the
    // stored files and the player.
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread over every row that has a cache entry. It makes the downloaded
         * flag agree with the file on disk, restarts queued downloads when downloads are allowed,
         * and moves playing or streaming marks off rows the player is not on. With the audio
         * service bound, the current row is also marked STREAMING, PLAYING or PAUSED.
         * doInBackground reads this field's playlist and services, so it must refer to the running
         * activity before execute.
         */
        Audio555049 activity;

        /**
         * Returns a Boolean telling whether any entry changed; the loop checks isCancelled before
         * each row and stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean readable = NetworkState.isAvailable();
                boolean writable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playerUsesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playerUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrent = AudioItem.areSame(ai, current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A row flagged downloaded loses the flag when readable is
                                    // false or its file is missing.
                                    if (!(readable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is handed back to the cache service only when
                                // writable is true and the item is cacheable and not a live
                                // stream. A PLAYING or STREAMING entry on a row the player is not
                                // on becomes STOPPED.
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerUsesPlaylist || !isCurrent)) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped player leaves its state as
                            // is.
                            if (playerUsesPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.updateStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are brought in line, so
                    // queued, playing and streaming states stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
