package com.velronia.syncrify.users;

import unnamed.StringDecoder;

/**
 * This class represents the properties of a single User Group.
 *
 */
public class DefaultUserGroupHolder {

	public static final String GROUP_ID = "groupId";
	public static final String GROUP_NAME = "groupName";
	public static final String MANAGER_EMAIL = "mgrEmail";
	public static final String REPORT_TIME = "";
	public static final String PASSWORD = "mgrPassport";

	public static final int DEFAULT_GROUP_ID = 0;
	public static final String DEFAULT_GROUP_NAME = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

	private int groupId;
	private String groupName;
	private String managerEmail;
	private String password;
	private String repTime;

	/**
	 * @return the manager's email address
	 */
	public String getManagerEmail() {

		return managerEmail;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the repTime
	 */
	public String getRepTime() {
		return repTime;
	}

	/**
	 * @param managerEmail the managerEmail to set
	 */
	public void setManagerEmail(String managerEmail) {
		this.managerEmail = managerEmail;
	}

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @param repTime the repTime to set
	 */
	public void setRepTime(String repTime) {
		this.repTime = repTime;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
