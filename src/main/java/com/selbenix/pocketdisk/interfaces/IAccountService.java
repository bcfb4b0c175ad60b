/*
 * Declares the account and device operations the app can request: login, ring activation, check,
 * binding and settings, face, message, alarm and record listings, version check, password reset
 * and registration. Every method returns void, so none hands a result back to its caller directly.
 * Most values, including ones that look numeric such as dates, times and flags, are passed as
 * strings.
 */
package com.selbenix.pocketdisk.interfaces;

public interface IAccountService {
    public void login( String mCusAccount,String mCusPassword);
    
    /**
     * Takes the same arguments as activeRing plus battery.
     */
    public void activeRingAutoCreate(final String serialNo, String barcode, 
			final String hardware, String deviceMode, String resolution, String framerate, String version, String bitrate,
			String battery);
    
    /**
     * Same argument list as activeRingAutoCreate, without the trailing battery string.
     */
    public void activeRing(final String serialNo, String barcode, 
			final String hardware, String deviceMode, String resolution, String framerate, String version, String bitrate);
    
    public void obtainAuthCode(String sid) ;
    
    public void getRingList();
    
    public void getFaceList();
    
    /**
     * The only operation here that takes its id as an Integer; the other deletes pass their ids as
     * strings.
     */
    public void deleteFace(Integer faceId);
    
    /**
     * onOrOff is a string, not a boolean, so the values it accepts are decided by the
     * implementation.
     */
    public void enableFace(String sn,String onOrOff);
    
    /**
     * The start and end dates are passed as strings, not numbers.
     */
    public void getMsgList(String start, String end);
    
    public void getAlarmList(String tid);
    
    public void getLatestAlarmList(String alarmId);
    
    public void checkRing(String serialNo) ;
    
    public void bindRing(String mSerialNo, String name) ;
    
    public void unBindRing(String mSerialNo) ;
    
    public void renameRing(String mSerialNo, String mRingName) ;
    
    public void recordRing(String mSerialNo, String record) ;
    
    public void deleteAlarm(String alarmId);
    
    /**
     * ids is a single string, so several ids must be packed into it in whatever form the
     * implementation expects.
     */
    public void deleteMessage(String ids);
    
    public void getRecordList(String authCode, String cameraNo, String ipAddress, String code) ;
    
    /**
     * All five settings are strings here, although RingBean holds messageEnable, messageTime,
     * pushEnable and seniorEnable as Integer, so callers must convert them to text.
     */
    public void setRingParam(String serialNo, String messageEnable, String messageTime,
			String pushEnable, String seniorEnable, String seniorOption);
    
    public void checkVersion(String app_name,String version);
    
    public void modifyPassword(String mAccount, String mOldPwd, String mnewPwd);
    
    public void getResetCode(String mPhone);
    
    public void resetPwd(String mAccount, String mresetCode, String mNewPwd);
    
    public void sendRegisterSms(String mPhone);
    
    public void register(String account, String mresetCode, String mPassword);
}
