package com.velronia.sradef.plugin;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

/** Base class for writing extensions to the application */
public abstract class PluginBase extends BaseRequestHandler {

	/** Returns the priority of this handler. */
	public abstract int getPriority();
}
