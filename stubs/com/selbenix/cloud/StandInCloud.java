/*
 * Stands in for the vendor cloud that can't be had: account server (login, register, password),
 * app API (rings, alarms, messages, faces), update server, NVR recorder and file store, all on
 * port 80 of this machine (stubs/hosts maps alarm.vendor.example, update.vendor.example and
 * nvr.vendor.example to 127.0.0.1). Data lives in memory and every answer is built from what was
 * sent. Parameters come in the query or, from a form post, in the body. Reply format of the app
 * API / account server: XML root <response status="ok|error">;
 * list/object payloads as JSON text in child <String>; single results as
 * <result_info><result>VALUE</result></result_info> (multi-field ones as child elements of
 * <result>); errors as <result_info><error code="N">message</error></result_info>. The NVR
 * (/nvr/api, parameters in headers) answers JSON with code "1" for success.
 */
package com.selbenix.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vns.util.Encrypt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class StandInCloud implements HttpHandler {
	public static final String SERVER = "http://alarm.vendor.example";
	static final String NVR_HOST = "nvr.vendor.example", KEY = "ENCRYPT_KEY_PLACEHOLDER";
	static final int PAGE = 10;

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int seq = 0;
	private final Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Map<String, Map<String, Object>> loginCodes = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> authCodes = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> rings = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> alarms = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> releases = new HashMap<String, Map<String, Object>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final String nvrAuthCode = token();

	/** Starts the stand-in once per JVM (any class loader) on port 80. */
	public static synchronized void start() {
		if (System.getProperty("standin.cloud") != null) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			StandInCloud cloud = new StandInCloud();
			cloud.release("android-doorbell-2.0", "1.0", "1.0");
			server.createContext("/", cloud);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.setProperty("standin.cloud", "80");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in cloud listening on port 80");
	}

	/** The phone: the last SMS code the stand-in sent to mobileNo. */
	public static String smsCode(String mobileNo) {
		return new String(call("/stand-in/sms?mobileNo=" + mobileNo, null));
	}

	/** The doorbell: type "0" press, "1" long stay, "3" press with video message (the attachment), "4" low battery, else info; attachment of other types is a picture. */
	public static void report(String serialNo, String type, String info, byte[] attachment) {
		call("/device/report?serial_no=" + serialNo + "&type=" + type + "&info=" + enc(info), attachment);
	}

	/** The doorbell: its settings changed, as name and value pairs (push_enable, senior_enable, senior_option, message_enable, message_time). */
	public static void settings(String serialNo, Object... settings) {
		StringBuilder path = new StringBuilder("/device/settings?serial_no=" + enc(serialNo));
		for (int i = 0; i < settings.length; i += 2) {
			path.append('&').append(settings[i]).append('=').append(enc(String.valueOf(settings[i + 1])));
		}
		call(path.toString(), null);
	}

	/** Sets the newest release of a platform; clients below min must update. */
	public static void setRelease(String platform, String version, String min) {
		call("/stand-in/release?plateform=" + enc(platform) + "&version=" + version + "&min=" + min, null);
	}

	private static byte[] call(String path, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
			if (body != null) {
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			return read(c.getInputStream());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) {
		byte[] out;
		String type = "text/xml;charset=UTF-8";
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			byte[] body = read(ex.getRequestBody());
			if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
				p.putAll(params(new String(body, "UTF-8")));
			}
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				out = files.get(path.substring(7));
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
			} else if (path.startsWith("/nvr/")) {
				type = "application/json;charset=UTF-8";
				String json = nvr(ex, path);
				out = json == null ? null : json.getBytes("UTF-8");
			} else {
				String xml;
				try {
					xml = api(path, p, body);
				} catch (RuntimeException e) {
					xml = error(1003, "bad parameters: " + e);
				}
				out = xml.getBytes("UTF-8");
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String api(String path, Map<String, String> p, byte[] body) throws Exception {
		if (path.startsWith("/stand-in/sms")) {
			return String.valueOf(sms.get(p.get("mobileNo")));
		} else if (path.startsWith("/stand-in/release")) {
			release(p.get("plateform"), p.get("version"), p.get("min"));
			return ok();
		} else if (path.startsWith("/device/report")) {
			return report(p, body);
		} else if (path.startsWith("/device/settings")) {
			return settings(p);
		} else if (path.endsWith("/faceSnapShot")) {
			return faceUpload(p, body);
		} else if (p.containsKey("loginName")) {
			Map<String, Object> u = users.get(p.get("loginName"));
			if (u == null || !u.get("pwd").equals(p.get("pwd"))) {
				return error(1001, "wrong user name or password");
			}
			String code = token();
			loginCodes.put(code, u);
			return result(code);
		} else if (p.containsKey("plateform")) {
			return version(p.get("plateform"), p.get("version"));
		}
		String method = String.valueOf(p.get("method")).replace("selbenix_api_monitor_", "").replace("selbenix_", "");
		String mobile = p.get("mobileNo");
		if ("send_register_sms".equals(method) || "resetpwd_code".equals(method)) {
			if (empty(mobile)) {
				return error(1003, "mobile number missing");
			} else if (users.containsKey(mobile) == "send_register_sms".equals(method)) {
				return error(1005, users.containsKey(mobile) ? "already registered" : "no such user");
			}
			String code = String.valueOf(100000 + random.nextInt(900000));
			sms.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return ok();
		} else if ("register".equals(method) || "resetpwd_mobile".equals(method)) {
			if (empty(p.get("securityCode")) || !p.get("securityCode").equals(sms.get(mobile)) || empty(p.get("password"))) {
				return error(1006, "wrong security code");
			}
			sms.remove(mobile);
			Map<String, Object> u = users.get(mobile);
			if (u == null) {
				u = map("id", ++seq, "name", mobile);
				users.put(mobile, u);
			}
			u.put("pwd", p.get("password"));
			return ok();
		} else if ("api_connect".equals(method)) {
			Map<String, Object> u = loginCodes.remove(p.get("sid"));
			if (u == null) {
				return error(1002, "login code refused");
			}
			String auth = token();
			authCodes.put(auth, u);
			return "<response status=\"ok\"><result_info><result><connect_code>" + auth + "</connect_code><user_name>"
					+ esc(u.get("name").toString()) + "</user_name><user_id>" + u.get("id") + "</user_id></result></result_info></response>";
		}
		Map<String, Object> user = authCodes.get(p.get("authcode"));
		if (user == null) {
			return error(1002, "authcode refused");
		}
		Integer uid = (Integer) user.get("id");
		String serial = p.get("serial_no");
		Map<String, Object> ring = serial == null ? null : rings.get(serial);
		boolean mine = ring != null && uid.equals(ring.get("binderId"));
		if ("update_pwd".equals(method)) {
			if (!user.get("name").equals(mobile) || !user.get("pwd").equals(p.get("oldpassword")) || empty(p.get("password"))) {
				return error(1001, "wrong password");
			}
			user.put("pwd", p.get("password"));
			return ok();
		} else if ("active_ring".equals(method) || "active_mobile_ring".equals(method)) {
			if (empty(serial)) {
				return error(1003, "serial number missing");
			} else if ("active_mobile_ring".equals(method) && !Encrypt.EncryptString(serial + p.get("time"), KEY).equals(p.get("key"))) {
				return error(1007, "key refused");
			} else if (ring != null && ring.get("binderId") != null && !mine) {
				return error(1005, "ring bound to another user");
			}
			if (ring == null) {
				ring = map("id", ++seq, "serialNo", serial, "name", serial, "nvrId", 1, "createTime", new Date(), "seniorEnable", 0,
						"pushEnable", 1, "seniorOption", "10", "messageEnable", 1, "messageTime", 10, "record", 0,
						"recordStrategy", "manual", "faceEnable", 0, "faceVisable", 1, "battery", 100);
				rings.put(serial, ring);
			}
			ring.put("type", p.get("devicemode"));
			ring.put("status", 1);
			ring.put("lastModifyTime", new Date());
			if ("active_mobile_ring".equals(method)) {
				ring.put("battery", Integer.valueOf(p.get("battery")));
				ring.put("binderId", uid);
				ring.put("name", p.get("name"));
				ring.put("bindTime", new Date());
			}
			return json(map("nvrAddress", NVR_HOST, "nvrPort", "80"));
		} else if ("check_ring".equals(method)) {
			if (ring == null) {
				return error(1004, "ring not activated");
			} else if (ring.get("binderId") != null) {
				return error(1005, "ring already bound");
			}
			return json(ring);
		} else if ("bind_ring".equals(method)) {
			if (ring == null || ring.get("binderId") != null) {
				return error(ring == null ? 1004 : 1005, ring == null ? "ring not activated" : "ring already bound");
			}
			ring.put("binderId", uid);
			ring.put("bindTime", new Date());
			ring.put("name", empty(p.get("name")) ? serial : p.get("name"));
			return ok();
		} else if ("get_ringlist".equals(method)) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> r : rings.values()) {
				if (uid.equals(r.get("binderId"))) {
					list.add(r);
				}
			}
			List<Object> nvrs = new ArrayList<Object>();
			if (list.size() > 0) {
				nvrs.add(map("nvrId", 1, "nvrNo", "NVR001", "nvrName", "stand-in NVR", "outerAddress", NVR_HOST, "outerPort", "80",
						"outerSipAddress", NVR_HOST, "outerSipPort", "5060", "nvrAuthCode", nvrAuthCode, "visitMode", "1",
						"udpHeartOverdue", 60, "udpHeartPort", 5061, "status", 1, "ringBeanList", list));
			}
			return json(map("nvrRingListBeanList", nvrs));
		} else if ("get_face".equals(method)) {
			return json(map("faces", mineOf(faces, "userId", uid)));
		} else if ("delete_face".equals(method)) {
			return delete(faces, uid, "userId", p.get("ids"));
		} else if ("get_alarmlist".equals(method) || "get_latest_alarm".equals(method)) {
			List<Map<String, Object>> all = mineOf(alarms, "userId", uid);
			boolean latest = "get_latest_alarm".equals(method);
			String from = latest ? p.get("alarm_id") : p.get("tid");
			int cursor = empty(from) ? (latest ? 0 : Integer.MAX_VALUE) : Integer.parseInt(from);
			int max = latest ? cursor : 0;
			List<Object> page = new ArrayList<Object>();
			for (int i = all.size() - 1; i >= 0; i--) {
				int id = (Integer) all.get(i).get("id");
				max = Math.max(max, id);
				if (latest ? id > cursor : id < cursor && page.size() < PAGE) {
					page.add(all.get(i));
				}
			}
			Map<String, Object> list = map("alarmLogs", page, "total", latest ? page.size() : all.size(), "maxAlarmId", max);
			return json(latest ? map("alarmList", list) : list);
		} else if ("delete_alarm".equals(method)) {
			return delete(alarms, uid, "userId", p.get("id"));
		} else if ("get_messagelist".equals(method)) {
			List<Object> list = new ArrayList<Object>();
			String start = String.valueOf(p.get("start")), end = String.valueOf(p.get("end"));
			for (Map<String, Object> m : mineOf(messages, "userId", uid)) {
				String day = sdf.format((Date) m.get("createTime"));
				if (day.compareTo(start) >= 0 && day.substring(0, Math.min(day.length(), end.length())).compareTo(end) <= 0) {
					list.add(m);
				}
			}
			return json(map("list", list));
		} else if ("delete_message".equals(method)) {
			return delete(messages, uid, "userId", p.get("ids"));
		} else if (!mine) {
			return error(1004, "no such ring of this user");
		} else if ("unbind_ring".equals(method)) {
			ring.remove("binderId");
			ring.remove("bindTime");
		} else if ("rename_ring".equals(method)) {
			if (empty(p.get("name"))) {
				return error(1003, "name missing");
			}
			ring.put("name", p.get("name"));
		} else if ("set_ring".equals(method)) {
			ring.put("messageEnable", Integer.valueOf(p.get("message_enable")));
			ring.put("messageTime", Integer.valueOf(p.get("message_time")));
			ring.put("pushEnable", Integer.valueOf(p.get("push_enable")));
			ring.put("seniorEnable", Integer.valueOf(p.get("senior_enable")));
			ring.put("seniorOption", p.get("senior_option"));
		} else if ("record_ring".equals(method)) {
			record(ring, "1".equals(p.get("record")));
		} else if ("enable_face".equals(method)) {
			ring.put("faceEnable", Integer.valueOf(p.get("switch")));
		} else {
			return error(1003, "unknown method " + p.get("method"));
		}
		ring.put("lastModifyTime", new Date());
		return ok();
	}

	private String report(Map<String, String> p, byte[] body) {
		Map<String, Object> ring = rings.get(p.get("serial_no"));
		if (ring == null) {
			return error(1004, "ring not activated");
		}
		String type = p.get("type");
		Date now = new Date();
		int id = ++seq;
		Map<String, Object> alarm = map("id", id, "tid", String.valueOf(id), "ringId", ring.get("id"), "ringName", ring.get("name"),
				"alarmType", type, "alarmInfo", p.get("info"), "createTime", now, "userId", ring.get("binderId"),
				"song", "0".equals(type) || "3".equals(type) ? 1 : 0);
		if ("4".equals(type) && !empty(p.get("info"))) {
			ring.put("battery", Integer.valueOf(p.get("info")));
		}
		if (body.length > 0) {
			String url = store(id + ("3".equals(type) ? ".mp4" : ".png"), body);
			if ("3".equals(type)) {
				alarm.put("msgUrl", url);
				messages.add(map("id", id, "file", url, "createTime", now, "userId", ring.get("binderId")));
			} else {
				alarm.put("thumb", url);
				alarm.put("file", url);
			}
		}
		alarms.add(alarm);
		return result(String.valueOf(id));
	}

	/** A doorbell's own settings: each one it sends replaces the ring's, as cameradetail answers them. */
	private String settings(Map<String, String> p) {
		Map<String, Object> ring = rings.get(p.get("serial_no"));
		if (ring == null) {
			return error(1004, "ring not activated");
		}
		String[] keys = { "push_enable", "pushEnable", "senior_enable", "seniorEnable", "senior_option", "seniorOption",
				"message_enable", "messageEnable", "message_time", "messageTime" };
		for (int i = 0; i < keys.length; i += 2) {
			if (p.containsKey(keys[i])) {
				ring.put(keys[i + 1], "senior_option".equals(keys[i]) ? p.get(keys[i]) : Integer.valueOf(p.get(keys[i])));
			}
		}
		ring.put("lastModifyTime", new Date());
		return ok();
	}

	private String faceUpload(Map<String, String> p, byte[] body) {
		Map<String, Object> u = users.get(p.get("loginName"));
		if (u == null || !String.valueOf(u.get("id")).equals(p.get("userId"))) {
			return error(1002, "user refused");
		}
		Map<String, Object> face = null;
		for (Map<String, Object> f : mineOf(faces, "userId", u.get("id"))) {
			if (String.valueOf(f.get("id")).equals(p.get("id"))) {
				face = f;
			}
		}
		if (face == null) {
			if (body.length == 0) {
				return error(1003, "picture missing");
			}
			face = map("id", ++seq, "userId", u.get("id"));
			faces.add(face);
		}
		face.put("imgName", p.get("remark"));
		if (body.length > 0) {
			face.put("imgUrl", store("face" + face.get("id") + "-" + (++seq) + ".png", body));
		}
		return result(String.valueOf(face.get("id")));
	}

	private String version(String platform, String version) {
		Map<String, Object> r = releases.get(platform);
		if (r == null || empty(version)) {
			return error(1004, "unknown platform");
		}
		int force = newer(version, (String) r.get("min")) ? 2 : newer(version, (String) r.get("version")) ? 1 : 0;
		return "<response status=\"ok\"><result_info><result><force>" + force + "</force><version>" + r.get("version")
				+ "</version><last_modified>" + r.get("last_modified") + "</last_modified><size>" + r.get("size")
				+ "</size><update_url>" + r.get("update_url") + "</update_url></result></result_info></response>";
	}

	/** True when release b is newer than client version a (numeric parts compared). */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < y.length ? Integer.parseInt(y[i]) : 0) - (i < x.length ? Integer.parseInt(x[i]) : 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	private synchronized void release(String platform, String version, String min) {
		byte[] apk = ("release " + platform + " " + version + "\n").getBytes();
		releases.put(platform, map("version", version, "min", min, "last_modified", sdf.format(new Date()), "size", apk.length,
				"update_url", store(platform + "-" + version + ".apk", apk).replace("alarm.", "update.")));
	}

	private String nvr(HttpExchange ex, String path) {
		String camera = ex.getRequestHeaders().getFirst("camera_no");
		Map<String, Object> ring = camera == null ? null : rings.get(camera);
		if (path.startsWith("/nvr/record/")) {
			for (Map<String, Object> r : records) {
				if (path.equals("/nvr/record/" + r.get("id") + ".mp4")) {
					return r.get("camera_no") + " from " + r.get("start_time") + " for " + length(r) + " s\n";
				}
			}
			return null;
		} else if (!nvrAuthCode.equals(ex.getRequestHeaders().getFirst("authcode"))) {
			return gson.toJson(map("code", "2", "msg", "authcode refused"));
		} else if (ring == null) {
			return gson.toJson(map("code", "3", "msg", "no such camera"));
		}
		String method = ex.getRequestHeaders().getFirst("method");
		if ("cameradetail".equals(method)) {
			return gson.toJson(map("id", String.valueOf(ring.get("id")), "type", ring.get("type"), "serial_no", camera,
					"senior_enable", String.valueOf(ring.get("seniorEnable")), "senior_option", ring.get("seniorOption"),
					"push_enable", String.valueOf(ring.get("pushEnable")), "message_enable", String.valueOf(ring.get("messageEnable")),
					"message_time", String.valueOf(ring.get("messageTime")), "device_mode", ring.get("type"), "code", "1",
					"status", String.valueOf(ring.get("status")), "msg", "ok"));
		} else if ("recordcontrol".equals(method)) {
			record(ring, "1".equals(ex.getRequestHeaders().getFirst("play")));
			return gson.toJson(map("code", "1", "msg", "ok"));
		} else if ("recordlist".equals(method)) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> r : records) {
				if (camera.equals(r.get("camera_no"))) {
					Map<String, Object> copy = new LinkedHashMap<String, Object>(r);
					copy.put("record_length", length(r));
					copy.remove("started");
					list.add(copy);
				}
			}
			return gson.toJson(map("code", "1", "msg", "ok", "records", list));
		}
		return gson.toJson(map("code", "4", "msg", "unknown method " + method));
	}

	/** Switches recording; a recording is kept from switch-on to switch-off. */
	private void record(Map<String, Object> ring, boolean on) {
		Map<String, Object> open = null;
		for (Map<String, Object> r : records) {
			if (ring.get("serialNo").equals(r.get("camera_no")) && r.get("record_length") == null) {
				open = r;
			}
		}
		if (on && open == null) {
			int id = ++seq;
			Date now = new Date();
			records.add(map("id", id, "camera_no", ring.get("serialNo"), "record_path", "/records/" + ring.get("serialNo") + "/" + id + ".mp4",
					"start_time", sdf.format(now), "started", now.getTime(), "play_url", "http://%s/nvr/record/" + id + ".mp4"));
		} else if (!on && open != null) {
			open.put("record_length", length(open));
		}
		ring.put("record", on ? 1 : 0);
	}

	private static Object length(Map<String, Object> r) {
		Object len = r.get("record_length");
		return len != null ? len : Integer.valueOf((int) ((System.currentTimeMillis() - (Long) r.get("started")) / 1000));
	}

	private String delete(List<Map<String, Object>> list, Integer uid, String owner, String ids) {
		int n = 0;
		String all = "," + (ids == null ? "" : ids.replace(" ", "")) + ",";
		for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
			Map<String, Object> m = it.next();
			if (uid.equals(m.get(owner)) && (empty(ids) || all.contains("," + m.get("id") + ","))) {
				it.remove();
				n++;
			}
		}
		return n == 0 && !empty(ids) ? error(1004, "nothing to delete") : ok();
	}

	private List<Map<String, Object>> mineOf(List<Map<String, Object>> list, String owner, Object uid) {
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list) {
			if (uid.equals(m.get(owner))) {
				res.add(m);
			}
		}
		return res;
	}

	private String store(String name, byte[] data) {
		files.put(name, data);
		return SERVER + "/files/" + name;
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private String json(Object o) {
		return "<response status=\"ok\"><String>" + esc(gson.toJson(o)) + "</String></response>";
	}

	private static String ok() {
		return result("ok");
	}

	private static String result(String value) {
		return "<response status=\"ok\"><result_info><result>" + esc(value) + "</result></result_info></response>";
	}

	private static String error(int code, String msg) {
		return "<response status=\"error\"><result_info><error code=\"" + code + "\">" + esc(msg) + "</error></result_info></response>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
