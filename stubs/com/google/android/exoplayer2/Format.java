/*
 * Keeps seven fields; ExoPlayer's Format also carries frame rate, channel count, sample rate and
 * more.
 */
package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.x's Format: what a track's format gives of itself.
 */
public final class Format {

    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final int selectionFlags;

    Format(String id, String sampleMimeType, int bitrate, int width, int height, String language,
            int selectionFlags) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.selectionFlags = selectionFlags;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags,
            String language) {
        return new Format(id, sampleMimeType, NO_VALUE, NO_VALUE, NO_VALUE, language, selectionFlags);
    }
}
