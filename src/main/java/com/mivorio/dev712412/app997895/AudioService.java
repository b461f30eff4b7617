package com.mivorio.dev712412.app997895;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;

/**
 * Plays the tracks of a playlist. Screens bind to it, hand it their playlist and start it with the
 * play, pause, stop, next and previous actions; it tells them what happens through local
 * broadcasts. Assets are opened through the playlist's folder, a downloaded track plays from the
 * cache and any other track from its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_PLAY = "com.mivorio.dev712412.app997895.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev712412.app997895.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev712412.app997895.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev712412.app997895.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev712412.app997895.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev712412.app997895.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev712412.app997895.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app997895.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev712412.app997895.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev712412.app997895.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev712412.app997895.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev712412.app997895.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev712412.app997895.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev712412.app997895.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app997895.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.mivorio.dev712412.app997895.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev712412.app997895.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev712412.app997895.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712412.app997895.extra.ERROR_MESSAGE";

    // The shared cache file of the screens, where downloaded tracks are found.
    private static final String CACHE_FILENAME = "audio_cache.dat";
    // A track that fails is prepared again this many times before the error is reported.
    private static final int MAX_RETRIES = 2;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the static hooks. They are called on the playlist managers' worker
     * threads, so they hand their work to the main thread, where the service lives.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Failed attempts at the current track since one last played. Screens set it to 0 when they
     * hand over a playlist.
     */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A "play after download" intent for a playlist the service does not hold names it and the
     * track; the track starts when the playlist's manager reports the playlist loaded, unless
     * auto-start is turned off first.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * Called by the playlist managers on their worker thread after a fresh load.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.autoStart
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingIndex;
                    service.setAutoStart(false);
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist as it was before
     * expansion. A track waiting for that playlist is dropped, because its index belongs to the
     * old list.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.setAutoStart(false);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A "play after download" intent for another playlist: its manager loads it, and
                // onPlaylistLoaded starts the track.
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        setAutoStart(false);
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //region Playback
    /**
     * Plays the playlist's track at index. An index outside the list plays the selected track, or
     * the first. The track that is paused resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setNowPlayingText(text);
        prepare();
    }

    private void prepare() {
        releasePlayer();
        setState(PlaybackState.Preparing);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            String cachedPath = getCachedPath(currentItem.uri);
            streaming = false;
            if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                streaming = currentItem.isRemote();
                mediaPlayer.setDataSource(currentItem.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // The path of the downloaded copy of uri, or null when it has none.
    private static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap == null || !cacheMap.isCached(uri)) {
            return null;
        }
        String path = cacheMap.getPath(uri);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeating one track plays it again. Otherwise the next track in play order follows, and at
     * the end of the list playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            prepare();
        } else {
            next();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // Prepared again only if nothing replaced or released the failed player meanwhile.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer == mp) {
                        prepare();
                    }
                }
            });
            return true;
        }
        retryCount = 0;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(intent);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void next() {
        if (playlist == null) {
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        if (playlist.getCurrentIndex() == index && repeatMode == Playlist.RepeatMode.OFF) {
            stop();
            return;
        }
        currentItem = null;
        play(playlist.getCurrentIndex());
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        currentItem = null;
        play(playlist.getCurrentIndex());
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    //endregion Playback

    //region Broadcasts and notification
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        updateNotification();
    }

    /**
     * While a track is preparing or playing the service runs in the foreground; a paused track
     * keeps its notification, and a stop removes it.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // The second line is the title of the playlist's screen, whose class name is the playlist id.
        String screenTitle = playlist != null && playlist.id != null ? TrackLabels.getLabel(this, Arrays.asList(
                getResources().getStringArray(R.array.activity_000_classes)).indexOf(playlist.id.substring(playlist.id.lastIndexOf('.') + 1))) : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(screenTitle)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "", getActionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, "", getActionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, "", getActionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, "", getActionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "", getActionIntent(ACTION_STOP));
        // The playlist id is the class name of the screen that owns it, which the notification
        // opens again.
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            if (screen.resolveActivity(getPackageManager()) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
            }
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent getActionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
    //endregion Broadcasts and notification

    //region Binder API
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist brings the repeat mode its screen saved; setRepeatMode changes it on both, so
     * Playlist.next wraps by the same rule as the service.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            pendingPlaylistId = null;
            pendingIndex = -1;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // A track is loaded in the player, so it has a duration and a position.
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    // In milliseconds; -1 when unknown.
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    // In milliseconds; -1 when there is no position.
    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
    //endregion Binder API
}
