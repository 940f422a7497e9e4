/*
 * Percent-decodes and form-encodes strings as UTF-8, wrapping each failure in a VelroniaException
 * that keeps the message and cause.
 */
package com.velronia.archive;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.velronia.commons.exception.VelroniaException;

/** URL (percent) decoding and encoding of names, in UTF-8. */
public class TextCodec {

	public static String decode(String escaped) throws VelroniaException {
		try {
			return URLDecoder.decode(escaped, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public static String transform(String value) throws VelroniaException {
		try {
			// Form encoding, so a space becomes "+" and "/" becomes "%2F".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
