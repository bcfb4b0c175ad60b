/*
 * Parses the reply to a ring activation request. It first checks the status attribute on the root
 * element. On success it reads a JSON payload from the String node, which yields the NVR address
 * and port. Any exception during parsing marks the object as failed.
 */
package com.selbenix.pocketdisk.model;

import com.google.gson.Gson;
import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class ActiveRing extends XMLParser implements ILogicObj{
	private static final long serialVersionUID = 1L;
	public String nvrAddress;
	public String nvrPort;
	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			// Compares status with "ok", ignoring case. A missing attribute comes back from the
			// DOM as an empty string, so it counts as an error.
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
			}else{
				// Without a String node the reply still counts as a success, but nvrAddress and
				// nvrPort stay null.
				if(this.getNodeByTagName(root,"String") != null){
					// Takes the value of the String node's first child as JSON text. An empty node
					// makes item(0) null, which throws and ends with the error flag set.
					String strJson = this.getNodeByTagName(root,"String").getChildNodes().item(0).getNodeValue();
					Gson gson = new Gson();
					ActiveResult activeResult = gson.fromJson(strJson, ActiveResult.class);
					nvrAddress = activeResult.nvrAddress;
					nvrPort = activeResult.nvrPort;
				}
			}
		}catch (Exception e) {
			setHasError(true);
			e.printStackTrace();
		}
	}
	public class ActiveResult{
		public String nvrAddress;
		public String nvrPort;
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
