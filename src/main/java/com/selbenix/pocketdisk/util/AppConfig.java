package com.selbenix.pocketdisk.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * SDK settings. The URL templates take the server (SERVER_IP) for %s; the app fills them in once
 * loadAssets has read assets/config.properties.
 */
public class AppConfig {
	public static String SERVER_IP = "";
	public static String URL_LOGIN = "http://%s/PocketMonitorAuth/rest/login";
	public static String URL_REGISTER = "http://%s/PocketMonitorAuth/rest/register";
	public static String URL_APP = "http://%s/PocketMonitorAuth/rest/app";
	public static String URL_VERSION = "http://%s/version/rest/upgrate";
	public static String REPORT_URL = "http://%s/PocketMonitorAuth/rest/report";

	public static String apikey = "";
	public static String appid = "";
	public static String version = "1.1";
	public static String format = "xml";
	public static boolean zipEnable = false;
	public static String CLIENT_VERSION = "";

	public static int TIMEOUT_CONN = 10000;
	public static int TIMEOUT_SO = 20000;

	public static final int ERROR_CODE_CONNECT_FAILED = -101;
	public static final String ERROR_CODE_CONNECT_FAILED_MSG = "网络连接失败";
	public static final int ERROR_CODE_OPERATE_FAILED = -102;
	public static final String ERROR_CODE_OPERATE_FAILED_MSG = "操作失败";

	/**
	 * Reads SERVER_IP, appid and apikey from assets/config.properties; a missing key keeps its value.
	 */
	public static void loadAssets(Context context) {
		try {
			InputStream in = context.getAssets().open("config.properties");
			Properties props = new Properties();
			props.load(in);
			in.close();
			SERVER_IP = props.getProperty("SERVER_IP", SERVER_IP);
			appid = props.getProperty("appid", appid);
			apikey = props.getProperty("apikey", apikey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
