/*
 * Converts text to and from a compact transport form. encode takes the UTF-8 bytes, deflates them
 * and Base64-encodes the result; decode applies the reverse steps in the opposite order.
 */
package com.velronia.mailadmin;

import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.ZipUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;

public class PayloadCodec {

	public PayloadCodec() {
	}

	public String decode( String s ) throws IOException, DataFormatException {
		// Empty or null input decodes to "", whereas encode returns null for null, so the two
		// methods treat null differently.
		if ( s == null || s.isEmpty() ) {
			return "";
		}
		byte[] decodeBuffer = Base64FileUtils.decode( s.toCharArray() );
		byte[] ba = ZipUtil.inflate( decodeBuffer );		
		String str = new String( ba, StandardCharsets.UTF_8 );
		return str;
	}

	public String encode( String s ) throws IOException {
		if ( s == null ) {
			return null;
		}
		byte[] ba = s.getBytes( StandardCharsets.UTF_8 );
		byte[] deflate = ZipUtil.deflate( ba );
		char[] encodeBuffer = Base64FileUtils.encode( deflate );
		s = new String( encodeBuffer );
		return s;
	}
}
