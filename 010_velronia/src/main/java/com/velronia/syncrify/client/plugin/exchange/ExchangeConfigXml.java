/*
 * Copies Exchange plugin settings between an XML node's child elements and two settings objects,
 * using helpers inherited from XmlConfigFile. readFromXml fills a PrePostSettings (pre and post
 * commands, their wait flags, timeout and arguments) and an ExchangeConfig from embedded node
 * values. writeToXml appends one element per value in a fixed order, each preceded by padding from
 * extraPadding. Both methods store the given document in the inherited document field before doing
 * anything else.
 */
package com.velronia.syncrify.client.plugin.exchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;

public class ExchangeConfigXml extends XmlConfigFile {

	public void readFromXml(Document document, Node templateNode, ExchangeConfig settings, PrePostSettings prepostSettings)  {
		this.document = document;

		prepostSettings.setPreCommand(getEmbeddedNodeValue(templateNode, ""));
		// Each wait flag is the result of String.equals against a fixed string, so the comparison
		// is exact and case-sensitive: any other text, including the same word in a different
		// case, gives false.
		prepostSettings.setWaitForPreCommand (getEmbeddedNodeValue(templateNode, "", unnamed.G.L("")).equals(unnamed.G.L("")));
		// The timeout goes through the int-returning helper variant, with 0 passed as its last
		// argument.
		prepostSettings.setTimeout (getEmbeddedNodeValueInt(templateNode, unnamed.G.L(""), 0));
		prepostSettings.setPostCommand (getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		prepostSettings.setCommandArguments(getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		prepostSettings.setWaitForPostCommand (getEmbeddedNodeValue(templateNode, unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L("")));
		
		// ExchangeConfig receives the values exactly as read; blank ones stay blank unless
		// applyDefaults is called on the config afterwards.
		settings.setPstFileName (getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		settings.setLocalFolder (getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		settings.setToolPath (getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		settings.setScriptsFolder (getEmbeddedNodeValue(templateNode, unnamed.G.L("")));
		
	}

	public void writeToXml(Document document, Node sourceNode, ExchangeConfig settings, PrePostSettings prepostSettings) {
		this.document = document;

		// Every element is preceded by padding of 6. The final padding after the last element uses
		// baseIndent-1, which is 5, so the node's children alternate padding and element and end
		// with one shorter padding.
		int baseIndent = 6 ;
		
		Element element = document.createElement("");
		element.appendChild (document.createTextNode(prepostSettings.getPreCommand()));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);
		
		element = document.createElement("");
		// Booleans and the int timeout become text through string concatenation: true is written
		// as "true" and a timeout of 30 as "30".
		element.appendChild (document.createTextNode(prepostSettings.isWaitForPreCommand()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(prepostSettings.getCommandArguments()));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(prepostSettings.getTimeout()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		// Concatenating with "" turns a null value into the four-letter text "null", so a missing
		// post command is written as that literal. The same holds for every value from here on,
		// while the pre-command and arguments above are passed unchanged.
		element.appendChild (document.createTextNode(prepostSettings.getPostCommand()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(prepostSettings.isWaitForPostCommand()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(settings.getPstFileName()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(settings.getLocalFolder()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(settings.getToolPath()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);

		element = document.createElement(unnamed.G.L(""));
		element.appendChild (document.createTextNode(settings.getScriptsFolder()+""));
		sourceNode.appendChild(extraPadding(baseIndent));
		sourceNode.appendChild(element);
		
		// This closing padding comes after all ten elements, so it is the node's last child.
		sourceNode.appendChild(extraPadding(baseIndent-1));
		
	}
	
}
