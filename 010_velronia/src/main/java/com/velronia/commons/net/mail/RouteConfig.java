/*
 * Holds one shared set of routing rules read from an XML file in a folder named by a system
 * property, and answers which route address applies to a recipient and sender pair. The rules are
 * loaded once, when getInstance first builds the object. findRoute walks them in file order and
 * returns the first normalized address a rule yields. If the file is missing or unreadable,
 * nothing is loaded and every lookup answers null.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteConfig extends XmlConfigFile {

	private static RouteConfig instance = null;

	private List<RouteRule> routes;

	/**
	 * Set only after the file has been read and parsed; findRoute depends on it because routes
	 * stays null otherwise.
	 */
	private boolean loaded = false;

	private final static String EMPTY_TAG = "";
	private static final String ROUTES_TAG = "Routes";
	private static final String SENDER_TAG = "sender";
	private static final String RECIPIENT_TAG = "recipient";
	private static final String RECIPIENT_EXCEPTIONS_TAG = "recipientExceptions";

	public static RouteConfig getInstance() {
		if (instance == null)
			instance = new RouteConfig();
		return instance;
	}

	public String findRoute(String toAddress, String fromAddress) {
		if (!loaded)
			return null;
		// Order matters: an earlier matching rule hides any later rule for the same pair.
		for (Iterator<RouteRule> iter = routes.iterator(); iter.hasNext();) {
			final RouteRule rr = iter.next();
			String route = rr.matchRoute(toAddress, fromAddress);
			if (route != null)
				return route;
		}
		return null;
	}

	private File getConfigFile() {
		final String folder = System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		return new File(folder, unnamed.StringDecoder.decode(""));
	}

	private RouteConfig() {
		loadRoutes();
	}

	private void loadRoutes() {
		File configFile = getConfigFile();
		if (!configFile.exists())
			return;

		if (!readConfigFile(configFile)) {
			LoggingFW.log(40000, this,
					unnamed.StringDecoder.decode("") + configFile.getAbsolutePath()
					+ unnamed.StringDecoder.decode(""));
			return;
		}

		routes = new ArrayList<RouteRule>();
		// Each element child of the Routes element becomes one rule; other node kinds such as text
		// are passed over.
		NodeList routeList = goDeepAndGetElementNode(ROUTES_TAG, 2).getChildNodes();
		for (int i = 0; i < routeList.getLength(); i++) {
			final Node child = routeList.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			RouteRule routeRule = new RouteRule();
			routeRule.address = getEmbeddedNodeValue(child, EMPTY_TAG);
			routeRule.sender = getEmbeddedNodeValue(child, SENDER_TAG);
			routeRule.recipient = getEmbeddedNodeValue(child, RECIPIENT_TAG);
			routeRule.recipientExceptions = getEmbeddedNodeValue(child, RECIPIENT_EXCEPTIONS_TAG);

			// Rules without an address, sender or recipient are dropped silently;
			// recipientExceptions is not checked, so it may be absent.
			if (routeRule.address == null || routeRule.address.length() == 0)
				continue;

			if (routeRule.sender == null || routeRule.sender.length() == 0)
				continue;

			if (routeRule.recipient == null || routeRule.recipient.length() == 0)
				continue;

			routes.add(routeRule);
		}
		// Reached even if every rule was dropped, so a file with no usable rules still counts as
		// loaded and simply matches nothing.
		loaded = true;
	}

	private static class RouteRule {
		String address;
		String sender;
		String recipient;
		String recipientExceptions;

		public String toString() {
			return unnamed.StringDecoder.decode("") + recipient + unnamed.StringDecoder.decode("") + sender + unnamed.StringDecoder.decode("") + address;
		}

		/**
		 * Returns null whenever the rule does not apply. Mail whose sender and recipient share a
		 * domain is never routed. The sender is checked first; then the recipient is matched
		 * either as ANY minus its exceptions, or against one address or domain.
		 */
		public String matchRoute(String recipient, String sender) {
			if (sender == null || recipient == null)
				return null;

			String recipientDomain = MimeWriter.getDomain(recipient);

			String senderDomain = MimeWriter.getDomain(sender);
			if (senderDomain.equalsIgnoreCase(recipientDomain))
				return null;

			// A rule value that starts with the marker text is a domain rule: the marker is put
			// before the message's domain and the whole result is compared ignoring case.
			// Otherwise the full address must match, ignoring case.
			if (this.sender.startsWith(unnamed.StringDecoder.decode(""))) {
				senderDomain = unnamed.StringDecoder.decode("") + senderDomain;

				if (!senderDomain.equalsIgnoreCase(this.sender))
					return null;
			} else {
				if (!sender.equalsIgnoreCase(this.sender))
					return null;
			}

			if (this.recipient.equals(RouteRule.ANY)) {
				// Exceptions are split on the pipe character, and each one uses the same
				// domain-or-address form as the sender rule; any hit cancels the route.
				List<String> excpList = FileUtil.tokenize(this.recipientExceptions, "|");
				for (Iterator<String> iter = excpList.iterator(); iter.hasNext();) {
					String exceptionAddress = iter.next();
					if (exceptionAddress.startsWith(unnamed.StringDecoder.decode(""))) {
						if (exceptionAddress.equalsIgnoreCase(unnamed.StringDecoder.decode("") + recipientDomain))
							return null;
					} else {
						if (recipient.equalsIgnoreCase(exceptionAddress))
							return null;
					}
				}

				return normalizedAddress();
			} else {
				if (this.recipient.startsWith(unnamed.StringDecoder.decode(""))) {
					recipientDomain = MimeWriter.getDomain(recipient);
					recipientDomain = unnamed.StringDecoder.decode("") + recipientDomain;

					if (recipientDomain.equalsIgnoreCase(this.recipient))
						return normalizedAddress();
				} else {
					if (recipient.equalsIgnoreCase(this.recipient))
						return normalizedAddress();
				}
			}
			return null;
		}

		/**
		 * The stored address passes through IpAddressUtils before it is returned, so callers get
		 * its normalized form rather than the raw file text.
		 */
		private String normalizedAddress() {
			return new IpAddressUtils().normalizeAddress(address);
		}

		static final String ANY = "ANY";
	}
}
