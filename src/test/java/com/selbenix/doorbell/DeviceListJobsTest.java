/*
 * Drives the doorbell list screens under Robolectric and checks what their rows show and which
 * screen a tap starts. Each test stores a user and binds one or more rings through the
 * DeviceTestBase helpers, then builds the activity. It waits until the list adapter reaches the
 * expected count and inspects rows built straight from the adapter. TabDeviceListAct is checked
 * for row contents, a refused reload, and reloads by pull and by broadcast. DeviceListAct is
 * checked for its two tap targets, chosen by the select extra.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.doorbell.act.BaseAct;
import com.selbenix.doorbell.act.CameraModifyAct;
import com.selbenix.doorbell.act.DeviceListAct;
import com.selbenix.doorbell.act.MonitorAct;
import com.selbenix.doorbell.act.RemoteVideoAct;
import com.selbenix.doorbell.act.TabDeviceListAct;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.util.AppUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeviceListJobsTest extends DeviceTestBase {

	@Test
	public void tabListShowsRingsAndOpensLiveView() throws Exception {
		storedUser("pw");
		// front is bound without any battery report, so its row shows the level it has from
		// activation; back goes through ring and reports 10.
		boundRing("front");
		ring("back", 10);
		TabDeviceListAct tab = Robolectric.buildActivity(TabDeviceListAct.class).setup().get();
		final ListView lv = list(tab);
		// The assertions below rely on front being row 0 and back being row 1.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		// a new doorbell that never reported shows its level from activation
		assertEquals("100%", ((TextView) row(lv, 0).findViewById(R.id.device_battery)).getText().toString());
		View low = row(lv, 1);
		assertEquals("back", ((TextView) low.findViewById(R.id.device_tv_name)).getText().toString());
		assertEquals("在线", ((TextView) low.findViewById(R.id.device_tv_status)).getText().toString());
		assertEquals("10%", ((TextView) low.findViewById(R.id.device_battery)).getText().toString());
		// A reported level of 10 is drawn in red, while the 100% row is only checked for its text.
		assertEquals(Color.RED, ((TextView) low.findViewById(R.id.device_battery)).getCurrentTextColor());
		assertEquals(View.GONE, low.findViewById(R.id.btn_record).getVisibility());
		// The tab list starts MonitorAct and passes the ring under ringBean, not under the bean
		// key that DeviceListAct uses.
		low.performClick();
		Intent live = shadowOf(tab).getNextStartedActivity();
		assertEquals(MonitorAct.class.getName(), live.getComponent().getClassName());
		assertEquals("back", ((RingBean) live.getSerializableExtra("ringBean")).name);
	}

	@Test
	public void failedRequestKeepsCachedListPullAndBroadcastReload() throws Exception {
		storedUser("pw");
		ring("front", 50);
		TabDeviceListAct tab = Robolectric.buildActivity(TabDeviceListAct.class).setup().get();
		final ListView lv = list(tab);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		String auth = AppUser.authCode;
		// A refused auth code together with an emptied shared mRingList makes the next pull fail,
		// and the count of 1 below shows the row survives both.
		AppUser.authCode = "expired";
		BaseAct.mRingList.clear();
		pull(tab.findViewById(R.id.device_lv));
		waitUntil(() -> "authcode refused".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lv.getAdapter().getCount());
		// The refresh indicator has to stop on failure too, or a later pull would find the view
		// still refreshing.
		assertFalse(((PullToRefreshListView) tab.findViewById(R.id.device_lv)).isRefreshing());
		// The real auth code comes back before the next pull, so that reload succeeds and picks up
		// the newly bound back.
		AppUser.authCode = auth;
		ring("back", 50);
		pull(tab.findViewById(R.id.device_lv));
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		ring("side", 50);
		// The REFRESH_DEVICE_LIST broadcast reloads without any pull, which brings in side for a
		// third row.
		tab.sendBroadcast(new Intent("com.selbenix.doorbell.REFRESH_DEVICE_LIST"));
		waitUntil(() -> lv.getAdapter().getCount() == 3);
	}

	@Test
	public void deviceListOpensSettingsOrRecordings() throws Exception {
		storedUser("pw");
		ring("front", 50);
		DeviceListAct act = Robolectric.buildActivity(DeviceListAct.class).setup().get();
		final ListView lv = list(act);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		// Without the select extra, tapping a DeviceListAct row opens the ring's settings and
		// passes it under bean.
		row(lv, 0).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(CameraModifyAct.class.getName(), next.getComponent().getClassName());
		assertEquals("front", ((RingBean) next.getSerializableExtra("bean")).name);
		// With select set to true, the same tap opens the recordings screen; no wait is made here
		// before the row is read.
		act = Robolectric.buildActivity(DeviceListAct.class, new Intent().putExtra("select", true)).setup().get();
		row(list(act), 0).performClick();
		assertEquals(RemoteVideoAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
