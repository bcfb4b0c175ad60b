/*
 * Serializable wrapper that holds a list of NvrRingListBean objects so the whole collection can be
 * passed or serialized as one object.
 */
package com.selbenix.doorbell.bean;

import java.io.Serializable;
import java.util.List;

public class NvrRingListBeanList implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<NvrRingListBean> nvrRingListBeanList;

	public NvrRingListBeanList() {

	}

	public List<NvrRingListBean> getNvrRingListBeanList() {
		return nvrRingListBeanList;
	}

	public void setNvrRingListBeanList(List<NvrRingListBean> nvrRingListBeanList) {
		this.nvrRingListBeanList = nvrRingListBeanList;
	}

}
