package app.support;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesEncrypter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Provides methods to decode passwords stored in current and older formats.
 * <br>
 * <b>Description</b><br> 
 * decodeStored() decodes passwords in the AES V2 format and falls back to
 * an older character substitution format. decodeBase64() decodes Base64
 * wrapped AES V2 passwords and falls back to an older reverse-and-shift format.
 *
 */
public final class PasswordDecoder {

  /**
   * Decodes the specified String.
   * @param encodedPassword String to decode.
   * @param port not used.
   * @return Decoded String.
   */
  public final String decodeStored(final String encodedPassword, final int port) {

    if (encodedPassword == null) {
      return null;
    }

    // New format
    if (encodedPassword.endsWith(AesEncrypter.ENCPWD_SUFFIX_V2)) {
      // A V2 value that fails to decrypt is not rejected; it goes on to the older substitution
      // below.
      try {
        return AesEncrypter.decryptPassword(encodedPassword);
      }
      catch (VelroniaException se) {
        // Fall through to old
      }
    }

    // The first and last 16 characters are dropped, so input shorter than 32 characters throws
    // StringIndexOutOfBoundsException.
    String stripped = encodedPassword.substring(16, encodedPassword.length() - 16);

    final char[][] charPairs = new char[][] { 
        {'1', 'V'}, {'2', 'W'}, {'3', 'X'}, {'4', 'Y'}, {'5', 'Z'}, {'6', 'z'}, {'7', 'y'}, {'8', 'x'}, {'9', 'w'}, 
        {'0', 'v'}, {'A', 'u'}, {'B', 't'}, {'C', 's'}, {'D', 'r'}, {'E', 'q'}, {'F', 'p'}, {'G', 'o'}, {'H', 'n'}, 
        {'I', 'm'}, {'J', 'l'}, {'K', 'k'}, {'L', 'j'}, {'M', 'i'}, {'N', 'h'}, {'O', 'g'}, {'P', 'f'}, {'Q', 'e'}, 
        {'R', 'd'}, {'S', 'c'}, {'T', 'b'}, {'U', 'a'}};

    char[] ca = stripped.toCharArray();      
    for (int i = 0; i < stripped.length(); i++) {

      // swap the character with its partner in the table
      for (int pair = 0; pair < charPairs.length; pair++) {
        // Each pair swaps both ways, so applying the table twice restores the input: '1A' becomes
        // 'Vu' and back. Characters not in the table stay unchanged.
        if ( ca[i] == charPairs[pair][0]) {
          ca[i] = charPairs[pair][1];
          break;
        }
        else if ( ca[i] == charPairs[pair][1]) {
          ca[i] = charPairs[pair][0];
          break;
        }
      }
    }
    final String decodedPassword = String.copyValueOf(ca);
    return decodedPassword;
  }

  /**
   * Reverses the specified String and shifts each character from '1' to 'z' up by one.
   * @param sourceString String to reverse and shift.
   * @return the shifted and reversed String. 
   */
  private static String reverseAndShift(final String sourceString) {
    final StringBuffer sb = new StringBuffer();
    for ( int i = sourceString.length() - 1; i >= 0; i--) {
      if ( sourceString.charAt(i) == '\u00d0' ) {
        sb.append('1');
      }
      else {
        // The range is '1' to 'z', so '0' is kept and 'z' becomes '{'. For example, "ab" becomes
        // "cb".
        if ( sourceString.charAt(i) >= '0' && sourceString.charAt(i) <= 'z' && sourceString.charAt(i) != '0') {
          sb.append((char)(sourceString.charAt(i) + 1));
        }
        else {
          sb.append(sourceString.charAt(i));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Decodes the specified Base64 string to get the plain text
   * password. Supports both the current AesEncrypter 
   * V2 scheme and the previous reverse-and-shift scheme.
   * @param base64Password a Base64 encoded string.
   * @return de-coded String
   */
  public final String decodeBase64(final String base64Password) {
    try {
      // Only VelroniaException falls back; invalid Base64 throws IllegalArgumentException to
      // the caller. The fallback works on the original, undecoded string.
      return AesEncrypter.decryptPassword(new String(Base64.getDecoder().decode(base64Password), StandardCharsets.UTF_8));
    }
    catch (VelroniaException se) {
      return reverseAndShift(base64Password);
    }
  }

}
