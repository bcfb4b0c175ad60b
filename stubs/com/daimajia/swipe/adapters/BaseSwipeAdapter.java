// Stands in for com.daimajia.swipe.adapters.BaseSwipeAdapter (library not served): rows come from generateView/fillValues; in Single mode opening a row closes the one open before.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

public abstract class BaseSwipeAdapter extends BaseAdapter {

	private Attributes.Mode mode = Attributes.Mode.Single;
	private SwipeLayout openLayout;
	private SwipeLayout.OnOpenListener openListener = new SwipeLayout.OnOpenListener() {
		@Override
		public void onOpen(SwipeLayout layout) {
			if (mode == Attributes.Mode.Single && openLayout != null && openLayout != layout) {
				openLayout.close();
			}
			openLayout = layout;
		}
	};

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	public void setMode(Attributes.Mode mode) {
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
			((SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position))).setOnOpenListener(openListener);
		}
		fillValues(position, v);
		return v;
	}
}
