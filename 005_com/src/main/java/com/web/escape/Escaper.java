package com.web.escape;

import unnamed.StringDecoder;

public class Escaper {

  public static String escapeJsStringSafe(final String str) {
    return escapeUri(str);
  }

  public static String escapeAt(final String str) {
    return escapeChar(str, '@');
  }

  private static StringBuilder createBuilder(final int strLength) {
    int capacity = strLength;
    if (2 * strLength > 0) {
      capacity = 2 * strLength;
    }
    return new StringBuilder(capacity);
  }

  public static String escapeChar(final String str, final char triggerChar) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);
      if (c == triggerChar || c == '_' || c == '%') {
        builder.append(triggerChar);
      }
      builder.append(c);
    }

    return builder.toString();
  }

  public static String escapeHtmlAttribute(final String str) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);

      switch (c) {
        case '&':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '<':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '>':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\"':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\'':
          builder.append(StringDecoder.xorDecode(""));
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  public static String escapeJsonString(final String str) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);

      switch (c) {
        case '\"':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\\':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '/':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\b':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\f':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\n':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\r':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\t':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u000B':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\'':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '<':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '>':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '&':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '%':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2028':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2029':
          builder.append(StringDecoder.xorDecode(""));
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  public static String escapeHtmlText(final String str) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);

      switch (c) {
        case '&':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '<':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '>':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\"':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\'':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '/':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\\':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\b':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\f':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\n':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\r':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\t':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2028':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2029':
          builder.append(StringDecoder.xorDecode(""));
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  public static String escapeXmlAttribute(final String str) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);

      switch (c) {
        case '<':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '>':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\'':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '&':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\"':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\\':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '/':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case ' ':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\n':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\r':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\f':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\t':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2028':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2029':
          builder.append(StringDecoder.xorDecode(""));
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  public static String escapeUri(final String str) {
    if (str == null) {
      return null;
    }

    final StringBuilder sb = createBuilder(str.length());

    for (int i = 0; i < str.length(); i++) {
      final char c = str.charAt(i);

      switch (c) {
        case ' ':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '!':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '"':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '#':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '$':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '%':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '&':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '\n':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '\r':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '\f':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '\t':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '\'':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '(':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case ')':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '*':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '+':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case ',':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '/':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '.':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case ':':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case ';':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '=':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '<':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '>':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '?':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '@':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case '[':
          sb.append(StringDecoder.xorDecode(""));
          break;
        case ']':
          sb.append(StringDecoder.xorDecode(""));
          break;
        default:
          sb.append(c);
      }
    }

    return sb.toString();
  }

  public static String escapeJsString(final String str) {
    if (str == null) {
      return null;
    }

    final int strLength = str.length();
    final StringBuilder builder = createBuilder(strLength);

    for (int i = 0; i < strLength; i++) {
      final char c = str.charAt(i);

      switch (c) {
        case '!':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '$':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '(':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case ')':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '*':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '+':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '-':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '.':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '/':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '?':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '[':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\\':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case ']':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '^':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '{':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '|':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '}':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\n':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\r':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\f':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u000B':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\t':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2028':
          builder.append(StringDecoder.xorDecode(""));
          break;
        case '\u2029':
          builder.append(StringDecoder.xorDecode(""));
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }
}
