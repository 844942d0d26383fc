/*
 * Plain value holder filled by the track-info tasks: integer SHOUTcast counters for a stream and
 * string tags for a file. Its fields are package-private and are written directly. empty() always
 * returns the same instance, so that instance must not be modified.
 */
package com.welvilor.orgdangdut2018;

/**
 * The result of a track-info task. A remote result carries the SHOUTcast 7.html values of a live
 * stream; a local or asset result carries the embedded artist, album and year tags.
 */
final class LoadResult {
    /**
     * Shared result for "no info". Callers compare it by identity.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /**
     * 7.html values: 0 in streamStatus means offline, anything else online; bitrate is in kbps.
     */
    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * The current song of the stream (7.html songtitle); never null.
     */
    String description = "";
    /**
     * Start as empty strings, but LocalTrackInfoTask.readTags can set them to null.
     */
    String artist = "";
    String album = "";
    String year = "";

    static LoadResult empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
