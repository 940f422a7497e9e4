package com.velronia.commons.event;

/**
 * Marks an object that registers with the SettingsRegistry to follow changes of the settings.
 */
public interface ChangeListener {
}
