/*
 * A single callback through which a track-info task hands its LoadResult to the screen.
 */
package com.welvilor.orgdangdut2018;

/**
 * Receives the result of a track-info task on the UI thread. A null result means the info could
 * not be read; a cancelled task delivers nothing.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(LoadResult result);
}
