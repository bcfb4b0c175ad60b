/*
 * Checks how failures reach the test: refusals from the server come to onApplicationLoaded as
 * replies with the error flag and a code, while transport failures come to onApplicationError with
 * AppConfig's error codes.
 */
package com.selbenix.pocketdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import org.junit.Test;

public class ErrorPathTest extends CloudTestBase {

	@Test
	public void wrongPasswordIsAnError() throws Exception {
		String mobile = newUser();
		app().login(mobile, hash("wrong"));
		assertTrue(await().isHasError());
		// 1001 is the code for a bad password, 1002 below for an unknown authcode.
		assertEquals(1001, ((com.selbenix.pocketdisk.model.XMLParser) loaded).getErrorCode());
	}

	@Test
	public void wrongAuthcodeIsRefused() throws Exception {
		AppUser.authCode = "forged";
		app().getAlarmList("");
		assertTrue(await().isHasError());
		assertEquals(1002, ((AlarmList) loaded).getErrorCode());
	}

	@Test
	public void plainOkReplyIsSuccess() throws Exception {
		String serial = userWithRing();
		StandInCloud.report(serial, "0", "", "ok".getBytes());
		app().getAlarmList("");
		ok();
		// The regex cuts the thumb URL out of the JSON; pointing URL_APP at it makes getRingList
		// fetch a plain "ok" body, which counts as success and comes back as user data.
		String thumb = ((AlarmList) loaded).mJsonStr.replaceAll(".*\"thumb\":\"([^\"]*)\".*", "$1");
		String saved = AppConfig.URL_APP;
		AppConfig.URL_APP = thumb;
		try {
			app().getRingList();
			ok();
			assertEquals("ok", loaded.getUserData());
		} finally {
			// URL_APP is static, so it is restored for later tests.
			AppConfig.URL_APP = saved;
		}
	}

	@Test
	public void failedConnectionReachesErrorListener() throws Exception {
		String saved = AppConfig.URL_APP;
		// Port 1 refuses the connection, giving CONNECT_FAILED; the server's answer for a missing
		// file gives OPERATE_FAILED.
		AppConfig.URL_APP = "http://" + AppConfig.SERVER_IP + ":1/app";
		try {
			app().getRingList();
			await();
			assertEquals(AppConfig.ERROR_CODE_CONNECT_FAILED, failed.getErrorCode());
			AppConfig.URL_APP = "http://" + AppConfig.SERVER_IP + "/files/none";
			app().getRingList();
			await();
			assertEquals(AppConfig.ERROR_CODE_OPERATE_FAILED, failed.getErrorCode());
			assertFalse(failed.getErrorMsg().isEmpty());
		} finally {
			AppConfig.URL_APP = saved;
		}
	}
}
