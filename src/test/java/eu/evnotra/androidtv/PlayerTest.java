/*
 * Drives the player actions through host.call as the page does, on media whose tracks are first
 * declared with Host.media, and checks both the answers and the scripts the page receives. Time
 * moves only through host.waitFor, so positions are compared with the milliseconds waited, give or
 * take a small margin. In these tests getState answers -1 with no player, 0 after stop or the end,
 * 2 while playing and 3 while paused. call strips the result's leading number, so answers compare
 * as plain strings; sent counts the scripts that contain a text.
 */
package eu.evnotra.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 1 to 9 and 13: the player actions, called as the page calls them, on media declared to the
 * platform's MediaExtractor.
 */
public class PlayerTest extends AppTest {

    private static final String MOVIE = "http://127.0.0.1/movie.mp4";
    /**
     * The open arguments: URL, MIME type and an empty DRM description.
     */
    private static final String OPEN = "[\"" + MOVIE + "\",\"video/mp4\",\"\"]";

    private void open() throws Exception {
        // One 640x480 video track of 10 s at 2,000,000 bit/s, two audio tracks, en and de, and one
        // text track, fr: the counts and values that later tests expect.
        Host.media(MOVIE, "video/avc;width=640;height=480;bitrate=2000000;durationUs=10000000",
                "audio/mp4a-latm;language=en", "audio/mp4a-latm;language=de", "text/vtt;language=fr");
        call("open", OPEN);
    }

    /** The page calls open and goes on at once, while the player still buffers. */
    private void openBuffering() throws Exception {
        Host.media(MOVIE, "video/avc;width=640;height=480;durationUs=10000000");
        // Going through plugin.execute with its own CallbackContext, not host.call, leaves the
        // result unread.
        host.plugin.execute("open", new JSONArray(OPEN), new CallbackContext("open", host.plugin.webView));
    }

    private long position() throws Exception {
        // The answer is the position in milliseconds as decimal text.
        return Long.parseLong(call("getCurrentTime", "[]"));
    }

    /** The position, give or take the frames that pass while the page calls. */
    private void assertPosition(long expected) throws Exception {
        long position = position();
        // Accepts from expected up to 99 ms past it; the message shows both values.
        assertTrue(expected + " ~ " + position, position >= expected && position < expected + 100);
    }

    @Test
    public void openPlaysFromTheStartAndTellsThePage() throws Exception {
        open();
        assertEquals(1, sent("ExoPlayerContentReady"));
        // The detail is the declared width and height.
        assertEquals(1, sent("\"ExoPlayerResolutionChanged\", {detail: \"640x480\"}"));
        assertEquals(1, sent("ExoPlayerAudioTrackInformationUpdated"));
        assertEquals(1, sent("ExoPlayerTextTrackInformationUpdated"));
        assertEquals("2", call("getState", "[]"));
        host.waitFor(3000);
        // After 3000 ms of playing from 0, the position must be 3000 to 3099.
        assertPosition(3000);
    }

    @Test
    public void openWithDrmPlaysAndAnUnknownTypeBuildsNoPlayer() throws Exception {
        Host.media(MOVIE, "video/avc;width=640;height=480;durationUs=10000000");
        // The DRM description is a script-style object with type, licenseUri and customData;
        // playready still plays, state 2.
        call("open", "[\"" + MOVIE + "\",\"video/mp4\",\"{type:'playready',licenseUri:'http://127.0.0.1/l',customData:'c'}\"]");
        assertEquals("2", call("getState", "[]"));
        call("open", "[\"" + MOVIE + "\",\"video/mp4\",\"{type:'foo',licenseUri:'',customData:''}\"]");
        // An unknown DRM type sends an error naming it and leaves no player, state -1; only the
        // first open reaches ContentReady.
        assertEquals("-1", call("getState", "[]"));
        assertEquals(1, sent("ExoPlayerContentReady"));
        assertEquals(1, sent("\"ExoPlayerError\", {detail: \"Unsupported DRM type: foo\"}"));
    }

    @Test
    public void autoplayStartsAnOpenButNotAResume() throws Exception {
        call("setAutoPlay", "[0]");
        open();
        // With autoplay off, open leaves the media paused, state 3.
        assertEquals("3", call("getState", "[]"));
        call("setAutoPlay", "[1]");
        call("resume", OPEN);
        // resume with autoplay on still leaves the player paused; only open starts it, state 2
        // below.
        assertEquals("3", call("getState", "[]"));
        call("open", OPEN);
        assertEquals("2", call("getState", "[]"));
        Host.media("http://127.0.0.1/other.mp4", "video/avc;width=640;height=480;durationUs=30000000");
        call("resume", "[\"http://127.0.0.1/other.mp4\",\"video/mp4\",\"\"]");
        // resume with another URL loads that media: 30,000,000 us declared gives 30000 ms.
        assertEquals("30000", call("getDuration", "[]"));
    }

    @Test
    public void playPauseToggleStopAndClose() throws Exception {
        open();
        call("pause", "[]");
        assertEquals("3", call("getState", "[]"));
        assertEquals("0", call("isPlaying", "[]"));
        // play takes a position to start from, here 4000 ms.
        call("play", "[4000]");
        assertPosition(4000);
        assertEquals("1", call("isPlaying", "[]"));
        call("togglePause", "[]");
        assertEquals("3", call("getState", "[]"));
        call("stop", "[]");
        // stop sends ContentComplete with the duration in milliseconds, 10000, then the position
        // is 0 and the state 0.
        assertEquals(1, sent("\"ExoPlayerContentComplete\", {detail: \"10000\"}"));
        assertEquals("0", call("getState", "[]"));
        assertEquals(0, position());
        call("close", "[]");
        assertEquals("-1", call("getState", "[]"));
    }

    @Test
    public void playAtAndStopWhileTheOpenedMediaBuffers() throws Exception {
        openBuffering();
        // Playing at a position still works while the media buffers.
        call("play", "[4000]");
        assertPosition(4000);
        host.waitFor(1000);
        // A second wait of 1000 ms would put the player near 5000; play at 4000 brings it back.
        call("play", "[4000]");
        assertPosition(4000);
        openBuffering();
        // A stop while buffering leaves the player not playing.
        call("stop", "[]");
        assertEquals("0", call("isPlaying", "[]"));
    }

    @Test
    public void theEndStopsOrWithLoopPlaysAgain() throws Exception {
        open();
        call("setLoop", "[1]");
        // With loop on, 10500 ms from 0 passes the 10000 ms end once: one ContentComplete, still
        // playing, and about 500 ms into the media again.
        host.waitFor(10500);
        assertEquals(1, sent("ExoPlayerContentComplete"));
        assertEquals("2", call("getState", "[]"));
        assertTrue(position() < 1000);
        call("setLoop", "[0]");
        // Loop off, another 10000 ms from about 500 ms passes the end, which now stops: a second
        // ContentComplete and state 0.
        host.waitFor(10000);
        assertEquals(2, sent("ExoPlayerContentComplete"));
        assertEquals("0", call("getState", "[]"));
    }

    @Test
    public void seekAndSkipStayWithinTheMedia() throws Exception {
        // Autoplay off keeps the position still between calls, so positions are compared exactly.
        call("setAutoPlay", "[0]");
        open();
        call("seekTo", "[6000]");
        assertEquals(6000, position());
        call("seekTo", "[10000]");
        // Traced from 6000: seekTo 10000 and skipForward 5000, to 11000, both leave it at 6000.
        call("skipForward", "[5000]");
        assertEquals(6000, position());
        call("skipForward", "[null]");
        // skipForward with null also left it at 6000, as skipBackward 2000 now gives 4000.
        call("skipBackward", "[2000]");
        assertEquals(4000, position());
        call("skipBackward", "[null]");
        // skipBackward with null from 4000 gives 0, the start; a later seek to 6000 still works.
        assertEquals(0, position());
        call("seekTo", "[6000]");
        assertEquals(6000, position());
    }

    @Test
    public void queriesAnswerWhatTheMediaIs() throws Exception {
        assertEquals("-1", call("getState", "[]"));
        open();
        // Each answer comes from the declared track: 10,000,000 us gives 10000 ms, the MIME type
        // is the one passed to open, and 640x480 is neither UHD nor HDR.
        assertEquals("10000", call("getDuration", "[]"));
        assertEquals("video/mp4", call("getMime", "[]"));
        assertEquals("640x480", call("getVideoSize", "[]"));
        assertEquals("1", call("isPlaying", "[]"));
        assertEquals("2000000", call("getCurrentBitrate", "[]"));
        assertEquals("0", call("isUHD", "[]"));
        assertEquals("0", call("isHDR", "[]"));
    }

    @Test
    public void rectangleAndAspectRatioLayTheVideoOut() throws Exception {
        open();
        View frame = host.controller.get().findViewById(R.id.video_frame);
        FrameLayout.LayoutParams surface = (FrameLayout.LayoutParams) host.controller.get().findViewById(R.id.surface_view).getLayoutParams();
        // Without a rectangle, the whole 960x540 screen; a 4:3 video fits inside it.
        assertEquals(540, frame.getLayoutParams().height);
        // A 4:3 video at the full height of 540 is 540 * 4 / 3 = 720 wide.
        assertEquals(720, surface.width);
        call("setAspectRatio", "[\"full\"]");
        // full fills the width, so the height follows the 4:3 ratio: 960 * 3 / 4 = 720.
        call("setRectangle", "[-1,1,1,-1]");
        assertEquals(720, surface.height);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, surface.width);
        // The numbers below fit left, top, right and bottom from -1 to 1, with y upward: left 0
        // gives (0 + 1) / 2 * 960 = 480, top 1 gives 0, and a span of 1 gives 480 wide and 270
        // high, the upper right quarter.
        call("setRectangle", "[0,1,1,0]");
        FrameLayout.LayoutParams quarter = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(480, quarter.leftMargin);
        assertEquals(0, quarter.topMargin);
        assertEquals(480, quarter.width);
        assertEquals(270, quarter.height);
    }

    @Test
    public void subtitleTracksActiveAndColour() throws Exception {
        // With no media open, the answer is an empty object.
        assertEquals("{}", call("getSubtitleTrack", "[]"));
        open();
        assertEquals("fr", new JSONArray(call("allSubtitleTracks", "[]")).getJSONObject(0).getString("language"));
        // A text track is listed after open but none is shown until one is set.
        assertEquals("{}", call("getSubtitleTrack", "[]"));
        // The arguments are the language and the index of the track.
        call("setSubtitleTrack", "[\"fr\",0]");
        assertEquals("fr", new JSONObject(call("getSubtitleTrack", "[]")).getString("language"));
        call("setSubtitleActive", "[false]");
        assertEquals("0", call("getSubtitleActive", "[]"));
        call("setSubtitleActive", "[true]");
        assertEquals("1", call("getSubtitleActive", "[]"));
        call("setSubtitleColor", "[\"#ffff00\"]");
        assertEquals("#ffff00", call("getSubtitleColor", "[]"));
    }

    @Test
    public void externalSubtitlesBecomeATrackWhereThePlayerStands() throws Exception {
        open();
        host.waitFor(2000);
        // Added after 2 s of playing, the external subtitles become a second track whose id is
        // their URL, while the player keeps its position and goes on playing.
        call("setExternalSubtitles", "[\"http://127.0.0.1/movie.vtt\"]");
        JSONArray tracks = new JSONArray(call("allSubtitleTracks", "[]"));
        assertEquals(2, tracks.length());
        assertEquals("http://127.0.0.1/movie.vtt", tracks.getJSONObject(1).getString("id"));
        assertTrue(position() >= 2000);
        assertEquals("2", call("getState", "[]"));
    }

    @Test
    public void audioTracks() throws Exception {
        assertEquals("[]", call("allAudioTracks", "[]"));
        open();
        // Two audio tracks as declared; the first, en, is the one selected after open.
        assertEquals(2, new JSONArray(call("allAudioTracks", "[]")).length());
        assertEquals("en", new JSONObject(call("getAudioTrack", "[]")).getString("language"));
        call("setAudioTrack", "[\"de\",1]");
        assertEquals("de", new JSONObject(call("getAudioTrack", "[]")).getString("language"));
    }

    @Test
    public void anUnreadableSourceIsAnError() throws Exception {
        call("open", "[\"http://127.0.0.1/missing.mp4\",\"video/mp4\",\"\"]");
        // missing.mp4 was never declared with Host.media; the error names the URL with its slashes
        // escaped as in JSON.
        assertEquals(1, sent("\"ExoPlayerError\", {detail: \"No media tracks could be read from http:\\/\\/127.0.0.1\\/missing.mp4\"}"));
        assertEquals(0, sent("ExoPlayerContentReady"));
    }

    @Test
    public void leavingTheAppAndComingBackKeepsThePlayState() throws Exception {
        open();
        // Leaving sends AvailabilityPause and coming back AvailabilityResume, with the player
        // playing again.
        host.pause();
        assertEquals(1, sent("ExoPlayerAvailabilityPause"));
        host.resume();
        assertEquals(1, sent("ExoPlayerAvailabilityResume"));
        assertEquals("2", call("getState", "[]"));
        call("pause", "[]");
        host.pause();
        host.resume();
        // A player paused before leaving is still paused after coming back.
        assertEquals("3", call("getState", "[]"));
        call("close", "[]");
        host.pause();
        host.resume();
        // Over three leave-and-return cycles, two resume scripts reach the page.
        assertEquals(2, sent("ExoPlayerAvailabilityResume"));
    }

    @Test
    public void aColourThatIsNoColourIsNotKept() throws Exception {
        open();
        call("setSubtitleColor", "[\"nocolour\"]");
        // A colour that cannot be read keeps white, and the resume that follows still reaches the
        // page.
        assertEquals("#ffffff", call("getSubtitleColor", "[]"));
        host.pause();
        host.resume();
        assertEquals(1, sent("ExoPlayerAvailabilityResume"));
    }

    @Test
    public void anUnknownActionAnswersFalse() throws Exception {
        // host.call is used directly here, so the leading number stays in the answer and is
        // checked too.
        assertEquals("7 Invalid action", host.call("fly", "[]"));
    }
}
