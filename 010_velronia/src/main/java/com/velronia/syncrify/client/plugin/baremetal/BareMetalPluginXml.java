package com.velronia.syncrify.client.plugin.baremetal;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;

/**
 * Reads and writes the bare metal plugin settings in the XML configuration.
 */
public class BareMetalPluginXml extends XmlConfigFile {

	public void readConfig2(Document document, Node node, BareMetalConfig baremetalConfig, PrePostSettings settings) {

		this.document = document;

		settings.setName(getEmbeddedNodeValue(node, ""));
		settings.setDefault(getEmbeddedNodeValue(node, "", "").equals(""));
		settings.setOrder(getEmbeddedNodeValueInt(node, "", 0));
		settings.setLogFile(getEmbeddedNodeValue(node, ""));
		settings.setScriptPath(getEmbeddedNodeValue(node, ""));
		settings.setEnabled2(getEmbeddedNodeValue(node, "", "").equals(""));
	
		baremetalConfig.setToken(getEmbeddedNodeValue(node, ""));
		baremetalConfig.setDeviceId(getEmbeddedNodeValue(node, ""));
	}
	
	public void writeConfig(Document document, Node elePluginMain, BareMetalConfig baremetalConfig, PrePostSettings settings) {

		this.document = document;
		Node e;
		Node node = null;
		int indentNumber = 6;

		// Name
		e = document.createElement("");
		e.appendChild(document.createTextNode(settings.getName()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(e);

		// IsDefault
		e = document.createElement("");
		e.appendChild(document.createTextNode("" + settings.isDefault()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(e);

		// LogFile
		node = document.createElement("");
		node.appendChild(document.createTextNode(settings.getLogFile()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Order
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.getOrder()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);


		// Enabled
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.isEnabled2()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// ScriptPath
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + settings.getScriptPath()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Source drive
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + baremetalConfig.getToken()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		// Destination drive
		node = document.createElement("");
		node.appendChild(document.createTextNode("" + baremetalConfig.getDeviceId()));
		elePluginMain.appendChild(extraPadding(indentNumber));
		elePluginMain.appendChild(node);

		//---- Extra padding for prettyprint ---
		elePluginMain.appendChild(extraPadding(indentNumber - 1));
	}
}
