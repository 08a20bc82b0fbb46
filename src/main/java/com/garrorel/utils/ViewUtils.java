package com.garrorel.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ViewUtils {

	/** Tints a mutated copy, so other users of the same resource keep their colour. */
	public static Drawable coloriseDrawable(Drawable drawable, int color) {
		Drawable result = drawable.mutate();
		result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return result;
	}
}
