package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

public class BindRing extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;

	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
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
