/*
 * Sends daily notification mail to users on a background thread. sendNotifications starts a thread
 * that logs the start, runs notifyUsers, reloads UserRepository and logs the elapsed time.
 * notifyUsers walks every user from the repository, optionally restricted to one address. Unless
 * forced, it skips anyone already notified since midnight. It records a new last-notification time
 * only when the mail call reports success.
 */
package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.List;

public class NotificationSender {

	/**
	 * Returns at once; the work runs on a new thread, so the caller cannot tell when it finishes
	 * or whether it succeeded. toAddress reaches sendNotificationMail as its last argument.
	 */
	public void sendNotifications(final boolean isForce, final String email, final String toAddress) {
		final Runnable r = new Runnable() {

			@Override
			public void run() {

				String emailStr = unnamed.StringDecoder.decode("");
				// emailStr only labels the log lines. notifyUsers gets the raw email, so null
				// means every user.
				if ((email != null) && (!email.isEmpty())) {
					emailStr = email;
				}
				final String readySuffix = ReadyStateHolder.isEnabled() ? unnamed.StringDecoder.decode("") : "";

				final long stTime = System.currentTimeMillis();
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode("")+emailStr+readySuffix);
				notifyUsers(isForce, email, toAddress);
				// The reload runs only after every user has been processed.
				UserRepository.getInstance().reload();
				final long gcTime = (System.currentTimeMillis()-stTime);
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode("")+emailStr+unnamed.StringDecoder.decode("")+TGlob.formatTimeWithUnits(gcTime)+readySuffix);
			}

		};

		// Do the work in the background
		new Thread(r).start();
	}

	private void notifyUsers(final boolean isForce, final String email, final String senderName) {
		final List<User> users = UserRepository.getInstance().getAllUsers();

		for (int i = 0; i < users.size(); i++) {
			final User user = users.get(i);

			// When an email is given, only the user whose address matches it case-insensitively is
			// handled.
			if ((email != null) && (!user.getEmail().equalsIgnoreCase(email))) {
				continue;
			}
			final long stTime = System.currentTimeMillis();
			// A user whose last notification is later than today's midnight is skipped unless
			// isForce is set.
			if (!isForce &&
					(user.getLastNotificationDate() > TGlob.calculateMidnightTime())){
				LoggingFW.log(20000, this, unnamed.StringDecoder.decode("")+user.getEmail()+unnamed.StringDecoder.decode(""));
			}

			else {
				ReadyStateHolder r = null;

				// A ReadyStateHolder is created only when this system property equals the expected
				// value; otherwise r stays null and null is passed to sendNotificationMail.
				if (System.getProperty(unnamed.StringDecoder.decode(""), "").equals(unnamed.StringDecoder.decode(""))){
					r = new ReadyStateHolder();
					r.setReadyState(ReadyStateHolder.ReadyState.RS_NOT_READY);

					if (r.getReadyState() == ReadyStateHolder.ReadyState.RS_NOT_READY){
						r.setReportDate(TGlob.calculateDateString());
					} else {
						r = null;
					}
				}

				// Send the notification mail
				if (user.sendNotificationMail(isForce, false, r, senderName)){
					LoggingFW.log(20000, this, unnamed.StringDecoder.decode("")+user.getEmail()+unnamed.StringDecoder.decode("")+(System.currentTimeMillis() - stTime)+unnamed.StringDecoder.decode(""));
					final long lastNotification = System.currentTimeMillis();
					if (LoggingFW.isDebugEnabled("")) {
						LoggingFW.log(10000, "", unnamed.StringDecoder.decode("")+user.getEmail()+unnamed.StringDecoder.decode("")+lastNotification+unnamed.StringDecoder.decode("")+TGlob.formatDate(lastNotification)+"");
					}
					// Stored after a successful send, so a later non-forced run on the same day
					// skips this user.
					user.setLastNotificationDate(lastNotification);
				}
			}
		}
	}
}
