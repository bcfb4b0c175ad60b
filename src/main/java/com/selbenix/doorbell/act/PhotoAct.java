/*
 * Shows the alarm photos in a list passed in by the caller, one at a time, in a draggable image
 * view, with a counter, ring name, event text and time for each. DragImageView reports swipes
 * through switchNext and switchPre and long presses through OnLongClick. processLogic loads the
 * list and start index, and updateUI redraws everything from the bean in mBeanList at index.
 * Swiping past the last entry calls getDatas; its reply reaches onApplicationLoaded and setDatas,
 * which append records and set loadMore so that onFinishCalled hands the longer list back. The
 * long-press popup queues the shown photo's file URL with DownloadManager, and a receiver
 * registered from onResume to onPause toasts when downloads complete.
 */
package com.selbenix.doorbell.act;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.selbenix.doorbell.R;
import com.selbenix.doorbell.view.DragImageView;
import com.selbenix.pocketdisk.bean.AlarmLogBean;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.AlarmList;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoAct extends BaseAct implements DragImageView.SwitchPicture,View.OnClickListener{

	private DragImageView mImageView;
	/**
	 * Built once in findViewById and reused for every photo in updateUI; the loading drawable
	 * doubles as the empty-URI and failure image.
	 */
	private DisplayImageOptions mOptions;
	/**
	 * Zero-based position in mBeanList of the photo on screen; switchNext and switchPre move it by
	 * one, and the download and getDatas read the bean at it.
	 */
	private int index=0;
	private ArrayList<AlarmLogBean> mBeanList = new ArrayList<AlarmLogBean>();
	/**
	 * Set only after a page loads successfully; onFinishCalled sends the list back as a result
	 * only when this is true, so an unchanged list is never returned.
	 */
	private boolean loadMore = false;
	private int window_width,window_height;// 窗口的宽度和高度
	/**
	 * Zero until the first global layout measures it, and that zero doubles as the
	 * not-yet-measured marker.
	 */
	private int state_height;// 状态栏的高度
	private ViewTreeObserver viewTreeObserver;
	private TextView tv_current,tv_all,tv_name,tv_event,tv_time;
	private Button btn_down,btn_cancel;
	private PopupWindow popupWindow;
	private LinearLayout panel;
	private View mMenuView;
	private DownloadManager mDownloadManager;
	private SimpleDateFormat fileNameFormat=new SimpleDateFormat("yyyyMMdd_HHmmss");
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		setContentView(R.layout.photo_act);

	}

	@Override
	protected void findViewById() {
		DisplayImageOptions.Builder builder=new DisplayImageOptions.Builder();
		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving decoded photo
		// memory at the cost of alpha.
		mOptions=builder.showImageOnLoading(R.drawable.photo_loading)
				.showImageForEmptyUri(R.drawable.photo_loading)
				.showImageOnFail(R.drawable.photo_loading).cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
		WindowManager manager=getWindowManager();
		// Whole display size in pixels, used to decode the placeholder and handed to the image
		// view.
		window_width=manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		
		tv_current=(TextView)findViewById(R.id.tv_current);
		tv_all=(TextView)findViewById(R.id.tv_all);
		tv_name=(TextView)findViewById(R.id.tv_name);
		tv_event=(TextView)findViewById(R.id.tv_event);
		tv_time=(TextView)findViewById(R.id.tv_time);
		mImageView = (DragImageView) findViewById(R.id.iv_photo);
		// The loading drawable, decoded to window size, stays on screen until updateUI shows the
		// first real photo.
		Bitmap bmp=BitmapUtil.ReadBitmapById(this, R.drawable.photo_loading, window_width, window_height);
		mImageView.setImageBitmap(bmp);
		mImageView.setmActivity(this);
		viewTreeObserver=mImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener is never removed, so this guard limits the work to one layout; if
				// frame.top reads 0 it simply repeats on the next layout.
				if (state_height == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					// The visible frame's top edge is the status bar height; e.g. a 1920 px tall
					// window with a 72 px bar gives the image view 1848 px of screen height.
					state_height = frame.top;
					mImageView.setScreen_H(window_height - state_height);
					mImageView.setScreen_W(window_width);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);//下载完成
		// onPause unregisters the receiver, so each register here needs that matching unregister.
		registerReceiver(mReceiver, intentFilter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	@Override
	protected void setListener() {
		
	}

	@Override
	protected void processLogic() {
		Intent intent=getIntent();
		// Falls back to 1, the second entry, when the caller sends no index.
		index=intent.getIntExtra("index", 1);
		// Replaces the empty list made at field init with the caller's list, whose size becomes
		// the total shown.
		mBeanList=(ArrayList<AlarmLogBean>)intent.getSerializableExtra("mBeanList");
		tv_all.setText(" / "+mBeanList.size());
		updateUI();
	}
	private void updateUI(){
		// The counter is one-based: index 0 shows 1.
		tv_current.setText(String.valueOf(index+1));
		AlarmLogBean bean=mBeanList.get(index);
		// Type 4 shows a bundled low-battery image instead of loading the record's file.
		if("4".equals(bean.getAlarmType())){//低电量
			mImageView.setImageResource(R.drawable.bg_battery_low);
		}else{
			MyApp.mImageLoader.displayImage(bean.getFile(), mImageView,mOptions);
		}
		tv_name.setText(bean.getRingName());
		// Alarm types 0, 1 and 4 get fixed texts, 6 uses the record's own alarmInfo, and any other
		// type, e.g. 2, gets the final fallback text.
		String event_str="";
		if("0".equals(bean.getAlarmType())){//按门铃
			event_str="有人按门铃";
		}else if("1".equals(bean.getAlarmType())){//长时间逗留
			event_str="有人长时间逗留";
		}else if("4".equals(bean.getAlarmType())){//电量不足
			event_str="电量不足";
		}else if("6".equals(bean.getAlarmType())){
			event_str=bean.getAlarmInfo();
		}else{
			event_str="有人按门铃并留言";
		}
		tv_event.setText(event_str);
		tv_time.setText(sdf.format(bean.getCreateTime()));
	}
	
	/**
	 * Called when swiping past the last item. It asks for more alarm records by the tid of the
	 * bean at index, the last one. Nothing is requested when the list is empty or the tid is blank. The reply
	 * arrives in onApplicationLoaded or onApplicationError.
	 */
	public void getDatas() {
		if(mBeanList.size()>0){
			AlarmLogBean mLog = mBeanList.get(index);
			if (mLog != null && isNotNull(mLog.getTid())) {
				Application app = new Application();
				app.addLogicListener(this);
				app.getAlarmList(mLog.getTid());
			} 
		}
	}


	@Override
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		if (obj.isHasError()) {
			String msg = "数据获取失败！";
			if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
				msg = obj.getErrorMsg();
			}
			toast(msg);
		} else {
			loadMore=true;
			// mJsonStr carries the raw page JSON that setDatas parses.
			AlarmList alarmList=(AlarmList)obj;
			setDatas(alarmList.mJsonStr);
		}
	}

	/**
	 * Appends one page without touching index, so the screen stays put and the next switchNext
	 * moves onto the first new record; e.g. with 5 records at index 4, a page of 3 makes the total
	 * / 8 and the next swipe shows 6.
	 */
	public void setDatas(String jsonStr) {
		if(!TextUtils.isEmpty(jsonStr)){
			Gson gson=new Gson();
			AlarmLogList alarmLogList=gson.fromJson(jsonStr, AlarmLogList.class);
			ArrayList<AlarmLogBean> alarmLogBeanList=(ArrayList<AlarmLogBean>)alarmLogList.getAlarmLogs();
			// A blank string, a null list or an empty page leaves the list and the total
			// unchanged.
			if(alarmLogBeanList!=null && alarmLogBeanList.size()>0){
				mBeanList.addAll(alarmLogBeanList);
				tv_all.setText(" / "+mBeanList.size());
			}
		}
	}
	
	@Override
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		String msg = "数据获取失败！";
		if (obj != null && !TextUtils.isEmpty(obj.getErrorMsg())) {
			msg = obj.getErrorMsg();
		}
		toast(msg);
	}
	@Override
	public void switchNext() {
		// Moves only while a later entry exists; at the last one it requests the next page and
		// stays on the current photo.
		if(index<mBeanList.size()-1){
			index++;
			updateUI();
		}else{//需要加载更多
			getDatas();
		}
	}
	@Override
	public void switchPre() {
		// Stops at the first entry; no earlier records are fetched.
		if(index>0){
			index--;
			updateUI();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onFinishCalled() {
		// Result code 100 with the grown list lets the caller replace its copy; otherwise the
		// activity finishes without setting a result.
		if(loadMore){
			Intent intent = new Intent();
			intent.putExtra("mBeanList", mBeanList);
			setResult(100, intent);
		}
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // A repeat count of 0 limits this to the first key-down of a held back key, so the result
        // is set once; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
        	onFinishCalled();
        } 
        return super.onKeyDown(keyCode, event);  
    } 
	@Override
	public void OnLongClick() {
			// The popup and its views are built on the first long press and reused afterwards;
			// panel is assigned only here, so dismissDialog depends on a long press having
			// happened.
			if(popupWindow==null){
				popupWindow = new PopupWindow(this);
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mMenuView = inflater.inflate(R.layout.alert_dialog, null);
				panel=(LinearLayout)mMenuView.findViewById(R.id.pop_layout);
				btn_down=(Button)mMenuView.findViewById(R.id.btn_down);
				btn_cancel=(Button)mMenuView.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(this);
				btn_down.setOnClickListener(this);
				popupWindow.setContentView(mMenuView);
				popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
				popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
				popupWindow.setFocusable(true);
				popupWindow.setTouchable(true);// 设置PopupWindow可触摸
				popupWindow.setOutsideTouchable(true);
				// 实例化一个ColorDrawable颜色为半透明
				ColorDrawable dw = new ColorDrawable(0xb0000000);
				// 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener
				popupWindow.setBackgroundDrawable(dw);
				
				// A finger lifted on the dim area above the panel closes the menu; returning true
				// consumes every touch on the menu view.
				mMenuView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int panelTop=mMenuView.findViewById(R.id.pop_layout).getTop();
						int y=(int) event.getY();
						if(event.getAction()==MotionEvent.ACTION_UP){
							if(y<panelTop){
								dismissDialog();
							}
						}
						return true;
					}
				});
			}
			// Pinned to the bottom of the root layout, then the panel slides in.
			popupWindow.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			popupWindow.update();
			panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
	}
	
	@Override
	public void onClick(View v) {
		// Every button closes the menu first; cancel does nothing more.
		dismissDialog();
		switch (v.getId()) {
		case R.id.btn_down://下载
			// The name is the current time in yyyyMMdd_HHmmss plus .jpg, regardless of the
			// server's file name.
			String filename=fileNameFormat.format(new Date())+".jpg";
			AlarmLogBean alarm=mBeanList.get(index);
			String downloadUrl=alarm.getFile();
			// A record with no file URL stops here with a toast, and nothing is queued.
			if(TextUtils.isEmpty(downloadUrl)){
				toast("无可用图片下载");
				return;
			}
			Uri downloadUri=Uri.parse(downloadUrl);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);// 允许的网络
			request.setAllowedOverRoaming(false);// 不允许漫游状态下载
			request.setDescription("下载 "+filename);
			// Makes sure the public Downloads directory exists; mkdir just returns false if it is
			// already there.
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
			request.setDestinationInExternalPublicDir("/download/", filename);
			// MimeTypeMap derives the MIME type from the URL's extension; an unknown extension
			// yields null.
			String extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			request.setMimeType(mimeType);
			request.allowScanningByMediaScanner();// 允许多媒体扫描
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);// 通知栏可见,下载完成后仍显示
			request.setTitle(filename);
			request.setVisibleInDownloadsUi(true);
			// enqueue returns at once, the transfer runs in the system download service, and
			// mReceiver reports completion.
			mDownloadManager.enqueue(request);
			toast("已加入下载队列");
			break;
		default:
			break;
		}
	}
	private void dismissDialog(){
		// After the slide-out starts, a worker thread waits 200 ms so the animation can play
		// before the popup disappears.
		panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The sleep runs off the main thread; the message brings the dismiss back to the
				// handler's thread.
				dismissHandler.sendEmptyMessage(1);
			};
		}.start();
	}
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; the
	 * message's content is ignored.
	 */
	Handler dismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			popupWindow.dismiss();
		};
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Toast.makeText(PhotoAct.this, "下载完成", Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	public void toast(String msg) {
		// Shows the toast through subAct rather than this.
		Toast.makeText(subAct, msg, Toast.LENGTH_SHORT).show();
	}
}
