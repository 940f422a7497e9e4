/*
 * Wraps an XML reply from the server, which the XmlConfig superclass parses as UTF-8. Most
 * accessors first look up the "payload" element with a depth argument of 4. getFolders and
 * getFileList walk its element children and build one FolderAccess or FileEntry per child with
 * non-empty text. The result code and message come from another element looked up with depth 2.
 * getResultCode returns -3 when the XML is not loaded or the code will not parse.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ServerResponse
 */
public class ServerResponse extends XmlConfig {

	/**
	 * Kept only so the raw reply can be written to the log when getMessage fails.
	 */
	private String xmlContent;
	
	/**
	 * Constructor
	 * @param xml
	 */
	public ServerResponse(String xml) {
		super(xml, "UTF-8");
		xmlContent = xml;
	}
	
	/**
	 * Gives an empty string when there is no payload element; otherwise returns the value of the
	 * named node inside it.
	 */
	public String getNodeValue(String nodeName) {
		
		Node nodePayload = goDeepAndGetElementNode("payload", 4);
		if (nodePayload == null) {
			return "";
		}
		
		return getEmbeddedNodeValue(nodePayload, nodeName);
	}

	/**
	 * The payload lookup only gates the call: findAttribute receives just the two names, not the
	 * payload node.
	 */
	public String getPayloadValue(String nodeName, String attrName) {
		Node nodePayload = goDeepAndGetElementNode("payload", 4);
		if (nodePayload == null) {
			return "";
		}
		return findAttribute(nodeName, attrName);
	}

	public String getPayloadText() {
		Node nodePayload = goDeepAndGetElementNode("payload", 4);
		return getEmbeddedNodeValue(nodePayload, unnamed.StringDecoder.decode(""));
	}

	public List<FolderAccess> getFolders() {
		StringBuffer sb;
		Node node;
		List<FolderAccess> entries = new ArrayList<FolderAccess>();
		Node payload = goDeepAndGetElementNode("payload", 4);
		if (payload != null) {
			NodeList nodeList = payload.getChildNodes();
			// Non-element children such as whitespace text are skipped, and so are elements with
			// empty text. A missing permission attribute is logged and leaves that flag at false.
			for (int loop = 0; loop < nodeList.getLength(); loop++) {
				node = nodeList.item(loop);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					String path = node.getTextContent();
					if (path == null || path.length() <= 0) {
						continue;
					}
					
					FolderAccess entry = new FolderAccess();
					entry.setName(path);

					sb = new StringBuffer();
					if (!getAttributeValue(node, "allowRead", sb)) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setAllowRead(sb.toString().equals(unnamed.StringDecoder.decode("")));
					}

					sb = new StringBuffer();
					if (!getAttributeValue(node, "allowWrite", sb)) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setAllowWrite(sb.toString().equals(unnamed.StringDecoder.decode("")));
					}

					LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + entry.toString());
					entries.add(entry);
				}
			}
		}

		return entries;
	}

	public String getMessage() {
		if (!isLoaded()) {
			return "";
		}
		// Any exception from the lookup is logged together with the full raw XML, and an empty
		// message is returned.
		Node payload = goDeepAndGetElementNode(unnamed.StringDecoder.decode(""), 2);
		try {
			return getEmbeddedNodeValue(payload, "message");
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + xmlContent);
			return "";
		}
	}

	public int getResultCode() {
		if (!isLoaded()) {
			return -3;
		}
		Node payload = goDeepAndGetElementNode(unnamed.StringDecoder.decode(""), 2);
		StringBuffer sb = new StringBuffer();
		// The boolean result is ignored. A missing attribute leaves the buffer empty, so
		// parseInt("") throws and the method returns -3, the same value as STATUS_NEG_3.
		getAttributeValue(payload, unnamed.StringDecoder.decode(""), sb);
		try {
			return Integer.parseInt(sb.toString());
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + sb.toString() + unnamed.StringDecoder.decode(""));
			return -3;
		}
	}

	public List<FileEntry> getFileList() {
		StringBuffer sb;
		Node node;
		List<FileEntry> entries = new ArrayList<FileEntry>();
		Node payload = goDeepAndGetElementNode("payload", 4);
		if (payload != null) {
			NodeList nodeList = payload.getChildNodes();
			for (int loop = 0; loop < nodeList.getLength(); loop++) {
				node = nodeList.item(loop);
				// Uses the same walk as getFolders. Each attribute is optional: a missing one is
				// logged and its setter is skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					String path = node.getTextContent();
					if (path == null || path.length() <= 0) {
						continue;
					}
					
					FileEntry entry = new FileEntry();
					entry.setPath(path);

					sb = new StringBuffer();
					if (!getAttributeValue(node, "", sb)) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setMimeType(sb.toString());
					}

					sb = new StringBuffer();
					if (!getAttributeValue(node, "", sb)) {
						LoggingFW.log(10000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setName(sb.toString());
					}

					sb = new StringBuffer();
					if (!getAttributeValue(node, "path", sb)) {
						LoggingFW.log(10000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setRootPath(sb.toString());
					}
					
					sb = new StringBuffer();
					if (!getAttributeValue(node, "size", sb)) {
						LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
					} else {
						// Long.parseLong is not guarded here, so a non-numeric size such as "12a"
						// throws NumberFormatException out of the method and no list is returned.
						entry.setSize(Long.parseLong(sb.toString()));
					}
					
					sb = new StringBuffer();
					if (!getAttributeValue(node, "", sb)) {
						LoggingFW.log(10000, this, unnamed.StringDecoder.decode(""));
					} else {
						entry.setFolder(sb.toString().equals(unnamed.StringDecoder.decode("")));
					}
					
					sb = new StringBuffer();
					// A missing level sets 0. A level that is present but not an integer is
					// ignored, and setLevel is not called.
					if (!getAttributeValue(node, unnamed.StringDecoder.decode(""), sb)) {
						LoggingFW.log(10000, this, unnamed.StringDecoder.decode(""));
						entry.setLevel(0);
					} else {
						try {
							entry.setLevel(Integer.parseInt(sb.toString()));
						} catch (Exception e) {
						}
					}

					LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + entry.toString());
					entries.add(entry);
				}
			}
		}

		return entries;
	}
}
