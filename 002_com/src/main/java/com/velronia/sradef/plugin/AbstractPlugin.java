package com.velronia.sradef.plugin;

import com.velronia.sradef.auth.RequestHandler;

/**
 * Base class for plugins; each plugin supplies its sort order.
 */
abstract public class AbstractPlugin extends RequestHandler {
	public abstract int getSortOrder();
	
}
