/*
 * Writes a MIME message over a file, closing the file even when writing fails.
 */
package com.velronia.mail.rewrite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** Writes a message to a file. */
public class MessageSaver {

	public static void save(MimeMessage message, File file) throws IOException, MessagingException {
		try (OutputStream out = new FileOutputStream(file)) {
			// Runs first so the headers written match the content.
			message.saveChanges();
			message.writeTo(out);
		}
	}
}
