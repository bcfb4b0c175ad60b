/*
 * Hosts the four-tab main screen: a bottom RadioGroup drives a TabHost whose tabs run the device,
 * message-board, message and settings activities. Checking a radio button selects the tab with the
 * matching tag and redraws every button's icon and text colour, so other code switches tabs
 * through the RadioGroup. onCreate also starts DoorBellSDK and registers two receivers: one
 * restarts PushService on a minute tick if it is not running, the other takes the unread count
 * from com.selbenix.doorbell.push broadcasts and shows it on a badge. onDestroy undoes the SDK
 * start and both registrations.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.receiver.LockScreenReceiver;
import com.selbenix.doorbell.service.PushService;

@SuppressLint("HandlerLeak") public class MainAct extends TabActivity implements RadioGroup.OnCheckedChangeListener{
	private static final String TAG_SEBEI = "sebei";
	private static final String TAG_LIUYAN = "liuyan";
	private static final String TAG_XIAOXI = "xiaoxi";
	private static final String TAG_SEZI = "sezi";
	private RadioGroup mainTab;
	private RadioButton rb_sebei; // 设备
	private RadioButton radio_liuyan; // 留言
	private RadioButton radio_xiaoxi; // 消息
	
	private RadioButton radio_sezi; // 设置
	private TabHost mTabHost = null;

	private CountReceiver countReceiver;
	
	/** 用来存放标签底部背景图片 */
	private Drawable sebei1, sebei2, liuyan1, liuyan2, xiaoxi1, xiaoxi2 , sezi1, sezi2;

	public DisplayMetrics mDisplayMetrics;
	/** 用来显示新消息条数 */
	public BadgeView badge;
	/**
	 * Static and public, so one value is shared across instances; it is written only in
	 * onWindowFocusChanged.
	 */
	public static int TAB_HEIGHT = 0;
	/**
	 * Latest unread count from CountReceiver; hideBadge sets it back to 0.
	 */
	public int alarmCount = 0;
	/**
	 * Set to this in onCreate; hideNotification uses it to reach the notification service.
	 */
	public MainAct context;
	
	private TimeReceiver timeReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_act);
		// Keeps the screen on for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		/******************************/
		/** 加载SDK **/
		/******************************/
		DoorBellSDK.sdkInit();
		// 时间广播注册，用于检查推送服务是否在运行
		timeReceiver = new TimeReceiver();
		// ACTION_TIME_TICK fires once a minute and is delivered only to receivers registered in
		// code, so TimeReceiver must be registered here.
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_TIME_TICK);
		this.registerReceiver(timeReceiver, f);
		countReceiver = new CountReceiver();
		IntentFilter pushFilter = new IntentFilter();
		pushFilter.addAction("com.selbenix.doorbell.push");
		this.registerReceiver(countReceiver, pushFilter);
		
		// 找到底部主TAB
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		// The listener is attached before mTabHost is assigned below, so a check made before that
		// point takes the else branch of onCheckedChanged.
		mainTab.setOnCheckedChangeListener(this);
		rb_sebei = (RadioButton) findViewById(R.id.radio_sebei);
		radio_liuyan = (RadioButton) findViewById(R.id.radio_liuyan);
		radio_xiaoxi = (RadioButton) findViewById(R.id.radio_xiaoxi);
		radio_sezi = (RadioButton) findViewById(R.id.radio_sezi);
		loadDrawable(); // 加载图片资源


		// 加载tab分页
		mTabHost = getTabHost();
		// Setup with the LocalActivityManager is required because each tab's content is an Intent
		// that starts an activity.
		mTabHost.setup(this.getLocalActivityManager());
		// Padding is in pixels, so the 5 is not scaled for screen density.
		mTabHost.setPadding(mTabHost.getPaddingLeft(),
				mTabHost.getPaddingTop(), mTabHost.getPaddingRight(),
				mTabHost.getPaddingBottom() - 5);

		addSebeiTab();
		addLiuyanTab();
		addXiaoxiTab();
		addSeziTab();
		// 获取屏幕宽度，适应各个机型
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int widthPixels = mDisplayMetrics.widthPixels;
		// 显示新消息数的角标
		badge = new BadgeView(this, mainTab);
		badge.setBadgePosition(20);
		// The badge margin is a quarter of the screen width, e.g. 270 px on a 1080 px wide
		// display.
		badge.setBadgeMargin(widthPixels / 4);

		// switchSeBei checks the device radio button so that onCheckedChanged applies the selected
		// icon; setting the tab alone would leave the buttons as the layout drew them.
		mTabHost.setCurrentTabByTag(TAG_SEBEI); // 默认选中设备tab
		switchSeBei();
		/** 如果是从推送界面跳过来，则稍后自动切换到消息界面 */
		boolean fromReceiver = getIntent().getBooleanExtra("fromReceiver", false);
		// Opened from a notification, the device tab shows first; a background thread waits 700
		// ms, then xiaoxiHandler switches to the message tab on the UI thread, since the
		// RadioGroup must not be touched from the worker thread.
		if (fromReceiver) {
			mTabHost.setCurrentTabByTag(TAG_SEBEI);
			
			new Thread(){
				@Override
				public void run() {
					
					try {
						
						sleep(700);
						xiaoxiHandler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
				
			}.start();
			
		}

	}

	/**
	 * 主要获取tabhost的高度
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// This also runs when focus is lost, so the height is read again on every focus change.
		super.onWindowFocusChanged(hasFocus);
		// TAB_HEIGHT is static and stays 0 until the window first gains focus.
		TAB_HEIGHT = mainTab.getHeight();
	}
	/**
	 * Each switch method checks a radio button instead of setting the tab directly, so the tab
	 * change and the icon update both go through onCheckedChanged.
	 */
	public void switchSeBei() {
		mainTab.check(R.id.radio_sebei);
	}

	public void switchLiuYan() {
		mainTab.check(R.id.radio_liuyan);
	}

	public void switchXiaoXi() {
		mainTab.check(R.id.radio_xiaoxi);
	}
	public void switchSeZi() {
		mainTab.check(R.id.radio_sezi);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
			// Any new intent delivered to a running MainAct opens the settings tab, whatever
			// extras it carries.
			switchSeZi();
	}
	

	/**
	 * 加载底部图片资源
	 */
	private void loadDrawable() {
		sebei1 = this.getResources().getDrawable(R.drawable.bg_sebei_01);
		liuyan1 = this.getResources().getDrawable(R.drawable.bg_liuyan_01);
		xiaoxi1 = this.getResources().getDrawable(R.drawable.bg_xiaoxi_01);
		sezi1 = this.getResources().getDrawable(R.drawable.bg_sezi_01);
		
		sebei2 = this.getResources().getDrawable(R.drawable.bg_sebei_02);
		liuyan2 = this.getResources().getDrawable(R.drawable.bg_liuyan_02);
		xiaoxi2 = this.getResources().getDrawable(R.drawable.bg_xiaoxi_02);
		sezi2 = this.getResources().getDrawable(R.drawable.bg_sezi_02);
		
		setBounds(sebei1,sebei2,liuyan1, liuyan2, xiaoxi1, xiaoxi2,sezi1, sezi2);
	}

	/**
	 * 设置资源Bounds
	 * 
	 * @param drawables
	 */
	private void setBounds(Drawable... drawables) {
		// setCompoundDrawables draws each drawable within its own bounds, so bounds are fixed here
		// at the minimum size; without them the tab icons would not show.
		for (Drawable drawable : drawables) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
		}
	}

	/**
	 * 添加设备menu
	 */
	private void addSebeiTab() {
		TabHost.TabSpec ts_sebei = mTabHost.newTabSpec(TAG_SEBEI);
		ts_sebei.setIndicator("设备",
				getResources().getDrawable(R.drawable.bg_sebei_01));
		Intent sebei = new Intent(this, TabDeviceListAct.class);
		ts_sebei.setContent(sebei);
		mTabHost.addTab(ts_sebei);
	}

	/**
	 * 添加留言menu
	 */
	private void addLiuyanTab() {
		TabHost.TabSpec ts_liuyan = mTabHost.newTabSpec(TAG_LIUYAN);
		ts_liuyan.setIndicator("留言",
				getResources().getDrawable(R.drawable.bg_liuyan_01));
		Intent liuyan = new Intent(this, TabLiuyanListAct.class);
		ts_liuyan.setContent(liuyan);
		mTabHost.addTab(ts_liuyan);
	}

	/**
	 * 添加消息menu
	 */
	private void addXiaoxiTab() {
		TabHost.TabSpec ts_xiaoxi = mTabHost.newTabSpec(TAG_XIAOXI);
		ts_xiaoxi.setIndicator("消息",
				getResources().getDrawable(R.drawable.bg_xiaoxi_01));
		Intent xiaoxi = new Intent(this, TabXiaoxiListAct.class);
		ts_xiaoxi.setContent(xiaoxi);
		mTabHost.addTab(ts_xiaoxi);
	}

	/**
	 * 添加设置menu
	 */
	private void addSeziTab() {
		TabHost.TabSpec ts_sezi = mTabHost.newTabSpec(TAG_SEZI);
		ts_sezi.setIndicator("设置",
				getResources().getDrawable(R.drawable.bg_sezi_01));
		Intent sezi = new Intent(this, TabSettingAct.class);
		ts_sezi.setContent(sezi);
		mTabHost.addTab(ts_sezi);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// mTabHost is null only if a check arrives before getTabHost runs in onCreate; that branch
		// broadcasts com.selbenix.doorbell.kill with finisheAll and closes this screen.
		if (mTabHost != null) {
			switch (checkedId) {
				case R.id.radio_sebei:
					mTabHost.setCurrentTabByTag(TAG_SEBEI);
					updateSelectedDrawable(TAG_SEBEI);
					break;
				case R.id.radio_liuyan:
					mTabHost.setCurrentTabByTag(TAG_LIUYAN);
					updateSelectedDrawable(TAG_LIUYAN);
					break;
				case R.id.radio_xiaoxi:
					mTabHost.setCurrentTabByTag(TAG_XIAOXI);
					updateSelectedDrawable(TAG_XIAOXI);
					break;
				case R.id.radio_sezi:
					mTabHost.setCurrentTabByTag(TAG_SEZI);
					updateSelectedDrawable(TAG_SEZI);
					break;
			}
		} else {
			System.out.println("---------错误，要销毁service---------");
			Intent intent = new Intent("com.selbenix.doorbell.kill");
			intent.putExtra("finisheAll", true);
			sendBroadcast(intent);
			MainAct.this.finish();
		}
	}

	/**
	 * 选中底部menu图标时，改变相应的颜色
	 * 
	 * @param tag
	 */
	private void updateSelectedDrawable(String tag) {
		// All four buttons are first reset to the unselected icon and text colour, then one gets
		// its selected icon and highlight colour; any tag other than the first three falls to the
		// else branch and highlights settings.
		rb_sebei.setCompoundDrawables(null, sebei1, null, null);
		radio_liuyan.setCompoundDrawables(null, liuyan1, null, null);
		radio_xiaoxi.setCompoundDrawables(null, xiaoxi1, null, null);
		radio_sezi.setCompoundDrawables(null, sezi1, null, null);
		rb_sebei.setTextColor(0xff878787);
		radio_liuyan.setTextColor(0xff878787);
		radio_xiaoxi.setTextColor(0xff878787);
		radio_sezi.setTextColor(0xff878787);
		if (TAG_SEBEI.equalsIgnoreCase(tag)) {
			rb_sebei.setCompoundDrawables(null, sebei2, null, null);
			rb_sebei.setTextColor(0xffff8000);
		} else if (TAG_LIUYAN.equalsIgnoreCase(tag)) {
			radio_liuyan.setCompoundDrawables(null, liuyan2, null, null);
			radio_liuyan.setTextColor(0xffff8000);
		} else if (TAG_XIAOXI.equalsIgnoreCase(tag)) {
			radio_xiaoxi.setCompoundDrawables(null, xiaoxi2, null, null);
			radio_xiaoxi.setTextColor(0xffff8000);
		}else  {
			radio_sezi.setCompoundDrawables(null, sezi2, null, null);
			radio_sezi.setTextColor(0xffff8000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup and unregistering pair with the SDK start and registrations in onCreate;
		// unregistering a receiver that was never registered would throw.
		DoorBellSDK.sdkCleanup();
		this.unregisterReceiver(timeReceiver);
		this.unregisterReceiver(countReceiver);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		  if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		  System.out.println("=========MonitorAct进入横屏");
		 }else{
			  System.out.println("---------MonitorAct进入竖屏");
		 }		
		 
		
	}
	
	/**
	 * 显示消息数
	 */
	public void showBadge() {
		// A count of 0 or less leaves the badge as it was rather than hiding it; a count of 3
		// shows the text 3.
		if (badge != null && alarmCount > 0) {
			badge.setText(String.valueOf(alarmCount));
			badge.show();
		}
	}
	/**
	 * 隐藏消息数
	 */
	public void hideBadge() {
		// Besides hiding the badge, this zeroes alarmCount, broadcasts
		// com.selbenix.doorbell.push.reset and cancels every notification this app has posted;
		// nothing happens before the badge is created.
		if (badge != null) {
			alarmCount = 0;
			badge.hide();
			Intent i = new Intent("com.selbenix.doorbell.push.reset");
			sendBroadcast(i);
			hideNotification();
		}
	}
	public void hideNotification() {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 此类是用来监听推送传过来的总新消息数量
	 */
	public final class CountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a count extra gives 0, which showBadge ignores.
			alarmCount = intent.getIntExtra("count", 0);
			showBadge();
		}
	}
	
	/**
	 * 每分钟检查推送服务，未运行时重新启动
	 */
	public final class TimeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("生命周期","sreenReceiver");
			// The service is looked up by this class-name string, which must match PushService's
			// full name if that class moves.
			boolean pushServiceRunning = LockScreenReceiver.isServiceRunning(context, "com.selbenix.doorbell.service.PushService");
			if(!pushServiceRunning){
				Log.e("生命周期","not running");
				Intent i = new Intent(context,PushService.class);
				context.startService(i);
			}else{
				Log.e("生命周期","running");
			}	
		}
	}
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it is
	 * bound to the main looper and switchXiaoXi runs on the UI thread.
	 */
	private Handler xiaoxiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switchXiaoXi();
		}
		
		
	};
	
}
