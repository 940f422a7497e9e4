package com.velronia.sradef.dump;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the value lookups (QueryServlet): builds the answer for a looked-up value
 * and writes it to the response.
 */
public abstract class LookupServletBase extends RequestHandler {

	/**
	 * The answer for a value: as given, or, when asked as a script, a script that writes it.
	 */
	protected String buildResponse(HttpServletRequest req, boolean asScript, String value, String category) {
		if (value == null) value = "";
		if (!asScript) return value;
		StringBuilder sb = new StringBuilder("document.write('");
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '\'') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c != '\r') sb.append(c);
		}
		return sb.append("');").toString();
	}

	protected void sendResponse(String text) {
		try {
			PrintWriter out = new PrintWriter(response.getOutputStream());
			out.print(text);
			out.flush();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}
}
