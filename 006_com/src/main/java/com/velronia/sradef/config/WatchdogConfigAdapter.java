/*
 * Holds watchdog settings (boundary and enabled flags, host name, port, notification email, report
 * key and last verification time) backed by an XML file in StaticConfig's config folder. inflate
 * loads them while fields are initialized, before the constructor body runs. Setters change only
 * memory until save writes every field back through XmlBuilder.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class WatchdogConfigAdapter {

   private String reportKey;
   private static final String EMPTY_STRING = "";
   private static final String NOTIFICATION_EMAIL_KEY = "nEmail";
   private static final String BOUNDARY_KEY = "boundary";
   private String notificationEmail;
   private static final String EMPTY_VALUE = "";
   private static final String ENABLED_KEY = "enabled";
   private static final String EMPTY_TEXT = "";
   private String fqdn;
   private boolean enabled;
   private int port;
   /**
    * This initializer runs before the one for valid, so a value loaded by inflate replaces it. If
    * this field were declared after valid, it would overwrite the loaded value.
    */
   private boolean boundary = true;
   /**
    * inflate runs during field initialization and records whether the file was loaded. Fields
    * declared after this one have no initializer, so the values inflate sets are kept.
    */
   private boolean valid = inflate();
   private long lastVerificationDate;
   private static final String PORT_KEY = "port";

   /**
    * Creates the adapter and loads the watchdog configuration file if it
    * exists.
    */
   public WatchdogConfigAdapter() {

      // When loading fails, the email becomes EMPTY_STRING instead of null. boundary stays true
      // and the other fields keep Java defaults.
      if (!valid) {

         notificationEmail = EMPTY_STRING;

      }

   }

   /**
    * Writes all fields and replaces the file's contents, returning savePretty's result. valid is
    * not updated afterwards.
    */
   public boolean save() {

      // Locate the config file
      File theFile = getConfigFile();

      // Build XML document
      XmlBuilder xmlConfig = new XmlBuilder(StringDecoder.decode(""));

      xmlConfig.addBoolean("boundary", boundary);
      xmlConfig.addBoolean("enabled", enabled);
      xmlConfig.addText("", fqdn);
      xmlConfig.addLong("", lastVerificationDate);
      xmlConfig.addText(NOTIFICATION_EMAIL_KEY, notificationEmail);
      // The int port is widened to long here and read back with FileUtils.toInt in inflate.
      xmlConfig.addLong(PORT_KEY, port);
      xmlConfig.addText("", reportKey);

      return xmlConfig.savePretty(theFile);

   }

   public int getPort() {
      return port;
   }

   public String getReportKey() {
      return reportKey;
   }

   public void setReportKey(String s) {
      reportKey = s;
   }

   public long getLastVerificationDate() {
      return lastVerificationDate;
   }

   public void setNotificationEmail(String notificationEmail) {
      this.notificationEmail = notificationEmail;
   }

   public boolean isValid() {
      return valid;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getFqdn() {
      return fqdn;
   }

   public boolean isBoundary() {
      return boundary;
   }

   public void setBoundary(boolean boundary) {
      this.boundary = boundary;
   }

   public void setLastVerificationDate(long lastVerificationDate) {
      this.lastVerificationDate = lastVerificationDate;
   }

   public void setFqdn(String fqdn) {
      this.fqdn = fqdn;
   }

   public void setEnabled(boolean b) {
      enabled = b;
   }

   /**
    * The first call creates the StaticConfig singleton, which reads the main config file.
    */
   protected File getConfigFile() {
      return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
   }

   public String getNotificationEmail() {
      return notificationEmail;
   }

   /**
    * Returns false when the file is missing, cannot be opened or XmlConfig does not report it
    * loaded. In those cases the fields are not assigned.
    */
   protected boolean inflate() {
      File cfgFile = getConfigFile();
      if (!cfgFile.exists()) {
         return false;
      }

      FileInputStream ins;
      try {
         // The file can disappear after the exists check, and this catch turns that into a logged
         // false result.
         ins = new FileInputStream(cfgFile);
      } catch (FileNotFoundException e1) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + cfgFile + StringDecoder.decode("") + e1.getMessage());
         return false;
      }

      XmlConfig x = new XmlConfig(ins);
      if (x.isLoaded()) {

         // Each flag is true only when its stored text equals the decoded value exactly.
         boundary = x.getValue(BOUNDARY_KEY).equals(StringDecoder.decode(""));
         enabled = x.getValue(ENABLED_KEY).equals(StringDecoder.decode(""));
         fqdn = x.getValue(EMPTY_TEXT);
         // Numbers are parsed with 0 passed as the fallback.
         lastVerificationDate = FileUtils.toLong(x.getValue(EMPTY_VALUE), 0);
         notificationEmail = x.getValue(NOTIFICATION_EMAIL_KEY);
         port = FileUtils.toInt(x.getValue(PORT_KEY), 0);
         reportKey = x.getValue(EMPTY_TEXT);

      } else {
         return false;
      }

      return true;

   }

   public boolean isEnabled() {
      return enabled;
   }

}
