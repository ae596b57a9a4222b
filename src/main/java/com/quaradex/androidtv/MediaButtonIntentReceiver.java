/*
 * Turns media-button broadcasts into integer codes and hands each code to every listener in a
 * static list that all receiver instances share. For each broadcast that carries a key event, the
 * receiver registers itself with AndroidTV, maps the key through a switch, removes itself again
 * and then ends an ordered broadcast.
 */
package com.quaradex.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.quaradex.androidtv.interfaces.MediaKeyHandler;
import com.quaradex.androidtv.plugin.AndroidTV;

import eu.quaradex.cordova.video.interfaces.MediaButtonEventListener;

import java.util.ArrayList;

public class MediaButtonIntentReceiver
extends BroadcastReceiver
implements MediaKeyHandler
{
	/**
	 * Static, so listeners added from anywhere reach whichever receiver instance the system
	 * creates for a broadcast. Duplicates are kept, so a listener added twice gets each code
	 * twice.
	 */
	static ArrayList<MediaButtonEventListener> listeners = new ArrayList<MediaButtonEventListener>();
	
	public static void addListener(MediaButtonEventListener listener){
		listeners.add(listener);
	}
	
	public static void removeListener(MediaButtonEventListener listener){
		listeners.remove(listener);
	}
	
	@Override
	public void dispatchKey(int keyCode) {
		for (MediaButtonEventListener listener : listeners)
		{
			listener.sendKeyCode(keyCode);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a key event returns before any registration.
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (keyEvent == null)
			return;
		// The receiver is added to AndroidTV for this one broadcast and removed again after the
		// switch, whichever key arrived.
		AndroidTV.addListener(this);
		// Only the key-down is dispatched, so a press, which also sends a key-up, counts once.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
		switch (keyEvent.getKeyCode()) {
		// Media keys are sent as fixed codes, and the four coloured programme keys keep their own
		// Android key code values. Any other key sends nothing.
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			dispatchKey(1000);
			break;

		case KeyEvent.KEYCODE_MEDIA_PLAY:
			dispatchKey(1001);
			break;

		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			dispatchKey(1002);
			break;

		case KeyEvent.KEYCODE_MEDIA_NEXT:
			dispatchKey(1004);
			break;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			dispatchKey(1005);
			break;

		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			dispatchKey(1007);
			break;

		case KeyEvent.KEYCODE_MEDIA_REWIND:
			dispatchKey(1006);
			break;
		case KeyEvent.KEYCODE_CAPTIONS:
			dispatchKey(1008);
			break;
		case KeyEvent.KEYCODE_PROG_GREEN:
			dispatchKey(KeyEvent.KEYCODE_PROG_GREEN);
			break;
		case KeyEvent.KEYCODE_PROG_RED:
			dispatchKey(KeyEvent.KEYCODE_PROG_RED);
			break;
		case KeyEvent.KEYCODE_PROG_BLUE:
			dispatchKey(KeyEvent.KEYCODE_PROG_BLUE);
			break;
		case KeyEvent.KEYCODE_PROG_YELLOW:
			dispatchKey(KeyEvent.KEYCODE_PROG_YELLOW);
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			dispatchKey(1003);
			break;

		}
		AndroidTV.removeListener(this);
		// Aborting keeps lower-priority receivers from also getting the key, and it applies only
		// to ordered broadcasts.
		if (  isOrderedBroadcast()  ) 
		 abortBroadcast();   

	}

}
