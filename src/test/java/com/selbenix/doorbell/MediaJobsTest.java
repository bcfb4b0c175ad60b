/*
 * Tests the live view, the local picture and video folders, remote recordings, and message video
 * playback. PhotoJobsTest.LegacyRequest is installed as a shadow, and each test begins with the
 * DiskManager snapshot and video folders emptied. The remote-ring tests start from fromDeviceList,
 * which opens DeviceListAct in select mode and returns the intent its row tap started. Recorded
 * clips come from switching recording on and then off through the app API. Local folders are
 * seeded by files with a known order and known sizes. List rows are built straight from the
 * adapters and clicked through performItemClick.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.DeviceListAct;
import com.selbenix.doorbell.act.DiskManager;
import com.selbenix.doorbell.act.DoorView;
import com.selbenix.doorbell.act.ImagePhotoAct;
import com.selbenix.doorbell.act.LocalImageAct;
import com.selbenix.doorbell.act.LocalVideoAct;
import com.selbenix.doorbell.act.MonitorAct;
import com.selbenix.doorbell.act.MyApp;
import com.selbenix.doorbell.act.PlayNativeVideoAct;
import com.selbenix.doorbell.act.PlayerAct;
import com.selbenix.doorbell.act.RemoteVideoAct;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.model.AlarmList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@Config(shadows = PhotoJobsTest.LegacyRequest.class)
public class MediaJobsTest extends AppTestBase {

	/** External storage outlives a test here: each starts with empty snapshot and video folders. */
	@Before
	public void emptyFolders() {
		// Both folders must exist, because listFiles returns null for a missing directory and the
		// loop would throw.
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
		// select set to true makes the row tap start the recordings screen, carrying the ring
		// under bean.
		DeviceListAct list = Robolectric.buildActivity(DeviceListAct.class, new Intent().putExtra("select", true)).setup().get();
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.device_lv)).getRefreshableView();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		row(lv, 0).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Gives the resource id that the view's current drawable was created from.
	 */
	private static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private void tap(final View v) throws Exception {
		// Buttons can be disabled until the stream is ready, so the click waits for isEnabled.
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
		// The DoorView is found by the literal id 101, and its playing and talking flags show the
		// stream and the intercom state.
		DoorView door = (DoorView) act.findViewById(101);
		assertTrue(door.playing);

		// One tap writes exactly one snapshot file and shows the success toast.
		act.findViewById(R.id.monitor_iv_pz).performClick();
		assertEquals(1, new File(DiskManager.SNAPSHOT_PATH).listFiles().length);
		assertEquals("截图成功", ShadowToast.getTextOfLatestToast());

		View rec = act.findViewById(R.id.monitor_iv_lx);
		final TextView time = (TextView) act.findViewById(R.id.monitor_tv_time);
		tap(rec);
		assertEquals(R.drawable.icon_luxiang02, icon(rec));
		// While recording, the icon becomes icon_luxiang02 and the timer is expected to reach two
		// seconds.
		waitUntil(() -> time.getText().toString().equals("00:00:02"));
		// The second tap stops recording: the icon reverts, the timer is hidden, and a single
		// non-empty .mp4 file remains.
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
		// Pausing stops both the stream and the intercom and resets the talk icon; resuming
		// restarts only the stream, which is the only thing checked.
		c.pause();
		assertFalse(door.playing || door.talking);
		assertEquals(R.drawable.icon_duijiang01, icon(talk));
		c.resume();
		assertTrue(door.playing);
		// Back stops the stream and finishes the screen.
		act.findViewById(R.id.ll_back).performClick();
		assertFalse(door.playing);
		assertTrue(act.isFinishing());
	}

	@Test
	public void liveViewRefusesSnapshotWithoutStorage() throws Exception {
		RingBean bean = (RingBean) fromDeviceList().getSerializableExtra("bean");
		MonitorAct act = Robolectric.buildActivity(MonitorAct.class, new Intent().putExtra("ringBean", bean)).setup().get();
		// Storage is removed after setup, so both the snapshot and the record tap are refused, and
		// neither folder gains a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		act.findViewById(R.id.monitor_iv_pz).performClick();
		act.findViewById(R.id.monitor_iv_lx).performClick();
		assertEquals("无法访问SD卡或SD卡不存在！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(DiskManager.SNAPSHOT_PATH).list().length + new File(DiskManager.VIDEO_PATH).list().length);
	}

	/** Files in a folder, with times a minute apart in the order given and sizes 1, 2, 3... bytes. */
	private static void files(String dir, String... names) throws Exception {
		// The base time is an hour ago: for old, mid and new this gives 1 byte at t, 2 bytes at
		// t+60s and 3 bytes at t+120s.
		long t = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[i + 1]);
			out.close();
			f.setLastModified(t + i * 60000);
		}
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(ListView lv, int i) {
		// Position and id are both i.
		lv.performItemClick(row(lv, i), i, i);
	}

	private static void confirm() {
		// Confirms the latest alert dialog and then runs the main looper so the confirmation takes
		// effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localPicturesListDeleteAndPage() throws Exception {
		files(DiskManager.SNAPSHOT_PATH, "old.bmp", "mid.bmp", "new.bmp");
		LocalImageAct act = Robolectric.buildActivity(LocalImageAct.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lv_local_image);
		// Newest first: new.bmp is row 0, and mid.bmp in row 1 shows its modified time followed by
		// its size, 2 bytes written as 2.00B.
		assertEquals("new.bmp", text(row(lv, 0), R.id.tv_name));
		File mid = new File(DiskManager.SNAPSHOT_PATH, "mid.bmp");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mid.lastModified())) + "  2.00B",
				text(row(lv, 1), R.id.tv_time));

		click(lv, 1);
		Intent intent = shadowOf(act).getNextStartedActivity();
		// The url list keeps the list order, so index 1 is mid.bmp, and the pager opens at that
		// tapped index.
		assertEquals("file://" + mid.getPath(), intent.getStringArrayListExtra("urls").get(1));
		ImagePhotoAct photos = Robolectric.buildActivity(ImagePhotoAct.class, intent).setup().get();
		ViewPager pager = (ViewPager) photos.findViewById(R.id.vPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Edit mode hides back, and deleting with nothing selected opens no dialog.
		act.findViewById(R.id.btn_edit).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.ll_back).getVisibility());
		act.findViewById(R.id.btn_delete).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// In edit mode a row click selects it, so confirming the delete removes only mid.bmp and
		// leaves two rows with visible markers.
		click(lv, 1);
		act.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertFalse(mid.exists());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.iv_select).getVisibility());
		// Back in edit mode leaves edit mode and does not finish the screen.
		act.onBackPressed();
		assertFalse(act.isFinishing());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_edit).getVisibility());
	}

	@Test
	public void localVideosDeleteAllAndPlay() throws Exception {
		files(DiskManager.VIDEO_PATH, "a.mp4", "b.mp4");
		LocalVideoAct act = Robolectric.buildActivity(LocalVideoAct.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lv_local_image);
		// Row 0 is b.mp4, the newer file at t+60s, so that is the file the player receives.
		click(lv, 0);
		Intent intent = shadowOf(act).getNextStartedActivity();
		PlayNativeVideoAct play = Robolectric.buildActivity(PlayNativeVideoAct.class, intent).setup().get();
		assertEquals(new File(DiskManager.VIDEO_PATH, "b.mp4").getPath(),
				shadowOf((VideoView) play.findViewById(R.id.videoView)).getVideoURIString());
		// The download button stays hidden when a local file is played.
		assertEquals(View.GONE, play.findViewById(R.id.btn_down).getVisibility());

		act.findViewById(R.id.btn_edit).performClick();
		Button all = (Button) act.findViewById(R.id.btn_select_all);
		// Select all flips the button label, and after the delete the label reverts, the empty
		// view shows and edit is offered again.
		all.performClick();
		assertEquals("全不选", all.getText().toString());
		act.findViewById(R.id.btn_delete).performClick();
		confirm();
		assertEquals(0, new File(DiskManager.VIDEO_PATH).list().length);
		assertEquals(View.VISIBLE, act.findViewById(R.id.tv_local_no_data).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_edit).getVisibility());
		assertEquals("全选", all.getText().toString());
	}

	/** The doorbell records a clip while recording is switched on through the SDK. */
	private void clip(String serial) throws Exception {
		// Recording is switched on and then off, and ok() takes the reply to each call.
		app().recordRing(serial, "1");
		ok();
		app().recordRing(serial, "0");
		ok();
	}

	@Test
	public void recordingsListRefreshAndPlayInTurn() throws Exception {
		Intent intent = fromDeviceList();
		String serial = ((RingBean) intent.getSerializableExtra("bean")).serialNo;
		clip(serial);
		clip(serial);
		// The recordings screen is built from the same intent that carries the ring.
		RemoteVideoAct act = Robolectric.buildActivity(RemoteVideoAct.class, intent).setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) act.findViewById(R.id.lv_local_image);
		final ListView lv = ptr.getRefreshableView();
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals("front door", ((TextView) act.findViewById(R.id.title)).getText().toString());
		// Row 0's duration is digits followed by a unit suffix, and its name begins with today's
		// date.
		assertTrue(text(row(lv, 0), R.id.tv_time).matches("\\d+秒"));
		assertTrue(text(row(lv, 0), R.id.tv_name).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		clip(serial);
		// The third clip shows up only after a pull, and the list stays refreshing until the
		// reload lands.
		pull(ptr);
		assertTrue(ptr.isRefreshing());
		waitUntil(() -> lv.getAdapter().getCount() == 3 && !ptr.isRefreshing());

		click(lv, 1);
		PlayerAct player = Robolectric.buildActivity(PlayerAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
		VideoView vv = (VideoView) player.findViewById(R.id.VideoView);
		ShadowVideoView video = shadowOf(vv);
		String url = video.getVideoURIString();
		// The URL is on the NVR host's record path with an uppercase hex query.
		assertTrue(url, url.matches("http://nvr\\.vendor\\.example:80/nvr/record/\\d+\\.mp4\\?[0-9A-F]+"));
		InputStream in = new URL(url).openStream();
		// Reading the URL returns content whose first line names the ring's serial.
		assertTrue(new Scanner(in).nextLine().startsWith(serial + " from "));
		in.close();
		// onPrepared starts playback; onError, once confirmed, moves to a different URL;
		// onCompletion shows the end dialog, whose confirm finishes the player.
		video.getOnPreparedListener().onPrepared(null);
		assertTrue(vv.isPlaying());
		video.getOnErrorListener().onError(null, 1, 0);
		confirm();
		assertFalse(url.equals(video.getVideoURIString()));
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("视频播放结束", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertTrue(player.isFinishing());
	}

	@Test
	public void recordingsRefusedByTheNvrSayWhy() throws Exception {
		Intent intent = fromDeviceList();
		((RingBean) intent.getSerializableExtra("bean")).authCode = "stale";
		// The bean's stale authCode makes the NVR refuse the list, and the refusal reason is shown
		// as a toast.
		Robolectric.buildActivity(RemoteVideoAct.class, intent).setup();
		waitUntil(() -> "authcode refused".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void messageVideoPlaysAndDownloads() throws Exception {
		String serial = userWithRing();
		// A report with clip bytes gives the alarm list an entry with a msgUrl, which is read from
		// the first alarmLogs item.
		StandInCloud.report(serial, "3", "", "clip".getBytes());
		app().getAlarmList("");
		String path = new JSONObject(((AlarmList) ok()).mJsonStr).getJSONArray("alarmLogs").getJSONObject(0).getString("msgUrl");
		// down set to 1 shows the download button, whose tap queues a DownloadManager request for
		// the same Uri with type video/mp4.
		Intent intent = new Intent().putExtra("videoPath", path).putExtra("down", "1");
		PlayNativeVideoAct act = Robolectric.buildActivity(PlayNativeVideoAct.class, intent).setup().get();
		assertEquals(path, shadowOf((VideoView) act.findViewById(R.id.videoView)).getVideoURIString());
		act.findViewById(R.id.btn_down).performClick();
		assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse(path), shadowOf(shadowOf(dm).getRequest(0)).getUri());
		assertEquals("video/mp4", shadowOf(shadowOf(dm).getRequest(0)).getMimeType());
		// The completion broadcast, handled on the main looper, shows the finished toast.
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

		// With an empty videoPath the tap only shows a toast, and the request count stays at the
		// earlier 1.
		act = Robolectric.buildActivity(PlayNativeVideoAct.class, intent.putExtra("videoPath", "")).setup().get();
		act.findViewById(R.id.btn_down).performClick();
		assertEquals("无可用录像下载", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}
}
