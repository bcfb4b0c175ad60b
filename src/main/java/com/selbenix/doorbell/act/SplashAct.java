/*
 * Splash screen that starts the push service if it is not running and then checks for an app
 * update. Startup is a chain of asynchronous requests whose results all return through
 * onApplicationLoaded or onApplicationError, keyed by LogicType. The chain is checkVersion, then
 * an optional update dialog and download, then doProcess, then login, then obtainAuthCode, and
 * finally goToMain. doProcess shows the guide on the first run of each version. Otherwise it logs
 * in with credentials from the launch extras or the local account table. If a request fails with a
 * network error, the stored account can still let the user in offline. The download task and the
 * progress dialog share the canceled and hasError flags.
 */
package com.selbenix.doorbell.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.doorbell.receiver.LockScreenReceiver;
import com.selbenix.doorbell.service.PushService;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.LoginInfo;
import com.selbenix.pocketdisk.model.ObtainAuthCodeInfo;
import com.selbenix.pocketdisk.model.VersionInfo;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 闪屏Activity
 */
public class SplashAct extends BaseAct {

		/** 点击取消下载 **/
		private boolean canceled = false;
		/** 发生过一次错误 **/
		private boolean hasError = false;
		/**
		 * Created in onCreateDialog and updated through updateProgress while the APK downloads.
		 */
		private ProgressDialog mProgressDialog;
		/**
		 * The dialog id passed to showDialog, dismissDialog and onCreateDialog.
		 */
		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

		/** 首次启动SharedPreferences **/
		protected SharedPreferences mSharedPreferences;
		/**数据库的account表的userName*/
		private String userName;
		/**数据库的account表的userPwd*/
		private String userPwd;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.splash_act);
	}

	@Override
	protected void findViewById() {
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void processLogic() {
		//判断推送服务是否开启
		if (!LockScreenReceiver.isServiceRunning(this, "com.selbenix.doorbell.service.PushService")) {
			// The service is detected by its class name string, and it is started only when it is
			// not already running.
			Intent pushServiceIntent = new Intent(this, PushService.class);
			startService(pushServiceIntent);
		}
		//检查更新
		checkVersion();
	}

	@Override
	protected boolean needReInit() {
		return false;
	}

	private void doProcess() {
		// The key is the current version code, and a missing entry reads as true, so each new
		// version starts with the guide.
		mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		String versionCode = getVersionCode(this);
		boolean firstUse = mSharedPreferences.getBoolean(versionCode, true);
		if (firstUse) {
			Intent guideIntent = new Intent(SplashAct.this, GuideActivity.class);
			startActivity(guideIntent);
			finish();
			return;
		} else {
			Bundle loginBundle = getIntent().getExtras();
			// A launch from the receiver, or one without extras, reads the stored account. Any
			// other launch takes the credentials from the extras.
			if (null != loginBundle && !loginBundle.getBoolean("fromReceiver", false)) {
				userName = loginBundle.getString("userName");
				userPwd = loginBundle.getString("userPwd");
			} else {
				selectInDB();
			}
			// If either credential is missing, the user goes to the login page and the splash
			// closes.
			if(TextUtils.isEmpty(userName)||TextUtils.isEmpty(userPwd)){
				goLoginPage(null, "");
				finish();
			}
			else {
				login();
			}
		}
	}

	/**登录应用*/
	public void login(){
		// A fresh Application is used for each request with this activity as listener, so the
		// result returns here tagged with the login type.
		IApplication app = new Application();
		app.addLogicListener(SplashAct.this);
		app.login(userName, userPwd);
	}

	private void selectInDB() {
		// With no stored account, userName and userPwd stay null, and doProcess sends the user to
		// the login page.
		MonitorDB.Account account = monitorDB.account_select();
		if (account != null) {
			userName = account.userName;
			userPwd = account.userPwd;
		}
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		if (obj.isHasError()) {
			// A failed version check does not block startup.
			if (type == IApplication.LogicType.checkVersion) {
				doProcess();
			} else if (type == IApplication.LogicType.login || type == IApplication.LogicType.obtainAuthCode){
				// A rejected login or auth code request wipes the stored account so it is not
				// reused. The login page opens with the user name filled in.
				monitorDB.account_clear();
				// 到了登录页
				goLoginPage(userName, "");
				if (!TextUtils.isEmpty(obj.getErrorMsg()))
					toast(obj.getErrorMsg());
			}
		} else if (type == IApplication.LogicType.checkVersion) {
			VersionInfo info = (VersionInfo) obj;
			// CanUpdate and MustUpdate show the dialog, and any other status continues startup.
			if(info.getForce()==VersionInfo.UpdateStatus.CanUpdate || info.getForce()==VersionInfo.UpdateStatus.MustUpdate){
				showUpdateAlert(info, SplashAct.this);
			} else {
				doProcess();
			}
		} else if (type == IApplication.LogicType.login){
			LoginInfo info = (LoginInfo) obj;
			// 调用取得用户connectCode
			Application app = new Application();
			app.addLogicListener(SplashAct.this);
			// The code returned by login is exchanged for the connect code.
			app.obtainAuthCode(info.getCode());
		} else if (type == IApplication.LogicType.obtainAuthCode) {
			ObtainAuthCodeInfo info = (ObtainAuthCodeInfo) obj;
			AppUser.authCode = info.getConnectCode();
			AppUser.name = info.getUserName();
			AppUser.id = info.getUserId();
			// The password entered for this login is stored with the account, so a later offline
			// entry can compare against it.
			monitorDB.account_update(new MonitorDB.Account(AppUser.id, AppUser.name, userPwd, AppUser.authCode));
			goToMain();
		}
	}

	public void goToMain() {
		// 去主页
		Intent mainIntent = new Intent(SplashAct.this, MainAct.class);
		// Forwards whether the splash was launched from the receiver.
		mainIntent.putExtra("fromReceiver", getIntent().getBooleanExtra("fromReceiver", false));
		SplashAct.this.startActivity(mainIntent);
		((MyApp) SplashAct.this.getApplication()).initSipName();
		finish();
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		MonitorDB.Account mAccount = monitorDB.account_select();
		if (type == IApplication.LogicType.checkVersion) {
			doProcess();
		} else if ((type != IApplication.LogicType.login && type != IApplication.LogicType.obtainAuthCode) || mAccount != null) {
			// 网络出错时，用本地保存的账号离线进入
			if (mAccount != null) {
				// Offline entry works only when the stored credentials equal the ones being tried.
				// Credentials from the extras that differ from the stored ones are rejected.
				if (mAccount.userName.equals(userName) && mAccount.userPwd.equals(userPwd)) {
					AppUser.id = mAccount.userId;
					AppUser.name = mAccount.userName;
					AppUser.pwd = mAccount.userPwd;
					AppUser.authCode = mAccount.authCode;
					goToMain();
				} else {
					goLoginPage(null, "");
					toast("用户认证失败");
				}
			}
		} else {
			goLoginPage(null, "");
			if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
				toast(obj.getErrorMsg());
			}
		}
	}

	public void checkVersion() {
		// Makes sure the APK folder exists before any download.
		File file = new File(DiskManager.APK_PATH);
		if (!file.exists()) {
			file.mkdir();
		}
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// If the package info can't be read, the version is reported as "1.0.0".
			version = "1.0.0";
			e.printStackTrace();
		}
		AppConfig.CLIENT_VERSION = version;
		IApplication mApp = new Application();
		mApp.addLogicListener(SplashAct.this);
		// The result comes back with the checkVersion type.
		mApp.checkVersion("android-doorbell-2.0", version);
	}

	public void showUpdateAlert(final VersionInfo info, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件升级");
		// The size is divided by 1024 with integer division, so 2,560,000 bytes shows as 2500kb.
		builder.setMessage(
				"发现新版本:" + info.getVersion() + "\n" +
						"更新时间:" + info.getLast_modified() + "\n" +
						"文件大小:" + info.getSize()/1024L + "kb"
		).setCancelable(false).setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// 开线程下载
				new DownloadFileAsync(context).execute(info.getUpdate_url());
			}
		});
		// Only CanUpdate gets a "later" button. With MustUpdate the dialog can't be dismissed, so
		// the user can only upgrade.
		if (info.getForce() == VersionInfo.UpdateStatus.CanUpdate) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Choosing "later" goes on with the normal startup.
					doProcess();
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}


	class DownloadFileAsync extends AsyncTask<String, String, String> {

		/**
		 * The file name is fixed, so each download replaces the previous file.
		 */
		private File apkFile = new File(DiskManager.APK_PATH, "d.apk");

		public DownloadFileAsync(Context context) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flags are reset for each download, because a failed or cancelled one starts
			// another check.
			canceled = false;
			hasError = false;
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				URL url = new URL(aurl[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(5000);
				connection.connect();

				int lengthOfFile = connection.getContentLength();

				if (!apkFile.getParentFile().exists())
					apkFile.getParentFile().mkdirs();
				// Any earlier file is removed so the new download starts empty.
				if (apkFile.exists())
					apkFile.delete();
				apkFile.createNewFile();

				FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
				InputStream input = connection.getInputStream();

				byte data[] = new byte[1024 * 50];
				long total = 0;
				int length = -1;
				// The loop stops at the end of the stream, or at the next chunk once the dialog is
				// cancelled or an error is flagged.
				while ((length = input.read(data)) > 0) {
					if (canceled || hasError)
						break;
					total += length;
					// The percent is total bytes read × 100 / content length, so 51200 of 204800
					// bytes gives 25.
					updateProgress("" + (int) (((total * 100) / lengthOfFile)));
					fileOutputStream.write(data, 0, length);
					try {
						// Each chunk of up to 50 KB is followed by a half-second pause.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				fileOutputStream.close();
				input.close();
				connection.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception marks the download as failed, so onPostExecute deletes the file
				// and checks again.
				hasError = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			try {
				// dismissDialog throws if the dialog was never shown, so that case is ignored.
				dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			} catch (Exception e) {
			}
			// Only a complete download is handed to the package installer, and the splash then
			// closes.
			if (apkFile.exists() && !hasError) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				SplashAct.this.startActivity(intent);
				finish();
			} else {
				// A partial file from a cancel or error is deleted, and checkVersion runs again so
				// the update alert reappears.
				if (apkFile.exists()) {
					apkFile.delete();
				}
				// 下载失败或取消：重新检查更新，再次提示
				checkVersion();
			}
		}
	}

	/**
	 * 更新进度条
	 */
	protected void updateProgress(String... progress) {
		// The percent arrives as a string and is parsed back into an int.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DOWNLOAD_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("正在下载");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The back key can cancel the dialog. The cancel listener sets both flags, so the
				// download stops and counts as failed.
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hasError = true;
						canceled = true;
					}
				});
				return mProgressDialog;
			default:
				return null;
		}
	}

}
