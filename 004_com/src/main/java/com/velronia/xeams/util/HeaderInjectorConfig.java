/*
 * Holds the configured header injectors and builds the extra header lines for a message. The
 * single instance loads injectors from an XML file under the config path when it is constructed,
 * skipping and logging entries that fail to parse or validate. buildHeaders asks each injector in
 * list order for its lines and concatenates them. addInjector changes only the in-memory list, and
 * save rewrites the whole file from that list.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class HeaderInjectorConfig extends XmlDocumentHelper {

	private static HeaderInjectorConfig instance = null;

	/**
	 * Operator codes are stored as numbers in the operator attribute, so changing a value changes
	 * how existing files are read.
	 */
	static final short OP_EQUALS = 0 ; 
	static final short OP_ENDS_WITH = 1;  
	static final short DEFAULT_OPERATOR = OP_EQUALS;
	static final short OP_STARTS_WITH = 2;  
	static final short OP_EMPTY = 3;  

	/**
	 * Type codes are stored in the injectorType attribute; HeaderInjector.isValid accepts only 1
	 * through MAX_INJECTOR_TYPE.
	 */
	static final short TYPE_HOST = 1;  // IP address or network of the connecting client
	
	static final short TYPE_RECIPIENT = 2;
	static final short TYPE_SENDER = 3;  // Reverse DNS name of the connecting client
	static final short TYPE_HEADER = 4;  // Header of the message
	static final short MAX_INJECTOR_TYPE = 5;  // Also the type matched against each recipient

	/**
	 * Element and attribute names shared by load and save; both must agree or saved files will not
	 * load back.
	 */
	private static final String ROOT_TAG = "customHeaderInjector";
	private static final String FRIENDLY_NAME_TAG = "friendlyName";
	private static final String INJECTOR_TAG = "injector";
	private static final String HEADER_VALUE_TAG = "headerValue";
	private static final String HEADER_NAME_TAG = "headerName";
	private static final String SEARCH_FOR_TAG = "searchFor";
	private static final String OPERATOR_TAG = "operator";
	private static final String INJECTOR_TYPE_TAG = "injectorType";
	
	private static final String INJECTORS_TAG = "injectors";
	/**
	 * Order is file order followed by later additions, and it sets the order of the emitted header
	 * lines.
	 */
	private List<HeaderInjector> injectors = new ArrayList<HeaderInjector>();

	private HeaderInjectorConfig() {
		super();
		// The load happens inside the constructor, so the file is read once, on the first
		// getInstance call.
		load();
	}

	/**
	 * 
	 * @param ip The IP address of the connecting client
	 * @param senderEmail The email address of the sender
	 * @param recipients The email addresses of the recipients
	 * @param header Header of the message
	 * @return Header lines to inject
	 */
	public String buildHeaders(String ip, String senderEmail, List<String> recipients, String header) {
		// Each injector returns zero or more CRLF-terminated lines; for example, two matching
		// injectors give two lines, and an empty list gives an empty string.
		StringBuffer buffy = new StringBuffer();
		Iterator<HeaderInjector> it = injectors.iterator();
		while (it.hasNext()) {
			HeaderInjector injector = it.next();
			buffy.append(injector.buildHeaders(ip, senderEmail, recipients, header));
		}
		return buffy.toString();
	}

	public static HeaderInjectorConfig getInstance() {
		if (instance == null) {
			instance = new HeaderInjectorConfig();
		}
		return instance;
	}

	void load() {
		File file = getConfigFile();
		// A missing file is not an error: the list simply stays empty.
		if (!file.exists())
			return;
		InputStream is;
		StringBuffer buffy = new StringBuffer();
		try {
			is = new FileInputStream(file);
			// A file that readConfig rejects is logged and closed, and no injectors are loaded
			// from it.
			if (!readConfig(is)) {
				LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
				is.close();
				return;
			}
			Node root_hook, node;
			NodeList nodes;
			if ((root_hook = goDeepAndGetElementNode(INJECTORS_TAG, 2)) != null) {
				nodes = root_hook.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					node = nodes.item(i);
					// Only element children are read, so whitespace text between injector elements
					// is skipped.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						try {
							HeaderInjector injector = new HeaderInjector(this);
							injector.searchFor = getEmbeddedNodeValue(node, SEARCH_FOR_TAG);
							injector.headerName = getEmbeddedNodeValue(node, HEADER_NAME_TAG);
							injector.headerValue = getEmbeddedNodeValue(node, HEADER_VALUE_TAG);
							
							// The buffer is cleared before each attribute read so one value cannot
							// carry into the next.
							buffy.setLength(0);
							if (getAttributeValue(node, FRIENDLY_NAME_TAG, buffy)) 
								injector.friendlyName = buffy.toString();
							
							buffy.setLength(0);
							// Without this attribute injectorType stays 0 and isValid rejects the
							// entry, whereas a missing operator leaves 0, which is OP_EQUALS.
							if (getAttributeValue(node, INJECTOR_TYPE_TAG, buffy)) 
								injector.injectorType = Short.parseShort(buffy.toString());

							buffy.setLength(0);
							if (getAttributeValue(node, OPERATOR_TAG, buffy)) 
								injector.operator = Short.parseShort(buffy.toString());
							
							if (injector.isValid()) {
								injectors.add(injector);
							}
							else {
								LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("")); //$NON-NLS-1$
							}
						} catch (Exception e) {
							LoggingFW.log(30000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
						}
					}
				}
			}
			is.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return;
		}
	}

	private File getConfigFile() {
		String fileName = StringDecoder.decode(""); //$NON-NLS-1$
		return new File(AppConfig.getConfigPath(), fileName);
	}

	/**
	 * The constructor throws InvalidInputException on missing fields. A duplicate friendly name is
	 * dropped silently rather than replacing the existing entry, and nothing is written until save
	 * is called.
	 */
	public void addInjector(String friendlyName, short injectorType, short opType, String searchFor, String headerName, String headerValue) throws InvalidInputException {
		HeaderInjector injector = new HeaderInjector(this, friendlyName, injectorType, opType, searchFor, headerName, headerValue);
		if (injectors.contains(injector)) {
			return;
		}
		injectors.add(injector);
	}

	public boolean save() {
		// Starts from a fresh document each time, so the file ends up holding exactly the current
		// list.
		document = createNewDocument();
		Node root_hook = document.createElement(ROOT_TAG);
		document.appendChild(root_hook);

		Element e, injector_hook = document.createElement(INJECTORS_TAG);
		HeaderInjector injector;
		Iterator<HeaderInjector> it = injectors.iterator();
		while (it.hasNext()) {
			injector = it.next();
			e = document.createElement(INJECTOR_TAG);
			setAttributeValue(e, FRIENDLY_NAME_TAG, injector.friendlyName);
			setAttributeValue(e, INJECTOR_TYPE_TAG, injector.injectorType + ""); //$NON-NLS-1$
			setAttributeValue(e, OPERATOR_TAG, injector.operator + ""); //$NON-NLS-1$
			// searchFor is written as CDATA so its text is kept as-is in the XML.
			addCDATAElementWithValue(e, SEARCH_FOR_TAG, injector.searchFor);
			addElementWithValue(e, HEADER_NAME_TAG, injector.headerName);
			addElementWithValue(e, HEADER_VALUE_TAG, injector.headerValue);
			injector_hook.appendChild(e);
		}
		root_hook.appendChild(injector_hook);
		// Returns whatever savePretty reports for the write.
		return savePretty(getConfigFile());
	}

	int getInjectorCount() {
		return injectors.size(); 
	}
}
