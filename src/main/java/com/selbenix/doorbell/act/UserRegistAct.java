/*
 * Registration screen where the user enters a mobile number, an SMS code and a password twice. The
 * get-code button checks the number and asks the application object to send a registration SMS.
 * The OK button checks every field, hashes the password and asks the application object to
 * register. Results come back through onApplicationLoaded and onApplicationError, keyed by
 * LogicType. A successful registration toasts, then finishes the screen with result code 100 and
 * the registered number.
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

public class UserRegistAct extends BaseAct {
	/**
	 * Tapping this row clears the mobile input and puts focus back on it.
	 */
	private LinearLayout ll_del;

	private EditText et_mobile;

	private EditText et_code;

	private EditText et_newpwd;

	private EditText et_newpwd2;

	private LinearLayout btn_back;

	private Button btn_ok;

	private Button btn_getcode;

	/**
	 * Filled by getValue at the moment OK is pressed; mobile is also what goLogin hands back after
	 * a successful registration.
	 */
	String mobile = "";
	String code = "";
	String newPwd = "";
	String newPwd2 = "";

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected boolean needReInit() {
		return false;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.regist_act);
	}

	@Override
	protected void findViewById() {
		ll_del = (LinearLayout) this.findViewById(R.id.ll_reg_del_mobile);
		et_mobile = (EditText) this.findViewById(R.id.et_reg_mobile);
		et_code = (EditText) this.findViewById(R.id.et_reg_code);
		et_newpwd = (EditText) this.findViewById(R.id.et_reg_new_pwd);
		et_newpwd2 = (EditText) this.findViewById(R.id.et_reg_new_pwd2);
		// The back control is a LinearLayout, not a Button, so it is cast accordingly.
		btn_back = (LinearLayout) this.findViewById(R.id.ll_zc_back);
		btn_ok = (Button) this.findViewById(R.id.btn_reg_ok);
		btn_getcode = (Button) this.findViewById(R.id.btn_reg_getCode);
	}

	@Override
	protected void setListener() {
		ll_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_mobile.setText("");
				et_mobile.requestFocus();
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back without registering returns an empty mobile number to the caller.
				goLogin("");
			}
		});

		btn_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPwd();
			}
		});
	}

	@Override
	protected void processLogic() {

	}

	/**
	 * Copies the current text of all four inputs into the fields, so later checks and the register
	 * call all use one snapshot.
	 */
	private void getValue() {
		mobile = "";
		code = "";
		newPwd = "";
		newPwd2 = "";
		mobile = et_mobile.getText().toString();
		code = et_code.getText().toString();
		newPwd = et_newpwd.getText().toString();
		newPwd2 = et_newpwd2.getText().toString();
	}

	/**
	 * Uses a local copy of the number, so the mobile field that goLogin returns is left as it was;
	 * the SMS request is sent only when both checks pass.
	 */
	private void getCode() {
		String errorMsg = "";
		String mobile = et_mobile.getText().toString();
		if (!isNotNull(mobile)) {
			errorMsg = "手机号码不能为空！";
			et_mobile.requestFocus();
		} else if (!isMobileNo(mobile)) {
			errorMsg = "手机号码不合法！";
			et_mobile.requestFocus();
		}
		if (isNotNull(errorMsg)) {
			showError(errorMsg);
		} else {
			getApp().sendRegisterSms(mobile);
		}
	}

	/**
	 * Validation is an else-if chain, so only the first failing check is reported and focus moves
	 * to that input; register is called only when errorMsg stays empty.
	 */
	private void initPwd() {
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
			errorMsg = "密码不能为空！";
			et_newpwd.requestFocus();
		} else if (!isNotNull(newPwd2)) {
			errorMsg = "确认新密码不能为空！";
			et_newpwd2.requestFocus();
		} else if (!newPwd.equals(newPwd2)) {
			// On a mismatch only the confirmation input is cleared, so the user retypes just that
			// one.
			et_newpwd2.setText("");
			errorMsg = "两次密码输入不一致！";
			et_newpwd2.requestFocus();
		}
		if (isNotNull(errorMsg)) {
			showError(errorMsg);
		} else {
			String pwdMD5 = "";
			try {
				// The password is hashed before it is sent; register receives the hash and never
				// the typed text.
				pwdMD5 = Hash.getHashString(newPwd);
				getApp().register(mobile, code, pwdMD5);
			} catch (Exception e) {
				// Any exception from hashing or from the register call shows the same failure
				// toast, and register is skipped if hashing throws.
				showError("激活失败");
			}
		}
	}

	private void showError(String errorMsg) {
		toast(errorMsg);
	}

	/**
	 * Sends result code 100 with the extra "mobileNo" to the starting activity, then closes this
	 * screen.
	 */
	private void goLogin(String mobileNo) {
		Intent intent = new Intent();
		intent.putExtra("mobileNo", mobileNo);
		setResult(100, intent);
		finish();
	}

	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		super.onApplicationLoaded(obj, type);
		// A loaded result that carries an error is shown as a toast, whatever its type; LogicTypes
		// other than the two below are ignored.
		if (obj.isHasError()) {
			String errorMsg = obj.getErrorMsg();
			showError(errorMsg);
		} else {
			if (type == IApplication.LogicType.sendRegisterSms) {
				toast("验证码发送成功");
			} else if (type == IApplication.LogicType.register) {
				toast("注册用户成功");
				// Passes the number captured by the last initPwd, which is the one that was
				// registered.
				goLogin(mobile);
			}
		}
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		super.onApplicationError(obj, type);
		String errorMsg = obj.getErrorMsg();
		showError(errorMsg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
