package com.welvilor.orgdangdut2018;

final class Audio209381$17 implements TrackInfoListener {

    Audio209381$17(Audio209381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(LoadResult trackInfo) {
        // The progress dialog is removed before the fields are reset and the info dialog is shown.
        audio.removeDialog(Audio209381.DIALOG_PROGRESS_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. The title and description always come
        // from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio209381.DIALOG_TRACK_INFO);
    }

    final Audio209381 audio;
    final AudioItem item;
}
