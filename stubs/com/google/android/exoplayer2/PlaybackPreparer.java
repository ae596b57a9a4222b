package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.x's PlaybackPreparer.
 */
public interface PlaybackPreparer {

    void preparePlayback();
}
