/*
 * Holds the display data of one file, with a selection flag that starts out false, and turns the
 * raw byte count into readable text when it is built.
 */
package com.selbenix.doorbell.act;

import java.io.Serializable;
import java.text.DecimalFormat;

public class FileBean implements Serializable{

	private static final long serialVersionUID = 1L;
	public String time;
	public String name;
	public String size;
	public String path;
	public boolean isChecked;

	public FileBean(String name, String time, String path, long size) {
		this.name = name;
		this.time = time;
		this.path = path;
		this.isChecked = false;
		this.size = getFileSize(size);
	}

	/**
	 * Scales by powers of 1024 and keeps two decimals, e.g. 1536 becomes 1.50KB and 3145728
	 * becomes 3.00MB; the "#.00" pattern drops the leading zero, so 0 becomes ".00B".
	 */
	private String getFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeStr = "";
		if (fileSize < 1024) {
			fileSizeStr = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeStr = df.format((double) fileSize / 1024) + "KB";
		} else if (fileSize < 1073741824) {
			fileSizeStr = df.format((double) fileSize / 1048576) + "MB";
		} else {
			fileSizeStr = df.format((double) fileSize / 1073741824) + "GB";
		}
		return fileSizeStr;
	}

}
