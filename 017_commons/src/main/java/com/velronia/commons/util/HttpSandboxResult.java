/*
 * Holds the outcome of one HTTP fetch: connection and SSL flags, the raw header block, the status
 * code, the body or the path of a saved file, the redirect history and a trusted certificate
 * chain. A caller fills it through the setters. setHeader stores the raw header text, clears any
 * parsed headers and calls assignDetails, which parses the text and copies Content-Type,
 * Content-Length and Content-Disposition into their fields. getHeader(name) then searches the
 * parsed array. getDownloadedFileName first tries the Content-Disposition filename, then a manual
 * scan, then the last component of filePath.
 */
package com.velronia.commons.util;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpParser;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

public class HttpSandboxResult {
  /**
   * Nothing in this class computes these flags; they hold whatever the caller passed to the
   * setters.
   */
  private boolean connected, secure, sslCertTrusted;
  /**
   * header is the raw header block. contentType, contentLength and contentDisposition come from it
   * through assignDetails, but their own setters can replace them later.
   */
  private String  host, header, contentDisposition, contentType, contentLength, body, filePath;
  /**
   * A null error means success, and any non-null value makes isSuccess false.
   */
  private String error; 
  /**
   * responseCode stays 0 until parseFirstLine or setResponseCode runs, and becomes -1 when the
   * status digits fail to parse.
   */
  private int responseCode = 0, forwardCount=0;
  private boolean infiniteLoop;
  /**
   * A null array means the header text has not been parsed yet, and getHeader(name) then returns
   * null.
   */
  private Header[] headers=null; 
  
  /**
   * SSL Certificate information for Trusted certs only. In Untrusted SSL Certs, it's available in the 
   * Exception itself. 
   */
  private List<X509Certificate> trustedCertChain; 
  /**
   * Entries keep the order in which addPreviousLocations added them, and the getter returns this
   * same list.
   */
  private List<String> previousLocations=new ArrayList<String>();
  
  public void addPreviousLocations(String previousLocation) {
    previousLocations.add(previousLocation); 
  }
  
  /**
   * Assigns some of the Header details to a few variables for later access.  
   */
  public void assignDetails() {
    try {
      // The text is parsed only once. setHeader nulls the array first, so new header text is
      // always parsed again.
      if( headers==null )
        headers=HttpParser.parseHeaders(TGlob.strToInputStream(this.header)); 
      contentType=getHeader("Content-Type"); 
      contentLength=getHeader("Content-Length");
      contentDisposition=getHeader("Content-Disposition");
    } catch (HttpException e) {
      LoggingFW.log(40000, this, "Unable to parse HTTP headers. " + e.getMessage()); 
    } catch (IOException e) {
      LoggingFW.log(40000, this, "IO Exception while parsing http headers: " + e.getMessage()); 
    }
  }
  
  /**
   * Trims the input, drops the first quote (single or double) and stops at the next quote. For
   * example, "filename.jpg" with its quotes gives filename.jpg. Unquoted input is copied to its
   * end, so "a.jpg; size=3" comes back whole.
   */
  String extractFileName(String input) {
    if( input==null )
      return "";
    
    input=input.trim();
    StringBuffer buffer=new StringBuffer();
    
    int insideQuote=0; 
    for(char oneChar: input.toCharArray() ) {
      if( oneChar=='"' || oneChar=='\'') {
        if( insideQuote==1)
          break; 
        insideQuote=1; 
      } else {
        buffer.append(oneChar); 
      }
    }
    
    return buffer.toString(); 
  }
  
  public String getBody() {
    return body;
  }
  
  /**
   * Returns the issuer of the first certificate in the chain, or an empty string when the chain is
   * null or empty.
   */
  public String getCertSignedBy() {
    if( trustedCertChain==null )
      return ""; 
    if( trustedCertChain.size() > 0 ) {
      return trustedCertChain.get(0).getIssuerDN().getName(); 
    }
    return "";
  }
  
  public String getContentDisposition() {
    return contentDisposition;
  }
  
  public String getContentLength() {
    return contentLength;
  }

  public String getContentLengthStr() {
    // 0 is passed as the fallback value. A result of 0 gives "0", and any other length gives a
    // formatted size followed by the plain number in parentheses.
    long cLength=TGlob.strToLong(contentLength,0); 
    if( cLength==0 )
      return "0"; 
    return TGlob.formatFileSize(cLength) + " (" + TGlob.formatNumber(cLength) + ")"; 
  }

  public String getContentType() {
    return contentType;
  }
  
  public String getDownloadedFileName() {
    // Extraction is tried only when the disposition contains "filename" in any letter case.
    if( contentDisposition!=null && contentDisposition.toLowerCase().indexOf("filename")>=0 ) {
      try {
        ContentDisposition cd=new ContentDisposition(contentDisposition);
        // A null or empty parameter is not returned, so the manual scan below still runs.
        String candidate=cd.getParameter("filename");
        if( candidate!=null && !candidate.isEmpty() )
          return candidate; 
      } catch (ParseException e) {
        LoggingFW.log(10000, this, "Unable to parse file name from Content Disposition. " + e.getMessage()); 
      }

      // The getParameter method of ContentDisposition does not work some times. For example, if the 
      // field name is fileName instead of filename. In this case, we do extract it here. Let's start
      // with "filename" first. 
      int fileNamePos=contentDisposition.toLowerCase().indexOf("filename");
      // The search for '=' starts at the filename position, so the '=' of an earlier name=
      // parameter is skipped. For example, in form-data; name="fieldName"; fileName =
      // "filename.jpg" the text after that '=' is " \"filename.jpg\"", which extractFileName
      // reduces to filename.jpg.
      int equalPos=contentDisposition.indexOf('=', fileNamePos);
      if( equalPos>=0 ) 
        return extractFileName(contentDisposition.substring(equalPos+1)); 
    } 
      
    // Reached when there is no usable disposition or no '=' follows filename.
    if( this.filePath!=null ) {
      String comps[]=TGlob.getFileComponents(filePath); 
      return comps[comps.length-1]; 
    }
    
    return "";
  }
  
  public String getError() {
    return error;
  }
  
  public String getFilePath() {
    return filePath;
  }
  
  public int getForwardCount() {
    return forwardCount;
  }

  public String getHeader() {
    return header;
  }
  
  /**
   * Returns the value of the first header whose name matches, ignoring case, or null when there is
   * no header text, nothing parsed or no match.
   */
  public String getHeader(String headerName) {
    if( header==null )
      return null; 
    
    if( headers==null ) 
      return null; 
  
    for(Header oneHeader: headers) {
      if( oneHeader.getName().equalsIgnoreCase(headerName) )
        return oneHeader.getValue(); 
    }
    
    return null; 
  }

  public String getHost() {
    return host;
  }
  
  public List<String> getPreviousLocations() {
    return previousLocations;
  }
  
  public int getResponseCode() {
    return responseCode;
  }

  public List<X509Certificate> getTrustedCertChain() {
    return trustedCertChain;
  }
  
  public void incrementForwardCount() {
    this.forwardCount++;
  }

  public boolean isConnected() {
    return connected;
  }

  public boolean isInfiniteLoop() {
    return infiniteLoop;
  }

  public boolean isSecure() {
    return secure;
  }

  public boolean isSslCertTrusted() {
    return sslCertTrusted;
  }

  public boolean isSuccess() {
    if( error==null )
      return true; 
    return false;
  }

  /**
   * A missing content type counts as text. The substring tests also match values such as
   * text/html; charset=UTF-8, but they are case-sensitive.
   */
  public boolean isText() {
    if( contentType==null )
      return true; 
    if( contentType.indexOf("text/html")>=0 || contentType.indexOf("text/plain")>=0
        || contentType.indexOf("text/xml")>=0 ) {
      return true;
    }
    return false;
  }
  
  public void parseFirstLine(String firstLine) {
    // The status line must have at least 12 characters. A shorter line sets error but leaves
    // responseCode unchanged.
    if( firstLine==null || firstLine.length()<"HTTP/1.1 404".length() ) {
      error="Unable to parse reponse code: " + firstLine;
      return; 
    }
    
    int numPos="HTTP/1.1 ".length(); 
    try {
      // Reads the three characters after "HTTP/1.1 ", so "HTTP/1.1 200 OK" gives 200.
      responseCode=Integer.parseInt(firstLine.substring(numPos, numPos+3));
    } catch (Exception x) {
      this.error="Unable to parse reponse code due to Exception: " + x.getMessage(); 
      this.responseCode=-1; 
    }
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }
  
  public void setContentDisposition(String contentDisposition) {
    this.contentDisposition=contentDisposition;
  }

  public void setContentLength(String contentLength) {
    this.contentLength = contentLength;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
  public void setError(String error) {
    this.error = error;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setForwardCount(int forwardCount) {
    this.forwardCount = forwardCount;
  }

  public void setHeader(String header) {
    this.header = header;
    // The order matters: clearing the array before assignDetails forces a fresh parse, and values
    // set earlier through the content setters are overwritten.
    this.headers=null; // Reset the headers object if header string has been reset. 
    this.assignDetails(); 
  }
  
  public void setHost(String host) {
    this.host = host;
  }

  public void setInfiniteLoop(boolean infiniteLoop) {
    this.infiniteLoop = infiniteLoop;
  }
  
  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }
  
  public void setSslCertTrusted(boolean sslCertTrusted) {
    this.sslCertTrusted = sslCertTrusted;
  }
  
  public void setTrustedCertChain(List<X509Certificate> trustedCertChain) {
    this.trustedCertChain = trustedCertChain;
  }
  
}
