package com.selbenix.pocketdisk.interfaces;

/**
 * Every call returns void, so no result comes back from these methods. IApplication adds listener
 * registration and a LogicType for each request.
 */
public interface IAccountService {
    public void login( String mCusAccount,String mCusPassword);
    
    /**
     * Takes the same arguments as activeRing plus extraParam.
     */
    public void activeRingAutoCreate(final String serialNo, String nvrnumber, 
			final String name, String liveTime, String loginAcc, String nvrAddr, String livePath, String remButton,
			String extraParam);
    
    public void activeRing(final String serialNo, String nvrnumber, 
			final String name, String liveTime, String loginAcc, String nvrAddr, String livePath, String remButton);
    
    public void obtainAuthCode(String mSerialNo) ;
    
    public void getRingList();
    
    public void getFaceList();
    
    public void deleteFace(Integer faceId);
    
    public void enableFace(String faceId,String enable);
    
    /**
     * Page index and size are passed as strings, not numbers.
     */
    public void getMsgList(String pageIndex, String pageSize);
    
    public void getAlarmList(String msgId);
    
    public void getLatestAlarmList(String msgId);
    
    public void checkRing(String serialNo) ;
    
    public void bindRing(String mSerialNo, String mAuthCode) ;
    
    public void unBindRing(String mSerialNo) ;
    
    public void renameRing(String mSerialNo, String mRingName) ;
    
    public void recordRing(String mSerialNo, String recordPath) ;
    
    public void deleteAlarm(String alarmId);
    
    public void deleteMessage(String messageId);
    
    public void getRecordList(String mSerialNo, String mBeginTm, String mEndTm, String mRecordPath) ;
    
    /**
     * The enable flags are passed as strings, while RingBean holds them as Integer.
     */
    public void setRingParam(String serialNo, String name, String seniorOption,
			String pushEnable, String messageEnable, String seniorEnable);
    
    public void checkVersion(String app_name,String version);
    
    public void modifyPassword(String mAccount, String mOldPwd, String mnewPwd);
    
    public void getResetCode(String mPhone);
    
    public void resetPwd(String mAccount, String mresetCode, String mNewPwd);
    
    public void sendRegisterSms(String mPhone);
    
    public void register(String account, String mresetCode, String mPassword);
}
