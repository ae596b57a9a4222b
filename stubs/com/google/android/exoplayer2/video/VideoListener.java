package com.google.android.exoplayer2.video;

/**
 * Stand-in for ExoPlayer 2.x's VideoListener: told of the video's size.
 */
public interface VideoListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
}
