/*
 * Callback handing the view a message object, a function name and an int array of points.
 */
package com.selbenix.doorbell.view.interfaces;

public interface OnViewCallBack {
	void showView(Object message, String func, int[] msgPoint);
}
