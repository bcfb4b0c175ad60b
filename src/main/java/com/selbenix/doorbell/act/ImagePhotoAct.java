/*
 * Shows a list of image URLs as full-screen pages the user can swipe through, starting at a chosen
 * page. The URLs and start index come from the launching Intent's "urls" and "position" extras,
 * which LocalImageAct fills in. findViewById must run before processLogic, because processLogic
 * fills the mViews list and notifies the adapter created there. One ImageView is built per URL up
 * front, and the pager adapter only adds these views to the pager and removes them again.
 */
package com.selbenix.doorbell.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbenix.doorbell.R;

import java.util.ArrayList;

public class ImagePhotoAct extends BaseAct {
	/**
	 * Each page's ImageView is kept here for the whole life of the activity, indexed by page
	 * position, and the adapter reads it by index.
	 */
	private ViewPager mPager;
	private ArrayList<ImageView> mViews;
	private MyPagerAdapter mAdapter;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.image_photo_act);
	}

	@Override
	protected void findViewById() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		mViews = new ArrayList<>();
		// The adapter starts with zero pages because mViews is still empty; processLogic adds the
		// views and then notifies it.
		mAdapter = new MyPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	protected void setListener() {

	}

	@Override
	protected void processLogic() {
		Intent intent = getIntent();
		ArrayList<String> urls = intent.getStringArrayListExtra("urls");
		// Falls back to the first page when the caller supplies no index.
		int position = intent.getIntExtra("position", 0);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// One MATCH_PARENT params object is shared by every page, and each page scales its image
		// to fit inside the pager without cropping.
		for (String url : urls) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The load is started for every URL now, not as pages come into view.
			MyApp.mImageLoader.displayImage(url, iv, MyApp.options);
			mViews.add(iv);
		}
		// The pager must be notified before setCurrentItem, or it still sees zero pages and cannot
		// move to the requested index.
		mAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(position);
	}

	/**
	 * Every callback is empty, so page changes trigger no extra work.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	public class MyPagerAdapter extends PagerAdapter {

		/**
		 * Removing the view detaches it from the pager but leaves it in mViews, so instantiateItem
		 * can attach it again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		/**
		 * The view is added at child index 0 and returned as the page key itself, which is why
		 * isViewFromObject can compare by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position), 0);
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * Returning null means the adapter saves no state of its own.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}
}
