/*
 * Copies pre/post script settings and the two bare metal keys between those objects and the child
 * elements of a plugin node. readConfig2 pulls each value out of the node with the inherited
 * lookup helpers. writeConfig appends a fresh element per value, each preceded by a padding node
 * from extraPadding, then one shallower pad at the end. Both methods first store the document in
 * the inherited field.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;

/**
 * Reads and writes the bare metal plugin settings in the XML configuration.
 */
public class BareMetalPluginXml extends XmlConfigFile {

	public void readConfig2(Document document, Node node, BareMetalSettings baremetalConfig, PrePostSettings settings) {

		this.document = document;

		settings.setName(getEmbeddedNodeValue(node, ""));
		settings.setEnabled(getEmbeddedNodeValue(node, "", "").equals(""));
		// The value is read as an int, and the same direction field is written back as text in
		// writeConfig.
		settings.setDirection(getEmbeddedNodeValueInt(node, "", 0));
		settings.setLogPath(getEmbeddedNodeValue(node, ""));
		settings.setScriptPath(getEmbeddedNodeValue(node, ""));
		settings.setPostScript(getEmbeddedNodeValue(node, "", "").equals(""));
	
		// The first and second keys come back in the same order writeConfig writes them, as its
		// last two elements.
		baremetalConfig.setFirstKey(getEmbeddedNodeValue(node, ""));
		baremetalConfig.setSecondKey(getEmbeddedNodeValue(node, ""));
	}
	
	public void writeConfig(Document document, Node elePluginMain, BareMetalSettings baremetalConfig, PrePostSettings settings) {

		this.document = document;
		Node e;
		Node node = null;
		// Every child is padded at depth 6, and the closing pad at depth 5 puts the parent's end
		// tag one level shallower.
		int indentNumber = 6;

		// Name
		e = document.createElement("");
		e.appendChild(document.createTextNode(settings.getName()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(e);

		// IsDefault
		e = document.createElement("");
		// String concatenation turns booleans and the int into text, the form readConfig2 parses
		// back.
		e.appendChild(document.createTextNode("" + settings.isEnabled()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(e);

		// LogFile
		node = document.createElement("");
		node.appendChild(document.createTextNode(settings.getLogPath()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Order
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.getDirection()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);


		// Enabled
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.isPostScript()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// ScriptPath
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.getScriptPath()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Source drive
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + baremetalConfig.getFirstKey()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Destination drive
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + baremetalConfig.getSecondKey()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		//---- Extra padding for prettyprint ---
		elePluginMain.appendChild(extraPadding(indentNumber - 1));
	}
}
