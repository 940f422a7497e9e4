package app.support;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * A utility class to read entries of a Java KeyStore file.
 * It collects certificate details, including whether the issuer is trusted by the JRE trust store.
 *
 */
public final class KeyStoreReader {

  /**
   * A data class to hold information about a certificate entry in a keystore.
   */
  public final static class CertificateEntry {
    /**
     * Holds the list passed in, not a copy, so later changes by the caller show up in matchesHost.
     */
    private List<String> alternativeNames;
    /** True if the alias has an associated private key. */
    public final boolean hasPrivateKey;
    /** The type of the keystore (JKS or PKCS12). */
    public final String keystoreType;

    /**
     * Constructs a CertificateEntry.
     *
     * @param alias The alias of the certificate in the keystore.
     * @param subject The subject DN of the certificate.
     * @param expiry The expiration date of the certificate.
     * @param altNames A list of Subject Alternative Names.
     * @param isIssuerTrusted {@code true} if the certificate's issuer is trusted.
     * @param issuerDN The Issuer X500Principal of the certificate.
     * @param type The type of the keystore (JKS or PKCS12).
     * @param hasKey {@code true} if the entry contains a private key.
     * @param extendedUsageMask A bitmask representing the Extended Key Usage.
     */
    public CertificateEntry(final String alias, final String subject, final Date expiry,
        final List<String> altNames, final boolean isIssuerTrusted, final String issuerDN,
        final String type, final boolean hasKey, final int extendedUsageMask) {
      this.alternativeNames = altNames;
      this.keystoreType = type;
      this.hasPrivateKey = hasKey;
    }

    /**
     * Counts the number of dot (.) characters in the provided string.
     *
     * @param str The string to count dots in.
     * @return The number of dots in the string.
     */
    private static int countDots(final String str) {
      int count = 0;
      for (final char c : str.toCharArray()) {
        if (c == '.') {
          count++;
        }
      }
      return count;
    }

    /**
     * Checks if this certificate entry is a match for the given host name.
     * It supports exact matches and single-level wildcard certificates.
     *
     * @param host The hostname to check against the DNS Subject Alternative Names.
     * @return {@code true} if the host matches any DNS Subject Alternative Name.
     */
    public final boolean matchesHost(String host) {
      // A null list makes this throw NullPointerException; an empty list never matches.
      for (final String altName : alternativeNames) {
        // Case 1: Exact match (case-insensitive)
        if (altName.equalsIgnoreCase(host)) {
          return true;
        }
        // Case 2: Wildcard match
        if (altName.startsWith("*.")) {
          final String wildcardDomain = altName.substring(2); // e.g., "foo.com" from "*.foo.com"

          // The host must end with a dot followed by the domain part, and have exactly one more dot
          // than the domain part to be a valid wildcard match.
          if (host.endsWith("." + wildcardDomain)) {
            int hostDotCount = countDots(host);
            int wildcardDotCount = countDots(wildcardDomain);

            // Example: host="api.foo.com" (2 dots), wildcard="foo.com" (1 dot) -> 2 == 1 + 1 (Match)
            // Example: host="a.b.foo.com" (3 dots), wildcard="foo.com" (1 dot) -> 3 != 1 + 1 (No Match)
            if (hostDotCount == wildcardDotCount + 1) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Checks if an X509Certificate is vouched for by any certificate in the trust store.
   * This is done by checking if the current certificate's issuer matches the subject of any
   * certificate in the trust store.
   *
   * @param cert The X509Certificate to check.
   * @param trustStore The trust store containing trusted CA certificates.
   * @return true if the certificate's issuer is found in the trust store, false otherwise.
   */
  private static boolean isIssuerTrusted(final X509Certificate cert, final KeyStore trustStore) {

    // Trust validation is not possible without a trust store.
    if (trustStore == null) {
      return false;
    }

    try {
      // a) A self-signed certificate. In this case, we check if the trust store has an
      //    entry whose alias is the certificate's subject name.
      if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        return trustStore.getCertificate(cert.getSubjectX500Principal().getName()) != null;
      }

      // b) An intermediate or leaf certificate. We check if its issuer is a trusted CA.
      final Enumeration<String> trustStoreAliases = trustStore.aliases();
      // The first trusted certificate whose subject equals the issuer ends the scan, so alias
      // order does not change the result.
      while (trustStoreAliases.hasMoreElements()) {
        final String trustedCertAlias = trustStoreAliases.nextElement();
        final Certificate trustedCert = trustStore.getCertificate(trustedCertAlias);

        // Trust store entries that are not X.509 are skipped.
        if (trustedCert instanceof X509Certificate) {
          final X509Certificate trustedX509Cert = (X509Certificate) trustedCert;

          // Check if the subject of the trusted CA cert matches the issuer of our cert.
          if (cert.getIssuerX500Principal().equals(trustedX509Cert.getSubjectX500Principal())) {
            return true; // Found a vouch from a trusted issuer.
          }
        }
      }
    } catch (Exception e) {
      // Any error during the check means we can't establish trust.
      return false;
    }

    return false;
  }

  /**
   * Lists all certificate entries from a given keystore file.
   *
   * @param keystorePath The path to the keystore file (JKS or PKCS#12).
   * @param password The password to protect the integrity of the keystore.
   * @exception VelroniaException if the keystore file cannot be found, its type is unsupported,
   *            it fails to load or verify, an I/O error occurs during reading,
   *            or there's an algorithm availability issue.
   * @return A List of {@link CertificateEntry} objects, one for each certificate found.
   */
  public final List<CertificateEntry> listEntries(final String keystorePath, final char[] password)
      throws VelroniaException {

    // A file removed between this check and opening it is still reported, through
    // FileNotFoundException below.
    final File file = new File(keystorePath);
    if (!file.exists()) {
      throw new VelroniaException("Keystore file not found: " + keystorePath);
    }

    final List<CertificateEntry> entries = new ArrayList<>();

    // 1. Determine keystore type
    String keystoreType = "PKCS12";
    // The type is chosen by extension only: '.jks' and '.keystore' load as JKS, and any other
    // name, such as 'store.p12' or one without an extension, loads as PKCS12. A store whose
    // content does not match its extension fails in load() below.
    final String lowerCaseKeystorePath = keystorePath.toLowerCase();
    if (lowerCaseKeystorePath.endsWith(".jks") || lowerCaseKeystorePath.endsWith(".keystore")) {
      keystoreType = "JKS";
    }

    // 2. Instantiate keystore
    final KeyStore keyStore;
    try {
      keyStore = KeyStore.getInstance(keystoreType);
    } catch (KeyStoreException kse) {
      throw new VelroniaException("Unsupported keystore type: " + keystoreType, kse);
    }

    // 3. Load keystore
    try (final InputStream is = new FileInputStream(keystorePath)) {
      // The same password checks store integrity here and recovers private keys below.
      keyStore.load(is, password);
    } catch (FileNotFoundException fnfex) {
      throw new VelroniaException("Keystore file not found: " + keystorePath, fnfex);
    } catch (IOException ioex) {
      throw new VelroniaException("I/O error loading keystore file: " + keystorePath
          + " - " + ioex.getMessage(), ioex);
    } catch (NoSuchAlgorithmException nsaex) {
      throw new VelroniaException("Algorithm for keystore integrity check not found. - "
          + nsaex.getMessage(), nsaex);
    } catch (CertificateException cex) {
      throw new VelroniaException("Certificate error loading keystore file: " + keystorePath
          + " - " + cex.getMessage(), cex);
    }

    // Load the default JRE trust store to check if our keystore's certificates are vouched for.
    KeyStore trustStore = null;
    final String trustStorePath = System.getProperty("java.home") + "/lib/security/cacerts";
    try (final InputStream is = new FileInputStream(trustStorePath)) {
      // If getInstance succeeds but load fails, trustStore stays non-null but unloaded.
      // isIssuerTrusted then gets a KeyStoreException and returns false, the same result as for a
      // null store.
      trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // The default password for Java's cacerts is "changeit"
      trustStore.load(is, "changeit".toCharArray());
    } catch (Exception ex) {
      // If the trust store cannot be loaded, we can't validate the trust chain.
      // We will log a warning and proceed without trust chain validation.
      LoggingFW.log(20000, this, "Warning: Could not load default JRE trust store ("
          + trustStorePath + "). Trust check will be skipped.");
    }

    // 4. Iterate through entries and extract certificate details
    try {
      // Entries are returned in the keystore's alias enumeration order.
      final Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        final String alias = aliases.nextElement();

        // Only process entries that contain certificates (and optionally private keys)
        if (keyStore.isCertificateEntry(alias) || keyStore.isKeyEntry(alias)) {

          // For a secret-key entry this is null, and the instanceof test below skips the entry.
          final Certificate certificate = keyStore.getCertificate(alias);

          // Check if the entry has a private key. This requires the password and can fail
          // if the entry was created with a different password than the integrity password.
          boolean hasPrivateKey = false;
          if (keyStore.isKeyEntry(alias)) {
            try {
              // A key protected by a different password ends with hasPrivateKey false, but the
              // entry is still listed.
              final Key key = keyStore.getKey(alias, password);
              if (key != null) {
                hasPrivateKey = true;
              } else {
                // getKey also returns null when the alias has no key; that case is logged the same
                // way as a wrong password.
                LoggingFW.log(30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. The provided password may be incorrect.");
              }
            } catch (UnrecoverableKeyException ukex) {
              LoggingFW.log(30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. The provided password may be incorrect.");
            } catch (NoSuchAlgorithmException e) {
              LoggingFW.log(30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. Algorithm not found: " + e.getMessage());
            } catch (KeyStoreException e) {
              LoggingFW.log(30000, this, "Warning: Unable to retrieve private key for alias '" + alias + "'. KeyStore error: " + e.getMessage());
            }
          }

          // Entries whose certificate is null or not X.509 are left out of the result.
          if (certificate instanceof X509Certificate) {
            final X509Certificate x509Cert = (X509Certificate) certificate;

            final Date notAfter = x509Cert.getNotAfter();
            final String subjectDN = x509Cert.getSubjectX500Principal().getName();

            // Extract Subject Alternative Names
            final List<String> sans = new ArrayList<>();
            final Collection<List<?>> altNames = x509Cert.getSubjectAlternativeNames();
            if (altNames != null) {
              // Only dNSName entries are kept. IP addresses, e-mail and other SAN types are
              // dropped, so matchesHost never matches by IP.
              for (final List<?> san : altNames) {
                // SAN type 2 indicates a DNS name
                if (san.size() >= 2 && san.get(0).equals(2)) {
                  sans.add((String) san.get(1));
                }
              }
            }

            final String issuerDN = x509Cert.getIssuerX500Principal().getName();
            final boolean isIssuerTrusted = isIssuerTrusted(x509Cert, trustStore);

            // 0x01 marks ServerAuth and 0x02 ClientAuth. A certificate with both gives 0x03, and
            // one without an Extended Key Usage extension gives 0.
            int extendedUsageMask = 0x00;
            final List<String> extUsage = x509Cert.getExtendedKeyUsage();
            if (extUsage != null && extUsage.contains("1.3.6.1.5.5.7.3.1")) {
              extendedUsageMask |= 0x01; // Add mask for ServerAuth
            }
            if (extUsage != null && extUsage.contains("1.3.6.1.5.5.7.3.2")) {
              extendedUsageMask |= 0x02; // Add mask for ClientAuth
            }

            entries.add(new CertificateEntry(alias, subjectDN, notAfter, sans, isIssuerTrusted,
                issuerDN, keystoreType, hasPrivateKey, extendedUsageMask));
          }
        }

      }

    } catch (KeyStoreException kse) {
      // A failure on any alias aborts the whole listing, and entries gathered so far are
      // discarded.
      throw new VelroniaException("Error accessing keystore entries. " + kse.getMessage(), kse);
    } catch (CertificateParsingException cpex) {
      throw new VelroniaException("Error parsing certificate information. " + cpex.getMessage(), cpex);
    }
    return entries;
  }
}
