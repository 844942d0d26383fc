/*
 * Runnable that closes the track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.welvilor.orgdangdut2018;

import android.widget.Toast;

final class Audio209381$19 implements Runnable {

    Audio209381$19(Audio209381 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio209381.DIALOG_PROGRESS_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio209381 audio;
}
