/*
 * Serializable face picture entry with an id, name and URL; of these, only the id can be changed
 * after creation, through setId.
 */
package com.selbenix.pocketdisk.model;

import java.io.Serializable;

public class FaceBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String imgName;
	private String imgUrl;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getImgName() {
		return imgName;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
