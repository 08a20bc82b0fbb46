/*
 * Turns headset and media-key broadcasts into RadioHelper calls: audio becoming noisy, for example
 * when headphones are unplugged, stops playback, and media-key presses start, stop or switch
 * stations. registerListener makes this receiver the AudioManager target for media buttons and
 * counts each registration in a static counter. unregisterListener decrements that counter and
 * unregisters the receiver only when the count returns to zero.
 */
package com.garrorel.animeradio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {

	static String tag = "MediaButtonIntent";
	static boolean inDebug = true;
	private static int registrationCount = 0;

	public static void log(String s) {
		if (inDebug && s != null) {
			Log.i(tag, s);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String intentAction = intent.getAction();

		if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON) || AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
			KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// A noisy broadcast stops playback whatever key extra it carries; only media-button
			// broadcasts reach the key handling.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
				RadioHelper.stopPlayback(context);
			}

			else if (keyEvent != null && Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

				// Only ACTION_DOWN is acted on, so a press and release, which delivers both a down
				// and an up event, triggers one action.
				log("Action ---->" + intentAction + "  KeyEvent----->" + keyEvent.toString());

				int keycode = keyEvent.getKeyCode();

				// The key code is compared with each constant in turn and at most one matches.
				// Play, play/pause and the headset hook all call playStream, and pause and stop
				// both call stopPlayback.
				if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
					RadioHelper.playNextStation(context);
				}
				if (KeyEvent.KEYCODE_MEDIA_PLAY == keycode) {
					RadioHelper.playStream(context);
				}
				if (KeyEvent.KEYCODE_MEDIA_PAUSE == keycode) {
					RadioHelper.stopPlayback(context);
				}
				if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
					RadioHelper.playStream(context);
				}
				if (KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
					RadioHelper.playStream(context);
				}
				if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode) {
					RadioHelper.playPrevStation(context);
				}
				if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {
					RadioHelper.stopPlayback(context);
				}
			}

			// Aborting an ordered broadcast keeps lower-priority receivers from also handling the
			// same key or noisy event.
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}

		} else if (intentAction.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {

		}
	}

	public static void registerListener(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
		am.registerMediaButtonEventReceiver(mediaButtonReceiver);
		registrationCount++;
		log("Register, count: " + registrationCount);
	}

	@SuppressWarnings("unused")
	private static void unregisterListener(Context context) {
		// After two registerListener calls, one unregister leaves the count at 1, so the receiver
		// stays registered; the second unregister reaches 0 and releases it.
		registrationCount--;
		if (registrationCount == 0) {
			log("Unregister succesfull");
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
			am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		} else {
			log("Unregister, count: " + registrationCount);
		}
	}
}
