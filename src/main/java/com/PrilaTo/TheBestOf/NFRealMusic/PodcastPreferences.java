/*
 * Reads the chosen PlayerType from the preferences file named after the package plus
 * "_preferences", under the key player_type.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.content.Context;

/**
 * The player preferences, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // A missing key gives STREAM by default, and a stored name that matches no constant also
        // falls back to STREAM instead of throwing.
        try {
            return PlayerType.valueOf(name);
        } catch (final IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
