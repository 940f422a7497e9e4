/*
 * Gives subclasses a FetchConfig, a fresh default one until setConfig replaces it; setConfig
 * returns this for chaining.
 */
package com.velronia.xeams.mtasts.config;

public abstract class Configurable {
   protected FetchConfig config = new FetchConfig();

   public FetchConfig getConfig() {
      return this.config;
   }

   public Configurable setConfig(FetchConfig c) {
      this.config = c;
      return this;
   }
}
