/*
 * Walks the app's startup as a chain of screens: from the launcher intent, each activity is built
 * with the intent that opened it, its visible texts are printed, and the main looper is idled
 * until it starts another activity or finishes. Services started along the way are printed and
 * drained. The walk ends at the first screen that starts nothing.
 */
package com.selbenix.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbenix.cloud.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start of the program (README, "Start the app"): the stand-in cloud runs, Android has created MyApp, the
 * manifest's launcher screen opens, and each screen it leads to prints its visible texts until one waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoSetupTabHost.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInCloud.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("app " + app.getClass().getName());
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			Activity act = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("screen " + act.getClass().getSimpleName() + ":");
			print(act.getWindow().getDecorView());
			next = null;
			// At most 500 rounds of 10 ms, about five seconds per screen, for background work to
			// start the next screen.
			for (int i = 0; i < 500 && next == null && !act.isFinishing(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
				next = shadowOf(act).getNextStartedActivity();
			}
			// The loop can stop on finishing before reading a start made in the same round, so it
			// is read once more.
			next = next == null ? shadowOf(act).getNextStartedActivity() : next;
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
				System.out.println("  service " + s.getComponent().getShortClassName() + " started");
			}
			if (next == null) {
				System.out.println(act.getClass().getSimpleName() + " waits for the user");
			}
		}
	}

	static void print(View v) {
		if (v instanceof TextView && v.isShown()) {
			TextView t = (TextView) v;
			// An empty field prints its hint instead, so input fields still show what they ask
			// for.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				System.out.println("  " + s);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
