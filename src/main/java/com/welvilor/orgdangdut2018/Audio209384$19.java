package com.welvilor.orgdangdut2018;

import android.widget.Toast;

/**
 * Failure path: closes wait dialog 3 and shows a long toast. The track-info dialog stays closed.
 */
final class Audio209384$19 implements Runnable {

	final Audio209384 audio;

	Audio209384$19(final Audio209384 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Dismiss wait dialog:
		audio.removeDialog(3);
		// Unable to get track information:
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
