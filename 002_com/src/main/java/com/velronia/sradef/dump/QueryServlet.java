/*
 * Answers lookup requests that must carry three parameters. A custom mapping is tried first, then
 * a stored page rendered for the category, then a one-time session value, and finally a default
 * message.
 */
package com.velronia.sradef.dump;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.records.Document2;

import java.sql.Connection;

import unnamed.StringDecoder;

public class QueryServlet extends LookupServletBase {
	/**
	 * The session attribute is removed once read, so it answers only one request.
	 */
	protected String resolveValue(String name, String category) {
		PageProcessor processor = new PageProcessor();
		String result = lookupValue(connection, name, category);
		
		if (result == null) {
			Document2 document = processor.findPage(connection, name, category);
			
			if (document != null) {
				return processor.renderPageWithMode(connection, document, false, request, null);
			}
			
			Object data = request.getSession().getAttribute("");
			if (data != null) {
				result = (String)data;
				request.getSession().removeAttribute("");
			} else {
				result = StringDecoder.decode("");
			}
		}
		return result;
	}
	
	private String lookupValue(Connection connection, String tag, String category) {
		return CustomMappingRegistry.getInstance().lookupValue(connection, tag, category, request);
	}
	
	@Override
	public boolean process() {
		String oid = request.getParameter(StringDecoder.decode(""));
		String category = request.getParameter(StringDecoder.decode(""));
		String keywords = request.getParameter(StringDecoder.decode(""));
		
		// If any parameter is missing, a fixed message is sent and true is still returned.
		if (oid == null || category == null || keywords == null) {
			String message = StringDecoder.decode("");
			sendResponse(message);
			return true;
		}

		String value = resolveValue(keywords, category);
		String response = buildResponse(request, oid.equals(StringDecoder.decode("")), value, category);
		sendResponse(response);
		return true;
	}
}
