package com.welvilor.orgdangdut2018;

final class Audio209384$16 implements RemoteTrackInfoTask.TrackLoadListener {

	final Audio209384 audio;
	final AudioItem item;

	Audio209384$16(final Audio209384 activity,
			final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(LoadResult trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(
		final String filepathOrUrl,
		final int errorCode) {
		// Error codes -1 and -3 both record the path or URL in lastBadHtml. All other codes are
		// ignored.
		switch (errorCode) {
			case -1:
				audio.lastBadHtml = filepathOrUrl;
				break;
			case -3:
				audio.lastBadHtml = filepathOrUrl;
				break;
			default:
		}
	}
}
