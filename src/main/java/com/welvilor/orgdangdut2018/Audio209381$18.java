/*
 * Runnable that clears the pending track-info request on its Audio209381 and opens the track-info
 * dialog for a single item.
 */
package com.welvilor.orgdangdut2018;

final class Audio209381$18 implements Runnable {

    Audio209381$18(Audio209381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description.
        audio.removeDialog(Audio209381.DIALOG_PROGRESS_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and the shoutcast field are blanked so that values from an earlier
        // item cannot appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio209381.DIALOG_TRACK_INFO);
    }

    final Audio209381 audio;
    final AudioItem item;
}
