/*
 * Drives a music screen: it shows one playlist in a RecyclerView, with play, pause, previous,
 * next, shuffle, repeat and seek controls, and a per-track context menu. Playback runs in
 * AudioService and cached downloads in AudioCacheService; onStart binds to both and onStop unbinds
 * them. The playlist is either built at once from resource arrays or requested from
 * Audio555018_PlaylistManager, which loads, expands and saves it in the background. That manager
 * and the audio service report back through local broadcasts, which the inner receivers turn into
 * title, seek-bar, button and list updates. Shuffle and repeat choices are kept in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. Setting a
 * track as a ringtone, notification or alarm sound goes through a write-settings screen and a
 * storage permission request, with the request kept in pending fields until its answer arrives.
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

/**
 * Acts as the click listener for every control button, and as both the context-menu and item-click
 * listener of the PlaylistAdapter, since refreshTrackList passes this activity in both roles.
 */
public class Audio555018 extends MivorioActivity
        implements View.OnClickListener,
        		   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener
{
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * runs while the activity is started; it runs on the main thread and may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so a
            // service playing some other list never moves this screen's seek bar, title or
            // buttons.
            if ( !isPlaylistActive() )
            {
                return;
            }

            if ( "com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; an
                // unknown name throws IllegalArgumentException and a missing extra throws
                // NullPointerException, and neither is caught here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state )
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, any blinking stops, and the seek bar and time label start again from
                    // zero until the first POSITION_CHANGED arrives.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // updatePlaybackUi reads duration and position from the service and starts
                        // the one-second progress ticker, so the seek bar moves on its own between
                        // position broadcasts.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        // While paused, the play button shows and the current-time label starts
                        // blinking; the Preparing, Playing and Stopped cases call stopBlinking,
                        // which ends it.
                        updatePlayPauseButtons(false);

                        if ( titleBlinker != null )
                        {
                            titleBlinker.start();
                        }

                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here to make sure
                        // the reset reaches the view after a restart.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared after a stop unless it already shows the no_track
                        // text; statusText holds the last text passed to setTrackTitle, so it is
                        // compared with the resource string.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows showing the current or
                // playing track update; trackList is assumed to exist, as onCreate sets it.
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    // The position uses the same unit as the seek bar maximum set from getDuration
                    // and as TimeFormatter, so it is applied to both unchanged; a missing extra
                    // counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app997895.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ( "com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String playingText = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string; otherwise, when the service
                // has stopped and the title is not already no_track, the title is cleared, which
                // matches the Stopped case above.
                if ( playingText == null || playingText.length() == 0 )
                {
                	playingText = getString(R.string.no_track);
                }
                else
                {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                    {
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        {
                            playingText = "";
                        }
                    }
                }

                setTrackTitle(playingText);
            }
            else if ( "com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev712412.app997895.broadcast.ERROR".equals(action) )
            {
                // An error replaces the title with its message; a broadcast without a message
                // leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE");
                if ( message != null )
                {
                    setTrackTitle(message);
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

    /**
     * Handles the results of the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylistToFile send to the playlist manager service. The playlist itself is not in
     * the intent; it is read from the manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // syncExpanded must be computed before the playlist field is replaced: it is true
                // when the service holds no list or holds the one this screen was showing, so the
                // new list may take its place without taking over a different list the service is
                // playing.
                boolean syncExpanded =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                // The saved preferences, not the loaded file, decide the repeat and shuffle modes,
                // so the user's last choice wins over whatever was stored in the list.
                Playlist.RepeatMode loadRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode loadShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio555018_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    // syncServicePlaylist copies the service's current track index into the new
                    // list before the service gets it, so playback keeps its place when the same
                    // list is reloaded.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The list is written back through the manager right after loading, so the
                    // file now holds the modes that were just applied.
                    savePlaylistToFile();

                    if ( syncExpanded )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi never starts the blinker, so a paused, active list starts
                    // it again here to keep the paused indication after a reload.
                    if ( audioService != null && isPlaylistActive() )
                    {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null )
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // When the manager reports it could not load, the list is built again from the
                // resource arrays, which also starts the refresh spinner until PLAYLIST_EXPANDED
                // or an expand error arrives.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same steps as the load case but with no save, because expandPlaylist already
                // asks the manager to save after expanding; the spinner stops whether or not a
                // list came back.
                boolean syncExpanded =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode expandRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode expandShuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio555018_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = expandRepeatMode;
                    playlist.shuffleMode = expandShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if ( syncExpanded )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ( "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String errStatusStr = intent.getStringExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.STATUS");
                if ( errStatusStr != null )
                {
                    // The status string must name a PlaylistStatus constant, or valueOf throws;
                    // only an expanding error changes the UI, by stopping the refresh spinner that
                    // expandPlaylist started.
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(errStatusStr);
                    switch ( errStatus )
                    {
                    case ERROR_SAVING : break;
                    case ERROR_LOADING : break;
                    case ERROR_EXPANDING : stopRefreshSpinner(); break;
                    default : break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Receives results from SetRingtoneService; both branches are empty, so setting a
            // sound produces no feedback on this screen.
            String action = intent.getAction();
            if ( "com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.mivorio.dev712412.app997895.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    // Checks the cached state of every track against the files and the current playback
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Must be set before execute: doInBackground and onPostExecute read the activity's
         * playlist, services and list through it without a null check.
         */
        Audio555018 activity;

        @Override
        protected final Boolean doInBackground(Object[] args)
        {
            // Set whenever a cache entry's status or downloaded flag is rewritten, so
            // onPostExecute knows whether the list needs redrawing.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) 
            {
                // Both flags come from NetworkState; because fileExists below starts with
                // cachingAllowed, every downloaded entry is marked not downloaded when isAvailable
                // returns false, whether or not its file is present.
                boolean cachingAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) 
                {
                    // activeItem is the service's current item only when the service plays this
                    // same list; otherwise AudioItem.empty() is used so no track in this list
                    // compares as active.
                    boolean matchesActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem activeItem = matchesActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    int i = 0;
                    for (; (i < trackCount) && !isCancelled(); ++i) 
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped, so a gap in the list neither stops the loop nor
                        // counts as a change.
                        if (item == null) 
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean itemIsActive = AudioItem.areSame(item, activeItem);
                        
                        // Only tracks the cache knows about get their file and queue checks; a
                        // track with no entry can still receive a playback status further down.
                        if (activity.audioCacheService.hasEntry(url)) 
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A downloaded flag is kept only while caching is allowed and the
                            // cached file is present; an empty or null file name counts as
                            // missing, and then the flag is cleared.
                            if (cacheItem.downloaded) 
                            {
                                boolean fileExists = cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!fileExists) 
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                            {
                                // An entry in state DOWNLOADED without the flag is settled one way
                                // or the other: the flag is set when the file is there, otherwise
                                // the state goes back to NONE, and either way it counts as a
                                // change.
                                boolean fileExists = cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (fileExists) 
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else 
                                {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed,
                            // and only for remote items that are not live streams, which cannot be
                            // saved to a file.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) 
                            {
                                if (item.isRemote() && !item.type.isLiveStream()) 
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) 
                            {
                                // A PLAYING or STREAMING entry is set to STOPPED unless it is the
                                // service's current item in this same list, so at most one row
                                // shows as playing.
                                if (!matchesActivePlaylist || !itemIsActive) 
                                {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        // The active track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves the
                        // status untouched.
                        if (matchesActivePlaylist && itemIsActive) 
                        {
                            if (activity.audioService.isPlaying()) 
                            {                            
                                if (activity.audioService.isStreaming()) 
                                {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else 
                                {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                // changed is set on every pass while playing, so each run of the
                                // task redraws the list.
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) 
                            {
                                activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else 
                {
                    // Without a bound audio service only the file checks run; the continue
                    // statements skip entries whose flag and file already agree, so those do not
                    // set changed.
                    int trackCount = activity.playlist.size();
                    int i = 0;
                    for (; (i < trackCount) && !isCancelled(); ++i) 
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) 
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) 
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) 
                            {
                                boolean fileExists = cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (fileExists) 
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                            {
                                boolean fileExists = cachingAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (fileExists) 
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else 
                                {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) 
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boxed result is handed to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Nothing is redrawn when the task was cancelled, which onStop does, or when no entry
            // changed.
            if ( !isCancelled() && changed && activity.trackList != null )
            {
                RecyclerView.Adapter<?> trackListAdapter = activity.trackList.getAdapter();
                if ( trackListAdapter != null )
                {
                    trackListAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. A title "Song" with only an
     * artist "B" gives "Song (B)". A stream adds a space and its URL. Without a title only the URL
     * is used. The result is wrapped in the listening_to string, or empty when there is no text.
     */
    private String          buildNowPlayingText(AudioItem item)
    {
        // Starts empty, so an item with neither a title nor a URI, or a null item, returns an
        // empty string rather than the wrapped listening_to text.
        String text = "";

        if ( item != null )
        {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
        
                // The parenthesis is only added when at least one extra part exists; with album
                // "A", artist "B" and year "Y" the title "Song" becomes "Song (A, B, Y)", and with
                // only album and year it becomes "Song (A, Y)".
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                        {
                            title += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if ( hasArtist )
                        {
                            title += artist;
                            if ( hasYear )
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if ( hasYear )
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                text = title;
                // For remote items the URI follows the title after a space, so a shared text says
                // where the track can be found.
                if ( item.isRemote() )
                {
                    if ( text.length() > 0 )
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, for local and remote items alike.
                String url = item.uri;
                if ( (url != null) && (url.length() > 0) )
                {
                    text = item.uri;
                }
            }
        }

        // The text is inserted into the listening_to format string; the empty string is returned
        // unchanged so callers can test its length and pick their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void            loadPlaylist(long maxAge)
    {
        // Asks the manager service to load the playlist from its JSON file; the outcome arrives
        // later as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR on PlaylistManagerReceiver.
        Intent loadIntent =
            new Intent("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.action.LOAD", null, this, Audio555018_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555018_playlist.json");
        // maxAge is in milliseconds; onCreate passes one day (86400000) or 0 depending on whether
        // track info was on screen, and onRestart passes one day.
        loadIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    void            showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
		// The request is over, so the task and pending item are cleared before anything else;
		// onSaveInstanceState then no longer saves a finished request.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

        if ( handler != null )
        {
            // The work is posted to the handler, which was created with the activity, so the
            // dialog code runs on the main thread whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void             run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// No metadata, or the shared empty instance compared by identity, shows the
					// plain title and no stream statistics.
					if ( (metadata == null) || (metadata == StreamMetadata.empty()) )
                    {
                        trackInfoTitle = item.title;
						trackInfoShoutcast = "";
                    }
                    else
                    {
                        String br = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, two line
                        // breaks, then the song title; the statistics text lists status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoTitle =
							(metadata.getSongTitle().length() > 0) ? (item.title + br + br + metadata.getSongTitle()) : item.title;
						trackInfoShoutcast =
							getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
							getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // This path never fills artist, album or year, so they are cleared here and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to the top; onSaveInstanceState records the real
                    // scroll offset when the activity is recreated.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the item's URI differs from lastBadUrl; a
                    // null URI counts as not different.
                    String pageName = isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", pageName);
                }
            });
        }
    }

    private void            updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // In SHUFFLE mode the current drawable is kept and only tinted with primaryColor;
        // SEQUENTIAL and any other value reset the shuffle drawable and tint it with
        // indicatorColor.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIcon != null )
        {
            int  filterColor;
            switch ( shuffleMode )
            {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = indicatorColor;
                break;
            case SHUFFLE:
				filterColor = primaryColor;
                break;
            default :
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = indicatorColor;
                break;
            }
            shuffleIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void            setShuffleMode(final Playlist.ShuffleMode shuffleMode, String usageHint)
    {
        // The activity's list and the service's list may be separate objects, so each gets the
        // mode on its own; a null playlist field just skips this half.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service list is shuffled only when there is no activity list or hasSameOrder
                // reports a different order, so a list whose order already matches the one
                // shuffled above is not shuffled a second time.
                boolean shuffleNeeded = (playlist == null) ? true : !servicePlaylist.hasSameOrder(playlist);
                if ( shuffleNeeded )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        {
            // The mode is stored by enum name under PLAYLIST_MODE_PREFERENCE; getSavedShuffleMode
            // reads it back with valueOf, and commit writes it before this method returns.
            SharedPreferences  prefs = getAppPreferences();
            if ( prefs != null )
            {
                SharedPreferences.Editor  editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                    editor.commit();
                }
            }
        }

        // Menu choices pass null and the shuffle button passes a message, so only the button shows
        // a toast.
        if ( (usageHint != null) && (usageHint.length() > 0) )
        {
            showToast(usageHint);
        }
    }

    private void            updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK shows the repeat-one drawable, the other modes the plain repeat drawable;
        // ONE_TRACK and ALL_TRACKS are tinted primaryColor and OFF is tinted indicatorColor, as
        // the last setColorFilter call decides.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIcon != null )
        {
            int newIcon;
            int filterColor = indicatorColor;
            switch ( repeatMode )
            {
            case OFF: newIcon = R.drawable.ic_repeat_black_24dp; filterColor = indicatorColor; break;
            case ONE_TRACK: newIcon = R.drawable.ic_repeat_one_black_24dp; filterColor = primaryColor; break;
            case ALL_TRACKS: newIcon = R.drawable.ic_repeat_black_24dp; filterColor = primaryColor; 
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				
				break;
            default: newIcon = R.drawable.ic_repeat_black_24dp; filterColor = indicatorColor; break;
            }
            repeatIcon.setImageDrawable(getResources().getDrawable(newIcon));
            repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void            setRepeatMode(Playlist.RepeatMode repeatMode, String usageHint)
    {
        // The service gets the mode first so the track playing now follows it at once; the
        // activity's list and the preference follow, and onClick reads the preference to pick the
        // next mode.
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        {
            SharedPreferences  prefs = getAppPreferences();
            if ( prefs != null )
            {
                SharedPreferences.Editor  editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                    editor.commit();
                }
            }
        }

        if ( (usageHint != null) && (usageHint.length() > 0) )
        {
            showToast(usageHint);
        }
    }

    private void            showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog by back press or outside touch goes to the cancel listener
        // instead.
        new AlertDialog.Builder(Audio555018.this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void            updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and this list is the service's; for
        // example, playing set to true while the service plays another list still shows the play
        // button.
        boolean playbackActive = playing && isPlaylistActive();

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
           playButton.setVisibility( playbackActive ? View.GONE : View.VISIBLE );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setVisibility( playbackActive ? View.VISIBLE : View.GONE );
        }
    }

    private boolean         isDifferentFromLastBad(String path)
    {
        // A null path counts as not different, so callers treat it like the last failed URL.
        return (path != null) && !path.equals(lastBadUrl);
    }

    private void            requestRingtonePermission(int requestCode, int trackIndex)
    {
        // The request code doubles as the sound kind (1 ringtone, 2 notification, 3 alarm) and as
        // the permission request code; the pending fields carry it and the track index to
        // onRequestPermissionsResult.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission(Audio555018.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When Android says a rationale should be shown, the user is asked first; OK requests
            // the permission with pendingRingtoneType as its code, and Cancel or dismissing the
            // dialog drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(Audio555018.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch ( which )
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio555018.this,
                                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRingtoneType);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                      		pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // Ask for permission
                ActivityCompat.requestPermissions(Audio555018.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
            }
        }
        else
        {
            // We already have permission
            switch ( requestCode )
            {
            case REQUEST_RINGTONE : setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_NOTIFICATION_SOUND : setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_ALARM_SOUND : setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default : break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void            requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Used when the app may not change system settings; OK opens the system write-settings
        // screen for this package, and onActivityResult continues with the storage step using the
        // pending values stored here.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch ( which )
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app997895"));
                            // REQUEST_WRITE_SETTINGS_PERMISSION (50) is distinct from the
                            // permission request codes 1 to 3, so onActivityResult can recognise
                            // the return from the settings screen.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
            }
        );
    }

    private void            showToast(String text)
    {
        // Null or empty text shows nothing; a single Toast is reused, so a new hint replaces the
        // one on screen instead of queueing behind it.
        if ( (text != null) && (text.length() > 0) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void             onClick(View v)
    {
        // One handler serves every control button and dispatches on the view id; ids it does not
        // know are ignored.
        if ( v == null )
        {
            return;
        }

        int viewId = v.getId();
        if ( viewId == R.id.play )
        {
            if ( audioService != null )
            {
                // Play always hands this activity's list to the service, even if it was playing
                // another list, and asks it to play the list's current index, or index 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getString(R.string.Audio555018_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555018");
            }
        }
        else if ( viewId == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if ( viewId == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if ( viewId == R.id.prev )
        {
            // When this list is active the service moves to the other track; otherwise only the
            // local current index moves and the list redraws, so the highlighted track changes but
            // nothing plays.
            if ( isPlaylistActive() )
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio555018.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> trackListAdapter = trackList.getAdapter();
                    if ( trackListAdapter != null )
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( viewId == R.id.next )
        {
            if ( isPlaylistActive() )
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio555018.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> trackListAdapter = trackList.getAdapter();
                    if ( trackListAdapter != null )
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( viewId == R.id.indicator_shuffle )
        {
            // The toggle reads the saved preference rather than the playlist; any value other than
            // SEQUENTIAL, including an unknown one through default, switches shuffle off.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            switch ( shuffleMode )
            {
            case SEQUENTIAL:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            default:
            case SHUFFLE:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
        }
        else if ( viewId == R.id.indicator_repeat )
        {
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
            // and shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch ( repeatMode )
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

            default:
                break;
            }
        }
    }

    private void            setAsSound(int trackIndex, int ringtoneType)
    {
        // The checks run in order (external storage mounted, playlist present, valid index, not a
        // live stream, ringtone allowed) and the first failure shows a long toast and returns.
        String extStorageState = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(extStorageState) )
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist == null )
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if ( item == null )
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if ( item.type.isLiveStream() )
        {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone type is refused whenever isWifiOnlyDevice returns false; notification and
        // alarm sounds are not affected by this check.
        if ( !isWifiOnlyDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE) )
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; it
        // does the work in the background and reports through broadcasts that SetRingtoneReceiver
        // receives.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private String          getSoundTypeName(int ringtoneType)
    {
        int nameId;
        // Maps a RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException, and callers only pass those
        // three.
        if ( ringtoneType != RingtoneManager.TYPE_ALARM )
        {
            switch ( ringtoneType )
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void            setTrackTitle(String title)
    {
        // statusText always holds the latest title, even when the view cannot be found; other
        // methods compare it with no_track and onSaveInstanceState stores it.
        statusText = title;

        // The view is looked up lazily because onStop and playTrack set trackTitleView to null.
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(title);
        }
    }

    private void            setCurrentTime(String time)
    {
        // Looked up once and kept; the same lazy pattern as setTrackTitle.
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(time);
        }
    }

    private void            setTotalTime(String time)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(time);
        }
    }

    private void            playTrack(int index)
    {
        // The local index moves even when no service is bound, so the list highlights the chosen
        // row right away.
        if ( playlist != null )
        {
            playlist.setCurrentIndex(index);
        }

        // trackList must be non-null here; the adapter decides whether the index names a real
        // item, and with no item or no service nothing is played.
        PlaylistAdapter trackListAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem currItem = (trackListAdapter != null) ? ((AudioItem)trackListAdapter.getItem(index)) : null;

        if ( (currItem != null) && (audioService != null) )
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // The service is told not to start on its own, so only the explicit play intent below
            // starts playback.
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; when bound, they are refreshed now.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void            updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the field; with no seek
        // bar in the layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar == null )
        {
            return;
        }

        if ( audioService != null && isPlaylistActive() )
        {
            seekBar.setEnabled(true);

            if ( audioService.hasTrack() )
            {
                seekBar.setMax(audioService.getDuration());

                // The title is only taken from the service when no view is cached, nothing was
                // shown yet, or it shows no_track, so an error message already on screen is kept.
                if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                // A position of -1 from the service is shown as 0 and "0:00".
                if ( position != -1 )
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);

                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" as the total; note the seek bar maximum above
                // takes getDuration unchanged.
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if ( audioService.isPlaying() )
                {
                    // Starts the one-second progress ticker, which posts itself again for as long
                    // as the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Replaced on every call; isPlaylistActive is checked again on each drag because the
            // service may have switched lists since the listener was set, and the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if ( fromUser && audioService != null )
                    {
                        if ( isPlaylistActive() )
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Inactive or unbound: the controls go back to their idle state, the title shows no_track
        // and the list is redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter<?> trackListAdapter = trackList.getAdapter();
        if ( trackListAdapter != null )
        {
            trackListAdapter.notifyDataSetChanged();
        }
    }

    private void            stopBlinking()
    {
        // Only acts when both the blinker and the time label exist; the label is made visible
        // again because the blinker may have stopped on its hidden phase.
        if ( titleBlinker != null && currentTimeView != null )
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void            savePlaylistToFile()
    {
        Intent saveIntent =
            new Intent("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.action.SAVE", null, this, Audio555018_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555018_playlist.json");

        // The manager reads the list from its static slot, so the slot must be filled before the
        // service is started.
        Audio555018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it is the same list
    private void            syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without a service or a list.
        if ( audioService == null || newPlaylist == null )
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            Playlist.prepare();
            // When the service list does not match the current one, it is only replaced if
            // isSameAs says it is the same list as the new one; otherwise the service keeps what
            // it is playing and the method returns.
            if ( !servicePlaylist.matches((Object)playlist) )
            {
                if ( !servicePlaylist.isSameAs(newPlaylist) )
                {
                    return;
                }

                // The service's index is kept when it still points at the service's current item;
                // otherwise the item is searched for in the new list, first as an item and then by
                // URI. For example, an item at index 3 in the old list and index 5 in the new one
                // leaves the new list's current index at 5.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if ( trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) )
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null )
                    {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if ( trackIndex == -1 )
                        {
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // When the item is not found (-1), the new list keeps its own current index.
                if ( newPlaylist.isValidIndex(trackIndex) )
                {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The service's playback state is copied onto the new list, which saveListPosition
            // later stores.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private void    applyThemeColor(int userColor)
    {
        // -1 means no user colour: primaryColor comes from the toolbar theme's foreground colour
        // when that theme attribute resolves, and otherwise keeps its previous value.
        if ( userColor == -1 )
        {
            int barsTheme = ThemeUtils.resolveResourceId(Audio555018.this, R.attr.toolbar_theme);
            if ( barsTheme != 0 )
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, barsTheme));
            }
        }
        else
        {
            primaryColor = userColor;
        }

        // indicatorColor is a secondary colour derived from primaryColor under the toolbar theme,
        // or primaryColor itself when there is no such theme; shuffle and repeat use it, the other
        // controls use primaryColor.
        indicatorColor = primaryColor;

        int barsTheme = ThemeUtils.resolveResourceId(Audio555018.this, R.attr.toolbar_theme);
        if ( barsTheme != 0 )
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, barsTheme), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if ( playIcon != null )
        {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if ( pauseIcon != null )
        {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if ( trackTitleText != null )
        {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if ( timeCurrentText != null )
        {
            timeCurrentText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if ( prevIcon != null )
        {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if ( nextIcon != null )
        {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( shuffleIcon != null )
        {
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIcon != null )
        {
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if ( totalTimeText != null )
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void    applyColors(int backgroundColor, int foregroundColor)
    {
        // A background of -1 keeps the current controls background; the foreground goes to
        // applyThemeColor, where -1 means the theme decides.
        if ( backgroundColor != -1 )
        {
            controlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    protected final String  getActivityTitle()
    {
        return getString(R.string.Audio555018_activity_title);
    }

    @Override
    protected final String  getActivityType()
    {
        return "Audio";
    }

    private static String   getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean isAdEnabled()
    {
        // The shared static AdGate decides whether ads show on this screen.
        return adPolicy.isEnabled(Audio555018.this, "none");
    }

    @Override
    protected final void    setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[]   getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void       reloadAds() 
    {
        super.reloadAds();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void            expandPlaylist()
    {
        // The application context is used for the service intent, so the request does not hold on
        // to this activity.
        Intent intent =
            new Intent("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio555018_PlaylistManager.class);

        // The expander carries the name, source, saved modes and owner class into the playlist
        // placed in the manager's static slot; the service fills in the tracks from the four
        // resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio555018/playlist_997895_712412_555018";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio555018_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555018_track_files);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555018_track_titles);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555018_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555018_track_types);
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.FILENAME", "Audio555018_playlist.json");
        // The manager saves the expanded list to the JSON file itself, and PLAYLIST_EXPANDED then
        // arrives on PlaylistManagerReceiver, which stops the spinner started below.
        intent.putExtra("com.mivorio.dev712412.app997895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void            refreshTrackList()
    {
        if ( trackList == null )
        {
            return;
        }

        // The adapter is created on the first call with this activity as both listeners; later
        // calls only give it the current list.
        RecyclerView.Adapter<?> trackListAdapter = trackList.getAdapter();
        if ( (trackListAdapter == null) )
        {
            trackListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555018);
            trackList.setAdapter(trackListAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackListAdapter;
            if ( playlistAdapter != null )
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            // Scrolls back to the first fully visible row that saveListPosition stored, or row 0
            // when nothing was saved.
            int trackIndex = prefs.getInt("listIndex", 0);
 
            if ( trackLayoutManager != null )
            {
                trackLayoutManager.scrollToPosition( trackIndex );
            }
        }

        if ( (playlist != null) && (audioService != null) )
        {
            boolean autoPlayNeeded = false;

            // A launch-requested track plays only when the service is stopped, or is paused on a
            // different list, so playback in progress is never interrupted; the request is used up
            // either way so it runs only once.
            if ( autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                autoPlayNeeded = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if ( autoPlayNeeded )
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else
            {
                // autoPlayFirst plays index 0 under the same rule; onServiceConnected checks the
                // same flags, so whichever runs first with both a list and a service uses them up.
                if ( autoPlayFirst )
                {
                	boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    autoPlayNeeded = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if ( autoPlayNeeded )
                    {
                        playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named preferences file shared by the activity's mode settings, separate from the
        // activity-private getPreferences file that holds the list position.
        return getSharedPreferences("com.mivorio.dev712412.app997895.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            // Missing preferences give OFF; a stored string that names no RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            String repeatStr = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }

        // This fallback is reached only when getAppPreferences returns null: the activity's list,
        // then the service, then OFF.
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null )
        {
            // Missing preferences give SEQUENTIAL; a stored string that names no ShuffleMode
            // constant makes valueOf throw.
            String shuffleStr = prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void            saveListPosition()
    {
        // Runs from onPause and before a refresh, and does nothing until the layout manager
        // exists.
        if ( trackLayoutManager != null )
        {
            int trackIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if ( trackIndex == RecyclerView.NO_POSITION )
            {
                // NO_POSITION, for example when no row is fully visible, is saved as 0.
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", trackIndex);

                    if ( playlist != null )
                    {
                        // playerState must be non-null here, since name() is called on it; it is
                        // stored with the current track index.
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean         isPlaylistActive()
    {
        // The test most of the UI relies on: true only when the service is bound, this activity
        // has a list, and the service's list is the same list.
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean         canWriteSettings()
    {
        boolean  canWrite = true;

        // Before API 23 (M) apps may always write system settings; from M on,
        // Settings.System.canWrite decides.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
        
    private boolean         isWifiOnlyDevice()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or its phone type is anything other than
        // PHONE_TYPE_NONE; the context menu and setAsSound both rely on this value.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }



    /**
     * Views cached on first use; onStop clears trackTitleView and seekBar, so their users look
     * them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    private MenuItem    refreshMenuItem;
    /**
     * refreshInProgress means the spinner is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu starts it once the item is there. needRefresh decides whether the
     * refresh item stays in the menu.
     */
    private boolean     refreshInProgress;
    private boolean     needRefresh;
    private void        startRefreshSpinner()
    {
        // With a menu item the progress layout replaces its icon at once; without one the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void        stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's normal icon; the pending flag is
            // cleared even when there is no item.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }


    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();
    private static boolean sCacheEnabled = true;

    /**
     * Keys in getAppPreferences under which the shuffle and repeat modes are stored by enum name.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; showing the progress dialog is what
     * starts a track info request.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Request codes for the storage permission, one per sound kind
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    int currentTrackIndex = -1;
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    /**
     * Content of the track info dialog: showTrackInfo fills it, onPrepareDialog displays it, and
     * onSaveInstanceState and onCreate carry it through recreation.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; it is saved as a Parcelable and, when restored, marks
     * the request as still open.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the saved state and compared in isDifferentFromLastBad; a live stream whose
     * URI equals it gets its info shown without a stream query.
     */
    volatile String lastBadUrl;

    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private Playlist playlist;
    private PendingWork cacheServiceHandle;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no request is pending; the request methods set these, and every path that finishes
     * a request sets them back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private int controlsColor;
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Track index passed in the launch intent; -1 means none, and it is set back to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBinding is true from bindService until onStop; together with serviceBound it makes
     * onStart bind only once and onStop unbind whenever a bind was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One reused Toast so hints replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Each flag controls both whether a context or options menu entry appears and whether
     * selecting it does anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // audioService may still be null when the reference yields null, so the steps below
            // check it before use.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ( audioService != null && isPlaylistActive() )
            {
                if ( audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two lists: an empty service gets this list, and a service holding the
            // same list makes the activity and adapter adopt the service's instance, so both share
            // one object and see the same current index.
            if ( (playlist != null) && (audioService != null) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) )
                {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if ( playlist.isSameAs(servicePlaylist) )
                {
                    playlist = servicePlaylist;
                    
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    
                    PlaylistAdapter trackListAdapter = (PlaylistAdapter)trackList.getAdapter();
                    if ( trackListAdapter != null )
                    {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Launch-requested playback is started here when the service connects after the
                // list is ready, and the request is used up.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if ( autoPlayFirst )
                {
                    playTrack(0);
                    
                    autoPlayFirst = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder's reference is used without a null check, so the cache service must be
            // available when this runs.
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;

            // The shared cache file becomes current and this activity's own cache file is merged
            // into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio555018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
     * state the next tick will set.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {@Override public void run() {
        if ( currentTimeView != null )
        {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; showTrackInfo and the info error paths post to
     * it so their dialog work runs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Posted from updatePlaybackUi; it reposts itself one second later while the service is
     * playing and stops once playback stops or the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();

                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar as it is, while the label
                        // shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };




    @Override
    public final void       onCreateItemContextMenu(ContextMenu menu, int contextId)
    {
        // Each entry's item id is the track index and its group id is the action, which
        // onContextItemSelected switches on; an invalid index gets no header and no entries.
        if ( (playlist != null) && playlist.isValidIndex(contextId) )
        {
            AudioItem item = playlist.getItem(contextId);
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the flag is on and isWifiOnlyDevice returns
            // true.
            if ( ringtoneMenuEnabled && isWifiOnlyDevice() )
            {
                menu.add(1, contextId, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled )
            {
                menu.add(2, contextId, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled )
            {
                menu.add(3, contextId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) 
            {
                menu.add(4, contextId, 0, R.string.audio_context_menu_share);
            }
            // Download entries (groups 11, 12, 13 and 19) only appear for remote items that are
            // not live streams.
            if ( (item != null) && item.isRemote() && !item.type.isLiveStream() )
            {
                menu.add(11, contextId, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, contextId, 0, R.string.audio_context_menu_download);
                menu.add(13, contextId, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, contextId, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, contextId, 0, R.string.audio_context_menu_play);
            menu.add(15, contextId, 0, R.string.audio_context_menu_play_from_here);
            // Pause and stop only appear for the current track of a list the service is holding.
            if ( (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId) )
            {
                menu.add(16, contextId, 0, R.string.audio_context_menu_pause);
                menu.add(17, contextId, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, contextId, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public boolean          onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 does not name a track, so the base class handles it.
        if ( trackIndex == -1 )
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch ( groupId )
        {
        case 1:
            {
                // A disabled entry breaks out of the switch and reaches the final return true.
                if ( ringtoneMenuEnabled )
                {
                    // The settings permission is needed first; once writing settings is allowed,
                    // the storage permission is requested, and only then is the sound set.
                    boolean canWrite = canWriteSettings();
                    if ( canWrite )
                    {
                        requestRingtonePermission(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }

                    return true;
                }
            }
			break;

        case 2:
            {
                if ( notificationMenuEnabled )
                {
                    boolean canWrite = canWriteSettings();
                    if ( canWrite )
                    {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }

                    return true;
                }
            }
			break;

        case 3:
            {
                if ( alarmMenuEnabled )
                {
                    boolean canWrite = canWriteSettings();
                    if ( canWrite )
                    {
                        requestRingtonePermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }

                    return true;
                }
            }
			break;

        case 4: 
            {
                if (shareMenuEnabled) 
                {
                    Intent shareIntent = null;

                    if (playlist != null) 
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) 
                        {
                            // The shared text is the formatted now-playing text; when it comes
                            // back empty, the label from TrackLabels for currentTrackIndex is
                            // wrapped in listening_to instead.
                            String playingText = buildNowPlayingText(audioItem);

                            if (playingText.length() == 0) 
                            {
								String trackLabel = TrackLabels.getLabel(this, currentTrackIndex);
                                playingText = getString(R.string.listening_to, trackLabel);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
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
                        return true;
                    }
                }
            }
			break;

        case 6:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; showing the progress dialog makes
                        // onPrepareDialog start the fetch, and cancelling that dialog cancels the
                        // task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
			return true;

        case 11 : // download, then play
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play callback and the nested playlist-load intent stay separate
                        // PendingIntents and do not replace each other.
                        int cacheCallbackRequestCode = RequestCodes.next();

                        String finalName = audioItem.title;
                        // The callback asks AudioService to play this track of this playlist once
                        // the download completes, with the title, the manager's action prefix and
                        // an intent that reloads the playlist file.
                        Intent cacheIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.TRACK_INDEX", trackIndex);
						cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
                        if ( playlist != null )
                        {
                            cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_ID", playlist.id);
                        }
                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_MANAGER_PREFIX", Audio555018_PlaylistManager.getActionPrefix());
                        if ( finalName != null && !finalName.isEmpty() )
                        {
                            cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.TITLE", finalName);
                        }
                        Intent playlistManagerIntent = Audio555018_PlaylistManager.createLoadIntent(this, "Audio555018_playlist.json");
                        cacheIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));
                        PendingIntent cacheCallback = PendingIntent.getService(this, cacheCallbackRequestCode, cacheIntent, 0);

                        if ( cacheCallback != null )
                        {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the callback
                            // to the service.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, cacheCallback);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY_INTENT", cacheCallback);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio555018_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio555018");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
			return true;

        case 12 : // download only
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                    {
                        // Same choice between the bound service and a DOWNLOAD intent, with
                        // autoplay off and no callback.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app997895.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
			return true;

        case 13 : // cancel download
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
			return true;

        // Play and play-from-here both start at the chosen index; whatever follows is left to the
        // service and the list's modes.
        case 14: // play
        case 15:
            {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getString(R.string.Audio555018_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio555018");
            }
			return true;

        case 16 : // pause
            {
                if ( audioService != null && playlist != null )
                {
                    // Pause only acts on the current track of a list the service is holding;
                    // retries and autostart are reset before the pause action is sent.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if ( validIndex )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
			return true;

        case 17: // stop
            {
                if ( audioService != null && playlist != null )
                {
                    // Same check as pause: only the current track of the active list can be
                    // stopped from this menu.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if ( validIndex )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
			return true;

        case 18: // rewind to the start
            {
                if ( audioService != null && playlist != null )
                {
                    // The playing track seeks to 0 and its cached progress resets; any other track
                    // only has its cached progress reset, which needs the cache service, and the
                    // list is redrawn only if something changed.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    boolean changed = true;
                    if ( validIndex )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                        {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                    }
                    else
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        else
                        {
                            changed = false;
                        }
                    }

                    if ( changed )
                    {
                        RecyclerView.Adapter<?> trackListAdapter = trackList.getAdapter();
                        if ( trackListAdapter != null )
                        {
                            trackListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
			return true;

        case 19: // delete the cached file
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the URI is sent to the service.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app997895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app997895.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
		}
        return true;
    }

    @Override
    public final void       onItemClick(int trackIndex)
    {
        // Negative indexes, for example the -1 a RecyclerView reports for no position, are
        // ignored.
        if ( trackIndex < 0 )
        {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getString(R.string.Audio555018_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio555018");
    }

    @Override
    public void             onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupToolbar(R.string.Audio555018_activity_title);

        // Inflates the controls layout in place of the stub; View.NO_ID lets the inflated root
        // keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already be set, so they are looked up only when still
        // null; every control button reports to this activity's onClick.
        playButton = (playButton == null) ? (ImageButton)findViewById(R.id.play) : playButton;
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (pauseButton == null) ? (ImageButton)findViewById(R.id.pause) : pauseButton;
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener(this);
        }

        // The list is assumed to be in the layout; many methods call trackList.getAdapter without
        // a null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // True when the saved state shows a track info dialog was open or a fetch was pending,
        // which makes the playlist load below accept any file age.
        boolean gettingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackInfoItem != null )
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            // Restored so the spinner restarts once the options menu is created again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // A launch intent may name a track to play at once; -1 means none, and
            // refreshTrackList or onServiceConnected plays it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and the spinner shows if it is expanding.
        if ( !Audio555018_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555018_track_types, R.array.Audio555018_track_files);
            if ( playlistExpandable )
            {
                needRefresh = true;

                // 86400000 ms is one day (24 × 60 × 60 × 1000); with a track info dialog shown or
                // pending the value is 0.
                long loadDelay = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

                loadPlaylist(loadDelay);
            }
            else
            {
                // A list that cannot be expanded is built right away from the four resource
                // arrays, with the saved modes, and shown without any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio555018/playlist_997895_712412_555018";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio555018_track_files,
                        R.array.Audio555018_track_titles,
                        R.array.Audio555018_track_descriptions,
                        R.array.Audio555018_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored value is kept.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555018_track_types, R.array.Audio555018_track_files);
                needRefresh = playlistExpandable;
            }

            if ( Audio555018_PlaylistManager.isExpanding(this) )
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( disp != null )
        {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColor to take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean          onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown in the toolbar when there is room; when disabled it is removed from the
        // menu.
        if ( shareActionEnabled )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed starts now.
        if ( needRefresh )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( refreshInProgress )
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean          onPrepareOptionsMenu(Menu menu)
    {
        {
            // Checks the submenu entries that match the saved modes each time the menu opens, so
            // they follow changes made with the toolbar buttons.
            MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
            if ( shuffleMenu != null )
            {
                SubMenu shuffleOptions = shuffleMenu.getSubMenu();
                if ( shuffleOptions != null )
                {
                    Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                    MenuItem optionItem = shuffleOptions.findItem((savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if ( optionItem != null )
                    {
                        optionItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
            if ( repeatMenu != null )
            {
                SubMenu repeatOptions = repeatMenu.getSubMenu();
                if ( repeatOptions != null )
                {
                    
                    Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                    int optionItemId = R.id.repeat_mode_off;
                    switch ( savedRepeatMode )
                    {
                    case ONE_TRACK: optionItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: optionItemId = R.id.repeat_mode_all; break;
                    default: optionItemId = R.id.repeat_mode_off; break;
                    }
                    MenuItem optionItem = repeatOptions.findItem(optionItemId);
                    if ( optionItem != null )
                    {
                        optionItem.setChecked(true);
                    }
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean          onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // The shuffle entries leave handled false, so the base class also receives them after the
        // mode is applied.
        case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The repeat entries only act, and count as handled, when a playlist exists.
        case R.id.repeat_mode_off :
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single :
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all :
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            {
                // The scroll position is saved first so refreshTrackList returns to it when the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio555018_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio555018");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;

        case R.id.share:
            {
                String shareText = "";

                // The service's now-playing text is preferred unless it is the no_track text, and
                // a remote item adds its URI; without a track the playlist's current item is
                // formatted instead.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 )
                    {
                        String noTrack = getString(R.string.no_track);
                        if ( !title.equals(noTrack) )
                        {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if ( playlist != null )
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if ( trackIndex != -1 )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                // An empty share text falls back to the label from TrackLabels wrapped in
                // listening_to.
                if (shareText.length() == 0) 
                {
					String trackLabel = TrackLabels.getLabel(this, currentTrackIndex);
                    shareText = getString(R.string.listening_to, trackLabel);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

        case R.id.stop:
            if ( audioService != null )
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if ( !handled )
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void          onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: after an expand the list is expanded
        // again, after a save it is loaded with a one-day maximum age (1 × 24 × 60 × 60 × 1000 =
        // 86400000 ms), and any other status does nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus loadStatus = Audio555018_PlaylistManager.readStatus(this);
            if ( loadStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( loadStatus == PlaylistStatus.SAVED )
            {
                long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void          onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void          onResume()
    {
        super.onResume();
    }

    @Override
    public Object           onRetainCustomNonConfigurationInstance()
    {
        // Set while the framework retains state across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void             onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        if ( pendingTrackInfoItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from the dialog's view while it is showing; otherwise the
        // last stored trackInfoScrollY is not saved.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    @Override
    protected void      onPause()
    {
        super.onPause();

        // Keeps the list position and player state for the next refreshTrackList.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; the cache service is bound in the same step,
        // so it is also bound only once.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev712412.app997895.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev712412.app997895.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if ( audioServiceReceiver == null )
        {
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

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app997895.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app997895.Audio555018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the controls right away with whatever service reference is held;
        // onServiceConnected refreshes them again when the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void          onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is busy saving or expanding, so
        // unsaved changes such as shuffle order are written out.
        if ( playlistExpandable && !Audio555018_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylistToFile();
        }

        // The sync task reads activity state, so it is cancelled before the services are unbound.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Taken before serviceBinding is cleared, so the cache connection, bound alongside the
        // audio one in onStart, is also unbound while that binding is still in progress.
        boolean cacheBinding = serviceBinding;
        if ( serviceBound || serviceBinding )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheBound || cacheBinding )
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use; the blinker and spinner stop so nothing
        // animates while stopped.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so it does not report to a destroyed activity; the
        // service reference is dropped last.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO :
            LayoutInflater  inflater = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset.
            trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio555018.this) 
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog by button or back press clears showingTrackInfo, so
                        // it is not shown again after recreation.
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case DIALOG_TRACK_INFO_PROGRESS :
            { 
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item, so a late result cannot open the info dialog.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                // Each optional field shows its heading, line and text only when non-empty; the
                // title falls back to track_has_no_title.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if ( titleText != null )
                    {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if ( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if ( artistText != null )
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if ( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if ( albumText != null )
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if ( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if ( yearText != null )
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to scroll through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                scrollView.post(new Runnable() {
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
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
			
			break;

        case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Showing the progress dialog starts the matching fetch: a stream query for live
                // streams, an asset read for bundled tracks, a remote query otherwise.
                AudioItem audioItem = pendingTrackInfoItem;
                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() )
                    {
                        // A live stream whose URI equals lastBadUrl gets its info shown at once
                        // with empty metadata instead of another query.
                        if ( isDifferentFromLastBad(audioItem.uri) )
                        {
                            pendingTrackInfoItem = audioItem;
                            Audio555018StreamInfoListener streamCallback = new Audio555018StreamInfoListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) 
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            AssetFileDescriptor fd = null;
                            boolean success = false;
                            try {
                                String path = audioItem.uri;
                                // The asset path is the playlist folder, a slash and the item URI
                                // when there is a folder, so folder "f" and URI "a.mp3" give
                                // "f/a.mp3"; without a playlist the default folder name is used.
                                String folder = playlist != null ? playlist.folder : "Audio555018/playlist_997895_712412_555018";
                                if (folder != null && !"".equals(folder)) 
                                {
                                    path = folder + "/" + path;
                                }

                                fd = getAssets().openFd(path);
                                success = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (success) 
                            {
                                assetTask.execute(new AssetFileDescriptor[]{ fd });
                            }
                            else
                            {
                                // When the asset cannot be opened the request is cleared and an
                                // error runnable is posted to the handler.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) 
                                {
                                    handler.post(new AssetErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else 
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ audioItem.uri });
                        }
                    }
                }
                else
                {
                    // A null item, for instance after a restore without a saved item, posts
                    // NullItemRunnable and records an error event.
                    if (handler != null) 
                    {
                        handler.post(new NullItemRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
			
			break;

        default:
            break;
        }
    }

    @Override
    public void             onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode )
        {
        case REQUEST_RINGTONE:
            {
                // Each request code maps to one sound type and uses the stored track index; a
                // denial or an empty result does nothing more.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case REQUEST_NOTIFICATION_SOUND:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case REQUEST_ALARM_SOUND:
            {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, including codes handed to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void             onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void          onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION )
        {
            // Back from the settings screen: when writing is now allowed the storage step
            // continues with the stored values, otherwise the request is dropped.
            if ( canWriteSettings() )
            {
                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
