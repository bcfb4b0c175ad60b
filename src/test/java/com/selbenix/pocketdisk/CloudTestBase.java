/*
 * Base for SDK tests: each test starts StandInCloud, loads the server settings from assets and
 * fills in the login and app URL templates, then drives Application calls whose replies land in
 * the two listener fields. The test itself is the IApplicationListener: app() clears the fields
 * and registers a new Application, await() idles the main looper until one field is set, and ok()
 * also demands success. The helpers build on each other in order: signUp, then logIn, then
 * boundRing, then nvr and ring read the user's ring list.
 */
package com.selbenix.pocketdisk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.bean.NvrRingListBean;
import com.selbenix.doorbell.bean.NvrRingListBeanList;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication.LogicType;
import com.selbenix.pocketdisk.interfaces.IApplicationListener;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.LoginInfo;
import com.selbenix.pocketdisk.model.ObtainAuthCodeInfo;
import com.selbenix.pocketdisk.model.RingList;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;
import com.selbenix.pocketdisk.util.Hash;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs SDK calls through Application against the stand-in cloud and waits for the listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase implements IApplicationListener {
	/**
	 * Starts between 10,000,000 and 89,999,999, so "139" plus it gives eleven digits; e.g.
	 * 10000000 + 12345678 gives "13922345678".
	 */
	protected static long next = 10000000L + System.nanoTime() % 80000000L;
	/**
	 * Set by onApplicationLoaded; a reply carries its own error flag, so a non-null value can
	 * still be a refusal.
	 */
	protected ILogicObj loaded;
	/**
	 * Set by onApplicationError, which ErrorPathTest shows receives connection and operation
	 * failures.
	 */
	protected ErrorInfo failed;

	@Before
	public void startCloud() {
		StandInCloud.start();
		AppConfig.loadAssets(RuntimeEnvironment.getApplication());
		// Only these two templates are filled in; once filled, a later format finds no %s and
		// leaves the URL as it is.
		AppConfig.URL_LOGIN = String.format(AppConfig.URL_LOGIN, AppConfig.SERVER_IP);
		AppConfig.URL_APP = String.format(AppConfig.URL_APP, AppConfig.SERVER_IP);
		// Clears the signed-in user so that no connect code from an earlier test carries into this
		// one.
		AppUser.authCode = null;
		AppUser.name = null;
	}

	public void onApplicationLoaded(ILogicObj obj, LogicType type) {
		loaded = obj;
	}

	public void onApplicationError(ErrorInfo obj, LogicType type) {
		failed = obj;
	}

	protected Application app() {
		// Both fields are reset before the call starts, so await sees only this call's answer.
		loaded = null;
		failed = null;
		Application app = new Application();
		app.addLogicListener(this);
		return app;
	}

	/** Idles the main looper until the listener hears back (at most 10 s). */
	protected ILogicObj await() throws InterruptedException {
		// 1000 rounds of idling and 10 ms sleeps bound the wait at about 10 s; idling lets
		// callbacks posted to the main looper run.
		for (int i = 0; i < 1000 && loaded == null && failed == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer", loaded != null || failed != null);
		// Null when only failed was set; callers that need a reply use ok() instead.
		return loaded;
	}

	protected ILogicObj ok() throws InterruptedException {
		await();
		assertTrue(failed == null);
		// The reply's own message becomes the assertion text.
		assertFalse(loaded.getErrorMsg(), loaded.isHasError());
		return loaded;
	}

	protected static String hash(String pwd) throws Exception {
		return Hash.getHashString(pwd);
	}

	/** Registers a new user with the code the phone received; answers its mobile number. */
	protected String signUp(String mobile, String pwd) throws Exception {
		app().sendRegisterSms(mobile);
		ok();
		app().register(mobile, StandInCloud.smsCode(mobile), hash(pwd));
		ok();
		return mobile;
	}

	protected String newUser() throws Exception {
		return signUp("139" + (next++), "secret");
	}

	protected void logIn(String mobile, String pwd) throws Exception {
		app().login(mobile, hash(pwd));
		// The code from login is traded for the connect code, and the AppUser fields are filled
		// for later calls to read.
		String code = ((LoginInfo) ok()).getCode();
		app().obtainAuthCode(code);
		ObtainAuthCodeInfo info = (ObtainAuthCodeInfo) ok();
		AppUser.authCode = info.getConnectCode();
		AppUser.name = info.getUserName();
		AppUser.id = info.getUserId();
	}

	/** A logged-in new user with one activated, bound ring; answers the ring's serial. */
	protected String userWithRing() throws Exception {
		logIn(newUser(), "secret");
		return boundRing("front door");
	}

	/** A new doorbell activated and bound to the logged-in user under a name; answers its serial. */
	protected String boundRing(String name) throws Exception {
		String serial = "RING" + (next++);
		// Activation must come before bindRing.
		app().activeRing(serial, "bc", "hw", "doorbell", "720p", "15", "1.0", "512");
		ok();
		app().bindRing(serial, name);
		ok();
		return serial;
	}

	protected NvrRingListBean nvr() throws Exception {
		app().getRingList();
		// The ring list comes as raw JSON in mJsonStr; null stands for no NVR, and ring() assumes
		// the first NVR holds at least one ring.
		NvrRingListBeanList list = new Gson().fromJson(((RingList) ok()).mJsonStr, NvrRingListBeanList.class);
		return list.getNvrRingListBeanList().isEmpty() ? null : list.getNvrRingListBeanList().get(0);
	}

	protected RingBean ring() throws Exception {
		NvrRingListBean nvr = nvr();
		return nvr == null ? null : nvr.getRingBeanList().get(0);
	}
}
