/*
 * Receives the outcome of a request, either the parsed object or an ErrorInfo, tagged with the
 * request's LogicType.
 */
package com.selbenix.pocketdisk.interfaces;

import com.selbenix.pocketdisk.interfaces.IApplication.LogicType;
import com.selbenix.pocketdisk.model.ErrorInfo;

public interface IApplicationListener {
	public void onApplicationLoaded(ILogicObj obj, LogicType type);

	public void onApplicationError(ErrorInfo obj, LogicType type);
}
