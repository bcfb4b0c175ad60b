/*
 * Parses an alarm list reply. When the root status is "ok" in any case, it keeps the raw JSON text
 * from the String node in mJsonStr for later decoding. Otherwise it reads the error details from
 * the root. Exceptions set the error flag.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class AlarmList extends XMLParser implements ILogicObj{
	private static final long serialVersionUID = 1L;
	public String mJsonStr;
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
					// Stored undecoded. It stays null when there is no String node, even though
					// the reply counts as a success.
					mJsonStr = this.getNodeByTagName(root,"String").getChildNodes().item(0).getNodeValue();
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
