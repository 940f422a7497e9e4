package com.velronia.dkim;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class DkimDnsResolver implements v.d.v.t.v.A {

	// ===========================================================================================
	// Constants
	// ===========================================================================================
	private static final String DOMAIN_KEY_INFIX	= "._domainkey.";        // between selector and domain

	// ===========================================================================================
	// Member variables
	// ===========================================================================================

	// The key is the selector + some constant + domain and the value is the list
	// of key records. The list may contain multiple entries but it is usually a list with
	// a single element.
	private Map<String, List<String>>recordsByName = new HashMap<String, List<String>>(); 


	// ===========================================================================================
	// Implements A
	// ===========================================================================================
	// name = s value + "._domainkey." + d value
	/**
	 * Checks whether the specified input stream contains a signature that can be parsed.
	 * @param inputStream input stream containing the headers
	 * @return true if the input stream contains a valid signature
	 */
	public boolean hasSignature (InputStream inputStream) {

		InternetHeaders headers = null;
		try {
			headers = new InternetHeaders(inputStream);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		} 


		String sig = headers.getHeader("DKIM-Signature", "");

		if (sig == null || sig.isEmpty()) {
			return false;
		}
		
		v.d.v.t.v.b signature = new v.d.v.t.t.D(sig);

		signature.e_3();
		signature.b();
		
		return true;
	}	

	// ===========================================================================================
	public DkimDnsResolver() {
	}

	// ===========================================================================================
	@Override
	public List<String> e(CharSequence opcode, CharSequence s, CharSequence d) 
	throws v.d.v.t.b.D, v.d.v.t.b.A {
		if (StringDecoder.decode("").equals(opcode)) {
			String key = s + DOMAIN_KEY_INFIX + d;
			List<String> list = recordsByName.get(key);
			
			if (list == null || list.size() > 0) { 
				return list;
			} else {
				throw new v.d.v.t.b.D(StringDecoder.decode(""));
			}
		} else {
			throw new v.d.v.t.b.A(StringDecoder.decode(""));
		}
	}


	// ===========================================================================================
	/**
	 * Allow additional records to be added
	 * @param selector
	 * @param domain
	 * @param record
	 */
	public void addRecord(String selector, String domain, String record) {
		// The key is the selector + some constant + domain
		String key = selector + DkimDnsResolver.DOMAIN_KEY_INFIX + domain;
		
		List<String> list = recordsByName.get(key);
		if (list == null) {
			list = new LinkedList<String>();
			recordsByName.put(key, list);
		}

		if (record == null) {
			return;
		}
		
		list.add(record);
	}
	

	// ===========================================================================================
	// Methods unique to this class
	// ===========================================================================================
	/**
	 * Simulates an external DNS resolver
	 * @param record The record as it would appear on the DNS server, 
	 * v=DKIM1;g=many;k=rsa;p=
	 * 
	 * @param selector The selector, i.e. selector.domain
	 * @param domain The domain, i.e. selector.domain
	 */
	public DkimDnsResolver(String record, CharSequence selector, CharSequence domain) {
		addRecord(selector.toString(), domain.toString(), record);
	}
}
