package com.velronia.syncrify.bean;

import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import unnamed.StringDecoder;

/**
 * Holds the path, selection filter and plugin flag of a single backup folder.
 */
public class ClientTLFHolderBean {

	private String tlfPath;
	private String selFilter;
	private boolean plugin;
	
	
	
	/**
	 * @param selFilter the selFilter to set
	 */
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}



	/**
	 * @return the selFilter
	 */
	public String getSelFilter() {
		
		if (selFilter == null || selFilter.isEmpty()) {
			return "None";
		} else {
			return this.selFilter;
		}
		
	}



	/**
	 * @param plugin the plugin to set
	 */
	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}



	public ClientTLFHolderBean(BackupFolder backupFolder) {
		tlfPath = backupFolder.getRootPath();
		selFilter = backupFolder.getNameOrEmpty();	// Filter
		plugin = backupFolder.isUseCache();
	}
		
	
	/**
	 * @return the tlfPath
	 */
	public String getTlfPath() {
		return tlfPath;
	}

	
	public boolean isPlugin() {
		return plugin;
	}
	
	
	/**
	 * @param tlfPath the tlfPath to set
	 */
	public void setTlfPath(String tlfPath) {
		this.tlfPath = tlfPath;
	}
	

	public ClientTLFHolderBean(BackupPlugin backupPlugin) {
		tlfPath = backupPlugin.getLocation() + StringDecoder.decode("") + backupPlugin.getName();
		selFilter = "";
		plugin = true;
	}

	
	
}
