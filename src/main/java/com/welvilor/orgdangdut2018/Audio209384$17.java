/*
 * Handles the result of a track-info lookup for one item. It dismisses the wait dialog and clears
 * the activity's pending-task fields, fills the track-info fields from the item and the result,
 * and shows dialog 2.
 */
package com.welvilor.orgdangdut2018;

final class Audio209384$17 implements TrackInfoListener {

	final Audio209384 audio;
	final AudioItem item;

	Audio209384$17(final Audio209384 activity,
			final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(
		final LoadResult result) {

		// Dismiss wait dialog:
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;

		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so values from a previous lookup are
		// not shown.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Resets the stored scroll position before the dialog opens.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
