package com.velronia.mail.convert;

import java.util.Properties;

import com.velronia.core.util.log.Logger;

import unnamed.StringDecoder;

/**
 * Hook for applying server properties. The current implementation ignores them.
 */

public class PropertiesLoader {

  public PropertiesLoader() {
    Logger.log(
        20000,
        this,
        StringDecoder.decode(""));
  }

  public void applyProperties(Properties properties) {
  }

}
