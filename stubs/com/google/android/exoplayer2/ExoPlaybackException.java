package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.x's ExoPlaybackException: a player error whose cause says why.
 */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
