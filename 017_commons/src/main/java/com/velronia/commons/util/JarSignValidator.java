/*
 * Checks that a JAR file is signed and unaltered. validate opens the JAR with verification on and
 * reads every entry to its end, which makes the runtime check each digest. It then counts file
 * entries outside META-INF as signed or unsigned and maps those counts, or any failure, to one
 * JSVResult.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarSignValidator {
  public static enum JSVResult { 
                        SIGNATURE_OKAY, 
                        SIGNATURE_INVALID, 
                        FILE_NOT_FOUND, 
                        JAR_NOT_SIGNED,
                        ERROR }
  
  public JarSignValidator() {
  }
  
  public JarSignValidator.JSVResult validate(File jarFile) {
    // A null or missing file returns FILE_NOT_FOUND without opening anything.
    if( jarFile==null || !jarFile.exists() ) 
      return JSVResult.FILE_NOT_FOUND; 
    
    JarFile jar=null; 
    try {
      // Open the JAR with verification turned on. Reading an entry completely checks its digest 
      // against the signed manifest and throws a SecurityException on a mismatch. 
      jar=new JarFile(jarFile, true); 
      byte[] buffer=new byte[8192]; 
      int signedCount=0, unsignedCount=0; 
      
      Enumeration<JarEntry> entries=jar.entries(); 
      while( entries.hasMoreElements() ) {
        JarEntry entry=entries.nextElement(); 
        InputStream is=jar.getInputStream(entry); 
        try {
          // Code signers on a JarEntry are available only after its data has been read completely,
          // so this loop must come before getCodeSigners.
          while( is.read(buffer, 0, buffer.length) != -1 ) {
            // Read to the end so that the entry is verified. 
          }
        } finally {
          is.close(); 
        }
        
        // Directories and META-INF entries (checked case-insensitively) are read but not counted,
        // because the signature files themselves carry no signers.
        if( entry.isDirectory() || entry.getName().regionMatches(true, 0, "META-INF/", 0, 9) )
          continue; 
        
        CodeSigner[] signers=entry.getCodeSigners(); 
        if( signers==null || signers.length==0 )
          unsignedCount++; 
        else
          signedCount++; 
      } 
      
      // With no signed entries the result is JAR_NOT_SIGNED. Any unsigned entry beside signed ones
      // gives SIGNATURE_INVALID; for example, 5 signed and 1 unsigned.
      if( signedCount==0 ) 
          return JarSignValidator.JSVResult.JAR_NOT_SIGNED; 
      
      if( unsignedCount > 0 ) 
          return JarSignValidator.JSVResult.SIGNATURE_INVALID; 
      
      return JarSignValidator.JSVResult.SIGNATURE_OKAY;
    } catch (IOException e) {
      LoggingFW.log(30000, this, "Unable to validate JAR file. " + e.getMessage()); 
      return JarSignValidator.JSVResult.ERROR;  
    } catch(SecurityException se) {
      LoggingFW.log(40000, this, "Unable to validate JAR. " + se.getMessage()); 
      return JarSignValidator.JSVResult.SIGNATURE_INVALID;
    } finally {
      if( jar!=null ) {
        try {
          jar.close(); 
        } catch (IOException e) {
          LoggingFW.log(30000, this, "Unable to close JAR file. " + e.getMessage()); 
        }
      }
    }
  }
}
