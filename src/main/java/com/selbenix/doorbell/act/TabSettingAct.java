/*
 * Shows the settings tab: it fills in the user name, app version and device count, and turns each
 * row into a shortcut to another screen. The base-class hooks bind the views in findViewById,
 * attach the click handlers in setListener and set the text in processLogic. The handlers and
 * processLogic use the bound fields, so findViewById has to run first. The exit button offers two
 * ways out: return to the login screen, or close the app. Both are announced to other screens
 * through the "com.selbenix.doorbell.kill" broadcast and its "finisheAll" flag.
 */
package com.selbenix.doorbell.act;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.pocketdisk.util.AppUser;

public class TabSettingAct extends BaseAct {
	private TextView tv_name;
	private TextView tv_version;
	private RelativeLayout rl_modifyPwd;
	private LinearLayout ll_device_list;
	private TextView tv_count;
	
	private RelativeLayout rl_video;
	private RelativeLayout rl_image;
	private RelativeLayout rl_record;
	private RelativeLayout rl_down;
	
	private Button btn_exit;
	
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.tab_setting_act);

	}

	@Override
	protected void findViewById() {
		tv_name = (TextView) findViewById(R.id.tv_set_name);
		tv_version = (TextView) findViewById(R.id.tv_set_version);
		rl_modifyPwd = (RelativeLayout) findViewById(R.id.rl_set_modify_pwd);
		ll_device_list = (LinearLayout) findViewById(R.id.set_ll_device_list);
		tv_count = (TextView) findViewById(R.id.set_tv_count);
		
		rl_video = (RelativeLayout) findViewById(R.id.rl_video);
		rl_image = (RelativeLayout) findViewById(R.id.rl_image);
		rl_record = (RelativeLayout) findViewById(R.id.rl_record);
		rl_down = (RelativeLayout) findViewById(R.id.rl_down);
		
		btn_exit = (Button) findViewById(R.id.btn_exit);
	}

	@Override
	protected void setListener() {

		rl_modifyPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSettingAct.this,
						ModifyPwdAct.class);
				startActivity(intent);
			}
		});

		ll_device_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSettingAct.this,
						DeviceListAct.class);
				startActivity(intent);
			}
		});
		
		rl_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSettingAct.this,
						LocalVideoAct.class);
				startActivity(intent);
			}
		});
		
		rl_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSettingAct.this,
						LocalImageAct.class);
				startActivity(intent);
			}
		});
		
		// Opens the same DeviceListAct as the device-list row, but with the "select" extra set to
		// true.
		rl_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSettingAct.this,
						DeviceListAct.class);
				intent.putExtra("select", true);
				startActivity(intent);
			}
		});

		// Opens the system downloads screen through DownloadManager.ACTION_VIEW_DOWNLOADS rather
		// than an activity of this app.
		rl_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
			}
		});
		
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetExitDialog();
			}
		});
	}

	@Override
	protected void processLogic() {
		// The name is read from AppUser once here, so a later change to AppUser.name is not shown
		// until this runs again.
		tv_name.setText(AppUser.name);
		tv_version.setText(getVersionName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The count is recomputed each time the tab comes back to the front, so it picks up
		// changes made to mRingList on other screens.
		tv_count.setText(mRingList.size() + "个");
	}

	/**
	 * After confirmation this empties the in-memory ring list and the AppUser credential fields,
	 * clears the stored account and broadcasts a kill with finisheAll false. It then brings
	 * LoginAct forward.
	 */
	public void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(R.string.confirm_logout).setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mRingList.clear();
						AppUser.authCode = "";
						AppUser.pwd = "";
						AppUser.name = "";
						
						final MonitorDB monitorDB = MonitorDB.sharedAccountCache(TabSettingAct.this);
						monitorDB.account_clear();

						Intent intent = new Intent(
								"com.selbenix.doorbell.kill");
						intent.putExtra("finisheAll", false);
						sendBroadcast(intent);
						intent = new Intent(TabSettingAct.this, LoginAct.class);
						// With FLAG_ACTIVITY_CLEAR_TOP, if LoginAct is already in the task, the
						// activities above it are finished and that instance is reused.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}).setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Reads versionName for this package from PackageManager; any exception is printed and
	 * replaced by a fixed fallback string.
	 */
	public String getVersionName() {
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "1.0.6";
			e.printStackTrace();
		}
		return version;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Item 0 clears the stored account and resets the alarm value to an empty string, then
	 * broadcasts a kill with finisheAll false and opens LoginAct. Any other item broadcasts
	 * finisheAll true and finishes this activity.
	 */
	private void showSetExitDialog() {
		String[] exitItems = new String[] { "退出登录", "关闭应用" };

		new AlertDialog.Builder(this)
				.setTitle("退出登录")
				.setItems(exitItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							monitorDB.account_clear();
							monitorDB.alarm_update("");

							Intent intent = new Intent("com.selbenix.doorbell.kill");
							intent.putExtra("finisheAll", false);
							sendBroadcast(intent);
							intent = new Intent(TabSettingAct.this, LoginAct.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									"com.selbenix.doorbell.kill");
							intent.putExtra("finisheAll", true);
							sendBroadcast(intent);
							finish();
						}
					}
				}).show();
	}
	
	/**
	 * A first Back press (repeat count 0) is consumed and passed to hideToBack instead of closing
	 * the tab; repeats and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideToBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
}
