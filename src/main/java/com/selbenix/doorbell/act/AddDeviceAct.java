/*
 * Collects a device serial number, typed or scanned, and asks the server whether that device
 * exists before it is bound. The scan button starts CaptureActivity, and onActivityResult copies
 * the returned text into the field. The next button sends checkRing, and a successful checkRing
 * reply opens AddIpcConfirmAct with the serial from the reply, then closes this screen.
 */
package com.selbenix.doorbell.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.CheckRing;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.zxing.activity.CaptureActivity;

public class AddDeviceAct extends BaseAct implements View.OnClickListener {

	private LinearLayout ll_back;
	private Button btn_next;
	private Button btn_sm;
	//设备序列号
	private EditText et_ipcNo;
	public String ipcNo;
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.add_device);
	}

	@Override
	protected void findViewById() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_sm = (Button) findViewById(R.id.btn_sm);
		et_ipcNo = (EditText) findViewById(R.id.et_ipcNo);
	}

	@Override
	protected void setListener() {
		ll_back.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_sm.setOnClickListener(this);
	}

	@Override
	protected void processLogic() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.btn_next:
			checkIpc();
			break;
		case R.id.btn_sm:
			// 扫描二维码获取序列号
			Intent intent = new Intent(AddDeviceAct.this, CaptureActivity.class);
			// Request code 0 is the only one this screen starts, so onActivityResult reads the
			// reply without checking the code.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode== Activity.RESULT_OK){
			String serial = data.getStringExtra("result");
			// An empty scan result leaves whatever the user had already typed.
			if(!TextUtils.isEmpty(serial)){
				et_ipcNo.setText(serial);
			}
		}
	}
	
	/**
	 * 查询设备
	 */
	private void checkIpc() {
		ipcNo = et_ipcNo.getText().toString().trim();
		// Surrounding spaces are removed first, so input made only of spaces counts as empty and
		// no request is sent.
		if(TextUtils.isEmpty(ipcNo)){
			toast("序列号不能为空");
			return;
		}
		getApp().checkRing(ipcNo);
	}
	
	
	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		super.onApplicationLoaded(obj, type);
		if (obj.isHasError()) {
			String errorMsg = obj.getErrorMsg();
			toast(errorMsg);
		}else{
			if (type == IApplication.LogicType.checkRing) {
				CheckRing cr= (CheckRing) obj;
				Intent intent = new Intent(this, AddIpcConfirmAct.class);
				// The serial passed on comes from the server's reply, not from the text field;
				// finishing here means Back from the confirm screen skips this one.
				intent.putExtra("ipcNo", cr.ringBean.serialNo);
				startActivity(intent);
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
