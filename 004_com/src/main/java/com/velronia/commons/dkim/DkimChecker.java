package com.velronia.commons.dkim;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

import org.apache.james.jdkim.DKIMSigner;
import org.apache.james.jdkim.DKIMVerifier;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.FailException;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;

/**
 * DKIM for the mail server, through Apache jDKIM: checks the signatures of a message (the signers'
 * keys looked up in DNS), and holds one domain's signing key (made here, kept in a key file) to sign
 * its outgoing messages.
 */
public class DkimChecker {

	public enum DKIMCheckerResponse { PASS, PERM_FAIL, TEMP_FAIL, NO_SIGNATURE }

	private static final String SIGNED_HEADERS = "from:to:cc:subject:date:message-id:reply-to:mime-version:content-type";

	private DKIMCheckerResponse lastResponse;
	private String failureReason = "";
	private String headerDomain = "";
	private String senderDomain = "";

	private String domain;
	private String selector;
	private PrivateKey privateKey;
	private String lastError = "";

	/** Checks the message's DKIM signatures: PASS if one holds, NO_SIGNATURE if it has none. */
	public DKIMCheckerResponse verify(byte[] message) {
		failureReason = "";
		headerDomain = "";
		senderDomain = fromDomain(message);
		try {
			List<SignatureRecord> passed = new DKIMVerifier().verify(new ByteArrayInputStream(message));
			if (passed == null || passed.isEmpty()) {
				lastResponse = DKIMCheckerResponse.NO_SIGNATURE;
			} else {
				headerDomain = String.valueOf(passed.get(0).getDToken());
				lastResponse = DKIMCheckerResponse.PASS;
			}
		} catch (TempFailException e) {
			failureReason = e.getMessage();
			lastResponse = DKIMCheckerResponse.TEMP_FAIL;
		} catch (PermFailException e) {
			failureReason = e.getMessage();
			lastResponse = DKIMCheckerResponse.PERM_FAIL;
		} catch (FailException | IOException | RuntimeException e) {
			failureReason = e.getMessage();
			lastResponse = DKIMCheckerResponse.PERM_FAIL;
		}
		return lastResponse;
	}

	public DKIMCheckerResponse checkSignature(byte[] message) {
		return verify(message);
	}

	private static String fromDomain(byte[] message) {
		try {
			String from = new InternetHeaders(new ByteArrayInputStream(message)).getHeader("From", ",");
			if (from != null) {
				String address = new InternetAddress(from).getAddress();
				int at = address == null ? -1 : address.lastIndexOf('@');
				return at < 0 ? "" : address.substring(at + 1).toLowerCase();
			}
		} catch (Exception e) {
			// no readable From address: no sender domain
		}
		return "";
	}

	public DKIMCheckerResponse getLastResponse() {
		return lastResponse;
	}

	public String getFailureReason() {
		return failureReason;
	}

	/** The domain (d=) of the signature that held. */
	public String getHeaderDomain() {
		return headerDomain;
	}

	/** The domain of the message's From address. */
	public String getSenderDomain() {
		return senderDomain;
	}

	/** Makes an RSA key of the size for the domain and selector and writes it to the key file. */
	public boolean generate(File keyFile, String selector, String domain, int bits) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits);
			KeyPair pair = generator.generateKeyPair();
			Properties p = new Properties();
			p.setProperty("domain", domain);
			p.setProperty("selector", selector);
			p.setProperty("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
			if (keyFile.getParentFile() != null) {
				keyFile.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(keyFile)) {
				p.store(out, "DKIM key");
			}
			this.domain = domain;
			this.selector = selector;
			this.privateKey = pair.getPrivate();
			return true;
		} catch (Exception e) {
			lastError = e.getMessage();
			return false;
		}
	}

	/** Reads the domain's key file. */
	public boolean loadKey(File keyFile, String domain) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(keyFile)) {
			p.load(in);
			byte[] der = Base64.getDecoder().decode(p.getProperty("private", ""));
			this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			this.selector = p.getProperty("selector");
			this.domain = domain;
			return selector != null;
		} catch (Exception e) {
			lastError = e.getMessage();
			return false;
		}
	}

	public String getDomain() {
		return domain;
	}

	public String getSelector() {
		return selector;
	}

	public String getLastError() {
		return lastError;
	}

	/** The public key, Base64, as the domain's DNS record (p=) publishes it. */
	public String getPublicKey() {
		try {
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
			byte[] encoded = KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
			return Base64.getEncoder().encodeToString(encoded);
		} catch (Exception e) {
			lastError = e.getMessage();
			return "";
		}
	}

	/** The DKIM-Signature header for the message, signed for the domain with this key. */
	public String sign(byte[] message, String domain) throws IOException, FailException {
		String template = "v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + domain + "; s=" + selector + "; h="
				+ SIGNED_HEADERS + "; bh=; b=;";
		return new DKIMSigner(template, privateKey).sign(new ByteArrayInputStream(message));
	}
}
