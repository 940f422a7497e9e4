/*
 * Verifies DKIM signatures on raw message bytes and signs outgoing messages with an RSA key pair
 * kept in a small binary key file. check reads the first DKIM header, runs a cheap DNS TXT lookup
 * for the signer's key, then streams the message into a jDKIM body hasher and maps its exceptions
 * onto DKIMCheckerResponse. createDKIMKeyFile and readDKIMKeyFile write and read the same field
 * order. The selector, domain and key fields are shared: a key-file call or setKeys fills them,
 * and signEmail and displaydDKIMRecordForDNS use them afterwards. Failures are reported through
 * the inherited lastError and lastException.
 */
package com.velronia.commons.dkim;

import com.velronia.commons.security.KeyManagment;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import org.apache.commons.net.util.Base64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.james.jdkim.DKIMSigner;
import org.apache.james.jdkim.DKIMVerifier;
import org.apache.james.jdkim.api.BodyHasher;
import org.apache.james.jdkim.api.Headers;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.FailException;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;
import org.apache.james.jdkim.mailets.CRLFOutputStream;
import org.apache.james.jdkim.mailets.HeaderSkippingOutputStream;

/**
 * Class to generate digital signature of an email based on private key and base64 encode them.
 */
public class DKIMChecker extends KeyManagment {
	/**
	 * Signature records from the last check that reached verify; an early return leaves the
	 * previous call's list in place.
	 */
	private List<SignatureRecord> signatures;

	public static enum DKIMCheckerResponse {  NO_SIGNATURE, PASS, PERM_FAIL, TEMP_FAIL, ERROR }
	
	/**
	 * Maps each response to a lowercase result word; a null response matches no branch and yields
	 * "permerror".
	 */
	public static String getResponseString( DKIMCheckerResponse response ) {
		if( response == DKIMCheckerResponse.NO_SIGNATURE ) return "none";
		if( response == DKIMCheckerResponse.PASS ) return "pass";
		if( response == DKIMCheckerResponse.PERM_FAIL ) return "fail";
		if( response == DKIMCheckerResponse.TEMP_FAIL ) return "neutral";
		if( response == DKIMCheckerResponse.ERROR ) return "temperror";
		return "permerror";
	}
	
	/**
	 * Set this to true if input message has mixed CR/LF chars 
	 */
	private boolean forceCRLF = true;
	private PrivateKey thePrivateKey;

	private PublicKey thePublicKey;

	private String theSelector;

	private String theDomainName;

	/**
	 * Any parse, DNS or hashing problem ends in a response value rather than an exception, and
	 * lastError then holds the reason.
	 */
	public DKIMCheckerResponse check( byte emailBytes[]) {
		MimeMessageHeaders headers;
		OutputStream os = null;
		try {
		    headers = new MimeMessageHeaders(emailBytes);
		    String dkimHeader = headers.getFirstDKIMHeader();
		    // A message with no DKIM header returns NO_SIGNATURE without any hashing or DNS work.
		    if( dkimHeader == null || dkimHeader.isEmpty()) 
		    	return DKIMCheckerResponse.NO_SIGNATURE;
		    
		    // Quick check if we really have to go through all this
		    if( !confirmDNSExists( dkimHeader )) {
		    	return DKIMCheckerResponse.NO_SIGNATURE;
		    }

		    DKIMVerifier verifier = new DKIMVerifier();
		    BodyHasher bh = verifier.newBodyHasher(headers);
		    try {
	            if (bh != null) {
	                // The full message bytes are written, and this wrapper passes on only what
	                // follows the headers, so the hasher sees just the body.
	                os = new HeaderSkippingOutputStream(bh.getOutputStream());
	                //We assume the bodyhasher consumes the bytes
	                if (forceCRLF)
	                	os = new CRLFOutputStream(os);
	                // With forceCRLF set, line endings are normalised to CRLF before hashing, so
	                // messages with mixed CR/LF still hash as the signer computed them.
	                os.write(emailBytes);
	                // Closing the hasher's own stream completes the body hash, which must happen
	                // before verify reads it below.
	                bh.getOutputStream().close();
	            }
	        } catch (IOException e) {
	            // On a hashing failure the wrapper stream is closed before ERROR is returned.
	            lastError = "Exception calculating bodyhash: "+ e.getMessage();
	            if( os != null ) try { os.close(); } catch( IOException ioe2) {/*Ignore*/ }
	            return DKIMCheckerResponse.ERROR;
	        }

		    // verify reports failure by throwing, so reaching the return below means PASS.
		    this.signatures = verifier.verify(bh);
	        if( os != null ) try { os.close(); } catch( IOException ioe2) {/*Ignore*/ }
		    
		} catch (MessagingException e) {
		    lastError = "MessagingException: " + e.getMessage();
		    return DKIMCheckerResponse.ERROR;
		} catch (PermFailException e) {
            lastError = "PermFail: " + e.getMessage();
            return DKIMCheckerResponse.PERM_FAIL;
        } catch (TempFailException e) {
            lastError = "TempFail: " + e.getMessage();
            return DKIMCheckerResponse.TEMP_FAIL;
        } catch (FailException e) {
            // Any FailException other than PermFail or TempFail is also reported as TEMP_FAIL.
            lastError = "TempFail: " + e.getMessage();
            return DKIMCheckerResponse.TEMP_FAIL;
        }
		
	    return DKIMCheckerResponse.PASS;
	}
	
	/**
	 * Returns false only when the DNS lookup answers NOTFOUND or ERROR; a missing d= or s= tag, or
	 * any exception, returns true. For example, "v=1; d=Example.com; s=sel1" is lowercased per
	 * token and looks up "sel1._domainKey.example.com".
	 */
	private boolean confirmDNSExists(String dkimHeader) {
		TokenHolder headerTokens = new TokenHolder(dkimHeader, ";");
		String theDomain = null;
		// This local shadows the field, which is assigned only once both tags are found.
		String theSelector = null;
		try {
			for (int i = 0; i < headerTokens.getTokenCount(); i++) {
				String trimmedToken = headerTokens.getTokenAt(i).toLowerCase().trim();
				if (trimmedToken.startsWith("d=")) {
					theDomain = trimmedToken.substring(2);
				}
				if (trimmedToken.startsWith("s=")) {
					theSelector = trimmedToken.substring(2);
				}
			}
			if( theDomain == null || theSelector == null)
				return true;
			
			// Overwrites the shared domain and selector, so a later signEmail uses the selector
			// taken from the last checked message.
			this.theDomainName = theDomain.toLowerCase();
			this.theSelector = theSelector;
			String lookFor = theSelector + "._domainKey." + theDomain;
			String answer = DNSLookup.getInstance().lookupTXT(null, lookFor);
			return !( answer.equals("NOTFOUND") || answer.equals("ERROR")); 	
		} catch (Throwable t) {
			return true; // Don't let exceptions surface at this level
		}
	}

	/**
	 * Generates a key pair and writes it, together with selector and domain, into a single key file.
	 */
	public boolean createDKIMKeyFile(File keyFile, String selector, String domainName, int keySize ) {
		// The ancestor writes the new keys into these two temp files, which are then copied into
		// keyFile.
		File pubKeyFile = TempFileManager.getInstance().createTempFile();
		File privKeyFile = TempFileManager.getInstance().createTempFile();
		boolean result = createPublicPrivateKey( pubKeyFile, privKeyFile, keySize );
		if( result == false ) {
			return false;
		}		
		try {
			// The fields are set only after key generation succeeds.
			this.theSelector = selector;
			this.theDomainName = domainName;

			FileOutputStream fos = new FileOutputStream( keyFile );
			DataOutputStream dOutput = new DataOutputStream( fos );
			
			String futureString = "";
			
			// Layout: int version 1, a reserved UTF string, selector, domain, int key size, then a
			// long length and the bytes for the private key and then the public key;
			// readDKIMKeyFile rejects any version other than 1.
			dOutput.writeInt( 1 );
			// Written empty; the reader reads it and discards it.
			dOutput.writeUTF( futureString );
			dOutput.writeUTF(selector);
			dOutput.writeUTF(domainName);
			dOutput.writeInt(keySize);
			
			// Length prefixes are written as longs; the reader casts them to int and refuses a
			// private key over 1 MiB.
			dOutput.writeLong( privKeyFile.length() );
			dOutput.write(TGlob.readFileToBytes(privKeyFile));
			
			dOutput.writeLong( pubKeyFile.length() );
			dOutput.write(TGlob.readFileToBytes(pubKeyFile));
			
			dOutput.close();
			fos.close();
			
			return true;
		} catch( IOException ioe ) {
			lastError = "Unable to merge pub/priv key to " + keyFile + ". " + ioe.getMessage() ;
			lastException = ioe;
			return false;
		}
	}
	
	/**
	 * Creates a DNS record for the DKIM signature to be published in the domain's DNS records.
	 * @return	the DNS record or null if public key is missing, in which case "lastError" 
	 * 			in ancestor class will have a meaningful value
	 */
	public String displaydDKIMRecordForDNS() {
		// Clears any earlier exception so only lastError describes a failure here.
		lastException = null;
		if( thePublicKey == null) {
			lastError = "Public key is null. Cannot create record for DNS";
			return null;
		}
		
		byte pubBytes[] = thePublicKey.getEncoded();
		String base64 = Base64.encodeBase64String( pubBytes );
		// Publishing this value as the TXT record at selector._domainKey.domain is what
		// confirmDNSExists looks up.
		base64 = "v=DKIM1;p=" + TGlob.removeExtraWhiteSpaces(base64, true);
		return base64;
	}
	
	public String getDomainName() {
		return theDomainName;
	}
	
	public PrivateKey getPrivateKey() {
		return thePrivateKey;
	}
	
	public PublicKey getPublicKey() {
		return thePublicKey;
	}

	public String getSelector() {
		return this.theSelector;
	}
	
	/**
	 * Builds the DKIM signature record template for the given domain and selector.
	 * @param domainName
	 * @param selector
	 */
	public String getSignature(String domainName, String selector) {
		// Uses relaxed header and body canonicalisation and a fixed list of signed headers; bh and
		// b are left empty for the signer to fill in.
		return "v=1; s=" + selector + "; d=" + domainName + "; c=relaxed/relaxed; h=from:to:subject:date:message-id; a=rsa-sha256; bh=; b=;";
	}

	public List<SignatureRecord> getSignatures() {
		return this.signatures;
	}
	

	/**
	 * Read the private and public keys from the given key file
	 * @param keyFile
	 */
	public boolean readDKIMKeyFile( File keyFile, String expectedDomainName) {
		InputStream fis = null;
		DataInputStream dInput = null;
		// Clears any earlier exception so a failed read leaves only this call's cause.
		lastException = null; 
		try {
			fis = new BufferedInputStream( new FileInputStream( keyFile ));
			dInput = new DataInputStream( fis );

			int versionNum = dInput.readInt();
			if( versionNum != 1 ) {
				lastError = "Invalid key file: " + keyFile;
				return false;
			}
			dInput.readUTF();	// Ignore
			// The selector is stored before the domain check, so a domain mismatch still replaces
			// the current selector.
			this.theSelector = dInput.readUTF();	
			String actualDoaminName = dInput.readUTF();
			if( !actualDoaminName.equalsIgnoreCase( expectedDomainName ) ) {
				lastError = "Key is for a different domain. Expected: " + expectedDomainName + ", actual: " + actualDoaminName;
				return false;
			}
			theDomainName = actualDoaminName;
			dInput.readInt();	// Key size
			
			int fileLength = (int) dInput.readLong();	// Private key
			// Only the private key length is capped; a value of, say, 2,000,000 is rejected here
			// before any allocation.
			if( fileLength > 1024 * 1024 ) {
				lastError = "Invalid key file length " + fileLength + ". Cannot read " + keyFile;
				return false;
			}
			byte keyBytes[] = new byte[ fileLength ];
			dInput.read(keyBytes, 0, fileLength );

			// The ancestor decodes the raw bytes into a key object; the public key follows the
			// same steps.
			thePrivateKey = readPrivateKeyFromFile( keyBytes );
			
			fileLength = (int) dInput.readLong();	// Public key
			keyBytes = new byte[ fileLength ];
			dInput.read(keyBytes, 0, fileLength );

			thePublicKey = readPublicKeyFromFile( keyBytes );
		} catch( IOException ioe ) {
			lastError = "Unable to read pub/priv key from " + keyFile + ". " + ioe.getMessage() ;
			lastException = ioe;
			return false;
		} finally {
			try {
				if( dInput != null ) 
					dInput.close();
				if( fis != null ) 
					fis.close();
			} catch (IOException e) { /*Ignore*/	}			
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.commons.security.KeyManagment#setKeys(java.security.PrivateKey, java.security.PublicKey)
	 */
	@Override
	protected void setKeys(PrivateKey priv, PublicKey pub) {
			// Stores the keys in the fields that signEmail and displaydDKIMRecordForDNS read.
			this.thePublicKey = pub;
			this.thePrivateKey = priv;
	}


	
	/**
	 * Generate and return a DKIM email signature based on the content of the mime message
	 * @param theMessage
	 * @param senderDomain
	 * @return the signature header, or an empty string on failure
	 */
	public String signEmail( byte theMessage[], String senderDomain ) {
		// senderDomain goes into d=, and the selector comes from the last key-file call or check,
		// so one of those must run first.
		String signatureRecordTemplate = getSignature( senderDomain, theSelector );
		DKIMSigner signer = new DKIMSigner(signatureRecordTemplate, thePrivateKey);
		SignatureRecord signRecord = signer.newSignatureRecordTemplate(signatureRecordTemplate);
        try {
			BodyHasher bhj = signer.newBodyHasher(signRecord);
			Headers headers = new MimeMessageHeaders( theMessage );
			try {
			    // Same body-hashing path as check, so both sides compute the body hash in the same
			    // way.
			    OutputStream os = new HeaderSkippingOutputStream(bhj.getOutputStream());
			    if (forceCRLF)
			        os = new CRLFOutputStream(os);
			    os.write( theMessage );
			    bhj.getOutputStream().close();
			    // The hasher stream is closed before signing because sign needs the finished body
			    // hash.
			    String signatureHeader = signer.sign(headers, bhj);
			    os.close();
			    return signatureHeader;
			} catch (IOException e) {
			    //problem reading from the bodyHasher
			    throw new MessagingException("Exception calculating bodyhash: " + e.getMessage(), e);
			}
		} catch (PermFailException e) {
			LoggingFW.log(40000, this, "Unable to sign email with DKIM " + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to read headers from email while generating DKIM signature. " + e.getMessage());
		}
        
    	// An empty string is the only failure signal, so callers must check for it before adding
    	// the header.
    	return "";
	}
}
