/*
 * Parses the reply to a ring check. On an "ok" status it decodes the JSON in the String node into
 * a RingBean with Gson; otherwise it collects the error info from the root. Any parse failure,
 * including malformed JSON, sets the error flag.
 */
package com.selbenix.pocketdisk.model;

import com.google.gson.Gson;
import com.selbenix.pocketdisk.bean.RingBean;
import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class CheckRing extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;
	public RingBean ringBean;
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
					// Gson matches JSON keys to RingBean's public field names. Unknown keys are
					// skipped, and missing ones leave their fields null.
					ringBean = gson.fromJson(strJson, RingBean.class);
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
