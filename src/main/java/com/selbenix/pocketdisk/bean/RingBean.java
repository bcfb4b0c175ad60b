/*
 * Serializable data bean for one ring entry: ids, name, NVR and SIP addresses, dates, numeric
 * enable flags, battery, recording and face options. All fields are public and use wrapper types,
 * so any of them can be null when the source leaves it out.
 */
package com.selbenix.pocketdisk.bean;

import java.io.Serializable;
import java.util.Date;

public class RingBean implements Serializable {
	public Integer id;

	public Integer binderId;

	public String name;

	public String nvrNo;

	public String authCode;

	public Integer nvrId;

	public String serialNo;

	public String type;

	public Date bindTime;

	public Integer seniorEnable;

	public Integer pushEnable;

	public String seniorOption;

	public Integer messageEnable;

	public Date lastModifyTime;

	public Date createTime;

	public Integer status;
	
	public String sipAddress;
	
	public String sipPort;
	
	public String nvrAddress;
	
	public Integer battery;
	
	public Integer record;
	
	public String recordStrategy;
	
	public Integer messageTime;
	
	public Integer faceEnable;
	
	public Integer faceVisable;
}
