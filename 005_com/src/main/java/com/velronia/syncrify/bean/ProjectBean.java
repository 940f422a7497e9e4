package com.velronia.syncrify.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A project with a name, its fully qualified repository path, an indication of whether it is encrypted, and a list of users who are allowed
 * to access the project.
 * 
 */
public class ProjectBean {

	protected String name; // Name of the project

	protected boolean encrypted;

	protected String repostoryPath; // Fully qualified directory to which data will be dumped

	/** List of associated users (can be empty) */
	protected List<ProjectUserBean> users = new ArrayList<ProjectUserBean>();

	/**
	 * Returns the list of the users
	 * @return
	 */
	public List<ProjectUserBean> getUsers() {
		return users;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public String getRepostoryPath() {
		return repostoryPath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setRepostoryPath(String path) {
		this.repostoryPath = path;
	}

	public void setEncrypted(boolean f) {
		encrypted = f;
	}
}
