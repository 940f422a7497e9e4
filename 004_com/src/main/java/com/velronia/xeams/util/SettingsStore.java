/*
 * Keeps a description, retry count, token, label and enabled flag, persisted as an XML file at a
 * fixed path under the config directory. The constructor sets defaults and then loads the file if
 * it exists, and setters change only the fields. save rebuilds the whole document from the current
 * fields and writes it. getInstance returns a shared object, but because the constructor is
 * public, new instances each load the file on their own.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

public class SettingsStore extends XmlDocumentHelper {

	private static SettingsStore instance = null;
	/**
	 * Computed when the class initializes, so the config path must be set before this class is
	 * first used.
	 */
	private static final String storePath =  AppConfig.getConfigPath() + StringDecoder.decode("") ;  //$NON-NLS-1$
	private String description = null;
	private String label;
	private int retryCount;
	private String token;
	private boolean enabled;

	public SettingsStore() {
		retryCount = 0;
		token = null;
		label = null;
		enabled = false;
		// load's result is ignored; if the file is absent or unreadable, the defaults above stay
		// in place.
		load();   
	}
	
	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	// ----------------------------------------------------------------------------
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	// ----------------------------------------------------------------------------
	public String getToken() {
		return token;
	}

	// ----------------------------------------------------------------------------
	public boolean save() {
		boolean success = true;
		LoggingFW.log(10000, this, StringDecoder.decode("") + storePath); //$NON-NLS-1$

		// The document is replaced on each save, writing the elements in this order: description,
		// retry count, token, label, enabled.
		document = createNewDocument();
		Node root = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		document.appendChild(root);
		Element desc = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		desc.appendChild(document.createTextNode(description));
		// Each element is preceded by a padding node to lay out the saved file.
		root.appendChild(extraPadding(1));  // Little extra padding
		root.appendChild(desc);
		Element count = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// Written as decimal text so that load can read it back with Integer.parseInt.
		count.appendChild(document.createTextNode(retryCount + "")); //$NON-NLS-1$

		root.appendChild(extraPadding(1));  // Little extra padding
		root.appendChild(count);
		Element tokenElement = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		tokenElement.appendChild(document.createTextNode(token));
		root.appendChild(extraPadding(1));  // Little extra padding
		root.appendChild(tokenElement);

		Element labelElement = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		labelElement.appendChild(document.createTextNode(label));
		root.appendChild(extraPadding(1));  // Little extra padding
		root.appendChild(labelElement);

		Element enabledElement = document.createElement(StringDecoder.decode("")); //$NON-NLS-1$
		// enabled is written as the text of the boolean; load sets it to true only when the stored
		// text equals a fixed string.
		enabledElement.appendChild(document.createTextNode(enabled + "")); //$NON-NLS-1$
		root.appendChild(extraPadding(1));  // Little extra padding
		root.appendChild(enabledElement);
		saveDocument(storePath);
		return success;
	}

	// ----------------------------------------------------------------------------
	public String getDescription() {
		if (description == null) {
			// An unset description reads back as an empty string, while label and token can still
			// be null.
			return "";  //$NON-NLS-1$
		}
		return description;
	}

	// ----------------------------------------------------------------------------
	public String getLabel() {
		return label;
	}

	// ----------------------------------------------------------------------------
	public static SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	// ----------------------------------------------------------------------------
	public int getRetryCount() {
		return retryCount;
	}

	// ----------------------------------------------------------------------------
	public void setDescription(String desc) {
		description = desc;
	}

	// ----------------------------------------------------------------------------
	private boolean load() {
		// Check if the config file exists
		if (!new File(storePath).exists()) {
			return false;
		}

		// Config file exists, we must load it silently
		if (readConfigFile(storePath) == false) {
			return false;
		}
		try {
			description = getEmbeddedNodeValue(StringDecoder.decode("")); //$NON-NLS-1$
			token = getEmbeddedNodeValue(StringDecoder.decode("")); //$NON-NLS-1$
			label = getEmbeddedNodeValue(StringDecoder.decode("")); //$NON-NLS-1$
			String enab = getEmbeddedNodeValue(StringDecoder.decode("")); //$NON-NLS-1$
			this.enabled = (enab != null && enab.equals(StringDecoder.decode("")));
			try {
				// A non-numeric count resets retryCount to 0 and clears description, but token,
				// label and enabled keep their loaded values and load still returns true.
				retryCount = Integer.parseInt(getEmbeddedNodeValue(StringDecoder.decode(""))); //$NON-NLS-1$
			} catch (NumberFormatException nfe) {
				LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
				retryCount = 0;
				description = null;
			}
		} catch (Exception e) {
			// Any other failure returns false, and fields read before the error keep their loaded
			// values.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		return true;
	}

	// ----------------------------------------------------------------------------
	public void setToken(String token) {
		this.token = token;
	}

	// ----------------------------------------------------------------------------
	public void setLabel(String label) {
		this.label = label;
	}
}
