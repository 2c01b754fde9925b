/*
 * Reads the chosen player type from the app's default shared preferences, giving STREAM when
 * nothing has been stored yet.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev614087.app1005583.PodcastPreferences.PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored string that is not the exact name of a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
