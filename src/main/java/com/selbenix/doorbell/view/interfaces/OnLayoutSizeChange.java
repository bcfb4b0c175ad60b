/*
 * Callback carrying a layout's new width and height together with the previous ones.
 */
package com.selbenix.doorbell.view.interfaces;

public interface OnLayoutSizeChange {
	void changeSize(int w, int h, int oldw, int oldh);
}
