/*
 * Shows one playlist of audio items in a RecyclerView, with a strip of playback controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or requested from the
 * Audio555073_PlaylistManager service (load, expand, save), whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes each step, so the UI is only updated from service events between those two
 * calls. AudioServiceReceiver turns player broadcasts into seek bar, time, title and play/pause
 * changes. Shuffle and repeat modes persist in a named preferences file, while scroll position and
 * player state go to the activity's own preferences. Each row's context menu offers track info,
 * ringtone, notification or alarm setting after a permission chain, sharing, cache downloads and
 * playback commands.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio555073 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one AdGate is shared by every instance of this activity; isAdEnabled consults it
     * with the placement name "none".
     */
    private static AdGate adGate = new AdGate();
    private int toolbarBackgroundColor;
    private String statusText;
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStop also
     * unbinds when the bind was still pending.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a sync never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of track-info dialog 2, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2. They are filled before showDialog(2),
     * written to the saved state and read back in onCreate, so an open dialog shows the same text
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. If it is still set when
     * state is saved, onCreate sees it and requests the playlist load with a maximum age of 0
     * instead of one day.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from StreamInfoTask's error callback. It holds the URI of the
     * last live stream whose info fetch failed, and isNewBadHtml compares against it so a repeat
     * request for that stream skips the network.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when Playlist.isExpandable reports the resource arrays need the PlaylistManager
     * service; it decides whether onRestart reloads and onStop saves the playlist file.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are present;
     * refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshAnimating asks for the refresh spinner once the menu item exists; needRefreshAction
     * keeps the refresh item in the options menu at all. Both are saved and restored with the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until the user presses OK or cancels it; while
     * true, onSaveInstanceState also records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingWork trackInfoRetryTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when no now-playing text can
     * be built; starts at -1.
     */
    int lastListIndex = -1;
    /**
     * A ringtone request waiting on a permission step: the type is the context-menu kind (1
     * ringtone, 2 notification, 3 alarm) and the item is the playlist position. -1 in either means
     * nothing is pending. Both survive recreation through the saved state and the round trip to
     * the system settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of one still on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyControlColors, which onCreate calls with -1 to resolve
     * them from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService has been called and serviceBound when the player
     * connection is up; onStart binds only when both are false, so one start-stop cycle never
     * binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and their handlers; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenuAllowed = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no
     * auto-play, and it is reset to -1 once the track has been started.
     */
    private int autoPlayTrack = -1;

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up. Each tick applies the current
            // flag and then flips it, so the label alternates between shown and hidden;
            // stopBlinking stops the timer and leaves it visible.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports it is playing, so
            // pausing or stopping ends the loop; refreshPlaybackUi restarts it. A position of -1
            // means none is known: the bar gets -1, which ProgressBar clamps to 0, and the label
            // shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatMilliseconds(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a station name it reads "name (lan, tower,
     * channel)", listing only the non-empty parts, and remote items get " url" appended. Without a
     * station name the text is just the stream URL. Example: name "Radio", lan "A", empty tower,
     * channel "C" gives "Radio (A, C)". A non-empty result is wrapped in R.string.listening_to;
     * a null item gives an empty text.
     */
    private String getNowPlayingText(AudioItem item) {
    	String text = "";
    	if (item != null) {
    		// The item's title serves as the station name, and artist, album and year are read as
    		// the lan, tower and channel parts of the parenthesised list.
    		String stationName = item.title;
    		if (stationName != null && stationName.length() > 0) {
    			text = stationName;
    			
    			String lan = item.artist;
    			String tower = item.album;
    			String channel = item.year;
    	        
    			// Each part counts only when it is non-null and non-empty; the branches below then
    			// put ", " only between parts that are present, so no leading or doubled separator
    			// appears.
    			boolean loc = lan != null && lan.length() > 0;
    	        boolean reg = tower != null && tower.length() > 0;
    	        boolean cit = channel != null && channel.length() > 0;
    			
    			if (loc || reg || cit) {
    				text += " (";
                    if (loc) {
                        text += lan;    
                        
                        if (reg) {
                            text += ", " + tower;
                        }
                        if (cit) {
                        	text += ", " + channel;
                        }
                    } else if (reg) {
                        text += tower;
                        if (cit) {
                        	text += ", " + channel;
                        }
                    } else if (cit) {
                        text += channel;
                    }
                    text += ")";
                }
				
				// Only in the titled branch is the URI appended for remote items; for a title
				// "Radio" with no parts and URI u, the text becomes "Radio u".
				if (item.isRemote()) {
	                if (text.length() > 0) {
	                	// Separate the title from the URL.
	                    text += " ";
	                }
	                text += item.uri;
	            }
			} else {
                // Without a title the raw URI becomes the text on its own, whether or not the item
                // is remote; a null or empty URI leaves the text empty and the method returns "".
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = item.uri;
                }
            }
    	}
        
    	return text.length() > 0 ? getString(R.string.listening_to, text) : text;    	
    }

    /**
     * Fills the trackInfo fields for a live stream from stream metadata; artist, album and year
     * are always set empty, so onPrepareDialog hides those three sections for streams.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Compared by reference with StreamMetadata.empty(), so only that exact instance, or null,
        // counts as no metadata and leaves the title as the bare item title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the station title and song title are joined by two line
            // separators; for title "Radio" and song "Tune" the dialog title reads "Radio", a
            // blank line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Builds five lines, each from a string resource: online or offline depending on
            // whether status is non-zero, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the result of StreamInfoTask. The task and the pending item are cleared first, so a
     * later cancel or save does not act on a finished request, and the dialog work is posted to
     * the main thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the progress dialog is also dropped
                    // from the activity's managed dialogs and is rebuilt fresh for the next
                    // request.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewBadHtml for the item's URI, so it
                    // reflects whether this stream matches the last one whose fetch failed.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * statusText keeps the shown title so it can be saved across recreation and compared with the
     * no_track text; the view is looked up lazily because onStop clears the reference.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Returns true when TelephonyManager is unavailable, so only a device that reports
     * PHONE_TYPE_NONE counts as having no telephony; this hides the ringtone menu entry and blocks
     * ringtone type 1 in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists, the progress view replaces its icon at once and
     * refreshAnimating becomes false; otherwise refreshAnimating becomes true so
     * onCreateOptionsMenu applies the spinner once the item is created.
     */
    private void updateRefreshMenuItem() {
        boolean doStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            doStart = false;
        }
        this.refreshAnimating = doStart;
    }

    /**
     * Restores the refresh item's normal icon by removing its action view, and clears the pending
     * request so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the whole control strip from the service's state. It is called on start, on
     * connection, on play and after playlist loads, so it has to work when the service is missing
     * or is playing another playlist.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or holds another playlist, the controls are reset to an
            // idle look and the list is redrawn so no row stays marked as playing. recyclerView
            // must already be set, which onCreate does before onStart runs.
            if (audioService == null || !isPlayingThisPlaylist()) {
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
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a track the bar is merely zeroed, but the listener and the button states
            // below are still set up.
            if (audioService.hasTrack()) {
                String curTime;
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title has been
                // shown or the title is no_track, so an error message set by AudioServiceReceiver
                // is not overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position or duration of -1 means none is known yet; such a value shows as 0:00
                // and does not become the bar's progress.
                int audioPosition = audioService.getCurrentPosition();
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    curTime = TimeFormatter.format(audioPosition);
                } else {
                    seekBar.setProgress(0);
                    curTime = "0:00";
                }
                setCurrentTimeText(curTime);
                audioPosition = audioService.getDuration();
                if (audioPosition != -1) {
                    curTime = TimeFormatter.format(audioPosition);
                } else {
                    curTime = "0:00";
                }
                setTotalTimeText(curTime);
                // Starts the once-a-second progress loop only while playing; a paused track keeps
                // its last position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh; it reacts only to user drags, seeks only
            // when the service holds this playlist, but updates the time label in either case so
            // the thumb and label stay in step.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio555073.this.audioService != null) {
                        if (Audio555073.this.isPlayingThisPlaylist()) {
                            Audio555073.this.audioService.seekTo(progress);
                        }
                        Audio555073.this.setCurrentTimeText(Audio555073.formatMilliseconds(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the first fully visible row and, with a playlist, the player state name and current
     * index to the activity's own preferences; refreshPlaylistView reads listIndex back to restore
     * the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
        	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    		if (prefs == null)
    		{
    			return;
    		}
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor == null)
    		{
    			return;
    		}
            prefsEditor.putInt("listIndex", itemIndex);
            if (playlist != null) {
                prefsEditor.putString("playerState", playlist.playerState.name());
                prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            prefsEditor.commit();
        }
    }

    /**
     * Asks the PlaylistManager service to read the cached JSON playlist, passing the caller's
     * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expand.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.action.LOAD", null, this, Audio555073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555073_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, so the RecyclerView
     * keeps one adapter; then restores the saved scroll position and performs any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio555073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
            if (playlist != null && audioService != null) {
                // An explicit autoPlayTrack wins over autoPlayPending. Playback starts only when
                // the service is stopped, or paused on another playlist, so ongoing playback of
                // this list is not restarted; the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences; in this class it holds the
     * PLAYLIST_MODE and REPEAT_MODE keys read by getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getPreferences6() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist and to the one the service holds, updates the
     * indicator and stores the mode. Choosing SHUFFLE reshuffles the local playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports the two orders differ, so a list already in the local order is
            // left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // The options menu passes null, so mode changes made there are silent, while the indicator
        // button passes a message and shows a toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE only re-tints whatever icon is shown with the active color; SEQUENTIAL and
            // any other value reset the icon and tint it with the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, so the service's next track decision
     * already uses the new mode; the mode is also persisted for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active color.
            switch (mode) {
                case OFF:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the caller says
     * playing and the service holds this playlist; for example a playing broadcast for another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int visibility;
        if (!playing || !isPlayingThisPlaylist()) {
            // visibility is used as a flag here, not as a View constant: 0 means show play, 1
            // means show pause.
            visibility = 0;
        } else {
            visibility = 1;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibility != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibility != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the label visible so stopping
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * An argument of -1 means resolve the active color from the toolbar theme's foreground; when
     * the theme attribute is missing, the previous activeColor is kept. The inactive color is the
     * theme's secondary color for that active color, or equal to it without a theme.
     */
    private void applyControlColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them by mode once the service connects.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        // A background of -1 leaves the control strip's background untouched; the control color is
        // applied in any case, and -1 there again means the theme color.
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }

        this.applyControlColors(controlColor);
    }

    /**
     * Each entry uses its group id as the action and its item id as the row position, which
     * onContextItemSelected decodes. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 11, 12, 13 and 19 cache actions, 14 to 18 playback.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The four download entries appear only for cacheable items that are not live streams,
            // the same test the group 11 and 12 handlers repeat.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop are offered only on the row that is current in the playlist the
            // service holds; playlist is non-null here because of the outer check.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indices are ignored; a row click plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getString(R.string.Audio555073_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio555073");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio555073_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If the user granted the permission there and a request is pending, the chain
        // continues with the storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play, pause and stop are sent to the service as intents; prev and
     * next move the service only when it holds this playlist; the two indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed to the service before the play intent, so the
                    // track index in the intent refers to this list; with no playlist, index 0 is
                    // sent.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent pi = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    pi.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                    startService(pi);
                    getEventName();
                    getString(R.string.Audio555073_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio555073");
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
                // When the service is not on this playlist, prev and next move only the local
                // cursor and redraw the list; no playback starts. isPlayingThisPlaylist being true
                // guarantees audioService is non-null.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio555073_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
            // instead of the stub's.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // recyclerView must be set before onStart, because refreshPlaybackUi and the receivers use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasGettingTrackInfoRow = false;
        // Restores everything onSaveInstanceState wrote, including the dialog texts and the
        // pending ringtone request; a restored gettingTrackInfoItem marks a track-info fetch that
        // was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = 
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hasGettingTrackInfoRow = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingRingtoneItem = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from the cached file, with
        // maximum age 0 when a track-info dialog or fetch was restored and 86400000 ms, one day,
        // otherwise. A non-expandable playlist is built at once from the resource arrays.
        if (!Audio555073_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio555073_track_types, R.array.Audio555073_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || hasGettingTrackInfoRow ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555073/playlist_997895_712412_555073";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio555073_track_files, R.array.Audio555073_track_titles, R.array.Audio555073_track_descriptions, R.array.Audio555073_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClass = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made and its result arrives
            // through the receiver registered in onStart; on a fresh start the expandable flags
            // are computed here, and the spinner is shown while an expand runs.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio555073_track_types, R.array.Audio555073_track_files);
            }
            if (Audio555073_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the progress dialog shown while info is fetched.
     * Both are built once per id and reused until removeDialog, while onPrepareDialog runs on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            	dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState from
                        // recording the dialog as open.
                        Audio555073.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio555073.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch and removes
                        // the dialog, so a late callback finds the task and item already cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with
        // its own icon; without sharing the item is removed.
        if (shareInMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded; a spinner requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // An in-flight track-info task is cancelled with interruption, and the references are
        // dropped so nothing holds the service after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // The shuffle items leave handled false, so super.onOptionsItemSelected also sees them;
        // the repeat items are handled only when a playlist exists.
        switch (id) {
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
            // Saves the scroll state, then re-expands the playlist from resources and starts the
            // spinner, which stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio555073_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555073");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text, when it is real
                // rather than no_track, plus the URI for remote items; else the local current
                // item's text; else a label built from lastListIndex.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (!(status == null || status.length() <= 0 || status.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{status});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(this, lastListIndex)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll position and current track are stored even if the process
        // is then killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it copies the trackInfo fields into the view; for
     * dialog 3 it starts the fetch whose result later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is shown without a pending display, for example while
            // onCreate's restore is still running.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            String str;
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    str = trackInfoTitle;
                } else {
                    str = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(str);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // For each section, an empty value hides its heading, divider and text together, so no
            // empty block is left in the dialog.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post, after the view has been laid
                    // out, because scrolling earlier has no content to scroll; it is only restored
                    // when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio555073.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask, except for the stream whose last fetch failed,
                // which at once shows the dialog with empty metadata and no network request.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                Audio555073.this.showTrackInfo(audioItem, result);
                            }

                            // On error the URI is remembered, so the next request for the same
                            // stream takes the fast path above.
                            @Override
                            public void onError(String url, int code) {
                                Audio555073.this.lastBadTrackInfoHtml = audioItem.uri;
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                }
                gettingTrackInfoItem = audioItem;
                // Used for both asset and remote items. A null result leaves artist, album and
                // year empty and the title falls back to the item's title; the work is posted to
                // the main thread.
                MetadataCallback trackInfoTaskListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(final TrackMetadata result) {
                        Audio555073.this.trackInfoTask = null;
                        Audio555073.this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio555073.this.removeDialog(3);
                                    Audio555073.this.trackInfoTitle = result != null && result.title != null && result.title.length() > 0 ? result.title : audioItem.title;
                                    Audio555073.this.trackInfoArtist = result != null ? result.artist : "";
                                    Audio555073.this.trackInfoAlbum = result != null ? result.album : "";
                                    Audio555073.this.trackInfoYear = result != null ? result.year : "";
                                    Audio555073.this.trackInfoShoutcast = "";
                                    Audio555073.this.trackInfoDescription = audioItem.description;
                                    Audio555073.this.trackInfoScrollY = 0;
                                    Audio555073.this.showingTrackInfo = true;
                                    Audio555073.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened under the playlist's folder, or the fixed default folder
                // without a playlist; an empty folder uses the name alone. For folder F and URI
                // a.mp3 the path is F/a.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio555073/playlist_997895_712412_555073";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showingTrackInfo = true;
                                    trackInfoTitle = audioItem.title + ", " + playlist.folder;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = getString(R.string.broken_track);
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    removeDialog(3);
                                    showDialog(2);
                                    Analytics.trackEvent("Audio", "Show Track Info", "Asset not found");
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else is fetched remotely by URI through RemoteTrackInfoTask, which
                // reports through the same callback.
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoTaskListener);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a post, since it is still
            // being prepared, and the failure is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio555073.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu always
     * reflects the persisted choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuParent != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuParent.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selected = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenuParent = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuParent != null) {
            SubMenu repeatSubmenu = repeatSubmenuParent.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selected = repeatSubmenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu kind passed by requestRingtonePermission: kinds 1,
        // 2 and 3 map to setRingtone types 1, 2 and 4, which getRingtoneTypeName names ringtone,
        // notification and alarm. A result of 0 is PERMISSION_GRANTED.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneItem, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneItem, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneItem, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every request code, including those passed to super,
        // so a refused or finished request cannot fire later.
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands and a
        // SAVED status reloads the file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio555073_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only when present, so onCreate's null check tells whether a
        // fetch was interrupted.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is open; otherwise trackInfoScrollY
        // keeps its last value in memory but is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingRingtoneTrack", pendingRingtoneItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the one serviceBinding guard. Flag 1 is
        // Context.BIND_AUTO_CREATE, so the services are created if they are not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent pi = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(pi, playerConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        // Registers the three local receivers only when not already registered, so repeated
        // onStart calls without onStop cannot register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the player connection is up, so the controls first show the idle state;
        // onServiceConnected calls it again with the service present.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            // The playlist file is saved here only when the manager is not already saving or
            // expanding, so two writes to the same file do not overlap.
            if (!Audio555073_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The value is copied before serviceBinding is cleared, because the cache bind was started
        // under the same flag; the cache service is then unbound whether its connection completed
        // or was still pending.
        boolean cacheBinding = serviceBinding;
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and the blink timer
        // and spinner are stopped, since no broadcasts arrive while stopped.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
   
    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and ringtone type 1 is refused without telephony; otherwise SetRingtoneService does the
     * work, and each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4; the
                        // callers here pass only those values.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srIntent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(srIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The local current index is set first so the adapter can mark the row, and the item is read
     * through the adapter, so without an adapter nothing is played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent pi = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            pi.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(pi);
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; when bound, the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(pi, playerConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a setRingtone type to its display name for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix; for "Audio" this gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @return the repeat mode set by the user.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // With preferences available the stored name, or OFF by default, is parsed with valueOf,
        // which throws IllegalArgumentException for an unknown name; the playlist, service and OFF
        // fallbacks are used only when the preferences are null.
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getPreferences6();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * @return the shuffle mode set by the user.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        prefs = getPreferences6();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Service connection for player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read through the binder's serviceRef and may be null; the null
            // checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Restores blinking when the service holds this playlist and is paused, since the
            // Paused broadcast may have been sent while this activity was stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so both share one position and set of
                // modes; a different playlist in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds a non-empty playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play runs here as well as in refreshPlaylistView, because either the
                // playlist or the service may become ready last; whichever comes second starts the
                // track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Service connection for cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache service is pointed at its shared cache file and this
            // activity's own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555073_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoRetryTask = null;
        }
    };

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int position = item.getItemId();
        // An item id of -1 means the item was not added with a row position, so it is passed to
        // super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        // Group 6 only records the item and shows progress dialog 3; onPrepareDialog then starts
        // the actual fetch for gettingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // On Android M and later the system write-settings permission is needed first; once it
            // is present the chain continues with the storage permission in
            // requestRingtonePermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    String sharingText;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            sharingText = getNowPlayingText(audioItem);
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(this, lastListIndex)});
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", sharingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            default:
                Intent pi;
                Intent intent;
                AudioItem audioItem;
                switch (groupId) {
                    // Download and play: a play intent for AudioService with position, playlist
                    // id, manager prefix, title and a pending load intent is wrapped in a
                    // PendingIntent that the cache service fires after downloading. A break leads
                    // to the Play analytics event after the switch.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), because Android treats intents that differ
                                // only in extras as equal and would otherwise reuse an earlier
                                // PendingIntent.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                pi = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                                pi.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", position);
                                pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555073_PlaylistManager.getPrefix());
                                if (!(trackTitle == null || trackTitle.isEmpty())) {
                                    pi.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", trackTitle);
                                }
                                intent = Audio555073_PlaylistManager.createLoadIntent(this, "Audio555073_playlist.json");
                                pi.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, pi, 0);
                                if (autoplayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(i);
                                }
                                break;
                            }
                        }
                        return true;
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                        return true;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    // Play and play-from-here both call playTrack with the position and then log a
                    // Play event.
                    case 14:
                    case 15:
                        playTrack(position);
                        break;
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 18:
                        // Rewind: on the service's current row it seeks to 0 and clears stored
                        // progress; on any other row it only clears stored progress, which needs
                        // the cache service. The list is redrawn only if something changed.
                        boolean hasListUpdates = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                }
                                hasListUpdates = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                hasListUpdates = true;
                            }
                            if (hasListUpdates) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                	startService(i);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getString(R.string.Audio555073_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555073");
                return true;
        }
    }

    /**
     * Registers an expander with the shared modes and no resource arrays as the manager's current
     * playlist, then passes the resource ids so the service fills it in and saves it; the result
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio555073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555073/playlist_997895_712412_555073";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio555073_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555073_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555073_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555073_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555073_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555073_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * The manager reads the playlist from its shared static slot rather than from the intent, so
     * setCurrentPlaylist has to run before the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.action.SAVE",
                null, this, Audio555073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555073_playlist.json");
        Audio555073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the
     * service is currently on.
     */
    private void loadPlaylistInto(Playlist newPlaylist) {
        // Gives the service newPlaylist while carrying over the track it is on. If the service's
        // playlist neither matches the activity's playlist nor isSameAs newPlaylist, the service
        // is left as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there equals the current
                    // item; otherwise the new list is searched by item, then by URI. Example:
                    // index 3 holds another item and the current item is at 5 in the new list, so
                    // 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found, -1, leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist so
                // savePlaylistState records the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Only true with a bound cache service, a non-empty name and an existing file at the path
        // the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks only that the service holds this playlist, not whether it is actually playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return boolean indicating whether the user can write settings (required
     * for setting ringtones on Marshmallow).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, Marshmallow; older devices grant the
        // permission at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private static String formatMilliseconds(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }
    
    /**
     * True for any non-null URI other than the last one whose stream-info fetch failed; for
     * example, after stream A fails, A gives false and B gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }
    
    /**
     * Both buttons share the one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(
        		message).setPositiveButton(android.R.string.ok, 
        		onClick).setNegativeButton(android.R.string.cancel, 
        		onClick).setOnCancelListener(onCancel);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package; the result returns to onActivityResult with code 50. Any other choice or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int track) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneItem = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        });
    }

    /**
     * Records the pending request and makes sure storage access is granted before setting the
     * sound. The permission request code is the context-menu kind, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestRingtonePermission(final int ringtoneType, final int track) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneItem = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and the permission is requested only after OK, using the pending kind stored at that
            // moment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555073.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);
                                break;
                            default:
                            pendingRingtoneType = -1;
                            pendingRingtoneItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingRingtoneType = -1;
                    	pendingRingtoneItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    ringtoneType);
            return;
        }
        // With the permission already granted the sound is set at once; kind 3, alarm, becomes
        // type 4, and the pending request is cleared afterwards.
        switch (ringtoneType) {
            case 1:
                setRingtone(track, 1);
                break;
            case 2:
                setRingtone(track, 2);
                break;
            case 3:
                setRingtone(track, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }
    
    /**
     * Broadcast receiver for audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so events from
         * playback of another playlist do not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the pause
                // button and resets the time; Stopped resets and blanks the title; Playing
                // rebuilds the strip and restarts the progress loop; Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row highlighting follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped after onStop, which clears seekBar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatMilliseconds(pos));
                    return;
                }
                return;
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; when the service is stopped and a real title is
                // shown, the title is blanked instead of showing stale text.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
                return;
            } else if ("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else {
                // An error message replaces the title, where refreshPlaybackUi leaves it until the
                // title becomes no_track again.
                if ("com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager service (expands or loads playlist
     * contents from cached file).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the PlaylistManager service: a loaded or expanded playlist replaces
         * the local one, a missing file starts an expand, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            if ("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when a service exists and
                // holds either no playlist or one that isSameAs the old local playlist, so the
                // service follows the new list only if it was already on this screen's list.
                boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's shared static slot; the stored
                // repeat and shuffle modes override whatever was saved in the file.
                Playlist audioPlaylist = Audio555073_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written back to its file at once.
                    savePlaylistToFile();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            } else if ("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio555073_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            } else if ("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev712412.app997895.Audio555073.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusName = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for an unknown status name; only ERROR_EXPANDING needs
                        // the spinner stopped, since saving and loading errors show no progress
                        // here.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Broadcast receiver for SetRingtoneService; both results are ignored.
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

    /**
     * Broadcast receiver for cache service; it takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached
     * files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it from the background thread.
         */
        Audio555073 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Read once per run; cacheUsable gates whether cached files count as present, and
                // downloadAllowed gates starting queued downloads.
                boolean cacheUsable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends the work
                    // between items.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when the file is missing or the
                                // cache is unusable; a DOWNLOADED state without the flag either
                                // sets the flag, when the file exists, or resets the state to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not live; a PLAYING or STREAMING
                                // status on any item other than the service's current one becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the item has a cache entry, so the current
                            // item's status always follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the download flags are reconciled; items already
                    // consistent are skipped with continue, so only real changes set changed.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // The flag is boxed for onPostExecute, which redraws the list on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or one that changed nothing leaves the list alone, so a stopped
            // activity is not redrawn.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
