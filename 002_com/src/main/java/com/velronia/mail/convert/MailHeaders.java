package com.velronia.mail.convert;

/** Values ContentTypeParser builds its message ids and checks its counts with. */
public interface MailHeaders {
	/** Seeds the numbers of the message ids it generates: the time the class was loaded. */
	long messageIdSeed = System.currentTimeMillis();
	/** A count is a whole number of these steps (or steps.fraction). */
	int COUNT_STEP = 1000;
}
