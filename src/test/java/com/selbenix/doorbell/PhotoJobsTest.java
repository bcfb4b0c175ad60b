/*
 * Tests PhotoAct, the screen that pages through alarm pictures. It opens on a page of alarms
 * fetched from StandInCloud, swipes between them, and fetches older alarms when a swipe passes the
 * last one. It also offers a download by long press and returns the grown list on Back. open()
 * sets the photo field that every other helper reads, so it runs first, and LegacyRequest lets the
 * download request name a folder under external storage.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.PhotoAct;
import com.selbenix.pocketdisk.bean.AlarmLogBean;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.model.AlarmList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = PhotoJobsTest.LegacyRequest.class)
public class PhotoJobsTest extends AppTestBase {
	/** Host fix: the app targets SDK 19, where any folder of external storage may take a download. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * Robolectric injects the request this shadow belongs to.
		 */
		@RealObject
		DownloadManager.Request real;

		/**
		 * Builds the target as external storage, then dirType, then subPath, through the parent
		 * shadow, and returns the real request so chained builder calls keep working.
		 */
		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
			return real;
		}
	}

	private PhotoAct photo;

	/** Twelve alarms, the oldest a low battery one without picture; opens PhotoAct on the first page as the alarms tab does. */
	private ArrayList<AlarmLogBean> open(int rows, int index) throws Exception {
		String serial = userWithRing();
		// Index 0 is reported first and is the oldest: a type "4" alarm with "30" and no picture,
		// while the other eleven each carry one byte.
		for (int i = 0; i < 12; i++) {
			StandInCloud.report(serial, i == 0 ? "4" : "0", "30", i == 0 ? null : new byte[] { 1 });
		}
		app().getAlarmList("");
		// subList gives a view that is not Serializable, but the ArrayList copy is, as the extra
		// needs; subList also throws if the first page holds fewer than rows alarms.
		ArrayList<AlarmLogBean> list = new ArrayList<AlarmLogBean>(
				new Gson().fromJson(((AlarmList) ok()).mJsonStr, AlarmLogList.class).getAlarmLogs().subList(0, rows));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAct.class);
		// Zero-based position to open; tv_current shows it one-based.
		intent.putExtra("index", index);
		intent.putExtra("mBeanList", list);
		photo = Robolectric.buildActivity(PhotoAct.class, intent).setup().get();
		return list;
	}

	private String text(int id) {
		return ((TextView) photo.findViewById(id)).getText().toString();
	}

	private void swipe(float dx) {
		// Horizontal drag across the picture: a positive dx goes to the previous alarm, a negative
		// one to the next, older one.
		AlarmJobsTest.drag(photo.findViewById(R.id.iv_photo), 240, 200, 240 + dx, 200);
	}

	private List<?> shown() {
		// Reads PhotoAct's private list, which grows when older alarms arrive.
		return ReflectionHelpers.getField(photo, "mBeanList");
	}

	/** Long press on the picture, then the download button of the menu it offers. */
	private void download() {
		View iv = photo.findViewById(R.id.iv_photo);
		long t = SystemClock.uptimeMillis();
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 200, 0));
		// Advancing the clock past the long-press timeout runs the pending long-press callback
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 240, 200, 0));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_down).performClick();
	}

	@Test
	public void browseLoadMoreDownloadAndHandBack() throws Exception {
		// Ten alarms, opened on the last one, shown as "10" of " / 10".
		open(10, 9);
		assertEquals("10", text(R.id.tv_current));
		assertEquals(" / 10", text(R.id.tv_all));
		assertEquals("front door", text(R.id.tv_name));
		assertEquals("有人按门铃", text(R.id.tv_event));
		swipe(200);
		assertEquals("9", text(R.id.tv_current));
		swipe(-200);
		// This swipe passes the tenth alarm and fetches the two older ones without moving, so two
		// more swipes are needed to reach 12.
		swipe(-200);
		waitUntil(() -> shown().size() == 12);
		assertEquals(" / 12", text(R.id.tv_all));
		swipe(-200);
		swipe(-200);
		assertEquals("12", text(R.id.tv_current));
		assertEquals("电量不足", text(R.id.tv_event));
		// The oldest alarm has no picture, so a battery drawable and the low-battery text show
		// instead.
		assertEquals(R.drawable.bg_battery_low,
				shadowOf(((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
		download();
		// With no picture, download only toasts.
		assertEquals("无可用图片下载", ShadowToast.getTextOfLatestToast());
		swipe(200);
		download();
		assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
		// Alarm 11 (index 10) has a picture, and the queued request fetches its file URL.
		assertEquals(((AlarmLogBean) shown().get(10)).getFile(), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back hands the whole list, including the two fetched alarms, back under result code 100.
		assertEquals(100, shadowOf(photo).getResultCode());
		assertEquals(12, ((List<?>) shadowOf(photo).getResultIntent().getSerializableExtra("mBeanList")).size());
	}

	@Test
	public void oneAlarmLoadsTheOlderOnes() throws Exception {
		open(1, 0);
		swipe(-200);
		waitUntil(() -> shown().size() == 11);
		// Opened on only the newest alarm, a left swipe fetches older ones; the second id is one
		// less than the first, so none is skipped.
		assertEquals(((AlarmLogBean) shown().get(0)).getId() - 1, ((AlarmLogBean) shown().get(1)).getId().intValue());
	}
}
