/*
 * Wraps a single AlarmLogList in the field alarmList.
 */
package com.selbenix.pocketdisk.model;

import com.selbenix.pocketdisk.bean.AlarmLogList;

public class AlarmMessageList {
	private AlarmLogList alarmList;

	public AlarmLogList getAlarmList() {
		return alarmList;
	}
}
