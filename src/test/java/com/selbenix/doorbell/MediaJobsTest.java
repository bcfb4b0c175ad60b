package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.doorbell.act.DeviceListAct;
import com.selbenix.doorbell.act.DiskManager;
import com.selbenix.doorbell.act.DoorView;
import com.selbenix.doorbell.act.MonitorAct;
import com.selbenix.doorbell.act.MyApp;
import com.selbenix.doorbell.act.PlayerAct;
import com.selbenix.doorbell.act.RemoteVideoAct;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MediaJobsTest extends AppTestBase {

	/** External storage outlives a test here: each starts with empty snapshot and video folders. */
	@Before
	public void emptyFolders() {
		for (String dir : new String[] { DiskManager.SNAPSHOT_PATH, DiskManager.VIDEO_PATH }) {
			for (File f : new File(dir).listFiles()) {
				f.delete();
			}
		}
	}

	/** A logged-in user with a ring, as the device list opened with select hands it to the next screen. */
	private Intent fromDeviceList() throws Exception {
		userWithRing();
		((MyApp) RuntimeEnvironment.getApplication()).initSipName();
		DeviceListAct list = Robolectric.buildActivity(DeviceListAct.class, new Intent().putExtra("select", true)).setup().get();
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.device_lv)).getRefreshableView();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		lv.getAdapter().getView(0, null, lv).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	private static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private void tap(final View v) throws Exception {
		waitUntil(() -> v.isEnabled());
		v.performClick();
	}

	@Test
	public void liveViewSnapsRecordsTalksAndStops() throws Exception {
		RingBean bean = (RingBean) fromDeviceList().getSerializableExtra("bean");
		ActivityController<MonitorAct> c = Robolectric.buildActivity(MonitorAct.class,
				new Intent().putExtra("ringBean", bean)).setup();
		MonitorAct act = c.get();
		assertEquals("实时视频-front door", ((TextView) act.findViewById(R.id.monitor_tv_name)).getText().toString());
		DoorView door = (DoorView) act.findViewById(101);
		assertTrue(door.playing);

		act.findViewById(R.id.monitor_iv_pz).performClick();
		assertEquals(1, new File(DiskManager.SNAPSHOT_PATH).listFiles().length);
		assertEquals("截图成功", ShadowToast.getTextOfLatestToast());

		View rec = act.findViewById(R.id.monitor_iv_lx);
		final TextView time = (TextView) act.findViewById(R.id.monitor_tv_time);
		tap(rec);
		assertEquals(R.drawable.icon_luxiang02, icon(rec));
		waitUntil(() -> time.getText().toString().equals("00:00:02"));
		tap(rec);
		assertEquals(R.drawable.icon_luxiang01, icon(rec));
		assertEquals(View.INVISIBLE, time.getVisibility());
		File[] videos = new File(DiskManager.VIDEO_PATH).listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().endsWith(".mp4") && videos[0].length() > 0);

		View talk = act.findViewById(R.id.monitor_iv_dj);
		tap(talk);
		assertTrue(door.talking);
		assertEquals(R.drawable.icon_duijiang02, icon(talk));
		c.pause();
		assertFalse(door.playing || door.talking);
		assertEquals(R.drawable.icon_duijiang01, icon(talk));
		c.resume();
		assertTrue(door.playing);
		act.findViewById(R.id.ll_back).performClick();
		assertFalse(door.playing);
		assertTrue(act.isFinishing());
	}

	@Test
	public void liveViewRefusesSnapshotWithoutStorage() throws Exception {
		RingBean bean = (RingBean) fromDeviceList().getSerializableExtra("bean");
		MonitorAct act = Robolectric.buildActivity(MonitorAct.class, new Intent().putExtra("ringBean", bean)).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		act.findViewById(R.id.monitor_iv_pz).performClick();
		act.findViewById(R.id.monitor_iv_lx).performClick();
		assertEquals("无法访问SD卡或SD卡不存在！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(DiskManager.SNAPSHOT_PATH).list().length + new File(DiskManager.VIDEO_PATH).list().length);
	}
}
