package com.quaradex.androidtv.interfaces;

/**
 * Receives the VideoFragment's named events; AndroidTV passes them on to the page.
 */
public interface KeyEventSink {

    void dispatchCustomEvent(String event, String message);
}
