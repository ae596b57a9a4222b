package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2.x's HttpMediaDrmCallback: it keeps the licence URL and the key request
 * properties. No licence request is made: the licence server is not rebuilt here.
 */
public final class HttpMediaDrmCallback {

    private final String defaultLicenseUrl;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String defaultLicenseUrl, boolean forceDefaultLicenseUrl,
            HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
    }

    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }
}
