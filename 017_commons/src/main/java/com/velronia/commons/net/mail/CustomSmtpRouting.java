/*
 * Picks an outgoing SMTP server for a sender and recipient pair from routes read once from
 * CustomSmtpRouting.xml, when the singleton is first built. Each route holds a sender, a
 * recipient, optional recipient exceptions and an ip value. getSmtpServer tries the routes in file
 * order and returns the first server any of them claims, or null.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.NetworkCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomSmtpRouting extends ConfigurationAdapter {
	
	private static final String ROUTES		 	 = "Routes";
	private static final String SENDER 		 	 = "sender";
	private static final String RECIPIENT 		 = "recipient";
	private static final String R_EXCEPTIONS 	 = "recipientExceptions";
	private static final String IP 		 		 = "ip";
	
	// single instance of this class
	private static CustomSmtpRouting singleton = null;
	private boolean enabled = false;
	
	private List <RouteHolder>holders;
	
	private CustomSmtpRouting() {
		readCSR();
	}
	
	private File getFile() {
		// The folder comes from the custom.smtp.routing.folder property, default config, and is
		// read only when the singleton is first created.
		return new File(System.getProperty("custom.smtp.routing.folder", "config"), "CustomSmtpRouting.xml");
	}
	
	private void readCSR() {
		File theFile = getFile();
		// A missing or unreadable file leaves routing disabled, so getSmtpServer answers null for
		// every pair.
		if (!theFile.exists())
			return;
		if (!readConfigFile(theFile)) {
			LoggingFW.log(40000, this, "Unable to read " + theFile.getAbsolutePath()
					+ ". Will not be able to apply custom smtp routing.");
			return;
		}
		holders = new ArrayList <RouteHolder>();
		Node configs = goDeepAndGetElementNode(ROUTES, 2);

		NodeList children = configs.getChildNodes();
		for (int i=0;i<children.getLength();i++) {
			Node oneConfig = children.item(i);
			if (oneConfig.getNodeType() == Node.ELEMENT_NODE) {
				RouteHolder aHolder = new RouteHolder();
				aHolder.ip = getEmbeddedNodeValue(oneConfig, IP);
				aHolder.sender = getEmbeddedNodeValue(oneConfig, SENDER);
				aHolder.recipient = getEmbeddedNodeValue(oneConfig, RECIPIENT);
				aHolder.recipientExceptions = getEmbeddedNodeValue(oneConfig, R_EXCEPTIONS);
				// Routes with an empty ip, sender or recipient are dropped without a log entry;
				// the exceptions may be absent.
				if (aHolder.ip != null && aHolder.ip.length() > 0 && aHolder.sender != null && aHolder.sender.length() > 0
						&& aHolder.recipient != null && aHolder.recipient.length() > 0)
					holders.add(aHolder);
			}
		}
		enabled = true;
	}
	
	class RouteHolder {
		static final String ANY = "ANY";

		String sender;
		String recipient;
		String recipientExceptions;
		String ip;
		
		/**
		 * Returns this route's server for the pair, or null; a sender or recipient starting with @
		 * matches a whole domain, otherwise the full address must match, ignoring case.
		 */
		public String getServer(String to, String from) {
			if (to == null || from == null)
				return null;
			// No system should talk to itself, therefore, if the sender is our domain then claim nothing
			String toDomain = JavaMailWrapper.extractDomain(to);
			String fromDomain = JavaMailWrapper.extractDomain(from);
			if (fromDomain.equalsIgnoreCase(toDomain))
				return null;
			// check sender
			if (sender.startsWith("@")) {
				String actualSenderDomain = "@" + fromDomain;
				if (!actualSenderDomain.equalsIgnoreCase(sender))
					return null;
			} else if (!from.equalsIgnoreCase(sender)) 
				return null;
			// ANY claims every recipient except those in the |-separated exception list, which
			// holds full addresses or @domain entries.
			if (recipient.equals(ANY)) {
				List <String> exceptions = TGlob.csvToList(recipientExceptions, "|");
				for (String oneException: exceptions) {
					if (oneException.startsWith("@")) {
						String actualRecipientDomain = "@" + toDomain;
						if (actualRecipientDomain.equalsIgnoreCase(oneException))
							return null;
					}
					else if (to.equalsIgnoreCase(oneException))
						return null;
				}
				return getSingleIP();
			}
			if (recipient.startsWith("@")) {
				String actualRecipientDomain = "@" + JavaMailWrapper.extractDomain(to);
				if (actualRecipientDomain.equalsIgnoreCase(recipient))
					return getSingleIP();
			}
			else if (to.equalsIgnoreCase(recipient))
				return getSingleIP();
			return null;
		}
		
		private String getSingleIP() {
			NetworkCalculator nc = new NetworkCalculator();
			// The ip setting is handed to NetworkCalculator, which turns it into the single
			// address returned.
			return nc.getSingleIP(ip);
		}
		
		public String toString() {
			return "Recipient: " + recipient + ", sender: " + sender + ", ip: " + ip;
		}
	}
	
	public static CustomSmtpRouting getInstance() {
		if (singleton == null)
			singleton = new CustomSmtpRouting();
		return singleton;
	}
	
	public String getSmtpServer(String to, String from) {
		if (!enabled)
			return null;
		// The first route that claims the pair wins, so route order in the file decides overlaps.
		for (RouteHolder rh: holders) {
			String candidate = rh.getServer(to, from);
			if (candidate != null)
				return candidate;
		}
		return null;
	}
	
}
