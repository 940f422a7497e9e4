package com.velronia.archive;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/** Decodes MIME encoded-words ("=?charset?Q?...?="); other text is returned as it is. */
public class TextHelper {

	public String process(String encodedText) {
		if (encodedText == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(encodedText);
		} catch (UnsupportedEncodingException e) {
			return encodedText;
		}
	}
}
