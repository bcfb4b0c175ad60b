/*
 * Serializable record of one camera, the NVR it belongs to and the SIP endpoint it is reached
 * through. Equality and hashing go by cameraNo alone, so two records with different ids but the
 * same serial count as one camera in sets and maps.
 */
package com.selbenix.doorbell.act;

import java.io.Serializable;

public class CameraClientInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	//数据库序列号
	public int id;
	//设备序列号对应设备名称
	public String name;
	//设备序列号
	public String cameraNo;
	//设备在线状态
	public int status;
	//所属NVR
	public String nvrNo;
	//nvr鉴权码
	public String authCode;
	public String sipAddress;
	public String sipPort;

	public CameraClientInfo(int id, String name, String cameraNo, int status,String nvrNo,String authCode,String sipAddress,String sipPort) {
		super();
		this.id = id;
		this.name = name;
		this.cameraNo = cameraNo;
		this.status = status;
		this.nvrNo = nvrNo;
		this.authCode = authCode;
		this.sipAddress = sipAddress;
		this.sipPort = sipPort;
	}

	public CameraClientInfo() {
		
	}
	
	public CameraClientInfo(String serialNum) {
		this.cameraNo=serialNum;
	}

	public CameraClientInfo(int id, String name, String cameraNo, int status) {
		super();
		this.id = id;
		this.name = name;
		this.cameraNo = cameraNo;
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null){
			if(this == o){
				result = true;
			}else if(o instanceof CameraClientInfo){
				CameraClientInfo other = (CameraClientInfo) o;
				// Null-safe comparison: two records that both lack a serial are equal, while a
				// null on only one side is not.
				if(other.cameraNo == null ? this.cameraNo == null : other.cameraNo.equals(this.cameraNo)){
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// 与equals保持一致，按设备序列号计算
		return cameraNo != null ? cameraNo.hashCode() : 0;
	}	
}
