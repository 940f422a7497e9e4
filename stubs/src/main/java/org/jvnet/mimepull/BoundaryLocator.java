/*
 * Stand-in for org.jvnet.mimepull.BoundaryLocator, a helper that no registry serves next to the
 * mimepull library (which is served and used for MIMEMessage, MIMEPart and MIMEConfig). It reads
 * the top headers of a mail file and gives the multipart boundary and header parameters.
 */
package org.jvnet.mimepull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class BoundaryLocator {
	private boolean contentTypeHeaderMissing = true;

	/** @return the boundary parameter of the mail's top Content-Type header, or "" when there is none */
	public String extractBoundary(File mailFile) throws IOException {
		contentTypeHeaderMissing = true;
		StringBuilder contentType = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(mailFile), StandardCharsets.ISO_8859_1))) {
			String line;
			while ((line = r.readLine()) != null && line.length() > 0) {
				if (contentType != null && (line.startsWith(" ") || line.startsWith("\t"))) {
					contentType.append(' ').append(line.trim());
				} else if (contentType != null) {
					break;
				} else if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
					contentTypeHeaderMissing = false;
					contentType = new StringBuilder(line);
				}
			}
		}
		return contentType == null ? "" : extractParamFromHeader("boundary", contentType.toString());
	}

	public boolean isContentTypeHeaderMissing() {
		return contentTypeHeaderMissing;
	}

	/** @return the value of name=value (quotes taken off) in a header line, or "" */
	public String extractParamFromHeader(String name, String header) {
		if (header == null) return "";
		String lower = header.toLowerCase();
		int pos = lower.indexOf(name.toLowerCase() + "=");
		while (pos > 0 && Character.isLetterOrDigit(lower.charAt(pos - 1))) pos = lower.indexOf(name.toLowerCase() + "=", pos + 1);
		if (pos < 0) return "";
		String rest = header.substring(pos + name.length() + 1).trim();
		if (rest.startsWith("\"")) {
			int end = rest.indexOf('"', 1);
			return end < 0 ? rest.substring(1) : rest.substring(1, end);
		}
		int end = 0;
		while (end < rest.length() && rest.charAt(end) != ';' && !Character.isWhitespace(rest.charAt(end))) end++;
		return rest.substring(0, end);
	}
}
