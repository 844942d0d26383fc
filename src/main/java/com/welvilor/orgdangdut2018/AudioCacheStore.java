/*
 * Per-uri audio cache interface, so callers can use either the map itself or the service in front
 * of it. The setters create an item on first use, while the getters never create one and fall back
 * to empty-item values.
 */
package com.welvilor.orgdangdut2018;

import com.welvilor.orgdangdut2018.CacheItem.CacheState;

/**
 * The audio cache as seen by its users: one {@link CacheItem} per uri, holding the download state,
 * the cached file path and the stored playback progress. Implemented by {@link AudioCacheMap},
 * which holds the items, and by {@link AudioCacheService}, which passes every call on to its map.
 */
public interface AudioCacheStore {

    /**
     * Told of every status set on an item, with the uri of the item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheState status);
    }

    /**
     * Returns the item of the uri, or an empty item that is not added to the cache.
     */
    CacheItem getItem(String uri);

    /**
     * Absolute path of the directory the cached files are downloaded into.
     */
    String getCachePath();

    /**
     * Keeps one listener; null removes it.
     */
    void setStatusListener(StatusListener statusListener);

    /**
     * Stores the progress without telling the status listener.
     */
    void setProgress(String uri, int progress);

    /**
     * Sets both fields in one call and then tells the listener once, with the status.
     */
    void setProgressAndStatus(String uri, int progress, CacheState status);

    /**
     * Adds the item if the uri is new, then tells the listener.
     */
    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * True only for uris that some setter has touched; reading an unknown uri does not add it.
     */
    boolean contains(String uri);

    boolean isDownloaded(String uri);

    /**
     * {@link CacheState#NONE} when the uri has no item.
     */
    CacheState getStatus(String uri);

    /**
     * "" when the uri has no item or no path.
     */
    String getFilePath(String uri);

    /**
     * Name part of the stored path, "" when there is none.
     */
    String getFileName(String uri);

    /**
     * A file path under {@link #getCachePath()} for the uri. The same uri always gets the same
     * path, so a new download overwrites the old file.
     */
    String generatePath(String uri);
}
