/*
 * Falls back when no track info is available. It does the same as the null-result path in
 * Audio209384$17: it dismisses the wait dialog, clears the task fields, keeps only the item's
 * title and description, and shows dialog 2.
 */
package com.welvilor.orgdangdut2018;

final class Audio209384$18 implements Runnable {

	final Audio209384 audio;
	final AudioItem item;

	Audio209384$18(final Audio209384 activity,
			final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dismiss wait dialog:
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
