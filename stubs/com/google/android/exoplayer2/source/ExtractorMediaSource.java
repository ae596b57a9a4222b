package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.x's progressive (single file) media source: it carries the media's
 * URI to the player.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    private ExtractorMediaSource(Uri uri) {
        super(uri, null);
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
