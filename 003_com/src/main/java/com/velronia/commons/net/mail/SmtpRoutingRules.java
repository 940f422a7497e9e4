package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.NetPlaceholder;

import app.support.FileUtils;
import config.XmlConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads custom SMTP routing rules from file config/CustomSmtpRouting.xml 
 */
public final class SmtpRoutingRules extends XmlConfigReader {

	/**
	 * One routing entry read from the config file. The subject match mode defaults to contains
	 * ("cn"); the other modes are "sw", "ew" and "rg".
	 */
	final class RoutingRule {
		String clientIp,		sender,		recipient,    recipientExceptions,    subject, subjectMatchMode = "cn";

		/**
		 * Returns the target address when the message matches this rule, else null. A null
		 * recipient or sender never matches.
		 */
		public final String match(String rcpt, String frm, String mail) {
			if (rcpt == null || frm == null)
				return null;

			// If the subject does not matter
			String subject = "does not matter";
			// Headers are parsed only when a subject filter is set. If parsing fails, the
			// placeholder text is matched against the filter.
			if (this.subject != null && this.subject.trim().length() > 0) {
				try {
					InternetHeaders groupItem = new InternetHeaders(FileUtils.toInputStream((mail)));
					subject = groupItem.getHeader("Subject", ","); 
				} catch (MessagingException e) {
				}    	  


			}

			String domains = MailSender.extractDomain(rcpt);
			String domainf = MailSender.extractDomain(frm);

			// Messages between addresses of the same domain are not routed
			if (domainf.equalsIgnoreCase(domains)) {
				return null;
			}

			// "ANY" skips the sender check. A value starting with "@" matches the sender's whole
			// domain; otherwise the full address must match, ignoring case.
			if (!sender.equals("ANY")) {
				if (sender.startsWith("@")) {
					String dom = "@" + domainf;
					if (!dom.equalsIgnoreCase(sender)) {
						return null;
					}
				} else {
					if (!frm.equalsIgnoreCase(sender)) {
						return null;
					}
				}
			}

			// With "ANY", recipientExceptions is a "|"-separated list of full addresses or
			// "@domain" entries that are never routed by this rule.
			if (recipient.equals("ANY")) {
				// Check the recipient exception list and get out if there is a match there
				List<String> exps = FileUtils.splitToList(recipientExceptions, "|");
				for (final String exp : exps) {
					if (exp.startsWith("@")) {
						String dom = "@" + domains;
						if (dom.equalsIgnoreCase(exp)) {
							return null;
						}
					} else {
						if (rcpt.equalsIgnoreCase(exp)) {
							return null;
						}
					}
				}

				// From here on, the check is for subject, if already specified
				if (matchesSubject(subject)) {
					return resolveTarget();
				} else {
					return null;
				}

			} else {

				if (recipient.startsWith("@")) {	
					String dom  = "@" + MailSender.extractDomain(rcpt);
					if (dom.equalsIgnoreCase(recipient)) {
						if (matchesSubject(subject)) {
							// Send to clientIp
							return resolveTarget();
						}
					}
				} else {
					if (rcpt.equalsIgnoreCase(recipient)) {
						if (matchesSubject(subject)) {
							// Send to clientIp
							return resolveTarget();
						}
					}
				}
			}

			return null;
		}

		private boolean matchesSubject(String subject) {
			boolean matchFound = false;

			if (this.subject == null || this.subject.isEmpty()) {
				matchFound = true;
			} else if (subjectMatchMode.equals("ew") && subject.toLowerCase().endsWith(this.subject.toLowerCase())) {
				matchFound = true;
			} else if (subjectMatchMode.equals("sw") && subject.toLowerCase().startsWith(this.subject.toLowerCase())) {
				matchFound = true;
			} else if (subjectMatchMode.equals("rg") && MailMessage.matchesRegex(subject, this.subject, false)) {
				matchFound = true;
			} else if (subjectMatchMode.equals("cn") && subject.toLowerCase().contains(this.subject.toLowerCase())) {
				matchFound = true;
			}

			return matchFound;
		}

		private String resolveTarget() {
			
			new NetPlaceholder(); // Instantiated only for its side effects
			
			String ip = clientIp;
			if (ip == null) {
				return null;
			}

			String port = "";
			int count = FileUtils.countChar(ip, ':');
			if (count == 1) { // This check is done to exclude IPv6 entries which have multiple ':'
				int loc = ip.indexOf(':');
				port = ip.substring(loc);
				ip = ip.substring(0, loc); 
			}

			boolean result = FileUtils.isValidIpAddress(ip, true);
			if (result) {
				return ip+port;
			} else if (ip.indexOf(',') > 0) { // Multiple servers, pick one at random
				List<String> ips = FileUtils.splitCsv(ip);
				return ips.get(FileUtils.randomInt(0, ips.size()-1)) + port;
			} else if (count > 1) { // IPv6
				return ip;
			}else { // Try resolving
				// If the lookup does not yield an address, the host name is returned as given, so
				// a target is still produced.
				String x = DnsLookup.getInstance().lookupHost(null, ip);
				if (FileUtils.isIpAddress(x)) {
					return  x+port;
				} else { // Can not get IP so an option is to simply return the same value
					return ip+port;
				}

			}  
		}

		@Override
		public final String toString() {
			return "Recipient: "+recipient+", sender: "+sender+", ip: "+clientIp;
		}
	}

	/**
	 * Built on the first getInstance call. Rules are read only then, so later file edits are not
	 * seen by this instance.
	 */
	private static SmtpRoutingRules instance = null;
	private List<RoutingRule> rules;
	private boolean routingEnabled = false;

	private SmtpRoutingRules() { 
		// The folder can be changed with the custom.smtp.routing.folder system property. A missing
		// file leaves routing disabled.
		File f = new File(System.getProperty("custom.smtp.routing.folder", "config"), "CustomSmtpRouting.xml");
		if (f.exists()) {
			if (loadConfig(f)) {
				rules = new ArrayList<RoutingRule>();
				Node firstNode = findElementInDocument("Routes", 2);
				NodeList nl = firstNode.getChildNodes();
				for (int i=0; i<nl.getLength(); i++) {
					Node n = nl.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						RoutingRule rule =new RoutingRule();
						rule.clientIp = getValue(n, "ip");
						rule.sender = getValue(n, "sender");
						rule.recipient = getValue(n, "recipient");
						rule.recipientExceptions = getValue(n, "recipientExceptions");
						rule.subject = getValue(n, "subject");
						Node node = findElement(n, "subject", 2);
						if (node != null) {
							String mode = null;
							Element element = (Element) node;
							// Only sw, ew and rg are accepted, in any case. Any other operand
							// falls back to contains.
							if (element.hasAttribute("operand")) {
								mode = element.getAttribute("operand");
							}
							if (mode != null) {
								if (mode == null || mode.isEmpty()) {
									rule.subjectMatchMode = "cn";
								}
								if(mode.equalsIgnoreCase("sw") || mode.equalsIgnoreCase("ew") || mode.equalsIgnoreCase("rg")) {
									rule.subjectMatchMode = mode.toLowerCase();
								} else {
									rule.subjectMatchMode = "cn";
								}
							}
						}
						// Only rules with an ip, a sender and a recipient are kept
						if (rule.clientIp != null && rule.clientIp.length() > 0 
								&& rule.sender != null && rule.sender.length() > 0 
								&& rule.recipient != null && rule.recipient.length() > 0) {
							rules.add(rule);
						}
					}
				}
				// Set even when no rule passed the filter above; route then always returns null.
				routingEnabled = true;
				
			} else {
				LoggingFW.log(40000, this, "Unable to read "+f.getAbsolutePath()+". Will not be able to apply custom smtp routing.");
			}
		}
	}

	public static SmtpRoutingRules getInstance() {
		if (instance == null) {
			instance = new SmtpRoutingRules();
		}
		return instance;
	}

	/**
	 * Receive sender and receipient address and body of the message and return
	 * a string that contains the Client IP to route the email to or null. For
	 * example, if the method receive an email from any user to bounces@example.com, 
	 * it will return 203.0.113.10 
	 * 
	 * @param rcpt Recipient
	 * @param frm Sender
	 * @param mail Mail body
	 * @return target address or null
	 */
	public final String route(String rcpt, String frm, String mail) {
		// Rules are tried in file order, and the first non-null target wins.
		if (routingEnabled) {
			for (final RoutingRule rule : rules) {
				String response = rule.match(rcpt, frm, mail);
				if (response != null) {
					return response;
				}
			}
		}
		return null;
	}
}
