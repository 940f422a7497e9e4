package com.velronia.syncrify.project;

import com.velronia.syncrify.bean.ProjectUserBean;

/*
 * A project user: login and readonly flag. 
 */
public class ProjectUser extends ProjectUserBean{

	public ProjectUser() {
	}

	public ProjectUser(String login, boolean readonly) {
		this.login = login;
		this.readonly = readonly;
	}

}
