/*
 * Plays one video from the URI in the videoPath extra in a VideoView with standard media controls
 * and can let the user download it. loadViewLayout reads the videoPath and down extras that
 * setListener and processLogic rely on, so it has to run before them. The download button stays
 * visible only when down is "1" and queues videoPath with DownloadManager as a timestamped .mp4,
 * while a receiver registered from onResume to onPause toasts on completed downloads.
 */
package com.selbenix.doorbell.act;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.selbenix.doorbell.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayNativeVideoAct extends BaseAct implements View.OnClickListener{

	private VideoView videoView;
	private Button btn_down;
	private String videoPath;
	/**
	 * Download flag from the caller; only the string "1" keeps the button visible, and a missing
	 * extra hides it.
	 */
	private String down;
	private DownloadManager mDownloadManager;
	private SimpleDateFormat fileNameFormat=new SimpleDateFormat("yyyyMMdd_HHmmss");
	
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		setContentView(R.layout.play_native_video);
		videoPath=getIntent().getStringExtra("videoPath");
		down=getIntent().getStringExtra("down");
	}

	@Override
	protected void findViewById() {
		videoView=(VideoView)findViewById(R.id.videoView);
		btn_down=(Button)findViewById(R.id.btn_down);
	}

	@Override
	protected void setListener() {
		btn_down.setOnClickListener(this);
		if(!"1".equals(down)){
			btn_down.setVisibility(View.GONE);
		}
	}

	@Override
	protected void processLogic() {
		play(videoPath);
	}
	/**
	 * Attaches a fresh MediaController, then sets the URI and calls start; VideoView prepares the
	 * stream asynchronously and plays once it is ready.
	 */
	private void play(String videoPath) {
		videoView.setMediaController(new MediaController(this));
		Uri videoUri = Uri.parse(videoPath);
		videoView.setVideoURI(videoUri);
		videoView.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);//下载完成
		// onPause unregisters this receiver, so every resume registers it again.
		registerReceiver(mReceiver, intentFilter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_down://下载
			// Named from the current time plus .mp4; the file name in the URL is not kept.
			String filename=fileNameFormat.format(new Date())+".mp4";
			// Without a path a toast explains why, and nothing is queued.
			if(TextUtils.isEmpty(videoPath)){
				toast("无可用录像下载");
				return;
			}
			Uri downloadUri=Uri.parse(videoPath);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);// 允许的网络
			request.setAllowedOverRoaming(false);// 不允许漫游状态下载
			request.setDescription("下载 "+filename);
			// Creates the public Downloads folder if it is missing before the request is queued.
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
			request.setDestinationInExternalPublicDir("/download/", filename);
			// The MIME type comes from the URL's extension and is null when MimeTypeMap knows
			// none.
			String extension = MimeTypeMap.getFileExtensionFromUrl(videoPath);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			request.setMimeType(mimeType);
			request.allowScanningByMediaScanner();// 允许多媒体扫描
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);// 通知栏可见,下载完成后仍显示
			request.setTitle(filename);
			request.setVisibleInDownloadsUi(true);
			mDownloadManager.enqueue(request);
			toast("已加入下载队列");
			break;

		default:
			break;
		}
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Toasts only while registered, between onResume and onPause.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Toast.makeText(PlayNativeVideoAct.this, "下载完成", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
