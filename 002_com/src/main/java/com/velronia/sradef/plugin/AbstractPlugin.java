package com.velronia.sradef.plugin;

import com.velronia.sradef.web.auth.BaseRequestHandler;

/**
 * Base class for plugins; each plugin supplies its sort order.
 */
abstract public class AbstractPlugin extends BaseRequestHandler {
	public abstract int getSortOrder();
	
}
