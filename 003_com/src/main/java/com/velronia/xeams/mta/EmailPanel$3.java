package com.velronia.xeams.mta;

import app.support.FileUtils;

/**
 * Appends one line to the owner's SMTP log area; a null message is written as "NULL".
 */
final class EmailPanel$3 implements Runnable {
	
	private EmailPanel owner;
	private final String message;

	EmailPanel$3(EmailPanel panel, String message) {
		this.owner = panel;this.message = message;
	}

	@Override
	public final void run() {
		System.out.println("Message = " + message);
		if (message == null) {
			owner.txtSMTPLog.append("NULL " + FileUtils.lineSeparator);
		} else {
			owner.txtSMTPLog.append(message + FileUtils.lineSeparator);
		}
	}
}
