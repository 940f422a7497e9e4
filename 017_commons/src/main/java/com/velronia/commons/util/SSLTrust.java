/*
 * Replaces the process-wide HttpsURLConnection defaults with an SSL socket factory that accepts
 * any certificate chain and a hostname verifier that accepts any host. assignSSLKeystore first
 * checks two system properties and a marker file, then calls makeEveryOneTrustWorthy and installs
 * the verifier. Only connections opened afterwards pick up the new defaults.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLTrust
{
   /**
    * @param strictFile If this file exists, certificates are checked strictly. Null means strictSSL.dat in the working directory. 
    */
   public void assignSSLKeystore(File strictFile)
   {
      // Both spellings of the property default to true. Setting either one to false leaves the
      // defaults untouched.
      if (System.getProperty ("make.client.gullable","true").equalsIgnoreCase( "false" ) || 
            System.getProperty ("make.client.gullible","true").equalsIgnoreCase( "false" ))
         return;
      

      // If the marker file exists, in the working directory or at the given path, nothing is
      // changed.
      if (strictFile == null)
      {
         File fStrictSSL = new File (System.getProperty( "user.dir" ), "strictSSL.dat");
         if (fStrictSSL.exists())   
            return;               // Strict is optioned. So do nothing. 
      }
      else if (strictFile.exists()) 
      {
         return;        // Strict is optioned. So do nothing. 
      }
      /*
       * Meaning, use our Gullible scheme. 
       */
      
      try
      {
         makeEveryOneTrustWorthy();

         HostnameVerifier hv = new HostnameVerifier()
         {
            public boolean verify(String urlHostName, SSLSession session)
            {
               return true;
            }
         };
         HttpsURLConnection.setDefaultHostnameVerifier(hv);
         
         // Set only after both replacements have returned, so other code can read that the relaxed
         // mode is in effect.
         System.setProperty("untrusted.ssl.certs.are.allowed", "true");

      } catch (Throwable t)
      {
         // Any Throwable is logged. Anything replaced before the failure stays in place.
         LoggingFW.log(40000, this, "Unable to trust SSL clients with self-signed certs. " + t.getMessage());
      }

   }
   

   
   
   /**
    * This method, if invoked, will make sure that we trust all clients using self signed certificates. 
    */
   private static void makeEveryOneTrustWorthy()
   {
      TrustManager[] trustAllCerts = new TrustManager[]
      {
         new X509TrustManager()
         {
            public X509Certificate[] getAcceptedIssuers()
            {
               return null;
            } 

            // Neither check throws; both only log, so no chain is rejected.
            public void checkClientTrusted( X509Certificate[] xcs, String authType ) throws CertificateException
            {
               LoggingFW.log( 10000, this, "Checking if client is trusted" );
            }

            public void checkServerTrusted( X509Certificate[] xcs, String authType ) throws CertificateException
            {
               LoggingFW.log( 10000, this, "Checking if server is trusted" );
            }


         }
      };

      try
      {
         // The default factory is replaced only if the context initialises. Otherwise the message
         // is printed and the previous factory stays.
         SSLContext sc = SSLContext.getInstance( "SSL" );
         sc.init( null, trustAllCerts, new SecureRandom() );
         HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
      } catch ( Exception e )
      {
         System.out.println( e.getMessage() );
      }
   }

}
