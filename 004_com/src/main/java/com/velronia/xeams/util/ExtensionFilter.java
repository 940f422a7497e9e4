package com.velronia.xeams.util;

import com.velronia.commons.util.FileBackedStringSet;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

public class ExtensionFilter extends FileBackedStringSet {

  private static ExtensionFilter instance = null;

  @Override
  protected void populateDefaults() {
    entries.add(StringDecoder.decode(""));
    entries.add(StringDecoder.decode(""));
    entries.add(StringDecoder.decode(""));
    entries.add(StringDecoder.decode(""));
    entries.add(StringDecoder.decode(""));
    entries.add(StringDecoder.decode(""));

  }

  @Override
  protected File getFile() {
    return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
  }

  public static ExtensionFilter getInstance() {
    if (instance == null) {
      instance = new ExtensionFilter();
    }

    return instance;
  }

  public boolean isExcluded(String FileName) {
    if (FileName == null || FileName.isEmpty()) {
      return true;
    }

    for (String s : entries) {
      if (FileName.endsWith(s)) {
        return true;
      }
    }

    return false;
  }

  private ExtensionFilter() {
    load();
  }
}
