// Stands in for the vendor doorbell SDK (a device): a login opens a session that keeps what the app sets on the doorbell,
// and the doorbell tells the stand-in cloud its new settings, as a real one tells its NVR.
package com.selbenix.doorbell.act;

import com.selbenix.cloud.StandInCloud;

import java.util.HashMap;
import java.util.Map;

public class DoorBellSDK {

	public static class Session {
		public String userName, sipAddress, sipPort, ipcUrl, authCode, nvrNo, serialNo;
		public boolean messagePush, autoDetect, videoMessage;
		public int autoDetectTime, videoMessageTime;
	}

	/** Open sessions by session number. */
	public static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static boolean inited;
	private static int lastPort;

	public static int sdkInit() {
		inited = true;
		return 0;
	}

	public static int sdkCleanup() {
		inited = false;
		sessions.clear();
		return 0;
	}

	/** Returns a session number above 0, or -1 before sdkInit and -2 when an argument is empty. */
	public static int loginServer(String userName, String userPwd, String sipAddress, String sipPort,
			String ipcUrl, String authCode, String nvrNo) {
		if (!inited) {
			return -1;
		}
		for (String s : new String[] { userName, userPwd, sipAddress, sipPort, ipcUrl, authCode, nvrNo }) {
			if (s == null || s.length() == 0) {
				return -2;
			}
		}
		Session session = new Session();
		session.userName = userName;
		session.sipAddress = sipAddress;
		session.sipPort = sipPort;
		session.ipcUrl = ipcUrl;
		session.authCode = authCode;
		session.nvrNo = nvrNo;
		// the doorbell's SIP address is sip:SERIAL_CHANNEL@host
		String user = ipcUrl.substring(ipcUrl.indexOf(':') + 1, ipcUrl.indexOf('@'));
		session.serialNo = user.substring(0, user.lastIndexOf('_'));
		sessions.put(++lastPort, session);
		return lastPort;
	}

	public static int logoutServer(int port) {
		return sessions.remove(port) != null ? 0 : -1;
	}

	public static int setMessagePushEnable(int port, boolean enable) {
		Session s = sessions.get(port);
		if (s == null) {
			return -1;
		}
		s.messagePush = enable;
		return tell(s, "push_enable", enable ? 1 : 0);
	}

	public static int setAutoDetectEnable(int port, boolean enable, int time) {
		Session s = sessions.get(port);
		if (s == null) {
			return -1;
		}
		s.autoDetect = enable;
		s.autoDetectTime = time;
		return tell(s, "senior_enable", enable ? 1 : 0, "senior_option", time);
	}

	public static int setVideoMessageEnable(int port, boolean enable, int time) {
		Session s = sessions.get(port);
		if (s == null) {
			return -1;
		}
		s.videoMessage = enable;
		s.videoMessageTime = time;
		return tell(s, "message_enable", enable ? 1 : 0, "message_time", time);
	}

	/** The doorbell reports its new settings to the cloud; -3 when the cloud can't be reached. */
	private static int tell(Session s, Object... settings) {
		try {
			StandInCloud.settings(s.serialNo, settings);
			return 0;
		} catch (RuntimeException e) {
			return -3;
		}
	}
}
