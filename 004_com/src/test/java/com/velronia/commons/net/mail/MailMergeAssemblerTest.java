/*
 * Checks MailMergeAssembler.transform on a raw message: it replaces the token in subject and body,
 * adds the given extra headers, and returns null for a message it cannot read.
 */
package com.velronia.commons.net.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.Test;

public class MailMergeAssemblerTest {

	/**
	 * Encode returns its input and decode swaps each [NAME] for Ann, so a subject of Hi Ann can
	 * only come from transform running the text through decode.
	 */
	private final StringCodec codec = new StringCodec() {
		public String encode(String s) {
			return s;
		}

		public String decode(String s) {
			return s.replace("[NAME]", "Ann");
		}
	};

	@Test
	public void tokensOfSubjectAndTextAreReplacedAndHeadersSet() throws Exception {
		String raw = "From: x@example.org\r\nTo: y@example.com\r\nSubject: Hi [NAME]\r\nContent-Type: text/plain\r\n\r\nDear [NAME],\r\n";
		byte[] out = new MailMergeAssembler().transform(raw.getBytes(), codec,
				Arrays.asList(new NameValuePair("Reply-To", "ann@example.com")));
		MimeMessage mm = EmailAddressUtil.toMimeMessage(out);
		assertEquals("Hi Ann", mm.getSubject());
		assertTrue(String.valueOf(mm.getContent()).startsWith("Dear Ann,"));
		// The Reply-To header is not in the raw text, so it must come from the name-value list
		// passed to transform.
		assertEquals("ann@example.com", mm.getHeader("Reply-To", null));
	}

	@Test
	public void anUnreadableMessageGivesNull() {
		// The multipart type names boundary b, but the body never contains a boundary line, so no
		// part can be found and transform must return null.
		String raw = "Subject: x\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\nno parts here";
		assertNull(new MailMergeAssembler().transform(raw.getBytes(), codec, null));
	}
}
