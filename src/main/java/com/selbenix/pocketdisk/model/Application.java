/*
 * Builds and sends the client's HTTP requests and turns their responses into listener callbacks.
 * Each request method records its kind in curLogicType, cancels any running connection and opens a
 * fresh HttpConnection bound to the shared handler. It then posts its pairs, which most methods
 * first pass through getSystemParams to add account, app and timestamp fields and a sign hash. The
 * handler gets the connection's start, error and success messages. On success it asks LogicFactory
 * for a result object of the recorded kind, fills it from the response text and hands it to every
 * registered listener. Only one connection and one curLogicType exist at a time, so a new request
 * replaces the previous one, and a response is read as whatever kind was recorded last.
 */
package com.selbenix.pocketdisk.model;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selbenix.pocketdisk.interfaces.IApplication;
import com.selbenix.pocketdisk.interfaces.IApplicationListener;
import com.selbenix.pocketdisk.interfaces.ILogicObj;
import com.selbenix.pocketdisk.network.HttpConnection;
import com.selbenix.pocketdisk.util.AppConfig;
import com.selbenix.pocketdisk.util.AppUser;
import com.selbenix.pocketdisk.util.AppUtils;
import com.selbenix.pocketdisk.util.Hash;
import com.vns.util.Encrypt;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Application implements IApplication {
	/**
	 * Registered callbacks, notified in the order they were added; a listener added twice is
	 * called twice, and remove drops only its first occurrence.
	 */
	private List<IApplicationListener> listener = new ArrayList<IApplicationListener>();
	/**
	 * Kind of the latest request; the handler reads it when a response arrives, so it picks the
	 * parser for whichever request was started last.
	 */
	private LogicType curLogicType;
	/**
	 * Value attached to each parsed result when the response is delivered, so a setUserData call
	 * made after a request but before its response is what the listener receives.
	 */
	private Object userData;
	/**
	 * Shared formatter for the timestamp field, using the device's default locale and time zone
	 * with zero-padded 24-hour fields.
	 */
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * The single connection in flight; every request method cancels it before replacing it.
	 */
	private HttpConnection curConnection;
	/**
	 * Read from AppConfig when the class initialises; Appid and APIVer are read from these fields
	 * each time system parameters are added, so reassigning them affects later requests.
	 */
	public static String ApiKey = AppConfig.apikey;
	public static String Appid = AppConfig.appid;
	public static String APIVer = AppConfig.version;

	@Override
	public void addLogicListener(IApplicationListener logicListener) {
		// Notification iterates this ArrayList directly, so adding or removing a listener from
		// inside a callback can raise ConcurrentModificationException.
		listener.add(logicListener);
	}

	@Override
	public void removeLogicListener(IApplicationListener logicListener) {
		listener.remove(logicListener);
	}

	@Override
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * Hands a successfully parsed result, tagged with the current request kind, to each listener
	 * in order.
	 */
	public void triggerListeners(ILogicObj obj) {
		for (IApplicationListener item : listener) {
			item.onApplicationLoaded(obj, curLogicType);
		}
	}

	/**
	 * Same fan-out for failures; the ErrorInfo comes either from HttpConnection or from the
	 * handler's own fallback with code -100.
	 */
	public void triggerErrorListeners(ErrorInfo obj) {
		for (IApplicationListener item : listener) {
			item.onApplicationError(obj, curLogicType);
		}
	}

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this object; that thread must have a Looper, and all listener callbacks run on
	 * it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Start notifications carry nothing listeners use, so they are ignored.
			case HttpConnection.DID_START:
				break;
			case HttpConnection.DID_ERROR:// 逻辑错误
				// msg.obj is cast without a check, so HttpConnection must attach an ErrorInfo to
				// DID_ERROR.
				ErrorInfo err = (ErrorInfo) msg.obj;
				triggerErrorListeners(err);
				break;
			case HttpConnection.DID_SUCCEED:
				// The success payload must be a String; three cases follow: content to parse, the
				// literal ok, and null or empty.
				String xml = (String) msg.obj;
				if (xml != null && !xml.equals("") && !xml.equals("ok")) {
					Log.d("xml", "response length: " + xml.length());
					// LogicFactory chooses the result type from curLogicType; the raw text goes to
					// parseFromXml even for requests that sent formatToJson=true, so reading that
					// text is up to the result class.
					ILogicObj logic = LogicFactory.getLogicObj(curLogicType);
					logic.parseFromXml(xml);
					logic.setUserData(userData);
					triggerListeners(logic);
				} else if (xml != null && xml.equals("ok")) {
					// 返回 ok 表示请求成功
					ILogicObj logic = LogicFactory.getLogicObj(curLogicType);
					// A bare ok body has nothing to parse, so the result stays empty, is marked
					// error-free and carries the string ok instead of the caller's userData.
					logic.setHasError(false);
					logic.setUserData("ok");
					triggerListeners(logic);
				} else {
					// A null or empty body is reported as error -100 with message error, the same
					// values the default branch uses.
					ErrorInfo error = new ErrorInfo();
					error.setErrorCode(-100);
					error.setErrorMsg("error");
					triggerErrorListeners(error);
				}
				break;
			default:
				// Any unrecognised message code is treated as a failure.
				ErrorInfo error = new ErrorInfo();
				error.setErrorCode(-100);
				error.setErrorMsg("error");
				triggerErrorListeners(error);
			}
		}
	};

	/*--------------------------------------------------
	 * 取得请求参数的签名
	 *--------------------------------------------------*/
	private static String getSign(Map<String, String> requestParamMap,
			String secret) {
		Map<String, String> sortedParams = null;
		Set<Map.Entry<String, String>> paramSet = null;
		String tempkey = null;
		String tempValue = null;
		try {
			// The TreeMap orders keys by String.compareTo (case-sensitive), so the signature does
			// not depend on HashMap order. Example: {v=1.0, appid=7, method=a b} becomes
			// appid=7&method=a%20b&v=1.0, the secret is appended and that whole string is hashed.
			sortedParams = new TreeMap<String, String>(requestParamMap);
			paramSet = sortedParams.entrySet();
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : paramSet) {
				// 参数不能为空
				if (AppUtils.areNotEmpty(param.getKey(), param.getValue())) {
					// Pairs that AppUtils.areNotEmpty rejects are skipped, so they are not covered
					// by the signature even though buildParamStr may still send empty-string
					// values.
					tempkey = param.getKey();
					tempValue = param.getValue();
					// Values are form-encoded and then each + becomes %20, the same encoding
					// buildParamStr uses, so a space is both signed and sent as %20; a literal +
					// is already %2B by this point and is unaffected.
					tempValue = URLEncoder.encode(tempValue.toString(), "UTF-8")
							.replaceAll("[+]", "%20");
					query.append(tempkey).append("=").append(tempValue)
							.append("&");
				}
			}
			// Removes the trailing &; if no pair passed the filter the builder is empty, this call
			// throws, and the catch makes the method return null.
			query.deleteCharAt(query.length() - 1);
			query.append(secret);
			// The secret follows the last value with no separator, and the hash string becomes the
			// sign value.
			return Hash.getHashString(query.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String buildParamStr(List<NameValuePair> params, String url) {
		// Builds a query suffix for url. Example: url without ? and pairs [method=x y, sign=S]
		// give ?method=x%20y&sign=S; if url already contains ? the first pair starts with &
		// instead.
		String res = "";
		for (int i = 0; i < params.size(); i++) {
			NameValuePair param = params.get(i);
			try {
				String value = param.getValue();
				// The sign value is appended exactly as Hash returned it, without encoding.
				if (!param.getName().equals("sign")) {
					if (value == null) {
						// A null value is only logged here; the toString call below then throws,
						// the catch swallows it and that pair is left out of the result.
						Log.e("api", param.getName() + ":" + param.getValue());
					}
					value = URLEncoder.encode(value.toString(), "UTF-8")
							.replaceAll("[+]", "%20");
				}
				// Only index 0 chooses between ? and &, so when the first pair is dropped by the
				// catch the result begins with &.
				if (i == 0) {
					if (!TextUtils.isEmpty(url) && url.contains("?")) {
						res += "&" + param.getName() + "=" + value;
					} else {
						res += "?" + param.getName() + "=" + value;
					}
				} else {
					res += "&" + param.getName() + "=" + value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/*--------------------------------------------------
	 * 加入系统参数并附加签名
	 *--------------------------------------------------*/
	@Override
	public List<NameValuePair> getSystemParams(List<NameValuePair> params) {
		// A HashMap means a later pair with the same name replaces an earlier one, and the system
		// fields below overwrite any caller pair with the same name.
		Map<String, String> paramMap = new HashMap<String, String>();
		NameValuePair p = null;
		// 业务参数
		for (int i = 0; i < params.size(); i++) {
			p = params.get(i);
			paramMap.put(p.getName(), p.getValue());
		}
		// usercode and authcode are added only when AppUser holds them, so requests made before
		// login are signed and sent without them.
		if (AppUser.name != null) {
			paramMap.put("usercode", AppUser.name); // 用户名（用户登录信息）
		}
		if (AppUser.authCode != null) {
			paramMap.put("authcode", AppUser.authCode); // 认证码（用户登录后或编辑时验证身份用，通过登录取得。和username匹配）
		}
		paramMap.put("appid", Appid); // Appid
		// The timestamp is taken at call time from the shared formatter, in the device's default
		// time zone.
		paramMap.put("timestamp", dateformat.format(new Date())); // 时间戳
		paramMap.put("v", APIVer); // 版本号
		paramMap.put("format", "xml"); // 数据格式
		paramMap.put("zipenable", "false");
		// 清除param
		params.clear();
		Iterator<Map.Entry<String, String>> ite = null;
		// The caller's list is cleared and refilled in place, so callers that ignore the return
		// value still send the merged set; the pair order follows HashMap iteration, which does
		// not affect the sign because getSign sorts.
		ite = paramMap.entrySet().iterator();
		// 重新组织
		while (ite.hasNext()) {
			Map.Entry<String, String> entry = ite.next();
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// sign is added last, computed over every merged pair with AppConfig.apikey as the secret.
		params.add(new BasicNameValuePair("sign", getSign(paramMap, AppConfig.apikey)));
		return params;
	}

	/**
	 * Variant of getSystemParams that sets zipenable to true and uses its own formatter.
	 */
	public List<NameValuePair> getSystemParamsZip(List<NameValuePair> params) {
		Map<String, String> paramMap = new HashMap<String, String>();
		NameValuePair p = null;
		// 业务参数
		for (int i = 0; i < params.size(); i++) {
			p = params.get(i);
			paramMap.put(p.getName(), p.getValue());
		}
		// Unlike getSystemParams, usercode and authcode are put even when AppUser has none, so the
		// map can hold null values; getSign passes every entry through AppUtils.areNotEmpty before
		// signing.
		paramMap.put("authcode", AppUser.authCode); // 认证码（用户登录后或编辑时验证身份用，通过登录取得。和username匹配）
		paramMap.put("usercode", AppUser.name); // 用户名（用户登录信息）
		paramMap.put("appid", Appid); // Appid

		// A formatter local to this call, with the same pattern as the shared field.
		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String timestamp = dateformat.format(new Date());
		paramMap.put("timestamp", timestamp); // 时间戳
		paramMap.put("v", APIVer); // 版本号
		paramMap.put("format", "xml"); // 数据格式
		paramMap.put("zipenable", "true");
		// 清除param
		params.clear();
		Iterator<Map.Entry<String, String>> ite = null;
		ite = paramMap.entrySet().iterator();
		// 重新组织
		while (ite.hasNext()) {
			Map.Entry<String, String> entry = ite.next();
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		params.add(new BasicNameValuePair("sign", getSign(paramMap, AppConfig.apikey)));
		return params;
	}

	@Override
	public void login(String username, String password) {
		// Login skips getSystemParams and buildParamStr: its three fields are posted unsigned as
		// the request body, not in the URL.
		curLogicType = IApplication.LogicType.login;
		String url = AppConfig.URL_LOGIN;

		// Cancelling first keeps one connection in flight; messages from an older connection would
		// otherwise reach the handler and be read with the new curLogicType.
		if (curConnection != null)
			curConnection.cancel();
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginName", username));
		params.add(new BasicNameValuePair("pwd", password));
		params.add(new BasicNameValuePair("loginType", "android"));
		curConnection.post(url, params);
	}

	@Override
	public void obtainAuthCode(String sid) {
		// Sends sid and method in the query string with no system fields or sign and a null body.
		curLogicType = IApplication.LogicType.obtainAuthCode;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("method", "selbenix_api_connect"));
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void getRingList() {
		// Typical signed request: business pairs first, then getSystemParams merges and signs them
		// in place, then every pair, sign included, is encoded into the query and the body is
		// null.
		curLogicType = IApplication.LogicType.ringList;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_get_ringlist"));
		params.add(new BasicNameValuePair("clienttype", "android"));
		// The return value is not needed because the list is changed in place.
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void getFaceList() {
		// Same flow as getRingList with only the method name changed.
		curLogicType = IApplication.LogicType.faceList;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_get_face"));
		params.add(new BasicNameValuePair("clienttype", "android"));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void enableFace(String sn, String onOrOff) {
		// onOrOff is forwarded as the switch value unchecked, and sn is sent as serial_no.
		curLogicType = IApplication.LogicType.enableFace;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_enable_face"));
		params.add(new BasicNameValuePair("switch", onOrOff));
		params.add(new BasicNameValuePair("serial_no", sn));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void deleteFace(Integer id) {
		curLogicType = IApplication.LogicType.deleteFace;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_delete_face"));
		// id.toString() throws NullPointerException for a null id, after the new connection is
		// created but before anything is posted.
		params.add(new BasicNameValuePair("ids", id.toString()));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void getMsgList(String start, String end) {
		// start and end are passed through as given; a null one is left out of the query by
		// buildParamStr.
		curLogicType = IApplication.LogicType.msgList;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_get_messagelist"));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("end", end));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void getAlarmList(String tid) {
		// tid is the only business field besides the method name.
		curLogicType = IApplication.LogicType.alarmList;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_get_alarmlist"));
		params.add(new BasicNameValuePair("tid", tid));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void getLatestAlarmList(String alarmId) {
		// alarmId is sent under the name alarm_id.
		curLogicType = IApplication.LogicType.latestAlarmList;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_get_latest_alarm"));
		params.add(new BasicNameValuePair("alarm_id", alarmId));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void checkRing(String serialNo) {
		// Sends only the serial number for the check.
		curLogicType = IApplication.LogicType.checkRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_check_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void bindRing(String serialNo, String name) {
		// Sends serial_no and name; renameRing sends the same fields under a different method
		// name.
		curLogicType = IApplication.LogicType.bindRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_bind_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		params.add(new BasicNameValuePair("name", name));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void unBindRing(String serialNo) {
		// Only serial_no identifies the device to unbind.
		curLogicType = IApplication.LogicType.unBindRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_unbind_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void renameRing(String serialNo, String name) {
		// Same pairs as bindRing; only the method value differs.
		curLogicType = IApplication.LogicType.renameRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_rename_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		params.add(new BasicNameValuePair("name", name));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void recordRing(String serialNo, String record) {
		// record is forwarded unchanged as its own pair.
		curLogicType = IApplication.LogicType.recordRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_record_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		params.add(new BasicNameValuePair("record", record));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void deleteAlarm(String id) {
		// A single id is sent under the name id.
		curLogicType = IApplication.LogicType.deleteAlarm;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_delete_alarm"));
		params.add(new BasicNameValuePair("id", id));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void deleteMessage(String ids) {
		// ids is forwarded as one string value.
		curLogicType = IApplication.LogicType.deleteMessage;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_delete_message"));
		params.add(new BasicNameValuePair("ids", ids));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void setRingParam(String serialNo, String messageEnable,
			String messageTime, String pushEnable, String seniorEnable,
			String seniorOption) {
		// All six settings are passed as strings without validation or conversion.
		curLogicType = IApplication.LogicType.setRingParam;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_api_monitor_set_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		params.add(new BasicNameValuePair("message_enable", messageEnable));
		params.add(new BasicNameValuePair("message_time", messageTime));
		params.add(new BasicNameValuePair("push_enable", pushEnable));
		params.add(new BasicNameValuePair("senior_enable", seniorEnable));
		params.add(new BasicNameValuePair("senior_option", seniorOption));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void activeRing(String serialNo, String barcode, String hardware,
			String deviceMode, String resolution, String framerate,
			String version, String bitrate) {
		// Every hardware field is sent as given; the serial number goes under serial_no.
		curLogicType = IApplication.LogicType.activeRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_active_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		params.add(new BasicNameValuePair("barcode", barcode));
		params.add(new BasicNameValuePair("hardware", hardware));
		params.add(new BasicNameValuePair("devicemode", deviceMode));
		params.add(new BasicNameValuePair("resolution", resolution));
		params.add(new BasicNameValuePair("framerate", framerate));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("bitrate", bitrate));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void activeRingAutoCreate(String serialNo, String barcode,
			String hardware, String deviceMode, String resolution,
			String framerate, String version, String bitrate, String battery) {
		// Records the same kind as activeRing, so its response goes through the same result type
		// although the server method differs.
		curLogicType = IApplication.LogicType.activeRing;
		String url = AppConfig.URL_APP;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);

		// Same pattern as the timestamp field but with the implicit default locale; this time is
		// also sent separately as its own pair.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date());
		String key = "";
		try {
			// key is computed from serialNo followed directly by time; if encryption throws, key
			// stays an empty string and the request is still sent.
			key = Encrypt.EncryptString(serialNo + time, "ENCRYPT_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method",
				"selbenix_api_monitor_active_mobile_ring"));
		params.add(new BasicNameValuePair("serial_no", serialNo));
		// The device name is set to its serial number.
		params.add(new BasicNameValuePair("name", serialNo));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("time", time));
		params.add(new BasicNameValuePair("barcode", barcode));
		params.add(new BasicNameValuePair("hardware", hardware));
		params.add(new BasicNameValuePair("devicemode", deviceMode));
		params.add(new BasicNameValuePair("resolution", resolution));
		params.add(new BasicNameValuePair("framerate", framerate));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("bitrate", bitrate));
		params.add(new BasicNameValuePair("battery", battery));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);

	}

	@Override
	public void checkVersion(String plateform, String version) {
		curLogicType = IApplication.LogicType.checkVersion;
		// Unsigned request to a separate fixed address: only plateform and version go in the
		// query.
		String url = "http://update.vendor.example/version/rest/upgrate";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("plateform", plateform));
		params.add(new BasicNameValuePair("version", version));
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void modifyPassword(String mobileNo, String oldPwd, String newPwd) {
		curLogicType = IApplication.LogicType.modifyPwd;
		// The signed pairs are posted as the body to a fixed address instead of being appended to
		// the URL, as resetPwd and register also do.
		String url = "http://alarm.vendor.example/PocketMonitorAuth/rest/user/updatepwd";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_update_pwd"));
		params.add(new BasicNameValuePair("mobileNo", mobileNo));
		params.add(new BasicNameValuePair("oldpassword", oldPwd));
		params.add(new BasicNameValuePair("password", newPwd));
		getSystemParams(params);
		curConnection.post(url, params);
	}

	@Override
	public void getResetCode(String mobileNo) {
		// Shares its address with resetPwd; the method value separates the two steps, and this one
		// sends the signed pairs in the query.
		curLogicType = IApplication.LogicType.getResetCode;
		String url = "http://alarm.vendor.example/PocketMonitorAuth/rest/user/resetpwd";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_resetpwd_code"));
		params.add(new BasicNameValuePair("mobileNo", mobileNo));
		params.add(new BasicNameValuePair("clientType", "android"));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void resetPwd(String mobileNo, String securityCode, String password) {
		curLogicType = IApplication.LogicType.resetPwd;
		// Posts the signed pairs as the body, unlike getResetCode at the same address.
		String url = "http://alarm.vendor.example/PocketMonitorAuth/rest/user/resetpwd";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_resetpwd_mobile"));
		params.add(new BasicNameValuePair("mobileNo", mobileNo));
		params.add(new BasicNameValuePair("securityCode", securityCode));
		params.add(new BasicNameValuePair("password", password));
		getSystemParams(params);
		curConnection.post(url, params);
	}

	@Override
	public void sendRegisterSms(String mobileNo) {
		// Shares its address with register; this step puts the pairs in the query, while register
		// posts them as the body.
		curLogicType = IApplication.LogicType.sendRegisterSms;
		String url = "http://alarm.vendor.example/PocketMonitorAuth/rest/register";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_send_register_sms"));
		params.add(new BasicNameValuePair("mobileNo", mobileNo));
		params.add(new BasicNameValuePair("clientType", "android"));
		getSystemParams(params);
		curConnection.post(url + buildParamStr(params, url), null);
	}

	@Override
	public void register(String mobileNo, String securityCode, String password) {
		// Posts mobileNo, securityCode and password with the system fields as the body.
		curLogicType = IApplication.LogicType.register;
		String url = "http://alarm.vendor.example/PocketMonitorAuth/rest/register";
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formatToJson", "true"));
		params.add(new BasicNameValuePair("method", "selbenix_register"));
		params.add(new BasicNameValuePair("mobileNo", mobileNo));
		params.add(new BasicNameValuePair("securityCode", securityCode));
		params.add(new BasicNameValuePair("password", password));
		getSystemParams(params);
		curConnection.post(url, params);
	}

	@Override
	public void getRecordList(String authCode, String cameraNo,
			String ipAddress, String code) {
		// The target is the caller's ipAddress; no system fields or sign are added, and the pairs
		// go through buildNvrParams before being posted with the extra true argument.
		curLogicType = IApplication.LogicType.nvrRecord;
		String url = ipAddress;
		if (curConnection != null) {
			curConnection.cancel();
		}
		curConnection = new HttpConnection(handler);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "recordlist"));
		params.add(new BasicNameValuePair("authcode", authCode));
		params.add(new BasicNameValuePair("camera_no", cameraNo));
		params.add(new BasicNameValuePair("code", code));
		curConnection.post(url, buildNvrParams(params), true);
	}

	/**
	 * Appends client_id (Build.SERIAL) and dataType=j to the caller's list ps itself, then returns
	 * a new list whose values are form-encoded with + turned into %20.
	 */
	private ArrayList<NameValuePair> buildNvrParams(ArrayList<NameValuePair> ps) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("client_id", Build.SERIAL));
		ps.add(new BasicNameValuePair("dataType", "j"));
		String value = "";
		for (NameValuePair param : ps) {
			value = param.getValue();
			try {
				// Any failure here, including the NullPointerException from a null value, is
				// swallowed and the original value is kept, so unlike buildParamStr no pair is
				// dropped.
				value = URLEncoder.encode(value.toString(), "UTF-8");
				value = value.replaceAll("[+]", "%20");
			} catch (Exception e) {
			}
			params.add(new BasicNameValuePair(param.getName(), value));
		}
		return params;
	}
}
