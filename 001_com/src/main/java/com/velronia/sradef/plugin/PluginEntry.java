/*
 * Holds one loaded plugin with its priority and mount path, and builds the URL under the
 * controller path where that plugin is reached.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.config.StaticConfig;

public class PluginEntry {

  private Plugin plugin;
  private int priority;
  private String path;

  public int getPriority() {
    return priority;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setPlugin(Plugin plugin) {
    this.plugin = plugin;
  }

  public Plugin getPlugin() {
    return plugin;
  }

  /**
   * Joins the controller path, this entry's path, the plugin's name and its mapping path with
   * fixed separators; call setPlugin first.
   */
  public String buildUrl() {
    return new StringBuilder(unnamed.I.C("")).append(StaticConfig.getInstance().getControllerPath()).append(unnamed.I.C("")).append(path)
        .append(unnamed.I.C("")).append(plugin.getName()).append(unnamed.I.C("")).append(plugin.getMappingPath())
        .append(unnamed.I.C("")).toString();
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }
}
