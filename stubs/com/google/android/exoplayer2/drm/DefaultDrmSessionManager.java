package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.x's DefaultDrmSessionManager: it keeps what it is given and opens no
 * session, since the device's DRM is not rebuilt here.
 */
public class DefaultDrmSessionManager<T> {

    private final UUID uuid;
    private final FrameworkMediaDrm mediaDrm;
    private final HttpMediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;

    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }
}
