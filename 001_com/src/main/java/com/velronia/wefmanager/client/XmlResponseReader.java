/*
 * Wraps an XML response string through XmlConfig and pulls out typed results: an integer status, a
 * status string, an embedded text value, and lists of RemoteFile and FolderEntry built from the
 * child elements of a node found four levels deep. Each reader finds its node with
 * goDeepAndGetElementNode and reads attributes into a StringBuffer through getAttributeValue,
 * whose boolean result reports whether the attribute was present. Missing attributes are logged
 * and leave the matching field unset.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlResponseReader extends XmlConfig {
	private String source;

	/**
	 * Returns an empty list when the parent node is absent. Text nodes between elements are
	 * skipped, and so are elements with empty text. The element's text becomes the entry name.
	 */
	public List<RemoteFile> parseEntries() {
		List<RemoteFile> pEntries = new ArrayList<RemoteFile>();
		final Node rootNode = goDeepAndGetElementNode("", 4);
		if (rootNode == null) {
			return pEntries;
		}
		final NodeList nodeList = rootNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			final Node folderNode = nodeList.item(i);
			if (folderNode.getNodeType() == Node.ELEMENT_NODE) {
				final String name = folderNode.getTextContent();
				if (name != null && name.length() > 0) {
					final RemoteFile pe = new RemoteFile();
					pe.setName(name);

					final StringBuffer buff = new StringBuffer();
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					} else {
						pe.setPath(buff.toString());
					}

					// The shared buffer is reset so each attribute lookup starts from an empty
					// buffer.
					buff.setLength(0);
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
					} else {
						pe.setOwner(buff.toString());
					}

					buff.setLength(0);
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
					} else {
						pe.setGroup(buff.toString());
					}

					buff.setLength(0);
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					} else {
						pe.setSize(Long.parseLong(buff.toString()));
					}

					buff.setLength(0);
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
					} else {
						// The directory flag is true only when the attribute text exactly equals
						// one fixed string; any other value gives false.
						pe.setDirectory(buff.toString().equals(StringDecoder.decode("")));
					}

					buff.setLength(0);
					if (!getAttributeValue(folderNode, StringDecoder.decode(""), buff)) {
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						// A missing permissions attribute sets 0. A present but non-numeric one is
						// ignored, leaving whatever RemoteFile holds by default.
						pe.setPermissions(0);
					} else {
						try {
							pe.setPermissions(Integer.parseInt(buff.toString()));
						} catch (Exception e) {
						}
					}

					LoggingFW.log(10000, this, StringDecoder.decode("") + pe.toString());

					pEntries.add(pe);
				}
			}
		}
		return pEntries;
	}

	/**
	 * Returns an empty string when the node at depth four is missing. Otherwise it reads the named
	 * embedded value under that node.
	 */
	public String getValue2(String nodeName) {
		final Node statusNode = goDeepAndGetElementNode("", 4);
		if (statusNode == null) {
			return "";
		}
		return getEmbeddedNodeValue(statusNode, nodeName);
	}

	/**
	 * The source text is kept so getStringValue can log the whole response when extraction fails.
	 */
	public XmlResponseReader(String xmlSource) {
		super(xmlSource, "");
		this.source = xmlSource;
	}

	/**
	 * Returns -3 when the document did not load or the attribute is not an integer. For example, a
	 * missing attribute leaves the buffer empty, parseInt("") throws, and -3 comes back.
	 */
	public int getIntValue() {
		if (!isLoaded()) {
			return -3;
		}
		final Node statusNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		final StringBuffer status = new StringBuffer();
		getAttributeValue(statusNode, StringDecoder.decode(""), status);
		try {
			return Integer.parseInt(status.toString());
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + status.toString() + StringDecoder.decode(""));
			return -3;
		}
	}

	/**
	 * Returns an empty string when the document did not load or reading the embedded value throws;
	 * the full source is logged in the second case.
	 */
	public String getStringValue() {
		if (!isLoaded()) {
			return "";
		}
		final Node statusNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		String status = null;
		try {
			status = getEmbeddedNodeValue(statusNode, "");
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + source);
			return "";
		}
		return status;
	}

	public String getNodeText() {
		Node rootNode = goDeepAndGetElementNode("", 4);
		return getEmbeddedNodeValue(rootNode, StringDecoder.decode(""));
	}

	/**
	 * Uses the same traversal as parseEntries. The writable and shared flags are true only on an
	 * exact match with fixed strings. Each flag has its own buffer, so no reset is needed between
	 * them.
	 */
	public List<FolderEntry> parseFolders() {
		List<FolderEntry> folderEntries = new ArrayList<FolderEntry>();
		final Node rootNode = goDeepAndGetElementNode("", 4);
		if (rootNode == null) {
			return folderEntries;
		}
		final NodeList nodeList = rootNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			final Node folderNode = nodeList.item(i);
			if (folderNode.getNodeType() == Node.ELEMENT_NODE) {
				final String name = folderNode.getTextContent();
				if (name != null && name.length() > 0) {
					final FolderEntry pe = new FolderEntry();
					pe.setName(name);

					final StringBuffer buff = new StringBuffer();
					if (!getAttributeValue(folderNode, "", buff)) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					} else {
						pe.setWritable(buff.toString().equals(StringDecoder.decode("")));
					}

					final StringBuffer buff2 = new StringBuffer();
					if (!getAttributeValue(folderNode, "", buff2)) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					} else {
						pe.setShared(buff2.toString().equals(StringDecoder.decode("")));
					}

					LoggingFW.log(10000, this, StringDecoder.decode("") + pe.toString());
					folderEntries.add(pe);
				}
			}
		}
		return folderEntries;
	}
}
