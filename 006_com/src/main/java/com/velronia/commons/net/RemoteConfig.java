/*
 * Holds version and enabled settings fetched over HTTP as XML and parsed with XmlConfig.
 * getInstance creates one shared instance, and its private constructor loads the settings straight
 * away. loadConfig is public and can be called again to overwrite the fields.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.lookup.XmlConfig;

import java.io.IOException;

import unnamed.StringDecoder;

public class RemoteConfig { 
   private boolean enabled;
   private String currentVersion;
   private String latestVersion;
   /**
    * Set on the first getInstance call. If loading throws, the assignment never happens and the
    * field stays null, so a later call tries again.
    */
   private static RemoteConfig INSTANCE = null;

   public boolean isUpdateAvailable() {
      // A missing or empty latest version never reports an update, whatever the current version
      // is.
      if (latestVersion != null && !latestVersion.isEmpty()) {
         if (!latestVersion.equals(currentVersion)) {
            return true;
         }
      }
      return false;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public String getCurrentVersion() {
      return currentVersion;
   }

   public String getLatestVersion() {
      return latestVersion;
   }


   public void loadConfig() throws VelroniaException {
      try {
         HttpClient h = new HttpClient();
         final String xml = h.fetchTextWithTimeout(StringDecoder.decode(""),
               30 * 1000);

         XmlConfig config = new XmlConfig(xml);
         // If the XML did not load, the fields keep their previous values and a VelroniaException
         // is thrown.
         if (config.isLoaded()) {
            currentVersion = config.getValue("");
            latestVersion = config.getValue("");
            enabled = config.getValue(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
         } else {
            throw new VelroniaException(StringDecoder.decode(""));
         }

      } catch(IOException e) {
         // An IOException from the fetch is wrapped, with the original kept as the cause.
         throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
      }      
   }


   public static RemoteConfig getInstance() throws VelroniaException {
      if (INSTANCE == null) {
         INSTANCE = new RemoteConfig();
      }

      return INSTANCE;
   }

   //**************************************************************************
   // Private/protected section
   //**************************************************************************
   /** This is a singleton */
   private RemoteConfig() throws VelroniaException {
      // load configuration
      loadConfig();
   }


}
