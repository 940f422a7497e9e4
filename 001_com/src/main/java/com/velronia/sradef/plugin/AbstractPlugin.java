package com.velronia.sradef.plugin;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

public abstract class AbstractPlugin extends ServletHelperBase {

	/**
	 * Returns the priority of this plugin.
	 * 
	 * @return The priority
	 */
	public abstract int getPriority();

}
