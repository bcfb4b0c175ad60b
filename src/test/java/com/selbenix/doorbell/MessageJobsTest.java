/*
 * Drives the messages tab (TabLiuyanListAct) against messages reported to StandInCloud. It checks
 * that the list groups messages into one date header row per day, followed by rows of three slots.
 * It then covers playback, reload by pull-down or by time tab, the cached list when a request is
 * refused, and edit mode with selection and delete. Each test sets the box field before slot()
 * reads it, and tab switching, drags, sign-up and waiting come from AlarmJobsTest and AppTestBase.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.PlayNativeVideoAct;
import com.selbenix.doorbell.act.TabLiuyanListAct;
import com.selbenix.pocketdisk.bean.MessageBeanList;
import com.selbenix.pocketdisk.model.MsgList;
import com.selbenix.pocketdisk.util.AppUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * MainAct hosts the tabs, so its TabHost setup has to be shadowed here.
 */
@Config(shadows = NoSetupTabHost.class)
public class MessageJobsTest extends AppTestBase {
	/**
	 * Container whose children are the rows; each test assigns it before slot() reads it.
	 */
	private ViewGroup box;

	/** The row's slot k (0..2). */
	private View slot(int row, int k) {
		// k picks one of the three slot ids in order, so a k outside 0..2 throws.
		int[] ids = { R.id.ly_item_rl_01, R.id.ly_item_rl_02, R.id.ly_item_rl_03 };
		return box.getChildAt(row).findViewById(ids[k]);
	}

	private void click(TabLiuyanListAct tab, int id) {
		tab.findViewById(id).performClick();
	}

	@Test
	public void messagesTab() throws Exception {
		String serial = userWithRing();
		// Four video messages of type "3" and one type "0" report without data give three rows: a
		// date header, a full row of three and a row with only slot 0. The type "0" report
		// therefore takes no slot.
		for (int i = 0; i < 4; i++) {
			StandInCloud.report(serial, "3", "", "video".getBytes());
		}
		StandInCloud.report(serial, "0", "", null);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		TabLiuyanListAct tab = AlarmJobsTest.tab(TabLiuyanListAct.class, main);
		box = (ViewGroup) tab.findViewById(R.id.ly_ll_container);
		// Loading finishes off the main thread, so the test polls for the rows.
		waitUntil(() -> box.getChildCount() == 3);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, ((TextView) box.getChildAt(0).findViewById(R.id.ly_item_tv_date)).getText().toString());
		assertEquals(View.VISIBLE, slot(2, 0).getVisibility());
		assertEquals(View.INVISIBLE, slot(2, 1).getVisibility());
		assertTrue(((TextView) slot(1, 2).findViewById(R.id.ly_item_tv_time_03)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		// a tap plays the message
		slot(1, 0).performClick();
		// Taking the started intent consumes it, so the edit-mode check later sees only what that
		// later tap starts.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayNativeVideoAct.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("videoPath").endsWith(".mp4"));
		PlayNativeVideoAct video = Robolectric.buildActivity(PlayNativeVideoAct.class, next).setup().get();
		assertEquals(next.getStringExtra("videoPath"), shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
		// pulling down reloads the tab shown; so does choosing another tab
		StandInCloud.report(serial, "3", "", "video".getBytes());
		// A drag from y 10 down to y 400 is a pull-down.
		AlarmJobsTest.drag(tab.findViewById(R.id.cl), 10, 10, 10, 400);
		// The fifth message lands in slot 1 of the second message row.
		waitUntil(() -> slot(2, 1).getVisibility() == View.VISIBLE);
		StandInCloud.report(serial, "3", "", "video".getBytes());
		click(tab, R.id.ly_tv_time_three);
		waitUntil(() -> slot(2, 2).getVisibility() == View.VISIBLE);
		// The chosen time tab is marked by opaque orange text.
		assertEquals(0xFFFF8000, ((TextView) tab.findViewById(R.id.ly_tv_time_three)).getCurrentTextColor());
		// a new screen whose request fails shows the cached list
		String code = AppUser.authCode;
		// StandInCloud refuses this auth code, yet the new screen fills three rows (six messages)
		// from the cache and toasts the server's message. The real code is put back afterwards.
		AppUser.authCode = "refused";
		TabLiuyanListAct again = AlarmJobsTest.tab(TabLiuyanListAct.class, main);
		waitUntil(() -> ((ViewGroup) again.findViewById(R.id.ly_ll_container)).getChildCount() == 3);
		assertEquals("authcode refused", ShadowToast.getTextOfLatestToast());
		AppUser.authCode = code;
		// edit: select all, none, all, then delete; a tap in edit mode plays nothing
		click(tab, R.id.btn_edit);
		// Boxes show only in edit mode; this one belongs to slot 0 of the first message row.
		CheckBox first = (CheckBox) box.getChildAt(1).findViewById(R.id.ly_item_selected_01);
		assertEquals(View.VISIBLE, first.getVisibility());
		click(tab, R.id.btn_all);
		assertTrue(first.isChecked());
		click(tab, R.id.btn_no);
		assertTrue(!first.isChecked());
		slot(1, 0).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		// a box takes the user's tap: the one message chosen is deleted, the others stay
		AlarmJobsTest.drag(first, 1, 1, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.isChecked());
		click(tab, R.id.btn_delete);
		// With the one chosen message deleted, five remain, three and two, so the last slot of the
		// second row empties.
		waitUntil(() -> slot(2, 2).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, slot(2, 1).getVisibility());
		click(tab, R.id.btn_all);
		click(tab, R.id.btn_delete);
		waitUntil(() -> box.getChildCount() == 0);
		// After deleting all, both the local cache and the server's list for today are empty.
		assertEquals(0, new Gson().fromJson(tab.monitorDB.cache_select(TabLiuyanListAct.TYPE_STR), MessageBeanList.class).getList().size());
		app().getMsgList(today, today);
		assertEquals(0, new Gson().fromJson(((MsgList) ok()).mJsonStr, MessageBeanList.class).getList().size());
		// with nothing left, delete sends nothing
		ShadowToast.reset();
		// With no messages, delete toasts nothing; the pull-down reload that follows ends edit
		// mode, which btn_edit showing again confirms.
		click(tab, R.id.btn_delete);
		AlarmJobsTest.drag(tab.findViewById(R.id.cl), 10, 10, 10, 400);
		waitUntil(() -> tab.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
		assertEquals(0, ShadowToast.shownToastCount());
		// a refused reload after logout finds neither account nor cache
		db().account_clear();
		AppUser.name = null;
		AppUser.authCode = "refused";
		AlarmJobsTest.drag(tab.findViewById(R.id.cl), 10, 10, 10, 400);
		// The wait ends only once the refusal toast is the latest one.
		waitUntil(() -> "authcode refused".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void daysNewestFirstThreeToARow() throws Exception {
		// The tab is built alone with a stored account, and setDatas fills it directly without a
		// request.
		storedUser("secret");
		TabLiuyanListAct tab = Robolectric.buildActivity(TabLiuyanListAct.class).setup().get();
		box = (ViewGroup) tab.findViewById(R.id.ly_ll_container);
		// The JSON uses single quotes; messages 1, 3 and 4 fall on January 2 and message 2 on
		// March 2.
		String m = "{'id':%d,'file':'f','createTime':'2026-%s-02T12:00:00Z'},";
		tab.setDatas("{'list':[" + String.format(m + m + m + m, 1, "01", 2, "03", 3, "01", 4, "01") + "]}");
		// Four rows, newest day first: header March 2, a row holding one message, header January
		// 2, a row of three.
		assertEquals(4, box.getChildCount());
		assertEquals("2026-03-02", ((TextView) box.getChildAt(0).findViewById(R.id.ly_item_tv_date)).getText());
		assertEquals(View.INVISIBLE, slot(1, 1).getVisibility());
		assertEquals(View.VISIBLE, slot(3, 2).getVisibility());
	}
}
