package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items keyed by item key (the download URI). The helper services use it from their
 * worker threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * This map has no delete listener.
     */
    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    // The app's folder under the public Music directory
    private static final String DIRECTORY = "AudioCache";

    public interface DeleteResultListener {
        void onDeleteResult(String itemKey, String path, boolean success);
    }

    /**
     * setState reads this once into a local, so a listener cleared meanwhile is not called through
     * null.
     */
    volatile CacheLoadTask.StatusListener statusListener;

    volatile DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The caller holds the lock.
    private CacheItem item(String itemKey) {
        // Every setter goes through here, so setting any field creates the entry and makes
        // contains true.
        CacheItem item = items.get(itemKey);
        if (item == null) {
            item = new CacheItem();
            items.put(itemKey, item);
        }
        return item;
    }

    synchronized void setAvailable(String itemKey, boolean available) {
        item(itemKey).available = available;
    }

    void setState(String itemKey, CacheItem.CacheState state) {
        synchronized (this) {
            item(itemKey).state = state;
        }
        // The listener is called outside the lock, so a listener that blocks does not hold up
        // other threads using the map.
        CacheLoadTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(itemKey, state);
        }
    }

    synchronized void setProgress(String itemKey, int progress) {
        item(itemKey).progress = progress;
    }

    synchronized void setPath(String itemKey, String path) {
        item(itemKey).path = path;
    }

    synchronized String getPath(String itemKey) {
        return getItem(itemKey).path;
    }

    /**
     * Adds no entry; for an unknown key it returns a fresh default item, so changes made to that
     * item are lost.
     */
    synchronized CacheItem getItem(String itemKey) {
        CacheItem item = items.get(itemKey);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean contains(String itemKey) {
        return items.containsKey(itemKey);
    }

    synchronized boolean isCached(String itemKey) {
        CacheItem item = items.get(itemKey);
        return item != null && item.available;
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        // Copies are made under other's lock and inserted under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.path = item.path;
                copy.available = item.available;
                copy.state = item.state;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Entries already in this map win over those from other.
                items.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY).getPath();
    }

    /**
     * A path in the cache folder named after the key's last segment. Files are never overwritten,
     * so when that name is taken a number goes before the extension: "a.mp3", then "a-1.mp3".
     */
    String createPath(String itemKey) {
        String name = Uri.parse(itemKey).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // With dot > 0 a leading dot stays in the base: ".mp3" has no extension and its next free
        // name is ".mp3-1"; "a.b.mp3" splits into "a.b" and ".mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Writes the map to the app's private file: the item count, then each key with its item.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            os.writeInt(items.size());
            // The field order must match readFrom.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                os.writeUTF(entry.getKey());
                os.writeUTF(item.path);
                os.writeBoolean(item.available);
                os.writeUTF(item.state.name());
                os.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by writeTo; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // Not yet shared with other threads, so it is filled without its lock.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less gives an empty map.
            for (int count = is.readInt(); count > 0; count--) {
                String itemKey = is.readUTF();
                CacheItem item = new CacheItem();
                item.path = is.readUTF();
                item.available = is.readBoolean();
                // valueOf throws IllegalArgumentException for a name not in CacheState, so
                // renaming a state breaks reading older files.
                item.state = CacheItem.CacheState.valueOf(is.readUTF());
                item.progress = is.readInt();
                map.items.put(itemKey, item);
            }
        }
        return map;
    }
}
