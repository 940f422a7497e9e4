package com.velronia.synssl;

import com.velronia.commons.letsencrypt.SynSSLException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Login;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.Dns01Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * The conversation with the ACME certificate authority, on acme4j: the account, the order for the host names,
 * their challenges (DNS records shown to the user, or files written into the web root) and the signed
 * certificate. It keeps the account key, the domain key, the signing request and the certificate chain in the
 * four files it is given.
 */
public class AcmeClient {

	private static final int ERROR_CODE = 111;
	private static final int ATTEMPTS = 20;

	/** The last HTTP challenge file written into the web root; the caller removes it. */
	public String tempFile;

	private final File userKeyFile;
	private final File domainKeyFile;
	private final File csrFile;
	private final File certFile;
	private final String webRoot;
	private final String serverUrl;
	private final String email;

	private Login login;
	private Order order;
	private final List<Challenge> challenges = new ArrayList<Challenge>();
	private final List<String> types = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	public AcmeClient(File userKeyFile, File domainKeyFile, File csrFile, File certFile, String webRoot, String serverUrl,
			String email) {
		this.userKeyFile = userKeyFile;
		this.domainKeyFile = domainKeyFile;
		this.csrFile = csrFile;
		this.certFile = certFile;
		this.webRoot = webRoot;
		this.serverUrl = serverUrl;
		this.email = email;
	}

	/**
	 * Reads the authority's directory and returns where it stands.
	 */
	public URI getDirectoryUri() throws SynSSLException {
		try {
			Session session = new Session(serverUrl);
			session.getMetadata();
			return session.provider().resolve(session.getServerUri()).toURI();
		} catch (AcmeException | URISyntaxException | IllegalArgumentException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
	}

	/**
	 * Orders a certificate for the host names (separated by '|') and keeps the DNS challenge of each name
	 * that is not yet authorized: the record's name and its text.
	 */
	public void setAccount(String names) throws SynSSLException {
		try {
			order = login().getAccount().newOrder().domains(split(names)).create();
			for (Authorization auth : order.getAuthorizations()) {
				if (auth.getStatus() == Status.VALID) {
					continue;
				}
				Dns01Challenge challenge = auth.findChallenge(Dns01Challenge.TYPE);
				if (challenge == null) {
					throw new SynSSLException(auth.getIdentifier().getDomain(), ERROR_CODE);
				}
				challenges.add(challenge);
				types.add(Dns01Challenge.toRRName(auth.getIdentifier()));
				values.add(challenge.getDigest());
			}
		} catch (AcmeException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
	}

	public int getCount() {
		return types.size();
	}

	public String getType(int i) {
		return types.get(i);
	}

	public String getValue(int i) {
		return values.get(i);
	}

	/**
	 * Completes the order of {@link #setAccount(String)} (placed now when there is none): its DNS challenges are
	 * checked by the authority, then the certificate is signed.
	 */
	public Certificate obtainCertificate(String names) throws SynSSLException {
		if (order == null) {
			setAccount(names);
		}
		return complete(split(names));
	}

	/**
	 * Orders a certificate for the host names, answering each HTTP challenge with a file in the web root.
	 */
	public Certificate obtainCertificate(String[] domains) throws SynSSLException {
		try {
			order = login().getAccount().newOrder().domains(domains).create();
			for (Authorization auth : order.getAuthorizations()) {
				if (auth.getStatus() == Status.VALID) {
					continue;
				}
				Http01Challenge challenge = auth.findChallenge(Http01Challenge.TYPE);
				if (challenge == null) {
					throw new SynSSLException(auth.getIdentifier().getDomain(), ERROR_CODE);
				}
				File file = new File(webRoot, ".well-known/acme-challenge/" + challenge.getToken());
				file.getParentFile().mkdirs();
				try (Writer w = new FileWriter(file)) {
					w.write(challenge.getAuthorization());
				}
				tempFile = file.getPath();
				challenges.add(challenge);
			}
		} catch (AcmeException | IOException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
		return complete(Arrays.asList(domains));
	}

	private Certificate complete(List<String> domains) throws SynSSLException {
		try {
			for (Challenge challenge : challenges) {
				if (challenge.getStatus() != Status.VALID) {
					challenge.trigger();
				}
				for (int i = 0; challenge.getStatus() != Status.VALID; i++) {
					if (challenge.getStatus() == Status.INVALID || i == ATTEMPTS) {
						throw new SynSSLException(String.valueOf(challenge.getError()), ERROR_CODE);
					}
					Thread.sleep(3000L);
					challenge.update();
				}
			}

			CSRBuilder csr = new CSRBuilder();
			csr.addDomains(domains);
			csr.sign(keyPair(domainKeyFile));
			try (Writer w = new FileWriter(csrFile)) {
				csr.write(w);
			}
			order.execute(csr.getEncoded());
			for (int i = 0; order.getStatus() != Status.VALID; i++) {
				if (order.getStatus() == Status.INVALID || i == ATTEMPTS) {
					throw new SynSSLException(String.valueOf(order.getError()), ERROR_CODE);
				}
				Thread.sleep(3000L);
				order.update();
			}

			Certificate certificate = order.getCertificate();
			try (Writer w = new FileWriter(certFile)) {
				certificate.writeCertificate(w);
			}
			return certificate;
		} catch (AcmeException | IOException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
	}

	/** The account's location at the authority (the account is registered on first use). */
	public String getAccountLocation() throws SynSSLException {
		try {
			return login().getAccountLocation().toString();
		} catch (AcmeException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
	}

	/** Logs in with the account key, registering the account (with the e-mail, if any) on first use. */
	private Login login() throws AcmeException, SynSSLException {
		if (login == null) {
			AccountBuilder builder = new AccountBuilder().agreeToTermsOfService().useKeyPair(keyPair(userKeyFile));
			if (email != null && email.length() > 0) {
				builder.addEmail(email);
			}
			login = builder.createLogin(new Session(serverUrl));
		}
		return login;
	}

	/** The key pair kept in the file, made and written there when the file is empty or missing. */
	private static KeyPair keyPair(File file) throws SynSSLException {
		try {
			if (file.isFile() && file.length() > 0) {
				try (Reader r = new FileReader(file)) {
					return KeyPairUtils.readKeyPair(r);
				}
			}
			KeyPair pair = KeyPairUtils.createKeyPair(2048);
			try (Writer w = new FileWriter(file)) {
				KeyPairUtils.writeKeyPair(pair, w);
			}
			return pair;
		} catch (IOException e) {
			throw new SynSSLException(e.getMessage(), ERROR_CODE, e);
		}
	}

	private static List<String> split(String names) {
		List<String> list = new ArrayList<String>();
		for (String name : names.split("\\|")) {
			if (name.trim().length() > 0) {
				list.add(name.trim());
			}
		}
		return list;
	}
}
