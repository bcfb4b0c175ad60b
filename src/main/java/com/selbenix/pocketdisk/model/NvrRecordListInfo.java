/*
 * Decodes the NVR record list reply with Gson as JSON, not XML, into a RecordList. A code of "1"
 * means success and exposes the records. Any other code is stored as the error code, along with
 * its message.
 */
package com.selbenix.pocketdisk.model;

import com.google.gson.Gson;
import com.selbenix.pocketdisk.interfaces.ILogicObj;

import java.util.ArrayList;

public class NvrRecordListInfo extends XMLParser implements ILogicObj{
    private static final long serialVersionUID = 1L;
	public ArrayList<Record> records;
	@Override
	public void parseFromXml(String xmlString) {
		try{	
			Gson gson=new Gson();
			RecordList recordList=gson.fromJson(xmlString, RecordList.class);
			// The code arrives as a string: "1" succeeds and "404" becomes errorCode 404. A null
			// code, or a non-numeric one such as "E1", throws and only sets the error flag,
			// leaving errorCode unset.
			if(recordList.getCode().equals("1")){
				this.setHasError(false);
				records = (ArrayList<Record>) recordList.getRecords();
			}else{
				this.setHasError(true);
				setErrorCode(Integer.parseInt(recordList.getCode()));
				setErrorMsg(recordList.getMsg());
			}
		}catch (Exception e) {
			this.setHasError(true);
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
