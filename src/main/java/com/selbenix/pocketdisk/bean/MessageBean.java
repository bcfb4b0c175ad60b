/*
 * One stored message with an id, thumbnail, file and creation time, read through getters only;
 * unset fields are null.
 */
package com.selbenix.pocketdisk.bean;

import java.util.Date;

public class MessageBean {
	private Integer id;
	private String thumb;
	private String file;
	private Date createTime;

	public Integer getId() {
		return id;
	}

	public String getThumb() {
		return thumb;
	}

	public String getFile() {
		return file;
	}

	public Date getCreateTime() {
		return createTime;
	}
}
