/*
 * A parsed reply: parseFromXml fills it, the error flag and message report failure, and userData
 * carries a caller's value.
 */
package com.selbenix.pocketdisk.interfaces;

public interface ILogicObj {
	public void parseFromXml(String xmlString);

	public void setUserData(Object userData);

	public Object getUserData();

	public boolean isHasError();

	public void setHasError(boolean hasError);

	public String getErrorMsg();
}
