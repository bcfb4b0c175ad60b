/*
 * Second step of adding a device: it shows the serial passed in the "ipcNo" extra, takes a camera
 * name and sends bindRing for that serial. On a successful bindRing reply it broadcasts the
 * refresh action that DeviceListAct listens for, then closes. Any error reply is shown as a toast.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;

@SuppressLint("HandlerLeak")
public class AddIpcConfirmAct extends BaseAct implements View.OnClickListener {
	private LinearLayout ll_back;

	private Button btn_ok;
	// 摄像机名称
	private EditText et_name;
	// 设备序列号显示
	private TextView tv_type;
	private String ipcNo;

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.user_add_ipc_confirm_act);
	}

	@Override
	protected void findViewById() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		et_name = (EditText) findViewById(R.id.et_name);
		tv_type = (TextView) findViewById(R.id.tv_type);
	}

	@Override
	protected void setListener() {
		ll_back.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}

	@Override
	protected void processLogic() {
		// The serial is read once from the launching intent and reused unchanged by bindIpc.
		ipcNo = getIntent().getStringExtra("ipcNo");
		tv_type.setText("设备序列号：" + ipcNo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.btn_ok:
			bindIpc();
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定设备
	 */
	private void bindIpc() {
		String name = et_name.getText().toString().trim();
		// A name made only of spaces is trimmed to empty and rejected before any request is sent.
		if(TextUtils.isEmpty(name)){
			toast("请输入摄像机名称");
			return;
		}
		getApp().bindRing(ipcNo, name);
	}
	
	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		super.onApplicationLoaded(obj, type);
		if (obj.isHasError()) {
			String errorMsg = obj.getErrorMsg();
			toast(errorMsg);
		}else{
			if(type==IApplication.LogicType.bindRing){
				toast("绑定成功");
				// 通知设备列表刷新
				Intent intent = new Intent("com.selbenix.doorbell.REFRESH_DEVICE_LIST");
				sendBroadcast(intent);
				finish();
			}
		}
	}

	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		super.onApplicationError(obj, type);
		String errorMsg = obj.getErrorMsg();
		toast(errorMsg);
	}

}
