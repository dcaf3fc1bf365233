/*
 * Converts between Bitmap and BitmapDrawable in both directions, passing null through as null
 * instead of throwing.
 */
package com.sl.hahale.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap与Drawable的转换
 */
public final class ImageTools {

	public static BitmapDrawable BitmapToDrawable(Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	public static Bitmap DrawableToBitmap(BitmapDrawable drawable) {
		return drawable == null ? null : drawable.getBitmap();
	}
}
