package com.selbenix.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.BaseAct;
import com.selbenix.doorbell.lib.PullToRefreshListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the device and face tests share: a user's doorbell, the screens' lists and dialogs. */
public abstract class DeviceTestBase extends AppTestBase {

	/** A doorbell activated, bound to the logged-in user under a name, that reported its battery. */
	protected String ring(String name, int battery) throws Exception {
		String serial = boundRing(name);
		StandInCloud.report(serial, "4", "" + battery, null);
		return serial;
	}

	protected static ListView list(BaseAct act) {
		return ((PullToRefreshListView) act.findViewById(R.id.device_lv)).getRefreshableView();
	}

	protected static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The user answers the open dialog with OK, having typed a name into it if one is given. */
	protected static void answer(String name) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (name != null) {
			((EditText) d.findViewById(R.id.edittext_name)).setText(name);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
