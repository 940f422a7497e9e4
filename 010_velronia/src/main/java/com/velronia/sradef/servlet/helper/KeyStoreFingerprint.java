/*
 * Computes, once per process, a header value from a keystore named by system properties. For each
 * alias, the public key of its certificate is digested and Base64-encoded, and the entries are
 * joined and followed by the number 86400. Later calls return the cached value, which stays null
 * if any step failed.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Generates the fingerprint of a KeyStore. Used in
 * public key pinning.
 */
public class KeyStoreFingerprint {
  private static KeyStoreFingerprint instance=null;
  
  private boolean computed=false;
  private String fingerprint=null;

  /**
   * Singleton object
   */
  public static KeyStoreFingerprint getInstance() {
    if (instance==null) {
      instance=new KeyStoreFingerprint();
    }
    
    return instance;
  }
  
  /**
   * Gets the fingerprint; it is computed only once.
   */
  public String getFingerprint() {
    if (computed) return fingerprint;
    else {
      // The flag is set before any work is done, so a skipped or failed computation is never
      // retried and later calls return null.
      computed=true;
    }
    
    String store=System.getProperty(unnamed.G.L(""));
    String type=System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
    String pass=System.getProperty(unnamed.G.L(""), "");
    
    // Without a keystore path there is nothing to pin, and null is returned.
    if (store==null || pass==null) {
      return null;
    }
    
    File file=new File(store);
    if (!file.exists()) {
      return null;
    }
    
    try {
      KeyStore ks=KeyStore.getInstance(type);
      InputStream ksIn = new FileInputStream(file);
      try {
        ks.load(ksIn, pass.toCharArray());
      } catch(Exception ex) {
        LoggingFW.log(30000, this, unnamed.G.L("") + ex.getMessage());
        return null; 
      } finally {
        // The stream is closed whether or not loading succeeds.
        ksIn.close();
      }
      
      StringBuffer sb = new StringBuffer();
      Enumeration<String> aliases = ks.aliases();
      Certificate cert;
      byte[] fp;
      while (aliases.hasMoreElements()) {
        cert = ks.getCertificate(aliases.nextElement());
        // Only the encoded public key is digested, not the whole certificate.
        fp = MessageDigest.getInstance("").digest(cert.getPublicKey().getEncoded());
        sb.append(unnamed.G.L("")).append(new String(Base64Codec.encode(fp))).append(unnamed.G.L(""));
      }
      sb.append(unnamed.G.L("") + 86400);
      fingerprint=sb.toString();
      
    } catch (Exception e) {
      // Because fingerprint is assigned only after the loop, an error here leaves it null.
      LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
    }
    
    return fingerprint;
  }
  
  private KeyStoreFingerprint() {
  }
}
