/*
 * Shows an ExoPlayer video surface inside a Fragment and exposes it through PlayerControl, so
 * callers can load, play, seek, choose tracks and place the video on screen. load stores the URL,
 * type and DRM settings, and prepareAndPlay then builds a player (with a DRM session manager when
 * a DRM type is set) or re-prepares the existing one. Player state changes flow through
 * PlayerListener into handlePlayerState. That method turns them into named string events for each
 * KeyEventSink in the static listeners list and lays out the video again. Lifecycle callbacks
 * pause, resume and release the player, and onStart and onStop hand the fragment to
 * AndroidTV.addPlayer and removePlayer.
 */
package com.quaradex.androidtv;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import eu.quaradex.exoplayer.TWCTrackSelector;
import media.player.helper.source.MediaFactories;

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
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.quaradex.androidtv.interfaces.KeyEventSink;
import com.quaradex.androidtv.interfaces.PlayerControl;
import com.quaradex.androidtv.plugin.AndroidTV;

import eu.evnotra.androidtv.R;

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

public class VideoFragment extends Fragment implements VideoListener,
		PlayerControl, PlaybackPreparer, SurfaceHolder.Callback,
		AudioCapabilitiesReceiver.Listener, TextOutput {

	/**
	 * Shared by every fragment instance. Every event goes to each sink as an event name and a data
	 * string.
	 */
	static ArrayList<KeyEventSink> listeners = new ArrayList<KeyEventSink>();

	public static void addListener(KeyEventSink listener) {
		listeners.add(listener);
	}

	public static void removeListener(KeyEventSink listener) {
		listeners.remove(listener);
	}

    /**
     * Kept so that a new DRM session, or releasePlayer, can release the previous framework DRM
     * object.
     */
    private FrameworkMediaDrm drm;
	private SimpleExoPlayer player;
	private MediaSource mediaSource;
	private TWCTrackSelector trackSelector;
	
	/**
	 * Static, so one bandwidth meter serves the data sources and track selectors of every fragment
	 * instance.
	 */
	private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
	private DataSource.Factory dataSourceFactory;

	private SurfaceView surfaceView;
	private TextView debugTextView;
	private FrameLayout videoFrame;
	private SubtitleView subtitleView;

	/**
	 * Kept as a hex string that onResume parses again. setSubtitleColorHex stores a value only
	 * after it parses, so the string stays parseable.
	 */
	private String subtitleColor = "#ffffff";

	private View shutter;

	private AudioCapabilitiesReceiver audioCapsReceiver;

	/**
	 * True until load or playAt. While it is set, computePlaybackState reports 0 and onResume does
	 * not restart playback.
	 */
	private Boolean idle = true;
	/**
	 * The play-when-ready value to restore. onPause saves it, resetPlayback sets it from autoPlay,
	 * and load, onResume and preparePlayback pass it to prepareAndPlay.
	 */
	private Boolean resumePlayWhenReady = false;
	private Boolean repeatOne = false;
	
    private Uri contentUri;
	/**
	 * Cleared on each prepare, so the next READY sends ExoPlayerContentReady and collects the
	 * tracks once.
	 */
	private Boolean contentReady = false;
    
    private String mimeType;
    private float aspectRatio = 0;
    /**
     * The last requested rectangle as left, top, right, bottom, in the units layoutVideo receives.
     * handlePlayerState passes it back to layoutVideo on each READY.
     */
    private double[] videoRect = new double[] { -1, 1, 1, -1 };
    public static Boolean sShowDebugInfo = null;
    /**
     * Copied into resumePlayWhenReady only by resetPlayback, so setAutoPlay takes effect at the
     * next load that resets.
     */
    private Boolean autoPlay = true;
    
    private int videoHeight = 0;
    private int videoWidth = 0;
    private String scaleMode = "original";
    private String drmType;
    private String licenseUri;
    private String customData;
    /**
     * Static and made the process-wide default handler in onCreate, so HTTP requests that use the
     * default handler share cookies across instances. The policy accepts cookies only from the
     * server that sets them.
     */
    private static final CookieManager cookieManager = new CookieManager();
    
    protected String userAgent;    
    
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built from the app name and used for media requests, the license-request data source and
		// media source creation.
		this.userAgent = Util.getUserAgent(this.getActivity(),
				getString(R.string.app_name));

		this.dataSourceFactory = MediaFactories.createDataSourceFactory(this.userAgent,
				bandwidthMeter);

		audioCapsReceiver = new AudioCapabilitiesReceiver(this.getActivity()
				.getApplicationContext(), this);

        // The default handler is replaced only when it differs, so a recreated fragment leaves it
        // as it is.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.com_quaradex_androidtv_videofragment,
				container, false);
		videoFrame = rootView.findViewById(R.id.video_frame);
		debugTextView = rootView.findViewById(R.id.debug_text_view);
		subtitleView = rootView.findViewById(R.id.subtitles);
		surfaceView = rootView.findViewById(R.id.surface_view);
		// The callback lets surfaceCreated and surfaceDestroyed attach and detach the player
		// output as the surface comes and goes.
		surfaceView.getHolder().addCallback(this);
		shutter = rootView.findViewById(R.id.shutter);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (player != null) {
			notifyListeners("ExoPlayerAvailabilityPause", "");
			// Play-when-ready is saved before the forced pause, so onResume restores the earlier
			// choice instead of always playing.
			resumePlayWhenReady = player.getPlayWhenReady();
			player.setPlayWhenReady(false);
		}
		audioCapsReceiver.unregister();
		// The shutter view covers the surface while the fragment is paused.
		shutter.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		applySubtitleColor();
		if (!idle) {
			notifyListeners("ExoPlayerAvailabilityResume", "");
			if (player != null) {
				player.setPlayWhenReady(resumePlayWhenReady);
				shutter.setVisibility(View.GONE);
			} else {
				// When the player has been released, it is rebuilt here only for content without
				// DRM. DRM content stays stopped.
				if (this.drmType == null || this.drmType.isEmpty()) {
					prepareAndPlay(resumePlayWhenReady);
					shutter.setVisibility(View.GONE);
				}
			}
		}
		audioCapsReceiver.register();
	}

    /**
     * Builds a session manager whose license requests always go to licenseUri. For PlayReady,
     * customData becomes the optional key request parameter PRCustomData. For Widevine it becomes
     * the licenseRequestToken request property. Other schemes ignore it.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(UUID uuid) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUri,
                true, MediaFactories.createDataSourceFactory(userAgent, null));
        HashMap<String, String> customHeaders = null;
        if (uuid.equals(C.PLAYREADY_UUID) && !TextUtils.isEmpty(customData)) {
            customHeaders = new HashMap<>();
            customHeaders.put("PRCustomData", customData);
        } else if (uuid.equals(C.WIDEVINE_UUID) && !TextUtils.isEmpty(customData)) {
            drmCallback.setKeyRequestProperty("licenseRequestToken", customData);
        }

		releaseDrm();

		// newInstance throws UnsupportedDrmException when the device lacks the scheme, and
		// prepareAndPlay catches it.
		this.drm = FrameworkMediaDrm.newInstance(uuid);

		return new DefaultDrmSessionManager<>(uuid, this.drm, drmCallback, customHeaders);
    }

	/**
	 * Builds a player only when none exists. An existing player is re-prepared with the media source
	 * it has; load gives it a new one for a new URL.
	 */
	private void prepareAndPlay(boolean playWhenReady) {
		if (player == null) {
            DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // DRM setup runs only when a new player is built. A null or empty type means clear
            // content and a null session manager.
            if (drmType != null && !drmType.equals("")) {
                try {
                    UUID drmSchemeUuid = Util.getDrmUuid(drmType);
                    if (drmSchemeUuid != null) {
                        drmSessionManager = createDrmSessionManager(drmSchemeUuid);
                    }
                } catch (UnsupportedDrmException ignored) {}
                // A DRM type whose scheme is unknown or unsupported leaves no player and sends an
                // error event.
                if (drmSessionManager == null) {
                    notifyError("Unsupported DRM type: " + drmType);
                    return;
                }
            }			

			// Extension renderers are turned off, so only the built-in renderers are used.
			DefaultRenderersFactory rFactory = new DefaultRenderersFactory(
					this.getActivity(),
					DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
			);

			this.trackSelector = new TWCTrackSelector(this.getActivity(),
					bandwidthMeter);

			player = ExoPlayerFactory.newSimpleInstance(rFactory,
					trackSelector.getTrackSelector(), drmSessionManager);
			
			player.addListener(new PlayerListener());
			player.addVideoListener(this);
			player.addTextOutput(this);
			player.setPlayWhenReady(playWhenReady);
			player.addAnalyticsListener(new EventLogger(trackSelector.getTrackSelector()));
			debugTextView.setVisibility(View.GONE);

			mediaSource = MediaFactories.createMediaSource(contentUri,
					dataSourceFactory, this.userAgent);

		}

		// Resetting position and state restarts the source from the beginning, for both new and
		// reused players.
		player.prepare(mediaSource, true, true);
		// The holder's surface is attached here. If the surface does not exist yet, surfaceCreated
		// attaches it later.
		player.setVideoSurface(surfaceView.getHolder().getSurface());

		contentReady = false;
		 setKeepScreenOn(true);
	}

	private void releaseDrm() {
        if (drm != null) {
            drm.release();
            drm = null;
        }
    }
	
	private class PlayerListener extends Player.DefaultEventListener {

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int state) {
			handlePlayerState(playWhenReady, state);
		}

		@Override
		public void onPlayerError(ExoPlaybackException e) {
			notifyError(e.getCause().getMessage());
		}

	}

	/**
	 * When there is no player, only the DRM release and the keep-screen-on reset happen. Nulling
	 * the track selector makes the track getters return empty JSON.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			mediaSource = null;
			this.trackSelector = null;
		}
		releaseDrm();
		setKeepScreenOn(false);
	}

	@Override
	public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
		if (player == null || idle) {
			return;
		}
		// Passing through onPause and onResume saves and restores play-when-ready and registers
		// the capabilities receiver again.
		onPause();
		onResume();

	}

	/* VideoListener */
	@Override
	public void onRenderedFirstFrame() {
	}

	@Override
	public void onStart() {
		super.onStart();
		AndroidTV.addPlayer(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AndroidTV.removePlayer(this);
	}

	@Override
	public void onVideoSizeChanged(int width, int height,
			int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		shutter.setVisibility(View.GONE);
		this.videoWidth = width;
		this.videoHeight = height;
		// The cast to float comes before the division, so 1920x1080 gives about 1.778 instead of
		// 1.
		this.aspectRatio = (float) width / height;
		notifyResolutionChanged(width, height);
	}

	private void notifyListeners(String event, String data) {
		for (KeyEventSink listener : listeners) {
			listener.dispatchCustomEvent(event, data);
		}
	}

	private void notifyStateChange(String s) {
		notifyListeners("ExoPlayerStateChange", s);
	}

	private void notifyError(String message) {
		notifyListeners("ExoPlayerError", message);
	}

	private void notifyTextTracksChanged(String message) {
		notifyListeners("ExoPlayerTextTrackInformationUpdated", message);
	}

	private void notifyAudioTracksChanged(String message) {
		notifyListeners("ExoPlayerAudioTrackInformationUpdated", message);
	}

	private void notifyResolutionChanged(int w, int h) {
		notifyListeners("ExoPlayerResolutionChanged", w + "x" + h);
	}

	private void setKeepScreenOn(boolean keep) {
		// getView returns null before onCreateView and after the view is destroyed. The flag is
		// then skipped.
		View rootView = getView();
		if (rootView != null) {
			rootView.setKeepScreenOn(keep);
		}
	}

	// PlayerControl implementation

	@Override
	public JSONObject getSubtitleTrack() {
		// With no player, the track getters return empty JSON instead of null.
		return trackSelector == null ? new JSONObject() : trackSelector.getSubtitleTrack();
	}

	@Override
	public JSONObject getAudioTrack() {
		return trackSelector == null ? new JSONObject() : trackSelector.getAudioTrack();
	}

	@Override
	public void setSubtitleActive(boolean active) {
        if (this.trackSelector != null) this.trackSelector.setSubtitleActive(active);
	}

	@Override
	public boolean isSubtitleActive() {
		return this.trackSelector != null && this.trackSelector.getSubtitleActive();
	}

	@Override
	public void setScaleMode(String mode) {

		// Other values are ignored. A new mode shows at the next layoutVideo call, and
		// handlePlayerState makes one on each READY.
		if (mode.equals("full") || mode.equals("original")) {
			if (!this.scaleMode.equals(mode)) {
				this.scaleMode = mode;
			}
		}
	}

	@Override
	public void layoutVideo(double left, double top, double right, double bottom) {
		if (surfaceView == null)
			return;
		// Full display metrics are used, not the parent view's size.
		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		double h = dm.heightPixels;
		double w = dm.widthPixels;
		double mappedLeft;
		double mappedTop;
		double mappedRight;
		double mappedBottom;
		// Each edge is passed with its source and target ranges: x from -1..1 onto 0..width, and y
		// from 1..-1 onto 0..height.
		mappedLeft = DisplayUtils.CoordinateMapper.map(-1, 1, 0, w, left);
		mappedTop = DisplayUtils.CoordinateMapper.map(1, -1, 0, h, top);
		mappedRight = DisplayUtils.CoordinateMapper.map(-1, 1, 0, w, right);
		mappedBottom = DisplayUtils.CoordinateMapper.map(1, -1, 0, h, bottom);

		// Edges are truncated to whole pixels before subtracting, so the size agrees with the
		// integer margins.
		double frameWidth = (int) mappedRight - (int) mappedLeft;
		double frameHeight = (int) mappedBottom - (int) mappedTop;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		lp.setMargins((int) mappedLeft, (int) mappedTop, 0, 0);
		lp.width = (int) frameWidth;
		lp.height = (int) frameHeight;
		videoFrame.setLayoutParams(lp);

		LayoutParams lp2 = (LayoutParams) surfaceView.getLayoutParams();

		lp2.width = LayoutParams.MATCH_PARENT;
		lp2.height = LayoutParams.MATCH_PARENT;
		lp2.gravity = Gravity.CENTER;

		// Original mode fits the video inside the frame. A 1920x1080 frame with 4:3 video keeps
		// height 1080 and gets width 1080 × 1.333 = 1440, centred by gravity.
		if (aspectRatio != 0 && this.scaleMode.equals("original")) {

			if (frameWidth / frameHeight > aspectRatio) {
				lp2.width = (int) (lp.height * aspectRatio);
			} else if (frameWidth / frameHeight < aspectRatio) {
				lp2.height = (int) (lp.width / aspectRatio);
			} else {
				lp2.width = LayoutParams.MATCH_PARENT;
				lp2.height = LayoutParams.MATCH_PARENT;
			}
		}

		// Full mode fills the frame, and one side grows past it. A 1920x1080 frame with 4:3 video
		// keeps width 1920 and gets height 1920 / 1.333 = 1440.
		if (aspectRatio != 0 && this.scaleMode.equals("full")) {
			if (frameWidth / frameHeight > aspectRatio) {
				lp2.height = (int) (lp.width / aspectRatio);
			} else if (frameWidth / frameHeight < aspectRatio) {
				lp2.width = (int) (lp.height * aspectRatio);
			} else {
				lp2.width = LayoutParams.MATCH_PARENT;
				lp2.height = LayoutParams.MATCH_PARENT;
			}
		}


		surfaceView.setLayoutParams(lp2);
		// Stored so that handlePlayerState can apply it again after each READY.
		this.videoRect = new double[] { left, top, right, bottom };

	}

	@Override
	public long getCurrentPosition() {
		if (player != null)
			return player.getCurrentPosition();
		// -1 means there is no player.
		return -1;
	}

	@Override
	public long getDuration() {
		if (player != null) {
			return player.getDuration();
		}
		return -1;
	}

	@Override
	public int isPlaying() {
		if (this.player == null)
			return 0;
		// Buffering or ended counts as not playing, even when play-when-ready is set.
		if (this.player.getPlaybackState() != Player.STATE_READY)
			return 0;

		return this.player.getPlayWhenReady() ? 1 : 0;
	}

	@Override
	public int getState() {
		if (player == null)
			return -1;
		return computePlaybackState();
	}

	@Override
	public int getBitrate() {
		if (player != null) {
			Format f = player.getVideoFormat();
			// Returns 0 when there is no player or no video format. The format's own bitrate can
			// be Format.NO_VALUE when it is unknown.
			if (f != null)
				return f.bitrate;

		}
		return 0;
	}

	@Override
	public JSONArray getAudioTracks() {
		return trackSelector == null ? new JSONArray() : trackSelector.getAudioTracks();
	}

	@Override
	public JSONArray getTextTracks() {
		return trackSelector == null ? new JSONArray() : trackSelector.getSubtitleTracks();
	}

	@Override
	public void selectTextTrack(String language, int index) {
		if (this.trackSelector != null) this.trackSelector.setSubtitleTrack(index);
	}

	@Override
	public void setSubtitleColorHex(String colorHex) {
        if (this.subtitleView == null) {
            return;
        }
        // The stored string changes only after parsing succeeds. A bad value is logged and the old
        // colour stays.
        try {
            setSubtitleColor(Color.parseColor(colorHex));
            this.subtitleColor = colorHex;
        }
        catch (Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public void setExternalSubtitles(String url) {
		if (player == null) {
			return;
		}
		// The WebVTT file becomes a text track of the media that plays, prepared again where it
		// stands; the next READY lists it with the other tracks.
		Format format = Format.createTextSampleFormat(url, MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, null);
		// Each call wraps the previous source again, so two calls merge both subtitle files.
		mediaSource = new MergingMediaSource(mediaSource, new SingleSampleMediaSource.Factory(dataSourceFactory)
				.createMediaSource(Uri.parse(url), format, C.TIME_UNSET));
		player.prepare(mediaSource, false, false);
		contentReady = false;
	}

	@Override
	public String getSubtitleColor() {
		return this.subtitleColor;
	}

	@Override
	public void selectAudioTrack(String language, int index) {
		if (this.trackSelector != null) this.trackSelector.setAudioTrack(index);

	}

	@Override
	public void stop() {
		if (player != null) {
			if (player.getPlaybackState() == Player.STATE_READY) {
				// Listeners get ENDED and ExoPlayerContentComplete before the pause. Outside
				// READY, stop only pauses and marks the fragment idle.
				handlePlayerState(false, Player.STATE_ENDED);
				player.setPlayWhenReady(false);
				// Rewinding means a later playAt(-1) starts from the beginning.
				player.seekTo(0);
			} else {
				player.setPlayWhenReady(false);
			}
		}
		idle = true;
		setKeepScreenOn(false);
	}

	@Override
	public void setRepeatMode(int mode) {
		repeatOne = (mode == 1);
	}

	@Override
	public void pause() {
		if (player != null) {
			player.setPlayWhenReady(false);
			// The new state is reported at once. The player's own state callback can report it
			// again.
			notifyStateChange("" + computePlaybackState());
		}
		setKeepScreenOn(false);

	}

	@Override
	public void seekTo(long l) {
		// Seeks to where the player stands, or not before the duration, are dropped. With no
		// player the duration is -1, so all are dropped, and so are seeks once the media has ended.
		if (this.getCurrentPosition() != l) {
			if (this.getDuration() > l) {
				if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
					player.seekTo(l);
				}
			}
		}

	}

	@Override
	public void playAt(long l) {
		// Idle is cleared first, so later state reports come from the player instead of returning
		// 0.
		this.idle = false;

		// With -1 no seek happens and play resumes where it is.
		if (l != -1 && this.getCurrentPosition() != l) {
			// A requested position is ignored once the media has ended.
			if (player != null)
				if (player.getPlaybackState() != Player.STATE_ENDED) {
					player.seekTo(l);
				}
		}

		// With no player, only the idle flag and keep-screen-on change. load or preparePlayback
		// must build the player.
		if (player != null)
			player.setPlayWhenReady(true);
		setKeepScreenOn(true);
	}

	@Override
	public void fastForward(long ms) {
		if (player != null) {
			long position = player.getCurrentPosition() + ms;
			// A jump to or past the duration is dropped, not clamped. At 50 s of 60 s, a 15000 ms
			// jump does nothing. So is any jump while the duration is C.TIME_UNSET, because that
			// value is negative.
			if (position < player.getDuration()) {
				player.seekTo(position);
			}
		}

	}

	@Override
	public void rewind(long ms) {
		if (player != null) {
			long position = player.getCurrentPosition() - ms;
			// Clamped to the start: going 10 s back from 4 s seeks to 0.
			if (position < 0) {
				position = 0;
			}

			player.seekTo(position);
		}

	}

	@Override
	public void togglePlayPause() {
		if (player != null) {
			player.setPlayWhenReady(!player.getPlayWhenReady());
			notifyStateChange("" + computePlaybackState());
			setKeepScreenOn(player.getPlayWhenReady());
		}
	}

	@Override
	public void preparePlayback() {
		// PlaybackPreparer entry point. It builds or re-prepares the player with the saved
		// play-when-ready value.
		prepareAndPlay(resumePlayWhenReady);
	}

	@Override
	public void setAutoPlay(int auto) {
		this.autoPlay = (auto == 1);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setVideoSurface(holder.getSurface());
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// The player is detached before the surface goes away, so it stops drawing into a
			// surface that no longer exists.
			player.clearVideoSurface();
		}
	}

	/**
	 * Returns 0 when idle or ended, 1 when buffering, 2 when ready and playing, 3 when ready and
	 * paused, and -1 for any other player state. player must be non-null unless idle is set.
	 */
	private int computePlaybackState() {
		if (idle)
			return 0;

		// Public state.
		int s = -1;
		switch (player.getPlaybackState()) {
		case Player.STATE_BUFFERING:
			s = 1;
			break;
		case Player.STATE_ENDED:
			s = 0;
			break;
		case Player.STATE_READY:
			s = player.getPlayWhenReady() ? 2 : 3;
			break;
		default:
			break;
		}
		return s;

	}

	/**
	 * Releases the player and DRM and forgets the content and DRM settings. resumePlayWhenReady is
	 * taken again from autoPlay.
	 */
	private void resetPlayback() {
		releasePlayer();
		mimeType = null;
		contentUri = null;
		// getVideoSize reports -1x-1 until the next size change.
		videoHeight = -1;
		videoWidth = -1;
		aspectRatio = 0;
		licenseUri = null;
		customData = null;
		drmType = null;
		resumePlayWhenReady = autoPlay;
	}

	/**
	 * Called by the player listener and by stop. ENDED is handled first, then the state is
	 * reported, then the READY work runs.
	 */
	public void handlePlayerState(boolean playWhenReady, int state) {
		if (state == Player.STATE_ENDED) {
			notifyListeners("ExoPlayerContentComplete", "" + player.getDuration());
			// Repeat-one seeks back and leaves idle false, keeping play-when-ready as it was.
			// Otherwise idle makes later state reports 0.
			if (repeatOne) {
				player.seekTo(0);
			} else {
				idle = true;
			}
		}
		notifyStateChange("" + computePlaybackState());
		if (state == Player.STATE_READY) {
			// Tracks are collected once per prepare, because prepareAndPlay and
			// setExternalSubtitles clear contentReady.
			if (!contentReady) {
				notifyListeners("ExoPlayerContentReady", "");
				contentReady = true;
				trackSelector.collectTracks();
				notifyAudioTracksChanged("Audio track information updated.");
				notifyTextTracksChanged("Text track information updated.");
			}
			if (surfaceView.getVisibility() == View.INVISIBLE) {
				surfaceView.setVisibility(View.VISIBLE);
			}

			// Each READY applies the stored rectangle again, picking up any aspect ratio or scale
			// mode set since the last layout.
			layoutVideo(videoRect[0], videoRect[1], videoRect[2], videoRect[3]);
		}
	}

	@Override
	public int get4kSupport() {
		Point p = DisplayUtils.getDisplaySize(getActivity());
		// Both dimensions must reach 3840x2160, so a portrait size of 2160x3840 returns 0.
		if (p.x < 3840 || p.y < 2160)
			return 0;
		return 1;
	}

	@Override
	public int getHdrSupport() {
		PackageManager pm = getActivity().getApplicationContext()
				.getPackageManager();
		// Only one vendor system feature is checked. Any other device returns 0.
		if (pm.hasSystemFeature("com.sony.dtv.hardware.hdr.a"))
			return 1;
		return 0;	
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getVideoSize() {
		return this.videoWidth + "x" + this.videoHeight;
	}

	@Override
	public void load(String url, String type, String drmData, Boolean reset) {
        // A missing DRM description becomes an object with empty fields. The parse below then
        // succeeds, and the empty type means no DRM.
        if (drmData == null || drmData.isEmpty()) {
            drmData = "{type:\"\",licenseUri:\"\",customData:\"\"}";
        }
		// Only open resets playback. resumePlayWhenReady is then taken from setAutoPlay, not from
		// this argument. Without a reset, a new URL gets its own media source on the same player.
		if (reset) {
			resetPlayback();
		} else if (player != null && !Uri.parse(url).equals(contentUri)) {
			mediaSource = MediaFactories.createMediaSource(Uri.parse(url), dataSourceFactory, this.userAgent);
		}
		contentUri = Uri.parse(url);
		mimeType = type;
		idle = false;
		try{    	  
	        // Each field is required. If one is missing, getString throws, and that field and the
	        // ones after it keep their earlier values, which are null after a reset.
	        JSONObject drm = new JSONObject(drmData);
	        drmType = drm.getString("type");
			licenseUri = drm.getString("licenseUri");
			customData = drm.getString("customData");
		}
		catch(JSONException je){
		}
		shutter.setVisibility(View.GONE);
		surfaceView.setVisibility(View.VISIBLE);
		subtitleView.setVisibility(View.VISIBLE);
		prepareAndPlay(resumePlayWhenReady);
		setKeepScreenOn(true);
	}

	@Override
	public void close() {
		// The player is released, so any later load builds a new one.
		resetPlayback();
		idle = true;
        hideSubtitles();
		shutter.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStatusMessage(String message) {
	}

	@Override
	public void onCues(List<Cue> cues) {
		subtitleView.setCues(cues);
	}

    private void applySubtitleColor() {
        setSubtitleColor(Color.parseColor(subtitleColor));
    }

    @SuppressWarnings("ResourceType")
    private void setSubtitleColor(int color) {
        CaptionStyleCompat captionStyle;
        float fontScale;
        // Below KitKat, defaults replace the system caption style and font scale.
        if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            captionStyle = DisplayUtils.getCaptionStyle(this.getActivity());
            fontScale = DisplayUtils.getFontScale(this.getActivity());
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            fontScale = 1;
        }
        // A non-zero colour replaces the system style with that text colour, a transparent
        // background and a black drop shadow. Embedded cue styles are turned off so the colour
        // shows. A parsed value of 0 keeps the system style.
        if (color != 0){
            captionStyle = new CaptionStyleCompat(color, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, null);
            subtitleView.setApplyEmbeddedStyles(false);
        }
        subtitleView.setStyle(captionStyle);
        // The font scale multiplies the default text size fraction.
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }

    private void hideSubtitles() {
        subtitleView.setVisibility(View.INVISIBLE);
    }

}
