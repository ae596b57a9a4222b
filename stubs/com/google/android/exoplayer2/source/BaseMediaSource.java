package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer 2.x's BaseMediaSource: it carries the media's URI to the player, and the
 * Format of a single sample where it is one.
 */
public abstract class BaseMediaSource implements MediaSource {

    public final Uri uri;
    public final Format sampleFormat;

    protected BaseMediaSource(Uri uri, Format sampleFormat) {
        this.uri = uri;
        this.sampleFormat = sampleFormat;
    }
}
