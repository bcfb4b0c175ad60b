/*
 * Parses the login reply with the XMLParser helpers. The root's status attribute decides whether
 * the error details or the code are read.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;

/**
 * Login reply: the login code sits in result_info/result and is traded for a connect code.
 */
public class LoginInfo extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;
	private String code;

	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			// Any status other than "ok", in any letter case, marks an error.
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
			}else{
				code = getNodeText(getNodeByTagName(root, "result_info"), "result");
			}
		}catch (Exception e) {
			// A parse failure also marks the error, and code stays null.
			setHasError(true);
			e.printStackTrace();
		}
	}

	public String getCode() {
		return code;
	}

	/**
	 * Kept for the caller; parsing never touches it.
	 */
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
