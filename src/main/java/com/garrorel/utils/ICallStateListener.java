/*
 * Callbacks a listener receives for call, off-hook and idle states.
 */
package com.garrorel.utils;

public interface ICallStateListener {
	void onCall();

	void onOffHook();

	void onIdle();
}
