/*
 * A batch of alarms with its total count and highest alarm id; an unset total is null and an unset
 * maxAlarmId is 0.
 */
package com.selbenix.pocketdisk.bean;

import java.util.List;

public class AlarmLogList {
	private List<AlarmLogBean> alarmLogs;
	private Integer total;
	private int maxAlarmId;

	public List<AlarmLogBean> getAlarmLogs() {
		return alarmLogs;
	}

	public Integer getTotal() {
		return total;
	}

	public int getMaxAlarmId() {
		return maxAlarmId;
	}
}
