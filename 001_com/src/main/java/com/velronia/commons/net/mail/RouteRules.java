package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtil;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Reads routing rules from an XML configuration file and determines the route for a message. Each child element of the Routes element
 * holds a route, a sender, a recipient and recipient exceptions separated by '|'. A recipient of ANY matches any recipient that is not
 * listed in the exceptions.
 */
public class RouteRules extends XmlDocumentHelper {

	private static final String EMPTY = "";
	private static final String ROUTES_ELEMENT = "Routes";
	private static final String SENDER_ELEMENT = "sender";
	private static final String RECIPIENT_ELEMENT = "recipient";
	private static final String RECIPIENT_EXCEPTIONS_ELEMENT = "recipientExceptions";

	private static class Rule {

		/**
		 * The constant to be used in the .xml file.
		 */
		static final String ANY = "ANY";

		String sender;
		String recipient;
		String exceptions;
		String route;

		public String toString() {
			return StringDecoder.decode("") + recipient + StringDecoder.decode("") + sender + StringDecoder.decode("") + route;
		}

		/**
		 * Attempts to match the recipient/sender with this route. If this route matches, then it returns the route.
		 * 
		 * @param recipient
		 *            the recipient of the message
		 * @param sender
		 *            the sender of the message
		 * @return null if no route was found, otherwise the route address.
		 */
		public String matches(String recipient, String sender) {

			if (recipient == null || sender == null) {
				return null;
			}

			// A message whose sender and recipient are the same is not routed
			String recipientAddress = MailUtils.extractAddress(recipient);
			String senderAddress = MailUtils.extractAddress(sender);
			if (senderAddress.equalsIgnoreCase(recipientAddress)) {
				return null;
			}

			// Check sender
			if (this.sender.startsWith(StringDecoder.decode(""))) {
				String senderPattern = new StringBuilder(StringDecoder.decode("")).append(senderAddress).toString();
				if (!senderPattern.equalsIgnoreCase(this.sender)) {
					return null;
				}
			} else if (!sender.equalsIgnoreCase(this.sender)) {
				return null;
			}

			// Check recipient
			if (this.recipient.equals(ANY)) {

				Iterator<String> it = FileUtil.splitByDelimiter(exceptions, "|").iterator();

				// Handle exceptions
				while (it.hasNext()) {

					String recipientPattern = it.next();
					if (recipientPattern.startsWith(StringDecoder.decode(""))) {
						if (new StringBuilder(StringDecoder.decode("")).append(recipientAddress).toString().equalsIgnoreCase(recipientPattern)) {
							return null;
						}
					} else {
						if (recipient.equalsIgnoreCase(recipientPattern)) {
							return null;
						}
					}
				}
			} else if (this.recipient.startsWith(StringDecoder.decode(""))) {
				String recipientPattern = new StringBuilder(StringDecoder.decode("")).append(MailUtils.extractAddress(recipient)).toString();
				if (!recipientPattern.equalsIgnoreCase(this.recipient)) {
					return null;
				}
			} else if (!recipient.equalsIgnoreCase(this.recipient)) {
				return null;
			}

			return routeAddress();
		}

		/**
		 * Returns the route normalized by {@link IpAddressUtil}.
		 */
		private String routeAddress() {
			return new IpAddressUtil().normalizeHost(route);
		}
	}

	private List<Rule> rules;
	private boolean loaded = false;

	/**
	 * Locates the config file
	 */
	private File configFile() {
		return new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
	}

	/**
	 * Reads the config file and builds the list of rules.
	 */
	private void loadRules() {
		// Make sure the file exists
		File conf = configFile();
		if (!conf.exists()) {
			return;
		}

		// Read in the config file
		if (!readConfigFile(conf)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + conf.getAbsolutePath() + StringDecoder.decode(""));
			return;
		}

		// Construct a list of routing rule objects
		this.rules = new ArrayList<Rule>();

		// Loop through each child node and add it to the list
		Node confNode = goDeepAndGetElementNode(ROUTES_ELEMENT, 2);
		NodeList cl = confNode.getChildNodes();
		for (int i = 0; i < cl.getLength(); i++) {
			Node n = cl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Rule r = new Rule();
			r.route = getEmbeddedNodeValue(n, EMPTY);

			r.sender = getEmbeddedNodeValue(n, SENDER_ELEMENT);
			r.recipient = getEmbeddedNodeValue(n, RECIPIENT_ELEMENT);
			r.exceptions = getEmbeddedNodeValue(n, RECIPIENT_EXCEPTIONS_ELEMENT);

			// Perform validation on the above entities before we commit it to the list
			if (r.route == null || r.route.length() <= 0 || //
					r.sender == null || r.sender.length() <= 0 || //
					r.recipient == null || r.recipient.length() <= 0) {
				continue; // Invalid route
			}

			// Okay, add the rule to the list
			this.rules.add(r);
		}
		loaded = true;
	}

	private static RouteRules instance = null;

	public static RouteRules getInstance() {
		if (instance == null) {
			instance = new RouteRules();
		}
		return instance;
	}

	/**
	 * Loads the rules from the config file.
	 */
	private RouteRules() {
		loadRules();
	}

	/**
	 * Makes a pass through each rule and return the route if a match was found.
	 * 
	 * @param rcp
	 *            the primary recipient for whom this email is being sent.
	 * @param sender
	 *            the sender of the email
	 * @return the route of the first matching rule. If no match is found, null is returned.
	 */
	public String matchRoute(String rcp, String sender) {

		if (!loaded) {
			return null;
		}

		Iterator<Rule> it = rules.iterator();
		while (it.hasNext()) {
			Rule r = it.next();
			String rt = r.matches(rcp, sender);
			if (rt != null) {
				return rt;
			}
		}
		return null;
	}
}
