/*
 * Supplies DKIM public key records to jDKIM from memory instead of DNS. Records are stored under
 * the key selector + "._domainkey." + domain through addRecord or the three-argument constructor.
 * getRecords rebuilds the same key when the verifier asks. hasDkimSignature reads a message's
 * header block and reports whether a DKIM-Signature header is present and parses.
 */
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

//==================================================================
//
//	DkimRecordRetriever
//
//==================================================================
/**
 * DkimRecordRetriever returns public key records that are kept in memory,
 * keyed by selector and domain.
 */
public class DkimRecordRetriever implements PublicKeyRecordRetriever {

	/**
	 * This map stores the domains and associated records. The map key is selector + "._domainkey." + domain
	 */
	private Map<String, List<String>> records = new HashMap<String, List<String>>();
	
	/**
	 * Joins selector and domain into the selector._domainkey.domain name form that DKIM uses for
	 * key lookups.
	 */
	private static final String DOMAIN_KEY_INFIX = "._domainkey.";
	
	// -------------------------------------------------------------------
	//
	// My Methods
	//
	// -------------------------------------------------------------------
	public void addRecord( final String selector, final String domain, final String record ) {
		// Example: selector "s1" and domain "example.com" give "s1._domainkey.example.com".
		String key = selector + DOMAIN_KEY_INFIX + domain;
		List<String> list;
		// The list is created even when record is null. Records added again for the same key
		// accumulate in it.
		if( (list = records.get(key)) == null ){
			list = new LinkedList<String>();
			records.put( key, list);
		}
		// A null record leaves the key mapped to an empty list. getRecords turns that into a
		// TempFailException rather than null.
		if( record != null ){
			list.add( record );
		}
	}
	
	public DkimRecordRetriever( String publicKeyStr, CharSequence selector, CharSequence domain ){
		this.addRecord( selector.toString(), domain.toString(), publicKeyStr );		
	}
	
	public DkimRecordRetriever(){
		
	}
	
	/**
	 * Returns true if the passed input stream (message) has DKIM signature
	 */
	public boolean hasDkimSignature( InputStream is ){
		try {
			// Reads header lines up to the blank line that ends them, consuming that part of the
			// stream.
			InternetHeaders headers = new InternetHeaders(is);
			// With an empty delimiter, several DKIM-Signature headers are concatenated without a
			// separator.
			String sigTxt = headers.getHeader("DKIM-Signature", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (sigTxt == null || sigTxt.isEmpty()) {
				return false;
			}
			// The results of getSelector and getDToken are discarded. Only MessagingException is
			// caught, so other exceptions from parsing reach the caller.
			SignatureRecord sig = new SignatureRecordImpl(sigTxt);
			sig.getSelector();
			sig.getDToken();
			return true;
		} catch( MessagingException msE ) {
			LoggingFW.log( 40000, this,
					unnamed.G.L("") + msE.getMessage());
			return false;
		}
	}

	// -------------------------------------------------------------------
	//
	// Inherited Methods
	//
	// -------------------------------------------------------------------
	@Override
    public List<String> getRecords( CharSequence method, CharSequence selector, CharSequence domain ) throws TempFailException, PermFailException {
        // Only the one method string from G.L is served. Any other method gets a
        // PermFailException.
        if (unnamed.G.L("").equals(method)) { //$NON-NLS-1$
        	// The concatenation yields a String, so the HashMap lookup matches the keys built by
        	// addRecord.
        	CharSequence key = selector + DOMAIN_KEY_INFIX + domain;   // selector + "._domainkey." + domain
            List<String> answers = records.get(key);
            // An unknown key returns null. A known key with no records throws TempFailException.
            if (answers != null && answers.size() <= 0) {
                throw new TempFailException(unnamed.G.L("")); //$NON-NLS-1$
            } else {
                return answers;
            }
        } else {
            throw new PermFailException(unnamed.G.L("")); //$NON-NLS-1$
        }
    }
}
