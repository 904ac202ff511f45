package com.MivaZo.SmoothJazz;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    // The stored player type; STREAM when none or an unknown one is stored.
    static PlayerType getPlayerType(Context context) {
        final String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(stored)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
