package com.quaradex.androidtv.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A player that AndroidTV drives; VideoFragment is the one the app hosts.
 */
public interface PlayerControl {

    /**
     * Opens url; reset true starts from a reset player (open), false keeps the state (resume).
     */
    void load(String url, String type, String drmData, Boolean reset);

    /**
     * -1 plays on from where the player stands.
     */
    void playAt(long position);

    void pause();

    void togglePlayPause();

    void stop();

    void close();

    void setAutoPlay(int auto);

    void setRepeatMode(int mode);

    void seekTo(long position);

    void fastForward(long ms);

    void rewind(long ms);

    long getCurrentPosition();

    long getDuration();

    String getMimeType();

    int getState();

    String getVideoSize();

    int isPlaying();

    int getBitrate();

    int get4kSupport();

    int getHdrSupport();

    void layoutVideo(double left, double top, double right, double bottom);

    void setScaleMode(String mode);

    JSONArray getTextTracks();

    JSONObject getSubtitleTrack();

    void selectTextTrack(String language, int index);

    void setSubtitleActive(boolean active);

    boolean isSubtitleActive();

    void setSubtitleColorHex(String colorHex);

    String getSubtitleColor();

    void setExternalSubtitles(String url);

    JSONArray getAudioTracks();

    JSONObject getAudioTrack();

    void selectAudioTrack(String language, int index);

    void onStatusMessage(String message);
}
