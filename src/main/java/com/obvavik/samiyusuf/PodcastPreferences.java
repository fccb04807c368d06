/*
 * Gives every screen the same player type and ignores the context it is passed.
 */
package com.obvavik.samiyusuf;

import android.content.Context;

/**
 * The player settings of the screens; the app offers no choice, so the player type is always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
