package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.x's DataSource: only its factory type, which the media sources take.
 */
public interface DataSource {

    interface Factory {
    }
}
