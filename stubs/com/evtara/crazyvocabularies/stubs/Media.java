package com.evtara.crazyvocabularies.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for media decoding, which Robolectric lacks: every source MediaPlayer is given plays as
 * one second of sound, so playback runs to its completion as the clock moves on.
 */
public final class Media {
    public static final int DURATION_MS = 1000;

    private Media() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }
}
