/*
 * Extends the account service with a user-data slot, listener registration and a hook that takes
 * and returns request parameters.
 */
package com.selbenix.pocketdisk.interfaces;

import java.util.List;

import org.apache.http.NameValuePair;

public interface IApplication extends IAccountService {
	public void setUserData(Object userData);
	
	/**
	 * One constant per kind of request; LogicFactory maps each constant to the object that parses
	 * its reply.
	 */
	public static enum LogicType {
		login,obtainAuthCode,ringList,faceList,deleteFace,enableFace,msgList,alarmList,latestAlarmList,checkRing,bindRing,unBindRing,renameRing,recordRing,deleteAlarm,deleteMessage,nvrRecord,setRingParam,activeRing,
		checkVersion, modifyPwd, getResetCode, resetPwd, sendRegisterSms, register
	}
	
	public void addLogicListener(IApplicationListener listener);
	
	public void removeLogicListener(IApplicationListener listener);

	public List<NameValuePair> getSystemParams(List<NameValuePair> params);
}
