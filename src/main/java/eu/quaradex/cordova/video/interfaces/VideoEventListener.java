package eu.quaradex.cordova.video.interfaces;

/**
 * Listener for native events
 */
public interface VideoEventListener {

    /**
     * AndroidTV escapes both arguments before putting them into page script.
     */
    void sendEvent(String initEvent, String optionalText);
}
