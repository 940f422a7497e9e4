/*
 * Base for plugins that handle requests and report an integer priority.
 */
package com.velronia.sradef.manager;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public abstract class AbstractPlugin extends BaseRequestHandler {
	
	public abstract int getPriority();
	
}
