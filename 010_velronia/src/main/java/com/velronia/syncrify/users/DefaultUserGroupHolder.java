/*
 * Plain mutable holder for one user group's settings, filled field by field through setters that
 * check nothing, and read and written by the group manager.
 */
package com.velronia.syncrify.users;

import unnamed.StringDecoder;

/**
 * Holds the settings of one user group: its id, name, manager e-mail, manager password and report time.
 */
public class DefaultUserGroupHolder {

	private String groupName, managerEmail, repTime, password;
	/**
	 * Stays 0 until set, which equals DEFAULT_GROUP_ID, so an unset holder is treated as the
	 * default group.
	 */
	private int groupId;

	/**
	 * The manager always keeps one group with this id, and its add and remove methods ignore ids
	 * of 0 or less.
	 */
	public static final int DEFAULT_GROUP_ID = 0;
	public static final String DEFAULT_GROUP_NAME = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	/**
	 * These keys name the child elements of each group node in the XML file.
	 */
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String MANAGER_EMAIL = "mgrEmail";
	public static final String PASSWORD = "mgrPassport";
	public static final String REPORT_TIME = "";

	public DefaultUserGroupHolder() {
	};

	public void setRepTime(String t) {
		repTime = t;
	}

	public void setManagerEmail(String mgrEmail) {
		managerEmail = mgrEmail;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupId(int i) {
		groupId = i;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getRepTime() {
		return repTime;
	}

	public String getPassword() {
		return password;
	}

	public String getManagerEmail() {
		return managerEmail;
	}
}
