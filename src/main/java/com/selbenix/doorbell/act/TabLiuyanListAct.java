/*
 * Shows the messages of the last 7, 30 or 90 days, chosen by three tabs, as a date-grouped grid of
 * thumbnail cells with three cells per row. Tab clicks, pull-to-refresh and processLogic call
 * getDatas, which registers this activity as listener on a new Application and requests the list
 * for a date range. The results come back through onApplicationLoaded or onApplicationError, which
 * hand JSON (or null) to setDatas; setDatas caches or restores it, parses it into msgBean, and
 * updateDatas and updateUI rebuild the container. Edit mode shows the checkboxes collected in
 * boxs, and delete sends the ids of the checked beans; on success those beans are dropped from
 * msgBean and the grid is redrawn.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbenix.doorbell.R;
import com.selbenix.doorbell.view.CustomScrollView;
import com.selbenix.doorbell.view.interfaces.OnRefreshHeadListener;
import com.selbenix.pocketdisk.bean.MessageBean;
import com.selbenix.pocketdisk.bean.MessageBeanList;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.IApplication.LogicType;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.MsgList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class TabLiuyanListAct extends BaseAct implements
		OnRefreshHeadListener {

	private TextView tv_one, tv_two, tv_three;
	private LinearLayout mContainer;
	private LayoutInflater mInflater;
	private TextView mSelectedTV;
	private View view1, view2, view3;
	private CustomScrollView scrollView;
	private Button btn_edit, btn_cancel, btn_all, btn_no, btn_delete;
	private LinearLayout menu;
	private Animation out;
	private Animation in;
	// Tags stored on the three tab TextViews; they pick the range in getStartDate and the tab to
	// reload in headRefresh.
	public final static String TEXT_ONE = "one";
	public final static String TEXT_TWO = "two";
	public final static String TEXT_THREE = "three";

	// Key of the tab most recently loaded; it is updated before each getDatas call from a tab or
	// refresh.
	public String current = TEXT_ONE;

	// Formats the request range and the per-day group keys; the fixed-width, zero-padded pattern
	// is what lets getKeyArrayList sort keys as plain strings.
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());

	// Checkboxes of every visible cell, rebuilt on each redraw; each box's tag is the MessageBean
	// of its cell, which delete and select-all rely on.
	private List<CheckBox> boxs = new ArrayList<CheckBox>();

	/** 留言列表消息*/
	public final static String TYPE_STR = "ly_info";
	
	// Last parsed list; the delete callback removes beans from it and re-serializes it, so it must
	// hold the same bean objects as the checkbox tags.
	private MessageBeanList msgBean = new MessageBeanList();

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.tab_liuyan_act);
		in = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		// Both animations are played on the bottom menu by toggleMode, so they must be loaded
		// before the first toggle.
		out = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
	}

	@Override
	protected void findViewById() {
		mInflater = LayoutInflater.from(this);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_no = (Button) findViewById(R.id.btn_no);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		tv_one = (TextView) findViewById(R.id.ly_tv_time_one);
		tv_two = (TextView) findViewById(R.id.ly_tv_time_two);
		tv_three = (TextView) findViewById(R.id.ly_tv_time_three);
		view1 = findViewById(R.id.view_1);
		view2 = findViewById(R.id.view_2);
		view3 = findViewById(R.id.view_3);
		mContainer = (LinearLayout) findViewById(R.id.ly_ll_container);
		menu = (LinearLayout) findViewById(R.id.menu);
		scrollView = (CustomScrollView) findViewById(R.id.cl);
		scrollView.setFootView(false);
		scrollView.setOnRefreshHeadListener(this);
	}

	@Override
	protected void setListener() {
		OnClickListener tvListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackgColor(v);
			}
		};

		btn_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMode();
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMode();
			}
		});

		btn_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCheckBox(true);
				btn_no.setVisibility(View.VISIBLE);
				btn_all.setVisibility(View.GONE);
			}
		});

		btn_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCheckBox(false);
				btn_all.setVisibility(View.VISIBLE);
				btn_no.setVisibility(View.GONE);
			}
		});

		btn_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a comma-joined id list, e.g. checked ids 12 and 15 give "12,15," which is
				// trimmed to "12,15" before sending; nothing is sent when no box is checked.
				String ids = "";

				List<MessageBean> msgs = new ArrayList<MessageBean>();

				MessageBean m;
				for (CheckBox box : boxs) {
					if (box.isChecked()) {
						m = (MessageBean) box.getTag();
						msgs.add(m);
						ids = ids + m.getId() + ",";
					}
				}
				if (ids.length() > 0) {
					IApplication mApp = getApp();
					// The checked beans ride along as user data so onApplicationLoaded can read
					// them back with getUserData and remove exactly those from msgBean.
					mApp.setUserData(msgs);
					mApp.deleteMessage(ids.substring(0, ids.length() - 1));
				}

			}
		});

		tv_one.setOnClickListener(tvListener);
		tv_two.setOnClickListener(tvListener);
		tv_three.setOnClickListener(tvListener);

		tv_one.setTag(TEXT_ONE);
		tv_two.setTag(TEXT_TWO);
		tv_three.setTag(TEXT_THREE);
		// Default selection, so headRefresh has a tab to reload even before the user taps one.
		mSelectedTV = tv_one;
	}

	private void setCheckBox(boolean s) {
		for (CheckBox box : boxs) {
			box.setChecked(s);
		}
	}

	private void setCheckBoxVisibility(int v) {
		for (CheckBox box : boxs) {
			box.setVisibility(v);
		}
	}

	private boolean EDIT_MODE = false;

	// Flips EDIT_MODE and swaps the edit/cancel buttons and the bottom menu; entering edit mode
	// always starts with the "all" button showing. The final step shows or hides all current
	// checkboxes to match the new mode.
	private void toggleMode() {
		if (EDIT_MODE) {
			menu.startAnimation(out);
			menu.setVisibility(View.GONE);
			btn_cancel.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
			EDIT_MODE = false;

			btn_no.setVisibility(View.VISIBLE);
			btn_all.setVisibility(View.GONE);
		} else {
			menu.startAnimation(in);
			btn_no.setVisibility(View.GONE);
			btn_all.setVisibility(View.VISIBLE);

			menu.setVisibility(View.VISIBLE);
			btn_cancel.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.GONE);
			EDIT_MODE = true;
		}
		setCheckBoxVisibility(EDIT_MODE ? View.VISIBLE : View.GONE);
	}

	private void disableView() {
		tv_one.setTextColor(Color.DKGRAY);
		tv_two.setTextColor(Color.DKGRAY);
		tv_three.setTextColor(Color.DKGRAY);
		view1.setBackgroundResource(R.drawable.bg_line_gray);
		view2.setBackgroundResource(R.drawable.bg_line_gray);
		view3.setBackgroundResource(R.drawable.bg_line_gray);
	}

	// Highlights the tapped tab (opaque orange ARGB text plus the yellow underline) after
	// disableView resets all three, then loads that tab's range; a view with none of the three
	// tags is only highlighted.
	public void setBackgColor(View v) {

		disableView();

		TextView tv = (TextView) v;
		mSelectedTV = tv;
		tv.setTextColor(0xFFFF8000);

		if (tv == tv_one) {
			view1.setBackgroundResource(R.drawable.bg_line_yellow);
		} else if (tv == tv_two) {
			view2.setBackgroundResource(R.drawable.bg_line_yellow);
		} else if (tv == tv_three) {
			view3.setBackgroundResource(R.drawable.bg_line_yellow);
		}

		String tag = (String) v.getTag();
		if (TEXT_ONE.equals(tag)) {
			current = TEXT_ONE;
			getDatas(TEXT_ONE);
		} else if (TEXT_TWO.equals(tag)) {
			current = TEXT_TWO;
			getDatas(TEXT_TWO);
		} else if (TEXT_THREE.equals(tag)) {
			current = TEXT_THREE;
			getDatas(TEXT_THREE);
		}
	}

	public void getDatas(String type) {

		String startDate = getStartDate(type);
		// The range always ends today; only its start depends on the tab.
		String endDate = dateFormat.format(new Date());

		// A new Application is created per request, with this activity as its listener, so the
		// result arrives through onApplicationLoaded or onApplicationError.
		Application app = new Application();
		app.addLogicListener(this);
		app.getMsgList(startDate, endDate);

	}

	// Moves today back by 7, 30 or 90 days for tags one, two and three; any other value leaves
	// count at 0, so the start is today itself.
	public String getStartDate(String type) {
		int count = 0;
		if (TEXT_ONE.equals(type)) {
			count = -7;
		} else if (TEXT_TWO.equals(type)) {
			count = -30;
		} else if (TEXT_THREE.equals(type)) {
			count = -90;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, count);
		return dateFormat.format(c.getTime());
	}

	@Override
	protected void processLogic() {
		getDatas(TEXT_ONE);
	}

	@Override
	public void onApplicationError(ErrorInfo obj, LogicType type) {
		
		// A failed list request shows the cached list instead and leaves edit mode; for every
		// callback the pull header is reset at the end by pullShow.
		if (type == LogicType.msgList) {
			setDatas(null);
			if (EDIT_MODE) {
				toggleMode();
			}
		}

		if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
			toast(obj.getErrorMsg());
		}

		pullShow();
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, LogicType type) {
		MsgList list;
		String str;
		if (obj.isHasError()) {
			if (type == LogicType.msgList) {
				setDatas(null);
				if (EDIT_MODE) {
					toggleMode();
				}
			}

			if (!TextUtils.isEmpty(obj.getErrorMsg())) {
				toast(obj.getErrorMsg());
			}

		} else {
			// setDatas runs before toggleMode so that the freshly built checkboxes, created
			// visible while EDIT_MODE is still true, are hidden by the toggle.
			if (type == LogicType.msgList) {
				list = (MsgList) obj;
				str = list.mJsonStr;
				setDatas(str);
				if (EDIT_MODE) {
					toggleMode();
				}
			} else if (type == LogicType.deleteMessage) {
				toast("删除成功");
				// The removal matches because these beans are the same objects taken from
				// msgBean's list for the checkbox tags, as long as msgBean was not reparsed in
				// between.
				List<MessageBean> deletedMsgs =  (List<MessageBean>)obj.getUserData();
				if (deletedMsgs != null) {
					msgBean.getList().removeAll(deletedMsgs);
				}
				// Re-serializing the shortened list and passing it to setDatas also refreshes the
				// cache, so a later fallback does not show deleted items; edit mode stays on here.
				Gson g = new Gson();
				str = g.toJson(msgBean);
				setDatas(str);
			}
		}
		pullShow();
	}

	// Non-empty JSON is stored in the cache under TYPE_STR; null or empty input falls back to the
	// cached JSON, and if that is empty too the method returns and leaves the current grid
	// untouched.
	public void setDatas(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			jsonStr = monitorDB.cache_select(TYPE_STR);
			if (TextUtils.isEmpty(jsonStr)) {
				return;
			}
		} else {
			monitorDB.cache_update(TYPE_STR, jsonStr);
		}

		Gson g = new Gson();

		msgBean = g.fromJson(jsonStr, MessageBeanList.class);

		updateDatas(msgBean.getList());
	}

	public void updateDatas(List<MessageBean> msgBeanList) {

		// Groups beans by their creation day string, keeping the order they have in the list
		// within each day; null entries are skipped and an empty or null list clears the grid and
		// the checkbox list.
		if (msgBeanList != null && msgBeanList.size() > 0) {
			HashMap<String, ArrayList<MessageBean>> map = new HashMap<String, ArrayList<MessageBean>>();
			String time;
			for (MessageBean bean : msgBeanList) {
				if (bean != null) {
					System.out.println("thumb="+ bean.getThumb());
					time = dateFormat.format(bean.getCreateTime());
					if (map.containsKey(time)) {
						map.get(time).add(bean);
					} else {
						ArrayList<MessageBean> beans = new ArrayList<MessageBean>();
						beans.add(bean);
						map.put(time, beans);
					}
				}
			}

			updateUI(map);
		} else {
			// 没有数据
			mContainer.removeAllViews();
			boxs.clear();
			mContainer.invalidate();
		}

	}

	public void updateUI(HashMap<String, ArrayList<MessageBean>> map) {

		// Clearing boxs together with the views keeps it in step with the checkboxes actually on
		// screen.
		mContainer.removeAllViews();
		boxs.clear();

		ArrayList<String> keyList = getKeyArrayList(map);

		for (String key : keyList) {

			System.out.println("时间：" + key + "，数量：" + map.get(key).size());

			ArrayList<MessageBean> list = map.get(key);

			LinearLayout tvView = (LinearLayout) mInflater.inflate(
					R.layout.liuyan_item_tv, null);

			TextView tv_view = (TextView) tvView
					.findViewById(R.id.ly_item_tv_date);
			tv_view.setText(key + "");
			mContainer.addView(tvView);

			LinearLayout view;

			RelativeLayout rl_01;
			RelativeLayout rl_02;
			RelativeLayout rl_03;
			ImageView iv1;
			ImageView iv2;
			ImageView iv3;
			TextView tv1;
			TextView tv2;
			TextView tv3;

			/** 每行显示的条数*/
			int number = 3;

			int size = list.size();

			int count;

			// Rows needed is the ceiling of size over three, e.g. 7 beans give 7 % 3 = 1, so 2 + 1
			// = 3 rows.
			if (size % number == 0) {
				count = size / number;
			} else {
				count = size / number + 1;
			}

			for (int i = 0; i < count; i++) {
				view = (LinearLayout) mInflater.inflate(R.layout.liuyan_item,
						null);

				rl_01 = (RelativeLayout) view.findViewById(R.id.ly_item_rl_01);
				rl_02 = (RelativeLayout) view.findViewById(R.id.ly_item_rl_02);
				rl_03 = (RelativeLayout) view.findViewById(R.id.ly_item_rl_03);

				// Cell k of row i shows bean i*3+k when it exists; with 7 beans, row 2 shows index
				// 6 and marks the other two cells INVISIBLE rather than GONE so the filled cell
				// keeps its width.
				if (i * number < size) {
					MessageBean bean = list.get(i * number);
					rl_01.setVisibility(View.VISIBLE);
					rl_01.setTag(bean);
					rl_01.setOnClickListener(rlClickListener);

					CheckBox box1 = (CheckBox) view
							.findViewById(R.id.ly_item_selected_01);

					box1.setTag(bean);
					boxs.add(box1);

					iv1 = (ImageView) view.findViewById(R.id.ly_item_iv_icon_01);

					MyApp.mImageLoader.displayImage(bean.getThumb(), iv1,
							MyApp.options);

					tv1 = (TextView) view.findViewById(R.id.ly_item_tv_time_01);
					tv1.setText(timeFormat.format(bean.getCreateTime()));
					// New checkboxes follow the current mode, since toggleMode only touches boxes
					// that already exist.
					if (EDIT_MODE) {
						box1.setVisibility(View.VISIBLE);
					} else {
						box1.setVisibility(View.GONE);
					}
				} else {
					rl_01.setVisibility(View.INVISIBLE);
				}

				if ((i * number + 1) < size) {
					MessageBean bean = list.get(i * number + 1);
					rl_02.setVisibility(View.VISIBLE);
					rl_02.setTag(bean);
					rl_02.setOnClickListener(rlClickListener);

					iv2 = (ImageView) view.findViewById(R.id.ly_item_iv_icon_02);

					CheckBox box2 = (CheckBox) view
							.findViewById(R.id.ly_item_selected_02);

					box2.setTag(bean);
					boxs.add(box2);

					MyApp.mImageLoader.displayImage(bean.getThumb(), iv2,
							MyApp.options);

					tv2 = (TextView) view.findViewById(R.id.ly_item_tv_time_02);
					tv2.setText(timeFormat.format(bean.getCreateTime()));
					if (EDIT_MODE) {
						box2.setVisibility(View.VISIBLE);
					} else {
						box2.setVisibility(View.GONE);
					}
				} else {
					rl_02.setVisibility(View.INVISIBLE);
				}

				if ((i * number + 2) < size) {
					MessageBean bean = list.get(i * number + 2);
					rl_03.setVisibility(View.VISIBLE);
					rl_03.setTag(bean);
					rl_03.setOnClickListener(rlClickListener);

					iv3 = (ImageView) view.findViewById(R.id.ly_item_iv_icon_03);

					
					MyApp.mImageLoader.displayImage(bean.getThumb(), iv3,
							MyApp.options);
					
					tv3 = (TextView) view.findViewById(R.id.ly_item_tv_time_03);

					CheckBox box3 = (CheckBox) view
							.findViewById(R.id.ly_item_selected_03);

					box3.setTag(bean);
					boxs.add(box3);
					tv3.setText(timeFormat.format(bean.getCreateTime()));
					if (EDIT_MODE) {
						box3.setVisibility(View.VISIBLE);
					} else {
						box3.setVisibility(View.GONE);
					}
				} else {
					rl_03.setVisibility(View.INVISIBLE);
				}

				mContainer.addView(view);
			}
		}
	}

	// Sorts day keys in descending string order; with the yyyy-MM-dd format this puts the newest
	// day first.
	public ArrayList<String> getKeyArrayList(
			HashMap<String, ArrayList<MessageBean>> map) {
		Object[] array = map.keySet().toArray();
		// 从大到小排序
		Arrays.sort(array, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String a = (String) lhs;
				String b = (String) rhs;
				return b.compareTo(a);
			}
		});
		ArrayList<String> keyList = new ArrayList<String>();
		for (int i = 0; i < array.length; i++) {
			keyList.add((String) array[i]);
		}
		return keyList;
	}

	public int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dipValue * scale + 0.5f);
	}

	public View.OnClickListener rlClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// In edit mode a cell tap does nothing, so selecting happens only through its
			// checkbox; otherwise the bean's file path is opened in PlayNativeVideoAct with extra
			// "down" set to "1".
			if (!EDIT_MODE) {
				MessageBean bean = (MessageBean) v.getTag();

				String path = bean.getFile();

				Intent intent = new Intent(TabLiuyanListAct.this,
						PlayNativeVideoAct.class);
				intent.putExtra("videoPath", path);
				intent.putExtra("down", "1");
				startActivity(intent);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event counts, so holding the key does not toggle repeatedly; the
		// event is consumed in both branches.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			// 点击后退键时，如果处于编辑状态，取消编辑状态，否则调用 hideToBack
			if (EDIT_MODE) {
				toggleMode();
			} else {
				hideToBack();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void headRefresh() {
		// Reloads the range of the highlighted tab, read from its tag rather than from current, so
		// a refresh matches what the user sees.
		if (mSelectedTV != null && mSelectedTV.getTag() != null) {
			String tag = (String) mSelectedTV.getTag();
			if (TEXT_ONE.equals(tag)) {
				current = TEXT_ONE;
				getDatas(TEXT_ONE);
			} else if (TEXT_TWO.equals(tag)) {
				current = TEXT_TWO;
				getDatas(TEXT_TWO);
			} else if (TEXT_THREE.equals(tag)) {
				current = TEXT_THREE;
				getDatas(TEXT_THREE);
			}
		}
	}
	/**
	 * 根据当前拉动状态调用 pullDown 或 pullUp
	 */
	private void pullShow() {

		// The status is compared as a string against the name of Status.down; every other status
		// leads to pullUp.
		if (scrollView.getPullStatus().equals(
				CustomScrollView.Status.down.toString())) {
			scrollView.pullDown();
		} else {
			scrollView.pullUp();
		}
	}
}
