/*
 * Each print call builds a new UpdateManager and returns its description, trimmed.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.util.UpdateManager;

public class VersionBean {

	public String print(){
		UpdateManager um = new UpdateManager();
		return um.describe().trim();
	}
}
