/*
 * Maps each LogicType request kind to a new parser object for its reply. A fresh instance is made
 * on every call, so parsers never share parse state or user data between requests.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.IApplication.LogicType;
import com.selbenix.pocketdisk.interfaces.ILogicObj;

public class LogicFactory {
	/**
	 * Walks an if-else chain of identity checks. Every current LogicType constant has a branch, so
	 * null comes back only for a null type, or for a constant added to the enum without a matching
	 * branch here.
	 */
	public static ILogicObj getLogicObj(LogicType type){
		ILogicObj logicObj = null;
		if(type == LogicType.login){
			logicObj = new LoginInfo();
		}else if(type == LogicType.obtainAuthCode){
			logicObj = new ObtainAuthCodeInfo();
		}else if(type == LogicType.ringList){
			logicObj = new RingList();
		}else if(type == LogicType.msgList){
			logicObj = new MsgList();
		}else if(type == LogicType.alarmList){
			logicObj = new AlarmList();
		}else if(type == LogicType.latestAlarmList){
			logicObj = new LatestAlarmList();
		}else if(type == LogicType.checkRing){
			logicObj = new CheckRing();
		}else if(type == LogicType.bindRing){
			logicObj = new BindRing();
		}else if(type == LogicType.unBindRing){
			logicObj = new UnBindRing();
		}else if(type == LogicType.renameRing){
			logicObj = new RenameRing();
		}else if(type == LogicType.recordRing){
			logicObj = new RecordRing();
		}else if(type == LogicType.deleteFace || type == LogicType.deleteAlarm || type == LogicType.enableFace){
			logicObj = new DeleteResult();
		}else if(type == LogicType.deleteMessage){
			logicObj = new DeleteResult();
		}else if(type == LogicType.nvrRecord){
			logicObj = new NvrRecordListInfo();
		}else if(type == LogicType.setRingParam){
			logicObj = new SetRingParam();
		}else if(type == LogicType.activeRing){
			logicObj = new ActiveRing();
		}else if(type == LogicType.checkVersion){
			logicObj = new VersionInfo();
		}else if(type == LogicType.modifyPwd){
			logicObj = new ModifyPwdResult();
		}else if(type == LogicType.getResetCode){
			logicObj = new GetResetCodeResult();
		}else if(type == LogicType.resetPwd){
			logicObj = new ResetPwdResult();
		}else if(type == LogicType.sendRegisterSms){
			logicObj = new RegisterSendSmsResult();
		}else if(type == LogicType.register){
			logicObj = new RegisterResult();
		}else if(type == LogicType.faceList){
			logicObj = new FaceResult();
		}
		return logicObj;
	}
}
