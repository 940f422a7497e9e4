package com.velronia.mail.convert;

import java.util.Properties;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Hook for applying server properties. The current implementation ignores them.
 */

public class PropertiesLoader {

  public PropertiesLoader() {
    LoggingFW.log(
        20000,
        this,
        StringDecoder.decode(""));
  }

  public void applyProperties(Properties properties) {
  }

}
