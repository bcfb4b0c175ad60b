package com.selbenix.doorbell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selbenix.doorbell.act.BaseAct;
import com.selbenix.doorbell.act.DiskManager;
import com.selbenix.doorbell.act.DoorBellSDK;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.pocketdisk.CloudTestBase;
import com.selbenix.pocketdisk.util.AppUser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for app tests: the app (MyApp) runs as Android starts it, storage is mounted, the
 * stand-in cloud answers, and each test gets a fresh database under the process-wide MonitorDB.
 */
public abstract class AppTestBase extends CloudTestBase {

	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(DiskManager.SDCARD_PATH).mkdirs();
		DiskManager.initPath();
		Field instance = MonitorDB.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The doorbell SDK and the shared ring list are process-wide: MainAct's sdkInit must not leak. */
	@After
	public void stopHost() {
		DoorBellSDK.sdkCleanup();
		BaseAct.mRingList.clear();
	}

	protected MonitorDB db() {
		return MonitorDB.sharedAccountCache(RuntimeEnvironment.getApplication());
	}

	/** A new user, logged in through the SDK and stored as the app's account, as SplashAct leaves it. */
	protected String storedUser(String pwd) throws Exception {
		String mobile = signUp("137" + (next++), pwd);
		logIn(mobile, pwd);
		db().account_update(new MonitorDB.Account(AppUser.id, AppUser.name, hash(pwd), AppUser.authCode));
		return mobile;
	}

	/** The user pulls the list down far enough to refresh it. */
	protected static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 500 }, { MotionEvent.ACTION_UP, 500 } }) {
			v.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
	}

	/** Idles the main looper until the condition holds (at most 10 s). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}
}
