package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.client.plugin.prepost.PrePostXmlSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the settings of an Exchange plug-in under its node of a backup profile's
 * document: the export settings, then the script settings the plug-in runs the export with.
 * Written from its callers.
 */
public class ExchangeConfigIO extends XmlConfigFile {

	public void read(Document doc, Node root, ExchangeConfig settings, PrePostSettings model) {
		this.document = doc;
		settings.setToolPath(getEmbeddedNodeValue(root, "toolPath", ""));
		settings.setScriptsFolder(getEmbeddedNodeValue(root, "scriptsFolder", ""));
		settings.setLocalFolder(getEmbeddedNodeValue(root, "localFolder", ""));
		settings.setPstFileName(getEmbeddedNodeValue(root, "pstFileName", ""));
		new PrePostXmlSerializer().readConfig3(doc, root, model);
	}

	public void write(Document doc, Node root, ExchangeConfig settings, PrePostSettings model) {
		this.document = doc;
		addElementWithValue((Element) root, "toolPath", settings.getToolPath());
		addElementWithValue((Element) root, "scriptsFolder", settings.getScriptsFolder());
		addElementWithValue((Element) root, "localFolder", settings.getLocalFolder());
		addElementWithValue((Element) root, "pstFileName", settings.getPstFileName());
		new PrePostXmlSerializer().writeConfig(doc, root, model);
	}
}
