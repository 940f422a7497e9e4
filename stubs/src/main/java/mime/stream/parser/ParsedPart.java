/*
 * Stand-in for the streaming MIME parser library mime.stream.parser, which no registry serves:
 * one body part of a multipart message, its headers and its still transfer-encoded content.
 */
package mime.stream.parser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.InternetHeaders;

public class ParsedPart {
	private final InternetHeaders headers;
	private byte[] content;

	public ParsedPart(InternetHeaders headers, byte[] content) {
		this.headers = headers;
		this.content = content;
	}

	/** The values of the header, or null when the part has none. */
	public List<String> getHeader(String name) {
		String[] v = headers.getHeader(name);
		return v == null ? null : Arrays.asList(v);
	}

	/** The Content-Type header, or "text/plain" when there is none. */
	public String getContentType() {
		String ct = headers.getHeader("Content-Type", null);
		return ct == null ? "text/plain" : ct;
	}

	/** Writes the content, as it stands in the message, to the file. */
	public void saveTo(File file) throws IOException {
		if (content == null) {
			throw new IOException("part already released");
		}
		Files.write(file.toPath(), content);
	}

	/** Drops the content. */
	public void release() {
		content = null;
	}
}
