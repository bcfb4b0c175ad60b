/*
 * Parses a version check reply from XML into an update status, version, modification time, size
 * and download address, using XMLParser's DOM helpers and error fields. parseFromXml must run
 * before the getters mean anything; until then force is NoUpdate and size is 0. Any failure while
 * parsing, including a missing or out-of-range force, leaves the object marked as having an error.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.interfaces.ILogicObj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Version check reply: force (0 no update, 1 can update, 2 must update), version, last_modified,
 * size and update_url are children of result_info/result.
 */
public class VersionInfo extends XMLParser implements ILogicObj {
	private static final long serialVersionUID = 1L;

	public static enum UpdateStatus {
		NoUpdate, CanUpdate, MustUpdate
	}

	private UpdateStatus force = UpdateStatus.NoUpdate;
	private String version;
	private String last_modified;
	private long size;
	private String update_url;

	@Override
	public void parseFromXml(String xmlString) {
		try{
			Element root = buildXML(xmlString);
			String status = root.getAttribute("status");
			// Any status other than ok, case ignored, counts as an error; a missing attribute
			// reads as an empty string and so is an error too.
			setHasError(!status.equalsIgnoreCase("ok")?true:false);
			if(this.isHasError()){
				obtainErrorInfo(root);
			}else{
				Node result = getNodeByTagName(root, "result");
				// The number indexes the enum in declaration order, so "2" gives MustUpdate; a
				// value above 2, or a missing force node, throws and lands in the catch below.
				force = UpdateStatus.values()[Integer.parseInt(getNodeText(result, "force").trim())];
				version = getNodeText(result, "version");
				last_modified = getNodeText(result, "last_modified");
				String sizeStr = getNodeText(result, "size");
				size = sizeStr == null ? 0 : Long.parseLong(sizeStr.trim());
				update_url = getNodeText(result, "update_url");
			}
		}catch (Exception e) {
			setHasError(true);
			e.printStackTrace();
		}
	}

	public UpdateStatus getForce() {
		return force;
	}

	public String getVersion() {
		return version;
	}

	public String getLast_modified() {
		return last_modified;
	}

	public long getSize() {
		return size;
	}

	public String getUpdate_url() {
		return update_url;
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
