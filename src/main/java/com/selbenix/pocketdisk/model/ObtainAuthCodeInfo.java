/*
 * Parses the connect reply the same way LoginInfo does. An "ok" status, matched in any case, leads
 * to reading the three fields from result; any other status fills the error details.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Connect reply: connect_code, user_name and user_id are children of result_info/result.
 */
public class ObtainAuthCodeInfo extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;
	/**
	 * The three fields are set only on success and stay null after an error status or an
	 * exception.
	 */
	private String connectCode;
	private String userName;
	private String userId;

	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
			}else{
				// The result node is found by tag name from the root, then each field by its child
				// tag.
				Node result = getNodeByTagName(root, "result");
				connectCode = getNodeText(result, "connect_code");
				userName = getNodeText(result, "user_name");
				userId = getNodeText(result, "user_id");
			}
		}catch (Exception e) {
			// Any exception during parsing marks the reply as failed.
			setHasError(true);
			e.printStackTrace();
		}
	}

	public String getConnectCode() {
		return connectCode;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The caller's value, which parsing leaves untouched.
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
