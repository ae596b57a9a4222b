package com.google.android.exoplayer2.analytics;

/**
 * Stand-in for ExoPlayer 2.x's AnalyticsListener: told of the player's state changes.
 */
public interface AnalyticsListener {

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
}
