/*
 * Copies bytes start to start+length-1 into a new array.
 */
package com.garrorel.utils;

import java.util.Arrays;

public class ArraysUtils {

	public static byte[] getSubArray(byte[] array, int start, int length) {
		return Arrays.copyOfRange(array, start, start + length);
	}
}
