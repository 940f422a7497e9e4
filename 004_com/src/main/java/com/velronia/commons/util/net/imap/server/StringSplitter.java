/*
 * Declares string helpers for tokenizing lines, splitting input into lines, and checking or
 * trimming delimiters and tokens.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.List;

public interface StringSplitter {
    List tokenize(String line);
    List splitLines(String input);
    String trimDelimiter(String value, String delimiter);
    boolean containsDelimiter(String value, String delimiter);
    int indexOfToken(String line, String token);
}
