package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.x's DefaultRenderersFactory: it decodes nothing, and only gives the
 * player its renderers' track types, in the order that the real factory builds them.
 */
public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }

    int[] getRendererTypes() {
        return new int[] { C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT };
    }
}
