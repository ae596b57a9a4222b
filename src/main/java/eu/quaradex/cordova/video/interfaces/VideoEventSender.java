/*
 * Contract the native video player implements so AndroidTV can drive it: playback commands,
 * seeking, layout, and subtitle and audio track selection, plus getters whose results AndroidTV
 * passes straight back to JavaScript.
 */
package eu.quaradex.cordova.video.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sender of native events
 */
public interface VideoEventSender {

    /**
     * AndroidTV passes -1 when the JavaScript argument is null.
     */
    void play(long playhead);

    void close();

    void togglePause();

    void pause();

    void open(final String path, final String mime, final String drm);

    /**
     * AndroidTV calls this with true for "open" and false for "resume".
     */
    void open(final String path, final String mime, final String drm, Boolean autoPlay);

    void seekTo(long millis);

    /**
     * AndroidTV passes 5000 when the JavaScript argument is null; skipBackward gets the same
     * default.
     */
    void skipForward(long millis);

    void skipBackward(long millis);

    long getCurrentTime();

    long getDuration();

    String getMime();

    int getState();

    String getVideoSize();

    int isPlaying();

    int isHDR();

    int isUHD();

    void stop();

    void setAutoPlay(int state);

    void setPlayerRectangle(final double x, final double y, final double width, final double height);

    void setLoop(int loop);

    void setAspectRatio(final String aspectRatio);

    JSONArray allSubtitleTracks();

    void setExternalSubtitles(String subtitlesUrl);

    JSONObject getSubtitleTrack();

    void setSubtitleTrack(final String language, final int accessibility);

    /**
     * AndroidTV passes true only when the JavaScript argument is exactly 1.
     */
    void setSubtitleActive(boolean active);

    boolean getSubtitleActive();

    JSONArray allAudioTracks();

    void setAudioTrack(final String language, final int accessibility);

    JSONObject getAudioTrack();

    int getCurrentBitrate();

    void setSubtitleColor(String newColor);

    String getSubtitleColor();
}
