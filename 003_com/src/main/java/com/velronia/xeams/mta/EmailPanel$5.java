package com.velronia.xeams.mta;

import app.support.FileUtils;

import java.awt.Component;

/**
 * Shows the message in an error dialog over the given component; run it on the event dispatch
 * thread.
 */
final class EmailPanel$5 implements Runnable {
	
	private final Component component;
	private final String message;

	EmailPanel$5(EmailPanel panel, Component component, String message) {
		this.component = component;
		this.message = message;
	}

	@Override
	public final void run() {
		FileUtils.showError(component, message);
	}
}
