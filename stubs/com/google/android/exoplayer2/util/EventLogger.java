package com.google.android.exoplayer2.util;

import android.util.Log;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * Stand-in for ExoPlayer 2.x's EventLogger: it logs the player's state changes.
 */
public class EventLogger implements AnalyticsListener {

    private static final String TAG = "EventLogger";

    /**
     * Ignores the selector, which ExoPlayer's logger uses to log tracks.
     */
    public EventLogger(MappingTrackSelector trackSelector) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }
}
