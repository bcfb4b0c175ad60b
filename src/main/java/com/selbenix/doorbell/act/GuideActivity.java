/*
 * Shows the four guide pictures in a ViewPager whose pages are built once in findViewById and
 * handed out by an adapter over that list. The last picture is wrapped in a FrameLayout with a
 * button image and its label at the bottom. Tapping the button stores the launch flag and opens
 * the login screen. needReInit returns false, so no stored login is restored on this screen.
 */
package com.selbenix.doorbell.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenix.doorbell.R;

import java.util.ArrayList;

/**
 * 首次启动的引导页：翻看几张图片，最后一页点击进入登录
 */
public class GuideActivity extends BaseAct {

	private static final int[] PAGES = { R.drawable.img_index1, R.drawable.img_index2,
			R.drawable.img_index3, R.drawable.img_index4 };

	private ViewPager mPager;
	private ImageView mOk;
	private ArrayList<View> mViews = new ArrayList<View>();

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected boolean needReInit() {
		return false;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.guide);
	}

	@Override
	protected void findViewById() {
		mPager = (ViewPager) findViewById(R.id.contentPager);
		for (int i = 0; i < PAGES.length; i++) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(PAGES[i]);
			mViews.add(page);
		}
		// 最后一页上加"立即体验"
		mOk = new ImageView(this);
		mOk.setImageResource(R.drawable.img_index_ok);
		FrameLayout last = new FrameLayout(this);
		// remove takes the last ImageView out of the list so it can sit inside the frame; adding
		// the frame back keeps the list at four pages.
		last.addView(mViews.remove(PAGES.length - 1));
		last.addView(mOk, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// 按钮上的字：与按钮同高、居中，点击落到按钮上
		TextView word = new TextView(this);
		word.setText("立即体验");
		word.setTextColor(Color.BLACK);
		word.setGravity(Gravity.CENTER);
		// The drawable's own height is known before layout, so the label is at least as tall as
		// the button image.
		word.setMinHeight(mOk.getDrawable().getIntrinsicHeight());
		last.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mViews.add(last);
	}

	@Override
	protected void setListener() {
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goLogin();
			}
		});
	}

	@Override
	protected void processLogic() {
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(mViews.get(position));
				return mViews.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		});
	}

	/**
	 * 记下这个版本已经启动过（SplashAct按版本号读取），然后去登录
	 */
	private void goLogin() {
		// commit writes synchronously before the login screen starts; finish then takes the guide
		// off the back stack, so back from login does not return here.
		getSharedPreferences("setting", MODE_PRIVATE).edit()
				.putBoolean(getVersionCode(this), false).commit();
		startActivity(new Intent(this, LoginAct.class));
		finish();
	}
}
