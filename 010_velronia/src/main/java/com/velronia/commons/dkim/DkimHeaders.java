/*
 * Builds jDKIM's Headers view of a message. It keeps every header field name in order of
 * appearance, with original case and duplicates, and groups the full header lines under the
 * lowercased field name. One constructor reads raw message bytes: MailMessage extracts the header
 * block, and InternetHeaders splits it into lines. The other reads the lines of a MimeMessage.
 * getFields(name) is a case-insensitive lookup in the grouped map, and getFirstValue reads the
 * first line under one fixed name.
 */
package com.velronia.commons.dkim;

import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.FileUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;

//==================================================================
//
//	DkimHeaders
//
//==================================================================
final class DkimHeaders implements Headers {

	/**
	 * Keys are lowercased field names. Each value holds the complete "Name: value" lines in
	 * message order.
	 */
	private Map<String, List<String>> headersByName = new HashMap<String, List<String>>();
	/**
	 * Holds one entry per header line, so a repeated header appears as often as it occurs.
	 */
	private List<String> fieldNames;

	/**
	 * This constructors accepts the raw bytes of a message and reads the headers from it.
	 * @throws MessagingException 
	 */
	public DkimHeaders( byte[] bytes) throws MessagingException {
		this.fieldNames = new LinkedList<String>();
		MailMessage mm = new MailMessage( bytes );
		String headerStr = mm.getHeaderString();
		
		InternetHeaders ih = new InternetHeaders( FileUtil.toInputStream( headerStr ) );
		@SuppressWarnings("unchecked")
		Enumeration<String> lines = ih.getAllHeaderLines();
		while( lines.hasMoreElements() ){
			String line = lines.nextElement();
			int pos = line.indexOf(':');
			// Here a line without a colon is skipped silently, whereas the MimeMessage constructor
			// throws.
			if( pos != -1 ){
				String fieldName = line.substring(0, pos).trim();
				// Lowercasing the key is what makes getFields(name) case-insensitive.
				String key = fieldName.toLowerCase();
				fieldNames.add( fieldName );
				
				List<String> list = headersByName.get(key);
				if( list == null ){
					list = new LinkedList<String>();
					headersByName.put(key, list);
				}
				list.add(line);
			}
		}
	}

	/**
	 * This constructor builds headers from the header lines of the given message
	 * @param mimeMessage
	 * @throws javax.mail.MessagingException
	 */
	public DkimHeaders( MimeMessage mimeMessage ) throws MessagingException {
		this.fieldNames = new LinkedList<String>();
		@SuppressWarnings("unchecked")
		Enumeration<String> lines = mimeMessage.getAllHeaderLines();
		String line;
		while( lines.hasMoreElements() ){
			line = lines.nextElement();
			int pos = line.indexOf(':');
			// pos > 0 rejects a colon at index 0, that is, an empty field name. Any such line
			// aborts construction with a MessagingException.
			if( pos > 0 ){
				String fieldName = line.substring(0, pos).trim();
				String key = fieldName.toLowerCase();
				fieldNames.add( fieldName );
				
				List<String> list = headersByName.get(key);
				if( list == null ){
					list = new LinkedList<String>();
					headersByName.put(key, list);
				}
				list.add(line);
			}else{
				throw new MessagingException( unnamed.G.L("")+line);
			}
		}
	}


	/**
	 * Returns the first header line stored under a fixed header name, or null if there is none.
	 */
	public String getFirstValue(){
		// Returns the whole header line, including the name, not only the value.
		List<String> list = headersByName.get( unnamed.G.L("")); //$NON-NLS-1$
		if( list == null || list.size() <= 0 ){
			return null;
		}else{
			return list.get(0);
		}
	}
	
	// ==================================================================
	//
	// Inherited Methods
	//
	// ==================================================================
	@Override
    public List<String> getFields() {
        // The internal list itself is returned, so a caller's changes show up in this object.
        return fieldNames;
    }

	@Override
    public List<String> getFields(String name) {
        // Returns null for a name that never occurred.
        return headersByName.get(name.toLowerCase());
    }
}
