/*
 * Cordova plugin that forwards JavaScript actions to native video players, to the recommendation
 * and watch-next feed store, and to deeplink and app-launch handling, and pushes key presses and
 * custom events back into the page. execute matches the action name. Player commands fan out to
 * every registered player on its activity's UI thread, while queries answer synchronously from the
 * calling thread. Feed actions run on the Cordova thread pool. initialize hooks this instance into
 * VideoFragment and MediaButtonIntentReceiver and onDestroy unhooks it, while the static player
 * and handler lists are shared by all plugin instances.
 */
package com.quaradex.androidtv.plugin;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.quaradex.androidtv.MediaButtonIntentReceiver;
import com.quaradex.androidtv.VideoFragment;
import com.quaradex.androidtv.interfaces.KeyEventSink;
import com.quaradex.androidtv.interfaces.MediaKeyHandler;
import com.quaradex.androidtv.interfaces.PlayerControl;
import com.quaradex.androidtv.recommendations.FeedStore;
import com.quaradex.androidtv.recommendations.PreviewChannelHelper;

import eu.quaradex.cordova.video.interfaces.MediaButtonEventListener;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTV extends CordovaPlugin implements KeyEventSink, MediaButtonEventListener {
	/**
	 * Static, so it is shared by every plugin instance; it changes only through addPlayer and
	 * removePlayer. When it is empty, every player command and query does nothing but still
	 * returns true, and queries then send no callback at all.
	 */
	static ArrayList<PlayerControl> playerList = new ArrayList<PlayerControl>();
	/**
	 * Handlers added by addListener and removed by removeListener; static like playerList, so
	 * registrations outlive any one plugin instance.
	 */
	static ArrayList<MediaKeyHandler> listenerList = new ArrayList<MediaKeyHandler>();
	
	/**
	 * Returns false only for an unknown action name. Apart from play, open and resume, player
	 * commands cast each player to Fragment without a check, so each registered player must be a
	 * Fragment attached to an activity.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
	if ("play".equals(action)) {
		// Each command is posted to the player's UI thread and runs later, so true is returned
		// before the player acts. A bad argument to play, open or resume is sent back as an error;
		// in the other posted commands a JSON error is only printed.
		for (final PlayerControl player : playerList) {
			if (player instanceof Fragment) {
				((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A JavaScript null reaches getString as the text "null" and becomes
							// playAt(-1); otherwise the value is read as a long, so play(30000)
							// calls playAt(30000).
							if (args.getString(0).equals("null")) {
								player.playAt(-1);
							} else {
								player.playAt(args.getLong(0));
							}
						} catch (Exception e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						}
					}
				});
			}
		}
		return true;
	}
	if ("close".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					player.close();
				}
			});
		}
		return true;
	}
	if ("pause".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					player.pause();
				}
			});
		}
		return true;
	}
	if ("togglePause".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					player.togglePlayPause();
				}
			});
		}
		return true;
	}
	if ("open".equals(action)) {
		for (final PlayerControl player : playerList) {
			if (player instanceof Fragment) {
				((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							// The three string arguments are first echoed to the page as an
							// ExoPlayerMessage event, then passed to load with true; resume below
							// differs only in passing false.
							dispatchCustomEvent("ExoPlayerMessage","opening " + args.getString(0)+" mime "+args.getString(1) + " drm "+args.getString(2));
							player.load(args.getString(0), args.getString(1), args.getString(2), true);
						} catch (Exception e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						}
					}
				});
			}
		}
		return true;
	}
	if ("resume".equals(action)) {
		for (final PlayerControl player : playerList) {
			if (player instanceof Fragment) {
				((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							dispatchCustomEvent("ExoPlayerMessage","resuming " + args.getString(0)+" mime "+args.getString(1) + " drm "+args.getString(2));
							player.load(args.getString(0), args.getString(1), args.getString(2), false);
						} catch (Exception e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						}
					}
				});
			}
		}
		return true;
	}
	if ("setAutoPlay".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.setAutoPlay(args.getInt(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("seekTo".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.seekTo(args.getLong(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("skipForward".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (args.getString(0).equals("null")) {
							// With no value (JS null) the skip defaults to 5000, so
							// skipForward(null) calls fastForward(5000) and skipForward(10000)
							// calls fastForward(10000).
							player.fastForward(5000);
						} else {
							player.fastForward(args.getLong(0));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("skipBackward".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (args.getString(0).equals("null")) {
							// Same defaulting as skipForward: a null argument rewinds by 5000.
							player.rewind(5000);
						} else {
							player.rewind(args.getLong(0));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	// Queries run on the calling thread, not the UI thread. A Cordova callback is finished by its
	// first success, so with two players only the first answer reaches JavaScript. The long is
	// cast to int, so a value beyond the int range wraps.
	if ("getCurrentTime".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success((int) player.getCurrentPosition());
		}
		return true;
	}
	if ("getDuration".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success((int) player.getDuration());
		}
		return true;
	}
	if ("getMime".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getMimeType());
		}
		return true;
	}
	if ("getState".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getState());
		}
		return true;
	}
	if ("getVideoSize".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getVideoSize());
		}
		return true;
	}
	if ("isPlaying".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.isPlaying());
		}
		return true;
	}
	if ("stop".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					player.stop();
				}
			});
		}
		return true;
	}
	if ("setRectangle".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The four numbers are passed in argument order 0 to 3, unchanged, to
						// layoutVideo.
						player.layoutVideo(args.getDouble(0),args.getDouble(1),args.getDouble(2),args.getDouble(3));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("setAspectRatio".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.setScaleMode(args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("setLoop".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.setRepeatMode(args.getInt(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("allSubtitleTracks".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getTextTracks());
		}
		return true;
	}
	if ("setExternalSubtitles".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.setExternalSubtitles(args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("getSubtitleTrack".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getSubtitleTrack());
		}
		return true;
	}
	if ("setSubtitleTrack".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
					    // Argument 0 is read as a string and argument 1 as an int; setAudioTrack
					    // below passes the same pair to selectAudioTrack.
					    player.selectTextTrack(args.getString(0), args.getInt(1));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("setSubtitleColor".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
					    player.setSubtitleColorHex(args.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("getSubtitleColor".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getSubtitleColor());
		}
		return true;
	}
	if ("getSubtitleActive".equals(action)) {
		for (PlayerControl player : playerList) {
			// An active subtitle reports 1 and an inactive one reports 0.
			callbackContext.success(player.isSubtitleActive()? 1: 0);
		}
		return true;
	}
	if ("setSubtitleActive".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
					    // getBoolean accepts a JSON boolean or the strings "true" and "false";
					    // anything else throws and is only printed.
					    player.setSubtitleActive(args.getBoolean(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
	if ("allAudioTracks".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getAudioTracks());
		}
		return true;
	}
	if ("getAudioTrack".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getAudioTrack());
		}
		return true;
	}
	if ("getCurrentBitrate".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getBitrate());
		}
		return true;
	}
	if ("isUHD".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.get4kSupport());
		}
		return true;
	}
	if ("isHDR".equals(action)) {
		for (PlayerControl player : playerList) {
			callbackContext.success(player.getHdrSupport());
		}
		return true;
	}
	if ("setAudioTrack".equals(action)) {
		for (final PlayerControl player : playerList) {
			((Fragment) (player)).getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						player.selectAudioTrack(args.getString(0), args.getInt(1));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}
    if ("updateRecommendations".equals(action)) {
        // The argument is read before posting, so a missing argument throws JSONException out of
        // execute at once. The feed work itself runs off the WebView thread and sends no callback.
        String feedurl = args.getString(0);
        cordova.getThreadPool().execute(() -> {
            updateRecommendations(feedurl);
        });
        return true;
    }
    if ("addWatchNext".equals(action)) {
        String contentId = args.getString(0);
        cordova.getThreadPool().execute(() -> {
            addWatchNext(contentId);
        });
        return true;
    }
    if ("removeWatchNext".equals(action)) {
        String contentId = args.getString(0);
        cordova.getThreadPool().execute(() -> {
            removeWatchNext(contentId);
        });
        return true;
    }
    if ("removeAllWatchNext".equals(action)) {
        cordova.getThreadPool().execute(() -> {
            removeAllWatchNext();
        });
        return true;
    }
    if("getDeeplinkData".equals(action)){
        // Reads the Intent that started the activity, so the same deeplink is returned on every
        // call until the activity gets a new Intent. The WebView's context must be a
        // CordovaActivity.
        Intent intent = ((CordovaActivity) webView.getContext()).getIntent();
        String deeplink = intent.getDataString();
        if (deeplink != null && intent.getScheme() != null) {
            String result = parseDeeplinkPath(deeplink);
            callbackContext.success(result);
        } else {
            callbackContext.success("");
        }
        return true;
    }
    if ("deeplinkToApp".equals(action)) {
        String packageName = args.getString(0);
        // Runs on the calling thread and sends no callback.
        openApp(packageName);
        return true;
    }

	return false;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Order matters: listeners are registered only after super.initialize sets the cordova and
		// webView fields that later calls use.
		super.initialize(cordova, webView);
		VideoFragment.addListener(this);
		// Read from the app's Cordova preferences; false when the preference is absent. It is a
		// static field, so the last initialized plugin sets it for all fragments.
		VideoFragment.sShowDebugInfo = webView.getPreferences().getBoolean("showDebugInfo", false);
		
		registerMediaButton(cordova.getActivity().getApplicationContext());
		MediaButtonIntentReceiver.addListener(this);
        // An empty or absent previewFeed preference skips channel creation; otherwise creation is
        // requested on each initialize, stamped with the current time.
        String previewFeedURL = webView.getPreferences().getString("previewFeed", "");
        if (!previewFeedURL.equals("")) {
            PreviewChannelHelper.createPreviewChannel(cordova.getContext(), previewFeedURL, System.currentTimeMillis());
        }


    }
	@Override
	public void onDestroy() { 
		// Undoes what initialize registered: removes this instance from both listener sets and
		// unregisters the media button receiver.
		super.onDestroy();
		VideoFragment.removeListener(this);
		
		MediaButtonIntentReceiver.removeListener(this);
		unregisterMediaButton(cordova.getActivity().getApplicationContext());
	}
	


    private void updateRecommendations(String feedURL) {
        // Each FeedStore helper receives the application context and runs on a thread-pool thread
        // posted by execute.
        FeedStore.updateRecommendations(cordova.getActivity().getApplicationContext(), feedURL);
	}
    private void addWatchNext(String contentId) {
        FeedStore.addWatchNext(cordova.getActivity().getApplicationContext(), contentId);
    }
    private void removeWatchNext(String contentId) {
        FeedStore.removeWatchNext(cordova.getActivity().getApplicationContext(), contentId);
    }
    private void removeAllWatchNext() {
        FeedStore.removeAllWatchNext(cordova.getActivity().getApplicationContext());
    }

	public static void addListener(MediaKeyHandler listener) {
		listenerList.add(listener);
	}

	public static void addPlayer(PlayerControl videoPlayer) {
		playerList.add(videoPlayer);
	}

    private void openApp(String packageName) {
        Context context = webView.getContext();
        PackageManager packageManager = context.getPackageManager();

        // contains is a substring test, so a name such as "com.quaradex" matches an app package
        // "com.quaradex.androidtv" and opens the store page instead of launching. The same store path
        // is taken when the package is not installed.
        if (cordova.getActivity().getApplicationContext().getPackageName().contains(packageName) || !isPackageInstalled(packageManager, packageName)) {
            // A Play Store details page for the package. The Intent is limited to the
            // com.android.vending package, so startActivity throws if no activity there handles
            // it.
            String url = "http://play.google.com/store/apps/details?id=" + packageName;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            browserIntent.setPackage("com.android.vending");
            context.startActivity(browserIntent);
        } else {
            // getLaunchIntentForPackage returns null for a package without a launcher activity;
            // then nothing is started.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    private String parseDeeplinkPath(String deeplink) {
        String path = "";
        String[] parts = deeplink.split("://", 2);
        if (parts.length == 2){
            path = parts[1];
        }
        return path;
    }

    private boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 asks only for presence; NameNotFoundException means the package is not
            // installed for this user.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void evaluateScript(String script) {
        // The whole script is logged at info level, including event details and deeplink paths.
        // loadUrl with a "javascript:" URL runs the script in the current page.
        Log.i("AndroidTVPlugin", script);
        webView.loadUrl(script);
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }
	
	public static void registerMediaButton(Context context) {
		// Registers MediaButtonIntentReceiver with the audio service for media button events;
		// initialize passes the application context.
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.registerMediaButtonEventReceiver(new ComponentName(context, MediaButtonIntentReceiver.class));
	}
	
	public static void removeListener(MediaKeyHandler listener) {
		listenerList.remove(listener);
	}

	public static void removePlayer(PlayerControl videoPlayer) {
		playerList.remove(videoPlayer);
	}
	
	public static void unregisterMediaButton(Context context) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaButtonIntentReceiver.class));
	}
	

	
	
@Override
public void sendKeyCode(int keyCode) {
	// Synthesizes a bubbling, cancelable keydown on document.body with keyCode and which set to
	// the number as a quoted string, so key code 23 becomes event.keyCode='23'.
	evaluateScript("javascript: var event=document.createEvent(\"Events\"); event.initEvent(\"keydown\",true,true); event.keyCode='"
+ keyCode + "'; event.which='" + keyCode + "'; document.body.dispatchEvent(event);");
}

@Override
public void dispatchCustomEvent(String event, String message) {
	// Dispatches on the element with id exoplayer if the page has one, else on document. The event
	// name and message pass through jsString, so quotes in the message cannot break the script.
	evaluateScript("javascript: (document.getElementById(\"exoplayer\") || document)"
			+ ".dispatchEvent(new CustomEvent(" + jsString(event) + ", {detail: " + jsString(message) + "}));");
}

@Override

	public void onNewIntent(Intent intent) {
		// Uses the same checks and parsing as getDeeplinkData, but pushes the path to the page as
		// an onDeeplink event instead of answering a callback; an Intent without data or scheme
		// sends nothing.
		String deeplink = intent.getDataString();
		if (deeplink != null && intent.getScheme() != null) {
			String result = parseDeeplinkPath(deeplink);
            evaluateScript("javascript: document.dispatchEvent(new CustomEvent('onDeeplink', {detail: "
                    + jsString(result) + "}));");
		}
	}
}
