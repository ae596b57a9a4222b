/*
 * Plays one video at a time with ExoPlayer inside an Android fragment and reports what happens to
 * a static list of VideoEventListener objects, as an event type string plus a message. The
 * fragment's views must exist before open is called. open stores the URL, MIME type and a JSON DRM
 * description, then builds and prepares a SimpleExoPlayer, adding a DRM session manager when a
 * scheme is given; the play, pause, seek, track and layout methods then act on that player.
 * ExoPlayer calls back into onStateChanged, onVideoSizeChanged and onCues, which send events,
 * collect tracks on the first ready state and fit the surface to the video. The flags
 * mPlaybackStopped, mShouldResumePlayback and readyAfterPrepare are shared by the API methods and
 * the lifecycle callbacks: onPause saves and clears the play state, and onResume restores it.
 */
package eu.quaradex.cordova.video;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import eu.evnotra.androidtv.R;
import eu.quaradex.cordova.video.interfaces.VideoEventListener;
import eu.quaradex.cordova.video.interfaces.VideoEventSender;
import eu.quaradex.cordova.video.plugin.AndroidTV;
import eu.quaradex.exoplayer.TWCTrackSelector;
import com.quaradex.androidtv.DisplayUtils;
import media.player.helper.source.MediaFactories;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own video listener, text output, surface callback and audio capabilities
 * listener, so every ExoPlayer and surface callback lands directly on this instance's fields.
 */
public class VideoFragment extends Fragment implements VideoListener, VideoEventSender, PlaybackPreparer, SurfaceHolder.Callback, AudioCapabilitiesReceiver.Listener, TextOutput {
    public static final String TAG = "VideoFragment";
    static public final String TAG_LIFECYCLE = TAG + "_LIFECYCLE";
    static public final String TAG_VIDEO_PLAYER = TAG + "_VIDEO";


    /**
     * Static, so all fragments share one bandwidth estimate. It feeds both the media data source
     * factory and each new track selector.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Installed as the process-wide CookieHandler in onCreate. ACCEPT_ORIGINAL_SERVER keeps only
     * cookies whose domain matches the server that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    protected String userAgent;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private FrameworkMediaDrm mediaDrm;
    private DataSource.Factory mediaDataSourceFactory;
    private TWCTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DebugTextViewHelper debugViewHelper;
    /**
     * Cleared by every initializePlayer call, so onStateChanged sends the ready event and collects
     * tracks once per prepare, not on every later READY after buffering.
     */
    private Boolean readyAfterPrepare = false;


    private SurfaceView surfaceView;
    private TextView debugTextView;
    private View shutterView;
    private FrameLayout mBackground;
    private SubtitleView mSubtitleLayout;

    private String mMimeType;
    private Uri mContentUri;
    /**
     * Starts true; open and play clear it, while stop, close and a non-looping end set it. While
     * it is true, exoPlayerStateToApiState reports 0 and onResume does not restart playback.
     */
    private Boolean mPlaybackStopped = true;
    private Boolean mAutoPlay = true;
    /**
     * Holds the playWhenReady value saved by onPause. resetVideoPlayer sets it from mAutoPlay, so
     * after a reset it decides whether a newly opened video starts on its own.
     */
    private Boolean mShouldResumePlayback = false;
    private Boolean mLoopState = false;

    /**
     * A value of 0 means no video size is known yet, and setPlayerRectangle then leaves the
     * surface filling its frame.
     */
    private float mOriginalWidthToHeightAspectRatio = 0f;
    /**
     * The last normalised rectangle passed to setPlayerRectangle. onStateChanged applies it again
     * on READY, so the surface is refitted once the video size is known.
     */
    private double[] mLastRectangleSize = {-1, -1, 1, 1};

    /**
     * Starts at 0, but resetVideoPlayer sets both sizes to -1, so getVideoSize returns "-1x-1"
     * after a reset until the player reports a size.
     */
    private int mOriginalVideoHeight = 0;
    private int mOriginalVideoWidth = 0;
    /**
     * "original" fits the whole video inside the frame; "full" enlarges it until the frame is
     * covered.
     */
    private String mAspectRatio = "original";
    private String mDrmLicenseUri;
    private String mDrmCustomData;
    private String mDrmType;
    /**
     * Parsed again on every resume by configureSubtitleView(), and used as the caption text
     * colour.
     */
    private String mSubtitleColor = "#ffffff";

    /**
     * Builds the user agent and one data source factory. Every media source this fragment creates
     * reuses that factory.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAgent = Util.getUserAgent(getActivity(), getString(R.string.app_name));
        mediaDataSourceFactory = MediaFactories.createDataSourceFactory(userAgent, BANDWIDTH_METER);

        // Created here but registered only between onResume and onPause.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getActivity().getApplicationContext(), this);

        // The reference check means the default handler is set only when a different one is
        // installed, so re-creating a fragment leaves it in place.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.com_quaradex_androidtv_videofragment, container, false);

        mBackground = root.findViewById(R.id.video_frame);
        debugTextView = root.findViewById(R.id.debug_text_view);

        mSubtitleLayout = root.findViewById(R.id.subtitles);


        surfaceView = root.findViewById(R.id.surface_view);
        // Registering here lets surfaceCreated and surfaceDestroyed attach and detach the player's
        // output as the surface comes and goes.
        surfaceView.getHolder().addCallback(this);
        shutterView = root.findViewById(R.id.shutter);

        return root;
    }

    @Override
    public void onStart() {
        Log.d(TAG_LIFECYCLE, "onStart");
        super.onStart();
        // Paired with removeListener in onStop, so this fragment is registered with AndroidTV only
        // while it is started.
        AndroidTV.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the caption style on each resume, from mSubtitleColor and the system caption
        // settings.
        configureSubtitleView();
        // Only content not stopped by the API is resumed. An existing player gets back its saved
        // playWhenReady. With no player, a new one is built from the stored URI, but only for
        // content without DRM.
        if (!mPlaybackStopped) {
            sendEventMessage(STATE_AVAILABILITY_RESUME, "");
            if (player != null) {
                player.setPlayWhenReady(mShouldResumePlayback);
                shutterView.setVisibility(View.GONE);
            } else {
                if (mDrmType == null || mDrmType.isEmpty()) {
                    initializePlayer(mShouldResumePlayback);
                    shutterView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onResume - do nothing can not automatically resume drm content");
                }
            }
        }
        audioCapabilitiesReceiver.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves playWhenReady before clearing it, so onResume can return to playing or paused. No
        // state-change event is sent here, only the availability-pause event.
        if (player != null) {
            sendEventMessage(STATE_AVAILABILITY_PAUSE, "");
            mShouldResumePlayback = player.getPlayWhenReady();
            player.setPlayWhenReady(false);
        }
        audioCapabilitiesReceiver.unregister();
        // The shutter covers the surface while paused. onResume hides it again only when a player
        // exists or is rebuilt.
        shutterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Runs a full pause and resume cycle. Listeners get the availability pause and resume
        // events, the receiver is re-registered, and playWhenReady is saved and restored. The
        // player is kept because it is not null.
        if (player != null && !mPlaybackStopped) {
            onPause();
            onResume();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        AndroidTV.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player and any MediaDrm when the fragment goes away.
        releasePlayer();
    }


    private void setKeepScreenOn(boolean enableKeepScreenOn) {
        // Before onCreateView and after the view is destroyed, getView is null and the call does
        // nothing.
        View root = getView();
        if (root != null) {
            root.setKeepScreenOn(enableKeepScreenOn);
        }
    }

    private void hideSubtitles() {
        mSubtitleLayout.setVisibility(View.INVISIBLE);
    }


    /**
     * Releases the player, then clears the content, size and DRM fields, so the next
     * initializePlayer builds a player from scratch. A ratio of 0 turns off surface fitting until
     * a new size arrives.
     */
    private void resetVideoPlayer() {
        releasePlayer();
        mMimeType = null;
        mContentUri = null;
        mOriginalVideoHeight = -1;
        mOriginalVideoWidth = -1;
        mOriginalWidthToHeightAspectRatio = 0f;
        mDrmLicenseUri = null;
        mDrmCustomData = null;
        mDrmType = null;
        mShouldResumePlayback = mAutoPlay;
    }

    /**
     * Nulling trackSelector makes the track API answer empty. releaseMediaDrm runs even when no
     * player existed, for example after a failed DRM build.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        releaseMediaDrm();
        setKeepScreenOn(false);
    }

    /**
     * When a player already exists, its current mediaSource is prepared again; open gives it a new
     * one for a new URL. The DRM fields are only read when a new player is built.
     */
    private void initializePlayer(boolean playWhenReady) {
        // The DRM session manager and player are built only here, when no player exists. Later
        // calls reuse the existing player and its mediaSource.
        if (player == null) {
            DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // Util.getDrmUuid accepts "widevine", "playready", "clearkey" or a UUID string, and
            // returns null for anything else.
            if (mDrmType != null && !mDrmType.equals("")) {
                try {
                    UUID drmSchemeUuid = Util.getDrmUuid(mDrmType);
                    if (drmSchemeUuid != null) {
                        drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid);
                    }
                } catch (UnsupportedDrmException e) {
                }
                // An unknown scheme or UnsupportedDrmException leaves drmSessionManager null. No
                // player is built, so getState stays -1, and an error event is sent.
                if (drmSessionManager == null) {
                    sendErrorMessage("Unsupported DRM type: " + mDrmType);
                    return;
                }
            }
            // Extension renderers are off, so only the built-in decoders are used.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            trackSelector = new TWCTrackSelector(getActivity(), BANDWIDTH_METER);

            // The underlying ExoPlayer track selector is shared by the player and the EventLogger,
            // while the TWCTrackSelector wrapper serves the track API methods.
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector.getTrackSelector(), drmSessionManager);
            player.addListener(new PlayerEventListener());
            player.addVideoListener(this);
            player.addTextOutput(this);
            // playWhenReady is set before prepare, so if it is true playback starts as soon as the
            // player reaches READY.
            player.setPlayWhenReady(playWhenReady);


            player.addAnalyticsListener(new EventLogger(trackSelector.getTrackSelector()));

            // A new media source is built only for a new player. open with reset false swaps
            // mediaSource on an existing player instead.
            mediaSource = MediaFactories.createMediaSource(mContentUri, mediaDataSourceFactory, userAgent);
        }
        // Both flags reset position and state, so a re-prepare starts from the default position.
        player.prepare(mediaSource, true, true);
        // The surface is set again after each prepare. If it is later recreated, surfaceCreated
        // sets it again.
        player.setVideoSurface(surfaceView.getHolder().getSurface());
        // Placed after prepare, so the next READY counts as the first one after this prepare.
        readyAfterPrepare = false;
        setKeepScreenOn(true);
    }


    /**
     * Builds a DRM session manager for the given scheme UUID.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid) throws UnsupportedDrmException {
        HttpDataSource.Factory licenseDataSourceFactory = MediaFactories.createDataSourceFactory(userAgent, null);
        // Passing true forces every license request to mDrmLicenseUri, even if the content names
        // its own license server.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(mDrmLicenseUri, true, licenseDataSourceFactory);
        HashMap<String, String> optionalKeyRequestParameters = null;

        // Custom data is sent as the PRCustomData key-request parameter for PlayReady, or as a
        // licenseRequestToken HTTP header for Widevine. Other schemes, such as ClearKey, send
        // none.
        if (uuid.equals(C.PLAYREADY_UUID) && !TextUtils.isEmpty(mDrmCustomData)) {
            optionalKeyRequestParameters = new HashMap<>();
            optionalKeyRequestParameters.put("PRCustomData", mDrmCustomData);
        } else if (uuid.equals(C.WIDEVINE_UUID) && !TextUtils.isEmpty(mDrmCustomData)) {
            drmCallback.setKeyRequestProperty("licenseRequestToken", mDrmCustomData);
        }

        // Any earlier MediaDrm is released first, so the fragment holds at most one. newInstance
        // throws UnsupportedDrmException when the device lacks the scheme, and initializePlayer
        // catches it.
        releaseMediaDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);

        return new DefaultDrmSessionManager<>(uuid, mediaDrm, drmCallback, optionalKeyRequestParameters);
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }


    // PlaybackPreparer implementation

    @Override
    public void preparePlayback() {
        // ExoPlayer calls this to retry, for example from a control view. It prepares the current
        // media source again with the saved play state.
        initializePlayer(mShouldResumePlayback);
    }


    // API


    public long getDuration() {
        // Returns -1 without a player. With a player whose duration is not yet known, ExoPlayer
        // returns C.TIME_UNSET.
        long result = -1;
        if (player != null) {
            result = player.getDuration();
        }
        return result;
    }


    public long getCurrentTime() {
        // Returns -1 without a player, which also makes seekTo and play compare against -1.
        long result = -1;
        if (player != null) {
            result = player.getCurrentPosition();
        }
        return result;
    }


    public void play(long milliseconds) {
        // Cleared first, so a later onResume treats the content as active even when no player
        // exists yet.
        mPlaybackStopped = false;

        // play(-1) just resumes without seeking.
        if (milliseconds != -1 && getCurrentTime() != milliseconds) {
            // A prepared player seeks at once, also while it buffers, but not once it has ended.
            if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
                // Unlike seekTo, there is no duration check. For example, play(30000) at position
                // 10000 seeks to 30000 and then plays.
                player.seekTo(milliseconds);
            }
        }

        if (player != null) {
            // No state-change event is sent here; it comes through the player's
            // onPlayerStateChanged callback.
            player.setPlayWhenReady(true);
        }

        setKeepScreenOn(true);
    }


    /**
     * Flips playWhenReady, reports the new API state at once, and keeps the screen on only while
     * the player is set to play.
     */
    public void togglePause() {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
            sendStateChangeMessage("" + exoPlayerStateToApiState());
            setKeepScreenOn(player.getPlayWhenReady());
        }
    }

    /**
     * Only 1 turns autoplay on. The value takes effect at the next reset, when resetVideoPlayer
     * copies it into mShouldResumePlayback.
     */
    public void setAutoPlay(int autoPlay) {
        mAutoPlay = autoPlay == 1;
    }

    public void seekTo(long milliseconds) {
        // The target must lie before the duration. With a 60000 ms duration, seekTo(60000) is
        // ignored and seekTo(59000) seeks. Without a player, or with an unknown duration
        // (C.TIME_UNSET is negative), no seek happens.
        if (getCurrentTime() != milliseconds && getDuration() > milliseconds) {
            // A prepared player seeks at once, also while it buffers, but not once it has ended.
            if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
                player.seekTo(milliseconds);
            }
        }
    }


    public void skipForward(long milliseconds) {
        if (player != null) {
            // A target at or past the duration is ignored rather than clamped. For example, at
            // 50000 of 60000, skipping 15000 gives 65000 and nothing happens.
            long newPlayPosition = player.getCurrentPosition() + milliseconds;
            if (newPlayPosition < player.getDuration()) {
                player.seekTo(newPlayPosition);
            }
        }
    }


    public void skipBackward(long milliseconds) {
        if (player != null) {
            long newPlayPosition = player.getCurrentPosition() - milliseconds;
            // A target below zero is clamped. For example, at 5000, skipping back 10000 seeks to
            // 0.
            if (newPlayPosition < 0) {
                newPlayPosition = 0;
            }
            player.seekTo(newPlayPosition);
        }
    }


    /**
     * Reports the new API state at once, which is 3 when the player is ready.
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            sendStateChangeMessage("" + exoPlayerStateToApiState());
        }
        setKeepScreenOn(false);
    }


    public void stop() {
        // When READY, the end-of-playback path runs by hand: listeners get the complete event with
        // the duration, and with loop on the player seeks to 0. The player is then paused and
        // rewound.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            onStateChanged(false, Player.STATE_ENDED);
            player.setPlayWhenReady(false);
            player.seekTo(0);
        } else if (player != null) {
            // While it buffers, the player is only kept from starting.
            player.setPlayWhenReady(false);
        }
        // Set in every case, so getState reports 0 while a player exists.
        mPlaybackStopped = true;

        setKeepScreenOn(false);
    }


    /**
     * Forwards ExoPlayer's state changes and errors into this fragment.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            onStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Listeners receive the message of the error's cause, not the error itself.
            sendErrorMessage(e.getCause().getMessage());
        }
    }


    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // At the end, listeners get the duration. With loop on, the seek to 0 keeps playWhenReady,
        // so playback starts again; without loop, the content is marked stopped and the API state
        // becomes 0.
        if (playbackState == Player.STATE_ENDED) {
            sendEventMessage(STATE_PLAYBACK_COMPLETE, "" + player.getDuration());

            if (mLoopState) {
                player.seekTo(0);
            } else {
                mPlaybackStopped = true;
            }
        }
        // Sent on every player state change, after the end handling, so an ended, non-looping
        // video reports 0.
        sendStateChangeMessage("" + exoPlayerStateToApiState());
        if (playbackState == Player.STATE_READY) {
            // Runs once per prepare. The tracks are collected before the two track-information
            // events, so listeners that then query tracks get filled lists.
            if (!readyAfterPrepare) {
                sendEventMessage(STATE_READY, "");
                readyAfterPrepare = true;
                trackSelector.collectTracks();
                sendAudioTrackInformationUpdated("Audio track information updated.");
                sendTextTrackInformationUpdated("Text track information updated.");
            }
            if (surfaceView.getVisibility() == View.INVISIBLE) {
                surfaceView.setVisibility(View.VISIBLE);
            }
            // Refits the surface with the last rectangle, now that onVideoSizeChanged may have
            // given the aspect ratio.
            setPlayerRectangle(mLastRectangleSize[0], mLastRectangleSize[1], mLastRectangleSize[2], mLastRectangleSize[3]);

        }
    }


    /**
     * Opens with a full reset, dropping any current player.
     */
    public void open(String url, String mimeType, String drmContentId) {
        open(url, mimeType, drmContentId, true);
    }


    public void open(String url, String mimeType, String drmContentId, Boolean reset) {
        // With no DRM description, a JSON object with empty fields is used, so mDrmType becomes
        // empty and no DRM is set up. org.json accepts the unquoted keys.
        if (drmContentId == null || drmContentId.isEmpty()) {
            drmContentId = "{type:\"\",licenseUri:\"\",customData:\"\"}";
        }
        Log.d(TAG_VIDEO_PLAYER, "open: " + url + " mime: " + mimeType + "drm: " + drmContentId);
        // A reset releases everything, so a new player is built. Without a reset, an existing
        // player keeps running: a different URL swaps in a new mediaSource, and the same URL
        // prepares the current one again from the start.
        if (reset) {
            resetVideoPlayer();
        } else if (player != null && !Uri.parse(url).equals(mContentUri)) {
            mediaSource = MediaFactories.createMediaSource(Uri.parse(url), mediaDataSourceFactory, userAgent);
        }
        mContentUri = Uri.parse(url);
        mMimeType = mimeType;
        mPlaybackStopped = false;

        // Each getString throws when its key is missing. The catch then leaves that field and the
        // ones after it unchanged, which means null after a reset.
        try {
            JSONObject ob = new JSONObject(drmContentId);
            mDrmType = ob.getString("type");
            mDrmLicenseUri = ob.getString("licenseUri");
            mDrmCustomData = ob.getString("customData");

        } catch (JSONException e) {
            Log.d(TAG, "drm parsing error", e);
        }
        // The views are shown before the player is built, so the surface can be created while the
        // player prepares.
        shutterView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        mSubtitleLayout.setVisibility(View.VISIBLE);

        // Uses mShouldResumePlayback, which after a reset equals the autoplay setting.
        initializePlayer(mShouldResumePlayback);
        setKeepScreenOn(true);
    }


    /**
     * After the reset no player exists, so getState returns -1 until the next open.
     */
    public void close() {
        resetVideoPlayer();
        mPlaybackStopped = true;
        hideSubtitles();
        shutterView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns -1 without a player. Otherwise: 0 stopped or ended, 1 buffering, 2 playing, 3 ready
     * but paused, -1 idle.
     */
    public int getState() {
        if (player == null) {
            return -1;
        } else {
            return exoPlayerStateToApiState();
        }
    }

    private int exoPlayerStateToApiState() {
        int s = -1;
        // A stopped flag wins over the player's own state, so a paused, rewound player after stop
        // reports 0 instead of 3.
        if (mPlaybackStopped) {
            s = 0;
        } else {
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    Log.d(TAG_VIDEO_PLAYER, "s = 1 buffering");
                    s = 1;
                    break;
                case Player.STATE_READY:
                    Log.d(TAG_VIDEO_PLAYER, "STATE_READY");
                    Log.d(TAG_VIDEO_PLAYER, "mPlayer.getPlayWhenReady() " + player.getPlayWhenReady());
                    if (player.getPlayWhenReady()) {
                        s = 2;
                    } else {
                        s = 3;
                    }
                    break;
                case Player.STATE_ENDED:
                    s = 0;
                    break;
                default:
                    // STATE_IDLE = 1;
                    break;
            }
            Log.d(TAG_VIDEO_PLAYER, "s = " + s);
        }
        return s;
    }


    /**
     * Returns 1 only when the player is READY and set to play; buffering counts as 0.
     */
    public int isPlaying() {
        return (player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) ? 1 : 0;
    }


    public String getMime() {
        return mMimeType;
    }


    public void setPlayerRectangle(double x1, double y1, double x2, double y2) {
        if (surfaceView != null) {
            // Coordinates are normalised, -1..1 on x and 1..-1 on y; the default {-1, -1, 1, 1}
            // spans both full ranges, from the bottom-left to the top-right corner. The frame is
            // sized from the mapped corners, and the surface is fitted inside it.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // Screen size comes from the default display, so the rectangle is relative to the
            // whole screen, not to the parent view.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int screenheight = displayMetrics.heightPixels;
            int screenwidth = displayMetrics.widthPixels;

            double newX1 = DisplayUtils.CoordinateMapper.map(-1, 1, 0, screenwidth, x1);
            double newY1 = DisplayUtils.CoordinateMapper.map(1, -1, 0, screenheight, y1);
            double newX2 = DisplayUtils.CoordinateMapper.map(-1, 1, 0, screenwidth, x2);
            double newY2 = DisplayUtils.CoordinateMapper.map(1, -1, 0, screenheight, y2);
            // Casting each corner to int before subtracting keeps the frame size in line with the
            // integer margins.
            double displayWidth = (int)newX2 - (int)newX1;
            double displayHeight = (int)newY1 - (int)newY2;

            FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The top margin uses y2 because the y axis is flipped: the larger normalised y maps
            // to the smaller pixel row.
            bparams.setMargins((int)newX1, (int)newY2, 0, 0);
            bparams.width = (int)displayWidth;
            bparams.height = (int)displayHeight;
            mBackground.setLayoutParams(bparams);


            // The surface is reset to fill the frame, centred, on every call, so the fit from an
            // earlier video does not remain.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;

            double displayWidthtoHeightAspectRatio;
            // Example: a 1600x900 frame (ratio 1.78) with 4:3 video (1.33). The frame is wider, so
            // the width becomes 900 × 1.33 = 1200 and the video is centred with bars at the sides.
            if (mOriginalWidthToHeightAspectRatio != 0 && mAspectRatio.equals("original")) {
                displayWidthtoHeightAspectRatio = displayWidth / displayHeight;
                if (displayWidthtoHeightAspectRatio > mOriginalWidthToHeightAspectRatio) {
                    params.width = (int) (bparams.height * mOriginalWidthToHeightAspectRatio);
                } else if (displayWidthtoHeightAspectRatio < mOriginalWidthToHeightAspectRatio) {
                    params.height = (int) (bparams.width / mOriginalWidthToHeightAspectRatio);
                } else {
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
            }

            // Same 1600x900 frame with 4:3 video: the height becomes 1600 / 1.33 = 1200. The
            // surface is taller than the frame and is centred, so the top and bottom overflow the
            // frame.
            if (mOriginalWidthToHeightAspectRatio != 0 && mAspectRatio.equals("full")) {
                displayWidthtoHeightAspectRatio = displayWidth / displayHeight;
                if (displayWidthtoHeightAspectRatio > mOriginalWidthToHeightAspectRatio) {
                    params.height = (int) (bparams.width / mOriginalWidthToHeightAspectRatio);
                } else if (displayWidthtoHeightAspectRatio < mOriginalWidthToHeightAspectRatio) {
                    params.width = (int) (bparams.height * mOriginalWidthToHeightAspectRatio);
                } else {
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
            }

            surfaceView.setLayoutParams(params);
            // Stored only after the layout is applied, for onStateChanged to reuse on READY.
            mLastRectangleSize = new double[]{x1, y1, x2, y2};
        }
    }


    /**
     * Uses the same "WxH" format as the resolution-changed event.
     */
    public String getVideoSize() {
        return mOriginalVideoWidth + "x" + mOriginalVideoHeight;
    }


    /**
     * Values other than "full" and "original" are ignored. A change shows at the next
     * setPlayerRectangle call, either from a caller or on READY.
     */
    public void setAspectRatio(String aspectRatio) {
        if (aspectRatio.equals("full") || aspectRatio.equals("original")) {
            if (!mAspectRatio.equals(aspectRatio))
                mAspectRatio = aspectRatio;
        }
    }


    /**
     * Only 1 turns looping on; onStateChanged reads the flag when the video ends.
     */
    public void setLoop(int loop) {
        mLoopState = loop == 1;
    }




    /**
     * The track methods below answer empty, and change nothing, while trackSelector is null: before
     * the first player is built and after releasePlayer.
     */
    public JSONArray allSubtitleTracks() {
        // Returns a new empty array when there is no track selector, so callers can read the
        // result without a null check.
        return trackSelector == null ? new JSONArray() : trackSelector.getSubtitleTracks();
    }


    public void setExternalSubtitles(String jsonString) {
        Log.d(TAG_VIDEO_PLAYER, "setExternalSubtitles");
    }


    public JSONObject getSubtitleTrack() {
        return trackSelector == null ? new JSONObject() : trackSelector.getSubtitleTrack();
    }


    /**
     * Only the index is passed on; the language argument is not used.
     */
    public void setSubtitleTrack(String language, int index) {
        if (trackSelector != null) trackSelector.setSubtitleTrack(index);
    }

    public void setSubtitleColor(String colorHex) {
        // Ignored before onCreateView. The stored colour is also applied on every onResume.
        if (mSubtitleLayout != null) {
            try {
                // An invalid hex string makes parseColor throw; this is caught here, before
                // mSubtitleColor is stored.
                int color = Color.parseColor(colorHex);
                mSubtitleColor = colorHex;
                // The parsed int is applied at once, so the caption colour changes without waiting
                // for a resume.
                configureSubtitleView(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getSubtitleColor() {
        return mSubtitleColor;
    }


    public boolean getSubtitleActive() {
        return trackSelector != null && trackSelector.getSubtitleActive();
    }


    public void setSubtitleActive(boolean active) {
        if (trackSelector != null) trackSelector.setSubtitleActive(active);
    }



    public JSONArray allAudioTracks() {
        return trackSelector == null ? new JSONArray() : trackSelector.getAudioTracks();
    }


    public JSONObject getAudioTrack() {
        return trackSelector == null ? new JSONObject() : trackSelector.getAudioTrack();
    }


    /**
     * Only the index is passed on; the language argument is not used.
     */
    public void setAudioTrack(String language, int index) {
        if (trackSelector != null) trackSelector.setAudioTrack(index);
    }


    /**
     * Returns 0 without a player or video format. Format.bitrate itself is Format.NO_VALUE (-1)
     * when the stream does not declare a bitrate.
     */
    public int getCurrentBitrate() {
        int result = 0;
        if (player != null) {
            Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                result = videoFormat.bitrate;
            }
        }
        return result;
    }



    public int isUHD() {
        Point viewPortSize = DisplayUtils.getDisplaySize(getActivity());
        // Both sides must reach 3840x2160. For example, a 3840x2000 display returns 0.
        if (viewPortSize.x >= 3840 && viewPortSize.y >= 2160) {
            return 1;
        }
        return 0;
    }


    public int isHDR() {
        PackageManager pckManager = getActivity().getApplicationContext().getPackageManager();
        // Returns 1 only when the package manager reports this exact system feature.
        boolean result = pckManager.hasSystemFeature("com.sony.dtv.hardware.hdr.a");
        return result ? 1 : 0;
    }

    /**
     * The player pushes the current cues; an empty list clears the captions shown.
     */
    @Override
    public void onCues(List<Cue> cues) {
        mSubtitleLayout.setCues(cues);
    }



    //////// API END //////////

    private void configureSubtitleView() {
        // Parses the stored colour string, which setSubtitleColor only stores after it parses.
        configureSubtitleView(Color.parseColor(mSubtitleColor));
    }


    private void configureSubtitleView(int backgroundColor) {
        CaptionStyleCompat style;
        float fontScale;
        // KitKat added system caption settings, so on older devices the default style and a scale
        // of 1 are used.
        if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            style = DisplayUtils.getCaptionStyle(getActivity());
            fontScale = DisplayUtils.getFontScale(getActivity());
        } else {
            style = CaptionStyleCompat.DEFAULT;
            fontScale = 1.0f;
        }
        // A colour of 0, such as "#00000000", keeps the system style. Any other colour replaces
        // the whole style with that text colour, a transparent background and window, and a black
        // drop shadow.
        if (backgroundColor != 0) {
            style = new CaptionStyleCompat(backgroundColor, Color.TRANSPARENT,
                    Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                    Color.BLACK, null);
            // Embedded styles are turned off so that styles inside the subtitle file cannot
            // override the chosen colour.
            mSubtitleLayout.setApplyEmbeddedStyles(false);
        }
        mSubtitleLayout.setStyle(style);
        // The system font scale multiplies the default text size, so a scale of 1.5 gives captions
        // 1.5 times the default fraction.
        mSubtitleLayout.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }


    /**
     * Sends the event synchronously to each registered listener, in the order they were added. The
     * list is static, so every VideoFragment instance reaches the same listeners.
     */
    private void sendEventMessage(String eventType, String message) {
        for (VideoEventListener listener : listeners) {
            listener.sendEvent(eventType, message);
        }
    }

    private void sendStateChangeMessage(String message) {
        sendEventMessage(STATE_CHANGE, message);
    }

    private void sendErrorMessage(String message) {
        sendEventMessage(STATE_ERROR, message);
    }

    private void sendAudioTrackInformationUpdated(String message) {
        sendEventMessage(STATE_AUDIO_TRACK_INFORMATION_UPDATED, message);
    }

    private void sendTextTrackInformationUpdated(String message) {
        sendEventMessage(STATE_TEXT_TRACK_INFORMATION_UPDATED, message);
    }

    private void sendResolutionChanged(int width, int height) {
        // For example, 1920 and 1080 give "1920x1080".
        String message = width + "x" + height;
        sendEventMessage(STATE_RESOLUTION_CHANGED, message);
    }


    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches a new or recreated surface to an existing player. A player built later gets the
        // surface in initializePlayer.
        Log.d(TAG, "surfaceCreated");
        if (player != null) {
            player.setVideoSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Detaching here stops the player from rendering into a surface that is being destroyed.
        if (player != null) {
            player.clearVideoSurface();
        }
    }

    // VideoListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The shutter is hidden once the player reports a video size.
        shutterView.setVisibility(View.GONE);
        mOriginalVideoWidth = width;
        mOriginalVideoHeight = height;
        // Float division; for example, 1920x1080 gives 1.7778. The surface is not refitted here,
        // only on the next READY or setPlayerRectangle call.
        mOriginalWidthToHeightAspectRatio = (float) mOriginalVideoWidth / (float) mOriginalVideoHeight;
        sendResolutionChanged(mOriginalVideoWidth, mOriginalVideoHeight);
        Log.d(TAG_VIDEO_PLAYER, "video size: " + mOriginalVideoWidth + "x" + mOriginalVideoHeight + "\n" + "aspect ratio:" + mOriginalWidthToHeightAspectRatio);
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    /**
     * The list is static and an ArrayList, so a listener added twice gets each event twice, and
     * removeListener drops only one of its entries.
     */
    public static void addListener(VideoEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(VideoEventListener listener) {
        listeners.remove(listener);
    }

    // Public constants

    public static final String STATE_CHANGE = "VideoPlayerStateChange";
    /**
     * These strings are the event types listeners receive as the first argument of sendEvent.
     */
    public static final String STATE_ERROR = "VideoPlayerError";

    public static final String STATE_READY = "VideoPlayerReady";
    public static final String STATE_TRACK_INFORMATION_UPDATED = "VideoPlayerTrackInformationUpdated";
    public static final String STATE_AUDIO_TRACK_INFORMATION_UPDATED = "VideoPlayerAudioTrackInformationUpdated";
    public static final String STATE_TEXT_TRACK_INFORMATION_UPDATED = "VideoPlayerTextTrackInformationUpdated";
    public static final String STATE_RESOLUTION_CHANGED = "VideoPlayerResolutionChanged";
    public static final String STATE_PLAYBACK_COMPLETE = "VideoPlayerContentComplete";
    public static final String STATE_AVAILABILITY_PAUSE = "VideoPlayerAvailabilityPause";
    public static final String STATE_AVAILABILITY_RESUME = "VideoPlayerAvailabilityResume";

    // Registered event listeners

    static ArrayList<VideoEventListener> listeners = new ArrayList<>();

}
