package com.selbenix.doorbell.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that turns to the next or previous picture on a horizontal swipe and reports a
 * long press, both to its activity.
 */
public class DragImageView extends ImageView {

	/** Implemented by the activity that shows the pictures. */
	public interface SwitchPicture {
		void switchNext();

		void switchPre();

		void OnLongClick();
	}

	private Activity mActivity;
	private int screen_W, screen_H;
	private float downX, downY;
	private GestureDetector mDetector;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (mActivity instanceof SwitchPicture) {
					((SwitchPicture) mActivity).OnLongClick();
				}
			}
		});
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && mActivity instanceof SwitchPicture) {
			float dx = event.getX() - downX;
			// a mostly horizontal swipe over a sixth of the screen width: to the left shows the
			// next picture, to the right the previous one
			if (Math.abs(dx) > Math.abs(event.getY() - downY) && Math.abs(dx) > screen_W / 6) {
				if (dx < 0) {
					((SwitchPicture) mActivity).switchNext();
				} else {
					((SwitchPicture) mActivity).switchPre();
				}
			}
		}
		return true;
	}
}
