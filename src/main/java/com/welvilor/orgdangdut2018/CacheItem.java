/*
 * Holds the per-uri cache record: a downloaded flag, a CacheState that starts at NONE, a file path
 * that starts empty and a progress count that starts at 0. empty() builds a fresh instance on each
 * call, so a caller can change it without affecting any other entry.
 */
package com.welvilor.orgdangdut2018;

import java.io.Serializable;

/**
 * One entry of the audio cache: the state of one uri, its cached file and the stored playback
 * progress. Serializable, so {@link AudioCacheSaver} and {@link AudioCacheLoader} write and read it
 * together with the map.
 */
public class CacheItem implements Serializable {
    // Fixed, so cache files saved by an earlier build can still be read
    private static final long serialVersionUID = 1L;

    /**
     * State of a cache item. Broadcasts carry it as its {@code name()}.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // True once the file at path is fully downloaded
    boolean downloaded;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
