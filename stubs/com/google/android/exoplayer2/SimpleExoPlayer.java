package com.google.android.exoplayer2;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.x's SimpleExoPlayer (ExoPlayer is served by no registry here). It
 * decodes nothing: prepare reads the media's tracks and duration with the platform's
 * MediaExtractor, then the player moves through BUFFERING, READY and ENDED on the main looper, with
 * a position that follows the clock while it plays.
 */
public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int[] rendererTypes;
    private final DefaultTrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<VideoListener> videoListeners = new ArrayList<>();
    /**
     * Outputs added here are kept but never given cues, unlike ExoPlayer, which sends each
     * subtitle track's cues to them.
     */
    private final List<TextOutput> textOutputs = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    private final Runnable end = () -> setState(STATE_ENDED);

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long positionTakenAt;
    private long duration = C.TIME_UNSET;
    private Format videoFormat;
    private Surface surface;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        this.rendererTypes = renderersFactory.getRendererTypes();
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    /**
     * resetState is ignored here; in ExoPlayer it also resets the timeline, manifest, tracks and
     * track selections.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacksAndMessages(null);
        holdPosition();
        if (resetPosition) {
            position = 0;
        }
        setState(STATE_BUFFERING);
        handler.post(() -> load(mediaSource));
    }

    private void load(MediaSource mediaSource) {
        List<Format> formats = new ArrayList<>();
        duration = C.TIME_UNSET;
        try {
            read(mediaSource, formats);
        } catch (IOException e) {
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
            setState(STATE_IDLE);
            return;
        }
        trackSelector.onTracksRead(rendererTypes, formats);
        videoFormat = null;
        for (Format format : formats) {
            // The first video track's format is taken as soon as tracks are read, even with no
            // surface; ExoPlayer's getVideoFormat gives the format being rendered.
            if (videoFormat == null && MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_VIDEO) {
                videoFormat = format;
            }
        }
        if (videoFormat != null && videoFormat.width > 0 && videoFormat.height > 0) {
            for (VideoListener listener : videoListeners) {
                // Rotation and pixel ratio are always reported as 0 and 1 here, whereas ExoPlayer
                // passes the video's own values.
                listener.onVideoSizeChanged(videoFormat.width, videoFormat.height, 0, 1f);
            }
        }
        setState(STATE_READY);
    }

    private void read(MediaSource mediaSource, List<Format> formats) throws IOException {
        if (mediaSource instanceof MergingMediaSource) {
            for (MediaSource source : ((MergingMediaSource) mediaSource).sources) {
                read(source, formats);
            }
            return;
        }
        BaseMediaSource source = (BaseMediaSource) mediaSource;
        if (source.sampleFormat != null) {
            formats.add(source.sampleFormat);
            return;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(source.uri.toString());
            if (extractor.getTrackCount() == 0) {
                throw new IOException("No media tracks could be read from " + source.uri);
            }
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                formats.add(new Format(String.valueOf(formats.size()), f.getString(MediaFormat.KEY_MIME),
                        intOf(f, MediaFormat.KEY_BIT_RATE), intOf(f, MediaFormat.KEY_WIDTH),
                        intOf(f, MediaFormat.KEY_HEIGHT), f.containsKey(MediaFormat.KEY_LANGUAGE)
                                ? f.getString(MediaFormat.KEY_LANGUAGE) : null, 0));
                if (f.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = Math.max(duration, f.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
            }
        } finally {
            extractor.release();
        }
    }

    private static int intOf(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : Format.NO_VALUE;
    }

    private void setState(int newState) {
        holdPosition();
        state = newState;
        scheduleEnd();
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** The position so far becomes the base that the clock then runs on from. */
    private void holdPosition() {
        position = getCurrentPosition();
        positionTakenAt = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady && duration > 0) {
            handler.postDelayed(end, Math.max(0, duration - position));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        holdPosition();
        position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        if (state == STATE_ENDED) {
            handler.post(() -> setState(STATE_READY));
        } else {
            scheduleEnd();
        }
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - positionTakenAt;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        return duration;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public void setVideoSurface(Surface surface) {
        // The surface is only kept and nothing is drawn on it, unlike ExoPlayer, which renders the
        // video to it.
        this.surface = surface;
    }

    public void clearVideoSurface() {
        surface = null;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        analyticsListeners.clear();
        state = STATE_IDLE;
        surface = null;
    }
}
