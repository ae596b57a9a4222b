package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.x's DefaultHttpDataSourceFactory: the stand-in player reads media
 * through the platform's MediaExtractor, so this factory only keeps its user agent.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
        this.userAgent = userAgent;
    }
}
