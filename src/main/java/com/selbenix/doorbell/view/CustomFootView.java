/*
 * Builds a centered horizontal footer row for list loading: a small icon that spins without end,
 * followed by a black 14sp "loading more" text hint. Everything is created in the constructor,
 * which is the only entry point. The rotation starts at once, so the icon is already spinning when
 * the view is first shown.
 */
package com.selbenix.doorbell.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenix.doorbell.R;

public class CustomFootView extends LinearLayout {

	public CustomFootView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		ImageView loadingIcon = new ImageView(context);
		// The icon is a 22dp square, converted to pixels so that it keeps the same physical size
		// across screen densities.
		LayoutParams iconParams = new LayoutParams(ConvertUtils.dip2px(context, 22),
                ConvertUtils.dip2px(context, 22));
		loadingIcon.setLayoutParams(iconParams);
		// Pivots at half the icon's width and height, so it turns about its own center. With the
		// linear interpolator, the 1000 ms duration and infinite repeat, it makes one steady turn
		// per second.
		RotateAnimation animation = new RotateAnimation(0.0f, 359.0f, 
				  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(1000);
		loadingIcon.setBackgroundResource(R.drawable.loading1_bar);
		loadingIcon.startAnimation(animation);
		addView(loadingIcon);
 
		TextView hint = new TextView(context);
		hint.setText("正在加载更多...");
		hint.setTextSize(14);
		hint.setTextColor(Color.BLACK);
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts 6dp to pixels, rounding to the nearest pixel. At density 2.0, 6*2+0.5 = 12.5,
		// which truncates to 12 px. This becomes the gap between the icon and the text.
		int px6 = (int) (6*scale + 0.5f);
		hint.setPadding(px6, 0, 0, 0);
		addView(hint);
	}

}
