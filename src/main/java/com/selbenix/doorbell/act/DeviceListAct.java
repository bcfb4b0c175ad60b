/*
 * Shows the rings the current user owns, which arrive grouped under NVRs and are flattened here
 * into one list. getRinglist sends a ringList request through a new Application; the reply arrives
 * in onApplicationLoaded or onApplicationError, which pass the JSON, or null on failure, to
 * setDatas. setDatas caches fresh JSON under TYPE_STR or reads the cache back when none arrived,
 * parses it with Gson, and updateDatas copies each NVR's connection fields onto its rings before
 * replacing mRingList and notifying MyAdapter. Pull-to-refresh, the refresh broadcast and
 * processLogic all start the same request.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbenix.doorbell.R;
import com.selbenix.doorbell.bean.NvrRingListBean;
import com.selbenix.doorbell.bean.NvrRingListBeanList;
import com.selbenix.doorbell.lib.PullToRefreshBase;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.RingList;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak") public class DeviceListAct extends BaseAct {
	private LinearLayout ll_back;
	// 摄像机列表，暂时不用分页
	private PullToRefreshListView mPullRefreshListView;
	//存储设备信息的缓存键
	public static final String TYPE_STR = "device_info";
	// 摄像机列表
	private ListView mListView;
	// listview的适配器
	private MyAdapter mAdapter;

	/**
	 * Registered in findViewById and unregistered in onDestroy, so the two calls stay paired over
	 * the activity's lifetime.
	 */
	private RefreshDeviceListReceiver mRefreshDeviceListReceiver;
	/**
	 * Read from the "select" extra; it decides whether tapping a row opens CameraModifyAct (false,
	 * the default) or RemoteVideoAct (true).
	 */
	private boolean select;

	/**
	 * 刷新设备列表
	 */
	public Handler getListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 加载设备列表
			getRinglist();
		}
	};

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		select = getIntent().getBooleanExtra("select", false);
		setContentView(R.layout.camera_list_act);
	}

	@Override
	protected void findViewById() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.device_lv);
		mListView = mPullRefreshListView.getRefreshableView();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setClickable(false);
		mListView.setFocusable(false);
		mRefreshDeviceListReceiver = new RefreshDeviceListReceiver();
		// Matches the action broadcast by AddIpcConfirmAct after a successful bind, so a new
		// device shows up without a manual pull.
		IntentFilter refreshDeviceListFilter = new IntentFilter("com.selbenix.doorbell.REFRESH_DEVICE_LIST");
		registerReceiver(mRefreshDeviceListReceiver, refreshDeviceListFilter);
	}

	@Override
	protected void setListener() {
		// 刷新功能
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 延迟执行任务
						getListHandler.sendEmptyMessageDelayed(0, 500);
					}
				});

		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void processLogic() {
		// 查询当前用户拥有的摄像机列表
		getRinglist();
	}

	/**
	 * 查询摄像机列表
	 */
	public void getRinglist() {
		Application app = new Application();
		app.addLogicListener(this);
		app.getRingList();
	}

	/**
	 * 刷新操作
	 */
	private void onRefreshComplete() {
		// Loads started by processLogic or by the broadcast are not pull refreshes, so the spinner
		// is closed only when one is actually running.
		if (mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		// 如果有错误消息
		if (obj.isHasError()) {
			// 从缓存中读取数据
			if (type == IApplication.LogicType.ringList) {
				// A failed ringList reply falls back to the cached JSON, and a non-empty error
				// message is also shown as a toast.
				setDatas(null);
				if (!TextUtils.isEmpty(obj.getErrorMsg())) {
					toast(obj.getErrorMsg());
				}
			}

		} else {
			// Replies without an error are read as a RingList, and their raw JSON is cached and
			// displayed.
			RingList ringList = (RingList) obj;
			setDatas(ringList.mJsonStr);
		}
		onRefreshComplete();
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		// 从缓存中读取数据
		if (type == IApplication.LogicType.ringList) {
			setDatas(null);
			if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
				toast(obj.getErrorMsg());
			}
		}
		onRefreshComplete();
	}

	/**
	 * 缓存数据或者读取缓存数据
	 * 
	 * @param jsonStr
	 */
	public void setDatas(String jsonStr) {
		// Empty JSON means no fresh data, so the cache is read instead of written and a failed
		// load shows the last good list; if the cache is empty too, nothing below runs and the
		// list keeps its current rows.
		if (TextUtils.isEmpty(jsonStr)) {
			// 从缓存中读取数据
			jsonStr = monitorDB.cache_select(TYPE_STR);
		} else {
			// 缓存数据
			monitorDB.cache_update(TYPE_STR, jsonStr);
		}
		// 如果不为空就填充数据
		if (!TextUtils.isEmpty(jsonStr)) {
			// 填充数据
			ArrayList<NvrRingListBean> nvrRingListBeanList = new ArrayList<NvrRingListBean>();
			Gson gson = new Gson();
			NvrRingListBeanList beanList = gson.fromJson(jsonStr,NvrRingListBeanList.class);
			// JSON that parses to null or to no NVRs leaves the empty list in place, so
			// updateDatas then clears the rows rather than keeping old ones.
			if(beanList!=null&&beanList.getNvrRingListBeanList()!=null&&beanList.getNvrRingListBeanList().size()>0)
			nvrRingListBeanList= (ArrayList<NvrRingListBean>) beanList.getNvrRingListBeanList();
			updateDatas(nvrRingListBeanList);
		}
	}

	public void updateDatas(ArrayList<NvrRingListBean> nvrRingListBeanList) {
		ArrayList<RingBean> tempRingBeans = new ArrayList<RingBean>();
		if(nvrRingListBeanList!=null&&nvrRingListBeanList.size()>0){
		/**
		 * NVR
		 */
			tempRingBeans.clear();
			for (NvrRingListBean ringListBean : nvrRingListBeanList) {
			List<RingBean> ringBeanList = ringListBean.getRingBeanList();
			/**
			 * RING
			 */
			if (ringBeanList != null&&ringBeanList.size()>0) {
				for (RingBean ringBean : ringBeanList) {
					if(ringBean==null)continue;
					// Rings keep no link to their group once flattened, so the NVR's serial, auth
					// code and SIP endpoint are copied onto each one.
					ringBean.nvrNo = ringListBean.getNvrNo();
					ringBean.authCode = ringListBean.getNvrAuthCode();
					ringBean.sipAddress = ringListBean.getOuterSipAddress();
					ringBean.sipPort = ringListBean.getOuterSipPort();
					String address = ringListBean.getOuterAddress();
					String port = ringListBean.getOuterPort();
					ringBean.nvrAddress = "http://"+ address+ ":"+ port+ "/nvr/api";
					tempRingBeans.add(ringBean);
				}
			}
		}
		}
		// The whole list is replaced rather than merged, and notifyDataSetChanged makes the
		// ListView rebind every visible row.
		this.mRingList=tempRingBeans;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshDeviceListReceiver);
	}

	/**
	 * mListView的适配器
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRingList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RingBean bean = mRingList.get(position);
			ViewHolder holder;
			// Recycled rows already carry a ViewHolder in their tag; only new rows are inflated
			// and tagged.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getApplicationContext(),
						R.layout.tab_device_item_act, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.device_tv_name);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.device_tv_status);
				holder.bean = null;
				convertView.setTag(holder);
			}
			// The holder's bean is reset on every bind and the click listener reads it back from
			// the tag, so a recycled row opens the ring it currently shows rather than the one it
			// was built for.
			holder.bean = bean;
			holder.tv_name.setText(new StringBuilder()
					.append(bean.name).toString());
			// Status 1 means online; every other value is shown as offline in grey, with the same
			// arrow drawable either way.
			boolean status = (bean.status.intValue() == 1) ? true : false;
			holder.tv_status.setText((status ? "在线" : "离线"));
			if (status) {
				holder.tv_name.setTextColor(Color.rgb(0x3E, 0x3E, 0x3E));
				holder.tv_status.setTextColor(Color.rgb(0x3E, 0x3E, 0x3E));
				// setBounds is needed because setCompoundDrawables, unlike its WithIntrinsicBounds
				// variant, draws nothing for a drawable without bounds.
				Drawable nav_up = getResources().getDrawable(R.drawable.bg_device_arrow2);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
				holder.tv_status.setCompoundDrawables(null,null, nav_up, null);
			} else {
				holder.tv_name.setTextColor(Color.rgb(0xB3, 0xB4, 0xB8));
				holder.tv_status.setTextColor(Color.rgb(0xB3, 0xB4, 0xB8));
				Drawable nav_up = getResources().getDrawable(R.drawable.bg_device_arrow2);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
				holder.tv_status.setCompoundDrawables(null,null, nav_up, null);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					RingBean bean = holder.bean;
					if (!select) {
						Intent intent = new Intent(DeviceListAct.this,
								CameraModifyAct.class);
						intent.putExtra("bean", bean);
						startActivity(intent);
					} else {
						Intent intent = new Intent(DeviceListAct.this,
								RemoteVideoAct.class);
						intent.putExtra("bean", bean);
						startActivity(intent);
					}

				}
			});

			return convertView;
		}
	}

	private static class ViewHolder {
		RingBean bean;
		TextView tv_name;
		TextView tv_status;
	}

	private class RefreshDeviceListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新设备列表
			getRinglist();
		}
	}
}
