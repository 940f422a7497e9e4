/*
 * A project member built either from a login and readonly flag, or empty for callers that fill the
 * bean fields themselves.
 */
package com.velronia.syncrify.project;

import com.velronia.syncrify.bean.ProjectUserBean;

public class ProjectUser extends ProjectUserBean {

	public ProjectUser(String login, boolean readonly) {
		this.login = login;
		this.readonly = readonly;
	}

	public ProjectUser() {
	}
}
