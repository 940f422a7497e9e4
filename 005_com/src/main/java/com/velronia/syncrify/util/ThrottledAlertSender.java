package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/***********************************************************************************************************************
 * This class is used to send out alert emails in cases such as low disk space, quota usage, newly created users and
 * configuration changes. However, such events can easily result in high frequency. For example, a disk may be running
 * out of space and users may be uploading files constantly. As a result, we would end up sending the same email in
 * response to each upload request. Obviously, we do not want to do that. This class ensures that a certain type of
 * email is sent out at a bounded rate.
 **********************************************************************************************************************/
public class ThrottledAlertSender {

	private Hashtable<String, Long> lastSent = new Hashtable<String, Long>();
	private static ThrottledAlertSender instance = null;

	/*******************************************************************************************************************
	 * Returns only instance of this class.
	 * 
	 * @return
	 *         Singleton instance of this class.
	 ******************************************************************************************************************/
	public static ThrottledAlertSender getInstance() {

		if (instance == null) {
			instance = new ThrottledAlertSender();
		}
		return instance;
	}

	/*******************************************************************************************************************
	 * Constructor.
	 ******************************************************************************************************************/
	private ThrottledAlertSender() {
	}

	/*******************************************************************************************************************
	 * Sends a low disk space alert for the given folder. It ensures that at most one email is sent every 10 minutes.
	 * @param aFolder
	 *             Folder on the disk
	 ******************************************************************************************************************/
	public void sendLowDiskAlert(File aFolder) {

		if (aFolder == null) {
			return;
		}

		// First check if last sending did not happen within last 10 minutes
		Long lastStamp = this.lastSent.get(StringDecoder.decode(""));
		if (lastStamp != null) {
			if (lastStamp.longValue() > System.currentTimeMillis() - 600000L) {
				return;
			}
		}

		// Send email, update the timestamp
		this.lastSent.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));
		purgeOldEntries();

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));

		// Folders inside the public repository get an additional note in the email
		boolean startsWith = aFolder.getAbsolutePath().startsWith(AppEnvironment.getInstance().getTempDir());

		// Create email content
		StringBuffer m = new StringBuffer();
		m.append(StringDecoder.decode(""));
		m.append(StringDecoder.decode(""))
				.append(CommonUtil.formatSize(aFolder.getFreeSpace()))
				.append(StringDecoder.decode("") + aFolder.getAbsolutePath())
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getHostNameSilently())
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getLocalIp())
				.append(StringDecoder.decode(""));

		if (startsWith) {
			m.append(StringDecoder.decode(""));
			m.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		}

		sendMail(StringDecoder.decode(""), m.toString());
	}

	/*******************************************************************************************************************
	 * Sends email to listed ids with given subject and body.
	 * 
	 * @param subject
	 * @param body
	 *            Body of a message
	 * @return
	 *         Returns <code>true</code> if email was was sent successfully, otherwise returns <code>false</code>
	 ******************************************************************************************************************/
	public boolean sendMail(String subject, String body) {

		JavaMailWrapper mailer = BaseRequestHandler
				.getMailer(StringDecoder.decode(""));
		try {
			mailer.sendMessage(
					AppConfig.getInstance().getStringValue(""), "", "", subject, body);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	/*******************************************************************************************************************
	 * Remove entries that are older than one hour.
	 ******************************************************************************************************************/
	private void purgeOldEntries() {
		Enumeration<String> keys = this.lastSent.keys();
		List<String> toBeRemovedKeys = new ArrayList<String>();
		while (keys.hasMoreElements()) {
			String s = keys.nextElement();
			Long lastStamp = this.lastSent.get(s);
			if (lastStamp != null) {
				if (lastStamp.longValue() < System.currentTimeMillis() - 3600000L) {
					toBeRemovedKeys.add(s);
				}
			}
		}

		for (int i = 0; i < toBeRemovedKeys.size(); i++) {
			this.lastSent.remove(toBeRemovedKeys.get(i));
		}
	}

	/*******************************************************************************************************************
	 * Sends an alert to the configured list of recipients when a user is created.
	 * @param newUser
	 *             Data related to a newly created user
	 * @param clientIp
	 *             IP address of computer from which the request was received
	 * @return
	 *         Status of email notification (<code>true</code> if successful)
	 ******************************************************************************************************************/
	public boolean sendUserNotice(DefaultUserHolder newUser, String clientIp) {

		// Skip the notice depending on the configured setting
		String towList = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
		if (towList.equals(StringDecoder.decode(""))) {
			return true;
		}

		// Log the event and generate the body
		LoggingFW.log(10000, StringDecoder.decode(""),
				StringDecoder.decode(""));

		StringBuffer mesBody = new StringBuffer();
		mesBody.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(newUser.getFullName())
				.append(StringDecoder.decode(""))
				.append(newUser.getLogin())
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getHostNameSilently())
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getLocalIp())
				.append(StringDecoder.decode(""));

		String subject = StringDecoder.decode("") + newUser.getFullName()
				+ StringDecoder.decode("");

		return sendMail(subject, mesBody.toString());
	}

	/*******************************************************************************************************************
	 * Sends out an email alert indicating that the current usage of disk has exceeded the specified quota limit. It
	 * ensures that no two emails are sent within 10 minutes.
	 * @param login
	 *             Account holder's login about which the email has to be sent
	 ******************************************************************************************************************/
	public void sendQuotaReport(String login) {

		// First check if last sending did not happen within last 10 minutes
		Long lastStamp = this.lastSent.get(StringDecoder.decode("") + login);
		if (lastStamp != null) {
			if (lastStamp.longValue() > System.currentTimeMillis() - 600000L) {
				return;
			}
		}

		// Send email, update the timestamp
		this.lastSent.put(StringDecoder.decode("") + login, new Long(System.currentTimeMillis()));
		purgeOldEntries();

		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager()
				.fetchUserHolder(login, null);
		if (userHolder == null) {
			return;
		}

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));

		StringBuffer m = new StringBuffer();
		m.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(userHolder.getFullName())
				.append(StringDecoder.decode(""))
				.append(login)
				.append(StringDecoder.decode(""))
				.append(userHolder.getDiskQuota())
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getHostNameSilently())
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getLocalIp())
				.append(StringDecoder.decode(""));

		String subject = userHolder.getFullName() + StringDecoder.decode("");
		sendMail(subject, m.toString());
	}

	/*******************************************************************************************************************
	 * Sends out an email notice indicating that the configuration file has been updated on the server. It ensures that
	 * no two emails are sent within 10 minutes.
	 ******************************************************************************************************************/
	public void sendConfigNotice() {

		// First check if last sending did not happen within last 10 minutes
		Long lastStamp = this.lastSent.get(StringDecoder.decode(""));
		if (lastStamp != null) {
			if (lastStamp.longValue() > System.currentTimeMillis() - 600000L) {
				return;
			}
		}

		// Send email, update the timestamp
		this.lastSent.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));
		purgeOldEntries();

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		File r = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));

		StringBuffer m = new StringBuffer();
		m.append(StringDecoder.decode(""))
				.append(NetAddresses.getHostNameSilently())
				.append(StringDecoder.decode(""))
				.append(NetAddresses.getLocalIp())
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("") + r.getAbsolutePath()
						+ StringDecoder.decode("")).append(StringDecoder.decode(""));

		sendMail(StringDecoder.decode(""), m.toString());
	}
}
