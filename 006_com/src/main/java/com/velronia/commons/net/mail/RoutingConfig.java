/*
 * Reads sender and recipient routing rules from an XML file once, when the singleton is created,
 * and answers findRoute by trying each rule in file order. The first rule that matches and whose
 * route resolves to a host gives the result. Rules missing a route, sender or recipient value are
 * dropped while loading. If the file is missing or cannot be read, loaded stays false and every
 * lookup returns null.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.StdUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.net.IpAddressUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Manages mail routing rules loaded from an XML configuration file.
 */
public class RoutingConfig extends XmlConfigDocument {
	
	private static final String EMPTY = "";
	private static final String ROUTES_TAG = "Routes";
	private static final String RECIPIENT_TAG = "recipient";
	private static final String SENDER_TAG = "sender";
	private static final String RECIPIENT_EXCEPTIONS_TAG = "recipientExceptions";
	private static RoutingConfig instance = null;

	private boolean loaded = false;

	private List<Route> routes;
	
	private static class Route {
		static final String ANY_RECIPIENT = "ANY";
		String sender;
		String route; 
		String recipient; // Can also be ANY
		String exceptions;
		
		public Route() {
		}

		/**
		 * @param emailFrom
		 * @param recipient
		 * @return the resolved route, or null if this route does not apply
		 */
		public String matches(String emailFrom, String recipient) {
			// A null address never matches.
			if (emailFrom == null || recipient == null) {
				return null;
			}
			
			String fromDomain = Mailer.getDomain(emailFrom);
			String recipientDomain = Mailer.getDomain(recipient);
			
			// Messages where both addresses have the same domain are never routed.
			if (recipientDomain.equalsIgnoreCase(fromDomain)) {
				return null;
			}
			
			// Match sender description
			if (this.sender.startsWith(StringDecoder.decode(""))) { // Process a domain
				// Exact match of domain
				String toDomain = StringDecoder.decode("") + recipientDomain;
				
				if (!toDomain.equalsIgnoreCase(this.sender)) {
					return null;
				}
			} else if (!(recipient.equalsIgnoreCase(this.sender))) { // email does not match
				return null;
			}
			
			// Match recipient
			if (this.recipient.equals(ANY_RECIPIENT)){
				// Parse out exceptions
				List<String> list = StdUtils.tokenize(exceptions, "|");
				for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
					String ex = iterator.next();
					if (ex.startsWith(StringDecoder.decode(""))) { 
						if ((StringDecoder.decode("") + fromDomain).equalsIgnoreCase(ex)) {
							return null;
						}
					} else if (emailFrom.equalsIgnoreCase(ex)) {
						return null;
					}
				}
				
				
				return resolveRoute(); // Route
			}
			
			// Otherwise the rule's recipient field is checked against the sender's domain or full
			// address.
			if (this.recipient.startsWith(StringDecoder.decode(""))) { // process a domain
				// Exact match of domain
				String toDomain = StringDecoder.decode("") + Mailer.getDomain(emailFrom);
				
				if (toDomain.equalsIgnoreCase(this.recipient)) {
					return resolveRoute();
				}
			} else if (emailFrom.equalsIgnoreCase(this.recipient)) { // email matches
				return resolveRoute();
			}

			return null;
		}
		
		private String resolveRoute() {
			// The host returned here may be null, and findRoute then moves on to the next rule.
			return new IpAddressUtils().resolveHost(this.route);
		}

		@Override
		public String toString() {
			return StringDecoder.decode("") + this.recipient + StringDecoder.decode("") + this.sender + StringDecoder.decode("") + this.route;
		}
	}
	
	private File getConfigFile() {
		// The file lives in the directory named by a system property, which defaults to "config".
		File file = new File(System.getProperty(StringDecoder.decode(""), "config"), 
				StringDecoder.decode(""));
		return file;
	}
	
	private RoutingConfig() {
		loadRoutes();
	}
	
	/**
	 * @param fromEmail
	 * @param toEmail
	 * @return the first matching route, or null
	 */
	public String findRoute(String fromEmail, String toEmail) {
		// Before a successful load, routes is null, so the lookup stops here.
		if (!loaded) {
			return null;
		}
		for (Iterator iterator = routes.iterator(); iterator.hasNext();) {
			Route object = (Route) iterator.next();
			String route;
			if ((route = object.matches(fromEmail, toEmail)) != null) {
				return route;
			}
		}
		return null;
	}

	private void loadRoutes() {
		// Load XML
		File file = getConfigFile();
		if (!file.exists()) {
			return;
		}
		if (!readConfigFile(file)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
			return;
		}
		
		routes = new ArrayList<Route>();
		// Each element child of the Routes node is read as one rule, and text and other
		// non-element nodes are skipped.
		NodeList nodes = goDeepAndGetElementNode(ROUTES_TAG, 2).getChildNodes();
		
		// Iterate through all tags
		for (int index=0; index<nodes.getLength(); index++) {
			Node node = nodes.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Route object = new Route();
				object.route = getEmbeddedNodeValue(node, EMPTY);
				object.sender = getEmbeddedNodeValue(node, SENDER_TAG);
				object.recipient = getEmbeddedNodeValue(node, RECIPIENT_TAG);
				object.exceptions = getEmbeddedNodeValue(node, RECIPIENT_EXCEPTIONS_TAG);
				
				if (object.route != null && object.route.length() > 0 &&
						object.sender != null && object.sender.length() > 0 &&
						object.recipient != null && object.recipient.length() > 0
						) {
					routes.add(object);
				}
			}
		}
		
		// Set only after every rule has been read, so a failed load leaves lookups disabled.
		loaded = true;
	}
	
	public static RoutingConfig getInstance() {
		if (instance == null) {
			instance = new RoutingConfig();
		}
		return instance;
	}
	
}
