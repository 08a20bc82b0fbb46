package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class BlurImageProcessor {

	/** Returns a blurred copy (a horizontal then a vertical box blur); the source is left untouched. */
	public static Bitmap fastblur(Context context, Bitmap source, int radius) {
		int w = source.getWidth(), h = source.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		boxBlur(pixels, temp, w, h, radius, 1, w);
		boxBlur(temp, pixels, h, w, radius, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Averages every pixel with its radius neighbours along a line, for lineCount lines of length
	 * pixels. Pixel k of line l is at l * lineStep + k * step; edge pixels repeat past the ends.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lineCount, int radius, int step, int lineStep) {
		int div = 2 * radius + 1;
		for (int l = 0; l < lineCount; l++) {
			int base = l * lineStep;
			int[] sum = new int[4];
			for (int k = -radius; k <= radius; k++)
				add(sum, in[base + clamp(k, length) * step], 1);
			for (int k = 0; k < length; k++) {
				out[base + k * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
				add(sum, in[base + clamp(k + radius + 1, length) * step], 1);
				add(sum, in[base + clamp(k - radius, length) * step], -1);
			}
		}
	}

	private static void add(int[] sum, int pixel, int sign) {
		sum[0] += sign * (pixel >>> 24);
		sum[1] += sign * ((pixel >> 16) & 0xff);
		sum[2] += sign * ((pixel >> 8) & 0xff);
		sum[3] += sign * (pixel & 0xff);
	}

	private static int clamp(int i, int length) {
		return Math.max(0, Math.min(length - 1, i));
	}

	/** Scales the bitmap to cover width x height and crops the centre to exactly that size. */
	public static Bitmap prepareLagreIcon(Context context, Bitmap bitmap, int height, int width) {
		return ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}
}
