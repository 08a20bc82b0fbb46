/*
 * Forwards telephony call-state changes to an ICallStateListener: ringing goes to onCall, off-hook
 * to onOffHook and idle to onIdle. Any other state is ignored, and the incoming number is not
 * passed on.
 */
package com.garrorel.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallListener extends PhoneStateListener {
	private final ICallStateListener listener;

	public CallListener(ICallStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			listener.onCall();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			listener.onOffHook();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			listener.onIdle();
			break;
		}
	}
}
