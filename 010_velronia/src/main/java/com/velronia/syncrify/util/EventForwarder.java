/*
 * Lazily created singleton that passes each path and event pair to the one ChangeHandler2 set
 * through setTarget; while no target is set, events are dropped.
 */
package com.velronia.syncrify.util;

import com.velronia.syncrify.contract.ChangeHandler2;

/**
 * Forwards change events to a single registered handler, if one is set.
 * */
public class EventForwarder {

	private static EventForwarder instance = null;
	private ChangeHandler2 target;

	public void forward(String relativePath, String event) {
		if (target != null) {
			this.target.handle(relativePath, event);
		}
	}

	private EventForwarder() {
	}

	public void setTarget(ChangeHandler2 handler) {
		this.target = handler;
	}

	public static EventForwarder getInstance() {
		if (instance == null) {
			instance = new EventForwarder();
		} 
		return instance;
	}
}
