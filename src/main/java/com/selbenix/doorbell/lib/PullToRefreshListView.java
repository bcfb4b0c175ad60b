/*
 * Supplies a ListView to PullToRefreshBase and works out, from the rows on screen, when the list
 * sits at its first or last row.
 */
package com.selbenix.doorbell.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.selbenix.doorbell.lib.internal.EmptyViewMethodAccessor;

/**
 * A ListView that refreshes when pulled past its first or last row.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * Passes setEmptyViewInternal straight to ListView's own setEmptyView.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// the layout's id stays with this wrapper
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		// An empty list is always ready; otherwise the first row must be shown with its top no
		// higher than the top padding, so a partly scrolled first row does not count.
		return lv.getChildCount() == 0
				|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		int last = lv.getChildCount() - 1;
		// Mirror of the pull-down test: either there are no rows, or the last adapter row is shown
		// with its bottom inside the bottom padding.
		return last < 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1
				&& lv.getChildAt(last).getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
