/*
 * Stand-in for the streaming MIME parser library mime.stream.parser, which no registry serves:
 * splits a stream at a multipart boundary into ParsedParts (the preamble and epilogue are skipped).
 */
package mime.stream.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MultipartParser {
	private final InputStream in;
	private final String boundary;

	public MultipartParser(InputStream in, String boundary, ParserContext context) {
		this.in = in;
		this.boundary = boundary;
	}

	public List<ParsedPart> parse() throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			all.write(buf, 0, n);
		}
		String text = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		List<ParsedPart> parts = new ArrayList<ParsedPart>();
		int start = -1;
		int pos = 0;
		while (pos < text.length()) {
			int eol = text.indexOf('\n', pos);
			int next = eol < 0 ? text.length() : eol + 1;
			String line = text.substring(pos, eol < 0 ? text.length() : eol).trim();
			if (line.equals(delimiter) || line.equals(delimiter + "--")) {
				if (start >= 0) {
					int end = pos;
					if (end > start && text.charAt(end - 1) == '\n') end--;
					if (end > start && text.charAt(end - 1) == '\r') end--;
					parts.add(toPart(text.substring(start, end)));
				}
				if (line.endsWith("--") && !line.equals(delimiter)) {
					break;
				}
				start = next;
			}
			pos = next;
		}
		return parts;
	}

	private static ParsedPart toPart(String raw) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1));
		try {
			InternetHeaders headers = new InternetHeaders(is);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return new ParsedPart(headers, body.toByteArray());
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
