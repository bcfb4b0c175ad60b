/*
 * Single-method callback that asks the listener to refresh the head.
 */
package com.selbenix.doorbell.view.interfaces;

public interface OnRefreshHeadListener {
	void headRefresh();
}
