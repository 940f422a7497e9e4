/*
 * Declares key-based access to settings loaded from a file: read as text, long or flag, test
 * presence, put and remove. defaultValue is resolved through Messages when the interface
 * initializes.
 */
package com.velronia.syncrify.client;

import unnamed.StringDecoder;

public interface SettingsAccess {
    public static final String defaultValue = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

    public abstract long getLongSetting(String Key);
    public abstract void removeSetting(String Key);
    public abstract String getStringSetting(String Key);
    public abstract void putSetting(String Key);
    public abstract boolean isConfigured();
    public abstract boolean hasSetting(String Key);
    public abstract boolean isSettingEnabled(String Key);
    public abstract void loadFile(String ConfigFilePath);
}
