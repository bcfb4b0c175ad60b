/*
 * Collects a user name and password, checks that external storage is mounted and that neither
 * field is empty, then hashes the password and hands both to SplashAct before closing itself.
 * Errors appear in one label that becomes invisible, not gone, when cleared. Find-password and
 * registration both return here with request code 100, and a mobileNo they send back fills the
 * user-name field; name and errorMsg extras in the starting intent prefill the form the same way.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.util.Hash;

/**
 * 登录检验界面，该界面主要是加载登录界面并且提供登录、找回密码、注册按钮
 */
@SuppressLint("HandlerLeak")
public class LoginAct extends BaseAct {
	/** 用户名输入框 */
	private EditText et_userName;
	/** 密码输入框 */
	private EditText et_password;

	/** 登录按钮 */
	private Button btn_login;
	/** 找回密码按钮 */
	private Button btn_find_pwd;
	/** 注册新用户按钮 */
	private Button btn_regist;

	/** 向用户显示登录错误信息 */
	private TextView tv_login_error_msg;

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, because Android throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_act);
	}

	@Override
	protected void findViewById() {
		et_userName = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_find_pwd = (Button) findViewById(R.id.btn_login_findpwd);
		btn_regist = (Button) findViewById(R.id.btn_regist);
		tv_login_error_msg = (TextView) findViewById(R.id.tv_login_error_msg);
	}
	/**
	 * Login stops with a toast unless external storage is mounted. Only one message is kept: an
	 * empty user name wins over an empty password, and focus moves to the field at fault.
	 */
	private View.OnClickListener mLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				String user = et_userName.getText().toString();
				String password = et_password.getText().toString();
				String errorMsg = "";
				if (!isNotNull(user)) {
					errorMsg = "用户名不能为空！";
					et_userName.requestFocus();
				} else if (!isNotNull(password)) {
					errorMsg = "密码不能为空！";
					et_password.requestFocus();
				}
				if (isNotNull(errorMsg))// 不为空
				{
					showError(errorMsg);
				} else {
					login(user,password);
				}
			}else{
				toast("请插入SD卡");
			}
		}
	};
	/**
	 * Clears any shown error, then sends the user name and hashed password to SplashAct as the
	 * extras userName and userPwd; finish removes this screen from the back stack, so Back from
	 * SplashAct does not return here.
	 */
	private void login(String user,String password){
		showError("");
		Intent i = new Intent(this, SplashAct.class);
		Bundle b = new Bundle();
		try {
			password = Hash.getHashString(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		b.putString("userName", user);
		b.putString("userPwd", password);
		i.putExtras(b);
		startActivity(i);
		finish();
	}

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void setListener() {
		btn_login.setOnClickListener(mLoginListener);
		// Both buttons use request code 100, so onActivityResult treats a return from either
		// screen the same way.
		btn_find_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginAct.this, FindPwdAct.class);
				startActivityForResult(i, 100);
			}
		});
		btn_regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginAct.this, UserRegistAct.class);
				startActivityForResult(i, 100);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so any returned intent with a mobileNo is used; a return with
		// no data or extras leaves the field untouched.
		if (requestCode == 100) { // 找回密码或注册返回
			if (data != null && data.getExtras() != null) {
				String mobileNo = data.getExtras().getString("mobileNo", "");
				if(isNotNull(mobileNo)){
					et_userName.setText(mobileNo);
				}
			}
		}
	}

	@Override
	protected void processLogic() {
		// When a name is passed in, focus goes straight to the password field. The errorMsg extra
		// goes through showError either way, so its value alone decides whether the label shows.
		String name = getIntent().getStringExtra("name");
		if(isNotNull(name)){
			et_userName.setText(name);
			et_password.requestFocus();
		}
		String errorMsg = getIntent().getStringExtra("errorMsg");
		showError(errorMsg);
	}

	@Override
	protected boolean needReInit() {
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void showError(String errorMsg){
		if (isNotNull(errorMsg)) {
			tv_login_error_msg.setText(errorMsg);
			tv_login_error_msg.setVisibility(View.VISIBLE);
		}else // 保证textview上面空间不消失、错误信息显示隐藏
		{
			tv_login_error_msg.setText("");
			tv_login_error_msg.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity and ends the whole process; returning true for every key code
		// consumes all key events, not only Back.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			System.exit(0);
		}
		return true;
	}
}
