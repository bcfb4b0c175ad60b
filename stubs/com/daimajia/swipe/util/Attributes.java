// Stands in for com.daimajia.swipe.util.Attributes (library not served): the open modes of a swipe adapter.
package com.daimajia.swipe.util;

public class Attributes {
	public enum Mode {
		Single, Multiple
	}
}
