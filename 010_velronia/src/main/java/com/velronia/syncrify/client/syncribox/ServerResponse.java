/*
 * Wraps response XML handed to ConfigFile with a UTF-8 encoding name and reads values from it. The
 * status code is read from an attribute of a decoded-name element, and the message and payload are
 * read as values embedded in that element. Payload fields come from a "payload" element.
 * getStatusCode, getPayload and getMessage return CODE_SERVER_ERROR or EMPTY when nothing is
 * loaded.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * Wraps an XML response and gives access to its status code, 
 * message and payload.
 * 
 *
 */
public class ServerResponse extends ConfigFile{

	/**
	 * Kept so that failure logs can include the raw response text.
	 */
	private String xmlText;
	
	public int getStatusCode(){
		if (isLoaded() == false){
			return SyncriboxConstants.CODE_SERVER_ERROR;
		}
		Node nodeResponse = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		StringBuffer codeText = new StringBuffer();
		getAttributeValue(nodeResponse, StringDecoder.decode(""), codeText);
		
		// The default means an attribute that is empty or not numeric, such as "" or "abc", is
		// logged and yields CODE_SERVER_ERROR (-3).
		int status = SyncriboxConstants.CODE_SERVER_ERROR;
		try{
			status = Integer.parseInt(codeText.toString());
		}catch (Exception ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + codeText.toString() + StringDecoder.decode(""));
		}
		
		return status;
	}
	
	public String getPayloadText(){
		Node n = goDeepAndGetElementNode("payload", 4);
		return getEmbeddedNodeValue(n, StringDecoder.decode(""));
	}
	public String getPayload(){
		if (isLoaded() == false){
			return SyncriboxConstants.EMPTY;
		}
		
		Node node = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		try{
			// If reading the value throws, the raw XML is logged and the method falls through to
			// EMPTY.
			return getEmbeddedNodeValue(node, "payload");
		}catch (Exception ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + xmlText);
		}
		return SyncriboxConstants.EMPTY;
	}

	public String getMessage(){
		if (isLoaded() == false){
			return SyncriboxConstants.EMPTY;
		}
		
		Node node = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
		try{
			return getEmbeddedNodeValue(node, "message");
		}catch (Exception ex){
			LoggingFW.log(40000, this, StringDecoder.decode("") + xmlText);
		}
		return SyncriboxConstants.EMPTY;
	}

	public String getPayloadField(String attrName){
		Node n = goDeepAndGetElementNode("payload", 4);
		// A missing payload element gives EMPTY instead of passing a null node on.
		if (n == null){
			return SyncriboxConstants.EMPTY;
		}
		return getEmbeddedNodeValue(n, attrName);
	}

	public ServerResponse(String xmlText) {
		// The getters rely on the parent's isLoaded result for this text.
		super(xmlText, "UTF-8");
		this.xmlText = xmlText;
	}
}
