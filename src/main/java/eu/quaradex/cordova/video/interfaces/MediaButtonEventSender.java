package eu.quaradex.cordova.video.interfaces;

/**
 * Sender of media button key events
 */
public interface MediaButtonEventSender {
}
