package com.google.android.exoplayer2.text;

/**
 * Stand-in for ExoPlayer 2.x's Cue: one piece of subtitle text.
 */
public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
