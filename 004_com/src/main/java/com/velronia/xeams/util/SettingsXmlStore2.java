/*
 * Loads and saves the main application settings as one XML file under the configuration path,
 * moving values between that file and a PopXeamsFrame. Each POP profile lives in its own file
 * written through PopProfileXmlStore. The main file only lists their file prefixes, which
 * loadSettings later follows to rebuild the profile list. saveSettings writes the elements that
 * loadSettings reads, so a save then load restores the frame's settings.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.popxeams.panel.ConnectionSettings;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SettingsXmlStore2 extends XmlDocumentHelper {
/**
* Full path of the configuration file
**/
public final String configFile = (AppConfig.getConfigPath() + StringDecoder.decode("")); 

public boolean loadSettings(PopXeamsFrame popXeams) {

	File file = new File (configFile);
	// A missing file counts as a first run: only the rules profile id is set, to 100, and the
	// result is still true.
	if (!file.exists()) {
		popXeams.setRulesProfileId(100);
		return true;
	}
	
	// A file that exists but cannot be read returns false before any setting changes.
	if (!readConfigFile(configFile)) {
		return false; 
	}
	
	int id;
	try {
		// The rules profile id is required: if it is not a number the method returns false, with
		// every later setting left as it was.
		id = Integer.parseInt(getEmbeddedNodeValue(StringDecoder.decode("")));
		popXeams.setRulesProfileId(id);
	} catch (NumberFormatException e) {
		LoggingFW.log(40000, this, StringDecoder.decode(""));
		return false;
	}

	
	try {
		// A bad checking interval is not fatal and falls back to 20.
		int i = Integer.parseInt(getEmbeddedNodeValue(StringDecoder.decode("")));
		popXeams.setCheckingInterval(i);
	} catch (NumberFormatException e) {
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		popXeams.setCheckingInterval(20);
	}

	
	popXeams.setProxyHost(getEmbeddedNodeValue(StringDecoder.decode("")));
	

	popXeams.setProxyUser(getEmbeddedNodeValue(StringDecoder.decode("")));
	

	popXeams.setProxyPwd(getEmbeddedNodeValue(StringDecoder.decode("")));
	

	String value = null;

	// Read in auto update setting
	value = getEmbeddedNodeValue(StringDecoder.decode(""));
	// A missing element gives null and so false; otherwise the text is compared to the expected
	// token ignoring case.
	popXeams.setAutoUpdate(value != null && value.equalsIgnoreCase(StringDecoder.decode("")));
	
	// Read in web proxy enabled setting
	value = getEmbeddedNodeValue(StringDecoder.decode(""));
	popXeams.setWebProxyEnabled(value != null && value.equalsIgnoreCase(StringDecoder.decode("")));
	
	try {
		// This runs after the proxy host was read, so a port that is not a number also clears that
		// host and sets the port to 0.
		int port = Integer.parseInt(getEmbeddedNodeValue(StringDecoder.decode("")));
		popXeams.setProxyPort(port);
	} catch (NumberFormatException e) {
		LoggingFW.log(40000, this, StringDecoder.decode(""));
		popXeams.setProxyPort(0);
		popXeams.setProxyHost("");
	}
	
	popXeams.setEmailViewer(getEmbeddedNodeValue(StringDecoder.decode("")));
	

		Node pop3Profiles = goDeepAndGetElementNode(StringDecoder.decode(""), 3);
		NodeList profiles = pop3Profiles.getChildNodes();
		
		// Children that are not elements are skipped, and each element's text is a file prefix
		// handed to loadPopProfile.
		for (int i = 0; i < profiles.getLength(); i++) {
			Node n = profiles.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Node x = profiles.item(i);
			if (x.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			ConnectionSettings popSettings = loadPopProfile(getEmbeddedNodeValue(x));
			// Profiles whose file is missing or unreadable are dropped silently, and loaded ones
			// are added to the frame's existing list rather than replacing it.
			if (popSettings != null) {
				popXeams.getPopProfiles().add(popSettings);
			}
		}
	return true;
}

/**
* This method loads POP profiles
**/
public ConnectionSettings loadPopProfile (String filePrefix) {
	PopProfileXmlStore profileXmlStore = new PopProfileXmlStore();
	ConnectionSettings popSettings = new ConnectionSettings();
	// Returns null rather than a half-filled object when the profile file is missing or
	// unreadable.
	if (profileXmlStore.loadProfile (popSettings, filePrefix)) {
		return popSettings;
	}
	return null;
}


/**
* Settings are realized in XML files
**/
public boolean saveSettings (PopXeamsFrame popXeams) {
	LoggingFW.log (10000, this, 
			new StringBuilder(StringDecoder.decode("")).append(configFile).toString());
	int cnt = 0;

	Node root, n, text;
	document = createNewDocument ();

	root = document.createElement(StringDecoder.decode(""));
	document.appendChild(root);


	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(new StringBuilder().append(popXeams.getRulesProfileId()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(new StringBuilder().append(popXeams.getCheckingInterval()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(popXeams.getEmailViewer());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);
	
	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(popXeams.getProxyHost());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(new StringBuilder().append(popXeams.getProxyPort()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(popXeams.getProxyUser());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(new StringBuilder().append(popXeams.getProxyPwd()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);

	n = document.createElement(StringDecoder.decode(""));
	// The boolean is written as the text true or false.
	text = document.createTextNode(new StringBuilder().append(popXeams.isAutoUpdate()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);
	
	n = document.createElement(StringDecoder.decode(""));
	text = document.createTextNode(new StringBuilder().append(popXeams.isWebProxyEnabled()).toString());
	n.appendChild(text);
	root.appendChild(extraPadding(1));
	root.appendChild(n);
	
	Node profiles = document.createElement(StringDecoder.decode(""));

	
	cnt = 0;
	List pop3Profiles = popXeams.getPopProfiles();
	for (cnt = 0; cnt < pop3Profiles.size(); cnt++) {

		n = document.createElement(StringDecoder.decode(""));
		ConnectionSettings popSettings = (ConnectionSettings) pop3Profiles.get(cnt);
		PopProfileXmlStore profileXmlStore = new PopProfileXmlStore();
		// Each profile is saved to its own file before its prefix is recorded here, so the main
		// file only names prefixes made by generateFileName from the display name.
		String filePrefix = TGlob.generateFileName(popSettings.getDisplayName());
		profileXmlStore.saveProfile (popSettings, filePrefix);
		text = document.createTextNode(filePrefix);
		n.appendChild(text);
		profiles.appendChild(extraPadding(2));
		profiles.appendChild(n);

		// The last profile gets padding 1 and the others get 2. With three profiles, cnt 0 and 1
		// get 2 and cnt 2 gets 1.
		n = extraPadding(cnt == pop3Profiles.size() - 1 ? 1 : 2);
		profiles.appendChild(n);
	}
	root.appendChild(extraPadding(1));
	root.appendChild(profiles);

	root.appendChild(extraPadding(0));
	saveDocument (configFile);
	return true;
}

}
