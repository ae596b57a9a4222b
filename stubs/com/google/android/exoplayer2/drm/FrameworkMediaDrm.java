package com.google.android.exoplayer2.drm;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.x's FrameworkMediaDrm. The device's DRM is not rebuilt here: it keeps
 * the scheme it is given and opens no platform MediaDrm.
 */
public final class FrameworkMediaDrm {

    private final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm(uuid);
    }

    public void release() {
    }
}
