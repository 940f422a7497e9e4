/*
 * Stores one mail-account profile in its own XML file under the configuration path. readProfile
 * copies seven element values from that file into a PopProfile, and saveProfile writes the same
 * seven elements from a PopProfile. Both build the file name from the same prefix, so a profile
 * saved under a name can be read back with that name.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.popxeams.panel.PopProfile;

import java.io.File;

import org.w3c.dom.Node;

public class PopProfileAdapter extends ConfigurationAdapter {

	/**
	 * This is a path prefix, not a full file name: for profileName "work", both methods use the
	 * config path followed by PMP_work.xml.
	 */
	private static final String PROFILE_FILE_NAME = AppConfig.getConfigPath() + "PMP_";

	public boolean readProfile(PopProfile aProfile, String profileName) {
		String profileFileName;
		profileFileName = PROFILE_FILE_NAME + profileName + ".xml";

		// A missing file and a file that fails to parse both return false and leave aProfile
		// unchanged.
		if (!new File(profileFileName).exists())
			return false;

		if (!readConfigFile(profileFileName))
			return false;

		aProfile.setEmail(getEmbeddedNodeValue("email"));
		aProfile.setFullName(getEmbeddedNodeValue("fullName"));
		aProfile.setHost(getEmbeddedNodeValue("host"));
		// The stored profile name comes from the file's content, so it can differ from the
		// profileName argument used to find the file.
		aProfile.setProfileName(getEmbeddedNodeValue("profileName"));
		aProfile.setProtocol(getEmbeddedNodeValue("protocol"));
		aProfile.setPwd(getEmbeddedNodeValue("password"));
		aProfile.setUid(getEmbeddedNodeValue("uid"));

		return true;
	}

	public void saveProfile(PopProfile aProfile, String profileName) {
		Node rootNode, aNode;

		// This replaces the inherited document with an empty one, so values read earlier do not
		// end up in the saved file.
		document = createNewDocument();

		rootNode = document.createElement("XeamsPopImapProfile");
		document.appendChild(rootNode);

		// Email
		aNode = document.createElement("email");
		// The empty-string prefix turns a null email into the text null; the same holds for
		// fullName, host and profileName.
		aNode.appendChild(document.createTextNode("" + aProfile.getEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Full name
		aNode = document.createElement("fullName");
		aNode.appendChild(document.createTextNode("" + aProfile.getFullName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Host
		aNode = document.createElement("host");
		aNode.appendChild(document.createTextNode("" + aProfile.getHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Profile Name
		aNode = document.createElement("profileName");
		aNode.appendChild(document.createTextNode("" + aProfile.getProfileName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Protocol
		aNode = document.createElement("protocol");
		aNode.appendChild(document.createTextNode(aProfile.getProtocol()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Password
		aNode = document.createElement("password");
		aNode.appendChild(document.createTextNode(aProfile.getPwd()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// UID
		aNode = document.createElement("uid");
		aNode.appendChild(document.createTextNode(aProfile.getUid()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		rootNode.appendChild(extraPadding(0));

		// Save the file
		saveDocument(PROFILE_FILE_NAME + profileName + ".xml");

	}
}
