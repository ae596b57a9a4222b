package eu.quaradex.cordova.video.interfaces;

/**
 * Listener for media button key events
 */
public interface MediaButtonEventListener {

    /**
     * Receives the value chosen by MediaButtonIntentReceiver, not the raw platform key code.
     */
    void sendKeyCode(int keyCode);
}
