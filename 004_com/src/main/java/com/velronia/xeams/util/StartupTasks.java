package com.velronia.xeams.util;

import com.velronia.xeams.pdf.PasswordInviteSender;
import com.velronia.xeams.users.NotificationScheduler;

/**
 * The scheduled tasks that nothing else starts: the users' notification reports and the encrypted-mail password
 * invitations. Each registers itself with the task scheduler as it is created.
 */
public final class StartupTasks {

	private StartupTasks() {
	}

	/**
	 * Creates the tasks, once the rules engine is up.
	 */
	public static void runAll() {
		NotificationScheduler.getInstance();
		PasswordInviteSender.getInstance();
	}
}
