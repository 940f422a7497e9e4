package com.velronia.syncrify.bean;

/**
 * A user who has access to a project.
 * 
 */
public class ProjectUserBean {

	protected String login;

	protected boolean readonly;

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}

}
