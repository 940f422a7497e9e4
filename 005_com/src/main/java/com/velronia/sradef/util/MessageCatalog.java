/*
 * Returns message text for a key, first from a ManagedList cache created with the value 200 and
 * otherwise by reading a file whose path ends with the key. The file is parsed as configuration,
 * and three of its values become a cached MessageEntry whose display value is returned.
 */
package com.velronia.sradef.util;

import java.io.IOException;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.ManagedList;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class MessageCatalog {

	private ManagedList cache;

	private static MessageCatalog instance = null;

	public static MessageCatalog getInstance() {
		if (instance == null) {
			instance = new MessageCatalog();
		}
		return instance;
	}
	
	/**
	 * If the ManagedList constructor throws InvalidInputException, the error is logged at level
	 * 40000 and construction still completes.
	 */
	private MessageCatalog() {
		try {
			cache = new ManagedList(StringDecoder.xorDecode(""), 200);
		} catch (InvalidInputException e) {
			LoggingFW.log(
							  40000,
							  this,
							  e.getMessage(),
							  e);
		}
	}
	
	public String lookupMessage(final String messageKey) {
		
		MessageEntry e = (MessageEntry) cache.findItem(messageKey);
		// A cached entry for this key is returned as its display value without reading the file
		// again.
		if (e != null) {
			return e.getDisplayValue();
		}
		
		// On a miss, the key is appended to a fixed prefix, so the key becomes part of the file
		// path.
		String filename = new StringBuilder(StringDecoder.xorDecode("")).append(messageKey).toString();

		String content = null;
		try {
			content = CommonUtil.readFileToString(filename);
			// Empty or missing file text yields an empty string and nothing is cached, so the next
			// call for this key reads the file again.
			if (content == null || content.isEmpty()) {
				return "";
			}
			
			String result = "";
			ConfigurationAdapter config = new ConfigurationAdapter(content);
			// Only a parsed document produces a cached entry; otherwise the empty result is
			// returned uncached.
			if (config.hasDocument()) {
				e = new MessageEntry(this, 
										messageKey,
										config.getValueOrEmpty(StringDecoder.xorDecode("")),
										config.getValueOrEmpty(StringDecoder.xorDecode("")),
										config.getValueOrEmpty(StringDecoder.xorDecode("")));
				cache.addItem(e);
				result = e.getDisplayValue();
			}
			return result;
		} catch (IOException e1) {
			// Read failures are logged at level 30000, and the method then falls through to return
			// an empty string.
			LoggingFW.log(
					30000,
					this,
					e1.getMessage());
		}
		return "";
	}

}
