/*
 * Record PluginLoader keeps for each started plugin: the running Lifecycle object, the Item text
 * from the plugin config stored as class name, the lowercased folder name and the configured
 * order.
 */
package com.velronia.sradef.manager;

public class LoadedPlugin {

		private Lifecycle plugin;
		private String className;
		private String folder;
		private int order;
		
		public int getOrder() {
			return order;
		}
		
		public Lifecycle getPlugin() {
			return plugin;
		}
		
		public void setFolder(String name) {
			folder = name;
		}
		
		public void setClassName(String name) {
			className = name;
		}
		
		public void setPlugin(Lifecycle LifecycleObj) {
			plugin = LifecycleObj;
		}
		
		public void setOrder(int o) {
			order = o;
		}
		
		public String getFolder() {
			return folder;
		}
		
		public String getClassName() {
			return className;
		}
		
	}
