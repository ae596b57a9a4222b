/*
 * Creates the HTTP data source factory and picks the media source for a URI.
 * createDataSourceFactory passes the bandwidth meter to DefaultHttpDataSourceFactory so that the
 * transfers it makes are measured. That factory, or any other DataSource.Factory, is then handed
 * to createMediaSource, which wraps it in a DASH, SmoothStreaming, HLS or progressive source.
 */
package media.player.helper.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Builds the player's data sources, and its media source by the type of the media's URI.
 */
public final class MediaFactories {

    private MediaFactories() {
    }

    public static HttpDataSource.Factory createDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    public static MediaSource createMediaSource(Uri uri, DataSource.Factory dataSourceFactory, String userAgent) {
        // inferContentType judges by the URI's path, for example an .mpd, .ism or .m3u8 ending;
        // any URI it does not recognise falls to the default branch.
        switch (Util.inferContentType(uri)) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                // The extractor source plays a single progressive file, such as an MP4, rather
                // than an adaptive manifest.
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
    }
}
