package com.velronia.dkim;

import com.velronia.auth.RsaKeyManager;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.Tokenizer;
import com.velronia.server.util.dns.codec.Codec;
import com.velronia.commons.util.logging.LoggingFW;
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

import unnamed.StringDecoder;

/**
 * Works with the DKIM signing and the associated key files. 
 */
public class DkimSigner extends RsaKeyManager {

	// Key information (kept in memory)
	private PublicKey publicKey;
	private PrivateKey privateKey2;

	private String selector;
	private String domain;
	private List<v.d.v.t.v.b> signatures;
	private boolean useCrlf = true;

	// ===========================================================================================
	/**
	 * Returns the signatures collected by the last verification
	 * @return the verified signatures
	 */  
	public List<v.d.v.t.v.b> getSignatures() {
		return signatures;
	}

	// ===========================================================================================
	/**
	 * Returns the public key record to be installed in DNS
	 * @return Public key record, or null if no public key is available
	 */  
	public String getPublicKeyRecord() {
		lastError = null;
		if (publicKey == null) {
			errorMessage = "";
			return null;
		}
		String key = Codec.encode(publicKey.getEncoded());
		key = StringDecoder.decode("") + FileUtils.stripNewLines(key, true);
		return key;
	}

	// ===========================================================================================
	/**
	 * Need to override this message so we can keep the public key for later encoding
	 */
	@Override
	protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {
		this.publicKey = publicKey;
		this.privateKey2 = privateKey;
	}

	// ===========================================================================================
	/**
	 * Generates a key pair into two temp files and writes both keys, together with the
	 * selector and the domain, to the key file.
	 * @param keyFile - file where the key should be written
	 * @param selector - the selector, typically the office or department name
	 * @param domain - the domain
	 * @return true if the file was saved successfully. False otherwise.
	 */
	public boolean saveKeyFile(File keyFile, String selector, String domain, int keyPhrase) {

		File publicKeyTempFile = TempFileManager.getInstance().createTempFileDefault();
		File privateKeyTempFile = TempFileManager.getInstance().createTempFileDefault();

		if (generateKeyPair(publicKeyTempFile, privateKeyTempFile, keyPhrase) == false) {
			return false;
		}
		
		try {
			this.selector = selector;
			this.domain = domain;
			
			FileOutputStream fos = new FileOutputStream(keyFile);
			DataOutputStream dos = new DataOutputStream(fos);

			dos.writeInt(1);		// Version (currently there is only one)
			dos.writeUTF("");	// some info (reserved for later use)
			dos.writeUTF(selector);	// selector
			dos.writeUTF(domain);	// domain
			dos.writeInt(keyPhrase);	// encryption bits
			
			dos.writeLong(privateKeyTempFile.length());
			dos.write(FileUtils.readBytes(privateKeyTempFile));
			
			dos.writeLong(publicKeyTempFile.length());
			dos.write(FileUtils.readBytes(publicKeyTempFile));
			
			dos.close();
			fos.close();

		} catch (IOException e) {
			errorMessage =	StringDecoder.decode("")
					+ keyFile 
					+ StringDecoder.decode("") + e.getMessage();
			lastError = e;
			return false;
		}

		return true;
	}


	// ===========================================================================================
	/**
	 * Signs the message and returns the signature header
	 * @param headers - RFC822 message
	 * @param selector - name of the selector
	 * @return signature header, or an empty string on failure
	 */
	public String signMessage (byte [] headers, String selector) {

		selector = formatTag(selector, this.selector);

		v.d.v.t.M msign = new v.d.v.t.M(selector, this.privateKey2);

		// Create a template signature with proper tags initialized
		v.d.v.t.v.b sig = msign.e(selector);

		try {
			// Create a canonicalization stream with the proper canonicalizers that would take 
			// the byte array and plug it into a base64 sreaming algorithm. 
			v.d.v.t.v.h spool = msign.e(sig);

			HeaderMap headerMap = new HeaderMap(headers); 
			
			// Write the raw message body data 
			try {
				// Need an extra stream to strip the header so that only the body is hashed.
				OutputStream os = new SkipUntilStream(spool.e());
				
				if (useCrlf) {
					os = new CrlfOutputStream(os);
				}

				os.write(headers);

				spool.e().close();
				String signature = msign.e(headerMap, spool);
				os.close();
				return signature;

			} catch (IOException e) {
				throw new MessagingException(StringDecoder.decode("") + e.getMessage(), e);
			}

		} catch (v.d.v.t.b.A e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} 

		return "";
	}

	// ===========================================================================================
	/**
	 * Returns the private key. The key should be kept private. In order to give out the
	 * public key use getPublicKeyRecord()
	 * 
	 * @return Private key
	 */
	public PrivateKey getPrivateKey() {
		return privateKey2;
	}

	// ===========================================================================================
	/** 
	 * Converts the error code into a human readable message
	 * @param result the result to convert
	 * @return a message
	 */
	public static String describeResult(VerifyResult result) {
		if (result == VerifyResult.NO_SIGNATURE) {
			return StringDecoder.decode("");
		}
		if (result == VerifyResult.VERIFIED) {
			return StringDecoder.decode("");
		}
		if (result == VerifyResult.RESOLVER_ERROR) {
			return StringDecoder.decode("");
		}
		if (result == VerifyResult.INVALID_SIGNATURE) {
			return StringDecoder.decode("");
		}

		if (result == VerifyResult.ERROR) {
			return StringDecoder.decode("");
		}

		return StringDecoder.decode("");
	}

	// ===========================================================================================
	/**
	 * Verifies the signature of the message
	 * @param headers - RFC822 message
	 * @return the result of the verification
	 */
	public VerifyResult verifySignature (byte [] headers) {
		
		HeaderMap headerMap; 

		try {
			headerMap = new HeaderMap(headers);
			
			// We may have a signature or not.
			String dkimHeader = headerMap.getSignature();
			if (dkimHeader == null || dkimHeader.isEmpty()) {
				return VerifyResult.NO_SIGNATURE;
			}

			if (verifyDnsRecord(dkimHeader) == false) {
				return VerifyResult.NO_SIGNATURE;
			}
			
			v.d.v.t.A vers = new v.d.v.t.A();

			// Create a canonicalization stream with the proper canonicalizers
			// if we have a signature in an email
			v.d.v.t.v.h vstream = vers.e(headerMap);

			OutputStream os = null; 

			try {
				if (vstream != null) {
					os = new SkipUntilStream (vstream.e());
					
					if (useCrlf) {
						os = new CrlfOutputStream(os);
					}
					
					os.write(headers);
					vstream.e().close();
				}
			} catch (IOException e) {
				errorMessage = StringDecoder.decode("") 
						+ e.getMessage();

				if (os != null) {
					try {os.close();} catch (IOException e1) {}
				}
				return VerifyResult.ERROR;
			}

			// Collect the signatures
			signatures = vers.e(vstream);

			if (os != null) {
				try {os.close();} catch (IOException e) {}
			}
			return VerifyResult.VERIFIED;

		} catch (MessagingException e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyResult.ERROR;
		} 
		catch (v.d.v.t.b.A  e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyResult.RESOLVER_ERROR;
		} 
		catch (v.d.v.t.b.D  e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyResult.INVALID_SIGNATURE;
		}
		catch (v.d.v.t.b.b  e) {
			errorMessage = StringDecoder.decode("") + e.getMessage();
			return VerifyResult.INVALID_SIGNATURE;
		}
	}

	// ===========================================================================================
	public String formatTag (String tag, String value) {
		return (StringDecoder.decode("") 
				+ value + StringDecoder.decode("") 
				+ tag + StringDecoder.decode(""));  
	}

	// ===========================================================================================
	/**
	 * Exposes the domain name from the DKIM file
	 * @return the domain associated with the key file
	 */
	 public String getDomain() {
		return domain;
	}

	// ===========================================================================================
	public PublicKey getPublicKey() {
		return publicKey;
	}

	// ===========================================================================================
	public String getSelector() {
		return selector;
	}

	// ===========================================================================================
	public boolean loadKeyFile(File keyFile, String domain) {

		InputStream fis = null;
		DataInputStream dis = null;
		lastError = null;

		try {
			fis = new BufferedInputStream(new FileInputStream(keyFile));
			dis = new DataInputStream(fis);

			// Version (currently there is only one)
			int version = dis.readInt();	
			if (version != 1) {
				errorMessage = StringDecoder.decode("") + keyFile;
				return false;
			}

			// some info (reserved for later use)
			dis.readUTF();	

			// selector from the key file
			this.selector = dis.readUTF();

			// domain from the key file
			String domain2 = dis.readUTF();

			// Verify that the domain in the key file matches the requested domain
			if (domain2.equalsIgnoreCase(domain) == false) {
				errorMessage = 
						StringDecoder.decode("")
						+ domain
						+ StringDecoder.decode("") + domain2;
				return false;
			}

			this.domain = domain2;
			
			// encryption bits
			dis.readInt();			

			int numBytes = (int) dis.readLong();	

			if (numBytes > 1048576L) {
				errorMessage = StringDecoder.decode("") + numBytes + StringDecoder.decode("") + keyFile;
				return false;
			}
			
			byte[] keyBytes = new byte[numBytes];

			dis.read(keyBytes, 0, keyBytes.length);

			this.privateKey2 = parsePrivateKey(keyBytes);

			numBytes = (int) dis.readLong();
			
			keyBytes = new byte[numBytes];

			dis.read(keyBytes, 0, keyBytes.length);

			this.publicKey = parsePublicKey(keyBytes);


		} catch (IOException e) {
			errorMessage = StringDecoder.decode("") + keyFile + StringDecoder.decode("") + e.getMessage();
			lastError = e;
			return false;
		} finally {
			try {
				if (dis != null) dis.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}

		return true;
	}

	// ===========================================================================================
	/**
	 * Verifies that the DNS record for the given signature is found
	 * @param dkimHeader
	 * @return false only if the record was looked up and is empty
	 */
	private boolean verifyDnsRecord(String dkimHeader) {
		Tokenizer st = new Tokenizer(dkimHeader, StringDecoder.decode(""));
		String domain = null;
		String selector = null;

		try {
			for (int i = 0; i < st.countTokens(); i++) {
				String token = st.get(i).toLowerCase().trim();

				// Grab the domain if it exists
				if (token.startsWith(StringDecoder.decode(""))) {
					domain = token.substring(2);
				}

				// Grab the selector if it exists
				if (token.startsWith(StringDecoder.decode("")))
					selector = token.substring(2);
			}

			// Without both the domain and the selector the check is skipped
			if (domain == null || selector == null) {
				return true;
			}

			this.domain = domain.toLowerCase();
			this.selector = selector;

			// Check if the DNS record exists
			String name = selector + StringDecoder.decode("") + domain;

			com.velronia.core.util.dns.HostResolver dl = com.velronia.core.util.dns.HostResolver.getInstance();
			String record = dl.lookup(null, name);

			if (!record.equals("") && !record.equals("")) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			return true;
		}
	}

}
