package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.x's TextOutput: receives the subtitle cues to show.
 */
public interface TextOutput {

    void onCues(List<Cue> cues);
}
