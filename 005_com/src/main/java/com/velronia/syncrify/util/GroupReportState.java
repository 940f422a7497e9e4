/*
 * Tracks when a group's report was last sent. Equality and hashing use only groupId, so two states
 * for the same group match in hashed collections whatever their lastSentTime or owner.
 */
package com.velronia.syncrify.util;

class GroupReportState
{
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof GroupReportState)
		{
			if (this.groupId == ((GroupReportState)obj).groupId)
				return true;
			else
				return false;
		}
		return false;
	}

	int groupId;
	long lastSentTime;
	final OnDemandReporter owner;

	GroupReportState(OnDemandReporter od, int groupId)
	{
		owner = od;
		this.groupId = groupId;
	}
	
	public int hashCode()
	{
		return ((Integer)groupId).hashCode();
	}
}
