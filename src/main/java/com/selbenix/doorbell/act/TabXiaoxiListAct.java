/*
 * Shows the alarm message list with swipe-to-delete rows, loading pages from the server through
 * Application with this activity as the listener. Pulling down sends message 0, a full reload;
 * pulling up sends message 1, which loads more using the last row's tid as the cursor. The shared
 * isLoadMore flag, set before each request, tells the result callback whether to replace mBeanList
 * or append to it. A delete success removes the row it carried as user data, or clears every row
 * when there is none. Tapping a thumbnail hands the list to PhotoAct, and the list that comes back
 * replaces mBeanList; fromResult stops onResume from reloading over it.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.selbenix.doorbell.R;
import com.selbenix.doorbell.lib.PullToRefreshBase;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.AlarmLogBean;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class TabXiaoxiListAct extends BaseAct {
	public static final String TYPE_STR = "xiaoxi_info";
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	/**
	 * Backing rows for MyAdapter. The adapter reads this field on every call, so when
	 * onActivityResult assigns a new list, the next notifyDataSetChanged shows it.
	 */
	private ArrayList<AlarmLogBean> mBeanList;
	private MyAdapter mAdapter;
	private Button clear;
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.tab_xiaoxi_act);

	}

	/**
	 * The list and adapter are created here, before setListener or any load can touch them.
	 * Mode.Single lets only one row be swiped open at a time.
	 */
	@Override
	protected void findViewById() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.xiaoxi_lv);
		mListView = mPullRefreshListView.getRefreshableView();
		mBeanList = new ArrayList<AlarmLogBean>();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setClickable(false);
		mListView.setFocusable(false);
		mAdapter.setMode(Attributes.Mode.Single);
		clear = (Button) findViewById(R.id.delete_all);
	}

	@Override
	protected void setListener() {
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Defaults to 1, load more; only a pull-down switches it to 0.
				int what = 1;
				int mode = mPullRefreshListView.getTheMode();
				// mode 1: pulled down, reload from the start
				if (mode == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
					what = 0;
				}
				if (mPullRefreshListView.isRefreshing()) {
					// The request is made from refreshHandler, which was created on the main
					// thread when the activity was constructed, so handleMessage runs there.
					refreshHandler.sendEmptyMessage(what);
				}
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearAll();
			}
		});
	}

	/**
	 * Confirms, then asks for deleteAlarm with an empty id. If that success reaches
	 * onApplicationLoaded without user data, every row is cleared and the badge hidden.
	 */
	public void clearAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您确定要清空消息吗？").setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getApp().deleteAlarm("");
					}
				}).setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	@Override
	protected void processLogic() {
		// The first load passes an empty tid, the same call the pull-down reload makes.
		getAlarms("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the start only when MainAct reports pending alarms and no list has just come
		// back from PhotoAct. onActivityResult runs before onResume, so a returned list is not
		// overwritten here.
		if (((MainAct) getParent()).alarmCount > 0 && !fromResult) {
			isLoadMore = false;
			getAlarms("");
		}
		fromResult = false;
	}
	
	/**
	 * Each request gets a new Application with this activity registered, so the reply arrives in
	 * onApplicationLoaded or onApplicationError.
	 */
	public void getAlarms(String tid) {
		Application app = new Application();
		app.addLogicListener(this);
		app.getAlarmList(tid);
	}

	/**
	 * Set just before each request and read when its reply arrives: true appends the page and
	 * keeps the badge, false replaces the rows.
	 */
	private boolean isLoadMore = false;

	/**
	 * Does nothing unless the pull indicator is showing, so it can be called after any reply,
	 * including loads not started by a pull.
	 */
	private void onRefreshComplete() {
		if (mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				isLoadMore = false;
				getAlarms("");
				break;
			case 1:
				isLoadMore = true;
				// Load more uses the tid of the last row as the cursor. If that row has no tid, no
				// request is sent and the pull ends. An empty list falls back to a full load.
				if (mBeanList.size() > 0) {
					AlarmLogBean mLog = mBeanList.get(mBeanList.size() - 1);
					if (mLog != null && isNotNull(mLog.getTid())) {
						getAlarms(mLog.getTid());
					} else {
						onRefreshComplete();
					}
				} else {
					getAlarms("");
				}
				break;
			}
		}
	};

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		if (obj.isHasError()) {
			if (type == IApplication.LogicType.alarmList) {
				// setDatas ignores null, so a failed list load leaves the current rows as they
				// are.
				setDatas(null);
			} else if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
				this.toast(obj.getErrorMsg());
			}
		} else {
			if (type == IApplication.LogicType.deleteAlarm) {
				if (obj.getUserData() != null) {
					// The user data is the bean set by the row's delete button.
					// List.remove(Object) drops the first element equal to it.
					mBeanList.remove(obj.getUserData());
				} else {
					mBeanList.clear();
					((MainAct) getParent()).hideBadge();
				}
				this.toast("删除成功");
				mAdapter.notifyDataSetChanged();
			}

			if (type == IApplication.LogicType.alarmList) {
				if (!isLoadMore) {
					((MainAct) getParent()).hideBadge();
				}
				// Only alarmList replies reach this cast, and the rows come from their raw JSON in
				// mJsonStr.
				AlarmList alarmList = (AlarmList) obj;
				setDatas(alarmList.mJsonStr);
			}
		}
		// Every reply, success or not, ends the pull indicator.
		onRefreshComplete();
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		if (type == IApplication.LogicType.alarmList) {
			setDatas(null);
		}
		if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
			toast(obj.getErrorMsg());
		}
		onRefreshComplete();
	}

	/**
	 * Parses only text longer than two characters. For example, "{}" or "[]" has length 2 and is
	 * skipped, so an empty reply changes nothing, just like null.
	 */
	public void setDatas(String jsonStr) {
		if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 2) {
			Gson g = new Gson();
			AlarmLogList alarmLogList = g.fromJson(jsonStr, AlarmLogList.class);
			ArrayList<AlarmLogBean> alarmLogBeanList = (ArrayList<AlarmLogBean>) alarmLogList.getAlarmLogs();
			updateDatas(alarmLogBeanList);
		}
	}
	
	public void updateDatas(ArrayList<AlarmLogBean> alarmLogBeanList) {
		// A fresh load replaces the rows and load more appends them. A null or empty page clears
		// the list on a fresh load and keeps it on load more.
		if (alarmLogBeanList != null && alarmLogBeanList.size() > 0) {
			if (!isLoadMore) {
				mBeanList.clear();
			}
			mBeanList.addAll(alarmLogBeanList);
		} else if (!isLoadMore) {
			mBeanList.clear();
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private class MyAdapter extends BaseSwipeAdapter {
		@Override
		public int getCount() {
			return mBeanList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBeanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		/**
		 * Called only when a new row view is needed. The ViewHolder stored in the tag lets
		 * fillValues rebind the view for any position without looking its children up again.
		 */
		@Override
		public View generateView(int position, ViewGroup parent) {
			View view = View.inflate(getApplicationContext(), R.layout.tab_xiaoxi_item_act, null);
			ViewHolder holder = new ViewHolder();
			holder.iv_big = (ImageView) view.findViewById(R.id.xiaoxi_iv_big);
			holder.tv_name = (TextView) view.findViewById(R.id.xiaoxi_tv_name);
			holder.tv_event = (TextView) view.findViewById(R.id.xiaoxi_tv_event);
			holder.tv_time = (TextView) view.findViewById(R.id.xiaoxi_tv_time);
			holder.iv_ly = (ImageView) view.findViewById(R.id.xiaoxi_iv_ly);
			holder.tv_ly = (TextView) view.findViewById(R.id.xiaoxi_tv_ly);
			holder.iv_sp = (ImageView) view.findViewById(R.id.xiaoxi_iv_sp);
			holder.tv_sp = (TextView) view.findViewById(R.id.xiaoxi_tv_sp);
			holder.rl_ly = (RelativeLayout) view.findViewById(R.id.xiaoxi_rl_ly);
			holder.rl_sp = (RelativeLayout) view.findViewById(R.id.xiaoxi_rl_sp);
			holder.delete = (Button) view.findViewById(R.id.delete);
			holder.swipe = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
			holder.bean = null;
			view.setTag(holder);
			return view;
		}

		/**
		 * Types "0", "1" and "4" get fixed texts, type "6" shows the server's alarm info, and
		 * every other type, "3" included, gets the default text. Type "4" shows a fixed battery
		 * drawable instead of loading the thumbnail.
		 */
		@Override
		public void fillValues(int position, View convertView) {
			AlarmLogBean bean = mBeanList.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.bean = bean;
			String event_str;
			if ("0".equals(bean.getAlarmType())) {
				event_str = "有人按门铃";
			} else if ("1".equals(bean.getAlarmType())) {
				event_str = "有人长时间逗留";
			} else if ("4".equals(bean.getAlarmType())) {
				event_str = "电量不足";
			} else if ("6".equals(bean.getAlarmType())) {
				event_str = bean.getAlarmInfo();
			} else {
				event_str = "有人按门铃并留言";
			}
			holder.tv_name.setText(bean.getRingName());
			holder.tv_event.setText(event_str);
			holder.tv_time.setText(sdf.format(bean.getCreateTime()));
			if ("4".equals(bean.getAlarmType())) {
				holder.iv_big.setImageResource(R.drawable.bg_battery_low);
			} else {
				MyApp.mImageLoader.displayImage(bean.getThumb(), holder.iv_big, MyApp.options);
			}
			// The position goes in the tag so that a reused view opens PhotoAct at the row it now
			// shows. For example, a view rebound for position 5 opens index 5.
			holder.iv_big.setTag(position);
			holder.iv_big.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					Intent intent = new Intent(TabXiaoxiListAct.this, PhotoAct.class);
					intent.putExtra("index", index);
					intent.putExtra("mBeanList", mBeanList);
					// onActivityResult does not check request code 100; any non-null reply data
					// replaces the list.
					startActivityForResult(intent, 100);
				}
			});
			// Only type "3" rows get the active voice-message style, and only their click starts
			// playback; other types are drawn greyed and ignore the click.
			if ("3".equals(bean.getAlarmType())) {
				holder.iv_ly.setImageResource(R.drawable.bg_ckly_01);
				holder.tv_ly.setTextColor(0xff000000);
				holder.rl_ly.setBackgroundResource(R.anim.am_setting_focus);
			} else {
				holder.iv_ly.setImageResource(R.drawable.bg_ckly_02);
				holder.tv_ly.setTextColor(0xffc9cace);
				holder.rl_ly.setBackgroundResource(R.anim.am_setting_focus2);
			}
			// The bean travels in each view's tag, so the listeners always act on the row
			// currently bound, not the one first inflated.
			holder.rl_ly.setTag(bean);
			holder.rl_sp.setTag(bean);
			holder.delete.setTag(bean);
			holder.rl_ly.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlarmLogBean bean = (AlarmLogBean) v.getTag();
					if ("3".equals(bean.getAlarmType())) {
						String path = bean.getMsgUrl();
						Intent intent = new Intent(TabXiaoxiListAct.this, PlayNativeVideoAct.class);
						intent.putExtra("videoPath", path);
						intent.putExtra("down", "1");
						startActivity(intent);
					}
				}
			});
			holder.rl_sp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlarmLogBean bean = (AlarmLogBean) v.getTag();
					// getRingBeanById returns null when no ring matches, and that null is then
					// passed to MonitorAct as the extra.
					RingBean ringBean = getRingBeanById(bean.getRingId());
					Intent intent = new Intent(TabXiaoxiListAct.this, MonitorAct.class);
					intent.putExtra("ringBean", ringBean);
					startActivity(intent);
				}
			});
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete button's grandparent in the row layout is the SwipeLayout; it is
					// closed before the request goes out.
					SwipeLayout swipe = (SwipeLayout) v.getParent().getParent();
					swipe.close();
					AlarmLogBean bean = (AlarmLogBean) v.getTag();
					IApplication mApp = new Application();
					mApp.addLogicListener(subAct);
					// Attaching the bean lets the success callback remove exactly this row instead
					// of clearing the list.
					mApp.setUserData(bean);
					mApp.deleteAlarm(String.valueOf(bean.getId()));
				}
			});
		}
	}
	
	private static class ViewHolder {
		public ImageView iv_big;
		public TextView tv_name;
		public TextView tv_event;
		public TextView tv_time;
		public ImageView iv_ly;
		public TextView tv_ly;
		public ImageView iv_sp;
		public TextView tv_sp;
		public RelativeLayout rl_ly;
		public RelativeLayout rl_sp;
		public Button delete;
		public SwipeLayout swipe;
		
		public AlarmLogBean bean;
	}

	/**
	 * A linear scan that returns the first non-null ring whose id equals ringId. It returns null
	 * when the list is null, empty or has no match.
	 */
	public RingBean getRingBeanById(int ringId) {
		RingBean tempBean = null;
		if (mRingList != null && mRingList.size() > 0) {
			for (RingBean bean : mRingList) {
				if (bean != null && bean.id.intValue() == ringId) {
					tempBean = bean;
					break;
				}
			}
		}
		return tempBean;
	}
	/**
	 * Set by onActivityResult and cleared by the following onResume, so it holds for one resume
	 * only.
	 */
	boolean fromResult = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			fromResult = true;
			mBeanList = (ArrayList<AlarmLogBean>) data
					.getSerializableExtra("mBeanList");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下的如果是BACK，同时没有重复
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The press is consumed and handed to hideToBack instead of ending this tab.
			hideToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
