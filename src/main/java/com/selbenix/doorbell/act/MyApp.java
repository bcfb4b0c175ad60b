/*
 * Prepares process-wide state before any screen starts: asset config, server URLs, storage paths,
 * the shared image loader and a crash handler. onCreate runs these steps in a fixed order, and
 * initImageLoader reads DiskManager.CACHE_PATH, so it comes after DiskManager.initPath. sipName is
 * set only when initSipName is called, and MonitorAct reads it from there. While crash catching is
 * on, an uncaught exception is written to a timestamped text file and the process is killed.
 */
package com.selbenix.doorbell.act;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selbenix.doorbell.R;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MyApp extends Application {
	public String packageName;//包名
	public String sipName;//sip账号
	protected boolean isNeedCatchException = true;
	private MyUncaughtExceptionHandler uncaughtExceptionHandler;
	/**
	 * Crash files get this pattern plus .txt, so two crashes within the same second write to the
	 * same name.
	 */
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	/**
	 * Static, so any class can load images with the shared loader and options once onCreate has
	 * run.
	 */
	public static ImageLoader mImageLoader;
	public static DisplayImageOptions options;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//初始化资产包至APP配置信息中
		AppConfig.loadAssets(MyApp.this);
		//初始化APP配置信息
		initAppConfig();
		//初始化数据存储目录
		DiskManager.initPath();
		//初始化ImageLoader
		initImageLoader(getApplicationContext());
		//初始化
		packageName = getPackageName();
		// The flag starts as true, so the crash handler is installed on every start unless a
		// subclass changes it.
		if (isNeedCatchException) {
			catchException();
		}
	}

	/**
	 * sipName is AppUser.name, "_" and a number from 0 to 99999, for example "a_4821".
	 * nextInt(100000) is never negative.
	 */
	public void initSipName() {
		// 初始化sip账号
		sipName = AppUser.name + "_"
				+ Math.abs(new Random().nextInt(100000));
	}

	//初始化APP配置信息
	private void initAppConfig() {
		AppConfig.version = "1.1";
		AppConfig.format = "xml";//json
		AppConfig.zipEnable = false;//数据是否启用ZIP压缩
		//补全所有URL中缺少的ip地址
		AppConfig.URL_LOGIN = String.format(AppConfig.URL_LOGIN, AppConfig.SERVER_IP);
		AppConfig.URL_REGISTER = String.format(AppConfig.URL_REGISTER, AppConfig.SERVER_IP);
		AppConfig.URL_APP = String.format(AppConfig.URL_APP, AppConfig.SERVER_IP);
		AppConfig.URL_VERSION = String.format(AppConfig.URL_VERSION, AppConfig.SERVER_IP);
		AppConfig.REPORT_URL = String.format(AppConfig.REPORT_URL, AppConfig.SERVER_IP);
	}

	/**
	 * 处理未捕捉的异常，将异常信息保存到文件当中
	 */
	private void catchException() {
		// 获取UncaughtException处理器
		uncaughtExceptionHandler = new MyUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}

	/**
	 * 该功能需要设置权限 <BR>
	 * android.permission.WRITE_EXTERNAL_STORAGE
	 */
	private String saveCatchInfo2File(Throwable ex) {
		// Collects the trace of ex, then the trace of each nested cause, into one string.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		try {
			String time = formatter.format(new Date());
			String fileName = time + ".txt";
			// Results: the file name after a write, the same name with nothing written when
			// storage is not mounted, an empty string when the folder cannot be made, and null
			// when writing throws.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(DiskManager.CRASH_PATH);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						fileName = "";
						return "";
					}
				}
				// CRASH_PATH and the name are joined with no separator, so CRASH_PATH must end
				// with one for the file to land inside that folder.
				FileOutputStream fos = new FileOutputStream(
						DiskManager.CRASH_PATH + fileName);
				try {
					fos.write(result.getBytes());
				} finally {
					fos.close();
				}
			}
			return fileName;
		} catch (Exception e) {
			System.out.println("an error occured while writing file..."
					+ e.getMessage());
		}
		return null;
	}

	public void finishProgram() {
		int myPid = android.os.Process.myPid();
		// Kills this app's own process, which ends every thread at once without further activity
		// callbacks.
		android.os.Process.killProcess(myPid);
	}

	public void initImageLoader(Context context) {

		// Loader settings: thread priority NORM_PRIORITY - 2, which is 3; one cached size per
		// image in memory; MD5 file names in CACHE_PATH; and newest-first (LIFO) task order, so
		// the most recently requested images load first.
		File cacheDir = new File(DiskManager.CACHE_PATH);

		// 基本配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				// denyCacheImageMultipleSizesInMemory()拒绝缓存多个图片
				// 设置缓存文件名字
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				// 缓存容量大小50MB
				.diskCacheSize(50 * 1024 * 1024)
				.diskCache(
						new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache(
								cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// getInstance returns the library's singleton, which has to be initialised with this
		// config before any image is displayed.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);

		// 初始化options属性
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading) // 加载图片时显示的图片
				.showImageForEmptyUri(R.drawable.loading) // url为空时显示的图片
				.showImageOnFail(R.drawable.loading) // 加载图片失败显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中，默认是false
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SDCARD中
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 图片得缩放类型
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的编码模式，模式越高显示效果越好，比较耗内存
				.resetViewBeforeLoading(true)// 设置在图片加载之前是否重置当前的View
				.build();
	}

	private class MyUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {

		/**
		 * Replaces the default handler for all threads. It logs and saves the trace, then ends the
		 * process.
		 */
		public void uncaughtException(Thread thread, final Throwable ex) {
			ex.printStackTrace();
			// The returned name is ignored; the process is killed whether or not the save worked,
			// because saveCatchInfo2File catches its own write errors.
			saveCatchInfo2File(ex);
			finishProgram();
		}
	}
}
