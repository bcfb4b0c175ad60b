package com.selbenix.pocketdisk.model;

import java.util.List;

/**
 * JSON reply of the NVR recordlist call; code "1" means success.
 */
public class RecordList {
	private String code;
	private String msg;
	private List<Record> records;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<Record> getRecords() {
		return records;
	}
}
