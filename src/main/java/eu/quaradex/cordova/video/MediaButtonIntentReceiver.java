/*
 * Receives media-button broadcasts, turns the key-down of each supported media or colour key into
 * a numeric app key code, and hands it to every listener in a static list that AndroidTV joins in
 * its initialize. The list is static, so any receiver instance reaches the same listeners. While
 * one intent is handled, the receiver also puts itself into AndroidTV's key listener list and
 * takes itself out again before the broadcast is aborted.
 */
package eu.quaradex.cordova.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import eu.quaradex.cordova.video.interfaces.MediaButtonEventListener;
import eu.quaradex.cordova.video.interfaces.MediaButtonEventSender;
import eu.quaradex.cordova.video.plugin.AndroidTV;

import java.util.ArrayList;

/*
    Class listens to button events on a Android TV
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver implements MediaButtonEventSender {

    private static final String TAG = "MediaButtonIntent";

    // extendable to support multiple listeners
    static ArrayList<MediaButtonEventListener> listeners = new ArrayList();

    /**
     * No duplicate check: a listener added twice receives each key code twice.
     */
    public static void addListener(MediaButtonEventListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so a listener added twice stays
     * registered once.
     */
    public static void removeListener(MediaButtonEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forwards one media or colour key to every listener as an app key code. Intents without
     * EXTRA_KEY_EVENT are ignored and not aborted. Only the key-down is forwarded, so a press, which
     * also sends a key-up, counts once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null) {
            Log.d(TAG, "onReceive");
            // Paired with removeKeyListener below, so this receiver is in AndroidTV's key listener
            // list only while this one event is being forwarded.
            AndroidTV.addKeyListener(this);
            Log.d(TAG, "onReceive keycode: " + keyEvent.getKeyCode());
            // A key code not named in the switch falls through untouched and sends nothing.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PLAY_PAUSE");
                    // Media keys map to 1000 upward in the order listed, e.g. KEYCODE_MEDIA_STOP
                    // sends 1003.
                    sendKeyCode(1000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PLAY");
                    sendKeyCode(1001);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PAUSE");
                    sendKeyCode(1002);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_STOP");
                    sendKeyCode(1003);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_NEXT");
                    sendKeyCode(1004);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_PREVIOUS");
                    sendKeyCode(1005);
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_REWIND");
                    sendKeyCode(1006);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.d(TAG, "BUTTON KEYCODE_MEDIA_FAST_FORWARD");
                    sendKeyCode(1007);
                    break;
                case KeyEvent.KEYCODE_CAPTIONS:
                    Log.d(TAG, "BUTTON KEYCODE_CC");
                    sendKeyCode(1008);
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_RED");
                    // Colour keys map to 183 to 186 rather than the 1000 range: red 183, green
                    // 184, yellow 185, blue 186.
                    sendKeyCode(183);
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_GREEN");
                    sendKeyCode(184);
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_YELLOW");
                    sendKeyCode(185);
                    break;
                case KeyEvent.KEYCODE_PROG_BLUE:
                    Log.d(TAG, "BUTTON KEYCODE_PROG_BLUE");
                    sendKeyCode(186);
                    break;
            }

            AndroidTV.removeKeyListener(this);

            // Reached for every intent that carries a key event, including key-ups and unmapped
            // keys, so receivers later in an ordered broadcast never see any of them.
            // abortBroadcast only has meaning for ordered broadcasts, hence the check.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    /**
     * Calls listeners in the order they were added; with an empty list the key code is dropped.
     */
    public void sendKeyCode(int keyCode){
        for (MediaButtonEventListener bridge : listeners) {
            bridge.sendKeyCode(keyCode);
        }
    }
}
