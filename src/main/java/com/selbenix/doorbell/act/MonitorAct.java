/*
 * Shows a live doorbell camera feed in a DoorView placed inside the layout container, with buttons
 * for snapshot, recording and talk-back. processLogic builds the DoorView from the RingBean in the
 * Intent and calls ready; onResume starts play and onPause stops it. Recording state is shared
 * between the record button's listener, a counting thread and timeHandler through isRecording and
 * timeValue. Background threads never touch views directly; they post to Handlers created on the
 * activity's thread, which update views, show toasts or ask for a media scan.
 */
package com.selbenix.doorbell.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.bean.RingBean;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MonitorAct extends BaseAct {

	private LinearLayout mContainer;
	private ImageView iv_pz, iv_lx, iv_dj;
	private LinearLayout ll_back;
	private TextView monitor_tv_name,tv_rec_time;
	private boolean isRecording = false;//是否正在录像
	private boolean bSendAudio;//是否正在开启对讲功能
	/**
	 * Half-second ticks since recording started; timeHandler increments it, and the counting
	 * thread sets it back to 0 once isRecording turns false.
	 */
	private int timeValue=0;
	private SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());//用于实时视频文件的保存
	//录像时长计开始
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs once per 500 ms tick: odd ticks turn the label white and show whole seconds,
			// even ticks turn it red, so the label blinks once a second; at tick 3 it reads
			// 00:00:01.
			timeValue++;
			if(timeValue%2==0){//录像时长提示闪烁
				tv_rec_time.setTextColor(Color.RED);
			}
			else{
				tv_rec_time.setTextColor(Color.WHITE);
				tv_rec_time.setText(getTimeStr(timeValue/2));
			}
		}
	};
	//录像时长计结束
	private SimpleDateFormat hsdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	/**
	 * Re-enables a button that disableView switched off; the View arrives in msg.obj.
	 */
	private Handler enableViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			View view = (View) msg.obj;
			view.setEnabled(true);
		}
	};
	/**
	 * Receives the written PNG File and asks the media scanner to index it, so it shows up in
	 * gallery apps.
	 */
	private Handler saveSuccHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File file = (File) msg.obj;
			Uri localUri = Uri.fromFile(file); 
			Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
			sendBroadcast(localIntent); 
		}
	};
	
	private Handler saveErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			toast("保存截图失败");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		setContentView(R.layout.monitor_act);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//把该屏幕设为常亮状态
	}

	@Override
	protected void findViewById() {
		mContainer = (LinearLayout) findViewById(R.id.ll_container);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		monitor_tv_name = (TextView) findViewById(R.id.monitor_tv_name);
		tv_rec_time=(TextView) findViewById(R.id.monitor_tv_time);
		tv_rec_time.setVisibility(View.INVISIBLE);
		iv_pz = (ImageView) findViewById(R.id.monitor_iv_pz);
		iv_lx = (ImageView) findViewById(R.id.monitor_iv_lx);
		iv_dj = (ImageView) findViewById(R.id.monitor_iv_dj);
	}

	@Override
	protected void setListener() {
		// Stops playback, and any running recording, before the screen closes.
		ll_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
				MonitorAct.this.finish();
			}
		});

		iv_pz.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				//完整性检查
				boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
				if(!sdCardExist)  
				{  
					toast("无法访问SD卡或SD卡不存在！");
				}else{
						takeSnapshot();
				}
				//完整性检查结束
			}
		});

		iv_lx.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//完整性检查
				boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
				if(!sdCardExist)  
				{  
					toast("无法访问SD卡或SD卡不存在！");
				}else{
					if (isRecording) {
						// Setting isRecording to false also ends the counting thread's loop at its
						// next check, and that thread then zeroes timeValue.
						isRecording = false;
						iv_lx.setImageResource(R.drawable.icon_luxiang01);
						mDoorView.stopRecVideo();
						tv_rec_time.setVisibility(View.INVISIBLE);
						tv_rec_time.setText("00:00:00");
						toast("录像成功！");
					} else {
						isRecording = true;
						iv_lx.setImageResource(R.drawable.icon_luxiang02);
						//生成文件名
						String strPath=DiskManager.VIDEO_PATH + "/";
						strPath += sDateFormat.format(new Date());
						strPath += ".mp4";
						mDoorView.startRecVideo(strPath);
						tv_rec_time.setVisibility(View.VISIBLE);
						//接下来启动一个计时线程并完成录像时间显示
						new Thread(){
							public void run() {
								while(isRecording){
									try{
										sleep(500);
									}catch(InterruptedException e){
										e.printStackTrace();
									}
									timeHandler.sendEmptyMessage(0);
								}
								timeValue=0;//当录像开关为关时
			                  }					
						}.start();
						
					}
					// Blocks the record button for about a second so that start and stop cannot
					// fire back to back.
					disableView(iv_lx);
				}
				//完整性检查结束
			}
		});

		iv_dj.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mDoorView.trrigerAudio(); // 切换对讲状态
				// bSendAudio mirrors the toggled talk-back state, so onPause knows whether it has
				// to switch talk-back off again.
				if (bSendAudio) {
					bSendAudio = false;
					iv_dj.setImageResource(R.drawable.icon_duijiang01);
				} else {
					bSendAudio = true;
					iv_dj.setImageResource(R.drawable.icon_duijiang02);
				}
				disableView(iv_dj);
			}
		});
	}
	private String getTimeStr(int value){

		Calendar c = Calendar.getInstance();
		// Seconds are turned into epoch milliseconds and formatted in UTC: 65 shows as 00:01:05.
		c.setTimeInMillis(value*1000);
		hsdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return hsdf.format(c.getTime());
	
}
	// 禁用控件
	private void disableView(final View view) {
		// Disables the view now and re-enables it about one second later through
		// enableViewHandler, because the background thread may not change views itself.
		view.setEnabled(false);
		new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.obj = view;
				enableViewHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void processLogic() {

		Log.v("david", "processLogic");

		// The extra "ringBean" supplies the display name and every CameraClientInfo field. The SIP
		// account comes from MyApp.sipName.
		RingBean bean = (RingBean) getIntent().getSerializableExtra("ringBean");
		monitor_tv_name.setText("实时视频-" + bean.name);
		// mDoorView is created here, so onResume and stopPlay skip it while it is still null.
		mDoorView = new DoorView(this, ((MyApp) getApplication()).sipName);
		mDoorView.setId(101);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		mContainer.addView(mDoorView, params);
		CameraClientInfo cameraInfo = new CameraClientInfo(bean.id, bean.name,
				bean.serialNo, bean.status, bean.nvrNo, bean.authCode,
				bean.sipAddress, bean.sipPort);
		// ready gets the camera details after the view has been added to the container; onResume
		// then calls play.
		mDoorView.ready(cameraInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mDoorView != null)
			mDoorView.play();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stopPlay also ends an active recording by clicking the record button; talk-back is then
		// turned off the same way, so the flags and icons match the stopped session.
		stopPlay();
		if(bSendAudio){
			iv_dj.performClick();
		}
	}

	private void takeSnapshot() {
		File dirFile = new File(DiskManager.SNAPSHOT_PATH);
		// mkdir creates only the last folder, so the parent of SNAPSHOT_PATH must already exist.
		if(!dirFile.exists())
			dirFile.mkdir();
		// The name is the epoch milliseconds plus .bmp, so two snapshots taken in the same
		// millisecond share one name.
		String fileName = dirFile.getAbsolutePath()+"/" + String.valueOf(System.currentTimeMillis())+".bmp";
		mDoorView.snap(fileName);
		toast("截图成功");
	}
	
	/**
	 * Writes the bitmap as PNG on a new thread; success posts the File to saveSuccHandler, and any
	 * exception from creating or writing the file posts to saveErrorHandler.
	 */
	public void saveToFile(final Bitmap bitmap) {
		new Thread() {
			public void run() {
				try {
					File dirFile = new File(DiskManager.SNAPSHOT_PATH);
					if(!dirFile.exists())
						dirFile.mkdir();
					String fileName = dirFile.getAbsolutePath()+"/" + String.valueOf(System.currentTimeMillis())+".png";
					File file = new File(fileName);
					file.createNewFile();
					
					FileOutputStream fos = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					Message msg = Message.obtain();
					msg.obj = file;
					saveSuccHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					saveErrorHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	public void stopPlay() {
		if (mDoorView != null) {
			if(isRecording){
				// Clicking the record button sends the stop through the same listener, so the
				// icon, the time label and the counting thread are reset just as they are for a
				// user tap.
				iv_lx.performClick();
			}
			mDoorView.stopPlay();
		}
	}

	@Override
	protected void onDestroy() {
		if (mDoorView != null) {
			// Ends the DoorView session before the activity itself is torn down.
			mDoorView.logOut();
		}
		super.onDestroy();
	}
}
