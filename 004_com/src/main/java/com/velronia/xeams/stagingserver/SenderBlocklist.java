/*
 * Answers whether a sender address is blocked, using a set loaded from a file in the configuration
 * directory and reloaded when that file changes, at most once a minute. Addresses get a decoded
 * prefix before they are stored or looked up. When asked to check the bound domain of a non-local
 * address, it returns that domain's MTA-STS policy mode and does not consult the set.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mtasts.MtaStsManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

public class SenderBlocklist  {

   private Set<String> blockedAddresses = new HashSet<String>();
   
   private long lastLoadTime;
   private String lock = "HelloWorld";
   private File blocklistFile;

   private static SenderBlocklist instance = null;
   
   
   /**
    * Returns 1 for a blocked address and 0 otherwise, except on the bound-domain path, whose value
    * is the policy mode.
    */
   public int isBlocked(String address, boolean checkBindedDomain) {
      
      if (address == null) {
         return 0;
      }
      
      if (address.startsWith(StringDecoder.decode("")) == false) {
         address = StringDecoder.decode("") + address;
      }
      
      boolean isLocal = RelayPermissionChecker.getInstance().isLocalDomain(address);
      if (checkBindedDomain == true && isLocal == false) {
         return MtaStsManager.getInstance().getPolicyMode(EmailAddressUtil.getDomain(address));
      }

      // Reload only when the file has changed; reloadIfStale() still waits at least 1 minute between loads
      if (blocklistFile.exists() && blocklistFile.lastModified() > lastLoadTime) {
         reloadIfStale();
      }
      
      // The lookup is lower-cased to match the entries that addBlockedAddress stores.
      if (blockedAddresses.contains(address.toLowerCase())) {
         return 1;
      }
      
      return 0;
   }
   
   private SenderBlocklist() {
      
      lastLoadTime = 0;        // effectively making sure that the data will be reloaded on the very first attempt
      blocklistFile = getBlocklistFile();
      reloadIfStale();        // no sense in waiting for 1 minute
   }

   private void reloadIfStale() {
      
      // Example: loaded at time T, a call at T+30000 ms returns without reading, while a call at
      // T+60000 ms or later reloads.
      if (lastLoadTime + 60000L > System.currentTimeMillis()) {
         return;
      } else if (blocklistFile.exists() == false) {
         return;
      }
      
      synchronized (lock) {
         // Clearing before refilling drops addresses added through addBlockedAddress, so those
         // last only until the next reload.
         blockedAddresses.clear();
         TGlob.fillSetWithFileEntries(blockedAddresses, blocklistFile, true);
         lastLoadTime = System.currentTimeMillis();
      }
   }

   
   public void addBlockedAddress (String sender) {
      
      if (sender == null) {
         return;
      }
      
      if (sender.startsWith(StringDecoder.decode("")) == false) {
         sender = StringDecoder.decode("") + sender;
      }

      // Added entries live only in memory; the file is not written.
      blockedAddresses.add (sender.toLowerCase());
   }
   
   
   public static SenderBlocklist getInstance() {
      
      if (instance == null) {
         instance = new SenderBlocklist();
      }
      return instance;
   }

   
   private File getBlocklistFile() {
      
      return new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
   }

   
}
