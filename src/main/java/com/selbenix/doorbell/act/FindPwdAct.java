/*
 * Resets a forgotten password: the user enters a mobile number, requests a code, then types the
 * code and the new password twice. Input is checked on the device, the password is hashed with
 * Hash, and only the hash is sent through getApp().resetPwd. Replies arrive in onApplicationLoaded
 * or onApplicationError. On success, and on the back button, goLogin returns result code 100 with
 * the mobile number and closes the screen.
 */
package com.selbenix.doorbell.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.util.Hash;

public class FindPwdAct extends BaseAct {

	private LinearLayout btn_back;
	private Button btn_ok;
	private Button btn_getcode;
	private EditText et_mobile; // 手机号码EditText框
	private EditText et_code; // 验证码EditText框
	private EditText et_newpwd;
	private EditText et_newpwd2;
	/**
	 * Filled from the inputs by getValue; mobile is kept after a successful reset so goLogin can
	 * return it.
	 */
	String mobile = "";
	String code = "";
	String newPwd = "";
	String newPwd2 = "";
	private LinearLayout ll_del;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.findpwd_act);
	}

	@Override
	protected void findViewById() {
		this.ll_del = (LinearLayout) findViewById(R.id.ll_fp_del_mobile);
		this.et_mobile = (EditText) findViewById(R.id.et_fp_mobile);
		this.et_code = (EditText) findViewById(R.id.et_fp_code);
		this.et_newpwd = (EditText) findViewById(R.id.et_fp_new_pwd);
		this.et_newpwd2 = (EditText) findViewById(R.id.et_fp_new_pwd2);
		this.btn_back = (LinearLayout) findViewById(R.id.ll_fp_back);
		this.btn_ok = (Button) findViewById(R.id.btn_fp_ok);
		this.btn_getcode = (Button) findViewById(R.id.btn_fp_getCode);
	}
	
	// 获取验证码
	private void getCode() {
		// Checks only the mobile number: empty first, then format. The first failing check sets
		// the message and focus, and no request is sent.
		mobile = this.et_mobile.getText().toString();
		String errorMsg = "";
		if (!isNotNull(mobile)) {
			errorMsg = "手机号码不能为空！";
			et_mobile.requestFocus();
		} else if (!isMobileNo(mobile)) {
			errorMsg = "手机号码不合法！";
			et_mobile.requestFocus();
		}
		if (isNotNull(errorMsg)){
			showError(errorMsg);
			return;
		}
		getApp().getResetCode(mobile);
	}

	@Override
	protected void setListener() {

		this.ll_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_mobile.setText("");
				et_mobile.requestFocus();
			}
		});

		this.btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns an empty mobile number, still with result code 100.
				goLogin("");
			}
		});

		this.btn_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 getCode();
			}
		});
		
		this.btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 initPwd();
			}
		});
	}
	
	/**
	 * Clears the four fields, then reads them again from the inputs so each submit uses the
	 * current text.
	 */
	private void getValue(){
		newPwd2 ="";
		newPwd = "";
		code = "";
		mobile="";
		mobile = et_mobile.getText().toString();
		code = et_code.getText().toString();
		newPwd = et_newpwd.getText().toString();
		newPwd2 = et_newpwd2.getText().toString();
	}
	
	
	private void initPwd(){
		// Checks mobile, format, code, password and confirmation in that order and stops at the
		// first failure; a mismatch clears the confirmation field.
		getValue();
		String errorMsg = "";
		if (!isNotNull(mobile)) {
			errorMsg = "手机号码不能为空！";
			et_mobile.requestFocus();
		} else if (!isMobileNo(mobile)) {
			errorMsg = "手机号码不合法！";
			et_mobile.requestFocus();
		} else if (!isNotNull(code)) {
			errorMsg = "验证码不能为空！";
			et_code.requestFocus();
		} else if (!isNotNull(newPwd)) {
			errorMsg = "新密码不能为空！";
			et_newpwd.requestFocus();
		} else if (!isNotNull(newPwd2)) {
			errorMsg = "确认新密码不能为空！";
			et_newpwd2.requestFocus();
		} else if(!newPwd.equals(newPwd2)){
			et_newpwd2.setText("");
			errorMsg = "两次密码输入不一致！";
			et_newpwd2.requestFocus();
		}
		if (isNotNull(errorMsg)){
			showError(errorMsg);
			return;
		}
		String pwdMD5 = "";
		// Hashing or sending can throw; either case shows a generic failure and nothing is
		// returned to the caller.
		try {
			pwdMD5 = Hash.getHashString(newPwd);
			getApp().resetPwd(mobile,code,pwdMD5);
		} catch (Exception e) {
			showError("重置失败");
		}
		
	}
	

	@Override
	protected boolean needReInit() {
		return false;
	}

	@Override
	protected void processLogic() {

	}

	private void showError(String errorMsg) {
		toast(errorMsg);
	}
	
	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		super.onApplicationLoaded(obj, type);
		if (obj.isHasError()) {
			String errorMsg = obj.getErrorMsg();
			showError(errorMsg);
		} else {
			if (type == IApplication.LogicType.getResetCode) {
				toast("验证码已发送");
			} else if (type == IApplication.LogicType.resetPwd){
				toast("用户重置密码成功");
				// On success the caller receives the mobile number that was just reset.
				this.goLogin(this.mobile);
			}
		}
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		super.onApplicationError(obj, type);
		String errorMsg = obj.getErrorMsg();
		showError(errorMsg);
	}
	
	/**
	 * Always finishes with result code 100 and the number under "mobileNo", which may be empty.
	 */
	private void goLogin(String mobileNo){
		Intent intent = new Intent();
		intent.putExtra("mobileNo", mobileNo);
		FindPwdAct.this.setResult(100,intent);
		FindPwdAct.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
