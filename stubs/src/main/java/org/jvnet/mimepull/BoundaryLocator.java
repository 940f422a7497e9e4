package org.jvnet.mimepull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for org.jvnet.mimepull.BoundaryLocator, a class the mimepull library served by Maven Central lacks:
 * reads a message file's header (up to the first empty line) and gives the multipart boundary of its
 * Content-Type header, noting when the header has no Content-Type at all.
 */
public class BoundaryLocator {

	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary\\s*=\\s*(\"([^\"]*)\"|([^;\\s]+))");

	private boolean contentTypeHeaderMissing;

	/** @return the boundary of the file's top Content-Type header, null when there is none */
	public String extractBoundary(File messageFile) throws IOException {
		contentTypeHeaderMissing = true;
		StringBuilder contentType = null;
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(messageFile), StandardCharsets.ISO_8859_1))) {
			String line;
			while ((line = r.readLine()) != null && line.length() > 0) {
				if (contentType != null && (line.startsWith(" ") || line.startsWith("\t"))) {
					contentType.append(' ').append(line.trim());
					continue;
				}
				if (contentType != null) {
					break;
				}
				if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
					contentTypeHeaderMissing = false;
					contentType = new StringBuilder(line.substring(13).trim());
				}
			}
		}
		if (contentType == null) {
			return null;
		}
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/** @return true when the last file read had no Content-Type header */
	public boolean isContentTypeHeaderMissing() {
		return contentTypeHeaderMissing;
	}
}
