package com.welvilor.orgdangdut2018;

final class Audio209384$18 implements Runnable {

	final Audio209384 audio;
	final AudioItem item;

	Audio209384$18(final Audio209384 mainactivity,
			final AudioItem playListItem) {
		audio = mainactivity;
		item = playListItem;
	}

	@Override
	public final void run() {
		// Dismiss wait dialog:
		audio.removeDialog(3);
		audio.releaseWakeLock();
		// Called here before the fields below are assigned.
		audio.prepareTrackInfoDialog();

		// Shows only the item's title and description; every looked-up field is cleared to an
		// empty string.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
