/*
 * In-memory audio cache in which each uri maps to a CacheItem that is created on first write and
 * then updated field by field. Writers go through obtainItem, and the status setters also tell the
 * single listener. Readers go through getItem, which hands back CacheItem.empty() for unknown uris
 * instead of adding them. The whole item map is Java-serialized, both into a Parcel and, through
 * AudioCacheSaver and AudioCacheLoader, into a private file, so CacheItem has to stay
 * Serializable.
 */
package com.welvilor.orgdangdut2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.welvilor.orgdangdut2018.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * {@link AudioCacheStore} that holds the {@link CacheItem}s in a map by uri. The methods are
 * synchronized, because the screens' cache tasks call them from background threads while the
 * service's receivers call them on the main thread. Parcelled with its items only; the listener
 * is not carried.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared empty map. {@link AudioCacheService} replaces it before writing, so it stays empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Unparcels the map written by writeToParcel; the new instance has no status listener until
     * one is set.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Items by uri. {@link AudioCacheSaver} and {@link AudioCacheLoader} write and read this map
     * with Java serialization.
     */
    final HashMap<String, CacheItem> items;
    private StatusListener statusListener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // Item of the uri, added if the uri is new
    private CacheItem obtainItem(String uri) {
        // Called only from synchronized setters, so this get-then-put cannot race with another
        // writer.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Runs while the map's lock is held. A listener that calls back into the map on the same
     * thread gets in, because the lock is reentrant, but another thread would wait.
     */
    private void notifyStatus(String uri, CacheState status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so contains stays false for uris that were only read.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache directory of this app in internal storage, so no storage permission is needed.
     * The map has no Context, so the path is built from the data directory.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getDataDirectory(), "data/com.welvilor.orgdangdut2018/cache/audio").getPath();
    }

    @Override
    public synchronized void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String uri, int progress, CacheState status) {
        CacheItem item = obtainItem(uri);
        item.progress = progress;
        item.state = status;
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        obtainItem(uri).state = status;
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        obtainItem(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtainItem(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        // Like the other getters, this goes through getItem, so an unknown uri reads the empty
        // item's values and is not added.
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The hash of the uri as file name, with the extension of the uri if it has one, e.g.
     * "http://host/a.mp3" gives a file named like "1f2e3d4c.mp3" in the cache directory.
     */
    @Override
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // hashCode may be negative, but toHexString prints its two's-complement form, so the name
        // never carries a minus sign. A uri without an extension, for example one ending in
        // /stream, gives only the hex name.
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Only the item map is written, and CREATOR reads it back with readSerializable.
        dest.writeSerializable(items);
    }
}
