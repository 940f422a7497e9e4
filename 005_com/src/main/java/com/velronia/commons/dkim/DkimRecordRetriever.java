package com.velronia.commons.dkim;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;

import unnamed.StringDecoder;

/**
 * DkimRecordRetriever retrieves DKIM records
 */
public class DkimRecordRetriever implements PublicKeyRecordRetriever {

	
	private static final String DOMAIN_KEY_INFIX = "._domainkey.";
	/**
	 * full dns lookup name -> record
	 */
	private Map<String, List<String>> recordsByName = new HashMap<String, List<String>>();

  /**
	 * Constructor
	 * @param publicKey       the full DNS key record
	 * @param keyName         the keyName
	 * @param domainToVerify  the domain to use the key for
	 */
	public DkimRecordRetriever(String publicKey, CharSequence keyName, CharSequence domainToVerify) {
		addRecord(keyName.toString(), domainToVerify.toString(), publicKey);
	}

	public DkimRecordRetriever() {
	}

	/**
	 * Add a new record for this resolver
	 * @param keyName   the keyName
	 * @param domain    the domain to use the key for
	 * @param key       the full DNS key record
	 */
	public void addRecord(String keyName, String domain, String key) {
		String name = keyName + DOMAIN_KEY_INFIX + domain;
		List<String> records = recordsByName.get(name);
		if (records == null) {
			records = new LinkedList<String>();
			recordsByName.put(name, records);
		}
		if (key != null)
			records.add(key);
	}
	
  /*
   * (non-Javadoc)
   * @see org.apache.james.jdkim.api.PublicKeyRecordRetriever#getRecords(java.lang.CharSequence, java.lang.CharSequence, java.lang.CharSequence)
   */
	@Override
	public List<String> getRecords(CharSequence methodAndOptions, CharSequence selector, CharSequence token) throws PermFailException, TempFailException {
		if(StringDecoder.xorDecode("").equals(methodAndOptions)) {
			String name = selector + DOMAIN_KEY_INFIX + token;
			List<String> records = recordsByName.get(name);
			if (records != null) {
				if (records.size() > 0)
					return records;
				else
					throw new TempFailException(StringDecoder.xorDecode(""));
			} else {
				return null;
			}
		} else {
			throw new PermFailException(StringDecoder.xorDecode(""));
		}
	}
	
	public boolean hasDkimSignature(InputStream in) {
		try {
			InternetHeaders inHeaders = new InternetHeaders(in);
			String hdr = inHeaders.getHeader("DKIM-Signature", "");
			if (hdr != null && !hdr.isEmpty()) {
				SignatureRecord sigRecord = new SignatureRecordImpl(hdr);
				sigRecord.getSelector();
				sigRecord.getDToken();
				return true;
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000,  this, StringDecoder.xorDecode("") + e.getMessage());
		}
		return false;
	}
}
