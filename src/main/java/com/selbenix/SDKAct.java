/*
 * Demonstrates the SDK's request chain from one screen: onCreate loads configuration and hashes
 * the password, and a button press sends a login through a new Application with this activity
 * registered as listener. Every reply comes back through onApplicationLoaded or
 * onApplicationError, which branch on the LogicType. A successful login triggers obtainAuthCode
 * with the code it returned, and that reply fills the static AppUser fields before the next
 * request is sent, so later calls run only after both steps succeed. The remaining branches only
 * cast the result and print it.
 */
package com.selbenix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.IApplicationListener;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ActiveRing;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.BindRing;
import com.selbenix.pocketdisk.model.CheckRing;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.LatestAlarmList;
import com.selbenix.pocketdisk.model.LoginInfo;
import com.selbenix.pocketdisk.model.MsgList;
import com.selbenix.pocketdisk.model.ObtainAuthCodeInfo;
import com.selbenix.pocketdisk.model.RenameRing;
import com.selbenix.pocketdisk.model.RingList;
import com.selbenix.pocketdisk.model.SetRingParam;
import com.selbenix.pocketdisk.model.UnBindRing;
import com.selbenix.pocketdisk.model.VersionInfo;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;
import com.selbenix.pocketdisk.util.Hash;

public class SDKAct extends Activity implements IApplicationListener {

	private String userName = "13000000000";
	private String pwd = "YOUR_PASSWORD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Button btn = (Button) findViewById(R.id.button1);

		// 加载配置
		AppConfig.loadAssets(this);
		// The password is hashed in place before any click can send it; if getHashString throws,
		// the trace is printed and pwd keeps its unhashed value.
		try {
			pwd = Hash.getHashString(pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after loadAssets and before the button is wired, so the static URL fields are
		// already formatted when the first request goes out.
		initAppConfig();

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new Application is built for each request, and the listener must be added
				// before login or the reply has nowhere to go.
				IApplication app = new Application();
				app.addLogicListener(SDKAct.this);

				app.login(userName, pwd);
			}
		});
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		// 如果有错误消息
		if (obj.isHasError()) {
			System.out.println("出错啦1：type=" + type + ",msg=" + obj.getErrorMsg());
			return;
		}

		// 如果是检查更新消息
		if (type == IApplication.LogicType.checkVersion) {
			VersionInfo info = (VersionInfo) obj;
			if (info.getForce() == VersionInfo.UpdateStatus.CanUpdate) {
				System.out.println("-----");
			} else if (info.getForce() == VersionInfo.UpdateStatus.MustUpdate) {
				System.out.println("-----");
			} else {
				System.out.println("-----");// 不需要更新
			}
			return;
		}

		// 如果是登陆消息
		if (type == IApplication.LogicType.login) {
			System.out.println("登录成功");
			LoginInfo info = (LoginInfo) obj;
			// The second step sends the code taken from the login reply, on a separate Application
			// instance with this activity again registered as listener.
			Application app = new Application();
			app.addLogicListener(this);
			app.obtainAuthCode(info.getCode());
			return;
		}
		if(type==IApplication.LogicType.obtainAuthCode){
			System.out.println("连接成功");
			ObtainAuthCodeInfo info = (ObtainAuthCodeInfo) obj;
			// These static fields are written only after the auth-code step succeeds, so code that
			// reads them later sees the connected user.
			AppUser.authCode = info.getConnectCode();
			AppUser.name = info.getUserName();
			AppUser.id = info.getUserId();
			
			Application app = new Application();
			app.addLogicListener(this);
			// The rename reply comes back through this same method and lands in the renameRing
			// branch.
			app.renameRing("003E0B0776F5", "newRing");
			return ;
		}
		
		if(type==IApplication.LogicType.ringList){
			RingList list= (RingList) obj;
			return;
		}
		if(type==IApplication.LogicType.msgList){
			MsgList list= (MsgList) obj;
			System.out.println(list.mJsonStr);
			return;
		}
		if(type==IApplication.LogicType.alarmList){
			AlarmList list= (AlarmList) obj;
			return;
		}
		if(type==IApplication.LogicType.latestAlarmList){
			LatestAlarmList list= (LatestAlarmList) obj;
			System.out.println("--------------");
			return;
		}
		if(type==IApplication.LogicType.checkRing){
			CheckRing cr= (CheckRing) obj;
			System.out.println(cr);
			return;
		}
		if(type==IApplication.LogicType.bindRing){
			BindRing br= (BindRing) obj;
			System.out.println("绑定成功"+br);
			return;
		}
		if(type==IApplication.LogicType.unBindRing){
			UnBindRing ubr= (UnBindRing) obj;
			System.out.println("解绑成功"+ubr);
			return;
		}
		if(type==IApplication.LogicType.renameRing){
			RenameRing rr= (RenameRing) obj;
			System.out.println("修改成功"+rr);
			return;
		}
		if(type==IApplication.LogicType.setRingParam){
			SetRingParam srp= (SetRingParam) obj;
			System.out.println("设置成功"+srp);
			return;
		}
		if(type==IApplication.LogicType.activeRing){
			ActiveRing ar= (ActiveRing) obj;
			System.out.println("激活成功"+ar);
			return;
		}
		
		
	}
	

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
			// Errors reported here are only printed and no follow-up request is sent, so the chain
			// ends at the step that failed.
			System.out.println("出错啦2：type=" + type + ",msg=" + obj.getErrorMsg());

	}


	/**
	 * 初始化程序设置
	 */
	private void initAppConfig() {
		// 加载系統參數配置
			AppConfig.version = "1.1";
			AppConfig.format = "xml";
			AppConfig.zipEnable = false;

		// 加载地址配置
		AppConfig.URL_LOGIN = String.format(AppConfig.URL_LOGIN,
				AppConfig.SERVER_IP);
		// Like the login URL above, each address field is passed to String.format with SERVER_IP
		// and the result is written back into the same static field.
		AppConfig.URL_REGISTER = String.format(AppConfig.URL_REGISTER,
				AppConfig.SERVER_IP);
		AppConfig.URL_APP = String.format(AppConfig.URL_APP,
				AppConfig.SERVER_IP);
		AppConfig.URL_VERSION = String.format(AppConfig.URL_VERSION,
				AppConfig.SERVER_IP);
		AppConfig.REPORT_URL = String.format(AppConfig.REPORT_URL,
				AppConfig.SERVER_IP);
	}

}
