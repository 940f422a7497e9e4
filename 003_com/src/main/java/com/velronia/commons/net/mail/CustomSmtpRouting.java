package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.CommonUtils;
import com.velronia.commons.util.net.AddressResolver;
import com.velronia.commons.util.net.DnsLookup;
import xml.XmlConfigReader;

//<Routes>
//	<Route>
//		<ip>203.0.113.2</ip>
//		<sender>@company1.example</sender>
//		<recipient>ANY</recipient>
//		<recipientExceptions>care@company1.example|@gmail.com|@yahoo.com</recipientExceptions>
//		<subject operand='sw'>Please do not reply</subject>
//	</Route>
//	<Route>
//		<ip>203.0.113.3</ip>
//		<sender>@company1.example</sender>
//		<recipient>care@company1.example</recipient>
//		<subject>Help needed</subject>
//	</Route>
//	<Route>
//		<ip>203.0.113.4</ip>
//		<sender>@company1.example</sender>
//		<recipient>@gmail.com</recipient>
//	</Route>
//	<Route>
//		<ip>203.0.113.5</ip>
//		<sender>@company1.example</sender>
//		<recipient>@yahoo.com</recipient>
//	</Route>
//</Routes>

public final class CustomSmtpRouting extends XmlConfigReader {
	final class RoutingRule {
		String sender;
		String recipient;
		String recipientExceptions;
		String ip;
		String subject;
		String subjectMode = "cn"; // Below are the four modes
		// sw: starts with
		// ew: ends with
		// rg: regular expression
		// cn: contains. This is the default value

		/**
		 * 1. Mail between addresses of the same domain is never routed. 2. The sender must match
		 * the rule's sender, either as a full address or as a domain starting with "@". 3. IF
		 * recipient = ANY then this rule will apply to ALL recipients EXCEPT the ones listed in
		 * the recipient exceptions 4. If recipient is a domain, then this rule will apply to all
		 * the recipients in that domain 5. if recipient is a full "user@domain.com" then this rule
		 * will apply to only that specific recipient 6. If the rule has no subject, then treat it
		 * as a match
		 * 
		 * @param currRecipient
		 *          Recipient's email address
		 * @param sender
		 *          Sender's email address
		 * @param headers
		 *          Headers sent in by the sender
		 * @return String Returns the resolved address of this rule. Will return null if the rule
		 *         does not apply
		 */
		public final String matchRoute (String currRecipient, String sender, String headers) {
			if (currRecipient == null || sender == null) {
				return null;
			}

			String subject = "does not matter"; // If subject is blank, then it is a match
			if (this.subject != null && this.subject.trim ().length () > 0) {
				try {
					// The header text is parsed on every call. Several Subject headers are joined
					// with ",". If parsing fails, the placeholder text stays and is still compared
					// against the rule's subject.
					InternetHeaders iHeaders = new InternetHeaders (CommonUtils.toInputStream (headers));
					subject = iHeaders.getHeader ("Subject", ",");
				} catch (MessagingException e) {
					// Ignore
				}
				if (subject == null) { // No Subject header
					// Empty rather than null, so the string comparisons in matchesSubject never
					// see null.
					subject = "";
				}
			}

			// Mail within the same domain is not routed
			String rDomain = MailSender.extractDomain (currRecipient);
			String sDomain = MailSender.extractDomain (sender);
			// This check runs before any rule field is read, so it overrides every rule.
			if (sDomain.equalsIgnoreCase (rDomain)) {
				return null;
			}

			// Rule 1: Sender MUST match.
			if (this.sender.startsWith ("@")) {
				sender = "@" + sDomain;
				if (!sender.equalsIgnoreCase (this.sender)) {
					return null;
				}
			} else {
				if (!sender.equalsIgnoreCase (this.sender)) {
					return null;
				}
			}

			// Rule 2: ANY
			if (this.recipient.equals ("ANY")) { // Rule 2.1 Check for exclusions
				List exc = CommonUtils.splitCsv (this.recipientExceptions, "|");
				for (Iterator iter = exc.iterator (); iter.hasNext ();) {
					String _curr = ((String) iter.next ());
					if (_curr.startsWith ("@")) {
						String _dom = "@" + rDomain;
						if (_dom.equalsIgnoreCase (_curr)) {
							return null;
						}
					} else {
						if (currRecipient.equalsIgnoreCase (_curr)) {
							return null;
						}
					}
				}

				// The subject is checked only after no exception matched.
				if (matchesSubject (subject)) {
					return resolveAddress ();
				}
				return null;
			}

			// Rule 3: Recipient is a domain
			if (this.recipient.startsWith ("@")) {
				String _rec = "@" + MailSender.extractDomain (currRecipient);
				if (_rec.equalsIgnoreCase (this.recipient) && matchesSubject (subject)) {
					return resolveAddress ();
				}
				return null;
			}

			// Rule 4: recipient is a full email address
			if (currRecipient.equalsIgnoreCase (this.recipient) && matchesSubject (subject)) {
				return resolveAddress ();
			}
			return null;
		}

		/**
		 * If match return true
		 * 
		 * @param subject
		 *          Subject as presented in the email
		 * @return boolean
		 */
		private boolean matchesSubject (String subject) {
			// A rule without a subject matches every message, including ones with no Subject
			// header.
			if (this.subject == null || this.subject.isEmpty ()) {
				return true;
			}

			// sw, ew and cn compare lower-cased text. rg searches case-insensitively anywhere in
			// the subject. Any other mode never matches, but loading stores only these four.
			if (subjectMode.equals ("ew") &&
					subject.toLowerCase ().endsWith (this.subject.toLowerCase ())) {
				return true;
			}
			if (subjectMode.equals ("sw") &&
					subject.toLowerCase ().startsWith (this.subject.toLowerCase ())) {
				return true;
			}
			if (subjectMode.equals ("rg")
					&& RawEmail.matchesRegex (subject, this.subject, false)) {
				return true;
			}
			if (subjectMode.equals ("cn") &&
					subject.toLowerCase ().contains (this.subject.toLowerCase ())) {
				return true;
			}
			return false;
		}

		/**
		 * <ip>.</ip> node in the config file can be a list of addresses too. Such as "203.0.113.4,203.0.113.5"
		 * or single host
		 * 
		 * @return String Returns the resolved address of this rule. Will return null if no ip is
		 *         configured
		 */
		private String resolveAddress () {
			new DnsLookup ();
			String _ip = this.ip;
			if (_ip == null) {
				return null;
			}
			String port = "";
			if (CommonUtils.countColons (_ip, ':') == 1) {
				int inx = _ip.indexOf (':');
				port = _ip.substring (inx);
				_ip = _ip.substring (0, inx);
			}

			// If IP address is supplied
			if (CommonUtils.isValidIpAddress (_ip, true)) {
				return _ip + port;
			}

			// It is not an IP address so try a comma separate value of ips_
			if (_ip.indexOf (',') > 0) {
				List ips = CommonUtils.splitCsv (_ip);
				// One entry of the comma list is picked by CommonUtils.randomInt, and the port
				// split off above is appended to the chosen entry.
				return (String) ips.get (CommonUtils.randomInt (0, ips.size () - 1)) + port;
			}

			// More than one colon is taken as IPv6 and returned as is, with no port handling.
			if (CommonUtils.countColons (_ip, ':') > 1) { // IPv6
				return _ip;
			}

			// If it is a hostname, then do DNS lookup to resolve the host name
			String resolved = AddressResolver.getInstance ().lookupAddress (null, _ip);
			if (CommonUtils.isValidIp (resolved)) {
				return resolved + port;
			}

			return _ip + port;
		}

		// Method toString
		@Override
		public final String toString () {
			return "Recipient: " + this.recipient + ", sender: " + this.sender + ", ip: " + this.ip;
		}

	} // End of class RoutingRule

	/**
	 * Created on the first getInstance call. The file is read once, and rules are not reloaded
	 * afterwards.
	 */
	private static CustomSmtpRouting instance = null;
	private boolean loaded = false; // Stays false unless the XML file was loaded
	private List<RoutingRule> rules;

	/**
	 * Load the rules
	 */
	private CustomSmtpRouting () {

		// The folder comes from the custom.smtp.routing.folder system property and defaults to
		// "config" relative to the working directory. A missing file leaves loaded false, so
		// findRoute returns null for all mail.
		File f = new File (System.getProperty ("custom.smtp.routing.folder", "config"),
				"CustomSmtpRouting.xml");
		if (!f.exists ()) {
			return;
		}

		if (!load (f)) {
			LoggingFW.log (40000, this, "Unable to read " + f.getAbsolutePath () +
					". Will not be able to apply custom smtp routing.");
			return;
		}

		this.rules = new ArrayList<> ();
		Node occurences = findNode ("Routes", 2);

		NodeList list = occurences.getChildNodes ();
		for (int i = 0; i < list.getLength (); i++) { // Loop through all the <Route> </Route>s
			Node node = list.item (i);
			// Only element children of <Routes> become rules; comments and whitespace text are
			// skipped.
			if (node.getNodeType () != Node.ELEMENT_NODE) {
				continue; // Could be a comment
			}

			RoutingRule r = new RoutingRule ();

			r.ip = getChildText (node, "ip");
			r.sender = getChildText (node, "sender");
			r.recipient = getChildText (node, "recipient");
			r.recipientExceptions = getChildText (node, "recipientExceptions");
			r.subject = getChildText (node, "subject");

			// Read <subject> ... </subject>
			if ((node = findChildNode (node, "subject", 2)) != null) { // Check for attributes
				StringBuffer buff = new StringBuffer ();
				Element subjectElement = (Element) node;
				if (subjectElement.hasAttribute ("operand")) {
					buff.append (subjectElement.getAttribute ("operand"));
					if (buff.toString () == null || buff.toString ().isEmpty ()) {
						// If subject mode is blank or not specified then set it to "cn"
						r.subjectMode = "cn";
					}
					if (buff.toString ().equalsIgnoreCase ("sw") ||
							buff.toString ().equalsIgnoreCase ("ew") ||
							buff.toString ().equalsIgnoreCase ("rg")) {
						r.subjectMode = buff.toString ().toLowerCase ();
					} else {
						r.subjectMode = "cn";
					}
				}
			}

			// A route without ip, sender or recipient is dropped without logging.
			if (r.ip != null && r.ip.length () > 0 && r.sender != null && r.sender.length () > 0 &&
					r.recipient != null && r.recipient.length () > 0) {
				this.rules.add (r);
			}
		} // End of for loop

		// Set even when no route survived, so findRoute then iterates an empty list.
		this.loaded = true;
	}

	// Factory
	public static CustomSmtpRouting getInstance () {
		if (instance == null) {
			instance = new CustomSmtpRouting ();
		}
		return instance;
	}

	// Finds the first rule that matches
	public final String findRoute (String recipient, String sender, String headers) {

		// No rules unless loaded from file
		if (!this.loaded) {
			return null;
		}

		String tmp = null;
		// Rules are tried in file order and the first non-null result wins, so an earlier route
		// takes precedence over later ones that also match.
		for (Iterator iter = this.rules.iterator (); iter.hasNext ();) {
			RoutingRule r = (RoutingRule) iter.next ();
			if ((tmp = r.matchRoute (recipient, sender, headers)) != null) {
				return tmp;
			}
		}
		return null;
	}

}
