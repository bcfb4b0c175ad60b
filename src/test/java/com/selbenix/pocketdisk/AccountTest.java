/*
 * Drives the account calls of Application against StandInCloud: login followed by the connect-code
 * exchange, registration that needs the SMS code, password reset and change, and the version
 * check. Each call starts a fresh Application through app() and waits in ok() or await() before
 * the next one starts, so calls never overlap.
 */
package com.selbenix.pocketdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.pocketdisk.model.VersionInfo;
import com.selbenix.pocketdisk.util.AppUser;

import org.junit.Test;

public class AccountTest extends CloudTestBase {

	@Test
	public void loginThenConnect() throws Exception {
		String mobile = newUser();
		logIn(mobile, "secret");
		assertEquals(mobile, AppUser.name);
		assertNotNull(AppUser.id);
		assertNotNull(AppUser.authCode);
	}

	@Test
	public void registerNeedsTheSmsCode() throws Exception {
		// next is static and post-incremented, so every number built from it differs within one
		// test run.
		String mobile = "138" + (next++);
		app().sendRegisterSms(mobile);
		ok();
		String code = StandInCloud.smsCode(mobile);
		// Appending a digit makes the code differ from the one sent, so register must report an
		// error; only the unchanged code then succeeds.
		app().register(mobile, code + "1", hash("pw"));
		assertTrue(await().isHasError());
		app().register(mobile, code, hash("pw"));
		ok();
		logIn(mobile, "pw");
	}

	@Test
	public void resetPassword() throws Exception {
		String mobile = newUser();
		app().getResetCode(mobile);
		ok();
		app().resetPwd(mobile, StandInCloud.smsCode(mobile), hash("new"));
		ok();
		logIn(mobile, "new");
	}

	@Test
	public void changePassword() throws Exception {
		String mobile = newUser();
		logIn(mobile, "secret");
		// hash("wrong") does not match the stored hash, so the change is refused and "secret"
		// stays valid for the next call.
		app().modifyPassword(mobile, hash("wrong"), hash("new"));
		assertTrue(await().isHasError());
		app().modifyPassword(mobile, hash("secret"), hash("new"));
		ok();
		logIn(mobile, "new");
	}

	@Test
	public void versionCheck() throws Exception {
		// By the asserts below, 2.0.5 may update to 2.1.0, 1.9 lies below 2.0 and must update, and
		// 2.1 counts as current.
		StandInCloud.setRelease("test-platform", "2.1.0", "2.0");
		app().checkVersion("test-platform", "2.0.5");
		VersionInfo info = (VersionInfo) ok();
		assertEquals(VersionInfo.UpdateStatus.CanUpdate, info.getForce());
		assertEquals("2.1.0", info.getVersion());
		assertTrue(info.getSize() > 0);
		assertTrue(info.getUpdate_url().startsWith("http://update.vendor.example/"));
		app().checkVersion("test-platform", "1.9");
		assertEquals(VersionInfo.UpdateStatus.MustUpdate, ((VersionInfo) ok()).getForce());
		app().checkVersion("test-platform", "2.1");
		assertEquals(VersionInfo.UpdateStatus.NoUpdate, ((VersionInfo) ok()).getForce());
	}
}
