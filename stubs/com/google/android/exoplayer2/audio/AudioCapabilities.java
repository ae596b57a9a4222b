package com.google.android.exoplayer2.audio;

import android.content.Intent;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * Stand-in for ExoPlayer 2.x's AudioCapabilities: the encodings that an HDMI sink announces.
 */
public final class AudioCapabilities {

    private final int[] encodings;

    private AudioCapabilities(int[] encodings) {
        this.encodings = encodings;
    }

    static AudioCapabilities of(Intent hdmiAudioPlug) {
        if (hdmiAudioPlug == null || hdmiAudioPlug.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            // Gives no encodings here; ExoPlayer gives its default capabilities, 16-bit PCM with
            // eight channels.
            return new AudioCapabilities(new int[0]);
        }
        int[] encodings = hdmiAudioPlug.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings == null ? new int[0] : encodings);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioCapabilities && Arrays.equals(encodings, ((AudioCapabilities) other).encodings);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encodings);
    }
}
