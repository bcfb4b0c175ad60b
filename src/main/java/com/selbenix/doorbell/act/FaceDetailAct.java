/*
 * Shows and edits one face photo entry: an existing FaceBean from the intent, or a new bitmap with
 * no FaceBean yet. Tapping the image opens a bottom popup; the camera or gallery result goes
 * through the system crop screen and replaces the in-memory bitmap. Save posts the name and PNG
 * bytes over HTTP on a worker thread and reads an XML reply; the worker reports through
 * uploadHandler, which updates the views on the main thread. The photo, face and name fields are
 * the shared state between these steps, and delete goes through the application object, with its
 * result arriving in onApplicationLoaded.
 */
package com.selbenix.doorbell.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selbenix.doorbell.R;
import com.selbenix.doorbell.database.MonitorDB;
import com.selbenix.pocketdisk.interfaces.IApplication.LogicType;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.model.FaceBean;
import com.selbenix.pocketdisk.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressLint("HandlerLeak")
public class FaceDetailAct extends BaseAct {
	private LinearLayout ll_back;
	private ImageView imgPhoto;
	private Button saveBtn, btnSelect, btnSnap, btnCancel, deleteBtn;
	private LinearLayout panel;
	private PopupWindow popupWindow;
	private View mMenuView;
	private TextView imgName;
	public MonitorDB monitorDB;
	private Bitmap photo;
	private ImageView nameBtn;
	private ProgressDialog mDialog;
	/** 裁剪后得到的图片动作 */
	private static final int AFTER_CROP = 101;
	/**
	 * Set just before the camera is launched and read again when its result arrives, so the crop
	 * step knows which file the camera wrote.
	 */
	private File mCurrentPhotoFile;
	/** 拍照得到图片动作 */
	private static final int GO_CROP = 102;
	/** 从手机中获取图片动作 */		
	private static final int GO_SELECT = 103;
	/**
	 * Pending display name, taken from the existing face or from a valid entry in the rename
	 * dialog; it is only sent to the server on the next save.
	 */
	private String name;
	/**
	 * Null means the image has never been saved; after the first successful save it holds the id
	 * the server returned.
	 */
	private FaceBean face;
	/**
	 * Directory the camera writes full-size shots into; doTakePhoto creates it with mkdirs if it
	 * is missing.
	 */
	private File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");//Environment.getExternalStorageDirectory，其实就是sd卡的目录
	
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		monitorDB = MonitorDB.sharedAccountCache(this);
		Intent intent = getIntent();
		// Bitmap for a new entry; for an existing face the image is loaded from its URL in
		// processLogic instead.
		photo = (Bitmap)intent.getExtras().getParcelable("imgData");
		face = (FaceBean)intent.getExtras().get("face");
		setContentView(R.layout.face_detail);
	}

	@Override
	protected void findViewById() {
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		imgPhoto = (ImageView)findViewById(R.id.img_photo);
		nameBtn = (ImageView)findViewById(R.id.name_btn);
		imgName = (TextView)findViewById(R.id.tvt_img_name);
		saveBtn = (Button)findViewById(R.id.btn_save);
		deleteBtn = (Button)findViewById(R.id.btn_delete);
	}

	@Override
	protected void setListener() {
		ll_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showModifyNameDialog();
			} 
		});
		saveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String key = imgName.getText().toString().trim();
				// The trimmed label must not be empty or still show the default unnamed label
				// before an upload is allowed.
				if("".equals(key) || "未命名".equals(key)){
					toast("请输入名称");
				}else{
					uploadFile(imgName.getText().toString());
				}
			}
		});
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteFace();
			}
		});
		imgPhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popSelectDialog();
			}
		});
	}

	/**
	 * Encodes the bitmap as PNG, which is lossless, so the quality argument has no effect; the
	 * result becomes the raw POST body in uploadFile.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] image = baos.toByteArray();
		baos.close();
		return image;
	}
	
	/**
	 * Replaces any dialog still showing and blocks back-cancel. With dismiss true it closes itself
	 * after 2 seconds through dismissHandler; uploadFile passes false and leaves the closing to
	 * uploadHandler.
	 */
	private void showProgressDialog(boolean dismiss){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = ProgressDialog.show(this, "", "请稍后……", true, true);
		mDialog.setCancelable(false);
		if(dismiss){
			new Thread(){
				public void run(){
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dismissHandler.sendEmptyMessage(0);
				};
			}.start();
		}
	}
	
	/**
	 * Created as a field of the activity, so its messages run on the main thread, where the dialog
	 * may be touched.
	 */
	private Handler dismissHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
		}
	};
	
	public Element buildXML(String xmlStr) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE及外部实体，解析器不支持时至少不展开实体引用
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Fallback for parsers that reject the feature name: entity references are then left
			// as nodes instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
		}
		DocumentBuilder dom = factory.newDocumentBuilder();
		Document doc = dom.parse(new InputSource(new StringReader(xmlStr)));
		return doc.getDocumentElement();
	}
	
	/**
	 * Posts the bitmap with userId, loginName, the URL-encoded name and the face id in the query
	 * string. An empty id marks a new entry. A status attribute of ok on the root leads to the
	 * text of result_info/result, sent as what 2; any other status leads to the text of
	 * result_info/error, sent as what 1. A non-200 reply or any exception also ends in what 1 with
	 * a generic failure text.
	 */
	private void uploadFile(final String faceName) {
		showProgressDialog(false);
		new Thread() {
			public void run() {
				try {
					MonitorDB.Account account = monitorDB.account_select();
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
					
					HttpPost post = new HttpPost("http://" + AppConfig.SERVER_IP
							+ "/PocketMonitorAuth/rest/ass/faceSnapShot?"
							+("userId=" +  account.userId) + "&loginName="
							+ account.userName + "&remark="
							+ Uri.encode(faceName)+"&id="+(face != null ? face.getId():""));
					post.addHeader("Content-Type", "text/html;charset=UTF-8");
					
					// After a new face is first saved, photo is set to null, so later saves send
					// only the query parameters and no image body.
					if (photo != null) {
						ByteArrayEntity entity = new ByteArrayEntity(Bitmap2Bytes(photo));
						post.setEntity(entity);
					}
					HttpResponse response = httpclient.execute(post);

					if (response.getStatusLine().getStatusCode() == 200) {// 如果状态码为200
						String xmlStr = EntityUtils.toString(response
													.getEntity());
						System.out.println(xmlStr);
						Element root = buildXML(xmlStr);
						String status = root.getAttribute("status");
						Node resultInfo = getNodeByTagName(root, "result_info");
						if (!status.equalsIgnoreCase("ok")) {
							Node error = getNodeByTagName(resultInfo, "error");
							String msg = error.getChildNodes().item(0).getNodeValue();
							sendMsg(msg, 1);
						} else {
							Node result = getNodeByTagName(resultInfo, "result");
							String id = result.getChildNodes().item(0).getNodeValue();
							sendMsg(id, 2);
						}
					} else {// 否则
						sendMsg("保存失败", 1);
					}
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
					sendMsg("保存失败", 1);
				}
			};
		}.start();
	}
	
	/**
	 * Searches only direct children, compares tag names case-insensitively, returns the first
	 * match and returns null when none matches.
	 */
	public Node getNodeByTagName(Node item, String tagName){
		NodeList childs = item.getChildNodes();
		for(int i = 0; i < childs.getLength();i++){
			Node child = childs.item(i);
			if(child.getNodeName().equalsIgnoreCase(tagName)){
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Code 1 carries a message to show; code 2 carries the id string from the server. The message
	 * is handed to uploadHandler so the worker thread never touches views.
	 */
	private void sendMsg(String content, Integer what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = content;
		uploadHandler.sendMessage(msg);
	}
	
	private Handler uploadHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				toast(msg.obj.toString()); 
				break;
			case 2:
				// Shows the pending name; for the first save the returned id is parsed into a new
				// FaceBean so that later saves send it as id and the delete button becomes
				// available.
				imgName.setText(name);
				if(face == null){
					face = new FaceBean();
					face.setId(Integer.parseInt((String)msg.obj));
					photo = null;
					deleteBtn.setVisibility(View.VISIBLE);
				}
				toast("保存成功");
				break;
			default:
				break;
			}
			// Closes the progress dialog opened by uploadFile in both the success and the error
			// cases.
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
		};
	};
	
	/**
	 * Asks for confirmation, then calls the application-level delete with the current id; success
	 * is handled in onApplicationLoaded, which closes the screen. The delete button is hidden
	 * while face is null.
	 */
	public void deleteFace(){
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除该照片吗？")
		.setCancelable(true)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getApp().deleteFace(face.getId());
					}
				}).setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	@Override
	protected void processLogic() {
		// An existing face shows its remote image and stored name; a new entry shows the passed
		// bitmap and hides delete, because there is nothing on the server to delete yet.
		if(face != null){
			MyApp.mImageLoader.displayImage(face.getImgUrl(), imgPhoto, MyApp.options);
			imgName.setText(face.getImgName());
			name = face.getImgName();
		}else{
			imgPhoto.setImageBitmap(photo);
			deleteBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling the camera, gallery or crop
		// keeps the current image.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case AFTER_CROP:
				//剪裁的图片data中有
				photo = data.getExtras().getParcelable("data");
				imgPhoto.setImageBitmap(photo);
				break;
			// The camera writes to mCurrentPhotoFile instead of returning data, so the crop step
			// is fed that file's URI.
			case GO_CROP:
				startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
				break;
			case GO_SELECT:
				startPhotoZoom(data.getData());
				break;
			}
		}
	}
	
	/**
	 * Opens the system crop screen with a 1:1 ratio and a 150 by 150 output. Because return-data
	 * is true, the cropped bitmap comes back in the data extra read under AFTER_CROP. A null URI
	 * does nothing.
	 */
	public void startPhotoZoom(Uri uri){
		if(uri != null){
			Intent intent = new Intent("com.android.camera.action.CROP");
			String path = null;
			// From API 19 the incoming URI is resolved to a file path with getPath and rebuilt as
			// a file URI before being passed to the crop screen.
			if(android.os.Build.VERSION.SDK_INT >= 19){
				path = getPath(this, uri);
				uri = Uri.fromFile(new File(path));
			}
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, AFTER_CROP);
		}
	}

	/**
	 * 拍照获取图片
	 */
	private void doTakePhoto(){
		PHOTO_DIR.mkdirs();// 创建照片的存储目录
		mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
		final Intent intent = getTakePickIntent(mCurrentPhotoFile);
		startActivityForResult(intent, GO_CROP);
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * 从相册获取图片
	 */
	protected void doPickPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);// 选择图片
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, GO_SELECT);
	}
	
	/**
	 * 当前时间 命名图片
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Names the file year-month-day_hour-minute-second.jpg, so two shots within the same
		// second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return dateFormat.format(date) + ".jpg";
	}
	
	@SuppressLint("InflateParams")
	protected void showModifyNameDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.edittext_dialog, null);
		final EditText et_name = (EditText)view.findViewById(R.id.edittext_name);
		et_name.setText(imgName.getText().toString());
		et_name.selectAll();
		AlertDialog.Builder builder = new Builder(this);
		AlertDialog alert = builder
			.setTitle("修改名称")
			.setView(view)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EditText edittext_name = (EditText)view.findViewById(R.id.edittext_name);
							String key = edittext_name.getText().toString().trim();
							// Names must be 1 to 5 characters after trimming; a valid one only
							// updates the label, and saving still needs the save button.
							if("".equals(key)){
								toast("请输入名称");
							}else if(key.length() > 5){
								toast("请输入5个字以内的名称");
							}else{
								name = key;
								modifyName();
							}
						}
					}).setNegativeButton("取消", null).create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	private void modifyName(){
		imgName.setText(name);
	}
	
	@Override
	public void onApplicationLoaded(ILogicObj results, LogicType type) {
		if (results.isHasError()) {
			String msg = results.getErrorMsg();
			toast(msg);
		} else if (type == LogicType.deleteFace) {
			toast("删除成功");
			finish();
		}
	}
	
	@Override
	public void onApplicationError(ErrorInfo errorInfo, LogicType type) {
		super.onApplicationError(errorInfo, type);
		if (errorInfo != null && !TextUtils.isEmpty(errorInfo.getErrorMsg())) {
			toast(errorInfo.getErrorMsg());
		}
	}
	
	/*
	 * 选择图片
	 */
	public void popSelectDialog() {
		// The popup and its buttons are built only on the first call and are reused after that, so
		// the listeners are attached once.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater
					.inflate(R.layout.select_pic_dialog, null);
			panel = (LinearLayout) mMenuView
					.findViewById(R.id.pop_layout);
			btnSnap = (Button) mMenuView.findViewById(R.id.btn_snap);
			btnSelect = (Button) mMenuView
					.findViewById(R.id.btn_select_from_dcim);
			btnCancel =(Button) mMenuView.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(dialogClick);
			btnSnap.setOnClickListener(dialogClick);
			btnSelect.setOnClickListener(dialogClick);
			popupWindow.setContentView(mMenuView);
			popupWindow.setWidth(LayoutParams.FILL_PARENT);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			popupWindow.setBackgroundDrawable(dw);
			// Returning true consumes every touch; a finger lifted above the top of the panel, in
			// the dimmed area, closes the popup.
			mMenuView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int panelTop = mMenuView.findViewById(R.id.pop_layout).getTop();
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
		// Anchored to the bottom of the root layout, with the slide-in animation started after the
		// window is shown.
		popupWindow.showAtLocation((View) findViewById(R.id.layout),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.update();
		panel.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in));

	}
	
	/**
	 * The slide-out animation starts first; the popup is closed 200 ms later through
	 * popDismissHandler, so the window stays up while the animation plays and is closed on the
	 * main thread.
	 */
	private void dismissDialog() {
		// 添加动画
		panel.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out));
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				popDismissHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	/** 关闭选择图片弹窗 **/
	Handler popDismissHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			popupWindow.dismiss();
		}
	};
	
	View.OnClickListener dialogClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup closes for every button; cancel has no case of its own, so closing is all
			// it does.
			dismissDialog();
			switch (v.getId()) {
			case R.id.btn_select_from_dcim:
                // 选择本机图片
				doPickPhotoFromGallery();
				break;
			case R.id.btn_snap:
                // 拍照
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					toast("没有SD卡");
				}else{
					doTakePhoto();// 用户点击了从照相机获取
				}
				break;
			}
		}
	};
}
