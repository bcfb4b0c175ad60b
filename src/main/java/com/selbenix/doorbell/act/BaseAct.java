/*
 * Does the setup shared by every screen in onCreate: it opens the shared MonitorDB and registers
 * the kill receiver. When the screen asks for it, it restores the login from the stored account,
 * then calls the subclass hooks. onDestroy unregisters the same receiver. The IApplicationListener
 * callbacks are empty defaults for subclasses to override, and getApp ties a new request object to
 * this screen.
 */
package com.selbenix.doorbell.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.doorbell.receiver.KillReceiver;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.IApplicationListener;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.util.AppUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the screens: builds the screen in the order loadViewLayout, findViewById, setListener,
 * processLogic, and closes it on the "com.selbenix.doorbell.kill" broadcast.
 */
public abstract class BaseAct extends Activity implements IApplicationListener {

	/** 设备列表，各个tab共用 */
	public static ArrayList<RingBean> mRingList = new ArrayList<RingBean>();

	/**
	 * Fetched once per screen in onCreate; reInit reads the stored account from it.
	 */
	public MonitorDB monitorDB;
	/** getAct()返回的界面 */
	protected BaseAct subAct;
	protected DoorView mDoorView;
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy.
	 */
	private KillReceiver mKillReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		monitorDB = MonitorDB.sharedAccountCache(this);
		subAct = getAct();
		mKillReceiver = new KillReceiver(this);
		registerReceiver(mKillReceiver, new IntentFilter("com.selbenix.doorbell.kill"));
		// Restored before the layout hooks run, so subclass setup already sees AppUser filled.
		if (needReInit()) {
			reInit();
		}
		loadViewLayout(savedInstanceState);
		findViewById();
		setListener();
		processLogic();
	}

	/**
	 * The process lost its login (it was restarted): takes it back from the stored account, as
	 * PushService does.
	 */
	private void reInit() {
		// A non-null authCode means the login is still in memory, so nothing is read; with no
		// stored account AppUser is left as it is.
		if (AppUser.authCode == null) {
			MonitorDB.Account account = monitorDB.account_select();
			if (account != null) {
				AppUser.id = account.userId;
				AppUser.name = account.userName;
				AppUser.pwd = account.userPwd;
				AppUser.authCode = account.authCode;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mKillReceiver);
	}

	protected abstract BaseAct getAct();

	protected abstract void loadViewLayout(Bundle savedInstanceState);

	protected abstract void findViewById();

	protected abstract void setListener();

	protected abstract void processLogic();

	/** 登录前的界面返回false */
	protected boolean needReInit() {
		return true;
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
	}

	/** 以本界面为监听者的请求对象 */
	public IApplication getApp() {
		// Each call makes a new Application with this screen as its listener, so that request's
		// results reach the two callbacks here.
		IApplication app = new Application();
		app.addLogicListener(this);
		return app;
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns false at the first null or empty string; with no arguments the loop never runs and
	 * the result is true.
	 */
	public static boolean isNotNull(String... strs) {
		for (String s : strs) {
			if (TextUtils.isEmpty(s)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isMobileNo(String mobile) {
		// Needs eleven digits: a 1, then a digit from 3 to 9, then nine more, so 13900000000
		// passes and 12900000000 fails; null gives false.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** 打开登录页，带上用户名和错误信息 */
	public void goLoginPage(String name, String errorMsg) {
		Intent intent = new Intent(this, LoginAct.class);
		intent.putExtra("name", name);
		intent.putExtra("errorMsg", errorMsg);
		startActivity(intent);
	}

	public static String getVersionCode(Context context) {
		try {
			// Any failure of the package lookup gives "1"; GuideActivity uses the result as a
			// preference key.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "1";
		}
	}

	/** 回到桌面，界面留在后台 */
	public void hideToBack() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 5 dip at density 2.75 is
		// 13.75, plus 0.5 gives 14.25, cut to 14.
		return (int) (dipValue * scale + 0.5f);
	}

	/** 选中图片的文件路径 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// a picture document is "image:<id>" of the media store
			String id = DocumentsContract.getDocumentId(uri);
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			// Keeps what follows the first colon, so "image:42" queries row 42; with no colon
			// indexOf is -1 and the whole id is kept.
			args = new String[] { id.substring(id.indexOf(':') + 1) };
		}
		String path = null;
		// A null cursor or a result with no row leaves the path null.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** 显示错误对话框，点击按钮关闭界面 */
	public void showErrorAndFinish(int title, int message, int button) {
		// The ints are string resource ids. With cancel turned off, back cannot dismiss the
		// dialog, so the button, which finishes the screen, is the only way out.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
