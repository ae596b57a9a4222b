package com.quaradex.androidtv.interfaces;

/**
 * A sender of remote keys: MediaButtonIntentReceiver hands each mapped key code to its listeners.
 */
public interface MediaKeyHandler {

    void dispatchKey(int keyCode);
}
