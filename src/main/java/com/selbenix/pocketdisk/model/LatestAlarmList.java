/*
 * Parses the newest-alarms reply. On an "ok" status it decodes the String node's JSON into an
 * AlarmMessageList and keeps only the AlarmLogList inside it. Error replies fill in error info
 * from the root, and exceptions set the error flag.
 */
package com.selbenix.pocketdisk.model;

import com.google.gson.Gson;
import com.selbenix.pocketdisk.bean.AlarmLogList;
import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class LatestAlarmList extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;
	public AlarmLogList alarmLogList;
	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
			}else{
				if(this.getNodeByTagName(root,"String") != null){
					String strJson = this.getNodeByTagName(root,"String").getChildNodes().item(0).getNodeValue();
					Gson gson = new Gson();
					// The JSON is read as a wrapper and only its alarm list is kept, so the
					// wrapper's other fields are dropped. A JSON null makes fromJson return null;
					// the next call then throws, and the catch turns that into an error.
					AlarmMessageList alarmMessageList = gson.fromJson(strJson, AlarmMessageList.class);
					alarmLogList = alarmMessageList.getAlarmList();
				}
			}
		}catch (Exception e) {
			setHasError(true);
			e.printStackTrace();
		}
	}
	
	private Object userData;
	@Override
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	@Override
	public Object getUserData() {
		return userData;
	}
}
