/*
 * Background polling service for alarm notices. On creation it holds a partial wake lock, fills in
 * the config URLs, registers a kill receiver and a count-reset receiver, and starts a 5-second
 * loop on the main thread. Each tick restores the login fields from the local account store when
 * none are in memory. If an auth code is present and a network is connected, it asks a new
 * application object for alarms newer than the stored max id. The reply arrives in
 * onApplicationLoaded, which stores the new max id, adds the total to a running count, broadcasts
 * that count and posts a notification.
 */
package com.selbenix.doorbell.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.doorbell.receiver.MyReceiver;
import com.selbenix.pocketdisk.bean.AlarmLogBean;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.IApplicationListener;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.LatestAlarmList;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class PushService extends Service implements IApplicationListener {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private KillReceiver mKillReceiver;

	/**
	 * Inner, non-static class, so it can zero this service's running alarm total when the reset
	 * action arrives; the next alarm batch then counts up from zero.
	 */
	public final class CountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			alarmCount = 0;
		}
	}

	private CountReceiver mCountReceiver;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.getDefault());
	public MonitorDB monitorDB;
	public MonitorDB.Account mAccount;
	/**
	 * Counts alarms since the service was created or last reset. It is not saved, so it starts
	 * again at zero whenever the service is recreated.
	 */
	private int alarmCount; // 报警的总数

	private static final String PACKAGE_NAME = "com.selbenix.doorbell";

	/**
	 * Clears the in-memory login fields only when "finisheAll" is false; with the default of true
	 * it does nothing. After a clear, the next polling tick reloads the fields from the account
	 * store if that store still returns an account.
	 */
	public static class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			boolean finishAll = intent.getBooleanExtra("finisheAll", true);
			if (!finishAll) {
				AppUser.id = null;
				AppUser.name = null;
				AppUser.pwd = null;
				AppUser.authCode = null;
			}
		}
	}

	private PowerManager.WakeLock mwakeLock;

	/**
	 * Creates and acquires the lock only once; later calls do nothing while mwakeLock is set. A
	 * partial lock keeps the CPU running with the screen off, so polling can continue.
	 */
	public void acquireWakeLock(Context context) {
		if (mwakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PostLocationService");

			if (mwakeLock != null) {
				mwakeLock.acquire();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock(this);

		AppConfig.loadAssets(this);
		initAppConfig();

		mKillReceiver = new KillReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selbenix.doorbell.kill");
		registerReceiver(mKillReceiver, intentFilter);

		mCountReceiver = new CountReceiver();
		IntentFilter resetFilter = new IntentFilter();
		resetFilter.addAction("com.selbenix.doorbell.push.reset");
		registerReceiver(mCountReceiver, resetFilter);

		// Must be set before the first tick, because both the runnable and mHandler read
		// monitorDB.
		monitorDB = MonitorDB.sharedAccountCache(getApplicationContext());

		// 5秒后开始轮询
		handler.removeCallbacks(runnable);
		// Any pending run of this runnable is removed first, so only one loop is scheduled; the
		// first tick comes 5 seconds later.
		handler.postDelayed(runnable, 5 * 1000L);

		Log.e("生命周期", "service被创建了");
	}

	/**
	 * Overwrites each static URL with String.format(url, SERVER_IP). Because the fields are
	 * static, the result is shared across the whole process.
	 */
	private void initAppConfig() {
		AppConfig.version = "1.1";
		AppConfig.format = "xml";
		AppConfig.zipEnable = false;
		AppConfig.URL_LOGIN = String.format(AppConfig.URL_LOGIN, AppConfig.SERVER_IP);
		AppConfig.URL_REGISTER = String.format(AppConfig.URL_REGISTER, AppConfig.SERVER_IP);
		AppConfig.URL_APP = String.format(AppConfig.URL_APP, AppConfig.SERVER_IP);
		AppConfig.URL_VERSION = String.format(AppConfig.URL_VERSION, AppConfig.SERVER_IP);
		AppConfig.REPORT_URL = String.format(AppConfig.REPORT_URL, AppConfig.SERVER_IP);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("生命周期", "service onStartCommand方法");
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * Nulls the field so a later acquireWakeLock builds and acquires a fresh lock.
	 */
	public void releaseWakeLock() {
		if (mwakeLock != null) {
			mwakeLock.release();
			mwakeLock = null;
		}
	}

	/**
	 * Created during field setup on the service's main thread, so every tick and request start
	 * runs on that thread.
	 */
	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		public void run() {
			try {
				// Reads the store only while no auth code is in memory. mAccount keeps the last
				// row read, so once it is loaded the same values are copied back into AppUser on
				// every tick.
				if (AppUser.authCode == null) {
					mAccount = monitorDB.account_select();
				}
				if (mAccount != null) {
					AppUser.id = mAccount.userId;
					AppUser.name = mAccount.userName;
					AppUser.pwd = mAccount.userPwd;
					AppUser.authCode = mAccount.authCode;
				}

				// With no auth code or no connected Wi-Fi or mobile network, the request is
				// skipped, but the loop still reschedules.
				if (!TextUtils.isEmpty(AppUser.authCode) && hasNetwork()) {
					mHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				// Exceptions are only logged, so the reschedule below still runs.
				e.printStackTrace();
			}

			handler.postDelayed(this, 5000); // 每隔5秒执行一次runnable.

		}
	};

	/**
	 * Builds a new application object for each request and registers this service as its listener,
	 * so the reply comes back to onApplicationLoaded or onApplicationError. The stored max alarm
	 * id is sent as the cursor, or an empty string when none is stored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String alarm_select = monitorDB.alarm_select();
			System.out.println("alarm_select=" + alarm_select);
			IApplication mApp = new com.selbenix.pocketdisk.model.Application();
			mApp.addLogicListener(PushService.this);
			if (TextUtils.isEmpty(alarm_select)) {
				alarm_select = ""; // 防止传入null
			}
			mApp.getLatestAlarmList(alarm_select);

		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mKillReceiver); // 记得销毁 广播
		unregisterReceiver(mCountReceiver);
		releaseWakeLock(); // 释放锁
		handler.removeCallbacks(runnable);
		
		Log.e("生命周期", "service被销毁了");
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj,
			com.selbenix.pocketdisk.interfaces.IApplication.LogicType type) {

		if (obj.isHasError()) {
			if (type == IApplication.LogicType.latestAlarmList) {
				System.out.println("hasError,type=latestAlarmList");
			}
		} else {
			if (type == IApplication.LogicType.latestAlarmList) { // 告警记录
				LatestAlarmList info = (LatestAlarmList) obj;
				if (info != null && info.alarmLogList != null) {

					AlarmLogList alarmLogList = info.alarmLogList;
					String alarm_select = monitorDB.alarm_select();
					// Stays -1 when nothing is stored, so the first reply always writes its max
					// id. parseInt throws if the stored text is not numeric.
					int storedMaxId = -1;
					if (!TextUtils.isEmpty(alarm_select)) {
						storedMaxId = Integer.parseInt(monitorDB.alarm_select());
					}
					int latestMaxId = alarmLogList.getMaxAlarmId();

					// Writes only on a change: for example, stored 41 and latest 45 writes "45",
					// and the next request then sends 45.
					if (latestMaxId != storedMaxId) { // 不相等时才更新数据库
						monitorDB.alarm_update(latestMaxId + "");
					}

					if (alarmLogList != null && alarmLogList.getTotal() != null
							&& alarmLogList.getTotal() > 0) {
						// The count builds up across replies; for example, 3 pending plus a reply
						// with total 2 broadcasts and shows 5.
						alarmCount += alarmLogList.getTotal();

						// The toast appears only while this app owns the topmost activity.
						if (isFront(getApplicationContext())) {
							Toast.makeText(getApplicationContext(), "检测到报警…",
									Toast.LENGTH_LONG).show();
						}

						Intent i = new Intent("com.selbenix.doorbell.push");
						i.putExtra("count", alarmCount);
						sendBroadcast(i);

						sendNotification(alarmLogList.getAlarmLogs(), alarmCount);
					}
				}
			}
		}
	}

	public void sendNotification(List<AlarmLogBean> alarmLogs, int count) {
		boolean sound = true, vibrate = true;

		if (alarmLogs != null && alarmLogs.size() > 0) {
			for (AlarmLogBean alarmLogBean : alarmLogs) {
				if (alarmLogBean != null) {
					if (alarmLogBean.getSong() != null
							&& alarmLogBean.getSong() == 1) {
						break;
					}
				}
			}
		}

		String content = "您有" + count + "条新消息" + "  " + sdf.format(new Date());

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 不是弹出框的
		Notification n = new Notification(R.drawable.desk_icon, "启明云小猫",
				System.currentTimeMillis());
		// Tapping the notice sends a broadcast to MyReceiver, which opens the splash or main
		// screen depending on the run state.
		Intent intent = new Intent(this, MyReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		n.setLatestEventInfo(this, "启明云小猫", content, pi);
		// Auto-cancel removes the notice once it is tapped.
		n.flags = Notification.FLAG_AUTO_CANCEL;

		if (sound && vibrate) {
			n.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE;
		} else if (sound && !vibrate) {
			n.defaults = Notification.DEFAULT_SOUND;
		} else if (!sound && vibrate) {
			n.defaults = Notification.DEFAULT_VIBRATE;
		}

		// The fixed id makes each new notice replace the last one instead of stacking, so the
		// count in the text carries the total.
		nm.notify(10000, n);
	}


	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		System.out.println("onApplicationError,type=" + type.toString());
	}

	// wifi或移动网络是否连接可用
	private boolean hasNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state_wifi = null;
		NetworkInfo.State state_gprs = null;
		try {
			state_wifi = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
		} catch (Exception e) {
		}
		try {
			state_gprs = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
		} catch (Exception e) {
		}
		if ((state_wifi != null && NetworkInfo.State.CONNECTED == state_wifi)
				|| (state_gprs != null && NetworkInfo.State.CONNECTED == state_gprs)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same single-task check as in MyReceiver: true only when this package owns the topmost
	 * activity.
	 */
	private boolean isFront(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);

		return PACKAGE_NAME.equals(taskInfo.topActivity.getPackageName());
	}

}
