package com.velronia.commons.net.mail;

/**
 * Told, while a message goes out to the MX hosts, which host and MX priority is tried and on
 * which attempt.
 */
public interface MessageSenderListener {
	public void setActualHost(String host);
	public void setMXPriority(int priority);
	public void setAttemptNumber(int attemptNumber);
}
