package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.VersionManager;

public class GetBuildNumber extends PageHandler{
	public GetBuildNumber() {
		super();
	}

	@Override
	public boolean handle() {
		this.displayText(VersionManager.getInstance().getBuildNumber() + "");
		return true;
	}
}
