package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/**
 * Stand-in for ExoPlayer 2.x's MimeTypes: the MIME types used here, and a track's type by its MIME
 * type.
 */
public final class MimeTypes {

    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }

    public static int getTrackType(String mimeType) {
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mimeType.startsWith("text/") || mimeType.equals("application/x-subrip")
                || mimeType.equals("application/ttml+xml")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }
}
