/*
 * Answers a request with VersionManager's build number, written out as plain text.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.VersionManager;

public class GetBuildNumber extends WorkerHandler{
	public GetBuildNumber() {
		super();
	}

	@Override
	public boolean handle() {
		this.displayText(VersionManager.getInstance().getBuildNumber() + "");
		return true;
	}
}
