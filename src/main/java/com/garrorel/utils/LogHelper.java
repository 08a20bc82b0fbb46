/*
 * Thin wrappers over Android's Log: the one-argument i logs under a fixed tag, while the others
 * join every vararg with no separator into one message logged under the caller's tag.
 */
package com.garrorel.utils;

import android.util.Log;

public class LogHelper {
	private static final String TAG = "LogHelper";

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void i(String tag, Object... messages) {
		Log.i(tag, join(messages));
	}

	public static void d(String tag, Object... messages) {
		Log.d(tag, join(messages));
	}

	public static void e(String tag, Object... messages) {
		Log.e(tag, join(messages));
	}

	private static String join(Object[] messages) {
		StringBuilder sb = new StringBuilder();
		for (Object m : messages)
			sb.append(m);
		return sb.toString();
	}
}
