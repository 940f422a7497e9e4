/*
 * Parses a server reply as a UTF-8 configuration document through the ConfigurationAdapter base
 * and reads fields from it: an integer result code taken from an attribute, plus message and
 * payload text. Three accessors first check hasDocument and fall back to -3 or an empty string.
 * They log at level 40000 when extraction fails. The raw reply text is kept so those logs can show
 * it whole.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * This class is responsible for reading a response from Syncrify Server.
 */
public class ServerResponseReader extends ConfigurationAdapter {
	/**
	 * Kept unparsed so getServerMessage and getPayload can log the entire reply when extraction
	 * throws.
	 */
	private String rawResponse;

	public ServerResponseReader(String sBuffer) {
		super(sBuffer, "UTF-8");
		rawResponse = sBuffer;
	}
	
	/**
	 * Returns the result code. In case of anything wrong with the given buffer, it simply returns 
	 * -3
	 */
	public int getResultCode() {
		if (!hasDocument()) return -3;
		
		Node responseNode = goDeepAndGetElementNode(StringDecoder.xorDecode(""), 2);

		StringBuffer sResultCode = new StringBuffer();
		getAttributeValue(responseNode, StringDecoder.xorDecode(""), sResultCode);
		
		try {
			// A missing or non-numeric attribute makes parseInt throw; for example, an empty
			// buffer gives NumberFormatException and the method returns -3, the same as having no
			// document.
			return Integer.parseInt(sResultCode.toString());
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + sResultCode.toString() + 
					StringDecoder.xorDecode(""));

			return -3;
		}
	}
	
	public String getServerMessage() {
		if (!hasDocument()) return "";
		
		Node responseNode = goDeepAndGetElementNode(StringDecoder.xorDecode(""), 2);

		try {
			return getEmbeddedNodeValue(responseNode, "message");
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + rawResponse);

			return "";
		}
	}
	
	/**
	 * Unlike the other accessors, this one has no hasDocument check or catch block, so any
	 * exception raised here reaches the caller.
	 */
	public String getPayloadBody() {
		return getEmbeddedNodeValue(goDeepAndGetElementNode("payload", 4), StringDecoder.xorDecode(""));
	}
	
	public String getPayloadField(String nodeName) {
		Node node = null;
		
		// Returns empty when no payload element is found, so getEmbeddedNodeValue is only reached
		// with a non-null node.
		if ((node = goDeepAndGetElementNode("payload", 4))==null) {
			return "";
		}
		
		return getEmbeddedNodeValue(node, nodeName);
	}
	
	public String getPayload() {
		if (!hasDocument()) return "";
		
		Node responseNode = goDeepAndGetElementNode(StringDecoder.xorDecode(""), 2);
		try {
			return getEmbeddedNodeValue(responseNode, "payload");
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + rawResponse);
			
			return "";
		}
	}
}
