package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter: nothing is downloaded here, so it measures
 * nothing.
 */
public final class DefaultBandwidthMeter {
}
