package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the selected track and the play order. Screens build it with a
 * PlaylistExpander; the playlist managers expand it from the track resource arrays and keep it in
 * a file through a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public static class PlaybackStateHolder {
    }

    /**
     * Identifies the playlist, by default the class name of the screen that owns it.
     */
    public String id;
    public String title;
    /**
     * Asset folder of the tracks: folder "f" and uri "a.mp3" open "f/a.mp3".
     */
    public String folder;
    public String description;
    public String author;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public String link;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Shuffled play order: indexes into items. Followed only in SHUFFLE mode.
     */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * A playlist is expandable when one of its tracks is not an asset but is at a web address.
     * Such a playlist is expanded in the background by its playlist manager and kept in a file;
     * one of assets only is built at once from the resource arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
            if (type != AudioItem.TrackType.ASSET
                    && new AudioItem(files[i], null, null, type).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. The comparisons keep no state, so there is nothing
     * to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The selected track, or -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the next track in play order. At the end the selection wraps to the start only
     * when a repeat mode is on; repeating one track keeps it unless the user asked for the next.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
                && isValidIndex(currentIndex)) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[0];
        }
    }

    /**
     * Selects the previous track in play order, wrapping to the end when a repeat mode is on.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (position == -1) {
            currentIndex = playOrder[0];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[playOrder.length - 1];
        }
    }

    /**
     * Makes a new random play order. The selected track comes first, so the others follow it.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Same playlist: the same id and title, whichever instance holds it.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id)
                && TextUtils.equals(title, other.title);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Both play their tracks in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.order.length != order.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!TextUtils.equals(items.get(order[i]).uri,
                    other.items.get(other.order[i]).uri)) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("author", author);
        json.put("artist", artist);
        json.put("album", album);
        json.put("genre", genre);
        json.put("artwork", artwork);
        json.put("link", link);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("currentIndex", currentIndex);
        JSONArray playOrder = new JSONArray();
        for (int index : order) {
            playOrder.put(index);
        }
        json.put("order", playOrder);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", item.type != null ? item.type.name() : null);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>(tracks.length());
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String type = text(track, "type");
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                    text(track, "description"),
                    type != null ? AudioItem.TrackType.valueOf(type) : null);
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = text(json, "id");
        playlist.title = text(json, "title");
        playlist.folder = text(json, "folder");
        playlist.description = text(json, "description");
        playlist.author = text(json, "author");
        playlist.artist = text(json, "artist");
        playlist.album = text(json, "album");
        playlist.genre = text(json, "genre");
        playlist.artwork = text(json, "artwork");
        playlist.link = text(json, "link");
        String source = text(json, "source");
        playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
        String shuffleMode = text(json, "shuffleMode");
        playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
        String repeatMode = text(json, "repeatMode");
        playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray playOrder = json.getJSONArray("order");
        if (playOrder.length() == items.size()) {
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = playOrder.getInt(i);
            }
        }
        return playlist;
    }

    /**
     * The string at key, or null where the file has none.
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist. A screen names it by its asset folder and owner and builds it empty, or
     * fills it from its four track resource arrays; a playlist manager expands a playlist by
     * building a new one, with the old one's id and title, from the same arrays. One expansion
     * may be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * The asset folder, which is also the playlist's title.
         */
        public String name;
        /**
         * Class name of the screen that owns the playlist: its id unless one was given.
         */
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public String link;
        public int currentIndex = -1;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            ownerClass = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each entry of files, with the title, description and type at the
         * same index. A cancel stops it before the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.TrackType.fromName(entry(types, i))));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id != null ? id : ownerClass;
            playlist.title = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.source = source;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = currentIndex;
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }
    }

    /**
     * Keeps a playlist in a file in internal storage. The first line is a header with the save
     * time, so open can read the time alone and readPlaylist reads the rest only when it is wanted.
     * state is set to CANCELLED from another thread to stop a read or a save.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch. Read by open, set by save.
         */
        public long timestamp;

        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the file. A missing file throws FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            this.fileName = fileName;
            BufferedReader reader = null;
            try {
                reader = openReader(context, fileName);
                String header = reader.readLine();
                if (header == null) {
                    throw new IOException("No header in " + fileName);
                }
                timestamp = new JSONObject(header).getLong("timestamp");
                end(LoaderState.PENDING);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Bad header in " + fileName, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Reads the playlist from the file that open read the header of; null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (fileName == null) {
                throw new IOException("No file opened");
            }
            if (!start()) {
                return null;
            }
            BufferedReader reader = null;
            try {
                reader = openReader(context, fileName);
                reader.readLine();
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    body.append(line);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist result = fromJson(new JSONObject(body.toString()));
                end(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Bad playlist in " + fileName, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Writes the playlist with the current time in its header. It is written to a new file
         * first, so a failed save leaves the old file as it was.
         */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            File temporary = context.getFileStreamPath(fileName + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject header = new JSONObject();
                header.put("timestamp", now);
                String text = header.toString() + "\n" + playlist.toJson().toString() + "\n";
                OutputStream out = context.openFileOutput(temporary.getName(),
                        Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (isCancelled()) {
                    temporary.delete();
                    return;
                }
                if (!temporary.renameTo(context.getFileStreamPath(fileName))) {
                    throw new IOException("Can't replace " + fileName);
                }
                timestamp = now;
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Can't write the playlist", e);
            } catch (IOException e) {
                temporary.delete();
                end(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static BufferedReader openReader(Context context, String fileName)
                throws IOException {
            return new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), "UTF-8"));
        }

        /**
         * Marks a step running; false when the loader was cancelled.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Ends a step, unless a cancel came meanwhile.
         */
        private synchronized void end(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}
