package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the URI of each item. Maps are shared between
 * the service and the loader, saver and updater threads, so every access is synchronized.
 * Cached files live in one directory on external storage, and an entry keeps only the name of
 * its file when the file is in that directory.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleteSuccess);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile PendingWork.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /**
     * The entries of other replace the entries here under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The listener hears only real changes; setting the state an entry already has is silent.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        PendingWork.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            entry(key).downloaded = downloaded;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * The same URI always gets the same path, so a new download of it replaces its old file.
     */
    public String createPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes the name of the entry's file, or its full path or key. Returns the full path of the
     * file, or "" when the entry has no file.
     */
    public synchronized String getPath(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        CacheItem item = items.get(name);
        String fileName = item != null ? item.fileName : name;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        File file = new File(fileName);
        return file.isAbsolute() ? fileName : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A file the entry named before, other than the new one, is deleted and the result goes to
     * deleteCallback.
     */
    public void setPath(String key, String path) {
        if (key == null) {
            return;
        }
        String oldPath;
        synchronized (this) {
            oldPath = getPath(key);
            File file = new File(path);
            entry(key).fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(new File(path).getAbsolutePath())) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, oldPath, deleted);
                }
            }
        }
    }

    /**
     * Reads the file from the app's private files. A missing file throws FileNotFoundException.
     * Once task is cancelled the rest of the file is not read.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a temporary file that replaces the old one only when all is written, so a cancelled
     * or failed save leaves the old file as it was.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        File tempFile = context.getFileStreamPath(tempName);
        if (task.isCancelled()) {
            tempFile.delete();
            return;
        }
        if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }
}
