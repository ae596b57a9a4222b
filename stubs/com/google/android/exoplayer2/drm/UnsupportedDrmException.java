package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2.x's UnsupportedDrmException.
 */
public final class UnsupportedDrmException extends Exception {
}
