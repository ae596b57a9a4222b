package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2.x's FrameworkMediaCrypto: only the type that DRM session managers name.
 */
public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
