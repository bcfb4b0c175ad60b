/*
 * Receiver that brings the app forward, choosing by its run state. If no task of this package
 * exists it starts SplashAct. If a task exists but is not on top it starts MainAct. If the app is
 * already on top it does nothing. Both launches add a "fromReceiver" extra and use
 * FLAG_ACTIVITY_NEW_TASK, which a start from a receiver context requires.
 */
package com.selbenix.doorbell.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.SplashAct;

import java.util.List;

public class MyReceiver extends BroadcastReceiver {
	private final static int STATUS_NONE = 0;
	private final static int STATUS_BACK = 1;
	private final static int STATUS_FRONT = 2;
	private final static String PACKAGE_NAME = "com.selbenix.doorbell";

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = getAppRunStatus(context);

		switch (status) {
		case STATUS_NONE: {
			Intent push = new Intent(context, SplashAct.class);
			push.putExtra("fromReceiver", true);
			push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(push);
		}
			break;
		case STATUS_BACK: {
			Intent push = new Intent(context, MainAct.class);
			push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			push.putExtra("fromReceiver", true);
			context.startActivity(push);
		}
			break;
		case STATUS_FRONT:
			;
			break;
		}
	}

	/**
	 * Checks the foreground first, so an app that is on top is never reported as STATUS_BACK. When
	 * neither check matches the result stays STATUS_NONE.
	 */
	public int getAppRunStatus(Context context) {
		int status = STATUS_NONE;

		if (isFront(context)) {
			status = STATUS_FRONT;
		} else {
			if (isBack(context)) {
				status = STATUS_BACK;
			}
		}

		return status;
	}

	// FRONT
	private boolean isFront(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent task is examined.
		List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);

		return PACKAGE_NAME.equals(taskInfo.topActivity.getPackageName());
	}

	// BACK
	@SuppressWarnings("deprecation")
	public boolean isBack(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 running tasks and stops at the first match.
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo info : list) {

			// Matches when this package owns either the task's top or its base activity, so a task
			// this app started still counts while another app's activity is showing.
			if (info.topActivity.getPackageName().equals(PACKAGE_NAME)
					|| info.baseActivity.getPackageName().equals(PACKAGE_NAME)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

}
