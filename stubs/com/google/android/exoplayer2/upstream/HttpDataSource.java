package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.x's HttpDataSource: only its factory type.
 */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
    }
}
