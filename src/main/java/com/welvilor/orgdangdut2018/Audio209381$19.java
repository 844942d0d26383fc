package com.welvilor.orgdangdut2018;

import android.widget.Toast;

final class Audio209381$19 implements Runnable {

    Audio209381$19(Audio209381 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio209381 audio;
}
