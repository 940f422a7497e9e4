/*
 * Static factory that builds a StreamXmlReader, either from a character Reader or from a byte
 * InputStream decoded with the config's encoding. Both paths pass the config's options.
 */
package com.velronia.dom;

import java.io.InputStream;
import java.io.Reader;

import unnamed.ConstantStrings;

public final class XmlReaders {

	private XmlReaders() {
	}

	public static XmlReader create(ParseConfig config, Reader reader) {
		return new StreamXmlReader(reader, config.options);
	}

	public static XmlReader create(ParseConfig config, InputStream stream) {
		try {
			return new StreamXmlReader(stream, config.getEncoding(), config.options);
		} catch (java.io.UnsupportedEncodingException e) {
			// An unknown encoding name is rethrown as an unchecked RuntimeException that carries
			// the original message.
			throw new RuntimeException(ConstantStrings.l("") + e.getMessage());
		}
	}
}
