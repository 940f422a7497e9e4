package com.velronia.smtpgateway.smtp;

/**
 * Retry bookkeeping kept for a queued message.
 */
final class QueueRetryState {

	long lastAttemptTime;

	int attemptCount;

	String lastError;

	QueueRetryState() {
		this.lastAttemptTime = 0;
		this.attemptCount = 0;
		this.lastError = null;
	}
}
