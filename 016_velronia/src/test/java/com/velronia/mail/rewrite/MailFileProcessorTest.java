/*
 * Checks that MailFileProcessor.processMessageWithAttachments returns a file that keeps the text
 * part of a two-part multipart/mixed message and drops its base64 attachment, working in a
 * temporary folder.
 */
package com.velronia.mail.rewrite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailFileProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void attachmentPartIsStripped() throws Exception {
		// CRLF line ends and the boundary "XX" make two parts: a text/plain body and an attachment
		// named a.bin.
		String eml = "From: a@example.com\r\nTo: b@example.com\r\nSubject: t\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
				+ "--XX\r\nContent-Type: text/plain\r\n\r\nbody text\r\n"
				+ "--XX\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
				+ "Content-Disposition: attachment; filename=\"a.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ "QVRUQUNITUVOVERBVEE=\r\n--XX--\r\n";
		File mail = tmp.newFile("m.eml");
		Files.write(mail.toPath(), eml.getBytes());

		File out = new MailFileProcessor().processMessageWithAttachments(mail, tmp.newFolder("parts"),
				new ArrayList<File>(), "", "", false, false);

		String rest = new String(Files.readAllBytes(out.toPath()));
		assertTrue(rest.contains("body text"));
		// The attachment's encoded body no longer appears in the output.
		assertFalse(rest.contains("QVRUQUNITUVOVERBVEE="));
	}
}
