/*
 * Shows one fixed audio playlist in a RecyclerView and plays it through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist is built in one of two ways. When
 * it is not expandable it is built straight from four resource arrays. Otherwise
 * Audio555026_PlaylistManager loads or expands it, hands the result over through its static
 * current-playlist slot and reports back with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a progress runnable that reposts itself every second.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the activity's
 * playlist and the service's.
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
import android.content.res.Resources;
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

import com.mivorio.dev712412.app997895.AudioService.PlaybackState;
import com.mivorio.dev712412.app997895.CacheItem.CacheState;
import com.mivorio.dev712412.app997895.Playlist.AdvanceReason;
import com.mivorio.dev712412.app997895.Playlist.PlaylistSource;
import com.mivorio.dev712412.app997895.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app997895.Playlist.RepeatMode;
import com.mivorio.dev712412.app997895.Playlist.ShuffleMode;
import com.mivorio.dev712412.app997895.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev712412.app997895.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Implements three listener interfaces so that this one instance handles control button clicks,
 * list row clicks and the building of row context menus for PlaylistAdapter.
 */
public class Audio555026 extends MivorioActivity implements View.OnClickListener, ContextMenuListener, ItemClickListener {

    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A null receiver means it is not registered. onStart registers each one only while it is
     * null, and onStop unregisters it and sets it back to null, so one start and stop pair
     * registers each receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it survives rotation
     * through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    private static boolean initialized = true;

    /**
     * Shared by every instance. isAdEnabled asks it whether ads are on, passing the key "none".
     */
    private static AdGate adPolicy = new AdGate();

    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu. It is saved across
     * recreation with the key NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh menu item once the menu exists, or null when the menu has not been built
     * or the refresh action was removed. updateRefreshAnimation and stopRefreshAnimation act on it
     * only while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;

    /**
     * The activity's playlist. After onServiceConnected adopts the service's matching list, this
     * field and the service can hold the same instance.
     */
    private Playlist playlist;

    protected RecyclerView recycler;
    /**
     * Used by saveListPosition to find the first fully visible row, and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected from the binder. It stays null until then and is cleared in
     * onDestroy.
     */
    private AudioService service;

    /**
     * Set on connect and cleared on disconnect and in onStop. Together with bindPending it stops
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * State of the track info dialog. onSaveInstanceState writes these fields and onCreate reads
     * them back, so an open dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being loaded. It is set before the progress dialog is shown and
     * cleared by showTrackInfo, by cancelling the dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingItem;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when an item gives no
     * description.
     */
    int currentIndex = -1;

    /**
     * A ringtone request in progress: the type (1 ringtone, 2 notification, 3 alarm) and the track
     * index, with -1 meaning none. The type also serves as the permission request code, so these
     * values must survive the settings screen, the permission dialog and recreation.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The loader started by onPrepareDialog for the progress dialog. Cancelling the dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * One toast is reused by showToast. A quick series of mode changes then updates the same
     * toast's text instead of queueing a new toast for each message.
     */
    private Toast toast = null;

    /**
     * Compared with an item path in isNewBadHtml, and saved and restored with the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio555026_activity_title);
    }

    /**
     * The menu group id selects the action and the item id carries the list position; both are set
     * in onCreateItemContextMenu. For example, choosing Share on the third row arrives as group 4
     * with item 2. Groups handled here return true, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not one of this activity's row entries, so the superclass handles
        // it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The progress dialog starts the task that loads the track info.
                        pendingItem = audioItem;
                        showDialog(MUSIC_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case 1: {
                // Set as ringtone
                if (showRingtoneAction) {
                    // On API levels below 23, canWriteSettings is always true, so the flow goes
                    // straight to the storage permission. On newer devices the user is first sent
                    // to the system write-settings screen, and onActivityResult picks the request
                    // up again.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (showShareAction) {
                    // Stays null when the playlist or item is missing. In that case the toast
                    // explains why and no chooser starts.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // describeItem returns an empty string when the item has neither a
                            // title nor a path. The share text then falls back to a label from
                            // TrackLabels wrapped in the listening_to format.
                            if (text.length() == 0) {
                                text = TrackLabels.getLabel(this, currentIndex);
                                text = getString(R.string.listening_to, text);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;
            }
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isCacheable = audioItem.isCacheable();

                        // Uses the same condition under which onCreateItemContextMenu offers this
                        // entry, so a live stream is never queued for download.
                        if (isCacheable && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each download keeps
                            // PendingIntent.getService from returning an existing matching
                            // PendingIntent. With flags 0, that existing intent would keep its old
                            // extras, such as another track's index.
                            int notifyIntentId = RequestCodes.next();
                            final String title = audioItem.title;

                            // Create the intent that will start playback when the download completes.
                            Intent playIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", itemId);
                            // Player type 0 is the same value that the play button and onStart
                            // send.
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555026_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist file travels inside the
                            // play intent as an extra.
                            Intent loadIntent = Audio555026_PlaylistManager.createLoadIntent(this, "Audio555026_playlist.json");
                            PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                            PendingIntent notifyIntent = PendingIntent.getService(this, notifyIntentId, playIntent, 0);
                            // getService can return null. That case shows an error toast and
                            // returns before any analytics are sent.
                            if (notifyIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // an explicit DOWNLOAD intent starts it with the same URI, the
                                // autoplay flag and the intent to fire afterwards.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, notifyIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", notifyIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns true so the menu event counts as handled, even though no
                                // download started.
                                return true;
                            }

                            getEventName();
                            getString(R.string.Audio555026_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio555026");
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isCacheable = audioItem.isCacheable();

                        if (isCacheable && !audioItem.type.isLiveStream()) {
                            // Same direct-call-or-intent pattern as the download-then-play entry,
                            // but with AUTOPLAY false and no intent to fire when the download
                            // finishes.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A delete falls back to a DELETE intent when the cache service is not
                        // bound yet.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 18: {
                // Reset the playback position
                if (service != null && playlist != null) {
                    boolean updated = false;

                    // The live playback position moves only when this list is the one the service
                    // plays and the chosen row is its current track. Otherwise only the cache's
                    // stored progress for that URI is reset. For example, rewinding row 5 while
                    // the service plays row 2 reaches only cacheService.updateProgress.
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.retryCount = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        // The adapter is redrawn only when something was reset, so the row's
                        // progress display matches.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 16: {
                // Pause
                if (service != null && playlist != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    boolean playlistPlaying = playlist.isSameAs(servicePlaylist);
                    // Acts only on the track the service is currently playing from this playlist.
                    // onCreateItemContextMenu adds Pause and Stop only under this same condition.
                    if (playlistPlaying && playlist.isCurrentIndex(itemId)) {
                        service.retryCount = 0;
                        service.setAutoStart(false);
                        // Sends the command as a startService intent carrying the service's own
                        // pause action string, not as a direct method call.
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (service != null && playlist != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    boolean playlistPlaying = playlist.isSameAs(servicePlaylist);
                    if (playlistPlaying && playlist.isCurrentIndex(itemId)) {
                        service.retryCount = 0;
                        service.setAutoStart(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Play and Play from here both run the same playTrack call.
            case 14:
            case 15: {
                // Play
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio555026_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555026");
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the "listening to" share text. Example: title "T", artist "A", album "B", year "Y"
     * gives "T (A, B, Y)". Without an artist it gives "T (B, Y)". A remote item then gets its path
     * appended after a space. An empty title uses the path alone, and a null item or one with no
     * title and no path yields an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Extra info goes in parentheses, separated by commas.
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (audioItem.isRemote()) {
                    // Append the item's path.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                // audioItem.title can be null here. Resetting title to an empty string keeps the
                // length() call in the final return from throwing.
                title = "";
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    // The title is empty, so use the path.
                    title = audioItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format, or empty when the title is empty.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. maxAge is the oldest age in
     * milliseconds that the file may have; onCreate passes one day or 0, and onRestart passes one
     * day. The result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.LOAD", null, this, Audio555026_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555026_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist shell that carries only the name, source, saved modes and owner class. It
     * puts the shell in the manager's shared static slot and then starts EXPAND with the resource
     * array ids the manager reads the tracks from. The finished playlist comes back as a
     * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with the status ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555026_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio555026/playlist_997895_712412_555026";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();

        // The shell goes into the manager's static slot before the EXPAND intent is sent, because
        // the intent itself carries only resource ids and a file name.
        Audio555026_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the playlist manager service where to get everything that it needs.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555026_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555026_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555026_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555026_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555026_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Starts the refresh spinner, or marks it pending when the menu item does not exist yet.
        // PLAYLIST_EXPANDED or an expanding error stops it.
        updateRefreshAnimation();
    }

    /**
     * The blinker may have left the time view INVISIBLE, so after stopping it the view is forced
     * back to visible.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();

            // Leave the time display visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when playback is paused on this playlist, so the current time blinks.
     */
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the result is null only when the preferences
     * object is null; the fallback is then the playlist, the service, and finally OFF.
     * RepeatMode.valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default, then the playlist's mode, the service's mode and SEQUENTIAL as fallbacks.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Redraws both indicators from the saved preferences, not from the playlist fields.
     */
    private void updateModeButtons() {
        updateShuffleButton(getSavedShuffleMode());
        updateRepeatButton(getSavedRepeatMode());
    }

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Both colors start equal and are replaced by applyThemeColors. Primary colors the active
     * controls and an indicator that is on; secondary colors an indicator that is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Looked up lazily and cached. updatePlayPauseVisibility keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    /**
     * Stores the text in statusText even when the view is missing, so that onSaveInstanceState and
     * the no_track comparisons see it. playTrack and onStop set titleView to null, which makes the
     * next call look the view up again.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private TextView currentTimeView;

    /**
     * Looks the view up lazily and skips the update if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the time, the second
     * shows it again, and so on.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track info dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private SeekBar progressBar;

    /**
     * Zeroes the seek bar and shows 0:00. The Stopped state broadcast uses it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Each run copies the service position to the seek bar and time text, where a position of -1
     * shows 0:00. It reposts itself after 1000 ms only while the service is playing, so the loop
     * ends by itself after a pause or stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (progressBar != null) {
                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        String status = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(status);
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the service and refreshes the controls, then reconciles playlists. The
     * service gets this playlist if it has none; if it already plays the same playlist, the
     * activity adopts the service's instance and points the adapter at it. Any requested auto-play
     * runs next, and the mode indicators are redrawn from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            service = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (service != null && isPlaylistPlaying() && service.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service playlist with zero items counts the same as having none.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    service.setPlaylist(playlist);
                    service.retryCount = 0;
                    service.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    service.retryCount = 0;
                    service.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launch intent wins over refreshPending. Both are cleared here
                // so the request plays only once.
                if (autoPlayTrack >= 0) {
                    // A track to play was passed in the intent that started the activity.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleButton(shuffleMode);

            RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatButton(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each tick runs this runnable, which shows or hides the current-time view in turn.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time display.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one. AudioServiceReceiver and the seek bar ignore playback events while it is false.
     */
    private boolean isPlaylistPlaying() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Taken from the AutoPlayTrack intent extra in onCreate, with -1 meaning none.
     * onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True from a bindService call until onStop. onStop unbinds when either this or serviceBound
     * is set, because a bind still waiting for its connection must also be released.
     */
    private boolean bindPending = false;

    /**
     * Saves the first fully visible row (0 when none is fully visible) to the activity's own
     * preferences, together with the playlist's player state and current index. It runs in onPause
     * and before a refresh, and refreshList later scrolls back to listIndex.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = 0;
        int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompleteVisiblePosition != RecyclerView.NO_POSITION) {
            listIndex = firstCompleteVisiblePosition;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before the pause or
                // refresh goes on.
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog contents, the pending refresh flags and any pending ringtone
     * request under the keys onCreate reads back. The scroll offset is read from the live dialog
     * only while it is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        outState.putInt("PendingRingtoneType", pendingType);
        outState.putInt("PendingRingtoneTrack", pendingTrack);
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        // The class list comes from the activity_000_classes string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On connect the cache service is pointed at audio_cache.dat and this activity's
     * Audio555026_cache.dat is merged into it, in that order. A disconnect clears the bound flag
     * and the observer but keeps cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio555026_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheObserver = null;
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private boolean cacheBindPending;

    private PendingWork cacheObserver;

    /**
     * Each flag gates a context menu entry, and onContextItemSelected checks the same flag again
     * before acting. No code in this class changes them from true.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;

    private boolean showShareOption = true;

    /**
     * Needs a bound cache service and a non-empty name, then checks on disk that the file at the
     * cache path for that name exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * ringtoneMode is one of the RingtoneManager.TYPE_ constants. The item is handed to
     * SetRingtoneService only when external storage is mounted, the index is valid, the item is
     * not a live stream and, for a ringtone, the device has telephony. Each failed check shows its
     * own toast instead.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneMode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be set as a ringtone.
                        String s = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneMode));
                        Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // hasTelephony counts a missing TelephonyManager as telephony present, so only
                    // a device that reports PHONE_TYPE_NONE is refused.
                    if (!hasTelephony() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                        // The device has no telephony, so a ringtone makes no sense.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneMode));
            Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for any other value. Its
     * callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int mode) {
        int id;

        switch (mode) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mode);
            }
        }

        String typeName = getString(id);
        return typeName;
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the secondary color. SHUFFLE keeps whatever icon is
     * showing and switches to the primary color. Any other value falls back to the sequential look
     * and returns early.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color = secondaryColor;

        switch (shuffleMode) {
            case SEQUENTIAL: {
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(d);
                color = secondaryColor;
                break;
            }
            case SHUFFLE: {
                color = primaryColor;
                break;
            }
            default: {
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(d);
                color = secondaryColor;
                button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. The service list is shuffled only if hasSameOrder reports that its
     * order differs from this playlist's. The mode is then saved under PLAYLIST_MODE, and msg is
     * shown as a toast when it is non-empty; the options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the plain icon, both ending in the primary color filter. Any other value
     * takes the off look and returns early.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        int color = secondaryColor;

        switch (repeatMode) {
            case OFF: {
                Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(d);
                color = secondaryColor;
                break;
            }
            case ONE_TRACK: {
                Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                button.setImageDrawable(d);
                color = primaryColor;
                break;
            }

            case ALL_TRACKS: {
                Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(d);
                int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                button.setColorFilter(accentColor);
                color = primaryColor;
                break;
            }
            default: {
                Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(d);
                color = secondaryColor;
                button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service gets the mode through its setter and the playlist through its field, which are
     * two separate places; the mode is also saved under REPEAT_MODE. msg is shown only when it is
     * non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private int controlsColor;

    /**
     * A contentColor of -1 means the color is taken from the foreground of the toolbar theme; if
     * that theme attribute is missing, primaryColor keeps its previous value. The secondary color
     * is derived from the primary through the toolbar theme, or equals it when there is no such
     * theme. Playback buttons and time texts get the primary color, and the shuffle and repeat
     * indicators get the secondary.
     */
    private void applyThemeColors(int contentColor) {
        if (contentColor == -1) {
            // Derive the control color from the toolbar theme.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                contentColor = ThemeUtils.getForegroundColor(toolbarTheme);
                primaryColor = contentColor;
            }
        } else {
            primaryColor = contentColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Both indicators are painted secondary here whatever their mode, until
            // updateShuffleButton or updateRepeatButton repaints them.
            button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user to confirm. OK opens the system write-settings
     * screen for this package, and onActivityResult continues with the stored type and track.
     * Cancel, the back key or tapping outside clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio555026.this.pendingType = -1;
                                Audio555026.this.pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio555026.this.pendingType = -1;
                        Audio555026.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * The settings screen's resultCode is not used. Access is checked again with canWriteSettings,
     * and if it is now allowed the stored request goes on to the storage permission step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        switch (requestCode) {
            case REQ_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingTrack != -1) {
                        requestRingtonePermission(this.pendingType, this.pendingTrack);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    @Override
    protected final boolean isAdEnabled() {
        return adPolicy.isEnabled(this, "none");
    }

    /**
     * Stores the request, then makes sure storage permission is granted. ringtoneType doubles as
     * the permission request code, so onRequestPermissionsResult knows which sound to set. For
     * example, a notification sound for row 4 without permission stores type 2 and track 4 and
     * requests with code 2; case 2 there then calls setAsRingtone(4, TYPE_NOTIFICATION). With
     * permission already granted it sets the sound now and clears the pending state.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        this.pendingType = ringtoneType;
        this.pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType still equals ringtoneType at this point, so
                                        // the same request code reaches
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio555026.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            // Execution continues in onRequestPermissionsResult()
            return;
        }

        // The permission is already granted.
        switch (ringtoneType) {
            case 1: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, is treated as a
     * denial. The pending request is cleared after every result, including request codes passed on
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the which argument.
     * The cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Called when a list item is clicked.
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION from a row that is being removed, is
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio555026_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555026");
    }

    /**
     * The last text passed to setTrackTitleText. It is saved across recreation and compared with
     * no_track to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Moves the playlist cursor, then uses the adapter to check that the index has an item. Only
     * with an item and a service does it hand over this playlist and send a play intent with the
     * index. If the service is not bound yet, it binds with the same intent and leaves the UI
     * refresh to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.retryCount = 0;
            service.setAutoStart(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi treat the title as unset and take
            // the now-playing text from the service.
            titleView = null;

            if (!serviceBound) {
                // When binding occurs, refreshPlaybackUi() will be called.
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Clears the task and pending item right away, then does the dialog work through the
     * main-thread handler. The title is the item title, a blank line and the stream's song title
     * when there is one. For example, item "Radio" with song "Tune" gives "Radio", an empty line,
     * then "Tune". Server statistics fill the stream section, and artist, album and year are
     * emptied so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, not just dismissing it, makes the next
                    // showDialog build it again.
                    removeDialog(MUSIC_TRACK_INFO_PROGRESS_DIALOG);

                    String metricsString;
                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                        // No stream info is available.
                        trackInfoTitle = item.title;
                        metricsString = "";
                    } else {
                        // Always show the name of the track first.
                        String lineSeparator = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The rest is the stream server's data.
                        metricsString = (trackInfo.status == 0 ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online))
                                + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = metricsString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog's views from the fields set above, so they
                    // must all be assigned before this call.
                    showDialog(MUSIC_TRACK_INFO_DIALOG);

                    String status = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", status);
                }
            });
        }
    }

    /**
     * True for a non-null path that differs from lastBadHtml. onPrepareDialog fetches stream info
     * only when this is true and otherwise shows the item without it.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Play sends the playlist's current index (0 without a playlist), and pause and stop are
     * forwarded to the service. Previous and next go through the service while this playlist is
     * playing; otherwise they only move the local cursor and redraw. Shuffle toggles between its
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (service == null) {
                    return;
                }

                // Handing over this playlist first makes the service play this list even if it
                // held another one.
                service.setPlaylist(playlist);
                service.retryCount = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio555026_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555026");
                break;
            }

            case R.id.pause: {
                if (service == null) {
                    return;
                }
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
                break;
            }

            case R.id.stop: {
                if (service == null) {
                    return;
                }
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
                break;
            }

            case R.id.prev: {
                // When this list is playing, the service moves the track and its broadcasts update
                // the rows.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }

            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores saved state. It
     * then picks the playlist source. If the manager service is idle and the playlist is
     * expandable, the saved file is loaded and the refresh action is shown. If it is not
     * expandable, the list is built from resources and shown at once. If the manager is busy, its
     * broadcast is awaited and the spinner resumes if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555026_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file, which
            // applyColors later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); // play / resume button
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); // pause button
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev); // previous button
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next); // next button
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle); // shuffle button
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view, because it is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler); // list containing audio items
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // 24 hours times 3,600,000 ms per hour gives 86,400,000 ms, the maximum age passed to
        // loadPlaylistFile.
        long updateFrequency = 86400000L; // Once per day.
        boolean keepPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // Track info was being loaded when the instance was saved.
                keepPlaylist = true;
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
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            pendingType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. onServiceConnected or refreshList plays a requested
            // track once the playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        if (!Audio555026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555026_track_types, R.array.Audio555026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The file is requested with a one-day maximum age, or with 0 while track info is
                // being loaded or shown from the saved state.
                loadPlaylistFile(!keepPlaylist && !showingTrackInfo ? updateFrequency : 0L); // ms
            } else {
                // Build the playlist directly from the resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio555026/playlist_997895_712412_555026";
                // Builds the items directly from the four parallel resource arrays: files, titles,
                // descriptions and track types.
                expander = expander.fromResources(this,
                        R.array.Audio555026_track_files, R.array.Audio555026_track_titles,
                        R.array.Audio555026_track_descriptions, R.array.Audio555026_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // With saved state, the restored expandable and refresh-action flags are kept; without
            // it, they are worked out again from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio555026_track_types, R.array.Audio555026_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio555026_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here and stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ids for the managed showDialog calls. onCreateDialog and onPrepareDialog match on them.
     */
    private static final int MUSIC_TRACK_INFO_DIALOG = 2;
    private static final int MUSIC_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Attaches the adapter the first time and later only swaps in the current playlist, then
     * scrolls to the saved listIndex. Auto-play starts a track only when the service is stopped,
     * or paused on another playlist, so it does not interrupt what is playing. A requested
     * autoPlayTrack is cleared in any case, and refreshPending is cleared once the playlist and
     * service are both present.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555026));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    // With no requested track and no pending refresh there is nothing to play, so
                    // the method ends here.
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * The group ids match the cases in onContextItemSelected, and the item id is always the row
     * position. The ringtone entry needs telephony, the download entries need a cacheable non-live
     * item, and Pause and Stop appear only on the row the service is currently playing. Without an
     * item the header shows a generic title and no track info entry is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String title = audioItem.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneAction && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationAction) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmAction) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareAction) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
                if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * Binds both services once, guarded by the bound and pending flags, and registers the three
     * broadcast receivers when they are not registered. It then refreshes the controls from
     * whatever service reference is still held; onServiceConnected refreshes them again when the
     * bind completes.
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

            // The Now Playing UI gets updated in onServiceConnected().
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked pending right away so onStop unbinds the cache connection even if it never
            // connected.
            cacheBindPending = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev712412.app997895.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * When this playlist is the service's, it enables seeking and sets the bar maximum to the
     * track duration. It shows the current and total times, restarts the progress loop if playing
     * and installs the seek listener. The title is replaced only when none is shown or it reads
     * no_track. Otherwise the controls return to idle with a no_track title. Either way a duration
     * or position of -1 is shown as 0:00.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (service != null && isPlaylistPlaying()) {
                progressBar.setEnabled(true);

                if (service.hasTrack()) {
                    int duration = service.getDuration();
                    progressBar.setMax(duration);

                    // titleView is null after playTrack or onStop. That forces the now-playing
                    // text from the service to be shown.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(service.getNowPlayingText());
                    }

                    int currentPosition = service.getCurrentPosition();
                    String status;
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        status = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        status = "0:00";
                    }
                    setCurrentTimeText(status);

                    duration = service.getDuration();
                    if (duration != -1) {
                        status = TimeFormatter.format(duration);
                    } else {
                        status = "0:00";
                    }
                    setTotalTimeText(status);

                    if (service.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress calls arrive with
                        // fromUser false, so they do not loop back into seekTo.
                        if (fromUser) {
                            if (service != null) {
                                if (isPlaylistPlaying()) {
                                    service.seekTo(progress);
                                }
                                String status = TimeFormatter.format(progress);
                                setCurrentTimeText(status);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(service.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and this playlist is the one the service
     * plays; otherwise the play button shows.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (!isPlaying || !isPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play); // play / resume button
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause); // pause button
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play); // play / resume button
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same handoff as startPlaylistExpand: the playlist goes into the manager's static
     * slot, and the intent carries only the file name. The manager answers with PLAYLIST_SAVED or
     * an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.action.SAVE", null, this, Audio555026_PlaylistManager.class);

        // Tell the playlist manager service the filename to save to.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555026_playlist.json");

        // Hand the playlist to the playlist manager.
        Audio555026_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's list matches neither the activity's previous playlist nor the new one, the service
     * is playing something else and is left alone. Otherwise, when the service's list differs from
     * the activity's previous playlist, the current track is found in the new list, and the
     * service's player state is copied across. For example, if the service's index 3 no longer
     * holds its current item, the item is looked up in the new list, first as an item and then by
     * URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is still the
                    // item it is playing; otherwise the current item is searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = service.getState();
            }
            // Reached without a service playlist too, so a service with no list simply receives
            // the new one.
            service.setPlaylist(newPlaylist);
            service.retryCount = 0;
        }
    }

    /**
     * Sets the spinner action view when the menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void updateRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Start the animation once the menu item exists.
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request for it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background color of -1 leaves the controls background unchanged. The container is found by
     * the id that the inflated music_controls layout keeps (see onCreate). The foreground color
     * then goes to applyThemeColors, where -1 again means it comes from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the running loader,
     * clears the pending item and removes the dialog, but only while a task is set. The info
     * dialog keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and both closing paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case MUSIC_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(MUSIC_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            case MUSIC_TRACK_INFO_DIALOG: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog it fills each section from the fields, hiding the heading, separator and
     * text of any empty section, and restores the description scroll position. For the progress
     * dialog it starts the loader that suits the pending item. A live stream fetches stream info
     * unless isNewBadHtml is false, a packaged asset is opened from the app assets, and anything
     * else goes to the remote info task. Each loader reports through a listener that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MUSIC_TRACK_INFO_DIALOG: {
                // Returns early when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restore the saved scroll position once the view is laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case MUSIC_TRACK_INFO_PROGRESS_DIALOG: {
                AudioItem item = pendingItem;
                // Without a pending item there is nothing to load. The handler posts NoItemHandler
                // and an error event is logged.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new NoItemHandler(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (!isNewBadHtml(item.uri)) {
                        // Nothing to get; show the track without stream info.
                        StreamMetadata noInfo = StreamMetadata.empty();
                        showTrackInfo(item, noInfo);
                        return;
                    }
                    pendingItem = item;
                    Audio555026StreamInfoListener listener = new Audio555026StreamInfoListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Not a stream; read the info from the audio file.
                    pendingItem = item;
                    AssetInfoListener listener = new AssetInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // F with uri a.mp3 opens F/a.mp3, while a null or empty folder uses
                            // the uri as it is. Without a playlist, the fixed folder name is used.
                            String playlistFolder = playlist != null ? playlist.folder : "Audio555026/playlist_997895_712412_555026";
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorHandler(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

                return;
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * any cache sync. It then unbinds both services if they are bound or pending and unregisters
     * the receivers. The cached views are dropped so they are looked up again, and the blinker and
     * refresh spinner are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio555026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        titleView = null;
        progressBar = null;
        stopTimeBlink();

        stopRefreshAnimation();
    }

    /**
     * For an expandable playlist, the manager's status decides what happens on return. EXPANDED
     * expands again from the resources, SAVED reloads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio555026_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Each time the menu opens, the radio item in each submenu that matches the saved mode is
     * checked. For example, a saved ONE_TRACK checks repeat_mode_single, and any value other than
     * ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu;
            submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the chosen mode or action. The shuffle cases leave handled false, so after the mode
     * is applied super.onOptionsItemSelected still receives those items. The repeat cases act only
     * while a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // Save the list position so it can be restored after the refresh.
                saveListPosition();

                startPlaylistExpand();

                getEventName();
                getString(R.string.Audio555026_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio555026");

                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }

            case R.id.share: {
                String text = "";

                // With a loaded track, the service's now-playing text is shared unless it equals
                // no_track, and a remote item's URI is appended after a space. Otherwise the
                // playlist's current item is described, and an empty result falls back to a
                // TrackLabels label.
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String defaultText = getString(R.string.no_track);
                        if (!title.equals(defaultText)) {
                           text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }

                if (text.length() == 0) {
                    text = TrackLabels.getLabel(this, currentIndex);
                    text = getString(R.string.listening_to, text);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set. A spinner requested before the
     * menu existed starts now. The share item is removed when showShareOption is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Ignores a null or empty message and reuses the single toast, replacing its text.
     */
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

    /**
     * Cancels any track info loader and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        service = null;

        super.onDestroy();
    }

    /**
     * Runs in the background to bring the cache service's entries in line with the playlist and
     * the files on disk. activity must be set before execute. With a service it also writes each
     * entry's playing, streaming, paused or stopped state; without one it fixes only the
     * downloaded flags. It returns whether anything changed, and onPostExecute redraws the list in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio555026 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // When NetworkState.isAvailable is false, fileExists is false for every entry, so
                // a downloaded entry is marked not downloaded. For example, an entry with
                // downloaded true while the network is unavailable gets setDownloaded(path,
                // false).
                boolean isCachingEnabled = NetworkState.isAvailable();
                boolean isAutoDownload = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    // isCurrent is acted on only together with playlistPlays, so rows count as
                    // current only while this playlist is the service's.
                    boolean playlistPlays = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem currentItem = playlistPlays ? activity.service.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                // Reconciles the downloaded flag with the DOWNLOADED state. A flag
                                // whose file is gone is cleared. A DOWNLOADED state without the
                                // flag either gains the flag when the file exists or falls back to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.updateStatus(path, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (isAutoDownload && status == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                        && (!playlistPlays || !isCurrent)) {
                                    // The track is no longer the one being played.
                                    activity.cacheService.updateStatus(path, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry takes the service's live state. An entry
                            // that is neither playing nor paused is left as it is.
                            if (playlistPlays && isCurrent) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.updateStatus(path, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(path, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.updateStatus(path, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.updateStatus(path, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is returned boxed because the task uses the raw AsyncTask types, and
            // onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the UI thread. The list is redrawn only when the task was not cancelled and
            // something changed.
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Every broadcast is ignored while this playlist is not the service's. STATE_CHANGED switches
     * the controls for the Preparing, Stopped, Playing and Paused states and then redraws the
     * rows. POSITION_CHANGED moves the bar and time. NOW_PLAYING_TEXT_CHANGED updates the title,
     * and ERROR shows the error message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Only react to broadcasts for this activity's playlist.
                return;
            }

            if ("com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Preparing: {
                        if (service != null) {
                            setTrackTitleText(service.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the progress is zeroed
                        // before the new track's position arrives.
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi also restarts the once-per-second progress loop for
                        // the playing track.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    String status = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(status);
                }
            } else if ("com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service has
                // stopped and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service != null && service.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Playback has stopped, so clear the displayed text.
                    text = "";
                }
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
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
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
     * it into the service and redraw. LOADED also saves the list and refreshes the playback
     * controls, while EXPANDED stops the refresh spinner. NOT_LOADED starts an expansion from the
     * resources. Among errors, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service if it plays the same playlist or none.
                boolean autoPlay = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio555026_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeButtons();
                    // The loaded list is written back to the file, so it now carries the modes
                    // applied above.
                    savePlaylist();

                    if (autoPlay) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if (service != null && isPlaylistPlaying()
                            && service.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt by expanding the
                // resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist = Audio555026_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeButtons();

                    if (autoPlay) {
                        service.setPlaylist(playlist);
                        service.retryCount = 0;
                    }
                }

                // Reached whether or not a playlist arrived, so the spinner never keeps running
                // after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app997895.Audio555026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored. Any other value goes to valueOf, which throws
                // if it names no PlaylistStatus constant.
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

}
