package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.BaseAct;
import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.MonitorAct;
import com.selbenix.doorbell.act.PhotoAct;
import com.selbenix.doorbell.act.PlayNativeVideoAct;
import com.selbenix.doorbell.act.TabXiaoxiListAct;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.util.AppUser;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Config(shadows = NoSetupTabHost.class)
public class AlarmJobsTest extends AppTestBase {

	/** A tab activity started under MainAct, as the TabHost would. */
	static <T extends Activity> T tab(Class<T> type, MainAct main) {
		return tabController(type, main).get();
	}

	static <T extends Activity> ActivityController<T> tabController(Class<T> type, MainAct main) {
		ActivityController<T> c = Robolectric.buildActivity(type);
		// The parent is set on the built but not yet created activity, so it is in place when
		// setup runs the lifecycle.
		shadowOf(c.get()).setParent(main);
		return c.setup();
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down, two moves through the midpoint and up, 10 ms apart with one down time, so the view
		// sees a single gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The alarms the stand-in holds for the user. */
	int cloudAlarms() throws Exception {
		app().getAlarmList("");
		// The list call's JSON is read only for its total, e.g. 12 before the clear and 0 after
		// it.
		return new Gson().fromJson(((AlarmList) ok()).mJsonStr, AlarmLogList.class).getTotal();
	}

	@Test
	public void alarmsTab() throws Exception {
		String serial = userWithRing();
		for (int i = 0; i < 12; i++) {
			// Ten reports share one type and the first and last have two others, so the first and
			// last rows can be told from the rest.
			StandInCloud.report(serial, i == 0 ? "4" : i == 11 ? "3" : "0", "30", new byte[] { 1 });
		}
		BaseAct.mRingList.add(ring());
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		ActivityController<TabXiaoxiListAct> c = tabController(TabXiaoxiListAct.class, main);
		TabXiaoxiListAct tab = c.get();
		View ptr = tab.findViewById(R.id.xiaoxi_lv);
		final ListView lv = (ListView) tab.findViewById(android.R.id.list);
		// Twelve alarms but only ten rows: the first load is one page.
		waitUntil(() -> lv.getCount() == 10);
		View row = lv.getChildAt(0);
		assertEquals("front door", text(row, R.id.xiaoxi_tv_name));
		assertEquals("有人按门铃并留言", text(row, R.id.xiaoxi_tv_event));
		assertTrue(text(row, R.id.xiaoxi_tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("有人按门铃", text(lv.getChildAt(1), R.id.xiaoxi_tv_event));
		// message, live view and picture of the newest alarm
		row.findViewById(R.id.xiaoxi_rl_ly).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayNativeVideoAct.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("videoPath").endsWith(".mp4"));
		row.findViewById(R.id.xiaoxi_rl_sp).performClick();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(MonitorAct.class.getName(), next.getComponent().getClassName());
		assertEquals(serial, ((RingBean) next.getSerializableExtra("ringBean")).serialNo);
		row.findViewById(R.id.xiaoxi_iv_big).performClick();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoAct.class.getName(), next.getComponent().getClassName());
		assertEquals(10, ((List<?>) next.getSerializableExtra("mBeanList")).size());
		Intent back = new Intent().putExtra("mBeanList", next.getSerializableExtra("mBeanList"));
		// onActivityResult is called directly with codes 100 and the picture list, as PhotoAct's
		// result would arrive.
		ReflectionHelpers.callInstanceMethod(tab, "onActivityResult", ClassParameter.from(int.class, 100),
				ClassParameter.from(int.class, 100), ClassParameter.from(Intent.class, back));
		c.pause().resume();
		// pulling up loads the page after the last row; the low battery alarm shows its picture
		lv.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(ptr, 10, 400, 10, 10);
		waitUntil(() -> lv.getCount() == 12);
		View last = lv.getAdapter().getView(11, null, lv);
		assertEquals("电量不足", text(last, R.id.xiaoxi_tv_event));
		assertEquals(R.drawable.bg_battery_low,
				shadowOf(((ImageView) last.findViewById(R.id.xiaoxi_iv_big)).getDrawable()).getCreatedFromResId());
		// pulling up past the oldest alarm keeps every row
		lv.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		drag(ptr, 10, 400, 10, 10);
		// No page is left, so the test waits for the refresh to end rather than for a count.
		waitUntil(() -> !((PullToRefreshListView) ptr).isRefreshing());
		assertEquals(12, lv.getCount());
		// pulling down reloads the first page and hides the badge
		main.alarmCount = 3;
		main.showBadge();
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(ptr, 10, 10, 10, 400);
		waitUntil(() -> lv.getCount() == 10);
		assertEquals(View.GONE, main.badge.getVisibility());
		// a failed reload keeps the rows
		String code = AppUser.authCode;
		AppUser.authCode = "refused";
		drag(ptr, 10, 10, 10, 400);
		waitUntil(() -> !((PullToRefreshListView) ptr).isRefreshing());
		assertEquals(10, lv.getCount());
		AppUser.authCode = code;
		// coming back to the tab with new alarms, after a result from PhotoAct and loading more, reloads
		lv.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(ptr, 10, 400, 10, 10);
		waitUntil(() -> lv.getCount() == 12);
		// One more alarm makes a new newest row; with alarmCount set, pause and resume reload the
		// first page, dropping from twelve rows to ten.
		StandInCloud.report(serial, "1", "", null);
		main.alarmCount = 1;
		c.pause().resume();
		waitUntil(() -> lv.getCount() == 10 && "有人长时间逗留".equals(text(lv.getAdapter().getView(0, null, lv), R.id.xiaoxi_tv_event)));
		// a row's swipe reveals delete
		row = lv.getChildAt(0);
		// A leftward drag across the row, x 300 to 20, opens the swipe layout.
		drag(row, 300, 20, 20, 20);
		assertTrue(((SwipeLayout) row).isOpen());
		row.findViewById(R.id.delete).performClick();
		waitUntil(() -> lv.getCount() == 9);
		// The cloud held 13 after the extra report; one delete leaves 12.
		assertEquals(12, cloudAlarms());
		// clear all asks first, then hides the badge too
		main.alarmCount = 2;
		main.showBadge();
		tab.findViewById(R.id.delete_all).performClick();
		// Clear all first shows a dialog; its positive button confirms the clear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> lv.getCount() == 0);
		assertEquals(0, cloudAlarms());
		assertEquals(View.GONE, main.badge.getVisibility());
	}
}
