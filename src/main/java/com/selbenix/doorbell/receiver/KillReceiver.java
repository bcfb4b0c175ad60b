/*
 * Broadcast receiver bound to one activity. When a broadcast arrives it finishes that activity,
 * and unless the "finisheAll" extra is false it then kills the whole process: a background thread
 * waits half a second and then posts a message to a handler.
 */
package com.selbenix.doorbell.receiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 结束当前界面，需要时延迟结束整个进程
 */
@SuppressLint("HandlerLeak")
public final class KillReceiver extends BroadcastReceiver {

	private Activity act;

	public KillReceiver(Activity act) {
		super();
		this.act = act;
	}

	/**
	 * The handler has no explicit looper, so it belongs to the thread that built this receiver,
	 * and the kill runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int myPid = android.os.Process.myPid();
			android.os.Process.killProcess(myPid);
			System.exit(0);

		}
	};

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e("生命周期", "KillReceiver onReceive");
		// A missing extra defaults to true, so a plain broadcast with no extras also ends the
		// process.
		boolean finishAll = intent.getBooleanExtra("finisheAll", true);
		act.finish();
		if (finishAll) {
			System.out.println("---------kill 错误，要销毁service---------");
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// msg.obj carries the context, but handleMessage never reads it.
					Message msg = Message.obtain();
					msg.obj = context;
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}
}
