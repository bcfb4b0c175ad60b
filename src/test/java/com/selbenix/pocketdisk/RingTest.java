/*
 * Takes a ring through check, activation, binding, renaming, parameters, recording and unbinding,
 * then checks the phone auto-create and the NVR record list.
 */
package com.selbenix.pocketdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbenix.doorbell.bean.NvrRingListBean;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.model.ActiveRing;
import com.selbenix.pocketdisk.model.CheckRing;
import com.selbenix.pocketdisk.model.NvrRecordListInfo;
import com.vns.util.Encrypt;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RingTest extends CloudTestBase {

	@Test
	public void ringLifeCycle() throws Exception {
		String serial = "RING" + (next++);
		logIn(newUser(), "secret");
		// A serial that was never activated makes checkRing fail.
		app().checkRing(serial);
		assertTrue(await().isHasError());
		app().activeRing(serial, "bc", "hw", "doorbell", "720p", "15", "1.0", "512");
		assertEquals("nvr.vendor.example", ((ActiveRing) ok()).nvrAddress);
		app().checkRing(serial);
		assertEquals(serial, ((CheckRing) ok()).ringBean.serialNo);
		app().bindRing(serial, "door");
		ok();
		app().renameRing(serial, "back door");
		ok();
		// The asserts tie "20" to messageTime and "15" to seniorOption.
		app().setRingParam(serial, "0", "20", "0", "1", "15");
		ok();
		app().recordRing(serial, "1");
		ok();
		NvrRingListBean nvr = nvr();
		RingBean ring = nvr.getRingBeanList().get(0);
		assertEquals("nvr.vendor.example", nvr.getOuterAddress());
		assertEquals("back door", ring.name);
		assertEquals(Integer.valueOf(20), ring.messageTime);
		assertEquals("15", ring.seniorOption);
		assertEquals(Integer.valueOf(1), ring.record);
		app().unBindRing(serial);
		ok();
		// After unbinding, the user has no NVR at all.
		assertNull(nvr());
	}

	@Test
	public void activeRingAutoCreateBindsThePhone() throws Exception {
		String serial = "PHONE" + (next++);
		logIn(newUser(), "secret");
		// The ring is bound under its serial as its name, and the last argument becomes the
		// battery value 80.
		app().activeRingAutoCreate(serial, "bc", "hw", "phone", "720p", "15", "1.0", "512", "80");
		ok();
		RingBean ring = ring();
		assertEquals(serial, ring.name);
		assertEquals(Integer.valueOf(80), ring.battery);
	}

	@Test
	public void nvrRecordList() throws Exception {
		String serial = userWithRing();
		app().recordRing(serial, "1");
		ok();
		NvrRingListBean nvr = nvr();
		// The record list goes to the NVR's outer address and port, not to the app server.
		String url = "http://" + nvr.getOuterAddress() + ":" + nvr.getOuterPort() + "/nvr/api";
		// The code is the current time as yyyyMMddHHmmss with a suffix, encrypted by
		// Encrypt.EncryptString.
		String code = Encrypt.EncryptString(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "|x", "ENCRYPT_KEY_PLACEHOLDER");
		app().getRecordList(nvr.getNvrAuthCode(), serial, url, code);
		NvrRecordListInfo info = (NvrRecordListInfo) ok();
		assertEquals(1, info.records.size());
		assertEquals(serial, info.records.get(0).getCameraNo());
		assertTrue(info.records.get(0).getPlayUrl().contains("%s"));
		// A wrong NVR auth code makes the same call fail.
		app().getRecordList("wrong", serial, url, code);
		assertTrue(await().isHasError());
	}
}
