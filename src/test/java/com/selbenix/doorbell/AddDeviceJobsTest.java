package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbenix.doorbell.act.AddDeviceAct;
import com.selbenix.doorbell.act.AddIpcConfirmAct;
import com.selbenix.doorbell.act.TabDeviceListAct;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AddDeviceJobsTest extends DeviceTestBase {

	/** The phone's camera sees the QR code on the doorbell. */
	static void photographQr(String text) throws Exception {
		// A 200 by 200 QR matrix is turned pixel by pixel into an opaque bitmap, black for set
		// modules and white otherwise.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				bmp.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		// next makes each file name new, so earlier images are not overwritten.
		FileOutputStream out = new FileOutputStream(new File(dir, "qr" + (next++) + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void addScannedDeviceAndListShowsIt() throws Exception {
		storedUser("pw");
		String serial = "RING" + (next++);
		// The serial is activated on the cloud first, since the app refuses an unknown serial, as
		// the second test shows.
		app().activeRing(serial, "bc", "hw", "doorbell", "720p", "15", "1.0", "512");
		ok();
		TabDeviceListAct tab = Robolectric.buildActivity(TabDeviceListAct.class).setup().get();
		tab.findViewById(R.id.ll_add_device).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		AddDeviceAct add = Robolectric.buildActivity(AddDeviceAct.class, next).setup().get();
		photographQr(serial);
		add.findViewById(R.id.btn_sm).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		// The scanner's result code and intent go back to AddDeviceAct as if it had returned,
		// which should put the decoded serial in the serial field.
		shadowOf(add).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(serial, ((EditText) add.findViewById(R.id.et_ipcNo)).getText().toString());
		add.findViewById(R.id.btn_next).performClick();
		// Next checks the serial with the cloud in the background, so the test waits for the
		// screen to finish.
		waitUntil(() -> add.isFinishing());
		AddIpcConfirmAct confirm = Robolectric.buildActivity(AddIpcConfirmAct.class, shadowOf(add).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) confirm.findViewById(R.id.tv_type)).getText().toString().endsWith(serial));
		((EditText) confirm.findViewById(R.id.et_name)).setText("gate");
		confirm.findViewById(R.id.btn_ok).performClick();
		final ListView lv = list(tab);
		// Confirming adds the device without the test touching the tab, so the tab's list is
		// polled until it holds the one row.
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertTrue(confirm.isFinishing());
		assertEquals("gate", ((TextView) row(lv, 0).findViewById(R.id.device_tv_name)).getText().toString());
	}

	@Test
	public void emptyOrUnknownSerialAndEmptyNameAreRefused() throws Exception {
		storedUser("pw");
		AddDeviceAct add = Robolectric.buildActivity(AddDeviceAct.class).setup().get();
		((EditText) add.findViewById(R.id.et_ipcNo)).setText("  ");
		add.findViewById(R.id.btn_next).performClick();
		assertEquals("序列号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_ipcNo)).setText("NOSUCH" + (next++));
		add.findViewById(R.id.btn_next).performClick();
		waitUntil(() -> "ring not activated".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(add).getNextStartedActivity());
		// The confirm screen is opened directly with a serial but no name.
		AddIpcConfirmAct confirm = Robolectric.buildActivity(AddIpcConfirmAct.class,
				new Intent().putExtra("ipcNo", "RING1")).setup().get();
		confirm.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入摄像机名称", ShadowToast.getTextOfLatestToast());
	}
}
