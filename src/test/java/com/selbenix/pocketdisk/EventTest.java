/*
 * Covers alarm, message and face calls for a user with one bound ring. Events are created directly
 * through StandInCloud.report and read back through Application, whose JSON payload in mJsonStr is
 * parsed with Gson into bean lists.
 */
package com.selbenix.pocketdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.pocketdisk.bean.AlarmLogBean;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.bean.MessageBeanList;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.model.FaceList;
import com.selbenix.pocketdisk.model.FaceResult;
import com.selbenix.pocketdisk.model.LatestAlarmList;
import com.selbenix.pocketdisk.model.MsgList;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EventTest extends CloudTestBase {

	/**
	 * tid "" fetches the newest page; the tid of a listed alarm fetches the alarms after it.
	 */
	private List<AlarmLogBean> alarms(String tid) throws Exception {
		app().getAlarmList(tid);
		return new Gson().fromJson(((AlarmList) ok()).mJsonStr, AlarmLogList.class).getAlarmLogs();
	}

	@Test
	public void alarmsPageAndDelete() throws Exception {
		String serial = userWithRing();
		// Twelve reports, the first of type "4" and the rest "0", then one of type "1" with
		// thumbnail bytes: 13 in all.
		for (int i = 0; i < 12; i++) {
			StandInCloud.report(serial, i == 0 ? "4" : "0", "", null);
		}
		StandInCloud.report(serial, "1", "", new byte[] { 1, 2 });
		List<AlarmLogBean> page = alarms("");
		// Pages hold 10, newest first, so type "1" leads; the 10th item's tid yields the remaining
		// 3, the oldest being the first report of type "4".
		assertEquals(10, page.size());
		assertEquals("1", page.get(0).getAlarmType());
		assertTrue(page.get(0).getThumb().startsWith("http://"));
		assertEquals("front door", page.get(0).getRingName());
		List<AlarmLogBean> rest = alarms(page.get(9).getTid());
		assertEquals(3, rest.size());
		assertEquals("4", rest.get(2).getAlarmType());
		// Counts alarms newer than the one at index 2: indexes 0 and 1, so total 2 and the maximum
		// id is that of index 0.
		app().getLatestAlarmList(String.valueOf(page.get(2).getId()));
		AlarmLogList latest = ((LatestAlarmList) ok()).alarmLogList;
		assertEquals(Integer.valueOf(2), latest.getTotal());
		assertEquals(page.get(0).getId().intValue(), latest.getMaxAlarmId());
		app().deleteAlarm(String.valueOf(page.get(0).getId()));
		ok();
		assertEquals(page.get(1).getId(), alarms("").get(0).getId());
		// An empty id removes all of the user's alarms, as the empty list below confirms.
		app().deleteAlarm("");
		ok();
		assertEquals(0, alarms("").size());
	}

	@Test
	public void messagesByDateAndDelete() throws Exception {
		String serial = userWithRing();
		// Only this report with a body shows up as a message, as the count of 1 below shows.
		StandInCloud.report(serial, "3", "", "video".getBytes());
		StandInCloud.report(serial, "0", "", null);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// A range within 2000 excludes today's message.
		app().getMsgList("2000-01-01", "2000-12-31");
		assertEquals(0, new Gson().fromJson(((MsgList) ok()).mJsonStr, MessageBeanList.class).getList().size());
		app().getMsgList(today, today);
		MessageBeanList list = new Gson().fromJson(((MsgList) ok()).mJsonStr, MessageBeanList.class);
		assertEquals(1, list.getList().size());
		assertTrue(list.getList().get(0).getFile().endsWith(".mp4"));
		// The id goes inside a comma-separated string.
		app().deleteMessage(list.getList().get(0).getId() + ",0");
		ok();
		app().getMsgList(today, today);
		assertEquals(0, new Gson().fromJson(((MsgList) ok()).mJsonStr, MessageBeanList.class).getList().size());
	}

	@Test
	public void facesListEnableDelete() throws Exception {
		String serial = userWithRing();
		// the upload FaceDetailAct sends: PNG body, user in the query
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppConfig.SERVER_IP + "/PocketMonitorAuth/rest/ass/faceSnapShot?userId="
				+ AppUser.id + "&loginName=" + AppUser.name + "&remark=Ann&id=").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		assertEquals(200, c.getResponseCode());
		app().getFaceList();
		FaceList faces = new Gson().fromJson(((FaceResult) ok()).mJsonStr, FaceList.class);
		assertEquals("Ann", faces.getFaces().get(0).getImgName());
		// The setting is per ring and is confirmed through ring().faceEnable.
		app().enableFace(serial, "1");
		ok();
		assertEquals(Integer.valueOf(1), ring().faceEnable);
		app().deleteFace(faces.getFaces().get(0).getId());
		ok();
		app().getFaceList();
		assertEquals(0, new Gson().fromJson(((FaceResult) ok()).mJsonStr, FaceList.class).getFaces().size());
	}
}
