/*
 * Serializable record of one doorbell alarm that exposes only getters. It names its ring by ringId
 * and ringName and points to a thumbnail, a file and a message URL.
 */
package com.selbenix.pocketdisk.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * One alarm. alarmType: "0" press, "1" long stay, "3" video message, "4" low battery,
 * "6" text in alarmInfo.
 */
public class AlarmLogBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The Integer fields can be null when a value is absent, while the int ringId reads 0.
	 */
	private Integer id;
	private String tid;
	private int ringId;
	private String ringName;
	private String alarmType;
	private String alarmInfo;
	private Date createTime;
	private String thumb;
	private String file;
	private String msgUrl;
	private Integer song;

	public Integer getId() {
		return id;
	}

	public String getTid() {
		return tid;
	}

	public int getRingId() {
		return ringId;
	}

	public String getRingName() {
		return ringName;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public String getAlarmInfo() {
		return alarmInfo;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getThumb() {
		return thumb;
	}

	public String getFile() {
		return file;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public Integer getSong() {
		return song;
	}
}
