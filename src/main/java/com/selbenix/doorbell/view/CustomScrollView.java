/*
 * dispatchTouchEvent sees every touch before the ScrollView scrolls, and grows the header by half
 * the downward pull while the content is at its top. A release at refreshHeight (50 dp) or more,
 * with a listener set, sets status down, holds the header open and calls headRefresh. pullDown
 * later closes the header. While status is down, touches reach the ScrollView without being looked
 * at.
 */
package com.selbenix.doorbell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.view.interfaces.OnRefreshHeadListener;

/**
 * A ScrollView that refreshes when pulled down at its top. Its content is put in a column
 * between a pull header and a CustomFootView.
 */
public class CustomScrollView extends ScrollView {

	public enum Status {
		normal, down
	}

	private Status status = Status.normal;
	private OnRefreshHeadListener headListener;
	private TextView head;
	private CustomFootView foot;
	private float startY;
	private int pulled;
	private int refreshHeight;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeight = ConvertUtils.dip2px(context, 50);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The single inflated child is taken out and rewrapped; foot exists only after this runs,
		// so setFootView must come after inflation.
		View content = getChildAt(0);
		removeAllViews();
		LinearLayout box = new LinearLayout(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		head = new TextView(getContext());
		head.setGravity(Gravity.CENTER);
		box.addView(head, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		if (content != null) {
			box.addView(content);
		}
		foot = new CustomFootView(getContext());
		box.addView(foot);
		addView(box);
	}

	public void setOnRefreshHeadListener(OnRefreshHeadListener headListener) {
		this.headListener = headListener;
	}

	public void setFootView(boolean show) {
		foot.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the enum name, "normal" or "down".
	 */
	public String getPullStatus() {
		return status.toString();
	}

	/** Ends the refresh started by pulling down. */
	public void pullDown() {
		status = Status.normal;
		setHead(0);
	}

	/** Ends a pull that was not a pull down. */
	public void pullUp() {
		status = Status.normal;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (status != Status.down) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// the pull is counted from where the content reached its top
				if (getScrollY() > 0) {
					startY = ev.getY();
				}
				// A finger 120 px below startY gives a 60 px header, past a 50 dp height at
				// density 1; pulling upward gives 0.
				setHead(Math.max(0, (int) (ev.getY() - startY) / 2));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// With no listener set, the header collapses instead of entering status down.
				if (pulled >= refreshHeight && headListener != null) {
					status = Status.down;
					setHead(refreshHeight);
					headListener.headRefresh();
				} else {
					setHead(0);
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setHead(int height) {
		pulled = height;
		if (status == Status.down) {
			head.setText(R.string.xlistview_header_hint_loading);
		} else {
			head.setText(height >= refreshHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		// Layout is requested only when the height changes, since every move event calls this.
		if (head.getLayoutParams().height != height) {
			head.getLayoutParams().height = height;
			head.requestLayout();
		}
	}
}
