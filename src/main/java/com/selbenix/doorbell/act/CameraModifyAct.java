/*
 * Shows and edits the settings of one doorbell device that arrives in the intent as a RingBean. On
 * start it logs in to the DoorBellSDK server with the bean's SIP details. It then fetches a
 * camera-detail JSON by HTTP POST on a worker thread and hands it to detailHandler, which fills
 * the switches and time rows and only then binds their listeners. Each switch or row change writes
 * the new value into the shared mDeviceDetail and sends it through DoorBellSDK, using the port
 * m_nPort that login returned. Rename, record and unbind go through getApp(), and their results
 * come back in onApplicationLoaded. onDestroy broadcasts a device-list refresh and logs out of the
 * SDK session.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.util.AppUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HandlerLeak is suppressed because detailHandler and dismissHandler are anonymous inner Handlers,
 * and each holds a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class CameraModifyAct extends BaseAct {
    private LinearLayout ll_back;
    /**
     * Read from the "bean" intent extra in setListener. processLogic, both HTTP requests and every
     * getApp call dereference it, so a missing extra makes those steps throw.
     */
    private RingBean mBean;
    private TextView tv_camera_name, tv_camera_no;
    private LinearLayout ll_edit_name;
    private Button btn_delete;
    /**
     * Switch to field mapping: gy sets senior_enable, ts sets push_enable, ly sets message_enable
     * and mode sets device_mode. record does not touch the detail; it goes through
     * getApp().recordRing.
     */
    private Switch switch_gy, switch_ts, switch_ly, switch_mode, switch_record;
    /**
     * The four gy rows act as one radio group for senior_option values 5, 10, 15 and 20. The four
     * ly rows below do the same for message_time values 5, 10, 20 and 40.
     */
    private TextView gy_tv1, gy_tv2, gy_tv3, gy_tv4;
    private TextView ly_tv1, ly_tv2, ly_tv3, ly_tv4;
    private RelativeLayout rl_face;
    /**
     * These left drawables are swapped on the rows to show which one is selected. One shared
     * instance is reused across all eight rows.
     */
    private Drawable mDrawableChecked, mDrawableNormal;
    /**
     * Built from mBean in processLogic, and getReadyValue reads the login details from it. The SDK
     * setter helpers reassign it to the instance they are passed, which is always this same field.
     */
    private CameraClientInfo mCameraClientInfo;
    /**
     * Null until the worker thread in processLogic finishes, and it stays null if that request
     * fails. The listeners check for null before writing into it.
     */
    private DeviceDetail mDeviceDetail;
    private LinearLayout ll_settings;
    private RelativeLayout ll_tips;
    private RelativeLayout rl_record;

    @Override
    protected BaseAct getAct() {
        return this;
    }

    @Override
    protected void loadViewLayout(Bundle savedInstanceState) {
        setContentView(R.layout.camera_modify_act);
    }

    @Override
    protected void findViewById() {
        mDrawableNormal = getResources().getDrawable(R.drawable.radio_select1);
        mDrawableChecked = getResources().getDrawable(R.drawable.radio_select2);

        // setCompoundDrawables draws with whatever bounds the drawable already has, so the bounds
        // must be set before any row uses the drawables. With zero bounds the radio images would
        // not appear.
        setBounds(mDrawableNormal, mDrawableChecked);
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        tv_camera_name = (TextView) this.findViewById(R.id.tv_camera_name);
        tv_camera_no = (TextView) this.findViewById(R.id.tv_camera_no);
        ll_edit_name = (LinearLayout) this.findViewById(R.id.ll_edit_name);
        btn_delete = (Button) this.findViewById(R.id.btn_delete);

        gy_tv1 = (TextView) this.findViewById(R.id.camera_modify_gy_tv1);
        gy_tv2 = (TextView) this.findViewById(R.id.camera_modify_gy_tv2);
        gy_tv3 = (TextView) this.findViewById(R.id.camera_modify_gy_tv3);
        gy_tv4 = (TextView) this.findViewById(R.id.camera_modify_gy_tv4);

        ly_tv1 = (TextView) this.findViewById(R.id.camera_modify_ly_tv1);
        ly_tv2 = (TextView) this.findViewById(R.id.camera_modify_ly_tv2);
        ly_tv3 = (TextView) this.findViewById(R.id.camera_modify_ly_tv3);
        ly_tv4 = (TextView) this.findViewById(R.id.camera_modify_ly_tv4);

        switch_gy = (Switch) this.findViewById(R.id.switch_gy);
        switch_ts = (Switch) this.findViewById(R.id.switch_ts);
        switch_record = (Switch) this.findViewById(R.id.switch_record);
        switch_ly = (Switch) this.findViewById(R.id.switch_ly);

        switch_mode = (Switch) this.findViewById(R.id.switch_mode);
        ll_settings = (LinearLayout) this.findViewById(R.id.ll_settings);
        ll_tips = (RelativeLayout) this.findViewById(R.id.ll_tips);
        rl_record = (RelativeLayout) this.findViewById(R.id.rl_record);
        rl_face = (RelativeLayout) this.findViewById(R.id.rl_face);
    }

    @Override
    protected void setListener() {
        // If the "bean" extra is absent, mBean is null and every later dereference of it throws a
        // NullPointerException.
        mBean = (RingBean) getIntent().getSerializableExtra("bean");
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_edit_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyNameDialog();
            }
        });
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDevice();
            }
        });
    }

    /**
     * Called only from detailHandler, after the loaded values have been applied with setChecked.
     * The switch listeners do not exist yet at that point, so loading the screen does not send
     * each value back to the device or open progress dialogs. Binding earlier would make every
     * setChecked call fire an SDK setter.
     */
    public void bindListener() {
        View.OnClickListener gyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gy_tv1.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv2.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv3.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv4.setCompoundDrawables(mDrawableNormal, null, null, null);
                TextView tv = (TextView) v;

                tv.setCompoundDrawables(mDrawableChecked, null, null, null);
                // For example, tapping gy_tv3 returns 15, which is stored as the string "15" in
                // senior_option and then sent.
                int time = getGanYinTime(tv);
                // The new value is stored and sent only when the loaded detail had a non-empty
                // senior_option. Otherwise only the highlight moves and nothing is sent.
                if (mDeviceDetail != null && !TextUtils.isEmpty(mDeviceDetail.senior_option)) {
                    mDeviceDetail.senior_option = time + "";
                    setGanYinParam();
                }
            }
        };

        gy_tv1.setOnClickListener(gyListener);
        gy_tv2.setOnClickListener(gyListener);
        gy_tv3.setOnClickListener(gyListener);
        gy_tv4.setOnClickListener(gyListener);

        View.OnClickListener lyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ly_tv1.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv2.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv3.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv4.setCompoundDrawables(mDrawableNormal, null, null, null);
                TextView tv = (TextView) v;
                tv.setCompoundDrawables(mDrawableChecked, null, null, null);
                // For example, tapping ly_tv4 gives 40, stored as "40" in message_time, under the
                // same non-empty guard used for the gy rows.
                int time = getLiuYanTime(tv);
                if (mDeviceDetail != null && !TextUtils.isEmpty(mDeviceDetail.message_time)) {
                    mDeviceDetail.message_time = time + "";
                    setLiuYanParam();
                }
            }
        };
        ly_tv1.setOnClickListener(lyListener);
        ly_tv2.setOnClickListener(lyListener);
        ly_tv3.setOnClickListener(lyListener);
        ly_tv4.setOnClickListener(lyListener);

        switch_gy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mDeviceDetail != null) {
                    Log.e("dev_a", "switch_gy,checked=" + isChecked);
                    // Flags are kept as the strings "1" and "0", the same form that detailHandler
                    // and the setters compare with equals("1").
                    mDeviceDetail.senior_enable = isChecked ? "1" : "0";
                    setGanYinParam();
                }
            }
        });

        switch_ts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mDeviceDetail != null) {
                    Log.e("dev_a", "switch_ts,checked=" + isChecked);
                    mDeviceDetail.push_enable = isChecked ? "1" : "0";
                    setPushParam();
                }
            }
        });
        switch_ly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mDeviceDetail != null) {
                    Log.e("dev_a", "switch_ly,checked=" + isChecked);
                    mDeviceDetail.message_enable = isChecked ? "1" : "0";
                    setLiuYanParam();
                }
            }
        });

        switch_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mDeviceDetail != null) {
                    Log.e("dev_a", "switch_mode,checked=" + isChecked);
                    mDeviceDetail.device_mode = isChecked ? "1" : "0";
                    // Turning the mode on shows the settings panel and hides the tips panel;
                    // turning it off does the reverse.
                    setLLSettingsVisible(isChecked);
                    setDeviceModeParam();
                }
            }
        });
        switch_record.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The result arrives in onApplicationLoaded as recordRing. recordChecked keeps the
                // requested state so that callback can store it in mBean and forward it to the
                // NVR.
                getApp().recordRing(mBean.serialNo, isChecked ? "1" : "0");
                recordChecked = isChecked;
            }

        });
        rl_face.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bean is forwarded under the key "ring", not the "bean" key this screen reads
                // its own bean from.
                Intent intent = new Intent(CameraModifyAct.this, FaceListAct.class);
                intent.putExtra("ring", mBean);
                startActivity(intent);
            }

        });
    }

    /**
     * The settings panel and the tips panel are never visible at the same time.
     */
    public void setLLSettingsVisible(boolean visible) {
        ll_settings.setVisibility(visible ? View.VISIBLE : View.GONE);
        ll_tips.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps a message-time row to 5, 10, 20 or 40; any other view yields 5. These values must match
     * the cases in detailHandler, or a loaded value highlights no row.
     */
    public int getLiuYanTime(TextView tv) {
        int time = 5;
        if (tv == ly_tv1) {
            time = 5;
        } else if (tv == ly_tv2) {
            time = 10;
        } else if (tv == ly_tv3) {
            time = 20;
        } else if (tv == ly_tv4) {
            time = 40;
        }
        return time;
    }

    /**
     * Maps a senior-option row to 5, 10, 15 or 20; any other view yields 5. These must match the
     * time_gy cases in detailHandler.
     */
    public int getGanYinTime(TextView tv) {
        int time = 5;
        if (tv == gy_tv1) {
            time = 5;
        } else if (tv == gy_tv2) {
            time = 10;
        } else if (tv == gy_tv3) {
            time = 15;
        } else if (tv == gy_tv4) {
            time = 20;
        }
        return time;
    }

    @Override
    protected void processLogic() {
        // Copies the bean's connection fields into a CameraClientInfo. This must happen before
        // getReadyValue, which returns false while mCameraClientInfo is null.
        this.mCameraClientInfo = new CameraClientInfo(mBean.id, mBean.name, mBean.serialNo,
                mBean.status, mBean.nvrNo, mBean.authCode, mBean.sipAddress, mBean.sipPort);
        tv_camera_name.setText(mBean.name);
        tv_camera_no.setText(mBean.serialNo);
        Log.v("dev_b", "processLogic  mDoorView.InitCamera");
        // The SIP user name comes from the application object, not from the bean. getReadyValue
        // checks it with isNotNull together with the other login fields.
        userName = ((MyApp)getApplication()).sipName;
        // Login is attempted only when getReadyValue returns true. A negative port means login
        // failed and stays in m_nPort, so every SDK setter is skipped, though its progress dialog
        // still shows.
        if (getReadyValue()) {
            m_nPort = DoorBellSDK.loginServer(userName, userPwd, sipAddress, sipPort, ipcUrl,
                    authCode, nvrNo);
            if (m_nPort < 0) {
                toast("无法连接服务器");
            }
        }
        // This dialog has no timer; detailHandler dismisses it once the detail request finishes.
        showProgressDialog(false);
        showProgressDialog(false);
        // The HTTP request runs off the main thread, and the result is handed back through
        // detailHandler to update views.
        new Thread() {
            public void run() {
                // The message is sent only after the assignment, so detailHandler runs on the main
                // thread once mDeviceDetail is set. It may be set to null if the request failed.
                mDeviceDetail = getCameraDetail();
                detailHandler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Created during field initialisation on the activity's thread, so the no-argument Handler is
     * tied to the main looper and can touch views.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Views are filled only when a detail came back whose code is not "200" and whose id
            // is non-empty. Any other outcome, including a null detail, only shows a toast and
            // never calls bindListener. In that case the switches, rows and face entry stay
            // without listeners.
            if (mDeviceDetail != null && !"200".equals(mDeviceDetail.code)
                    && !TextUtils.isEmpty(mDeviceDetail.id)) {
                switch_gy.setChecked(mDeviceDetail.senior_enable.equals("1"));
                switch_ts.setChecked(mDeviceDetail.push_enable.equals("1"));
                switch_ly.setChecked(mDeviceDetail.message_enable.equals("1"));
                // Recording state comes from the bean's record value, where 1 means on, not from
                // the fetched detail.
                switch_record.setChecked(mBean.record != null && 1 == mBean.record);
                // The recording row is hidden when the bean has no record strategy. The face row
                // is hidden when faceVisable is null or 0.
                if ("".equals(mBean.recordStrategy) || mBean.recordStrategy == null) {
                    rl_record.setVisibility(View.GONE);
                }
                if (mBean.faceVisable == null || mBean.faceVisable == 0) {
                    rl_face.setVisibility(View.GONE);
                }
                // The device mode is always shown as enabled, whatever the device reports
                boolean modeEnabled = true;
                switch_mode.setChecked(modeEnabled);
                setLLSettingsVisible(modeEnabled);
                // Both values are parsed as decimal integers. A null or non-numeric string makes
                // parseInt throw here, before any row is highlighted.
                int time_gy = Integer.parseInt(mDeviceDetail.senior_option);
                int time_ly = Integer.parseInt(mDeviceDetail.message_time);
                gy_tv1.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv2.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv3.setCompoundDrawables(mDrawableNormal, null, null, null);
                gy_tv4.setCompoundDrawables(mDrawableNormal, null, null, null);
                // For example, a senior_option of "10" marks gy_tv2. A value such as 12 leaves all
                // four gy rows unmarked.
                switch (time_gy) {
                    case 5:
                        gy_tv1.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 10:
                        gy_tv2.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 15:
                        gy_tv3.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 20:
                        gy_tv4.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    default:
                        break;
                }
                ly_tv1.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv2.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv3.setCompoundDrawables(mDrawableNormal, null, null, null);
                ly_tv4.setCompoundDrawables(mDrawableNormal, null, null, null);
                // The message-time steps differ from the gy steps, so "20" marks ly_tv3, while
                // "15" marks no ly row.
                switch (time_ly) {
                    case 5:
                        ly_tv1.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 10:
                        ly_tv2.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 20:
                        ly_tv3.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    case 40:
                        ly_tv4.setCompoundDrawables(mDrawableChecked, null, null, null);
                        break;
                    default:
                        break;
                }

                bindListener();
            } else {
                toast("获取信息失败");
            }
        }
    };

    /**
     * Posts a recordcontrol request to the bean's NVR address on its own thread, with the action
     * in the "play" header. The caller gets no result, because the response is only logged and
     * exceptions are only printed. The connect timeout is 5 seconds and the read timeout is 6
     * seconds.
     */
    public void sendAction(final String action) {
        new Thread() {
            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 6000);
                HttpPost pm = new HttpPost(mBean.nvrAddress);
                pm.setHeader("method", "recordcontrol");
                pm.setHeader("dataType", "j");
                pm.setHeader("authcode", mBean.authCode);
                pm.setHeader("camera_no", mBean.serialNo);
                pm.setHeader("play", action);
                try {
                    HttpResponse response = httpClient.execute(pm);
                    String result = getStringFromResp(response);
                    Log.i("ssss", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs outside the try block, so the connection manager is shut down after
                // both a successful and a failed request.
                httpClient.getConnectionManager().shutdown();
            }
        }.start();
    }

    @SuppressLint("InflateParams")
    protected void showModifyNameDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.edittext_dialog, null);
        EditText et_name = (EditText) view.findViewById(R.id.edittext_name);
        et_name.setText(tv_camera_name.getText().toString());
        et_name.selectAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改名称")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText edittext_name = (EditText) view.findViewById(R.id.edittext_name);
                        String key = edittext_name.getText().toString().trim();
                        if ("".equals(key)) {
                            toast("请输入名称");
                        } else {
                            // The field must keep the requested name until the rename result
                            // arrives, because onApplicationLoaded copies it into the label and
                            // the bean.
                            name = key;
                            modifyName();
                        }
                    }
                }).setNegativeButton("取消", null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * name holds a pending rename. The remaining fields are filled by getReadyValue and passed to
     * DoorBellSDK.loginServer.
     */
    private String name, authCode, userName, userPwd, sipAddress, sipPort, ipcUrl, nvrNo,
            cameraNo;

    private void modifyName() {
        if (mBean != null) {
            // Rename goes through the application object, and its outcome returns asynchronously
            // in onApplicationLoaded as renameRing.
            getApp().renameRing(mBean.serialNo, name);
        } else {
            toast("该设备目前不可用");
        }
    }

    @Override
    public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
        // For any request type, an error result only shows its message and changes neither the
        // bean nor the views.
        if (obj.isHasError()) {
            String msg = obj.getErrorMsg();
            toast(msg);
        } else if (type == IApplication.LogicType.renameRing) {
            toast("修改成功");
            tv_camera_name.setText(name);
            mBean.name = name;
        } else if (type == IApplication.LogicType.recordRing) {
            toast("修改成功");
            // The NVR is told about recording only after the app call succeeds, using the state
            // remembered in recordChecked.
            mBean.record = recordChecked ? 1 : 0;
            sendAction(recordChecked ? "1" : "0");
        } else if (type == IApplication.LogicType.unBindRing) {
            // A successful unbind closes the screen, and onDestroy then sends the refresh
            // broadcast.
            finish();
        }

    }

    @Override
    public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
        super.onApplicationError(obj, type);
        // Runs after the base class handling and adds a toast only when the error carries a
        // non-empty message.
        if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
            toast(obj.getErrorMsg());
        }
    }

    /**
     * Each drawable gets bounds of its minimum width and height. For drawables with an intrinsic
     * size, that is the intrinsic size, so a 48 by 48 image gets the rectangle 0, 0, 48, 48.
     */
    private void setBounds(Drawable... args) {
        for (Drawable d : args) {
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Asks for confirmation first, and only the positive button calls unBindRing. Its result
     * arrives in onApplicationLoaded, which finishes the activity.
     */
    public void deleteDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要删除该设备吗？")
                .setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getApp().unBindRing(mBean.serialNo);
                    }
                }).setNegativeButton("取消", null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Blocking HTTP POST of a cameradetail request, so it runs on the worker thread in
     * processLogic. It returns null when the body is empty or any exception occurs. Otherwise Gson
     * maps the JSON keys by name onto DeviceDetail's fields.
     */
    public DeviceDetail getCameraDetail() {
        DeviceDetail detail = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 6000);
        HttpPost pm = new HttpPost(mBean.nvrAddress);
        pm.setHeader("method", "cameradetail");
        pm.setHeader("dataType", "j");
        pm.setHeader("authcode", mBean.authCode);
        pm.setHeader("camera_no", mBean.serialNo);
        try {
            HttpResponse response = httpClient.execute(pm);
            String result = getStringFromResp(response);
            if (!TextUtils.isEmpty(result)) {
                Gson g = new Gson();
                detail = g.fromJson(result, DeviceDetail.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return detail;
    }

    /**
     * Concatenates the body lines without their line breaks, which leaves JSON intact. The reader
     * uses the platform default charset. A read failure is printed and whatever was read so far is
     * returned, possibly an empty string.
     */
    public String getStringFromResp(HttpResponse response) {
        StringBuffer body = new StringBuffer();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = null;
            while ((line = br.readLine()) != null) {
                body.append(line);
            }
            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Target of the Gson mapping in getCameraDetail, so field names must match the JSON keys
     * exactly. Every value is a string: flags are "1" or "0", and times are decimal numbers.
     */
    public class DeviceDetail {
        public String id;
        public String type;
        public String serial_no;
        public String senior_enable;
        public String senior_option;
        public String push_enable;
        public String message_enable;
        public String message_time;
        public String device_mode;
        public String code;
        public String status;
        public String msg;
    }

    class TempAuthCodeInfo {
        public String authcode;
    }

    /**
     * Returns false without touching any field when mCameraClientInfo is null. Otherwise it clears
     * the connection fields, copies them from mCameraClientInfo and reports whether isNotNull
     * accepts all seven login values.
     */
    private boolean getReadyValue() {
        boolean ready = false;
        if (mCameraClientInfo != null) {
            authCode = "";
            cameraNo = "";
            sipPort = "";
            sipAddress = "";
            // This only turns an empty or null AppUser.name into an empty string; the value is not
            // read again in this method.
            if (TextUtils.isEmpty(AppUser.name)) {
                AppUser.name = "";
            }
            userPwd = "<SIP_PASSWORD>";

            sipAddress = mCameraClientInfo.sipAddress;
            sipPort = mCameraClientInfo.sipPort;
            cameraNo = mCameraClientInfo.cameraNo;
            // The IPC address is a sip: URI made from the camera number with a "_1" suffix.
            ipcUrl = "sip:" + cameraNo + "_1@sip.example";
            authCode = mCameraClientInfo.authCode;
            nvrNo = mCameraClientInfo.nvrNo;

            ready = isNotNull(userName, userPwd, sipAddress, sipPort, cameraNo, authCode, nvrNo);
        }
        return ready;
    }

    /**
     * Stays -1 until loginServer returns a non-negative port. Every SDK setter and the logout in
     * onDestroy check for a value of zero or more.
     */
    private int m_nPort = -1;

    /**
     * Stores the client info, then sends the push flag only when an SDK session exists.
     */
    public void SetMessagePushEnableParam(CameraClientInfo tempClientAuthInfo, boolean enable) {
        mCameraClientInfo = tempClientAuthInfo;
        if (m_nPort >= 0) {
            DoorBellSDK.setMessagePushEnable(m_nPort, enable);

        }
    }

    public void setModeParam(CameraClientInfo tempClientAuthInfo, boolean enable) {
        mCameraClientInfo = tempClientAuthInfo;
    }

    public void setDoorBellGanYinParam(CameraClientInfo tempClientAuthInfo, boolean enable,
                                       String timeLength) {
        mCameraClientInfo = tempClientAuthInfo;
        if (m_nPort >= 0) {
            // timeLength is parsed as a decimal integer, so "15" is passed as 15. A non-numeric
            // string throws here.
            DoorBellSDK.setAutoDetectEnable(m_nPort, enable, Integer.valueOf(timeLength));

            Log.v("dev_c", "SetAutoDetectEnable value = " + timeLength);
        }
    }

    public void setDoorBellLiuYanParam(CameraClientInfo tempClientAuthInfo, boolean enable,
                                       String timeLength) {
        mCameraClientInfo = tempClientAuthInfo;
        if (m_nPort >= 0) {
            // Same session check as the gy setter; for example, message_time "40" is sent as 40.
            DoorBellSDK.setVideoMessageEnable(m_nPort, enable, Integer.valueOf(timeLength));
        }
    }

    /**
     * Reads push_enable, which the switch listener has just updated, and shows the two-second
     * dialog whether or not an SDK session exists.
     */
    public void setPushParam() {
        Log.e("dev_a", "setPushParam,checked=" + mDeviceDetail.push_enable.equals("1"));
        SetMessagePushEnableParam(mCameraClientInfo, mDeviceDetail.push_enable.equals("1"));
        showProgressDialog(true);
    }

    public void setDeviceModeParam() {
        Log.e("dev_a", "setDeviceModeParam,checked=" + mDeviceDetail.device_mode.equals("1"));
        setModeParam(mCameraClientInfo, mDeviceDetail.device_mode.equals("1"));
        showProgressDialog(true);
    }

    /**
     * Sends the current senior_enable together with senior_option, so a row tap also resends the
     * switch state, and a switch change also resends the time.
     */
    public void setGanYinParam() {
        Log.e("dev_a", "setGanYinParam,checked=" + mDeviceDetail.senior_enable.equals("1") + ",time="
                + mDeviceDetail.senior_option);
        setDoorBellGanYinParam(mCameraClientInfo, mDeviceDetail.senior_enable.equals("1"),
                mDeviceDetail.senior_option);
        showProgressDialog(true);
    }

    /**
     * Like setGanYinParam, this sends message_enable and message_time together from mDeviceDetail.
     */
    public void setLiuYanParam() {
        Log.e("dev_a", "setLiuYanParam,checked=" + mDeviceDetail.message_enable.equals("1")
                + ",time=" + mDeviceDetail.message_time);
        setDoorBellLiuYanParam(mCameraClientInfo, mDeviceDetail.message_enable.equals("1"),
                mDeviceDetail.message_time);
        showProgressDialog(true);
    }

    /**
     * Shared by the detail load and every setter. showProgressDialog dismisses any dialog already
     * showing before it creates a new one.
     */
    public ProgressDialog mDialog;
    boolean first_push = true, first_gy = true, first_ly = true;
    private boolean recordChecked;

    // Shows a blocking progress dialog; when hidden is true it is dismissed after two seconds
    private void showProgressDialog(boolean hidden) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The dialog is shown as cancelable, then setCancelable(false) turns that off, so the back
        // key cannot close it.
        mDialog = ProgressDialog.show(CameraModifyAct.this, "", "请稍后……", true, true);
        mDialog.setCancelable(false);
        if (hidden) {
            // The timer sleeps 2000 ms off the main thread, then posts to dismissHandler so the
            // dismissal happens on the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // dismissHandler reads mDialog only when the message arrives. A timer from an
                    // earlier call therefore dismisses whichever dialog is current at that moment.
                    dismissHandler.sendEmptyMessage(0);
                }

            }.start();
        }
    }

    private Handler dismissHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The REFRESH_DEVICE_LIST action is broadcast every time this screen is destroyed, whether
        // or not anything was changed.
        Intent intent = new Intent("com.selbenix.doorbell.REFRESH_DEVICE_LIST");
        sendBroadcast(intent);
        // Logout happens only when a session exists. Resetting the port afterwards means a
        // repeated call skips the logout.
        if (m_nPort >= 0) {
            DoorBellSDK.logoutServer(m_nPort);
            m_nPort = -1;
        }
    }
}
