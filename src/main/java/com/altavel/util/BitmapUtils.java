package com.altavel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	/** Decodes an image file; null when it cannot be read. */
	public static Bitmap loadLocalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
