/*
 * Tests the start path. MyApp sets server addresses, folders and the image loader, and installs a
 * crash handler that writes the trace to a file and kills the process. SplashAct starts
 * PushService and checks StandInCloud's release for an optional or forced update. It then opens
 * the guide on the first run, LoginAct, or MainAct with a stored account, while LoginAct checks
 * its fields and storage before handing over to SplashAct to log in. next() waits for an
 * activity's next start, updateDialog() sets the splash field its callers read, and noUpdate
 * resets the release after each test.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.DiskManager;
import com.selbenix.doorbell.act.GuideActivity;
import com.selbenix.doorbell.act.LoginAct;
import com.selbenix.doorbell.act.MainAct;
import com.selbenix.doorbell.act.MyApp;
import com.selbenix.doorbell.act.SplashAct;
import com.selbenix.doorbell.service.PushService;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** App start: MyApp, SplashAct's version check and login, the guide. */
public class StartJobsTest extends AppTestBase {
	/**
	 * Platform name that StandInCloud keys the release by; it also appears in the downloaded
	 * file's text.
	 */
	static final String PLATFORM = "android-doorbell-2.0";

	@After
	public void noUpdate() {
		// Puts the release back to 1.0 with minimum 1.0 after every test, the release the other
		// tests run against.
		StandInCloud.setRelease(PLATFORM, "1.0", "1.0");
	}

	/** Leaves the guide behind as a later start does. */
	static void started() {
		// Key "1" set false in "setting" marks the guide as seen; commit writes it before
		// SplashAct reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putBoolean("1", false).commit();
	}

	/** Waits until the screen started another one and answers that intent. */
	Intent next(Activity act) throws Exception {
		// peek leaves the intent in place, while get removes it, so each call answers a new start.
		waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		return shadowOf(act).getNextStartedActivity();
	}

	static String name(Intent i) {
		// A component gives its name relative to the package, such as ".act.LoginAct"; an intent
		// without one, like the install intent, gives its action.
		return i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
	}

	@Test
	public void appStartsWithSettingsFoldersImageLoaderAndCrashFile() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertEquals("alarm.vendor.example", AppConfig.SERVER_IP);
		assertTrue(AppConfig.URL_VERSION.startsWith("http://alarm.vendor.example/"));
		assertTrue(new File(DiskManager.CACHE_PATH).isDirectory() && new File(DiskManager.VIDEO_PATH).isDirectory());
		assertTrue(MyApp.mImageLoader.isInited());
		assertNotNull(MyApp.options);
		// Emptying the crash folder lets the check count exactly one file.
		for (File f : new File(DiskManager.CRASH_PATH).listFiles()) {
			f.delete();
		}
		// An exception left uncaught on a new thread reaches the app's default handler.
		Thread t = new Thread() {
			public void run() {
				throw new IllegalStateException("boom", new RuntimeException("cause"));
			}
		};
		ShadowProcess.clearKilledProcesses();
		t.start();
		t.join();
		// The handler kills the process, as ShadowProcess records, and writes the trace with its
		// cause.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		String[] crashes = new File(DiskManager.CRASH_PATH).list();
		assertEquals(1, crashes.length);
		String trace = new String(Files.readAllBytes(new File(DiskManager.CRASH_PATH, crashes[0]).toPath()));
		assertTrue(trace.contains("boom") && trace.contains("cause"));
		assertEquals("com.selbenix.doorbell", app.packageName);
	}

	@Test
	public void firstRunShowsGuideThenLoginAndLaterStartSkipsIt() throws Exception {
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		// SplashAct starts PushService before anything else.
		assertEquals(PushService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		// On the first run no "1" preference is stored, so the guide opens.
		assertEquals(".act.GuideActivity", name(next(splash)));
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.contentPager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// the last page carries the button that leaves
		FrameLayout last = (FrameLayout) pager.getChildAt(pager.getChildCount() - 1);
		last.getChildAt(1).performClick();
		assertEquals(".act.LoginAct", name(shadowOf(guide).getNextStartedActivity()));
		assertTrue(guide.isFinishing());
		// A second start skips the guide and opens LoginAct with an empty error.
		splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		Intent login = next(splash);
		assertEquals(".act.LoginAct", name(login));
		assertEquals("", login.getStringExtra("errorMsg"));
	}

	SplashAct splash;

	AlertDialog updateDialog(String version, String min) throws Exception {
		// Sets the release and marks the guide seen before SplashAct starts.
		StandInCloud.setRelease(PLATFORM, version, min);
		started();
		// The dialog seen before is kept so the wait ends only on a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void offeredUpdateDownloadsAndInstallsOrWaits() throws Exception {
		AlertDialog dialog = updateDialog("1.2", "1.0");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.2"));
		// Later (the negative button) leaves the update and goes on to login.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(".act.LoginAct", name(next(splash)));
		dialog = updateDialog("1.2", "1.0");
		// Accepting downloads d.apk into APK_PATH with StandInCloud's release text, then installs
		// it by ACTION_VIEW with the package archive type.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = next(splash);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(DiskManager.APK_PATH, "d.apk"), apk);
		assertEquals("release " + PLATFORM + " 1.2\n", new String(Files.readAllBytes(apk.toPath())));
		// a cancelled download offers the update again, and the next one installs
		AlertDialog offer = updateDialog("1.2", "1.0");
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle shows the download's progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling brings back a fresh offer; the wait needs a dialog other than offer that is
		// also showing.
		progress.cancel();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Accepting the second offer downloads again and ends in the install intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_VIEW, next(splash).getAction());
	}

	@Test
	public void forcedUpdateHasNoLater() throws Exception {
		AlertDialog dialog = updateDialog("2.0", "1.5");
		// With the minimum raised to 1.5, only the positive button is visible, so the update
		// cannot be put off.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
	}

	LoginAct login(String name, String pwd) {
		LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) act.findViewById(R.id.et_username)).setText(name);
		((EditText) act.findViewById(R.id.et_password)).setText(pwd);
		// Clicking runs the field checks and, if they pass, the hand-over to SplashAct.
		act.findViewById(R.id.btn_login).performClick();
		// Returned so the test can read its error text or started intent.
		return act;
	}

	/** SplashAct started as LoginAct starts it, after the first run. */
	SplashAct splashFrom(LoginAct login) {
		// The guide is marked seen before SplashAct reads the preference.
		started();
		return Robolectric.buildActivity(SplashAct.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void loginChecksFieldsThenLogsInConnectsAndStoresTheAccount() throws Exception {
		String mobile = signUp("136" + (next++), "pw1234");
		AppUser.name = null;
		// An empty name is caught first, then an empty password, each shown in tv_login_error_msg.
		assertEquals("用户名不能为空！", ((TextView) login("", "").findViewById(R.id.tv_login_error_msg)).getText().toString());
		assertEquals("密码不能为空！", ((TextView) login(mobile, "").findViewById(R.id.tv_login_error_msg)).getText().toString());
		// With storage unmounted, login starts nothing and asks for an SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(shadowOf(login(mobile, "pw1234")).getNextStartedActivity());
		assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginAct act = login(mobile, "pw1234");
		// A valid login finishes LoginAct and leaves the rest to SplashAct.
		assertTrue(act.isFinishing());
		SplashAct splash = splashFrom(act);
		assertEquals(".act.MainAct", name(next(splash)));
		assertEquals(mobile, AppUser.name);
		// The account is stored with the hashed password and the server's auth code, and sipName
		// begins with the mobile and an underscore.
		assertEquals(hash("pw1234"), db().account_select().userPwd);
		assertEquals(AppUser.authCode, db().account_select().authCode);
		assertTrue(((MyApp) splash.getApplication()).sipName.startsWith(mobile + "_"));
	}

	@Test
	public void wrongPasswordReturnsToLoginWithTheServersMessage() throws Exception {
		String mobile = storedUser("pw1234");
		// With a wrong password, SplashAct goes back to LoginAct with the name, toasts the
		// server's message and removes the stored account.
		Intent back = next(splashFrom(login(mobile, "other")));
		assertEquals(".act.LoginAct", name(back));
		assertEquals(mobile, back.getStringExtra("name"));
		assertEquals("wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertNull(db().account_select());
		LoginAct again = Robolectric.buildActivity(LoginAct.class, back).setup().get();
		assertEquals(mobile, ((EditText) again.findViewById(R.id.et_username)).getText().toString());
		// The returning screen prefills the name and hides the error line.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.tv_login_error_msg).getVisibility());
	}

	@Test
	public void storedAccountLogsInByItselfAndOfflineWhenTheNetworkFails() throws Exception {
		String mobile = storedUser("pw1234");
		// Only the stored account is left, with no auth code, and SplashAct still logs in and
		// opens MainAct.
		AppUser.authCode = null;
		started();
		assertEquals(".act.MainAct", name(next(Robolectric.buildActivity(SplashAct.class).setup().get())));
		String url = AppConfig.URL_LOGIN;
		// The URL points at a port that refuses connections, so every login request fails; the
		// static URL is put back in finally for the other tests.
		AppConfig.URL_LOGIN = "http://localhost:1/PocketMonitorAuth/rest/login";
		try {
			String auth = db().account_select().authCode;
			AppUser.authCode = null;
			// as MyReceiver opens it for a push while the app is not running
			Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashAct.class).putExtra("fromReceiver", true);
			// A push start while login fails still opens MainAct and takes the stored auth code.
			assertEquals(".act.MainAct", name(next(Robolectric.buildActivity(SplashAct.class, push).setup().get())));
			assertEquals(auth, AppUser.authCode);
			// A typed login during the failure returns to LoginAct with an authentication-failed
			// toast.
			Intent away = next(splashFrom(login(mobile, "other")));
			assertEquals(".act.LoginAct", name(away));
			assertEquals("用户认证失败", ShadowToast.getTextOfLatestToast());
		} finally {
			AppConfig.URL_LOGIN = url;
		}
	}
}
