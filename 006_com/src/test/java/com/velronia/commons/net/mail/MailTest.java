/*
 * Exercises MailPartProcessor against files on disk. testAppendToMail copies a source file,
 * inserts text into the copy and checks that the copy grew by the text's length. testAllMessages
 * runs checkMessage on four stored messages: each is parsed, passed through an identity TextCodec,
 * then through a codec that rewrites attributes with a LineFilter, and finally saved to a new
 * file.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HtmlAttributeRewriter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.LineFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailTest extends TestCase {

	public void testAppendToMail() {
		File d = new File(StringDecoder.decode(""),StringDecoder.decode(""));
		File f = new File(StringDecoder.decode(""),StringDecoder.decode(""));
		
		// The source file is written with fixed content only when it is missing, so later runs
		// reuse it.
		if (!f.exists()) {
			FileUtils.writeToFile(f, StringDecoder.decode(""));
		}
		// Deleting the old copy first means initialSize is measured on a fresh copy of the source.
		if (d.exists()) {
			d.delete();
		}
		
		try {
			FileUtils.copyFile(f, d);
		} catch (IOException e) {
			e.printStackTrace();
		}
		final long initialSize = d.length();

		MailPartProcessor pp = new MailPartProcessor();
		String toAppend = StringDecoder.decode("");
		final long delta = toAppend.length();
		try {
			boolean b = pp.insertIntoFile(d, toAppend);
			// A false return or a VelroniaException ends the test quietly, with no assertion.
			if (!b) {
				return;
			}
			assertTrue(StringDecoder.decode(""), d.length() == initialSize+delta);
		} catch (VelroniaException e) {
			return;
		}
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAllMessages() {
		checkMessage(StringDecoder.decode(""));
		checkMessage(StringDecoder.decode(""));
		checkMessage(StringDecoder.decode(""));
		checkMessage(StringDecoder.decode(""));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private void checkMessage(final String fileName) {

		File f = new File(StringDecoder.decode(""), fileName);
		assertTrue(f.exists());

		try {
			InputStream fis = new FileInputStream(f);
			MailPartProcessor pp = new MailPartProcessor();

			MimeMessage m = pp.parseMessage(fis);

			TextCodec tc = new TextCodec() {
				@Override
				public String decodeText(String s) {
					return s;
				}

				@Override
				public String encodeText(String s) {
					return s;
				}

			};
			boolean b = pp.replaceInMessage(m, tc);
			fis.close();
			// Both directions of this codec return their input unchanged, and the test expects
			// replaceInMessage to report false.
			assertFalse(b);

			final LineFilter lf = new LineFilter() {
				@Override
				public String filter(String in) {

					// A null line becomes empty. A line that starts with neither prefix is kept. A
					// line with the prefix that parses as a URL becomes a fixed string. A
					// malformed one is printed and kept.
					if (in == null) { return ""; }
					if (!in.toLowerCase().startsWith(StringDecoder.decode(""))) {
						if (!in.toLowerCase().startsWith(StringDecoder.decode(""))) {
							return in;
						}
					}

					try {
						@SuppressWarnings("unused")
						URL u = new URL(in);
					} catch (MalformedURLException e) {
						System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
						return in;
					}
					return StringDecoder.decode("");
				}
			};

			tc = new TextCodec() {
				@Override
				public String decodeText(String s) {
					HtmlAttributeRewriter hpr = new HtmlAttributeRewriter();
					return hpr.rewriteAttributes(s,lf);
				}
				@Override
				public String encodeText(String s) {
					return s;
				}
			};
			b = pp.replaceInMessage(m, tc);
			// With the rewriting codec, the test expects replaceInMessage to report true.
			assertTrue(b);

			// The output name is the input file name plus a fixed suffix.
			File df = new File(StringDecoder.decode(""), new StringBuilder(String.valueOf(fileName)).append(StringDecoder.decode("")).toString());
			Mailer.saveMessage(m, df);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
