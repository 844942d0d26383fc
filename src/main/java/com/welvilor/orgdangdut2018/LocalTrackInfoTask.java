/*
 * Reads tags in the background: doInBackground opens a MediaMetadataRetriever on the first uri,
 * readTags copies three tags into a new LoadResult, and the result is returned to the
 * BackgroundTask base. Any exception, for example from an unreadable path, turns into a null
 * result.
 */
package com.welvilor.orgdangdut2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file path or a remote (http) file. Delivers null when
 * the file cannot be read.
 */
class LocalTrackInfoTask extends BackgroundTask<String> {

    LocalTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://")) {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri[0]);
            }
            LoadResult result = readTags(retriever);
            retriever.release();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The artist, album and year of the retriever's source; a missing tag is null.
     */
    static LoadResult readTags(MediaMetadataRetriever retriever) {
        LoadResult result = new LoadResult();
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }
}
