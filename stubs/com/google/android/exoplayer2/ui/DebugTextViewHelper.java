package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer 2.x's DebugTextViewHelper: only the type, which the code declares and
 * never starts.
 */
public class DebugTextViewHelper {
}
