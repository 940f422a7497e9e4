/*
 * Moves settings between config/MailJunctionConfig.xml and a MailJunctionConfig object. Reading
 * checks that the file exists, parses it through the inherited readConfigFile, then pushes each
 * element's text into the config through its setters. Saving works the other way: it builds a new
 * document from the config's getters and writes it to the same path. Both directions share the
 * inherited document field, so each read or save works on whatever tree was loaded or built last.
 */
package com.velronia.mailjunction.util;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Node;

public class MailJunctionConfigAdapter extends ConfigurationAdapter {
	/**
	 * A relative path, so java.io.File resolves it against the process's working directory;
	 * reading and saving both use it.
	 */
	private static final String CONFIG_FILE_NAME = "config/MailJunctionConfig.xml";

	/**
	 * Returns true only when the file exists, parses, and every setter below runs without
	 * throwing. If one throws partway, the fields set before it keep their new values while the
	 * rest keep their old ones.
	 */
	public boolean readMailJunctionConfig(MailJunctionConfig aConfig) {
		boolean retVal = false;

		// ---------------------------------------------------------------------
		// If the file does not exist, then return false.
		// ---------------------------------------------------------------------
		File file = new File(MailJunctionConfigAdapter.CONFIG_FILE_NAME);
		// A missing file returns false straight away, before any parse and without logging
		// anything here.
		if (!file.exists()) {
			return false;
		}

		if (!readConfigFile(MailJunctionConfigAdapter.CONFIG_FILE_NAME)) {
			return retVal;
		}

		// ---------------------------------------------------------------------
		// Start plugging in the values from XML file into the memory object
		// ---------------------------------------------------------------------

		try {
			aConfig.setWebServerPort(getEmbeddedNodeValueInt("webServerPort",
					9500));
			aConfig.setRecordsPerPage(getEmbeddedNodeValueInt("recordsPerPage",
					20));
			aConfig.setSmtpServer(getEmbeddedNodeValue("smtpServer"));
			aConfig.setSmtpServerUser(getEmbeddedNodeValue("smtpServerUser"));
			aConfig.setSmtpServerPassword(getEmbeddedNodeValue("smtpServerPassword"));
			// setEmailLocation turns a null or blank value into "cachedMessages/" and creates that
			// folder, so reading the config can create directories on disk.
			aConfig.setEmailLocation(getEmbeddedNodeValue("emailLocation"));
			aConfig.setIndexFileLocation(getEmbeddedNodeValue("indexFileLocation"));
			aConfig.setServicePath(getEmbeddedNodeValue("mjServicePath"));
			aConfig.setVmPath(getEmbeddedNodeValue("vmPath"));
			aConfig.setVmParams(getEmbeddedNodeValue("additionalVMParams"));

			// Calling toString on a null value throws inside the try, so the method logs the error
			// and returns false.
			aConfig.setAssignEmail(getEmbeddedNodeValue("assignEmail")
					.toString());
			aConfig.setArchiveDays(getEmbeddedNodeValue("archiveDays"));
			aConfig.setLocalSmtpServerPort(getEmbeddedNodeValueInt(
					"localSmtpServerPort", 25));
			// setDailySummaryReportPath maps an empty string to "reports". A null value throws on
			// its equals call and ends up in the catch below.
			aConfig.setDailySummaryReportPath(getEmbeddedNodeValue("reportPath"));
			// The match is exact and case-sensitive: only "true" enables the flag, so "TRUE" or
			// "yes" gives false. A missing value that comes back null throws here.
			if (getEmbeddedNodeValue("autoUpdate").equals("true")) {
				aConfig.setAutoUpdate(true);
			} else {
				aConfig.setAutoUpdate(false);
			}

			aConfig.setAdminEmail(getEmbeddedNodeValue("AdminEmail"));
			// The StatusCount element feeds the email status notification flag under the same
			// exact-"true" rule.
			if (getEmbeddedNodeValue("StatusCount").equals("true")) {
				aConfig.setEmailStatusNotification(true);
			} else {
				aConfig.setEmailStatusNotification(false);
			}

			retVal = true;
		} catch (Exception e) {
			// retVal stays false on this path, so callers such as the config's refresh or
			// constructor see the failure.
			LoggingFW.log(40000, this, e.getMessage());
		}

		return retVal;
	}

	/**
	 * @param aConfig
	 * @return
	 */
	public boolean saveMailJunctionConfig(MailJunctionConfig aConfig) {
		boolean retVal = true;

		LoggingFW
				.log(10000, this,
						"About to a profile. File name is config/MailJunctionConfig.xml");

		// Replaces the inherited document with an empty one, so every save rebuilds the whole file
		// from the config object.
		document = createNewDocument();

		// ---------------------------------------------------------------------
		// This is the top-level element of the document
		// ---------------------------------------------------------------------

		Node rootNode = document.createElement("MailJunctionConfiguration");
		document.appendChild(rootNode);

		// ---------------------------------------------------------------------
		// Start creating sub-elements
		// ---------------------------------------------------------------------
		Node aNode = document.createElement("webServerPort");
		// Prefixing with "" turns numbers and booleans into text. For example, port 9500 is
		// written as "9500", and autoUpdate true is written as "true", which the reader's exact
		// match turns back into true.
		aNode.appendChild(document.createTextNode("" + aConfig.getWebServerPort()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpServer");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpServer()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpServerUser");
		aNode.appendChild(document
				.createTextNode(aConfig.getSmtpServerUser()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpServerPassword");
		aNode.appendChild(document.createTextNode(aConfig
				.getSmtpServerPassword()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("recordsPerPage");
		aNode.appendChild(document.createTextNode("" + aConfig.getRecordsPerPage()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("emailLocation");
		// getEmailLocation creates the folder when it is missing, so saving can also create
		// directories; getDailySummaryReportPath below does the same.
		aNode.appendChild(document.createTextNode(aConfig.getEmailLocation()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("mjServicePath");
		aNode.appendChild(document.createTextNode(aConfig.getServicePath()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("vmPath");
		aNode.appendChild(document.createTextNode(aConfig.getVmPath()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("additionalVMParams");
		// getVmParams swaps a null or blank value for its default string first, so a blank setting
		// is saved as "-Xmx256m -DLoggingConfigFile=logconfig.xml" rather than as blank.
		aNode.appendChild(document.createTextNode(aConfig.getVmParams()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("assignEmail");
		aNode.appendChild(document.createTextNode(aConfig.getAssignEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("archiveDays");
		aNode.appendChild(document.createTextNode(aConfig.getArchiveDays()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("localSmtpServerPort");
		aNode.appendChild(document.createTextNode(""
				+ aConfig.getLocalSmtpServerPort()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("reportPath");
		aNode.appendChild(document
				.createTextNode("" + aConfig.getDailySummaryReportPath()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoUpdate");
		aNode.appendChild(document.createTextNode("" + aConfig.getAutoUpdate()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// The element names here, AdminEmail and StatusCount, match the names
		// readMailJunctionConfig looks up, so these two settings survive a save and reload.
		aNode = document.createElement("AdminEmail");
		aNode.appendChild(document.createTextNode("" + aConfig.getAdminEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("StatusCount");
		aNode.appendChild(document.createTextNode(""
				+ aConfig.getEmailStatusNotification()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Add extra white spaces for elegant looks in the file
		rootNode.appendChild(extraPadding(0));
		saveDocument(MailJunctionConfigAdapter.CONFIG_FILE_NAME);

		return retVal;
	}
}
