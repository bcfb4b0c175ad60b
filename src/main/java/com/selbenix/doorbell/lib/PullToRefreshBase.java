/*
 * Header and footer bars start at height 0 around the view, which takes the remaining space by
 * weight. onInterceptTouchEvent notes where a touch starts and takes over the gesture once
 * startPull sees enough movement in an allowed direction. onTouchEvent then sizes the matching bar
 * to half the finger distance. On release, a bar at or past mRefreshHeight switches to refreshing
 * and calls the listener, and a shorter one collapses. While mRefreshing is set both handlers
 * return false, so touches go to the child until onRefreshComplete.
 */
package com.selbenix.doorbell.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.view.ConvertUtils;

/**
 * A column of a header, a refreshable view and a footer. Pulling the view down at its top (or up
 * at its bottom, as the layout's "mode" attribute allows) past the refresh height starts a
 * refresh, which lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	/** Values of the "mode" attribute; getTheMode() tells which way the refresh was pulled. */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 1;
	public static final int MODE_PULL_UP_TO_REFRESH = 2;

	/**
	 * Bit mask from the mode attribute: 1 is down, 2 is up, 3 is both; the default is pull down
	 * only.
	 */
	private int mMode;
	/**
	 * Direction of the last started refresh, set only on release; it is 0 until the first refresh.
	 */
	private int mCurrentMode;
	/**
	 * 0 while no pull is under way, otherwise the direction picked by startPull; cleared on
	 * ACTION_DOWN and after release.
	 */
	private int mPullDir;
	private boolean mRefreshing;
	private float mStartY;
	/**
	 * Height last given to a bar by setBar; the release test compares it with mRefreshHeight.
	 */
	private int mPulled;
	private int mRefreshHeight;
	private int mTouchSlop;
	private View mHeader, mFooter;
	private OnRefreshListener mOnRefreshListener;
	T mRefreshableView;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInt(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN_TO_REFRESH);
		a.recycle();
		mRefreshHeight = ConvertUtils.dip2px(context, 60);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = addBar(context, R.drawable.pulltorefresh_down_arrow);
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the view fill whatever the two bars leave.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		mFooter = addBar(context, R.drawable.pulltorefresh_up_arrow);
	}

	private View addBar(Context context, int arrow) {
		View bar = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		((ImageView) bar.findViewById(R.id.pull_to_refresh_image)).setImageResource(arrow);
		addView(bar, LayoutParams.MATCH_PARENT, 0);
		return bar;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public int getTheMode() {
		return mCurrentMode;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		setBar(mHeader, 0);
		setBar(mFooter, 0);
	}

	/** Starts a pull once the finger moved past the touch slop where the view allows it. */
	private boolean startPull(float dy) {
		// Positive dy means the finger moved down, and that way is tested first; neither branch
		// clears a direction already chosen.
		if (dy > mTouchSlop && (mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown()) {
			mPullDir = MODE_PULL_DOWN_TO_REFRESH;
		} else if (dy < -mTouchSlop && (mMode & MODE_PULL_UP_TO_REFRESH) != 0 && isReadyForPullUp()) {
			mPullDir = MODE_PULL_UP_TO_REFRESH;
		}
		return mPullDir != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mStartY = ev.getY();
			mPullDir = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the rest of the gesture from the child, so onTouchEvent
			// receives the following moves.
			return startPull(ev.getY() - mStartY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		float dy = ev.getY() - mStartY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPullDir = 0;
			// Claiming the down keeps later events coming here when no child took the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPullDir != 0 || startPull(dy)) {
				// Half the finger distance: a 130 px drag gives a 65 px bar, which passes a 60 dp
				// refresh height at density 1.
				int pulled = (int) Math.abs(dy) / 2;
				// only the way the pull started counts
				if ((mPullDir == MODE_PULL_DOWN_TO_REFRESH) != (dy > 0)) {
					// Moving back past the start point shrinks the bar to 0 instead of switching
					// to the other bar.
					pulled = 0;
				}
				setBar(mPullDir == MODE_PULL_DOWN_TO_REFRESH ? mHeader : mFooter, pulled);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The last bar height decides. A pull that never started leaves mPullDir at 0, and
			// onRefreshComplete resets both bars.
			if (mPullDir != 0 && mPulled >= mRefreshHeight) {
				mRefreshing = true;
				mCurrentMode = mPullDir;
				setBar(mPullDir == MODE_PULL_DOWN_TO_REFRESH ? mHeader : mFooter, mRefreshHeight);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				onRefreshComplete();
			}
			mPullDir = 0;
			return true;
		}
		return false;
	}

	/** Shows a bar at the given height, with the hint for the pull or the refresh. */
	private void setBar(View bar, int height) {
		// Every call records the height, including the resets to 0 from onRefreshComplete.
		mPulled = height;
		TextView text = (TextView) bar.findViewById(R.id.pull_to_refresh_text);
		if (mRefreshing) {
			text.setText(R.string.xlistview_header_hint_loading);
		} else if (bar == mHeader) {
			text.setText(height >= mRefreshHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		} else {
			text.setText(height >= mRefreshHeight ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
		// While refreshing, the arrow is hidden and the progress indicator is shown in its place.
		bar.findViewById(R.id.pull_to_refresh_image).setVisibility(mRefreshing ? View.GONE : View.VISIBLE);
		bar.findViewById(R.id.pull_to_refresh_progress).setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		// The layout params are changed in place; requestLayout makes the new height take effect.
		bar.getLayoutParams().height = height;
		bar.requestLayout();
	}
}
