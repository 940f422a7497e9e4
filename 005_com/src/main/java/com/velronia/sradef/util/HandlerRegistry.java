/*
 * A singleton that holds at most one RequestFilter and passes admin requests to it. handle returns
 * false when the context is null or no filter is set, and otherwise returns the filter's result.
 * replaceHandler swaps in a new filter and hands back the previous one, so a caller can restore it
 * later.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.interfaces.RequestFilter;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandlerRegistry {
	private static HandlerRegistry instance = null;
	private RequestFilter handler = null;

	/**
	 * Default constructor
	 */
	private HandlerRegistry() {
	}

	/**
	 * Singleton implementation
	 * 
	 * @return instance of the registry
	 */
	public static HandlerRegistry getInstance() {
		if (HandlerRegistry.instance != null) {
			return HandlerRegistry.instance;
		} else {
			HandlerRegistry.instance = new HandlerRegistry();
			return HandlerRegistry.instance;
		}
	}

	public boolean handle(AdminWorker context, HttpServletRequest request,
			HttpServletResponse response) {
		if (context == null) {
			return false;
		}
		if (handler != null) {
			return handler.handle(context, request, response);
		}
		return false;
	}

	/**
	 * Passing null removes the filter, after which handle always returns false.
	 */
	public RequestFilter replaceHandler(RequestFilter newHandler) {
		RequestFilter o = handler;
		this.handler = newHandler;
		return o;
	}
}
