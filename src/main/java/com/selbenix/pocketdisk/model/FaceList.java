/*
 * Holds the list of FaceBean, which is null until filled.
 */
package com.selbenix.pocketdisk.model;

import java.util.List;

public class FaceList {
	private List<FaceBean> faces;

	public List<FaceBean> getFaces() {
		return faces;
	}
}
