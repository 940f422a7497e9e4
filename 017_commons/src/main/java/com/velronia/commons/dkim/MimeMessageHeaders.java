package com.velronia.commons.dkim;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.james.jdkim.api.Headers;

/**
 * The header fields of a raw message, as jDKIM reads them: each field whole ("Name: value",
 * folding kept), in order, and by lower-case name.
 */
public class MimeMessageHeaders implements Headers {
	private final List<String> fields = new ArrayList<String>();
	private final Map<String, List<String>> byName = new HashMap<String, List<String>>();

	public MimeMessageHeaders(byte[] message) throws MessagingException {
		InternetHeaders parsed = new InternetHeaders(new ByteArrayInputStream(message));
		Enumeration<?> lines = parsed.getAllHeaderLines();
		while (lines.hasMoreElements()) {
			String field = (String) lines.nextElement();
			int colon = field.indexOf(':');
			if (colon <= 0) continue;
			fields.add(field);
			String name = field.substring(0, colon).trim().toLowerCase();
			List<String> list = byName.get(name);
			if (list == null) byName.put(name, list = new ArrayList<String>());
			list.add(field);
		}
	}

	@Override
	public List<String> getFields() {
		return fields;
	}

	/** @return the fields of that name, or null when there is none */
	@Override
	public List<String> getFields(String name) {
		return byName.get(name.toLowerCase());
	}

	/** @return the value of the first DKIM-Signature field, or null */
	public String getFirstDKIMHeader() {
		List<String> dkim = getFields("DKIM-Signature");
		if (dkim == null || dkim.isEmpty()) return null;
		String field = dkim.get(0);
		return field.substring(field.indexOf(':') + 1).trim();
	}
}
