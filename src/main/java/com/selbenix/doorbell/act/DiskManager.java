/*
 * Builds fixed storage paths under a Doorbell folder on external storage and creates the missing
 * directories. initPath must run before the snapshot, video, cache or crash paths are read, since
 * those fields stay empty strings until it runs.
 */
package com.selbenix.doorbell.act;

import android.os.Environment;

import java.io.File;

public class DiskManager {
	
	/** sdcard目录 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Doorbell";
	/** 保存截屏文件的目录 */
	public static String SNAPSHOT_PATH = "";
	
	/** 保存录像文件的目录 */
	public static String VIDEO_PATH = "";
	
	/** 缓存目录 */
	public static String CACHE_PATH = "";
	/** 崩溃目录 */
	public static String CRASH_PATH = "";
		
	/** apk目录 */
	public static final String APK_PATH = SDCARD_PATH + "/download";
		
	public static void initPath(){
		
		// CRASH_PATH keeps a trailing slash, so other code can append a file name to it directly.
		SNAPSHOT_PATH = SDCARD_PATH+"/snapshot";
		VIDEO_PATH = SDCARD_PATH + "/video";
		CACHE_PATH = SDCARD_PATH + "/cache";
		CRASH_PATH = SDCARD_PATH + "/crash/";
		
		
		File sdFile		= new File(SDCARD_PATH);
		File snapFile	= new File(SNAPSHOT_PATH);
		File videoFile = new File(VIDEO_PATH);
		File cacheFile = new File(CACHE_PATH);
		File apkFile = new File(APK_PATH);
		File crashFile = new File(CRASH_PATH);
		
		// The root is created first because mkdir makes only the last path level, so every
		// subdirectory below needs it to exist already.
		if (!sdFile.exists()) {
			sdFile.mkdir();
		}
		if (!snapFile.exists()) {
			snapFile.mkdir();
		}
		if (!videoFile.exists()) {
			videoFile.mkdir();
		}
		if (!cacheFile.exists()) {
			cacheFile.mkdir();
		}
		if (!apkFile.exists()) {
			apkFile.mkdir();
		}
		if (!crashFile.exists()) {
			crashFile.mkdir();
		}
	}
}
