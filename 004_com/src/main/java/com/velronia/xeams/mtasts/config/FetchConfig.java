/*
 * Holds the settings for fetching and caching policies, with defaults fixed on construction:
 * certificate verification, caching and logging on, proxy and debug mode off. Some defaults come
 * from field initializers and the rest from the constructor, and both run for every new instance.
 * No setter checks its input, so zero or negative values are stored as given. All setters except
 * setCacheEnabled return this for chaining.
 */
package com.velronia.xeams.mtasts.config;

public class FetchConfig {
   private boolean cacheEnabled;
   /**
    * Protected, like verifyCertificates, logEnabled and debugMode, so subclasses can read or
    * change it without going through the setters.
    */
   protected boolean useProxy;
   protected boolean verifyCertificates;
   private int maxAge = 31557600;
   private int maxBodySize = 64000;
   /**
    * Default 604800 is seven times the 86400 default refresh interval.
    */
   private int cacheTtl = 604800;
   private int refreshInterval;
   private int dnsTimeout;
   private int connectTimeout;
   private int readTimeout;
   protected boolean logEnabled;
   protected boolean debugMode;

   public FetchConfig setCacheTtl(int seconds) {
      this.cacheTtl = seconds;
      return this;
   }

   public int getReadTimeout() {
      return this.readTimeout;
   }

   public FetchConfig setConnectTimeout(int value) {
      this.connectTimeout = value;
      return this;
   }

   public int getMaxBodySize() {
      return this.maxBodySize;
   }

   /**
    * The field initializers for maxAge, maxBodySize and cacheTtl have already run when this body
    * starts, so those three keep their initializer values.
    */
   public FetchConfig() {
      this.refreshInterval = 86400;
      this.dnsTimeout = 60;
      this.useProxy = false;
      this.debugMode = false;
      this.verifyCertificates = true;
      this.cacheEnabled = true;
      this.logEnabled = true;
      this.readTimeout = 60;
      this.connectTimeout = 60;
   }

   /**
    * The only setter returning void, so it cannot take part in a builder chain.
    */
   public void setCacheEnabled(boolean enabled) {
      this.cacheEnabled = enabled;
   }

   public boolean isDebugMode() {
      return this.debugMode;
   }

   public FetchConfig setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
      return this;
   }

   public FetchConfig setMaxAge(int value) {
      this.maxAge = value;
      return this;
   }

   public FetchConfig setLogEnabled(boolean logEnabled) {
      this.logEnabled = logEnabled;
      return this;
   }

   public int getRefreshInterval() {
      return this.refreshInterval;
   }

   public FetchConfig setMaxBodySize(int bytes) {
      this.maxBodySize = bytes;
      return this;
   }

   public int getMaxAge() {
      return this.maxAge;
   }

   public int getCacheTtl() {
      return this.cacheTtl;
   }

   public boolean isUseProxy() {
      return this.useProxy;
   }

   public int getDnsTimeout() {
      return this.dnsTimeout;
   }

   public boolean isVerifyCertificates() {
      return this.verifyCertificates;
   }

   public FetchConfig setReadTimeout(int value) {
      this.readTimeout = value;
      return this;
   }

   public FetchConfig setUseProxy(boolean useProxy) {
      this.useProxy = useProxy;
      return this;
   }

   public FetchConfig setDnsTimeout(int seconds) {
      this.dnsTimeout = seconds;
      return this;
   }

   public boolean isLogEnabled() {
      return this.logEnabled;
   }

   public int getConnectTimeout() {
      return this.connectTimeout;
   }

   public FetchConfig setRefreshInterval(int seconds) {
      this.refreshInterval = seconds;
      return this;
   }

   public FetchConfig setVerifyCertificates(boolean verify) {
      this.verifyCertificates = verify;
      return this;
   }

   public boolean isCacheEnabled() {
      return this.cacheEnabled;
   }
}
