package app.support;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

/**
 * Keeps track of tokens.
 *
 */
public final class TokenStore {

  /**
   * An inner, private class to keep track of tokens.
   *
   */
  final class TokenEntry {
    private long timestamp;
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private static TokenStore instance = null;

  private Hashtable<String, TokenEntry> tokens;

  /**
   * Private constructor.
   */
  private TokenStore() {
    tokens= new Hashtable<>(599);
  }

  /**
   * Returns the singleton instance of this class.
   * @return singleton instance of this class.
   */
  public static TokenStore getInstance() {
    if (instance == null) {
      instance = new TokenStore();
    }
    return instance;
  }

  /**
   * Creates a new token from the current time and a random number.
   * @param code a token is only created if this is not {@code null}.
   * @param printLinkOnConsole not used.
   * @return new token, or an empty string if {@code code} is {@code null}.
   */
  public final String createToken(final String code, boolean printLinkOnConsole) {
    if (code == null) {
      return "";
    }
    else {
      TokenEntry te = new TokenEntry();
      te.timestamp = System.currentTimeMillis();
      // The format is the creation time in milliseconds, a dash, then 22 URL-safe characters,
      // since 16 random bytes encode to 22 characters without padding.
      String newToken = te.timestamp + "-" + randomPart();
      // Only removeToken takes a token out of this table.
      tokens.put(newToken, te);
      return newToken;
    }
  }

  /**
   * Returns a URL-friendly string made from 128 random bits.
   * @return random string for use in a token.
   */
  private static String randomPart() {
    final byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Removes the specified token from token holder.
   * @param token token to remove from token holder.
   */
  public final void removeToken(final String token) {
    if (token == null) {
      return;
    }
    // Removing an unknown token does nothing.
    tokens.remove(token);
  }

}
