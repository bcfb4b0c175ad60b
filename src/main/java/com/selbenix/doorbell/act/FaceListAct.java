/*
 * Shows the face entries stored for one doorbell device, given as a RingBean under the "ring"
 * extra, lets the user switch face recognition on or off, and adds a face from a camera shot or a
 * gallery pick. onResume and pull-to-refresh both call getFaceList, whose result comes back
 * through onApplicationLoaded or onApplicationError, where the JSON is parsed with Gson into the
 * faces list that MyAdapter shows. A new photo travels through request codes: the camera result is
 * GO_CROP and the gallery result is GO_SELECT, both go to a 1:1 crop, and the AFTER_CROP bitmap is
 * handed to FaceDetailAct. The bottom popup menu is built once, reused, and closed after a 200 ms
 * slide-out through dismissHandler.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbenix.doorbell.R;
import com.selbenix.doorbell.lib.PullToRefreshBase;
import com.selbenix.doorbell.lib.PullToRefreshListView;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.Application;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.FaceBean;
import com.selbenix.pocketdisk.model.FaceList;
import com.selbenix.pocketdisk.model.FaceResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Covers the anonymous Handler subclasses held in fields below.
 */
@SuppressLint("HandlerLeak")
public class FaceListAct extends BaseAct implements View.OnClickListener{
	
	private LinearLayout mAddBtn;
	private LinearLayout ll_back;
	
	private MyAdapter mAdapter;
	
	/**
	 * Created on the first tap of the add button and reused after that, together with mMenuView,
	 * panel and the three buttons.
	 */
	private PopupWindow popupWindow;
	private View mMenuView;
	private LinearLayout panel;
	private Button btnSnap, btnSelect, btnCancel;
	
	private Switch switchFace;
	
	public final static String TYPE_STR = "device_info";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: GO_CROP marks the
	 * camera result, GO_SELECT the gallery result, and AFTER_CROP the cropped bitmap.
	 */
	private final static int AFTER_CROP = 0x65;// 从裁剪界面返回
	private static final int GO_CROP = 0x66;// 从相机界面进入
	private static final int GO_SELECT = 0x67;// 从相册进入
	
	/**
	 * Set by doTakePhoto before the camera starts and read when the GO_CROP result returns,
	 * because the camera writes the image to this file.
	 */
	private File mCurrentPhotoFile;
	
	/**
	 * Read by MyAdapter on every call; updateDatas replaces the whole list rather than changing
	 * its contents.
	 */
	private List<FaceBean> faces = new ArrayList<FaceBean>();
	
	/**
	 * Folder for camera captures on external storage; doTakePhoto creates it on demand.
	 */
	private File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	
	/**
	 * Receives the message posted by the delay thread in dismissDialog, so the popup is dismissed
	 * on the main thread once the slide-out animation has run.
	 */
	Handler dismissHandler = new Handler(){
		
		public void handleMessage(Message msg){
			
			popupWindow.dismiss();
		}
		
	};
	
	/**
	 * Pull-to-refresh posts here with a 500 ms delay, which then reloads the list.
	 */
	public Handler getListHandler = new Handler(){
		public void handleMessage(Message msg){
			getFaceList();
		}
	};
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	
	private RingBean mBean;
	
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		// The launching intent must carry extras holding a RingBean under "ring"; mBean is used
		// later for the switch state and the serial number.
		mBean = (RingBean)this.getIntent().getExtras().get("ring");
		setContentView(R.layout.face_list_act);
	}

	@Override
	protected void findViewById() {
		
		mAddBtn = (LinearLayout) findViewById(R.id.ll_add_face);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		switchFace = (Switch) findViewById(R.id.switch_face);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.device_lv);
		mListView = mPullRefreshListView.getRefreshableView();
		
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setClickable(false);
		mListView.setFocusable(false);
		
		//设备状态
		switchFace.setChecked(mBean.faceEnable == 1 ? true : false);
	}

	@Override
	protected void setListener() {
		
		this.mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Waits 500 ms before the reload runs; onRefreshComplete later closes the pull
				// header.
				getListHandler.sendEmptyMessageDelayed(0, 500);
			}
		});
		
		ll_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FaceListAct.this.finish();
			}
			
		});
		
		mAddBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				popSelectDialog();
			}
			
		});
		
		this.switchFace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Passes false, so no 2 s auto-close; the dialog stays until the enableFace result
				// or an error sends pDismissHandler a message.
				showProgressDialog(false);
				// Sends "1" for on and "0" for off; a successful enableFace result is handled in
				// onApplicationLoaded.
				getApp().enableFace(mBean.serialNo, isChecked ? "1" : "0");
			}
			
		});
	}
	
	/**
	 * Shows the camera/gallery/cancel menu at the bottom of the screen and slides its panel in;
	 * the first call builds the window and wires the buttons to this activity's onClick.
	 */
	public void popSelectDialog(){
		
		
		// Built only once; later calls just show the same window again.
		if(popupWindow == null){
		
			popupWindow = new PopupWindow(this);

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.select_pic_dialog, null);
			panel = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
			btnSnap = (Button) mMenuView.findViewById(R.id.btn_snap);
			btnSelect = (Button) mMenuView.findViewById(R.id.btn_select_from_dcim);
			btnCancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

			btnCancel.setOnClickListener(this);
			btnSnap.setOnClickListener(this);
			btnSelect.setOnClickListener(this);

			// 设置SelectPicPopupWindow的View
			popupWindow.setContentView(mMenuView);
			// 设置SelectPicPopupWindow弹出窗体的宽
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// 设置SelectPicPopupWindow弹出窗体的高
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置SelectPicPopupWindow弹出窗体可点击
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			// Outside touches together with a background drawable let a tap outside the window
			// close it.
			popupWindow.setOutsideTouchable(true);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			// 设置SelectPicPopupWindow弹出窗体的背景
			popupWindow.setBackgroundDrawable(dw);
			// Consumes every touch on the menu view; a finger lifted above the panel's top edge
			// starts the animated dismiss, and a finger lifted inside the panel area does nothing
			// here.
			mMenuView.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {

					int panelTop = mMenuView.findViewById(R.id.pop_layout)
							.getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < panelTop) {
							dismissDialog();
						}
					}
					return true;
				}
			});
		
		}
		
		// Anchored to the R.id.layout view at bottom centre, then the panel slides in with
		// push_bottom_in.
		popupWindow.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				0, 0);
		popupWindow.update();
		panel.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in));
	}
	
	/**
	 * Plays the slide-out first, then a worker thread sleeps 200 ms and posts to dismissHandler,
	 * so the window is not removed before the animation can play.
	 */
	private void dismissDialog(){
		
		panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
		
		new Thread(){

			@Override
			public void run() {
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				FaceListAct.this.dismissHandler.sendEmptyMessage(1);
			}
			
		}.start();
		
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads every time the screen comes back to the front, for example after FaceDetailAct
		// closes.
		getFaceList();
	}

	@Override
	protected void processLogic() {
		

	}
	
	/**
	 * Each call builds a new Application and registers this activity as its listener; the reply
	 * arrives as LogicType.faceList.
	 */
	public void getFaceList(){
		Application app = new Application();
		app.addLogicListener(this);
		app.getFaceList();
	}
	
	/**
	 * Acts only when a pull gesture started the refresh; loads from onResume leave the header
	 * alone.
	 */
	private void onRefreshComplete(){
		
		if(mPullRefreshListView.isRefreshing()){
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * Routes results by type: faceList results update the list and the pull header, and every
	 * other type closes the progress dialog.
	 */
	public void onApplicationLoaded(ILogicObj obj, IApplication.LogicType type) {
		
		if (obj.isHasError()) {
			if(type == IApplication.LogicType.faceList){
				// setDatas ignores null, so the faces already shown stay on screen after an error.
				this.setDatas(null);
				this.onRefreshComplete();
			}else{
				this.pDismissHandler.sendEmptyMessage(0);
			}
			
			if(!TextUtils.isEmpty(obj.getErrorMsg()))
				toast(obj.getErrorMsg());
			
			
		} else {

			if (type == IApplication.LogicType.faceList) {
				
				FaceResult result = (FaceResult) obj;

				this.setDatas(result.mJsonStr);
				
				this.onRefreshComplete();
				
			}else if(type == IApplication.LogicType.enableFace){
				
				// Broadcast so other screens can reload the device list with the new face setting.
				Intent intent = new Intent("com.selbenix.doorbell.REFRESH_DEVICE_LIST");
				sendBroadcast(intent);
				this.pDismissHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Same routing as the error branch of onApplicationLoaded; obj may be null here, so the
	 * message is checked before the toast.
	 */
	public void onApplicationError(ErrorInfo obj, IApplication.LogicType type) {
		if(type == IApplication.LogicType.faceList){
			this.setDatas(null);
			this.onRefreshComplete();
		}else{
			this.pDismissHandler.sendEmptyMessage(0);
		}
		
		if(obj != null && !TextUtils.isEmpty(obj.getErrorMsg()))
			toast(obj.getErrorMsg());
	}
	
	private ProgressDialog mDialog;
	/**
	 * Replaces any dialog that is showing; when dismiss is true a thread closes it after 2000 ms.
	 * setCancelable(false) overrides the cancelable flag passed to show, so the back key cannot
	 * close it.
	 */
	private void showProgressDialog(boolean dismiss){
		
		if(mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		
		mDialog = ProgressDialog.show(FaceListAct.this, "", "请稍后……", true, true);
		mDialog.setCancelable(false);
		
		if(dismiss)
			new Thread(){
	
				public void run(){
					
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					pDismissHandler.sendEmptyMessage(0);
					
				};
			}.start();
		
	}
	
	/**
	 * Checks isShowing, so extra messages, such as a timer firing after the result has already
	 * closed the dialog, do nothing.
	 */
	private Handler pDismissHandler = new Handler(){
		
		public void handleMessage(Message msg){
			
			if(mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		}
	};
	
	/**
	 * Reads the activity's faces field each time, so after updateDatas swaps the list,
	 * notifyDataSetChanged is enough to show the new rows.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return faces.size();
		}

		@Override
		public Object getItem(int position) {
			return faces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FaceBean bean = faces.get(position);
			
			View view;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag; a new row is inflated and
			// tagged once.
			if(convertView != null){
			    view = convertView;
				holder = (ViewHolder) view.getTag();
			}else{
				view = View.inflate(getApplicationContext(), R.layout.tab_device_item_act, null);
				
				holder = new ViewHolder();
				holder.tv_name = (TextView) view.findViewById(R.id.device_tv_name);
				holder.tv_status = (TextView) view.findViewById(R.id.device_tv_status);
				holder.bean = null;
				
				view.setTag(holder);
			}
			
			//赋值
			holder.bean = bean;
			// Concatenating with "" always gives a String, so a null name is shown as the text
			// "null".
			holder.tv_name.setText(bean.getImgName() + "");
			holder.tv_status.setText("");
			holder.tv_name.setTextColor(0xff3e3e3e);
			holder.tv_status.setTextColor(0xff3e3e3e);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// to its minimum size first.
			Drawable nav_up = getResources().getDrawable(R.drawable.bg_device_arrow2);  
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());  
			holder.tv_status.setCompoundDrawables(null, null, nav_up, null);
			
			// The click reads the holder from the tag at click time, so a recycled row opens the
			// face it currently shows, not the one it was first built for.
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					ViewHolder holder = (ViewHolder) v.getTag();
					FaceBean bean = holder.bean;
					
					Intent intent = new Intent(FaceListAct.this, FaceDetailAct.class);
					
					intent.putExtra("face", bean);
					
					startActivity(intent);
					
				}});
			
			return view;
		}
	}
			private static class ViewHolder{
				TextView tv_name;
				TextView tv_status;
				FaceBean bean;
			}
	
	
			/**
			 * Null or empty JSON is ignored and the list stays as it is; otherwise the text is
			 * parsed into FaceList and its faces replace the current list.
			 */
			public void setDatas(String jsonStr){
				
				if(!TextUtils.isEmpty(jsonStr)){
						
					Gson g = new Gson();
					
					FaceList beanList = g.fromJson(jsonStr, FaceList.class);
					
					updateDatas(beanList.getFaces());
				}
			}
			
			public void updateDatas(List<FaceBean> faces){
				
				this.faces = faces;
				
				this.mAdapter.notifyDataSetChanged();
				
			}

			
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onClick(View v) {
		// The popup closes for every button, cancel included, before the chosen action starts.
		dismissDialog();
		switch (v.getId()) {
		case R.id.btn_select_from_dcim:
			doPickPhotoFromGallery();
			break;
		case R.id.btn_snap:

			// The camera writes to PHOTO_DIR on external storage, so the capture only starts when
			// that storage is mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				doTakePhoto();
			} else {
				toast("没有SD卡");
			}

			break;
		case R.id.btn_cancel:
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// Cancelled or failed results from the camera, gallery or crop are ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case GO_CROP:
				// The camera returns no data here; the photo is in the file chosen before capture.
				this.startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
				break;
			case GO_SELECT:
				this.startPhotoZoom(data.getData());
				break;
			case AFTER_CROP:

				Bundle rb = data.getExtras();
				// The crop is asked for return-data, so the cropped bitmap comes back inline under
				// "data".
				Bitmap photo = rb != null ? (Bitmap) rb.getParcelable("data") : null;
				if (rb != null && photo != null) {
					
					// A new image goes to FaceDetailAct as "imgData", while existing entries are
					// opened with "face" from the list row.
					Intent intent = new Intent(FaceListAct.this, FaceDetailAct.class);
					Bundle b = new Bundle();
					b.putParcelable("imgData", photo);
					intent.putExtras(b);
					startActivity(intent);
					
				} else {
					toast("没有图片可以上传");
				}

				break;
			default:
				break;
			}
		}
	}
	
	public void startPhotoZoom(Uri uri) {

		if (uri != null) {

			Intent intent = new Intent("com.android.camera.action.CROP");

			// From API 19 on, getPath turns the picked uri into a file path and the crop receives
			// a file uri; older versions pass the uri unchanged.
			if (Build.VERSION.SDK_INT >= 19) {
				String path = getPath(this, uri);
				intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
			} else {
				intent.setDataAndType(uri, "image/*");
			}

			intent.putExtra("crop", "true");
			// Square crop frame with a 150 x 150 pixel output, small enough to return inline.
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);// 输出图片大小
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);

			startActivityForResult(intent, AFTER_CROP);
		}

	}
	
	/**
	 * Builds a name from the current time in yyyy-MM-dd_HH-mm-ss form plus ".jpg", so names have
	 * one-second resolution.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * Makes sure the folder exists, picks a time-stamped file, and asks the camera to write the
	 * full image into it; the result returns as GO_CROP.
	 */
	private void doTakePhoto() {

		PHOTO_DIR.mkdirs();
		mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
		final Intent intent = getTakePickIntent(mCurrentPhotoFile);
		startActivityForResult(intent, GO_CROP);
	}
	
	/**
	 * EXTRA_OUTPUT makes the camera save to f instead of returning a thumbnail.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * 选择图库图片
	 */
	@SuppressLint("InlinedApi")
	protected void doPickPhotoFromGallery() {
		
		// GET_CONTENT with CATEGORY_OPENABLE asks for an image that can be opened as a stream; the
		// pick returns as GO_SELECT.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, GO_SELECT);
	}
	
}
