/*
 * Shows the user's doorbells in a pull-to-refresh list, built from ring-list JSON fetched through
 * Application, with a locally cached copy as the fallback. getRinglist starts a fetch whose result
 * arrives in onApplicationLoaded or onApplicationError; both pass JSON or null to setDatas, which
 * caches or restores it, parses it with Gson and hands the device groups to updateDatas.
 * updateDatas flattens every group's rings into mRingList, copying the group's connection details
 * onto each ring, and MyAdapter draws those rows. A fetch starts at startup, on a pull, and on a
 * refresh broadcast; tapping an online row opens MonitorAct.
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
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

/**
 * 设备列表
 */
@SuppressLint("HandlerLeak")
public class TabDeviceListAct extends BaseAct {
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private MyAdapter mAdapter;
	private LinearLayout mAddBtn;
	/**
	 * Fixed row size computed once in processLogic and applied to every newly inflated row; it
	 * must be set before the adapter inflates its first row.
	 */
	private AbsListView.LayoutParams rowLayoutParams;
	private int mWidth;
	/**
	 * Height in pixels for the name and status labels, derived from screen width in processLogic.
	 */
	private int item_height;
	//缓存时标识
	public static final String TYPE_STR = "device_info";
	/**
	 * Registered in findViewById and unregistered in onDestroy, so the two calls stay paired over
	 * the activity's life.
	 */
	private RefreshDeviceListReceiver mRefreshDeviceListReceiver;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.tab_device_act);
	}

	@Override
	protected void findViewById() {
		mAddBtn = (LinearLayout) findViewById(R.id.ll_add_device);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.device_lv);
		mListView = mPullRefreshListView.getRefreshableView();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		// Rows set their own click listeners in getView, so the list itself takes neither clicks
		// nor focus.
		mListView.setClickable(false);
		mListView.setFocusable(false);
		//当没有数据是显示的数据
		mListView.setEmptyView(findViewById(R.id.device_no_data));
		//初始化接收刷新设备列表的广播并注册
		mRefreshDeviceListReceiver = new RefreshDeviceListReceiver();
		IntentFilter refreshDeviceListFilter = new IntentFilter("com.selbenix.doorbell.REFRESH_DEVICE_LIST");
		registerReceiver(mRefreshDeviceListReceiver,refreshDeviceListFilter );
	}

	@Override
	protected void setListener() {
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only fetches when the header is really in the refreshing state.
				if (mPullRefreshListView.isRefreshing()) {
					getRinglist();
				}
			}
		});
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TabDeviceListAct.this,AddDeviceAct.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void processLogic() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		mWidth = mDisplay.getWidth();
		// Both sizes scale with screen width: at 1080 px wide a row is (int)(1080 / 1.83) = 590 px
		// tall, and item_height is (int)(1080 / 11.4375) = 94 px.
		rowLayoutParams = new AbsListView.LayoutParams(mWidth,(int) (mWidth / 1.83));
		item_height = (int) (mWidth / 11.4375);
		getRinglist();
	}

	public void getRinglist() {
		// Each call makes a new Application and registers this activity, so the result comes back
		// through onApplicationLoaded or onApplicationError.
		Application app = new Application();
		app.addLogicListener(this);
		app.getRingList();
	}

	private void onRefreshComplete() {
		// Loads started at startup or by the broadcast never enter the refreshing state, so the
		// pull header is only closed when a pull started it.
		if (mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		if (obj.isHasError()) {
			// A failed ring-list load falls back to the cache through setDatas(null); errors for
			// other logic types only close the refresh.
			if (type == IApplication.LogicType.ringList) {
				setDatas(null);
				if (!TextUtils.isEmpty(obj.getErrorMsg())) {
					toast(obj.getErrorMsg());
				}
			}
		} else {
			// On success the result is read as a RingList, and its raw JSON is shown and cached.
			RingList ringList = (RingList) obj;
			setDatas(ringList.mJsonStr);
		}
		onRefreshComplete();
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		if (type == IApplication.LogicType.ringList) {
			setDatas(null);
		}
		if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
			toast(obj.getErrorMsg());
		}
		onRefreshComplete();
	}
	
	/**
	 * 解析数据源
	 * @param jsonStr
	 */
	public void setDatas(String jsonStr) {
		// Empty input means no fresh data, so the last cached JSON under TYPE_STR is used;
		// non-empty input overwrites that cache first.
		if(TextUtils.isEmpty(jsonStr)){
			jsonStr = monitorDB.cache_select(TYPE_STR);
			//如果不联网，则查询本地数据库中是否存有数据
		}else{
			monitorDB.cache_update(TYPE_STR, jsonStr);
			//如果联网，则显示网络上的数据并更新本地
		}
		// When both the input and the cache are empty, updateDatas is not called and the list
		// keeps its current rows.
		if(!TextUtils.isEmpty(jsonStr)){
			ArrayList<NvrRingListBean> nvrRingListBeanList=new ArrayList<NvrRingListBean>();
			Gson gson=new Gson();
			NvrRingListBeanList beanList=gson.fromJson(jsonStr, NvrRingListBeanList.class);
			// If parsing yields no groups, an empty list is still passed on, which clears the rows
			// and shows the empty view.
			if(beanList != null && beanList.getNvrRingListBeanList() != null && beanList.getNvrRingListBeanList().size() > 0){
				nvrRingListBeanList = (ArrayList<NvrRingListBean>) beanList.getNvrRingListBeanList();
			}
			updateDatas(nvrRingListBeanList);
		}
	}
	
	/**
	 * 更新数据
	 * @param nvrRingListBeanList
	 */
	public void updateDatas(ArrayList<NvrRingListBean> nvrRingListBeanList) {
		// The rows are rebuilt from scratch on each call; null or empty input leaves mRingList
		// empty.
		ArrayList<RingBean> tempRingBeans= new ArrayList<RingBean>();
		if(nvrRingListBeanList != null && nvrRingListBeanList.size() > 0){
			tempRingBeans.clear();
			for(NvrRingListBean  ringListBean  : nvrRingListBeanList){
				List<RingBean> ringBeanList =ringListBean.getRingBeanList();
				if(ringBeanList != null && ringBeanList.size() > 0){
					for(RingBean ringBean :ringBeanList){
						if( ringBean != null){
							// Each ring gets its parent group's number, auth code, SIP endpoint
							// and API base URL, so a single RingBean carries everything MonitorAct
							// needs.
							ringBean.nvrNo = ringListBean.getNvrNo();
							ringBean.authCode= ringListBean.getNvrAuthCode();
							ringBean.sipAddress = ringListBean.getOuterSipAddress();
							ringBean.sipPort = ringListBean.getOuterSipPort();
							ringBean.nvrAddress = "http://"+ringListBean.getOuterAddress()+":"+ringListBean.getOuterPort()+"/nvr/api";
							tempRingBeans.add(ringBean);
						}
					}
				}
			}
		}
		// The list reference is swapped for a new one, then the adapter redraws from it.
		mRingList = tempRingBeans;
		mAdapter.notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		TextView tv_name;
		TextView tv_status;
		TextView tv_record;
		LinearLayout ll_battery;
		View view_battery;
		TextView tv_battery;
		RingBean bean;
	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return mRingList.size();
		}
		
		public Object getItem(int position) {
			return mRingList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RingBean bean = mRingList.get(position);
			View view = null;
			ViewHolder holder = null;
			if (convertView != null) {
				view = convertView;
				// A recycled row already carries its ViewHolder in its tag; only the bound data
				// changes below.
				holder = (ViewHolder)view.getTag();
			} else {
				view = View.inflate(getApplicationContext(), R.layout.tab_device_item, null);
				view.setLayoutParams(rowLayoutParams);
				holder = new ViewHolder();
				holder.ll_battery = (LinearLayout)view.findViewById(R.id.ll_battery);
				holder.view_battery = view.findViewById(R.id.view_battery);
				holder.tv_name = (TextView)view.findViewById(R.id.device_tv_name);
				holder.tv_status = (TextView)view.findViewById(R.id.device_tv_status);
				holder.tv_record = (TextView)view.findViewById(R.id.btn_record);
				// Name and status labels keep their content width but take the height scaled from
				// screen width.
				ViewGroup.LayoutParams p1 = holder.tv_name.getLayoutParams();
				p1.width =ViewGroup.LayoutParams.WRAP_CONTENT;
				p1.height =item_height;
				holder.tv_name.setLayoutParams(p1);
				ViewGroup.LayoutParams p2 = holder.tv_status.getLayoutParams();
				p2.width =ViewGroup.LayoutParams.WRAP_CONTENT;
				p2.height =item_height;
				holder.tv_status.setLayoutParams(p2);
				holder.tv_battery = (TextView)view.findViewById(R.id.device_battery);
				holder.bean = null;
				view.setTag(holder);
			}
			// Stored on the holder so the click listener reads whichever ring the recycled row is
			// showing now.
			holder.bean = bean;
			holder.tv_name.setText("" + bean.name);
			// Only status 1 counts as online; any other value shows offline, grey text and no
			// arrow.
			boolean status = (bean.status == 1) ? true : false;
			holder.tv_status.setText(status ? "在线" : "离线");
			// A null or 0 record hides the record label.
			holder.tv_record.setVisibility((bean.record==null || bean.record==0) ? View.GONE : View.VISIBLE);
			if (status) {
				holder.tv_name.setTextColor(Color.WHITE);
				holder.tv_status.setTextColor(Color.WHITE);
				Drawable nav_up = getResources().getDrawable(R.drawable.bg_device_arrow1);  
			    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
			    holder.tv_status.setCompoundDrawables(null, null, nav_up, null);
			} else {
				holder.tv_name.setTextColor(0xFFB3B4B8);
				holder.tv_status.setTextColor(0xFFB3B4B8);
				Drawable nav_up = getResources().getDrawable(R.drawable.bg_device_arrow2);  
			    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
			    holder.tv_status.setCompoundDrawables(null, null, null, null);
			    
			}
			holder.tv_battery.setText(bean.battery + "%");
			// Under 15 percent the battery box, text and fill turn red.
			if (bean.battery >= 15) {
				holder.ll_battery.setBackgroundResource(R.drawable.bg_dc_02);
				holder.tv_battery.setTextColor(Color.WHITE);
				holder.view_battery.setBackgroundColor(Color.WHITE);
			} else {
				holder.tv_battery.setTextColor(Color.RED);
				holder.ll_battery.setBackgroundResource(R.drawable.bg_dc_01);
				holder.view_battery.setBackgroundColor(Color.RED);
			}
			ViewGroup.LayoutParams layoutParams = holder.view_battery.getLayoutParams();
			// The fill width is the battery's share of 33 dp; multiplying before dividing keeps
			// precision, e.g. 99 px at 40 percent gives 99 * 40 / 100 = 39 px.
			layoutParams.width = dip2px(TabDeviceListAct.this, 33.0F) * bean.battery / 100;
			holder.view_battery.setLayoutParams(layoutParams);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder)v.getTag();
					RingBean bean = holder.bean;
					// Offline rows ignore taps.
					if (bean != null && bean.status == 1) {
						goToMonitorAct(bean);
					}
				}
			});
			return view;
		}
	}
	
	public void goToMonitorAct(RingBean bean) {
		Intent intent = new Intent(this, MonitorAct.class);
		// The ring, with the connection details added in updateDatas, goes to MonitorAct as the
		// "ringBean" extra.
		intent.putExtra("ringBean", bean);
		startActivity(intent);
	}
	
	private class RefreshDeviceListReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the refresh action starts a new fetch, even when the user did not
			// pull.
			getRinglist();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshDeviceListReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press sends the activity to the background through hideToBack and is
		// consumed; repeats from a held key go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			hideToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
