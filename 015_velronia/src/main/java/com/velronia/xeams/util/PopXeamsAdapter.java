/*
 * Moves the main configuration between an XML file and a PopXeamsFrame. The file holds single
 * settings plus a popProfiles list whose entries are only file names, and each named profile is
 * kept in its own file through PopProfileAdapter. saveProfile writes each profile file first and
 * records its name. readProfile later passes each recorded name to addProfile to load that profile
 * into the frame's list.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.popxeams.panel.PopProfile;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PopXeamsAdapter extends ConfigurationAdapter {

	public final String POP_XEAMS_PROFILE_FILENAME = AppConfig.getConfigPath() + "PopXeamsConfig.xml";

	public PopProfile addProfile(String profileName) {
		PopProfileAdapter pAdapter = new PopProfileAdapter();
		PopProfile pp = new PopProfile();
		// Returns null both when the profile file is missing and when it cannot be parsed, and the
		// caller skips such entries.
		if (pAdapter.readProfile(pp, profileName))
			return pp;
		return null;
	}

	public boolean readProfile(PopXeamsFrame view) {
		Node candidateNode;
		String buf;

		// A missing config file counts as success. Only the rules profile id is set, to 100, and
		// every other frame setting keeps its current value.
		if (!new File(POP_XEAMS_PROFILE_FILENAME).exists()) {
			view.setRulesProfileId(100);
			return true;
		}

		if (!readConfigFile(POP_XEAMS_PROFILE_FILENAME))
			return false;

		try {
			// A non-numeric rules profile id ends the whole read with false, before any other
			// setting is applied.
			view.setRulesProfileId(Integer.parseInt(getEmbeddedNodeValue("rulesProfileId")));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(40000, this, "Profile id is not an integer");
			return false;
		}

		// It's okay if checking interval is not available in the config
		try {
			view.setCheckingInterval(Integer.parseInt(getEmbeddedNodeValue("checkingInterval")));
		} catch (NumberFormatException nfe) {
			LoggingFW.log(30000, this, "Checking interval is not an integer. Will set to 20");
			view.setCheckingInterval(20);
		}

		view.setProxyHost(getEmbeddedNodeValue("proxyHost"));
		view.setProxyUser(getEmbeddedNodeValue("proxyUser"));
		view.setProxyPwd(getEmbeddedNodeValue("proxyPwd"));
		buf = getEmbeddedNodeValue("autoUpdate");
		// Only the text true, in any letter case, turns the flag on; null or any other value turns
		// it off.
		view.setAutoUpdate(buf != null && buf.equalsIgnoreCase("true"));
		buf = getEmbeddedNodeValue("webProxyEnabled");
		view.setWebProxyEnabled(buf != null && buf.equalsIgnoreCase("true"));
		try {
			// This runs after proxyHost was set, so a bad port clears that host again: port text
			// abc gives port 0 and an empty host.
			view.setProxyPort(Integer.parseInt(getEmbeddedNodeValue("proxyPort")));
		} catch (NumberFormatException ex) {
			LoggingFW.log(40000, this, "Invalid value specified for Proxy Port. Will assume no proxy server is being used");
			view.setProxyPort(0);
			view.setProxyHost("");
		}
		view.setEmailViewer(getEmbeddedNodeValue("emailViewerPath"));

		candidateNode = goDeepAndGetElementNode("popProfiles", 3);
		NodeList filterNodes = candidateNode.getChildNodes();
		for (int i = 0; i < filterNodes.getLength(); i++) {
			candidateNode = filterNodes.item(i);
			// Only element children count as profile entries, which skips the whitespace text
			// nodes that the padding puts between them.
			if (candidateNode.getNodeType() == Node.ELEMENT_NODE) {
				candidateNode = filterNodes.item(i);
				if (candidateNode.getNodeType() == Node.ELEMENT_NODE) {
					// The element text is a profile file name. Profiles whose file is missing are
					// skipped without a log entry, and the rest are appended to the frame's
					// existing list.
					PopProfile pp = addProfile(getEmbeddedNodeValue(candidateNode));
					if (pp != null) {
						view.getPopProfiles().add(pp);
					}
				}
			}
		}
		return true;
	}

	/** Save the config xml file */
	public boolean saveProfile(PopXeamsFrame view) {
		Node rootNode, aNode;

		LoggingFW.log(10000, this, "About to save the PopXeams configuration to " + POP_XEAMS_PROFILE_FILENAME);

		// A fresh document is built on each save, so saveDocument replaces the file on disk
		// instead of editing it.
		document = createNewDocument();
		rootNode = document.createElement("PopXeamsProfile");
		document.appendChild(rootNode);

		// Save Rules Profile id in xml file
		aNode = document.createElement("rulesProfileId");
		aNode.appendChild(document.createTextNode(view.getRulesProfileId() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Checking Interval in XML file
		aNode = document.createElement("checkingInterval");
		aNode.appendChild(document.createTextNode(view.getCheckingInterval() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save the email viewer path in XML file
		aNode = document.createElement("emailViewerPath");
		aNode.appendChild(document.createTextNode(view.getEmailViewer()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Proxy Host in XML file
		aNode = document.createElement("proxyHost");
		aNode.appendChild(document.createTextNode(view.getProxyHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Proxy Port in XML file
		aNode = document.createElement("proxyPort");
		aNode.appendChild(document.createTextNode(view.getProxyPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Proxy User in XML file
		aNode = document.createElement("proxyUser");
		aNode.appendChild(document.createTextNode(view.getProxyUser()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Proxy Password in XML file
		aNode = document.createElement("proxyPwd");
		// The empty-string prefix writes a null proxy password as the text null.
		aNode.appendChild(document.createTextNode(view.getProxyPwd() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Auto Update flag in XML file
		aNode = document.createElement("autoUpdate");
		aNode.appendChild(document.createTextNode(view.isAutoUpdate() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Save Web Proxy Enabled flag in XML file
		aNode = document.createElement("webProxyEnabled");
		aNode.appendChild(document.createTextNode(view.isWebProxyEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("popProfiles");

		List<PopProfile> filters = view.getPopProfiles();

		for (int i = 0; i < filters.size(); i++) {
			Node aProfileNode = document.createElement("popProfile");
			PopProfile pp = filters.get(i);
			PopProfileAdapter ppa = new PopProfileAdapter();
			// Each profile is written to its own file first, under a name generated from its
			// profile name, and only that name is stored here. readProfile passes the same name
			// back to addProfile.
			String fileName = TGlob.generateFileName(pp.getProfileName());
			ppa.saveProfile(pp, fileName);
			aProfileNode.appendChild(document.createTextNode(fileName));
			aNode.appendChild(extraPadding(2));
			aNode.appendChild(aProfileNode);
			// The last entry is followed by level-1 padding and every other entry by level 2. For
			// example, two profiles give pad 2, entry, pad 2, pad 2, entry, pad 1. An empty list
			// leaves popProfiles with no children.
			aNode.appendChild(extraPadding((i == filters.size() - 1) ? 1 : 2));
		}

		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		rootNode.appendChild(extraPadding(0));

		saveDocument(POP_XEAMS_PROFILE_FILENAME);
		return true;
	}

}
