/*
 * Reports the SSL/TLS protocols supported by the default SSLContext, either as a full array or as
 * a joined string of selected TLS versions.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class SslProtocolInfo {



  /**
   * Keeps only the three listed protocol names, in the order the context reports them, with
   * separators placed only between entries.
   */
  public String getTlsProtocols() {
    StringBuffer sb = new StringBuffer();
    for (String protocol : getSupportedProtocols()) {
      if (protocol.equalsIgnoreCase(unnamed.G.L(""))|| protocol.equalsIgnoreCase(unnamed.G.L(""))|| protocol.equalsIgnoreCase(unnamed.G.L(""))) {
        if (sb.length() > 0) {
          sb.append(unnamed.G.L(""));
        }

        sb.append(protocol);
      }
    }
    return sb.toString();
  }

  public String[] getSupportedProtocols() {
    try {
      SSLContext sc = SSLContext.getDefault();
      SSLParameters p = sc.getSupportedSSLParameters();
      return p.getProtocols();
    } catch (NoSuchAlgorithmException e) {
      LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
      // This fixed list of four names is used when no default SSLContext can be created, so
      // callers always get an array.
      return new String[] { unnamed.G.L(""), unnamed.G.L(""), unnamed.G.L(""), unnamed.G.L("") };
    }
  }
}
