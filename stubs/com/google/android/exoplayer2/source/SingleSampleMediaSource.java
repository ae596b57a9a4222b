package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.x's SingleSampleMediaSource: a side-loaded file of one sample (such as
 * a subtitle file) whose URI and Format it carries to the player.
 */
public final class SingleSampleMediaSource extends BaseMediaSource {

    private SingleSampleMediaSource(Uri uri, Format format) {
        super(uri, format);
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format);
        }
    }
}
