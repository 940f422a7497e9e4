/*
 * Loads mail routing rules from an XML file the first time the shared instance is requested, and
 * answers route queries by trying the rules in file order and returning the first match's
 * destination, normalized as a host. Each Route holds a sender, a recipient, a "|"-separated
 * exception list, an optional subject and an operand that chooses how the subject is compared. A
 * rule is dropped at load time unless it has a destination, a sender and a recipient. Until a
 * config file has been read and parsed, route returns null for every query.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtils;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * 
 *         Class MailRouter is a Singleton and commonly used by various
 *         components of the system.
 * 
 *         It loads a set of routes from an XML configuration file. Each route
 *         maps a sender, a recipient (with a list of exceptions) and an
 *         optional subject condition to a destination.
 */
public class MailRouter extends com.velronia.commons.util.config.XmlConfigFile {

	private static final String SUBJECT_KEY = "subject";
	private static final String ROUTES_ELEMENT = "Routes";
	/**
	 * Filled in document order by loadRoutes, and route returns the first hit, so the order of
	 * entries in the file decides which rule wins; stays null if the config file is missing or
	 * unreadable.
	 */
	private List<Route> rules;

	private static MailRouter instance = null;

	private static final String EMPTY_TAG = "";
	private static final String SENDER_ELEMENT = "sender";
	private static final String RECIPIENT_ELEMENT = "recipient";
	private static final String RECIPIENT_EXCEPTIONS_ELEMENT = "recipientExceptions";
	private static final String OPERAND_ATTRIBUTE = "operand";


	private static class Route {

		/**
		 * A sender or recipient equal to this exact, case-sensitive value turns off the address
		 * check for that field.
		 */
		final static String ANY_VALUE = "ANY";
		String destination;
		String sender;
		String recipient;
		String recipientExceptions;
		String subject;
		String operand;

		/**
		 * A rule with no subject matches any header value; otherwise the operand picks which
		 * checks can succeed (suffix, prefix, regex or substring), and the first one that holds
		 * returns true. Only the regex check keeps case.
		 */
		boolean matchesSubject(String headerValue) {
			if (subject == null || subject.isEmpty()) {
				return true;
			}
			if (operand.equals(StringDecoder.xorDecode("")) && headerValue.toLowerCase().endsWith(subject.toLowerCase())) {
				return true;
			}
			if (operand.equals(EMPTY_TAG) && headerValue.toLowerCase().startsWith(subject.toLowerCase())) {
				return true;
			}
			if (operand.equals(StringDecoder.xorDecode("")) && RegexUtil.matchesPattern(headerValue, subject)) {
				return true;
			}
			if (operand.equals(EMPTY_TAG) && headerValue.toLowerCase().contains(subject.toLowerCase())) {
				return true;
			}
			return false;
		}

		/**
		 * A new IpAddressUtils is built on each call, and the stored destination is normalized
		 * only when a rule actually matches.
		 */
		private String getDestination() {
			IpAddressUtils u = new IpAddressUtils();
			return u.normalizeHost(destination);
		}

		@Override
		public String toString() {
			return StringDecoder.xorDecode("") + recipient + StringDecoder.xorDecode("") + sender + StringDecoder.xorDecode("") + destination;
		}

		/**
		 * The Subject header is parsed from the mail text only when the rule has a non-blank
		 * subject; if parsing fails, the default value set just above is kept and the subject
		 * checks run against it.
		 */
		public String matchRoute(String recipient, String sender, String mailBody) {

			if (recipient == null || sender == null) {
				return null;
			}

			String subject = StringDecoder.xorDecode("");
			if (this.subject != null && this.subject.trim().length() > 0) {
				try {
					InputStream is = CommonUtil.toInputStream(mailBody);
					InternetHeaders headers = new InternetHeaders(is);
					subject = headers.getHeader("Subject", StringDecoder.xorDecode(""));
				} catch (MessagingException e) {
				}
			}

			// Normalized forms are used for the self-addressed check and for prefixed comparisons,
			// while plain comparisons use the raw arguments.
			String normalizedRecipient = EmailValidator.normalizeAddress(recipient);
			String normalizedSender = EmailValidator.normalizeAddress(sender);

			// Mail whose sender and recipient normalize to the same address is never routed by any
			// rule.
			if (normalizedSender.equalsIgnoreCase(normalizedRecipient)) {
				return null;
			}

			// Check for SENDER


			// Are we supposed to check the sender?
			if (this.sender.equals(MailRouter.Route.ANY_VALUE)) {
				// No, do not check the sender. Do nothing. This will be skipped to the
				// recipient check.
			} else {
				// A rule sender starting with the fixed prefix is compared to that prefix plus the
				// normalized sender; any other rule sender is compared, ignoring case, to the
				// sender argument exactly as it was passed in.
				if (this.sender.startsWith(StringDecoder.xorDecode(""))) {
					String toMatch = StringDecoder.xorDecode("") + normalizedSender;
					// If it matches, continue, otherwise return null
					if (!toMatch.equalsIgnoreCase(this.sender)) {
						return null;
					}
				} else {
					if (!sender.equalsIgnoreCase(this.sender)) {
						return null;
					}
				}
			}

			// Check for the recipient
			if (this.recipient.equals(MailRouter.Route.ANY_VALUE)) {
				// With recipient ANY, the exceptions veto the rule. For example, with "a@x|b@y", a
				// recipient equal to "B@Y" returns null before the subject is checked.
				List<String> exceptions = CommonUtil.splitToList(recipientExceptions, "|");
				for (String address : exceptions) {
					if (address.startsWith(StringDecoder.xorDecode(""))) {
						if ((StringDecoder.xorDecode("") + normalizedRecipient).equalsIgnoreCase(address)) {
							return null;
						}
					} else {
						if (recipient.equalsIgnoreCase(address)) {
							return null;
						}
					}
				}
				// The subject is checked only after every exception has passed, so an exception
				// always wins over a subject match.
				if (matchesSubject(subject)) {
					return getDestination();
				}
			} else {
				// A specific recipient follows the same prefix convention as the sender check
				// above.
				if (this.recipient.startsWith(StringDecoder.xorDecode(""))) {
					String toMatch = StringDecoder.xorDecode("") + EmailValidator.normalizeAddress(recipient);
					if (toMatch.equalsIgnoreCase(this.recipient)) {
						if (matchesSubject(subject)) {
							return getDestination();
						}
					}
				} else {
					if (recipient.equalsIgnoreCase(this.recipient)) {
						if (matchesSubject(subject)) {
							return getDestination();
						}
					}
				}
			}
			return null;
		}

		/**
		 * Values not in the accepted set fall back to EMPTY_TAG; accepted values are stored
		 * lowercase because matchesSubject compares with case-sensitive equals.
		 */
		void setOperand(String operand) {
			if (operand == null || operand.isEmpty()) {
				this.operand = EMPTY_TAG;
			}
			if (!operand.equalsIgnoreCase(EMPTY_TAG) && 
					!operand.equalsIgnoreCase(StringDecoder.xorDecode("")) &&
					!operand.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				this.operand = EMPTY_TAG;
			} else {
				this.operand = operand.toLowerCase();
			}
		}

	}
	

	private File getConfigFile() {
		// The directory comes from a system property and defaults to "config"; the file name
		// inside it is fixed.
		String dirPath = System.getProperty(StringDecoder.xorDecode(""), "config");
		return new File(dirPath, StringDecoder.xorDecode(""));
	}

	private void loadRoutes() {

		File configFile = getConfigFile();
		// A missing file leaves rules null and loaded false, so the router just answers null to
		// every query.
		if (!configFile.exists()) {
			return;
		}
		if (!readConfigFile(configFile)) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + configFile.getAbsolutePath() + StringDecoder.xorDecode(""));
			return;
		}
		rules = new ArrayList<Route>();
		Node routesNode = goDeepAndGetElementNode(ROUTES_ELEMENT, 2);
		NodeList nodes = routesNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node route = nodes.item(i);
			// Only element children become rules, so whitespace text and comment nodes between
			// route entries are skipped.
			if (route.getNodeType() == Node.ELEMENT_NODE) {
				Route r = new Route();
				r.destination = getEmbeddedNodeValue(route, EMPTY_TAG);
				r.sender = getEmbeddedNodeValue(route, SENDER_ELEMENT);
				r.recipient = getEmbeddedNodeValue(route, RECIPIENT_ELEMENT);
				r.recipientExceptions = getEmbeddedNodeValue(route, RECIPIENT_EXCEPTIONS_ELEMENT);
				r.subject = getEmbeddedNodeValue(route, SUBJECT_KEY);

				Node subjectNode = goDeepAndGetElementNode(route, SUBJECT_KEY, 2);
				if (subjectNode != null) { // 2 levels to search
					// Potentially, we may have an operand attribute on the subject
					StringBuffer operand = new StringBuffer();
					// The operand is set only when the subject element carries the attribute.
					if (getAttributeValue(subjectNode, OPERAND_ATTRIBUTE, operand)) {
						r.setOperand(operand.toString());
					}
				}
				
				// Incomplete rules are dropped without logging.
				if (r.destination != null && r.destination.length() > 0 && r.sender != null && r.sender.length() > 0 && r.recipient != null && r.recipient.length() > 0) {
					rules.add(r);
				}
			}
		}
		// Set only after the whole list is built, so route never reads a half-filled or null list.
		loaded = true;

	}

	/**
	 * Returns the destination of the first route matching the given recipient,
	 * sender and mail body, or null if no route matches or no routes were
	 * loaded.
	 */
	public String route(String recipient, String sender, String mailBody) {
		if (!loaded) {
			return null;
		}
		for (Route r : rules) {
			String d = r.matchRoute(recipient, sender, mailBody);
			if (d != null) {
				return d;
			}
		}
		return null;
	}
	
	/**
	 * Guards route: it stays false when the file is missing or fails to parse.
	 */
	private boolean loaded = false;

	private MailRouter() {
		// Loading happens once, here, so any change to the file needs a new instance to take
		// effect.
		loadRoutes();
	}

	/**
	 * Returns the shared instance of MailRouter.
	 */
	public static MailRouter getInstance() {
		// Created lazily: the first caller pays the cost of reading the config file.
		if (instance == null) {
			instance = new MailRouter();
		}
		return instance;
	}

}
