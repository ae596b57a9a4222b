/*
 * Bridges JavaScript calls to a native video player and sends player events and remote-control
 * keys back into the web page. execute matches the action name and hands it to every registered
 * VideoEventSender: commands are posted with runOnUiThread to that listener's Activity, while
 * getters are answered at once through the callback on the calling thread. The player lists are
 * static and filled through the public add methods. initialize registers this plugin with
 * VideoFragment and MediaButtonIntentReceiver, so their events come back through sendEvent and
 * sendKeyCode, which both run script in the page with webView.loadUrl; onDestroy undoes each
 * registration.
 */
package eu.quaradex.cordova.video.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import eu.quaradex.cordova.video.MediaButtonIntentReceiver;
import eu.quaradex.cordova.video.VideoFragment;
import eu.quaradex.cordova.video.interfaces.MediaButtonEventListener;
import eu.quaradex.cordova.video.interfaces.MediaButtonEventSender;
import eu.quaradex.cordova.video.interfaces.VideoEventListener;
import eu.quaradex.cordova.video.interfaces.VideoEventSender;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * VideoPlayer
 * <p>
 * This class administers the java commands from Javascript
 *
 */
public class AndroidTV extends CordovaPlugin implements VideoEventListener, MediaButtonEventListener {

    private static final String TAG = "VideoPlayerPlugin";

    // extendable to support multiple listeners
    static ArrayList<VideoEventSender> listeners = new ArrayList();
    /**
     * Filled by MediaButtonIntentReceiver, which adds itself for the span of one onReceive and
     * then removes itself.
     */
    static ArrayList<MediaButtonEventSender> keyListeners = new ArrayList();

    /**
     * Every action in execute loops over this static list, so a player added twice runs each
     * command twice, and every getter calls success once per entry.
     */
    public static void addListener(VideoEventSender listener) {
        listeners.add(listener);
    }
    public static void removeListener(VideoEventSender listener) {
        listeners.remove(listener);
    }

    /**
     * No duplicate check; removeKeyListener drops only the first equal entry.
     */
    public static void addKeyListener(MediaButtonEventSender listener) {
        keyListeners.add(listener);
    }
    public static void removeKeyListener(MediaButtonEventSender listener) {
        keyListeners.remove(listener);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        VideoFragment.addListener(this);
        registerMediaButtons(this.cordova.getActivity().getApplicationContext());
        MediaButtonIntentReceiver.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Undoes each registration from initialize; after this sendEvent and sendKeyCode are no
        // longer called by VideoFragment or the receiver.
        super.onDestroy();
        VideoFragment.removeListener(this);
        MediaButtonIntentReceiver.removeListener(this);
        unregisterMediaButtons(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute " + action + " args: " + args);
        boolean result = true;

        if ("play".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                // Unlike most other actions, listeners that are not Fragments are skipped here
                // instead of being cast.
                if (bridge instanceof Fragment) {
                    Activity activity = ((Fragment) bridge).getActivity();
                    // runOnUiThread runs at once if already on the UI thread and otherwise posts,
                    // so args is read later from the captured final reference.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This will be executed on the main UI thread.
                            try {
                                // A JSON null comes back from getString as the text "null", and
                                // play(-1) is sent in that case. A missing argument throws, and
                                // the exception is sent back as an error.
                                Boolean parameterIsNull = args.getString(0).equals("null");
                                if (parameterIsNull) {
                                    bridge.play(-1);
                                } else {
                                    // getLong also accepts a numeric string, e.g. ["15000"] gives
                                    // play(15000); text that is not a number throws and is
                                    // reported as an error.
                                    bridge.play(args.getLong(0));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // With several listeners failing, error is called more than once,
                                // but Cordova delivers only the first result on a finished
                                // callback.
                                callbackContext.error(e.getMessage());
                            }
                        }
                    });
                }
            }
        } else if ("close".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // Casts without an instanceof check, so every listener must be a Fragment with an
                // attached Activity, or getActivity returns null and the next line throws.
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        bridge.close();
                    }
                });
            }
        } else if ("pause".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        bridge.pause();
                    }
                });
            }
        } else if ("togglePause".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
               activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        bridge.togglePause();
                    }
                });
            }
        } else if ("open".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                if (bridge instanceof Fragment) {
                    Activity activity = ((Fragment) bridge).getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This will be executed on the main UI thread.
                            try {
                                // The message is sent to JavaScript before the open call; e.g.
                                // ["video.mpd","application/dash+xml","none"] reports "opening
                                // video.mpd mime application/dash+xml drm none". A missing third
                                // argument throws before either step runs, and the error is sent
                                // back.
                                sendEvent("VideoPlayerMessage", "opening " + args.getString(0) + " mime " + args.getString(1) + " drm " + args.getString(2));
                                //passing true for autoplay on open
                                bridge.open(args.getString(0), args.getString(1), args.getString(2), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(e.getMessage());
                            }
                        }
                    });
                }
            }
        } else if ("resume".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                if (bridge instanceof Fragment) {
                    Activity activity = ((Fragment) bridge).getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This will be executed on the main UI thread.
                            try {
                                // Same three arguments as "open", but the player is opened with
                                // autoPlay false so it loads without starting.
                                sendEvent("VideoPlayerMessage", "resuming " + args.getString(0) + " mime " + args.getString(1) + " drm " + args.getString(2));
                                //passing false for autoplay on resume
                                bridge.open(args.getString(0), args.getString(1), args.getString(2), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(e.getMessage());
                            }
                        }
                    });
                }
            }
        } else if ("setAutoPlay".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            // A bad argument is only printed; JavaScript gets no error and no
                            // success.
                            bridge.setAutoPlay(args.getInt(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("seekTo".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            bridge.seekTo(args.getLong(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("skipForward".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            // A JSON null defaults to a 5000 ms skip: [null] gives
                            // skipForward(5000), [10000] gives skipForward(10000). A missing
                            // argument throws JSONException, which is only printed.
                            Boolean parameterIsNull = args.getString(0).equals("null");
                            if (parameterIsNull) {
                                bridge.skipForward(5000);
                            } else {
                                bridge.skipForward(args.getLong(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("skipBackward".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            // Same defaulting as skipForward: [null] skips back 5000 ms.
                            Boolean parameterIsNull = args.getString(0).equals("null");
                            if (parameterIsNull) {
                                bridge.skipBackward(5000);
                            } else {
                                bridge.skipBackward(args.getLong(0));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("getCurrentTime".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                // Runs on the calling thread, not the UI thread. The long is cast to int, so a
                // value above Integer.MAX_VALUE ms, about 24.8 days, wraps to a negative number.
                // Only the first listener's success reaches JavaScript.
                callbackContext.success((int) bridge.getCurrentTime());
            }
        } else if ("getDuration".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                // Same int cast as getCurrentTime applies to the duration.
                callbackContext.success((int) bridge.getDuration());
            }
        } else if ("getMime".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getMime());
            }
        } else if ("getState".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getState());
            }
        } else if ("getVideoSize".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getVideoSize());
            }
        } else if ("isPlaying".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isPlaying());
            }
        } else if ("stop".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        bridge.stop();
                    }
                });
            }
        } else if ("setRectangle".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            // Expects four numbers in the order x, y, width, height; a missing one
                            // throws before the player is touched.
                            bridge.setPlayerRectangle(args.getDouble(0), args.getDouble(1), args.getDouble(2), args.getDouble(3));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("setAspectRatio".equals(action)) {

            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            bridge.setAspectRatio(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("setLoop".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            bridge.setLoop(args.getInt(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("allSubtitleTracks".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.allSubtitleTracks());
            }
        } else if ("setExternalSubtitles".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            bridge.setExternalSubtitles(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("getSubtitleTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getSubtitleTrack());
            }
        } else if ("setSubtitleTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            // Expects a language string and an int; the same pair is used by
                            // setAudioTrack.
                            bridge.setSubtitleTrack(args.getString(0), args.getInt(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } else if ("setSubtitleColor".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This will be executed on the main UI thread.
                        try {
                            bridge.setSubtitleColor(args.getString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } else if ("getSubtitleColor".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getSubtitleColor());
            }


        } else if ("getSubtitleActive".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                // The boolean is sent as 1 or 0 because success takes an int here, mirroring
                // setSubtitleActive, which treats 1 as true.
                callbackContext.success(bridge.getSubtitleActive()? 1 : 0);
            }

        } else if ("setSubtitleActive".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only exactly 1 enables subtitles: 0, 2 or -1 all disable them.
                            bridge.setSubtitleActive(args.getInt(0) == 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if ("allAudioTracks".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.allAudioTracks());
            }
        } else if ("getAudioTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.getAudioTrack());
            }
        } else if ("getCurrentBitrate".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                 callbackContext.success(bridge.getCurrentBitrate());
            }
        } else if ("isUHD".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isUHD());
            }

        } else if ("isHDR".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                callbackContext.success(bridge.isHDR());
            }
        } else if ("setAudioTrack".equals(action)) {
            for (final VideoEventSender bridge : listeners) {
                Activity activity = ((Fragment) bridge).getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bridge.setAudioTrack(args.getString(0), args.getInt(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {

            // Unknown action names fall through to here, and Cordova turns the false into an
            // invalid-action error.
            result = false;
        }

        return result;
    }

    /*
     * Event triggered from the video player to the app layer
     */
    @Override
    public void sendEvent(String initEvent, String obj) {

        // Both strings are escaped so quotes cannot end the literals early: initEvent
        // "VideoPlayerMessage" and obj "it's" give raiseEvent('VideoPlayerMessage', ['it\'s']). A
        // null obj is returned as null by escapeJs and concatenates as the text null, so the page
        // receives 'null'.
        String javascriptCommand = "javascript: window.videoplayer.raiseEvent('" + escapeJs(initEvent) + "', ['" + escapeJs(obj) + "'])";
        Log.i(TAG, javascriptCommand);
        // A javascript: URL runs the script in the current page instead of navigating away.
        this.webView.loadUrl(javascriptCommand);

    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String text) {
        // Passing null through lets the caller's string concatenation turn it into the text null.
        if (text == null) {
            return null;
        }
        // Backslashes must be doubled first: with quotes escaped first, a'b would become a\'b and
        // then a\\'b, leaving the quote unescaped. In this order a'b becomes a\'b. Newlines and
        // carriage returns are escaped because a raw line break ends a JavaScript string literal.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /*
      * Event triggered from MediaButtonIntentReceiver to trigger a key event in the app layer
      */
    @Override
    public void sendKeyCode(int keyCode) {
        // Builds a bubbling, cancelable keydown on document.body with keyCode and which set to the
        // code as quoted text, e.g. 1000 gives event.keyCode='1000' and event.which='1000'.
        String javascriptCommand = "javascript: var event=document.createEvent(\"Events\"); event.initEvent(\"keydown\",true,true); event.keyCode='"+ keyCode +"'; event.which='"+ keyCode +"'; document.body.dispatchEvent(event);";
        Log.i(TAG, javascriptCommand);
        this.webView.loadUrl(javascriptCommand);
    }

    public static void registerMediaButtons(Context context) {
        // AudioManager sends media-button intents to the component named here, which is
        // MediaButtonIntentReceiver.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context, MediaButtonIntentReceiver.class));
    }

    public static void unregisterMediaButtons(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A new ComponentName still matches the registered one, as ComponentName equality compares
        // package and class name.
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaButtonIntentReceiver.class));
    }
}
