/*
 * Converts dip to pixels by the screen density, rounding to the nearest pixel: 5 dip at density
 * 2.75 gives 14.
 */
package com.selbenix.doorbell.view;

import android.content.Context;

/**
 * Unit conversions for views.
 */
public class ConvertUtils {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
