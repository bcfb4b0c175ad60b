/*
 * Serializable bean for one record entry, decoded by Gson from JSON. The snake_case keys map onto
 * the camelCase fields through SerializedName.
 */
package com.selbenix.pocketdisk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Record implements Serializable {
	/**
	 * Has no SerializedName, so Gson reads it from the key "id".
	 */
	private Integer id;// 序号
	@SerializedName("camera_no")
	private String cameraNo;// 摄像头编号
	@SerializedName("record_path")
	private String recordPath;// 录像路径
	@SerializedName("start_time")
	private String startTime;// 开始时间
	/**
	 * An Integer, so a missing record_length gives null rather than 0.
	 */
	@SerializedName("record_length")
	private Integer recordLength;// 录像时长
	/**
	 * Read from "play_url". The five-argument constructor never sets it, so it stays null unless
	 * Gson or setPlayUrl fills it.
	 */
	@SerializedName("play_url")
	private String playUrl;// 播放地址

	/**
	 * Leaves every field null; Gson can build instances through this no-argument constructor.
	 */
	public Record() {
		super();
	}

	public Record(Integer id, String cameraNo, String recordPath,
			String startTime, Integer recordLength) {
		super();
		this.id = id;
		this.cameraNo = cameraNo;
		this.recordPath = recordPath;
		this.startTime = startTime;
		this.recordLength = recordLength;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCameraNo() {
		return cameraNo;
	}

	public void setCameraNo(String cameraNo) {
		this.cameraNo = cameraNo;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Integer getRecordLength() {
		return recordLength;
	}

	public void setRecordLength(Integer recordLength) {
		this.recordLength = recordLength;
	}

	public String getRecordPath() {
		return recordPath;
	}

	public void setRecordPath(String recordPath) {
		this.recordPath = recordPath;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

}
