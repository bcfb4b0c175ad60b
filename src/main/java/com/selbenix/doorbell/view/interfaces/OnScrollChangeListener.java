/*
 * Scroll listener reporting top or bottom reached, a head or foot offset with an alpha value, and
 * raw scroll coordinates.
 */
package com.selbenix.doorbell.view.interfaces;

public interface OnScrollChangeListener {
	void topOrbottom(boolean top , boolean bottom);
	
	void offset(boolean isHead , float offset,int offsetAlph);
	
	void ScrollChange(int x, int y, int oldx, int oldy);
}
