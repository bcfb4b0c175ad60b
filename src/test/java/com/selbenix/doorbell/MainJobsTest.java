/*
 * Tests MainAct's four tabs, its alarm badge, and the settings tab with its exits. RADIOS and TAGS
 * are parallel arrays indexed by tab, and shows checks that the current tab tag and the
 * highlighted radio agree. Two shadows are installed. One is NoSetupTabHost; the other is
 * KilledProcess, which turns killProcess into an IllegalStateException so a test can see the kill
 * happen. The settings tab is built with MainAct as its parent, so the activities it starts are
 * read from MainAct's shadow.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenix.doorbell.act.BaseAct;
import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.TabSettingAct;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.util.AppUser;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainAct's tabs and badge, the settings tab and its exits. */
@Config(shadows = { NoSetupTabHost.class, MainJobsTest.KilledProcess.class })
public class MainJobsTest extends AppTestBase {
	// Same order as TAGS: radio i selects the tab tagged TAGS[i].
	static final int[] RADIOS = { R.id.radio_sebei, R.id.radio_liuyan, R.id.radio_xiaoxi, R.id.radio_sezi };
	static final String[] TAGS = { "sebei", "liuyan", "xiaoxi", "sezi" };

	static String tab(MainAct main) {
		return main.getTabHost().getCurrentTabTag();
	}

	/** The tab shown and the one radio highlighted agree. */
	static void shows(MainAct main, int index) {
		assertEquals(TAGS[index], tab(main));
		for (int i = 0; i < 4; i++) {
			RadioButton rb = (RadioButton) main.findViewById(RADIOS[i]);
			// The selected radio has 0xffff8000 text and every other radio has 0xff878787, and
			// only the selected one is checked.
			assertEquals(i == index ? 0xffff8000 : 0xff878787, rb.getCurrentTextColor());
			assertEquals(i == index, rb.isChecked());
		}
	}

	@Test
	public void bottomButtonsSwitchTabsAndTheBadgeCounts() throws Exception {
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
		MainAct main = c.get();
		String[] acts = { "TabDeviceListAct", "TabLiuyanListAct", "TabXiaoxiListAct", "TabSettingAct" };
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(TAGS[i]);
			// Each tab's content intent is compared by short class name, which is relative to the
			// app package.
			assertEquals(".act." + acts[i], shadowOf(spec).getContentAsIntent().getComponent().getShortClassName());
		}
		shows(main, 0);
		// The order 2, 1, 3, 0 reaches each tab from a different one and ends back on the first.
		for (int i : new int[] { 2, 1, 3, 0 }) {
			main.findViewById(RADIOS[i]).performClick();
			shows(main, i);
		}
		// A push broadcast with count 3 must show the badge with the text 3.
		main.sendBroadcast(new Intent("com.selbenix.doorbell.push").putExtra("count", 3));
		waitUntil(() -> main.badge.getVisibility() == View.VISIBLE);
		assertEquals("3", main.badge.getText().toString());
		main.hideBadge();
		assertEquals(View.GONE, main.badge.getVisibility());
		assertEquals(0, main.alarmCount);
		assertEquals("com.selbenix.doorbell.push.reset",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1).getAction());
		// A plain new intent to MainAct switches to tab 3, the settings tab.
		c.newIntent(new Intent(main, MainAct.class));
		shows(main, 3);
	}

	@Test
	public void pushOpensTheAlarmsTabAfterItsDelay() throws Exception {
		// With fromReceiver only create is run; tab 0 shows first, and the switch to tab 2 comes
		// later.
		MainAct main = Robolectric.buildActivity(MainAct.class, new Intent().putExtra("fromReceiver", true)).create().get();
		shows(main, 0);
		waitUntil(() -> "xiaoxi".equals(tab(main)));
		shows(main, 2);
	}

	/** On Android killProcess of this process does not return. */
	@Implements(Process.class)
	public static class KilledProcess extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			// Throwing stands for never returning, so no code after the call runs.
			throw new IllegalStateException("killed " + pid);
		}
	}

	/** The settings tab under MainAct, as the TabHost starts it. */
	TabSettingAct settings(MainAct main) {
		ActivityController<TabSettingAct> c = Robolectric.buildActivity(TabSettingAct.class);
		// The parent is set before setup, so the tab runs its whole lifecycle under MainAct.
		shadowOf(c.get()).setParent(main);
		return c.setup().get();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsShowsTheAccountAndOpensEachEntry() throws Exception {
		String mobile = storedUser("pw1234");
		BaseAct.mRingList.clear();
		// One empty RingBean in the shared list is what the device count line reports.
		BaseAct.mRingList.add(new RingBean());
		// Clearing name and authCode mimics a restarted process.
		AppUser.name = null;
		AppUser.authCode = null;
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		// a restarted process takes its login back from the stored account
		TabSettingAct set = settings(main);
		assertEquals(db().account_select().authCode, AppUser.authCode);
		assertEquals(mobile, text(set, R.id.tv_set_name));
		assertEquals("1.0", text(set, R.id.tv_set_version));
		assertEquals("1个", text(set, R.id.set_tv_count));
		// Parallel to opens; rl_record, index 4, is the only entry that opens DeviceListAct with
		// select set to true.
		int[] entries = { R.id.rl_set_modify_pwd, R.id.set_ll_device_list, R.id.rl_video, R.id.rl_image, R.id.rl_record, R.id.rl_down };
		String[] opens = { ".act.ModifyPwdAct", ".act.DeviceListAct", ".act.LocalVideoAct", ".act.LocalImageAct", ".act.DeviceListAct",
				DownloadManager.ACTION_VIEW_DOWNLOADS };
		for (int i = 0; i < entries.length; i++) {
			set.findViewById(entries[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(opens[i], StartJobsTest.name(started));
			assertEquals(i == 4, started.getBooleanExtra("select", false));
		}
		// The shared static list is cleared so that later tests do not see this RingBean.
		BaseAct.mRingList.clear();
	}

	/** Chooses an entry of the exit dialog and lets the kill broadcast arrive. */
	MainAct exit(int item) throws Exception {
		storedUser("pw1234");
		// A stored alarm value lets the logout test show that exiting clears it.
		db().alarm_update("42");
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		TabSettingAct set = settings(main);
		set.findViewById(R.id.btn_exit).performClick();
		// Item 0 logs out, and item 1 closes the app.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		// on Android the tab's finish() finishes MainAct too (finishFromChild); Robolectric's finish() stops at the tab
		assertTrue(set.isFinishing());
		return main;
	}

	@Test
	public void exitLogsOutToTheLoginPage() throws Exception {
		MainAct main = exit(0);
		assertEquals(null, db().account_select());
		assertEquals("", db().alarm_select());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(".act.LoginAct", StartJobsTest.name(login));
		// CLEAR_TOP is set so that the login page replaces whatever sits above it.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The sleep and idle give work queued by the exit its chance to run; after a logout none
		// of it may throw.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exitClosesTheApp() throws Exception {
		exit(1);
		// Closing the app keeps the stored account.
		assertTrue(db().account_select() != null);
		Thread.sleep(700);
		try {
			// Idle has to reach killProcess, which the shadow turns into an exception carrying
			// this process id.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the process lives on");
		} catch (IllegalStateException e) {
			assertEquals("killed " + Process.myPid(), e.getMessage());
		}
	}
}
