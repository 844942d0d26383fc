/*
 * Listener tied to one Audio209381 and one AudioItem; it passes a loaded track-info result to
 * showTrackInfo for that item and records the URI on the Audio209381 instance for two specific
 * error codes.
 */
package com.welvilor.orgdangdut2018;

final class Audio209381$16 implements RemoteTrackInfoTask.TrackLoadListener {

    Audio209381$16(Audio209381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String uri, int errorCode) {
        // Only codes -3 and -1 keep the URI in lastCheckedUri. Every other code is
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            audio.lastCheckedUri = uri;
            break;
        default:
            break;
        }
    }

    final Audio209381 audio;
    final AudioItem item;
}
