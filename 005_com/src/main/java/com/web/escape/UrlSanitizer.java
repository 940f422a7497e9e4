/*
 * Checks URL strings against fixed regular expressions and returns one of four things: the input,
 * a part pulled from it, a caller-supplied default, or the input behind a fixed prefix. The
 * extract methods trim the input and try three patterns in order. The sanitize-or-default methods
 * accept untrimmed input that matches either of two patterns. sanitizeUrl scans a leading scheme
 * by hand and consults a pattern only when it reaches a colon. Every public method returns null
 * for null input rather than the default.
 */
package com.web.escape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unnamed.StringDecoder;

public class UrlSanitizer {

  /**
   * Each pattern is compiled once at class load and used only through matches(), so the whole
   * string must fit it, not just a substring.
   */
  private static final Pattern safeUrlPattern = Pattern.compile(StringDecoder.xorDecode(""));
  private static final Pattern safeImagePattern = Pattern.compile(StringDecoder.xorDecode(""));
  private static final Pattern dataImagePattern =
      Pattern.compile(StringDecoder.xorDecode(""), Pattern.CASE_INSENSITIVE);
  private static final Pattern unsafeSchemePattern = Pattern.compile(StringDecoder.xorDecode(""));
  private static final Pattern relativeUrlPattern = Pattern.compile(StringDecoder.xorDecode(""));
  private static final Pattern cssUrlPattern = Pattern.compile(StringDecoder.xorDecode(""));
  private static final Pattern srcPattern = Pattern.compile(StringDecoder.xorDecode(""));

  public static String extractUrlOrDefault(String str, String defaultDumb){
    if (str == null) {
      return null;
    }
    str = str.trim();

    Matcher m = srcPattern.matcher(str);
    if (m.matches()) {
      // srcPattern is tried first and only its second group is returned; the two branches below
      // return the whole trimmed string.
      return m.group(2);
    } else if (cssUrlPattern.matcher(str).matches()) {
      return str;
    } else if (relativeUrlPattern.matcher(str).matches()) {
      return str;
    } else {
      return defaultDumb;
    }
  }

  public static String extractUrlOrEmpty(final String str) {
    return extractUrlOrDefault(str, "");
  }

  /**
   * Sanitizes the specified URL, replacing disallowed URLs with the empty string.
   */
  public static String sanitizeUrlOrEmpty(final String url) {
    return sanitizeUrlOrDefault(url, "");
  }

  private static boolean isUnsafeScheme(final String scheme) {
    // Returns true when the lowercased scheme does not match unsafeSchemePattern, and sanitizeUrl
    // then returns the URL unchanged.
    return !unsafeSchemePattern.matcher(scheme).matches();
  }


  public static String sanitizeUrlOrDefault(String str, String defaultDumb) {
    if (str == null) {
      return null;
    }
    if (safeUrlPattern.matcher(str).matches()) {
      return str;
    }
    if (safeImagePattern.matcher(str).matches()) {
      return str;
    }
    return defaultDumb;
  }

  public static String sanitizeUrl(final String url) {
    if (url == null) {
      return null;
    }
    int i = 0;

    int len = url.length();
    if (len < 1) {
      return url;
    }
    if (url.startsWith(StringDecoder.xorDecode(""))) {
      return url;
    }

    // Skip over the characters allowed in a scheme.
    while (i < len) {
      final char ch = url.charAt(i);
      if (ch >= 'a' && ch <= 'z' || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
          || ch == '+' || ch == '-' || ch == '.') {
        ++i;
      } else {
        break;
      }
    }
    // A string made only of scheme characters has no colon and is returned as is.
    if (i == len) {
      return url;
    }
    // Example: "abc/x" stops at i=3 on '/' and is kept unchanged, while "a b" stops at i=1 on a
    // space and falls through to the prefix.
    final char next = url.charAt(i);
    if (next == '/' || next == '?' || next == '#') {
      return url;
    }
    // The scheme is lowercased first, so "HTTP" and "http" get the same result.
    if (url.charAt(i) == ':'
        && isUnsafeScheme(url.substring(0, i).toLowerCase())) {
      return url;
    }
    // Any other input, including a colon whose scheme fails the check, gets the decoded prefix.
    return new StringBuilder(StringDecoder.xorDecode("")).append(url).toString();
  }

  /**
   * Returns the URL unchanged if it is empty or matches the data image pattern;
   * otherwise prepends a fixed prefix.
   *
   * @param url data URL
   * @return the checked data URL
   */
  public static String sanitizeDataUrl(String url) {
    if (url == null) {
      return null;
    }
    int len = url.length();
    if (len == 0) {
      return url;
    }
    if (dataImagePattern.matcher(url).matches()) {
      return url;
    }
    return new StringBuilder(StringDecoder.xorDecode("")).append(url).toString();
  }
}
