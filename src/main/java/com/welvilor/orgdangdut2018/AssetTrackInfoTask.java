/*
 * Background task that points a MediaMetadataRetriever at an asset's byte range.
 * LocalTrackInfoTask.readTags then builds the LoadResult, and BackgroundTask hands it to the
 * listener on the main thread.
 */
package com.welvilor.orgdangdut2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of an asset, then closes its descriptor. Delivers null
 * when the asset cannot be read.
 */
class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... afd) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length are needed because an asset descriptor can cover a slice of
            // the packaged file rather than a whole file.
            retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
            LoadResult result = LocalTrackInfoTask.readTags(retriever);
            retriever.release();
            afd[0].close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
