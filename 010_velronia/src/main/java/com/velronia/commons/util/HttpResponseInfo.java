/*
 * Gathers what is known about one HTTP response: the status line, selected headers, redirect
 * details, TLS certificates, the retry count and warnings. setUrl clears the cached headers and
 * calls fetchHeaders, which fetches them through HeaderFetcher and copies Content-Type,
 * Content-Length and Content-Disposition into fields. getFileName, getReadableLength and
 * isTextContent then read those copied values. Success depends only on whether an error message
 * has been set.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.Header;
import com.velronia.commons.net.httpclient.HeaderFetcher;
import com.velronia.commons.net.httpclient.HttpException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

/**
 * This class describes the extent of what we can get with respect to parsing
 * information from the HTTP headers, the SSL certificates, etc. 
 */
@SuppressWarnings("deprecation")
public class HttpResponseInfo {

  private int statusCode;
  /**
   * contentLength is kept as the raw header text and is only converted to a number in
   * getReadableLength.
   */
  private String contentType, contentLength, contentDisposition, errorMessage, url, redirectUrl, downloadPath, userAgent;
  private boolean redirected, followRedirects, responseComplete, secure;
  private Header headers[];
  private int retryCount = 0;
  private List<X509Certificate> certificates;
  /**
   * The constructor creates this list, so addWarning can append without a null check.
   */
  private List<String> warnings;

  public void setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
  }

  public void addWarning(String warning) {
    this.warnings.add(warning);
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public String getContentType() { 
    return contentType;
  }

  public void setContentLength(String contentLength) {
    this.contentLength = contentLength;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public HttpResponseInfo() {
    headers = null;
    warnings = new ArrayList<String>();
    statusCode = 0;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setRedirected(boolean redirected) {
    this.redirected = redirected;
  }

  /**
   * Tries three sources in order. First the filename parameter from a JavaMail parse of
   * Content-Disposition. If parsing fails or the parameter is empty, it takes the text after the
   * first '=' that follows "filename". Otherwise it uses the last element of the split redirect
   * URL, and returns an empty string if there is none.
   */
  public String getFileName() {
    if (contentDisposition != null && contentDisposition.toLowerCase().indexOf("filename") >= 0) {
      try {
        ContentDisposition cd = new ContentDisposition(contentDisposition);
        String filename = cd.getParameter("filename");
        if (filename != null && !filename.isEmpty()) {
          return filename;
        }
      } catch (ParseException e) {
        LoggingFW.log(10000, this, unnamed.G.L("") + e.getMessage());
      }

      // For a header like attachment; filename="a b.txt"; size=3, this finds the '=' after
      // "filename", and unquote turns "a b.txt"; size=3 into a b.txt.
      int index = contentDisposition.toLowerCase().indexOf("filename");
      int eq = contentDisposition.indexOf('=', index);
      if (eq >= 0) {
        return unquote(contentDisposition.substring(eq + 1));
      }
    }

    if (this.redirectUrl != null) {
      String arr[] = FileUtil.splitPath(this.redirectUrl);
      return arr[arr.length - 1];
    }
    return "";
  }
  
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setRedirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl;
  }

  /**
   * Returns null until a URL has been set and headers fetched. Names are compared ignoring case,
   * and the first matching header wins.
   */
  public String getHeader(String name) {
    if (url == null) {
      return null;
    }
    if (headers == null) {
      return null;
    }
    for (Header header : headers) {
      if (header.getName().equalsIgnoreCase(name)) {
        return header.getValue();
      }
    }
    return null;
  }

  public boolean isRedirected() {
    return redirected;
  }

  public String getReadableLength() {
    long contentLengthInt = 0;
    // A missing or non-numeric length falls back to 0, which gives an empty string below.
    contentLengthInt = FileUtil.toLong(contentLength, 0);
    if (contentLengthInt == 0) {
      return "";
    } else {
      return FileUtil.toReadableSizeValue(contentLengthInt) + unnamed.G.L("") + FileUtil.toReadableSizeUnit(contentLengthInt) + unnamed.G.L("");
    }
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * The status code is not consulted, so a 404 with no error message still counts as a success.
   */
  public boolean isSuccess() {
    if (errorMessage == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The header array is fetched only while it is null, so repeated calls reuse it. If the fetch
   * throws, the three fields below keep their earlier values. A successful fetch overwrites any
   * values set through the setters.
   */
  public void fetchHeaders() {
    try {
      if (headers == null) {
        headers = HeaderFetcher.getHeaders(FileUtil.toUrl(url));
      }
      contentType = getHeader("Content-Type");
      contentLength = getHeader("Content-Length");
      contentDisposition = getHeader("Content-Disposition");
    } catch (HttpException e) {
      LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
    } catch (IOException e) {
      LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
    }

  }

  public String getContentLength() {
    return contentLength;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Clearing headers forces a new network fetch for the new URL, and that fetch runs on the
   * calling thread.
   */
  public void setUrl(String url) {
    this.url = url;
    this.headers = null;
    fetchHeaders();
  }

  public boolean isResponseComplete() {
    return responseComplete;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public void setDownloadPath(String downloadPath) {
    this.downloadPath = downloadPath;
  }

  /**
   * If the expected prefix has length P, the status is characters P to P+2. A line of P to P+2
   * characters passes the length check but fails in substring, and ends up with status -1 and an
   * error message.
   */
  public void parseStatusLine(String line) {
    if (line == null || line.length() < unnamed.G.L("").length()) {
      errorMessage = unnamed.G.L("") + line;
      return;
    }
    int start = unnamed.G.L("").length();
    try {
      // extract the three-digit status code
      String status = line.substring(start, start + 3);
      statusCode = Integer.parseInt(status);
    } catch (Exception e) {
      errorMessage = unnamed.G.L("") + e.getMessage();
      statusCode = -1;
    }
  }

  public void setResponseComplete(boolean responseComplete) {
    this.responseComplete = responseComplete;
  }

  /**
   * Only the first certificate in the list is used, which is normally the server's own
   * certificate.
   */
  public String getIssuerName() {
    if (certificates == null) {
      return "";
    } else if (certificates.size() > 0) {
      return certificates.get(0).getIssuerDN().getName();
    } else {
      return "";
    }
  }

  public void setCertificates(List<X509Certificate> certificates) {
    this.certificates = certificates;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public List<X509Certificate> getCertificates() {
    return certificates;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public String getUrl() {
    return url;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void incrementRetryCount() {
    this.retryCount++;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  /**
   * Drops the opening single or double quote and cuts the value at the
   * closing one.
   * 
   * @param value Input string to unquote
   * @return The unquoted string
   */
  String unquote(String value) {
    if (value == null) {
      return "";
    }
    value = value.trim();
    StringBuffer sb = new StringBuffer();
    boolean encounteredOneQuote = false;
    // The two quote kinds are not paired, so any quote closes the value. For example, 'a"b gives
    // a.
    for (char c : value.toCharArray()) {
      if (c == '"' || c == '\'') {
        if (encounteredOneQuote == true) {
          break;
        }
        encounteredOneQuote = true;
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public boolean isTextContent() {
    // The checks are substring tests, so a value such as text/html; charset=UTF-8 also matches.
    if (contentType == null) { // an unknown content type is treated as text
      return true;
    } else {
      if ((contentType.indexOf("text/html") >= 0) || (contentType.indexOf("text/plain") >= 0) || (contentType.indexOf(unnamed.G.L("")) >= 0)) {
        return true;
      }
    }
    return false;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public String getDownloadPath() {
    return downloadPath;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
}
