/*
 * Finds the MIME boundary: readHeaderBlock gathers header lines, getBoundary reparses them with
 * InternetHeaders, and extractParam pulls the boundary out of Content-Type. A missing Content-Type
 * sets noBoundary, which hasNoBoundary reports; nothing resets it.
 */
package app.mail.stream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class MimeParser {
  private boolean noBoundary = false;

  public InputStream toStream(final String name) {
    return new ByteArrayInputStream(name.getBytes());
  }

  public String getBoundary(final InputStream is)
  throws IOException, MessagingException {
    String bnd;
    String headers;

    headers = readHeaderBlock(is);
    // getHeader joins several Content-Type values with the decoded delimiter and returns null when
    // there is none.
    bnd = new InternetHeaders(toStream(headers)).getHeader("Content-Type",
                                                           StringDecoder.decode(""));
    if (bnd == null) {
      noBoundary = true;

      return "";
    } else {
      return extractParam("boundary", bnd);
    }
  }

  public String readHeaderBlock(final InputStream inputstream)
  throws IOException {
    InputStreamReader reader = null;
    LineNumberReader lineNumberReader;
    StringBuffer localStringBuffer;
    String s;
    int i;
    int nlines;

    i = 0;
    nlines = 0;
    reader = new InputStreamReader(inputstream);
    lineNumberReader = new LineNumberReader(reader);
    localStringBuffer = new StringBuffer(1024);

    // Stops at end of stream, at the first blank or whitespace-only line, or after 5000 lines;
    // each kept line is rejoined with CRLF.
    while (nlines < 5000 && (s = lineNumberReader.readLine()) != null) {
      if (s.trim().length() == 0) {
        break;
      }

      i += 1;
      localStringBuffer.append(s).append("\r\n");
      nlines = i;
    }

    reader.close();

    return localStringBuffer.toString();
  }

  public boolean hasNoBoundary() {
    return noBoundary;
  }

  public String getBoundaryFromFile(File file)
  throws IOException {
    FileInputStream fis;

    // The stream passed to getBoundary is closed by readHeaderBlock.
    // The separately opened stream is closed here.
    fis = new FileInputStream(file);
    try {
      // A MessagingException from header parsing is reported as an empty boundary, the same result
      // as a missing parameter.
      return getBoundary(new FileInputStream(file));
    } catch (MessagingException e) {
      return "";
    } finally {
      fis.close();
    }
  }

  public String extractParam(final String theName,
                             final String theBoundaryHeader) {
    int i;
    int pos1;
    int pos2;

    // theName must be lowercase to match. Quotes are sought from the match onward, falling back to
    // '='; 'boundary="xyz"' yields xyz and 'boundary=abc' yields abc.
    i = theBoundaryHeader.toLowerCase().indexOf(theName);

    if (i == -1) {
      return "";
    }

    pos1 = theBoundaryHeader.indexOf('"', i);

    if (pos1 == -1) {
      pos1 = theBoundaryHeader.indexOf('=', i);

      if (pos1 == -1) {
        return "";
      }
    }

    pos2 = theBoundaryHeader.indexOf('"', pos1 + 1);

    // With no closing quote, everything after pos1 is returned, so 'boundary=abc; x=y' yields
    // 'abc; x=y'.
    if (pos2 == -1) {
      return theBoundaryHeader.substring(pos1 + 1);
    }

    // Adjacent quotes, as in boundary="", give an empty string.
    return (pos2 > (pos1 + 1))
           ? theBoundaryHeader.substring(pos1 + 1, pos2)
           : "";
  }

  public String readHeaderBlockFromFile(File file)
  throws IOException {
    FileInputStream fis = new FileInputStream(file);
    String result = readHeaderBlock(new FileInputStream(file));
    fis.close();
    return result;
    }
}
