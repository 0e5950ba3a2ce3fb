/*
 * Keeps download state per key in a HashMap guarded by the instance's own lock; readers get copies
 * or defaults, never a live entry, and each per-key setter creates the entry on first use. Changes
 * of state, not of progress, are reported to the volatile listener after the lock is let go. Two
 * matching encodings carry the same data: writeTo and readFrom for the private file, writeToParcel
 * and CREATOR for intents; both give the directory, the entry count, then key, cached flag, state
 * name, progress and path per entry, so writer and reader must change together.
 */
package com.albelia.ringtonesminionoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A thread-safe map from a track's URI to its cache entry. It is parcelled to and from the saver
 * and loader services; the listener is not parcelled.
 */
public class AudioCacheMap implements AsyncLoader, Parcelable {

    /** A shared instance, compared by reference. Never attach a listener to it. */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDirectory;
    /**
     * Volatile so notifyStatus can read it without taking the lock.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
        // The audio_cache folder in the app's external files directory (what
        // Context.getExternalFilesDir(null) gives); the map has no Context to ask.
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.albelia.ringtonesminionoffline/files/audio_cache").getAbsolutePath());
    }

    /**
     * Keeps a stored directory instead of the default, for readFrom and CREATOR.
     */
    private AudioCacheMap(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Callers hold the lock; a missing key gets a new CacheItem so a setter never fails on a key
     * it has not seen.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Copied once so a setListener(null) between the check and the call cannot cause a
        // NullPointerException; the listener runs on the caller's thread without the map's lock.
        CacheListener l = listener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so changing the returned item leaves the map alone.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    /**
     * Progress is stored on every call, but the listener hears only when the state differs; two
     * calls with the same state notify at most once.
     */
    @Override
    public void setItemState(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    @Override
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        getOrCreate(key).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        getOrCreate(key).cached = downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    @Override
    public String getFileName(String key) {
        // Example: "/x/audio_cache/ab.mp3" gives "ab.mp3"; an absent key gives "".
        String path = getFilePath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public String generatePath(String key) {
        // keep the extension of the URL's last path segment, e.g. ".mp3"
        String extension = "";
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (segment != null && segment.lastIndexOf('.') > 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        return new File(cacheDirectory, UUID.randomUUID().toString() + extension).getAbsolutePath();
    }

    /**
     * Writes the directory and every entry, for AudioCacheSaver.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            // A null path is written as "", so after readFrom the entry holds "", which
            // getFilePath reports the same way.
            out.writeUTF(item.filePath != null ? item.filePath : "");
        }
    }

    /**
     * Reads a map written by writeTo, for AudioCacheLoader.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // The directory comes from the stream, not the default; a short stream ends in an
        // EOFException.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
            // catches.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDirectory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The flag goes as an int, 1 or 0, and is read back as nonzero.
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            // Unlike writeTo, a null path stays null through the parcel.
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap(source.readString());
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String key = source.readString();
                CacheItem item = new CacheItem();
                item.cached = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
