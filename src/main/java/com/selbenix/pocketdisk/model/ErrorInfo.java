/*
 * Mutable pair of a numeric error code and a message, handed to onApplicationError; an unset code
 * is 0.
 */
package com.selbenix.pocketdisk.model;

public class ErrorInfo {
	private int errorCode;
	private String errorMsg;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
