/*
 * Collects a message's header lines so the jDKIM library can read them through its Headers
 * interface, built either from a MimeMessage or from raw message bytes. Each constructor fills two
 * structures together: the field names in the order seen, with their original case, and the full
 * lines grouped under the lowercased name.
 */
package com.velronia.commons.dkim;

import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.util.CommonUtil;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;

import unnamed.StringDecoder;

final class MessageHeaders implements Headers {
	// fieldName -> header lines
	private Map<String, List<String>> headersByName = new HashMap<String, List<String>>();
	/**
	 * Holds one entry per header line, so a repeated field appears more than once here.
	 */
	private List<String> fieldNames = new LinkedList<String>();

  /* (non-Javadoc)
   * @see org.apache.james.jdkim.api.Headers#getFields()
   */
  @Override
	public List<String> getFields() {
		// Returns the live list, so changes made by a caller alter this object.
		return fieldNames;
	}
	
	public String getFirstHeaderValue(){
		// Looks up a fixed name exactly as decoded, without lowercasing it, and returns the first
		// full line stored under it, or null when there is none.
		List<String> headers = headersByName.get(StringDecoder.xorDecode(""));
		if(headers != null && headers.size() > 0){
			return headers.get(0);
		}
		return null;
	}
	
  /* (non-Javadoc)
   * @see org.apache.james.jdkim.api.Headers#getFields(java.lang.String)
   */
  @Override
	public List<String> getFields(String name) {
		// Lowercasing makes the lookup case-insensitive, so "DKIM-Signature" and "dkim-signature"
		// reach the same list; an unknown name gives null, not an empty list.
		return headersByName.get(name.toLowerCase());
	}

	/**
	 * Constructor
	 * 
	 * @throws MessagingException
	 */
	public MessageHeaders(MimeMessage msg) throws MessagingException {

		for (Enumeration en = msg.getAllHeaderLines(); en.hasMoreElements();) {
			String line = (String) en.nextElement();
			int i = line.indexOf(':');
			// A colon at index 0 is rejected too, since the name would be empty; any such line
			// aborts the whole build with an exception.
			if (i > 0) {
				String fieldName = line.substring(0, i).trim();
				String lowerCaseName = fieldName.toLowerCase();
				fieldNames.add(fieldName);
				List<String> headerLines = headersByName.get(lowerCaseName);
				if (headerLines == null) {
					headerLines = new LinkedList<String>();
					headersByName.put(lowerCaseName, headerLines);
				}
				// The whole line, name included, is kept.
				headerLines.add(line);
			} else {
				throw new MessagingException(StringDecoder.xorDecode("") + line);
			}
		}
	}

	public MessageHeaders(byte[] bytes)  throws MessagingException{
		RawMail pm = new RawMail(bytes);
		String msg = pm.getText();
		InputStream is = CommonUtil.toInputStream(msg);
		// InternetHeaders reads only the header block of the text.
		InternetHeaders ih = new InternetHeaders(is);
		for (Enumeration en = ih.getAllHeaderLines(); en.hasMoreElements();) {
			String line = (String) en.nextElement();
			int i = line.indexOf(':');
			// Unlike the MimeMessage constructor, lines without a colon are skipped rather than
			// rejected, and a colon at index 0 is accepted with an empty name.
			if (i == -1) {
				continue;
			}
			String fieldName = line.substring(0, i).trim();
			String lowerCaseName = fieldName.toLowerCase();
			fieldNames.add(fieldName);
			List<String> headerLines = headersByName.get(lowerCaseName);
			if (headerLines == null) {
				headerLines = new LinkedList<String>();
				headersByName.put(lowerCaseName, headerLines);
			}
			headerLines.add(line);
		}
	}	

}
