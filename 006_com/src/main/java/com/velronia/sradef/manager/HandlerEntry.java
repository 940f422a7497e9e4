/*
 * Holds one configured handler with the name and order read for it from the mapping file.
 */
package com.velronia.sradef.manager;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

public class HandlerEntry {
	
	private PluginHandler handler;
	private String name;
	private int order;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}
	
	public void setHandler(PluginHandler h) {
		handler = h;
	}
	
	/**
	 * Joins the controller path, this entry's name and the handler's name and base path with
	 * decoded separators; the handler must be set first or this throws NullPointerException.
	 */
	public String describe() {
		return new StringBuilder(StringDecoder.decode("")).append(StaticConfig.getInstance().getControllerPath()).append(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).append(handler.getName()).append(StringDecoder.decode("")).append(handler.getBasePath()).append(StringDecoder.decode("")).toString();
	}
	
	public int getOrder() {
		return order;
	}
	
	public PluginHandler getHandler() {
		return handler;
	}
}
