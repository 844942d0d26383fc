/*
 * Holds one lookup that ignores its context and always answers PlayerType.STREAM.
 */
package com.welvilor.orgdangdut2018;

import android.content.Context;

/**
 * Podcast settings the audio screens read in onStart.
 */
public final class PodcastPreferences {

    /**
     * The player type to use; STREAM, the only type there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
