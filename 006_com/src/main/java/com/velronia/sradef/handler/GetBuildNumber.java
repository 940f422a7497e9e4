package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;

/**
 * Return the build number of the currently running program.
 *
 */
public class GetBuildNumber extends BaseRequestHandler {

	@Override
	public boolean handle() {
		this.displayText( VersionManager.getInstance().getBuildNumber() +"");
		return true;
	}
	
}
