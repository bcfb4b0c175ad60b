package com.selbenix.pocketdisk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbenix.SDKAct;
import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.util.AppUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SDKActTest extends CloudTestBase {

	@Test
	public void buttonLogsInConnectsAndRenamesTheRing() throws Exception {
		signUp("13000000000", "YOUR_PASSWORD");
		logIn("13000000000", "YOUR_PASSWORD");
		app().activeRing("003E0B0776F5", "bc", "hw", "doorbell", "720p", "15", "1.0", "512");
		ok();
		app().bindRing("003E0B0776F5", "door");
		ok();
		AppUser.authCode = null;
		SDKAct act = Robolectric.buildActivity(SDKAct.class).setup().get();
		act.findViewById(R.id.button1).performClick();
		RingBean ring = null;
		for (int i = 0; i < 500 && (ring == null || !"newRing".equals(ring.name)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			if (AppUser.authCode != null && i % 20 == 19) {
				ring = ring();
			}
		}
		assertEquals("newRing", ring.name);
	}
}
