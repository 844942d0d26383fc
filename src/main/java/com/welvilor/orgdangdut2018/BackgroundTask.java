/*
 * Base for the background tasks that load track tags. Subclasses produce a LoadResult in
 * doInBackground, and this class delivers it, possibly null, to the listener given at
 * construction, on the main thread.
 */
package com.welvilor.orgdangdut2018;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so an activity can hold and cancel any of them. The result
 * is handed to the listener in onPostExecute, which AsyncTask skips after cancel.
 */
abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, LoadResult> {
    private final TrackInfoListener listener;

    BackgroundTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onTrackInfoLoaded(result);
    }
}
