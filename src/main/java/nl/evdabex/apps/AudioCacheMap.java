/*
 * Keeps one cache record per uri in a HashMap: setters create a record on first write and change
 * it in place, while reads fall back to a fresh empty record that is not stored. A status write
 * notifies the registered listener only when the status actually changes. generateFilePath builds
 * a free file path under a fixed external-storage directory by numbering taken names.
 */
package nl.evdabex.apps;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache entries by uri. Each setter creates the uri's entry when there is none. The entries
 * travel in a Parcel and are saved to a file; the listener does neither.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    /**
     * Adopts the given map as is; CREATOR uses this to wrap the map read from a Parcel.
     */
    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Unlike getItem, this inserts CacheItem.empty() for an unknown uri, so every setter writes to
     * a record kept in the map.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String generateFilePath(String uri) {
        // A taken name gets a number before its extension: a.mp3, a-1.mp3, a-2.mp3, ...
        String name = getItemName(uri);
        // With dot > 0, a leading-dot name such as ".nomedia" stays whole as the base with no
        // extension, while "song.mp3" splits into "song" and ".mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String directory = getCacheDirectory();
        File file = new File(directory, name);
        // Existence is only checked, never claimed, so two calls made before either file is
        // written return the same path.
        for(int number = 1; file.exists(); number++) {
            file = new File(directory, base + "-" + number + extension);
        }
        return file.getPath();
    }

    @Override
    public String getItemName(String uri) {
        // A uri without a path yields null here, and the empty name then makes the first candidate
        // the cache directory itself.
        String name = Uri.parse(uri).getLastPathSegment();
        return (name != null) ? name : "";
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/nl.evdabex.apps/cache").getPath();
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = getItem(uri);
        // An unknown uri is read through a fresh empty record, so the map gains no entry.
        return item.completed && item.filePath != null && item.filePath.length() > 0;
    }

    @Override
    public void setItemPath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setItemFlag(String uri, boolean completed) {
        entry(uri).completed = completed;
    }

    @Override
    public void setProgress(String uri, int percentage) {
        entry(uri).progress = percentage;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = entry(uri);
        // Equal statuses skip the listener, so repeated progress updates with an unchanged status
        // send no callbacks.
        if(item.status != status) {
            item.status = status;
            if(listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemState(String uri, int percentage, CacheStatus status) {
        // Progress is stored first, so a listener called from setStatus already sees the new
        // percentage through getItem.
        setProgress(uri, percentage);
        setStatus(uri, status);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map goes in as one Serializable, so every CacheItem in it has to be
        // serializable.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
