package com.velronia.dkim;

import com.velronia.mail.convert.MailMessage;
import com.velronia.util.FileUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;
import v.d.v.t.v.M;

/**
 * Queries the headers in a RFC822 message without the concept of a email "body".
 */
final class HeaderMap implements M {

	// headers are in order from the top of the file, header names are converted to lowercase
	private Map<String, List<String>> headersByName = new HashMap<String, List<String>>(); 
	private List<String> names = new LinkedList<String>();


	// ===========================================================================================
	public HeaderMap (MimeMessage mimeMessage) throws MessagingException {

		for (final Enumeration lines = mimeMessage.getAllHeaderLines(); lines.hasMoreElements();) {
			// Each header must have a :
			final String line = (String) lines.nextElement();
			final int colonAt = line.indexOf(':');
			if (colonAt <= 0) {
				throw new MessagingException(StringDecoder.decode("") + line);
			}

			final String name = line.substring(0, colonAt).trim();
			final String nameKey = name.toLowerCase();

			names.add(name);

			List<String> list = headersByName.get(nameKey);
			if (list == null) {
				list = new LinkedList<String>();
				headersByName.put(nameKey, list);
			}
			list.add(line);
		}
	}

	// ===========================================================================================
	public HeaderMap(byte[] byteArray) throws MessagingException {
		String data = new MailMessage(byteArray).asString();
		
		InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(data));
		for (final Enumeration lines = headers.getAllHeaderLines(); lines.hasMoreElements();) {
			// Each header must have a :

			final String line = (String) lines.nextElement();
			final int colonAt = line.indexOf(':');
			if (colonAt == -1) {
				continue; // ignore non-headers
			}

			final String name = line.substring(0, colonAt).trim();
			final String nameKey = name.toLowerCase();

			names.add(name);

			List<String> list = headersByName.get(nameKey);
			if (list == null) {
				list = new LinkedList<String>();
				headersByName.put(nameKey, list);
			}
			list.add(line);
		}
		
	}


	// ===========================================================================================
	// Implements M
	// ===========================================================================================
	/**
	 * Returns all lines of the specified header in the order they appear. If the header 
	 * is not found, null is returned.
	 */
	@Override
	public List<String> e(String headerName) {
		return headersByName.get(headerName.toLowerCase());
	}

	// ===========================================================================================
	/**
	 * Returns the list of header names 
	 */
	@Override
	public List<String> e() {
		return names;
	}


	/**
	 * Returns the first signature header line, or null if there is none.
	 */
	public String getSignature() {
		List<String> list = headersByName.get(StringDecoder.decode(""));
		
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
}
