/*
 * Single-method callback that asks the listener to refresh the footer.
 */
package com.selbenix.doorbell.view.interfaces;

public interface OnRefreshFooterListener {
	void refreshFooter();
}
