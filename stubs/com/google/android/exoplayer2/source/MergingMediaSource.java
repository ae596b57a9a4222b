package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.x's MergingMediaSource: sources that play together, their tracks
 * side by side.
 */
public final class MergingMediaSource implements MediaSource {

    public final MediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }
}
