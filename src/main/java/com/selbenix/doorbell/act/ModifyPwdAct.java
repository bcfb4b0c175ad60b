/*
 * Validates the old, new and confirmation passwords in order, stopping with a toast at the first
 * problem, then hashes old and new and passes them with AppUser.name to the application's
 * modifyPassword. The outcome comes back through onApplicationLoaded or onApplicationError, which
 * toast the message; only a successful modifyPwd result closes the screen.
 */
package com.selbenix.doorbell.act;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.util.AppUser;
import com.selbenix.pocketdisk.util.Hash;

/**
 * 修改密码界面
 */

public class ModifyPwdAct extends BaseAct implements View.OnClickListener {
	private Button btn_ok;
	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_sure_pwd;
	private LinearLayout ll_back;
	
	@Override
	protected BaseAct getAct() {
		return this;
	}
	
	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.modify_pwd_act);
	}

	@Override
	protected void findViewById() {
		et_old_pwd = (EditText) findViewById(R.id.et_old_password);
		et_new_pwd = (EditText) findViewById(R.id.et_new_password);
		et_sure_pwd = (EditText) findViewById(R.id.et_sure_password);
		btn_ok = (Button) findViewById(R.id.btn_sure_modify);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
	}
	
	@Override
	protected void setListener() {
		// One listener serves both views; onClick tells them apart by view id.
		btn_ok.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}

	@Override
	protected void processLogic() {

	}

	/**
	 * 修改密码
	 */
	private void modifyPwd(){
		String oldPwd = et_old_pwd.getText().toString();
		String newPwd = et_new_pwd.getText().toString();
		String surePwd = et_sure_pwd.getText().toString();
		// The order of checks decides which message appears: empty old, empty new, new length,
		// empty confirmation, then mismatch.
		if (!isNotNull(oldPwd)) {
			toast("旧密码不能为空");
			return;
		}
		if (!isNotNull(newPwd)) {
			toast("新密码不能为空");
			return;
		}
		// Length must be 6 to 16 characters inclusive: 5 or 17 is rejected, 6 and 16 pass. The old
		// password gets no length check.
		if (newPwd.length() < 6 || newPwd.length() > 16) {
			toast("请您填写6-16位长的密码");
			return;
		}
		if (!isNotNull(surePwd)) {
			toast("确认密码不能为空");
			return;
		}
		// Compared as typed, before hashing, so any difference in spaces or case counts as a
		// mismatch.
		if (!newPwd.equals(surePwd)) {
			toast("两次密码输入不一致！");
			return;
		}
		try {
			// Both go through the same Hash.getHashString that LoginAct applies before passing a
			// password on; if hashing throws, no request is sent and only a stack trace is
			// printed.
			String oldPwdStr = Hash.getHashString(oldPwd);
			String newPwdStr = Hash.getHashString(newPwd);
			getApp().modifyPassword(AppUser.name,oldPwdStr,newPwdStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.btn_sure_modify:
				modifyPwd();
				break;
			default:
				break;
		}
	}
	
	
	/**************************************************/
	/****************** IApplication *******************/
	/****************** 请求返回 *****************/
	/**************************************************/
	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		super.onApplicationLoaded(obj, type);
		// An error result only shows its message and the screen stays open; successful results of
		// other logic types are ignored here.
		if (obj.isHasError() ) {
			// 返回错误信息
			String errorMsg = obj.getErrorMsg();
			toast(errorMsg);
		}else{
			if (type == IApplication.LogicType.modifyPwd) {
				toast("密码修改成功！");
				finish();
			}
		}
	}
	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		super.onApplicationError(obj, type);
		// Failures reported here show their message and, unlike success, leave the screen open.
		toast(obj.getErrorMsg().toString());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
