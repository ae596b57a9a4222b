/*
 * Registers for HDMI audio plug broadcasts, returns capabilities from the sticky intent, and tells
 * the listener only when a later broadcast changes them.
 */
package com.google.android.exoplayer2.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Stand-in for ExoPlayer 2.x's AudioCapabilitiesReceiver: while registered, it tells its listener
 * when an HDMI audio plug broadcast changes the audio capabilities.
 */
public final class AudioCapabilitiesReceiver {

    public interface Listener {

        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private BroadcastReceiver receiver;
    private AudioCapabilities capabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public AudioCapabilities register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCapabilities now = AudioCapabilities.of(intent);
                if (!now.equals(capabilities)) {
                    capabilities = now;
                    listener.onAudioCapabilitiesChanged(now);
                }
            }
        };
        capabilities = AudioCapabilities.of(context.registerReceiver(receiver,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
        return capabilities;
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
