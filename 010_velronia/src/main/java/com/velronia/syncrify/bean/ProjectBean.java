/*
 * Holds a project's name, repository path, encryption flag and list of users.
 */
package com.velronia.syncrify.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the information about a project: its name, repository path,
 * encryption flag and users.
 *
 */
public class ProjectBean {

	protected boolean encrypted;
	protected String name;
	protected List<ProjectUserBean> users;
	protected String repostoryPath;
	
	public ProjectBean () {
		// The user list starts empty, so getUsers returns a list on a fresh bean. The getter hands
		// out this same list, and with no setter, callers add users to it directly.
		users = new ArrayList<ProjectUserBean> ();
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<ProjectUserBean> getUsers() {
		return users;
	}
	public void setRepostoryPath(String repostoryPath) {
		this.repostoryPath = repostoryPath;
	}
	public String getRepostoryPath() {
		return repostoryPath;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
