/*
 * Writes three boolean flags into a media-session extras bundle under fixed keys, reserving or
 * releasing Android Auto control slots for the queue, skip-to-next and skip-to-previous actions.
 * Values already under these keys are overwritten, and false is written as false rather than
 * removing the key.
 */
package com.garrorel.utils;

import android.os.Bundle;

public class CarHelper {
	private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
	private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
	private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

	/** Tells Android Auto to keep the control slots for these actions even when they are unavailable. */
	public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
		extras.putBoolean(SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
		extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
		extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
	}
}
