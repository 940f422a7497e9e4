/*
 * Holds a user group's id, name, manager credentials, report time and user count. It is built
 * either empty and filled by setters, or copied from a DefaultUserGroupHolder. Groups sort by
 * ascending id.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.users.DefaultUserGroupHolder;

import unnamed.StringDecoder;

/**
 * Bean class holding user group information.
 */
public class UserGroupBean implements Comparable<UserGroupBean> {
	protected int groupId;
	protected String mgrPassword;
	protected String groupName;
	protected String mgrEmail;
	/**
	 * Not copied from the holder; it starts at 0 and is raised through incrementUserCount.
	 */
	protected int userCount;
	/**
	 * Four characters in HHMM form, e.g. "0930".
	 */
	protected String repTime;
	public UserGroupBean() {
		super();
	}
	
	/**
	 * Returns the nicely formatted repTime.
	 * 'repTime' is in form of 'HHMM'.
	 */
	public String getRepTimeFriendly(){
		// Any value that is not exactly four characters, including null, returns a fixed decoded
		// text instead of being passed to CommonUtil.formatTime.
		if( repTime == null || repTime.length() != 4)
			return StringDecoder.xorDecode("");
		return CommonUtil.formatTime(repTime);
	}
	
	public int getGroupId() {
		return groupId;
	}
	public String getMgrEmail() {
		return mgrEmail;
	}
	public void setMgrEmail(String mgrEmail) {
		this.mgrEmail = mgrEmail;
	}
	public void setRepTime(String repTime) {
		this.repTime = repTime;
	}
	public String getRepTime() {
		return repTime;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}	
	
	public String getMgrPassword() {
		return mgrPassword;
	}
	
	public int getUserCount() {
		return userCount;
	}

	public int compareTo(UserGroupBean o) {
		return Integer.compare(this.groupId, o.groupId);
	}

	public void incrementUserCount() {
		userCount++;
	}

	/**
	 * Copies five fields from the holder; userCount is left at 0.
	 */
	public UserGroupBean( DefaultUserGroupHolder dgh ) {
		this.groupId = dgh.getGroupId();
		this.groupName = dgh.getGroupName();
		this.mgrEmail = dgh.getManagerEmail();
		this.mgrPassword = dgh.getPassword();
		this.repTime = dgh.getRepTime();
	}

	public void setMgrPassword(String mgrPassword) {
		this.mgrPassword = mgrPassword;
	}
}
