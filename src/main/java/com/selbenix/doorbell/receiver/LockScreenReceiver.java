package com.selbenix.doorbell.receiver;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Checks whether a service of this app runs.
 */
public class LockScreenReceiver {

	/**
	 * @param className full class name of the service, e.g.
	 *            "com.selbenix.doorbell.service.PushService"
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
}
