/*
 * Wraps a top-level folder for display, built either from a folder entry or from a backup plugin,
 * and reports its filter text and whether it is plugin-generated.
 */
package com.velronia.syncrify.bean;

import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import unnamed.StringDecoder;

public class ClientTLFHolderBean {
	private String tlfPath;
	private boolean plugin;
	private String selFilter;
	
	public void setTlfPath(String tlfPath) {
		this.tlfPath = tlfPath;
	}
	
	public ClientTLFHolderBean(FolderEntry folderEntry) {
		this.tlfPath 	= folderEntry.getBasePath();
		this.selFilter 	= folderEntry.getLabelOrEmpty();
		// The entry's hidden flag is what marks it as plugin-generated here.
		this.plugin 	= folderEntry.isHidden();
	}
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}
	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}
	public ClientTLFHolderBean(BackupPlugin backupPlugin) {
		// Plugin path is the plugin's base path joined to its id by a decoded separator; plugins
		// carry no filter.
		this.tlfPath 	= backupPlugin.getPath() + StringDecoder.xorDecode("") + backupPlugin.getPluginId();
		this.selFilter 	= "";
		this.plugin 	= true;
	}
	
	public String getSelFilter() {
		if ( selFilter == null || selFilter.isEmpty() ) {
			return "None";
		} 
		return selFilter;
	}
	
	public String getTlfPath() {
		return tlfPath;
	}

	/**
	 * True if this entry refers to plugin generated tlf
	 */
	public boolean isPlugin() {
		return plugin;
	}
}
