/*
 * Converts PrePostSettings to and from child elements of a given XML node, for the plugin's
 * saveConfig and loadConfig. writeConfig appends six elements in a fixed sequence, each preceded
 * by padding. readConfig3 reads the same values back into the settings object it is given. Both
 * methods set the inherited document field before touching any nodes.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.config.XmlConfigFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class PrePostXmlSerializer extends XmlConfigFile{

	public void writeConfig(Document doc, Node node, PrePostSettings pps) {

		this.document = doc;
		// Padding level passed to extraPadding before each of the six elements; one level less is
		// appended after the last element.
		int offset = 6;
		Element tag;

		tag = doc.createElement("");
		tag.appendChild(doc.createTextNode(pps.getName()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);

		tag = doc.createElement("");
		// Booleans are written through string concatenation as "true" or "false".
		tag.appendChild(doc.createTextNode(""+pps.isEnabled()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);

		tag = doc.createElement(StringDecoder.decode(""));
		tag.appendChild(doc.createTextNode(pps.getLogPath()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);

		tag = doc.createElement(StringDecoder.decode(""));
		tag.appendChild(doc.createTextNode(pps.getScriptPath()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);

		tag = doc.createElement(StringDecoder.decode(""));
		tag.appendChild(doc.createTextNode(""+pps.getDirection()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);

		tag = doc.createElement(StringDecoder.decode(""));
		tag.appendChild(doc.createTextNode(""+pps.isPostScript()));
		node.appendChild(extraPadding(offset));
		node.appendChild(tag);
		node.appendChild(extraPadding(offset - 1));
	}

	public void readConfig3(Document doc, Node node, PrePostSettings pps) {
		this.document = doc;
		pps.setName(getEmbeddedNodeValue(node, ""));
		// The flag becomes true only when the stored text equals the decoded constant; any other
		// text gives false.
		pps.setEnabled(getEmbeddedNodeValue(node, "", StringDecoder.decode("")).equals(StringDecoder.decode("")));
		// 0 is passed as the fallback direction, which matches the first entry of the dialog's
		// order list.
		pps.setDirection(getEmbeddedNodeValueInt(node,  StringDecoder.decode(""), 0));
		pps.setLogPath(getEmbeddedNodeValue(node, StringDecoder.decode("")));
		pps.setScriptPath(getEmbeddedNodeValue(node, StringDecoder.decode("")));
		// Read the same way as the enabled flag: only an exact match with the decoded constant
		// sets it.
		pps.setPostScript(getEmbeddedNodeValue(node,  StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
	}

}
