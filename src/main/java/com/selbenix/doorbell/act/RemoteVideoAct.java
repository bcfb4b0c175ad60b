/*
 * Shows the recordings of one doorbell, taken from the "bean" extra, as a pull-to-refresh list,
 * and opens PlayerAct when a recording is tapped. processLogic and each pull call initData, which
 * asks the app for the record list with the doorbell's authCode, serialNo, nvrAddress and an
 * encrypted time code. The answer arrives asynchronously in onApplicationLoaded or
 * onApplicationError. On success, onApplicationLoaded refills the shared records list, which
 * MyAdapter and the item click handler both read. Either callback then ends the pull animation.
 */
package com.selbenix.doorbell.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.lib.PullToRefreshBase;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.NvrRecordListInfo;
import com.selbenix.pocketdisk.model.Record;
import com.vns.util.Encrypt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 远程录像列表Activity
 */
public class RemoteVideoAct extends BaseAct {
	/** 标题 */
	private TextView title;
	/** 点击该Activity的智能门铃 */
	private RingBean mBean;
	/** 返回按钮 */
	private LinearLayout ll_back;
	/** 下拉列表listView */
	private PullToRefreshListView mPullRefreshListView;
	/** 展示用的listView */
	private ListView mListView;
	/** 列表所用的adapter */
	private MyAdapter mAdapter;
	/** 当没有数据时显示 */
	private TextView tv_no_data;
	/**数据源**/
	private ArrayList<Record> records = new ArrayList<Record>();
	/** 获取某个门铃的录像列表，请求参数时所用的sdf **/
	private SimpleDateFormat playerSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		// The RingBean extra holds the name, authCode, serialNo and nvrAddress that processLogic
		// and initData read later.
		mBean = (RingBean) getIntent().getSerializableExtra("bean");
		setContentView(R.layout.remote_video_act);
	}

	@Override
	protected void findViewById() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_local_image);
		tv_no_data = (TextView) findViewById(R.id.tv_local_no_data);
		title = (TextView) findViewById(R.id.title);
		// The pull-to-refresh wrapper owns the real ListView, so the adapter, click listener and
		// empty view all go on that inner list.
		mListView = mPullRefreshListView.getRefreshableView();
		// When the adapter reports zero rows, tv_no_data is shown in place of the list.
		mListView.setEmptyView(tv_no_data);
		
	}


	@Override
	protected void setListener() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ViewHolder holder = (ViewHolder) view.getTag();

				// 从点击的录像开始，把之后的录像一起传给播放页
				Intent intent = new Intent(RemoteVideoAct.this, PlayerAct.class);
				intent.putExtra("ring", mBean);
				// Passes the tapped record and every record after it. For example, with 5 records
				// and position 2, records 2, 3 and 4 go to PlayerAct. subList is only a view onto
				// records, so it is copied into a new ArrayList before being put in the intent.
				List<Record> r = records.subList(position, records.size());
				ArrayList<Record> tmp = new ArrayList<Record>();
				tmp.addAll(r);
				intent.putExtra("records", tmp);
				startActivity(intent);
			}
		});
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			// 下拉刷新(重新加载数据)
			@Override
			public void onRefresh() {
				// A pull reloads the whole list, and the response replaces the records instead of
				// adding to them.
				initData();
			}
		});
	}

	@Override
	protected void processLogic() {
		title.setText(mBean.name);
		//加载数据
		initData();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		if (obj.isHasError()) {
			if (!TextUtils.isEmpty(obj.getErrorMsg())) {
				toast(obj.getErrorMsg());
			}
		} else {
			NvrRecordListInfo info = (NvrRecordListInfo) obj;
			// The list is cleared before the new records are added, so a refresh never shows
			// duplicates; on error the old rows stay.
			records.clear();
			records.addAll(info.records);
			mAdapter.notifyDataSetChanged();
		}
		// Runs after success and after failure, so the pull header stops in both cases.
		this.onRefreshComplete();

	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
			toast(obj.getErrorMsg());
		}
		this.onRefreshComplete();
	}
	
	private void onRefreshComplete() {
		// The first load from processLogic is not started by a pull, so the list is not refreshing
		// then and nothing is reset.
		if (mPullRefreshListView.isRefreshing()) {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Record bean = records.get(position);
			ViewHolder holder;
			View preContentView = convertView;
			// A recycled row already carries its ViewHolder as its tag; only new rows are inflated
			// and tagged.
			if (preContentView != null) {
				holder = (ViewHolder) preContentView.getTag();
			}else {
				preContentView = View.inflate(getApplicationContext(), R.layout.local_video_list_item, null);
				holder = new ViewHolder();
				holder.iv_icon = (ImageView) preContentView.findViewById(R.id.iv_icon);
				holder.tv_name = (TextView) preContentView.findViewById(R.id.tv_name);
				holder.tv_time = (TextView) preContentView.findViewById(R.id.tv_time);
				holder.iv_select = (ImageView) preContentView.findViewById(R.id.iv_select);
				holder.bean = null;
				preContentView.setTag(holder);
			}
			holder.bean = bean;
			holder.iv_icon.setImageResource(R.drawable.icon_local_video);

			// The start time is shown as the row title and the length in seconds with a "秒"
			// suffix, so a length of 30 shows as "30秒".
			holder.tv_name.setText(bean.getStartTime());
			holder.tv_time.setText(bean.getRecordLength() + "秒");

			// The shared item layout has a selection marker, which this list never shows.
			holder.iv_select.setVisibility(View.GONE);

			return preContentView;
		}
		
	}

	/**
	 * item的ViewHolder
	 */
	private static class ViewHolder {
		/** 图标 */
		ImageView iv_icon;
		/** 时间 */
		TextView tv_time;
		/** 名字 */
		TextView tv_name;
		/** 是否选择图片 */
		ImageView iv_select;
		/**
		 * Set to the row's current record on every getView call.
		 */
		Record bean;
	}
	
	/**初始化数据*/
	private void initData() {

		//请求列表
		getApp().getRecordList(mBean.authCode, mBean.serialNo,  mBean.nvrAddress, getMD5Code());
	}

	// 生成加密的请求code（时间|设备序列号）
	private String getMD5Code() {
		// Starts empty, so if formatting or encryption throws, the request is still sent with an
		// empty code.
		String returnVal = "";
		try {
			// The plaintext is the current local time as 14 digits (yyyyMMddHHmmss), a "|" and the
			// device's Build.SERIAL.
			String code = new StringBuilder(String.valueOf(playerSdf.format(new Date()))).append("|").append(Build.SERIAL).toString();
			// The encrypted string becomes the last argument of getRecordList in initData.
			returnVal = Encrypt.EncryptString(code, "ENCRYPT_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnVal;
	}
}
