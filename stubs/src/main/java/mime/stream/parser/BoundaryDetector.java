/*
 * Stand-in for the streaming MIME parser library mime.stream.parser, which no registry serves:
 * reads a message file's headers and gives the boundary of its top multipart level.
 */
package mime.stream.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;

public class BoundaryDetector {
	private boolean singlePart = true;

	/** The boundary of the message's multipart content, or null when the message is not multipart. */
	public String detectBoundary(File mailFile) throws IOException {
		singlePart = true;
		try (InputStream in = new FileInputStream(mailFile)) {
			String ct = new InternetHeaders(in).getHeader("Content-Type", null);
			if (ct == null) {
				return null;
			}
			ContentType type = new ContentType(ct);
			String boundary = type.match("multipart/*") ? type.getParameter("boundary") : null;
			singlePart = boundary == null;
			return boundary;
		} catch (ParseException e) {
			return null;
		} catch (MessagingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** true when the last message looked at is not multipart, so its body may hold an encoded block. */
	public boolean mayHaveSpecialBlock() {
		return singlePart;
	}
}
