/*
 * Serves the exclusion configuration as XML, but only when the action parameter matches the
 * expected value. Any other action, and an empty result from reloading a fresh
 * DynamicExclusionConfig, get the empty XML document instead, and handle returns true in every
 * case.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.client.DynamicExclusionConfig;

import unnamed.StringDecoder;

/**
 * Returns the exclusion configuration in XML format
 */
public class FetchXmlHandler extends PageHandler {

	private String emptyXml() {
		return StringDecoder.decode("");
	}

	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action==null||!action.equals("")) {
			displayXML(emptyXml());
			return true;
		}

		DynamicExclusionConfig config = new DynamicExclusionConfig(true);
		String xml = config.reload();
		if (xml.length()>0) {
			displayXML(xml);
		} else {
			displayXML(emptyXml());
		}
		return true;
	}

}
