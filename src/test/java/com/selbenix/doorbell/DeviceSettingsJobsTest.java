/*
 * Tests the doorbell settings screen, CameraModifyAct, opened as the user opens it: by tapping a
 * DeviceListAct row, whose started intent carries the ring. DoorBellSDK is initialised before each
 * test and cleaned up after it. Its sessions map is how the tests see what the screen sent to the
 * doorbell. The screen fills its switches from detail fetched with the ring's auth code. The tests
 * check those values, the settings written to the session, renaming, recording and deleting, and
 * that after a refused fetch a switch tap leaves messagePush false.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selbenix.doorbell.act.CameraModifyAct;
import com.selbenix.doorbell.act.DeviceListAct;
import com.selbenix.doorbell.act.DoorBellSDK;
import com.selbenix.doorbell.act.FaceListAct;
import com.selbenix.doorbell.act.MyApp;
import com.selbenix.pocketdisk.bean.RingBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceSettingsJobsTest extends DeviceTestBase {
	/**
	 * Set by opened(), so renameRecordAndDelete can read the same device list again after the
	 * delete.
	 */
	private DeviceListAct list;

	@Before
	public void sdk() {
		// Paired with sdkCleanup in sdkDone, so each test runs between one init and one cleanup.
		DoorBellSDK.sdkInit();
	}

	@After
	public void sdkDone() {
		DoorBellSDK.sdkCleanup();
	}

	/** The settings of the user's only ring, opened from the device list as the user does. */
	private Intent opened() throws Exception {
		((MyApp) RuntimeEnvironment.getApplication()).initSipName();
		// Each call replaces the kept list activity, so later steps always read the most recent
		// one.
		list = Robolectric.buildActivity(DeviceListAct.class).setup().get();
		final ListView lv = list(list);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		row(lv, 0).performClick();
		// The returned intent carries the ring under bean, and callers may alter that bean before
		// they build the screen.
		return shadowOf(list).getNextStartedActivity();
	}

	private ActivityController<CameraModifyAct> settings() throws Exception {
		return Robolectric.buildActivity(CameraModifyAct.class, opened()).setup();
	}

	private static Switch sw(CameraModifyAct act, int id) {
		return (Switch) act.findViewById(id);
	}

	private static boolean ticked(CameraModifyAct act, int id) {
		TextView tv = (TextView) act.findViewById(id);
		// Index 0 of getCompoundDrawables is the left drawable; a choice counts as ticked when
		// that drawable was created from radio_select2.
		return shadowOf(tv.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.radio_select2;
	}

	@Test
	public void detailFromNvrAndSettingsSentToDoorbell() throws Exception {
		storedUser("pw");
		String serial = ring("front", 50);
		final CameraModifyAct act = settings().get();
		assertEquals("front", text(act, R.id.tv_camera_name));
		assertEquals(serial, text(act, R.id.tv_camera_no));
		// The detail arrives after setup, so the test waits for switch_ts; it then expects gy off,
		// ly on, and tv2 ticked in both groups.
		waitUntil(() -> sw(act, R.id.switch_ts).isChecked());
		assertFalse(sw(act, R.id.switch_gy).isChecked());
		assertTrue(sw(act, R.id.switch_ly).isChecked());
		assertTrue(ticked(act, R.id.camera_modify_gy_tv2) && ticked(act, R.id.camera_modify_ly_tv2));
		// Only the doorbell's session exists, and it learned nvrNo from the detail.
		assertEquals(1, DoorBellSDK.sessions.size());
		DoorBellSDK.Session door = DoorBellSDK.sessions.values().iterator().next();
		assertEquals("NVR001", door.nvrNo);
		// Turning ts off, turning gy on and choosing ly_tv4 land in the session as messagePush
		// false, autoDetect true with time 10, and videoMessage true with time 40, and the tick
		// moves from tv2 to tv4.
		sw(act, R.id.switch_ts).performClick();
		sw(act, R.id.switch_gy).performClick();
		act.findViewById(R.id.camera_modify_ly_tv4).performClick();
		assertFalse(door.messagePush);
		assertTrue(door.autoDetect);
		assertEquals(10, door.autoDetectTime);
		assertTrue(door.videoMessage);
		assertEquals(40, door.videoMessageTime);
		assertTrue(ticked(act, R.id.camera_modify_ly_tv4) && !ticked(act, R.id.camera_modify_ly_tv2));
		// opened again, the screen shows what the doorbell was set to
		final CameraModifyAct again = Robolectric.buildActivity(CameraModifyAct.class, act.getIntent()).setup().get();
		// A second screen instance reads the changed values back, so they were stored beyond the
		// first screen's views.
		waitUntil(() -> sw(again, R.id.switch_gy).isChecked());
		assertFalse(sw(again, R.id.switch_ts).isChecked());
		assertTrue(ticked(again, R.id.camera_modify_ly_tv4));
		// The mode switch on the first screen swaps the settings block for the tips block.
		sw(act, R.id.switch_mode).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.ll_settings).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ll_tips).getVisibility());
		act.findViewById(R.id.rl_face).performClick();
		Intent faces = shadowOf(act).getNextStartedActivity();
		assertEquals(FaceListAct.class.getName(), faces.getComponent().getClassName());
		// FaceListAct receives the ring under ring, and the check is on its serial.
		assertEquals(serial, ((RingBean) faces.getSerializableExtra("ring")).serialNo);
		Robolectric.buildActivity(FaceListAct.class, faces).setup();
	}

	@Test
	public void renameRecordAndDelete() throws Exception {
		storedUser("pw");
		String serial = ring("front", 50);
		ActivityController<CameraModifyAct> c = settings();
		final CameraModifyAct act = c.get();
		final TextView name = (TextView) act.findViewById(R.id.tv_camera_name);
		waitUntil(() -> sw(act, R.id.switch_ts).isChecked());
		act.findViewById(R.id.ll_edit_name).performClick();
		// A name of only spaces is refused with a toast, so the dialog is opened again for a real
		// name.
		answer("  ");
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		act.findViewById(R.id.ll_edit_name).performClick();
		answer("porch");
		waitUntil(() -> "porch".equals(name.getText().toString()));
		// The new name has to appear both in the title and in the ring read back through ring().
		assertEquals("porch", ring().name);
		sw(act, R.id.switch_record).performClick();
		// The record switch counts as done only when both the success toast and record == 1 are
		// seen.
		waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()) && ring().record == 1);
		act.findViewById(R.id.btn_delete).performClick();
		// null confirms the delete dialog without typing anything.
		answer(null);
		waitUntil(() -> act.isFinishing());
		// The session map is checked only after the destroy, and by then it has to be empty.
		c.destroy();
		assertTrue(DoorBellSDK.sessions.isEmpty());
		// The device list kept by opened() drops to zero rows after the delete.
		final ListView lv = list(list);
		waitUntil(() -> lv.getAdapter().getCount() == 0);
		// The deleted serial is queried once more through app(), and ok() takes the reply.
		app().checkRing(serial);
		ok();
	}

	@Test
	public void refusedDetailLeavesTheSwitchesIdle() throws Exception {
		storedUser("pw");
		ring("front", 50);
		Intent intent = opened();
		((RingBean) intent.getSerializableExtra("bean")).authCode = "wrong";
		// The bean's authCode was changed before the screen was built, so the detail request is
		// refused.
		final CameraModifyAct act = Robolectric.buildActivity(CameraModifyAct.class, intent).setup().get();
		waitUntil(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));
		sw(act, R.id.switch_ts).performClick();
		// The tap still opens a session, but messagePush stays false.
		assertEquals(1, DoorBellSDK.sessions.size());
		assertFalse(DoorBellSDK.sessions.values().iterator().next().messagePush);
	}
}
