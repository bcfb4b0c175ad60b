/*
 * Serializable data holder for one nvr entry. It stores identifiers and a name, outer and SIP
 * addresses, an auth code, a visit mode, UDP heartbeat settings, a status and its list of RingBean
 * entries. It has a no-argument constructor and plain getters and setters, and does no checking or
 * conversion.
 */
package com.selbenix.doorbell.bean;

import com.selbenix.pocketdisk.bean.RingBean;

import java.io.Serializable;
import java.util.List;

public class NvrRingListBean implements Serializable {
	/**
	 * Fixed at 1, so a serialized form stays readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private Integer nvrId;
	private String nvrNo;
	private String nvrName;
	private String outerAddress;
	/**
	 * Outer and SIP ports are kept as Strings while udpHeartPort is an Integer; callers convert as
	 * needed.
	 */
	private String outerPort;
	private String outerSipAddress;
	private String outerSipPort;
	private String nvrAuthCode;
	private String visitMode;
	/**
	 * Boxed Integer fields start as null, so callers must check before unboxing.
	 */
	private Integer udpHeartOverdue;
	private Integer udpHeartPort;
	private Integer status;
	private List<RingBean> ringBeanList;

	public NvrRingListBean() {

	}

	public Integer getNvrId() {
		return nvrId;
	}

	public void setNvrId(Integer nvrId) {
		this.nvrId = nvrId;
	}

	public String getNvrNo() {
		return nvrNo;
	}

	public void setNvrNo(String nvrNo) {
		this.nvrNo = nvrNo;
	}

	public String getNvrName() {
		return nvrName;
	}

	public void setNvrName(String nvrName) {
		this.nvrName = nvrName;
	}

	public String getOuterAddress() {
		return outerAddress;
	}

	public void setOuterAddress(String outerAddress) {
		this.outerAddress = outerAddress;
	}

	public String getOuterPort() {
		return outerPort;
	}

	public void setOuterPort(String outerPort) {
		this.outerPort = outerPort;
	}

	public String getOuterSipAddress() {
		return outerSipAddress;
	}

	public void setOuterSipAddress(String outerSipAddress) {
		this.outerSipAddress = outerSipAddress;
	}

	public String getOuterSipPort() {
		return outerSipPort;
	}

	public void setOuterSipPort(String outerSipPort) {
		this.outerSipPort = outerSipPort;
	}

	public String getNvrAuthCode() {
		return nvrAuthCode;
	}

	public void setNvrAuthCode(String nvrAuthCode) {
		this.nvrAuthCode = nvrAuthCode;
	}

	public String getVisitMode() {
		return visitMode;
	}

	public void setVisitMode(String visitMode) {
		this.visitMode = visitMode;
	}

	public Integer getUdpHeartOverdue() {
		return udpHeartOverdue;
	}

	public void setUdpHeartOverdue(Integer udpHeartOverdue) {
		this.udpHeartOverdue = udpHeartOverdue;
	}

	public Integer getUdpHeartPort() {
		return udpHeartPort;
	}

	public void setUdpHeartPort(Integer udpHeartPort) {
		this.udpHeartPort = udpHeartPort;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Returns the stored list reference itself, so changes made through it show up in this bean.
	 */
	public List<RingBean> getRingBeanList() {
		return ringBeanList;
	}

	public void setRingBeanList(List<RingBean> ringBeanList) {
		this.ringBeanList = ringBeanList;
	}
}
