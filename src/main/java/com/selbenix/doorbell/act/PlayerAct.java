/*
 * Plays a queue of recorded clips for one ring device back to back in a VideoView. The RingBean
 * and the records list arrive as intent extras. Each startPlay takes the first record, builds its
 * URL from the device's NVR address plus an encrypted time-and-serial query, removes the record
 * and hands the URL to the VideoView. onPrepared starts playback, onCompletion moves to the next
 * clip, and an error dialog lets the user skip or quit; when the queue is empty, an
 * end-of-playback message finishes the activity.
 */
package com.selbenix.doorbell.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.model.Record;
import com.vns.util.Encrypt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PlayerAct extends BaseAct {
	private VideoView videoview;
	public  boolean isPlaying = false;
	private RingBean mBean;
	/**
	 * Queue of clips still to play; startPlay consumes it from the front.
	 */
	private ArrayList<Record> records;
	/**
	 * Timestamp pattern for the query code, down to the second, with no separators.
	 */
	private SimpleDateFormat playerSdf=new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
	@Override
	protected BaseAct getAct() {
		return this;
	}

	@Override
	protected void loadViewLayout(Bundle savedInstanceState) {
		mBean=(RingBean)getIntent().getSerializableExtra("ring");
		records=(ArrayList<Record>)getIntent().getSerializableExtra("records");
		setContentView(R.layout.video_main);
	}

	@Override
	protected void findViewById() {
		videoview = (VideoView) findViewById(R.id.VideoView);
		
	}

	@Override
	protected void setListener() {
		 MediaController mediacontroller = new MediaController(this);
         mediacontroller.setAnchorView(videoview);
         videoview.setMediaController(mediacontroller);

         videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                 
                 @Override
                 public void onPrepared(MediaPlayer mp) {
                	 // Playback begins only after the media has been prepared.
                	 videoview.start();
                 }
         });
         
         videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	 
             @Override
             public void onCompletion(MediaPlayer mp) {
                 // Chains to the next record, so the queue drains clip by clip.
                 startPlay();
             }
         });

         videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
             
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AlertDialog.Builder builder = new AlertDialog.Builder(subAct);
				builder.setTitle("无法播放此视频");
				// Not cancellable, so the user must choose between skipping and stopping.
				builder.setMessage("无法播放此视频").setCancelable(false).setPositiveButton("播放下一个", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startPlay();
					}
				}).setNegativeButton("停止播放", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion and advance the queue a second time.
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void processLogic() {
		startPlay();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	public void startPlay(){
		try {
			// An empty queue, including after the last clip, ends with the play-over dialog.
			if(records.size()<=0){
				showErrorAndFinish(R.string.playback_playover_title, R.string.playback_playover_msg, R.string.playback_back);
			}else{
				String playUrl=getPlayUrl(records.get(0).getPlayUrl());
				System.out.println("URL:"+playUrl);
				// The URL is built before the record is removed; if building throws, the catch
				// leaves the record in place and nothing new plays.
				Uri video = Uri.parse(playUrl+"?"+getMD5Code());
				records.remove(0);
				videoview.setVideoURI(video);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getPlayUrl(String url){
		return String.format(url,mBean.nvrAddress.replace("http://", "").replace("/nvr/api",""));
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	private String getMD5Code(){
		String returnVal = "";
		try {
			// The code is the current time, a pipe and the device serial, encrypted; on any
			// failure an empty string comes back and the URL ends in a bare question mark.
			String str=playerSdf.format(new Date());
			String code=str+"|"+Build.SERIAL;
			System.out.println("加密前code="+code);
			returnVal=Encrypt.EncryptString(code, "ENCRYPT_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnVal;
	}
}
