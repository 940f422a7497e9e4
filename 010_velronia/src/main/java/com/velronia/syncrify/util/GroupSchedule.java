package com.velronia.syncrify.util;

/**
 * <p>Holds the report state of a group.</p>
 * 
 *
 */
class GroupSchedule {

	/** The last time when an email was sent out for this particular group. */
	long lastSentTime;
	
	/** Parent object is passed through the constructor. Unused elsewhere. */
	@SuppressWarnings("unused")
	final GroupReportScheduler owner ;

	/** ID of the group associated with this object. */
	int groupId;
	
	/**
	 * Two entries are equal when they have the same group ID.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof GroupSchedule) {
			if (this.groupId == ((GroupSchedule) obj).groupId) {
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Initializes the object and sets the parent object that created it
	 * @param owner
	 */
	GroupSchedule(GroupReportScheduler owner, int groupId){
		this.owner = owner;
		this.groupId = groupId;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(groupId);
	}
}
