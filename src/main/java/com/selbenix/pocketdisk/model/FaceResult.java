/*
 * Parses the face list reply. When the root status is "ok" in any case, it keeps the String node's
 * text as raw JSON in mJsonStr; otherwise it reads the error info. An exception anywhere in
 * parsing, such as one from an empty String node, sets the error flag.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class FaceResult extends XMLParser implements ILogicObj {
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
			    	if (this.getNodeByTagName(root, "String") != null) {
						// When the node is absent, mJsonStr keeps its previous value, which is
						// null for a new object.
						mJsonStr = getNodeByTagName(root, "String")
								.getChildNodes().item(0).getNodeValue();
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
