/*
 * Maps a MySQL plug-in's settings to child elements of its profile node and back; each element
 * readSettings looks up is one that writeSettings adds, and readSettings falls back to a default
 * for any element the node lacks.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.config.XmlConfigFile;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes the settings of a MySQL plug-in under its node of a backup profile's document.
 * Written from its callers.
 */
public class DumpXmlWriter extends XmlConfigFile {

	public void writeSettings(Document doc, Node root, MySqlSettings settings) {
		this.document = doc;
		addElementWithValue((org.w3c.dom.Element) root, "name", settings.getName());
		// Booleans and the port are written as text, for example true becomes "true" and 3306
		// becomes "3306", which readSettings parses back.
		addElementWithValue((org.w3c.dom.Element) root, "enabled", "" + settings.isEnabled());
		addElementWithValue((org.w3c.dom.Element) root, "host", settings.getHost());
		addElementWithValue((org.w3c.dom.Element) root, "port", "" + settings.getPort());
		addElementWithValue((org.w3c.dom.Element) root, "username", settings.getUsername());
		// The password has its own writer, matched by getEmbeddedPassword when reading.
		addPasswordElement((org.w3c.dom.Element) root, "password", settings.getPassword());
		addElementWithValue((org.w3c.dom.Element) root, "databases", settings.getDatabases());
		addElementWithValue((org.w3c.dom.Element) root, "outputFolder", settings.getOutputFolder());
		// The keepFiles element holds isEnabled2, which readSettings passes back to setEnabled2.
		addElementWithValue((org.w3c.dom.Element) root, "keepFiles", "" + settings.isEnabled2());
		addElementWithValue((org.w3c.dom.Element) root, "skipLocks", "" + settings.isSkipLocks());
	}

	public void readSettings(Document doc, Node root, MySqlSettings settings) {
		this.document = doc;
		settings.setName(getEmbeddedNodeValue(root, "name", ""));
		// A missing enabled element reads as true; text other than "true" in any case parses to
		// false.
		settings.setEnabled(Boolean.parseBoolean(getEmbeddedNodeValue(root, "enabled", "true")));
		settings.setHost(getEmbeddedNodeValue(root, "host", ""));
		// A missing port reads as 3306.
		settings.setPort(getEmbeddedNodeValueInt(root, "port", 3306));
		settings.setUsername(getEmbeddedNodeValue(root, "username", ""));
		settings.setPassword(getEmbeddedPassword(root, "password"));
		settings.setDatabases(getEmbeddedNodeValue(root, "databases", ""));
		settings.setOutputFolder(getEmbeddedNodeValue(root, "outputFolder", ""));
		// A missing keepFiles or skipLocks element reads as false.
		settings.setEnabled2(Boolean.parseBoolean(getEmbeddedNodeValue(root, "keepFiles", "false")));
		settings.setSkipLocks(Boolean.parseBoolean(getEmbeddedNodeValue(root, "skipLocks", "false")));
	}
}
