/*
 * Rewrites tags in an HTML text taken from request parameters and prints the result. process reads
 * the text, a prefix and a mode; when any is missing or the prefix is empty, it uses a decoded
 * default text with an empty prefix and mode. sendRewritten then opens the response stream and
 * calls writeRewritten. writeRewritten keeps finding a decoded marker, cuts out the name after it
 * and its enclosing tag, and replaces that tag with replaceAll while the marker still appears.
 */
package com.velronia.sradef.dump;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.PrintWriter;

import unnamed.StringDecoder;

public class TagRewriteServlet extends RequestHandler {
	protected void sendRewritten(String html, String prefix, String mode) {
		// Send the response
		response.setContentType("");
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			writeRewritten(out, html, prefix, mode);
			out.flush();
		} catch (java.io.IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}
	}

	/**
	 * String.replaceAll treats '$' in the replacement as a group reference, so a decoded string is
	 * inserted before each '$'. For example, "a$b" becomes "a", the inserted text, then "$b".
	 */
	private String escapeDollars(String str) {
		char[] cc = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < cc.length; i++) {
			if (cc[i] == '$') {
				sb.append(StringDecoder.decode(""));
			} 
			sb.append(cc[i]);
		}
		return sb.toString();
	}

	/**
	 * Rewrites the text given in the request; falls back to a default text
	 * when a parameter is missing or the prefix is empty
	 */
	@Override
	public boolean process() {
		String html = request.getParameter(StringDecoder.decode(""));
		String prefix = request.getParameter(StringDecoder.decode(""));
		String mode = request.getParameter(StringDecoder.decode(""));
		// All three parameters must be present and the prefix non-empty. Otherwise all three are
		// replaced together.
		if (html == null || prefix == null || mode == null || prefix.isEmpty()) {
			html = StringDecoder.decode("");
			prefix = ""; //$NON-NLS-1$
			mode = ""; //$NON-NLS-1$
		}
		sendRewritten(html, prefix, mode);
		return true;
	}

	protected void writeRewritten(PrintWriter out, String html, String prefix, String mode) {
		String src = html;
		while (src.indexOf(StringDecoder.decode("")) != -1) {
			// The name is taken to start 27 characters past where the marker is found.
			int ini = src.indexOf(StringDecoder.decode("")) + 27;
			// The end is searched in a lowercased copy from ini on, so the match ignores case. A
			// second decoded end string is tried when the first is absent.
			int fin = src.toLowerCase().indexOf(StringDecoder.decode(""), ini);
			if(fin == -1){
				fin = src.toLowerCase().indexOf(StringDecoder.decode(""), ini);
			}
			String imageName = src.substring(ini, fin);
			char[] cc = src.toCharArray();
			int bak = ini - 1;
			int ini2 = 0, fin2 = ini;
			// Search backwards for the start of the enclosing tag
			while (bak >= 0) {
				if (cc[bak] == '<') {
					ini2 = bak;
					break;
				}
				bak--;
			}
			// The end index works out to ini plus the name length plus 4. For example, ini 30 and
			// a 5-character name give substring(ini2, 39).
			String imgTag = src.substring(ini2, fin2 + (imageName.length()-1) + 4 + 1);
			// replaceAll uses this as a regular expression, so every identical occurrence is
			// replaced in one pass.
			String pattern = StringDecoder.decode("") + imgTag;
			String modeText = "";
			if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) {
				modeText = StringDecoder.decode("");
			}
			// The loop ends only once the marker no longer occurs anywhere in src.
			src = src.replaceAll(pattern, StringDecoder.decode("") + prefix + modeText + StringDecoder.decode("") + escapeDollars(imageName) + StringDecoder.decode(""));
		}
		out.println(src);
	}
}
