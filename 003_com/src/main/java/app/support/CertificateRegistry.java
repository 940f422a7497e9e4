package app.support;

import java.util.Vector;

import dns.DnsCacheApi;

/**
 * Maintains a list of {@link DnsCacheApi} objects.
 *
 *
 */
public final class CertificateRegistry {

  private static CertificateRegistry instance = null;
  /**
   * Vector methods are synchronized; entries keep insertion order and accept duplicates and null.
   */
  private Vector<DnsCacheApi> entries;

  /**
   * Private constructor.
   */
  private CertificateRegistry() {
    // Initial capacity only; the vector grows as entries are added.
    entries = new Vector<>(29);
  }

  /**
   * Returns the singleton instance of this class.
   * @return singleton instance of this class.
   */
  public static CertificateRegistry getInstance() {
    if (instance == null) {
      instance = new CertificateRegistry();
    }
    return instance;
  }

  /**
   * Adds the specified {@link DnsCacheApi} to the registry.
   * @param cert a {@link DnsCacheApi} to add to the registry.
   */
  public final void addEntry(DnsCacheApi cert) {
    entries.add(cert);
  }

}
