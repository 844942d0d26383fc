package com.welvilor.orgdangdut2018;

final class Audio209384$16 implements RemoteTrackInfoTask.TrackLoadListener {

	final Audio209384 audio;
	final AudioItem item;

	Audio209384$16(final Audio209384 mainactivity,
			final AudioItem playlistitem) {
		audio = mainactivity;
		item = playlistitem;
	}

	@Override
	public final void onLoadResult(LoadResult trackInfo) {
		audio.processTrackInfoResult(item, trackInfo);
	}

	@Override
	public final void onLoadError(
		final String filepathOrUrl,
		final int errorCode) {
		// Error codes -1 and -3 both record the path or URL in lastBad7Html. All other codes are
		// ignored.
		switch (errorCode) {
			case -1:
				audio.lastBad7Html = filepathOrUrl;
				break;
			case -3:
				audio.lastBad7Html = filepathOrUrl;
				break;
			default:
		}
	}
}
