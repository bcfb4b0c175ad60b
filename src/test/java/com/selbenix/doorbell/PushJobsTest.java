/*
 * Tests PushService, which polls StandInCloud for new alarms and stores the newest id in
 * MonitorDB. New alarms raise MainAct's badge count and post a notification, with a toast only
 * while the app's task is in front. Hiding the badge resets the count and clears the notification,
 * and logging out leaves no auth code and an empty stored id. tasks() sets which task is in front,
 * and tick() lets one poll run and its answer be handled; tapping the notification opens
 * SplashAct, MainAct or nothing depending on the tasks.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.SplashAct;
import com.selbenix.doorbell.act.TabSettingAct;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.doorbell.service.PushService;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.util.AppUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = NoSetupTabHost.class)
public class PushJobsTest extends AppTestBase {
	/**
	 * Application context used to reach the system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The host's running tasks, each named by the package of its activities. */
	private void tasks(String... packages) {
		// ActivityManager lists running tasks most recent first, so the first package given is the
		// one in front.
		List<ActivityManager.RunningTaskInfo> list = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String p : packages) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			// Top and base activity share one component in package p.
			t.topActivity = t.baseActivity = new ComponentName(p, p + ".Main");
			list.add(t);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(list);
	}

	/** Five seconds of the service's clock, then until the stand-in's answer is handled. */
	private void tick() throws Exception {
		// Five seconds on the main looper fire the service's timer; the sleep lets the request
		// finish on its own thread, and idle then runs the posted answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notice() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Null when nothing is posted, otherwise the first notification.
		return all.isEmpty() ? null : all.get(0);
	}

	/** Id of the user's newest alarm at the stand-in. */
	private String newest() throws Exception {
		app().getAlarmList("");
		// Highest alarm id in the first page of the user's alarm list.
		return String.valueOf(new Gson().fromJson(((AlarmList) ok()).mJsonStr, AlarmLogList.class).getMaxAlarmId());
	}

	@Test
	public void pollsCountsNotifiesAndResets() throws Exception {
		String serial = userWithRing();
		// The account is stored with its hashed password and the in-memory auth code is cleared,
		// so polling starts from the stored account alone.
		db().account_update(new MonitorDB.Account(AppUser.id, AppUser.name, hash("secret"), AppUser.authCode));
		AppUser.authCode = null;
		tasks("com.selbenix.doorbell");
		final MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		StandInCloud.report(serial, "0", "", null);
		StandInCloud.report(serial, "1", "", null);
		Robolectric.buildService(PushService.class).create();
		tick();
		// Alarms of type "0" and "1" both count.
		waitUntil(() -> main.alarmCount == 2);
		assertEquals("2", main.badge.getText().toString());
		assertEquals("检测到报警…", ShadowToast.getTextOfLatestToast());
		// The notification text begins with the count, here 2 new messages.
		assertTrue(shadowOf(notice()).getContentText().toString().startsWith("您有2条新消息"));
		assertEquals(newest(), db().alarm_select());
		StandInCloud.report(serial, "0", "", null);
		tick();
		// While the badge shows, counts add up: 2 + 1 = 3.
		waitUntil(() -> main.alarmCount == 3);
		// the badge hidden sets the count back to zero; in the background no toast
		main.hideBadge();
		assertNull(notice());
		// The launcher is now in front, so the app runs in the background.
		tasks("com.android.launcher", "com.selbenix.doorbell");
		int toasts = ShadowToast.shownToastCount();
		StandInCloud.report(serial, "0", "", null);
		tick();
		// The count restarts from zero, so one alarm gives 1, and no toast is added.
		waitUntil(() -> main.alarmCount == 1);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(newest(), db().alarm_select());
		// logging out in the settings tab leaves the service nothing to poll with
		AlarmJobsTest.tab(TabSettingAct.class, main).findViewById(R.id.btn_exit).performClick();
		// Item 0 of the dialog confirms the logout.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StandInCloud.report(serial, "0", "", null);
		tick();
		assertNull(AppUser.authCode);
		// After a poll the auth code is still null and the stored id is empty.
		assertEquals("", db().alarm_select());
	}

	/** Taps the notice: answers the screen MyReceiver opens, if any. */
	private Intent tap(PushService service) throws Exception {
		// Posts a notification with count 1 and fires its PendingIntent as a tap would.
		service.sendNotification(null, 1);
		notice().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void noticeOpensSplashOrMain() throws Exception {
		storedUser("pw");
		StartJobsTest.started();
		PushService service = Robolectric.buildService(PushService.class).create().get();
		// Only the launcher runs, so SplashAct opens, marked fromReceiver.
		tasks("com.android.launcher");
		Intent opened = tap(service);
		assertEquals(SplashAct.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromReceiver", false));
		// with no screen of the app running, the stored account logs in and MainAct ends on the alarms tab
		SplashAct splash = Robolectric.buildActivity(SplashAct.class, opened).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		MainAct main = Robolectric.buildActivity(MainAct.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// MainAct, started by SplashAct after the login, ends on the "xiaoxi" tab.
		waitUntil(() -> "xiaoxi".equals(MainJobsTest.tab(main)));
		tasks("com.android.launcher", "com.selbenix.doorbell");
		// With the app in the background, the tap opens MainAct.
		opened = tap(service);
		assertEquals(MainAct.class.getName(), opened.getComponent().getClassName());
		tasks("com.selbenix.doorbell");
		// With the app in front, the tap starts nothing.
		assertNull(tap(service));
	}
}
