/*
 * Implements Checker by writing two entries through the AppConfig singleton and saving it,
 * returning true on success and false when InvalidInputException is thrown.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

public class AppConfigSaver implements Checker {

  @Override
  public boolean check() {
    try {
      AppConfig.getInstance().setConfigValue("", "");
      AppConfig.getInstance().setConfigValue(unnamed.I.C(""), "");
      AppConfig.getInstance().saveConfig();
      return true;
    } catch (InvalidInputException e) {
      return false;
    }
  }

}
