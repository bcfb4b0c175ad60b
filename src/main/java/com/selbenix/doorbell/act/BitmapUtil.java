package com.selbenix.doorbell.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads pictures scaled down to about the size they are shown at.
 */
public class BitmapUtil {

	/**
	 * Decodes a drawable picture, sampled down while it stays at least width x height.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId, int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opt);
		opt.inSampleSize = Math.max(1, Math.min(opt.outWidth / Math.max(width, 1),
				opt.outHeight / Math.max(height, 1)));
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(context.getResources(), resId, opt);
	}
}
