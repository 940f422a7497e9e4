package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Issues single-use nonces and tracks whether they have been used.
 */
public class NonceManager {

  /**
   * creationDate is fixed when the holder is created and is used by cleanup() for expiry.
   */
  class NonceHolder {
    long creationDate = System.currentTimeMillis();
    boolean used = false;
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private static NonceManager singleton = null;

  private NonceManager() {
  }

  public static NonceManager getInstance() {
    // The instance is created lazily on the first call.
    if ( singleton == null )
      singleton = new NonceManager();
    return singleton;
  }
  
  
  Hashtable<String, NonceHolder> nonces = new Hashtable<String, NonceHolder>();

  /**
   * Returns true of the nonce passed in to it was validly sent out (by us) to
   * the client.
   * 
   * @param nonce
   *          string to be checked
   * @return true if the nonce passed in to it was validly sent out (by us) to
   *         the client.
   */
  public boolean isValid( String nonce ) {
    NonceHolder holder = nonces.get( nonce );
    if ( holder == null )
      return false;

    // A nonce is consumed by its first successful check. Every later check of the same value
    // returns false.
    if ( !holder.used ) {
      holder.used = true;
      return true;
    }
    else
      return false;
  }

  public String createNonce() {
    // Random part keeps nonces unpredictable and unique within the same millisecond
    String nonce = "" + System.currentTimeMillis() + RANDOM.nextLong();
    String nonceMd5 = DigestUtils.getMd5( nonce );
    // The digest string is the map key, so isValid() must be given the returned digest, not the
    // raw time and random text.
    nonces.put( nonceMd5, new NonceHolder() );
    // Expired entries are purged only here or when cleanup() is called directly. An unused nonce
    // stays valid until a purge removes it.
    cleanup();
    return nonceMd5;
  }

  /**
   * Removes old nonces from the hash table.
   */
  public void cleanup() {
    // 600,000 ms. An entry created more than this long before the check is removed, whether or not
    // it was used.
    int tenMinutes = 1000 * 60 * 10;

    String oneNonce;
    NonceHolder holder;
    Enumeration<String> keys = nonces.keys();
    while ( keys.hasMoreElements() ) {
      oneNonce = keys.nextElement();
      holder = nonces.get( oneNonce );

      if ( holder != null ) {
        if ( holder.creationDate < System.currentTimeMillis() - tenMinutes ) {
          nonces.remove(oneNonce );
        }
      }

    }
  }

}
